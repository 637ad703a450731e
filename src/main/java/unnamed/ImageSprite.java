/*
 * Draws one image from the frame array held by Sprite, anchored at its bottom-center point, and
 * tests hits against the same box. paint draws directly within the given clip when no controller
 * is set, and otherwise hands the whole image to the controller. update always returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片精灵
 */
public final class ImageSprite extends Sprite {
    private int frameIndex;

    public ImageSprite(int x, int y, int index) {
        super(x, y);
        frameIndex = index;
    }

    public final boolean hitTest(int x, int y, int hitX, int hitY, int hitW, int hitH) {
        // Check if the source box addressed by start and end coordinates 
        // of both x- and y-axis overlap each other.
        Image[] frames = getFrames();
        int width = frames[frameIndex].getWidth();
        int height = frames[frameIndex].getHeight();

        // The box spans the image width centred on x and the height ending at y: a 20 by 30 frame
        // at (50, 100) with base 0 covers x 40 to 60 and y 70 to 100.
        if (GameUtil.rangesOverlap(x + getX() - (width >> 1), width, hitX, hitW) && GameUtil.rangesOverlap(y + getY() - height, height, hitY, hitH)) {
            return true;
        }
        return false;
    }

    public final boolean update() {
        return true;
    }

    public final void paint(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
        ImageDrawer controller = getController();
        Image[] frames = getFrames();
        if (controller == null) {
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawImage(frames[frameIndex], offsetX + getX(), offsetY + getY(), Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            controller.drawImage(g, frames[frameIndex], 0, 0, frames[frameIndex].getWidth(), frames[frameIndex].getHeight(), 0, offsetX + getX(), offsetY + getY(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
