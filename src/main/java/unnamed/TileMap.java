/*
 * Holds one map screen: a rows-by-cols grid of short tile ids, where -1 marks an empty cell, plus
 * a sprite list and two lists of Cell objects for hotspots and triggers. drawTiles paints the grid
 * cells inside a clip rectangle from an image array indexed by tile id. drawSprites paints the
 * sprites whose hitTest accepts that rectangle, ordered by y while sorting is on. removeInactive
 * calls update() on every sprite and drops those that return false, so it serves as both the
 * update pass and the cleanup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private final Vector sprites;
    private final Vector hotspots;
    private final Vector triggers;
    private final int cols;
    private final int rows;
    /**
     *  pixels per tile
     */
    private final int tileWidth;
    /**
     * pixels per tile
     */
    private final int tileHeight;
    /**
     * Indexed [row][column]; null until supplied by the constructor or first allocated by setTile.
     */
    private short[][] tiles;
    private boolean sorting;
    /**
     * Reused between drawSprites calls; it gets 100 slots when sorting is switched on and grows by
     * 50 whenever it fills.
     */
    private Sprite[] sortBuffer;

    TileMap(final short[][] tiles, final int cols, final int rows, final int tileWidth, final int tileHeight,
            final String name) {
        this(cols, rows, tileWidth, tileHeight, name);
        this.tiles = tiles;
    }

    TileMap(final int cols, final int rows, final int tileWidth, final int tileHeight, final String name) {
        this.cols = cols;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.sprites = new Vector();
        this.hotspots = new Vector();
        this.triggers = new Vector();
        // sorting starts false, so this call does allocate sortBuffer.
        this.setSorting(true);
    }

    /**
     * 为地图中的某一图元设置id
     */
    public final void setTile(final int tileX, final int tileY, final short tileId) {
        // Lazily allocates a rows-by-cols grid with every cell -1, so cells never set stay empty;
        // tileY picks the row and tileX the column, and out-of-range values throw.
        if (this.tiles == null) {
            this.tiles = new short[this.rows][this.cols];
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.cols; col++) {
                    this.tiles[row][col] = -1;
                }
            }
        }
        this.tiles[tileY][tileX] = tileId;
    }

    /**
     * 获取地图图元的id数组
     */
    public final short[][] getTiles() {
        // Returns the live array, not a copy.
        return this.tiles;
    }

    public final boolean hasTile(final int tileId) {
        if (this.tiles != null) {
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.cols; col++) {
                    if (this.tiles[row][col] == tileId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final void addSprite(final Sprite sprite) {
        this.sprites.addElement(sprite);
    }

    public final Sprite getSprite(final int spriteIndex) {
        return (Sprite) this.sprites.elementAt(spriteIndex);
    }

    public final int spriteCount() {
        return this.sprites.size();
    }

    public final boolean removeSprite(final Sprite sprite) {
        return this.sprites.removeElement(sprite);
    }

    public final void addHotspot(final Cell cell) {
        this.hotspots.addElement(cell);
    }

    public final Cell getHotspot(final int index) {
        return (Cell) this.hotspots.elementAt(index);
    }

    public final int hotspotCount() {
        return this.hotspots.size();
    }

    public final void addTrigger(final Cell cell) {
        this.triggers.addElement(cell);
    }

    public final Cell getTrigger(final int index) {
        return (Cell) this.triggers.elementAt(index);
    }

    public final int triggerCount() {
        return this.triggers.size();
    }

    public final void loadImages(final Image[] frames) {
        // Chest overrides setFrames to do nothing, so chests keep their own images here.
        for (int index = 0; index < this.sprites.size(); index++) {
            ((Sprite) this.sprites.elementAt(index)).setFrames(frames);
        }
    }

    public final void setSorting(final boolean sorting) {
        if (this.sorting != sorting) {
            this.sorting = sorting;
            if (this.sorting) {
                this.sortBuffer = new Sprite[100];
            } else {
                this.sortBuffer = null;
            }
        }
    }

    public final void removeInactive() {
        int i = 0;
        // The index advances only when the sprite stays, because a removal shifts the next sprite
        // into slot i. Example: with [A, B, C] and B returning false, B is removed at i = 1, and
        // C, now at index 1, is updated next.
        while (i < this.sprites.size()) {
            if (!((Sprite) this.sprites.elementAt(i)).update()) {
                final TileMap tileMap = this;
                final int index = i;
                tileMap.sprites.removeElementAt(index);
            } else {
                ++i;
            }
        }
    }

    public final void drawTiles(final Graphics g, final Image[] images, final int originX, final int originY, final int clipX, final int clipY,
            final int clipW, final int clipH, final boolean clipEachTile) {
        if (this.tiles != null) {
            final int clipRight = clipX + clipW;
            final int clipBottom = clipY + clipH;
            // Finds the visible tile range from the clip rectangle relative to the map origin,
            // clamped to the grid. Example with tileWidth 16, originX -40, clipX 0 and clipW 176:
            // firstCol = 40 / 16 = 2 and lastCol = 216 / 16 = 13, then capped at cols - 1. Drawing
            // starts at tileX = -40 + 32 = -8.
            final int firstRow = Math.max((clipY - originY) / this.tileHeight, 0);
            final int firstCol = Math.max((clipX - originX) / this.tileWidth, 0);
            final int lastRow = Math.min((clipBottom - originY) / this.tileHeight, this.rows - 1);
            final int lastCol = Math.min((clipRight - originX) / this.tileWidth, this.cols - 1);
            // Skips drawing when the computed range falls outside the grid.
            if (lastRow >= 0 && lastCol >= 0 && firstRow < this.rows && firstCol < this.cols) {
                // Without per-tile clipping, one clip for the whole rectangle is set; either way,
                // the Graphics clip is left changed on return.
                if (!clipEachTile) {
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                int row = firstRow;
                int tileY = originY + firstRow * this.tileHeight;
                while (row <= lastRow) {
                    int col = firstCol;
                    int tileX = originX + firstCol * this.tileWidth;
                    while (col <= lastCol) {
                        if (this.tiles[row][col] != -1) {
                            if (clipEachTile) {
                                // clip the tile to the visible part of the clip rectangle
                                final int tileRight = tileX + this.tileWidth;
                                final int tileBottom = tileY + this.tileHeight;
                                // Example: a 16-pixel tile at x = -8 with clipX 0 gets cutLeft 8,
                                // so its clip starts at x 0 and is 8 wide.
                                final int cutLeft = (tileX < clipX) ? (clipX - tileX) : 0;
                                final int cutTop = (tileY < clipY) ? (clipY - tileY) : 0;
                                final int cutRight = (tileRight > clipRight) ? (tileRight - clipRight) : 0;
                                final int cutBottom = (tileBottom > clipBottom) ? (tileBottom - clipBottom) : 0;
                                g.setClip(tileX + cutLeft, tileY + cutTop, this.tileWidth - cutLeft - cutRight, this.tileHeight - cutTop - cutBottom);
                            }
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so tileX, tileY is the
                            // image's top-left corner; the tile id is used directly as the image
                            // index.
                            g.drawImage(images[this.tiles[row][col]], tileX, tileY, 20);
                        }
                        ++col;
                        tileX += this.tileWidth;
                    }
                    ++row;
                    tileY += this.tileHeight;
                }
            }
        }
    }

    public final void drawSprites(final Graphics g, final int originX, final int originY, final int clipX, final int clipY, int clipW,
            final int clipH) {
        if (this.sorting) {
            int count = 0;
            for (int i = 0; i < this.sprites.size(); ++i) {
                final Sprite sprite = (Sprite) this.sprites.elementAt(i);
                if (sprite.hitTest(originX, originY, clipX, clipY, clipW, clipH)) {
                    this.sortBuffer[count++] = sprite;
                    // The buffer grows as soon as its last slot is filled, so the next write
                    // always has room; for example, the 100th visible sprite grows it to 150.
                    if (count == this.sortBuffer.length) {
                        final Sprite[] sortBuffer = new Sprite[this.sortBuffer.length + 50];
                        for (int j = 0; j < this.sortBuffer.length; ++j) {
                            sortBuffer[j] = this.sortBuffer[j];
                        }
                        this.sortBuffer = sortBuffer;
                    }
                }
            }
            // insertion sort by y so lower sprites are drawn on top
            for (int k = 1; k < count; ++k) {
                for (int l = k; l > 0; --l) {
                    final Sprite previous = this.sortBuffer[l - 1];
                    final Sprite current = this.sortBuffer[l];
                    // Only a strictly greater y causes a swap, so sprites with equal y keep their
                    // Vector order.
                    if (previous.getY() > current.getY()) {
                        final Sprite swap = previous;
                        this.sortBuffer[l - 1] = current;
                        this.sortBuffer[l] = swap;
                    }
                }
            }
            for (int index = 0; index < count; ++index) {
                this.sortBuffer[index].paint(g, originX, originY, clipX, clipY, clipW, clipH);
            }
        } else {
            // Without sorting, sprites are painted in Vector order.
            for (int index = 0; index < this.sprites.size(); ++index) {
                final Sprite sprite = (Sprite) this.sprites.elementAt(index);
                if (sprite.hitTest(originX, originY, clipX, clipY, clipW, clipH)) {
                    sprite.paint(g, originX, originY, clipX, clipY, clipW, clipH);
                }
            }
        }
    }
}
