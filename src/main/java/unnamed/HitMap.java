/*
 * Draws a frame assembled from tile boxes, each placing a rectangle of a pooled image at an offset
 * with a transform, and tests the frame against regions. The constructor computes the union
 * bounding box once, and intersects uses it for a quick reject. paint clips every box to the
 * requested region and maps the clip back onto source pixels before drawing. An empty box list
 * yields a zero box that never intersects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HitMap
{
	public final int originX, originY;
	public final int width, height;

	/**
	 * Each tile is {image pool index, source x, source y, width, height}.
	 */
	private final int[][] tiles;
	/**
	 * Each box is {tile index, x offset, y offset, transform}.
	 */
	private final int[][] boxes;


	HitMap ( int[][] tiles, int[][] boxes )
	{
		this.tiles = tiles;
		this.boxes = boxes;

		if ( boxes.length > 0 )
		{
			int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE,
				maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;

			for ( int iBox=0; iBox<boxes.length; iBox++ )
			{
				int[] tile = tiles[ boxes[iBox][0] ];

				if ( boxes[iBox][1] < minX )
					minX = boxes[iBox][1];

				if ( boxes[iBox][2] < minY )
					minY = boxes[iBox][2];

				// transforms with bit 4 or 0x10 swap the tile's width and height
				int xEnd, yEnd;
				if ( ( boxes[iBox][3] & 4 ) == 0 && ( boxes[iBox][3] & 0x10 ) == 0 )
				{
					xEnd = boxes[iBox][1] + tile[3];
					yEnd = boxes[iBox][2] + tile[4];
				}
				else
				{
					xEnd = boxes[iBox][1] + tile[4];
					yEnd = boxes[iBox][2] + tile[3];
				}

				if ( xEnd > maxX )
					maxX = xEnd;

				if ( yEnd > maxY )
					maxY = yEnd;
			}

			this.originX = minX;
			this.originY = minY;
			this.width = maxX - minX;
			this.height = maxY - minY;
		}
		else
		{
			this.originX = this.originY = this.width = this.height = 0;
		}
	}

	public final boolean intersects ( int offsetX, int offsetY, int regX, int regY, int regWidth, int regHeight )
	{
		if ( this.boxes.length > 0 )
		{
			// Example: offset 100, originX -8 and width 32 test the range starting at 92 with
			// length 32, and each axis is checked separately.
			return GameUtil.rangesOverlap( offsetX + this.originX, this.width, regX, regWidth )
				&& GameUtil.rangesOverlap( offsetY + this.originY, this.height, regY, regHeight );
		}
		else
		{
			return false;
		}
	}

	public final void paint ( Graphics g, Image[] imagepool, int anchorX, int anchorY, int x, int y, int width, int height,
							  String frameName, ImageDrawer imageDrawer )
	{
		// The bounding-box test skips all boxes at once when the region misses the whole frame.
		if ( ! intersects( anchorX, anchorY, x, y, width, height ) )
			return;

		int regRight = x + width, regBottom = y + height;
		for ( int i=0; i < this.boxes.length; i++ )
		{
			int[] tile = this.tiles[this.boxes[i][0]];

			int tw = tile[3], th = tile[4], trans = this.boxes[i][3],
				dx = anchorX + this.boxes[i][1],
				dy = anchorY + this.boxes[i][2],
				dw, dh;

			if ( ( trans & 4 ) == 0 && ( trans & 0x10 ) == 0 )
			{
				dw = tw;
				dh = th;
			}
			else
			{
				dw = th;
				dh = tw;
			}

			if ( ! GameUtil.rangesOverlap( dx, dw, x, width ) || ! GameUtil.rangesOverlap( dy, dh, y, height ) )
				continue;

			// Clip amounts are how far the drawn box sticks out past each side of the region.
			// Example: dx 5, dw 16 and region x 10 with width 100 give clipLeft 5, clipRight 0 and
			// destX 10.
			int srcX = tile[1], srcY = tile[2],
				dr = dx + dw, db = dy + dh,
				clipLeft   = ( dx < x ) ? ( x - dx ) : 0,
				clipTop    = ( dy < y ) ? ( y - dy ) : 0,
				clipRight  = ( dr > regRight  ) ? ( dr - regRight ) : 0,
				clipBottom = ( db > regBottom ) ? ( db - regBottom ) : 0;

			int destX = dx + clipLeft, destY = dy + clipTop;
			int sx, sy, sw, sh;

			// map the clipped screen edges onto the source region according to the transform
			switch ( trans )
			{
				case 0:
					// With the example above, case 0 draws from srcX + 5 with width 11.
					sx = srcX + clipLeft;
					sy = srcY + clipTop;
					sw = tw - clipLeft - clipRight;
					sh = th - clipTop - clipBottom;
					break;

				case 1:
				case 10:
					// These values read the source mirrored horizontally, so the right-hand screen
					// clip removes source columns from the left.
					sx = srcX + clipRight;
					sy = srcY + clipTop;
					sw = tw - clipLeft - clipRight;
					sh = th - clipTop - clipBottom;
					break;

				case 2:
				case 9:
					sx = srcX + clipLeft;
					// Vertically mirrored reading: the bottom screen clip trims the top of the
					// source.
					sy = srcY + clipBottom;
					sw = tw - clipLeft - clipRight;
					sh = th - clipTop - clipBottom;
					break;

				case 3:
				case 8:
					sx = srcX + clipRight;
					sy = srcY + clipBottom;
					sw = tw - clipLeft - clipRight;
					sh = th - clipTop - clipBottom;
					break;

				case 4:
					// For the swapped cases the drawn width comes from the source height, so the
					// top and bottom screen clips cut source width and the left and right clips
					// cut source height.
					sx = srcX + clipTop;
					sy = srcY + clipRight;
					sw = tw - clipTop - clipBottom;
					sh = th - clipLeft - clipRight;
					break;

				case 5:
				case 18:
					sx = srcX + clipTop;
					sy = srcY + clipLeft;
					sw = tw - clipTop - clipBottom;
					sh = th - clipLeft - clipRight;
					break;

				case 6:
				case 17:
					sx = srcX + clipBottom;
					sy = srcY + clipRight;
					sw = tw - clipTop - clipBottom;
					sh = th - clipLeft - clipRight;
					break;

				case 16:
					sx = srcX + clipBottom;
					sy = srcY + clipLeft;
					sw = tw - clipTop - clipBottom;
					sh = th - clipLeft - clipRight;
					break;

				default:
					// Values not listed use the same mapping as 0.
					sx = srcX + clipLeft;
					sy = srcY + clipTop;
					sw = tw - clipLeft - clipRight;
					sh = th - clipTop - clipBottom;
					break;
			}

            // Anchor 20 is Graphics.TOP | Graphics.LEFT, which places the region's top-left corner
            // at destX, destY. A supplied ImageDrawer replaces GameCanvas.drawSprite.
            if ( imageDrawer == null )
                GameCanvas.drawSprite( g, imagepool[tile[0]], sx, sy, sw, sh, trans, destX, destY, 20 );
            else
                imageDrawer.drawImage( g, imagepool[tile[0]], sx, sy, sw, sh, trans, destX, destY, 20 );
		}
	}


	public final boolean equals ( Object o )
	{
		if ( o instanceof HitMap )
		{
			HitMap other = (HitMap) o;
			// Frames are equal only when the bounds and every tile and box value match element by
			// element.
			if ( this.originX != other.originX ||
				 this.originY != other.originY ||
				 this.width != other.width ||
				 this.height != other.height ||
				 this.tiles.length != other.tiles.length ||
				 this.boxes.length != other.boxes.length )
			{
				return false;
			}

			for ( int i=0; i<this.tiles.length; i++ )
			{
				if ( this.tiles[i].length != other.tiles[i].length )
					return false;

				for ( int j=0; j<this.tiles[i].length; j++ )
				{
					if ( this.tiles[i][j] != other.tiles[i][j] )
						return false;
				}
			}

			for ( int i=0; i<this.boxes.length; i++ )
			{
				if ( this.boxes[i].length != other.boxes[i].length )
					return false;

				for ( int j=0; j<this.boxes[i].length; j++ )
				{
					if ( this.boxes[i][j] != other.boxes[i][j] )
						return false;
				}
			}

			return true;
		}

		return false;
	}
}
