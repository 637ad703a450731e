package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 矩形精灵
 * 以黑色填充的矩形区域
 */
public final class RectSprite extends Sprite {
    public final int width;
    public final int height;
    public boolean enabled;

    public RectSprite(int x, int y, int w, int h) {
        super(x, y);
        width = w;
        height = h;
        enabled = true;
    }

    public final boolean hitTest(int baseX, int baseY, int clipX, int clipY, int clipW, int clipH) {
        // An invisible rectangle never hits. The span runs from the offset position for width and
        // height.
        return (enabled && GameUtil.rangesOverlap(baseX + getX(), width, clipX, clipW) && GameUtil.rangesOverlap(baseY + getY(), height, clipY, clipH));
    }

    public final boolean update() {
        return true;
    }

    public final void paint(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
        // Fills black at the offset position, clipped to the given area.
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(0);
        g.fillRect(offsetX + getX(), offsetY + getY(), width, height);
    }

    /**
     * Determine if a rectangle view is in given position and size.
     *
     * @param x      Coordinate of the rectangle area.
     * @param y      Coordinate of the rectangle area.
     * @param width  Size of the rectangle area.
     * @param height Size of the rectangle area.
     * @return If a rectangle view is in given position and size.
     */
    public final boolean isAt(int x, int y, int width, int height) {
        // Exact match on position and size; any one-pixel difference returns false.
        return (getX() == x && getY() == y && this.width == width && this.height == height);
    }
}
