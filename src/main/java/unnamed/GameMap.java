/*
 * Builds a layered tile map from a binary resource: a UTF map name, an int layer count and int
 * cell counts across and down. Then, for each layer, it reads a UTF name, a tiles flag, optional
 * tile ids, and counted lists of sprites, hotspots and triggers. Sprites become MapObjects from
 * the given AnimationData's animations, or ImageSprites when none is given, and an optional
 * Transformer may replace or drop each one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameMap
{

	/**
	 * Pixel size of the whole map, cell count times cell size on each axis.
	 */
	public final int width, height;

	public final TileMap[] layers;
	public String name;
	public boolean blackMargin, marginAnimated;


	private GameMap ( String name, int aCellCountX, int aCellCountY, int aCellWidth, int aCellHeight, TileMap[] aLayers )
	{
		this.name = name;
		this.layers = aLayers;
		this.width = aCellCountX * aCellWidth;
		this.height = aCellCountY * aCellHeight;
	}


	public static final GameMap load ( String resourcePath,
			int aCellSizeX, int aCellSizeY,
			AnimationData resource,
			Transformer trans ) throws IOException
	{
		// A path without a leading slash resolves against the java.lang package, since the lookup
		// goes through String.class.
		return readFrom( resourcePath.getClass().getResourceAsStream(resourcePath), aCellSizeX, aCellSizeY, resource, trans );
	}



	private static GameMap readFrom ( InputStream in, int aCellSizeX, int aCellSizeY, AnimationData resource, Transformer trans ) throws IOException
	{
		DataInputStream dis = (in instanceof DataInputStream) ? (DataInputStream)in : new DataInputStream(in);

		try
		{
			String name = dis.readUTF();
			TileMap[] layers = new TileMap[ dis.readInt() ];
			int mapCellCountX = dis.readInt();
			int mapCellCountY = dis.readInt();

			for ( int i=0; i<layers.length; i++ )
			{
				String layerName = dis.readUTF();
				boolean hasTiles = dis.readBoolean();

				// Tile ids follow row by row, y outer and x inner, each stored through setTile(x,
				// y, id).
				short[][] cellIDs = hasTiles ? new short[mapCellCountY][mapCellCountX] : null;
				TileMap tm;

				if ( cellIDs != null )
				{
					tm = new TileMap( cellIDs, mapCellCountX, mapCellCountY, aCellSizeX, aCellSizeY, layerName );

					for ( int z=0; z < mapCellCountY; z++ )
					{
						for ( int j=0; j < mapCellCountX; j++ )
							tm.setTile( j, z, dis.readShort() );
					}
				}
				else
				{
					tm = new TileMap( mapCellCountX, mapCellCountY, aCellSizeX, aCellSizeY, layerName );
				}

				// Every layer carries a sprite count even when it has no tiles.
				int spriteCount = dis.readInt();
				for ( int j=0; j<spriteCount; j++ )
				{
					Sprite s;

					if ( resource == null )
					{
						// Java evaluates arguments left to right, so the three ints are read in
						// file order. Both sprite kinds consume three ints and a name, so the byte
						// layout is the same either way.
						s = new ImageSprite( dis.readInt(), dis.readInt(), dis.readInt() );
						s.name = dis.readUTF();
					}
					else
					{
						s = new MapObject ( resource.animations[dis.readInt()].copy(), dis.readInt(), dis.readInt() );
						s.name = dis.readUTF();
					}

					if ( trans != null )
					{
						// A null result drops the sprite; its bytes are already read, so the
						// stream stays aligned for the next record.
						s = trans.transform(s);
						if ( s == null )
							continue;
					}

					tm.addSprite(s);
				}

				int hotspotCount = dis.readInt();
				for ( int j=0; j<hotspotCount; j++ )
				{
					// Hotspots and triggers share one record shape: four ints and a UTF name.
					tm.addHotspot( new Cell(
						dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readUTF()
					) );
				}
				
				int triggerCount = dis.readInt();
				for ( int j=0; j<triggerCount; j++ )
				{
					tm.addTrigger( new Cell(
						dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readUTF()
					) );
				}

				layers[i] = tm;
			}

			return new GameMap( name, mapCellCountX, mapCellCountY, aCellSizeX, aCellSizeY, layers );
		}
		finally
		{
			if ( dis != null ) try { dis.close(); } catch ( IOException e ) {}
		}
	}



	public final void setImages ( Image[] images )
	{
		for ( int i=0; i < this.layers.length; i++ )
			this.layers[i].loadImages( images );
	}


	/**
	 * True as soon as any layer's hasTile accepts the flag; a map with no layers gives false.
	 */
	public final boolean hasFlag ( int flag )
	{
		for ( int i=0; i < this.layers.length; i++ )
		{
			if ( this.layers[i].hasTile(flag) )
				return true;
		}

		return false;
	}
}
