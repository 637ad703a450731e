/*
 * Base for things placed at an x,y position that also hold an image array and an ImageDrawer;
 * subclasses supply the per-tick update, hit testing and painting. Position setters can be
 * overridden but the getters cannot, and this class only stores and returns the frames and
 * controller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    private Image[] frames;
    private ImageDrawer controller;
    private int y;
    private int x;
    public String name;

    public Sprite(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public final int getX() {
        return this.x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public final int getY() {
        return this.y;
    }

    public void setFrames(Image[] frames) {
        this.frames = frames;
    }

    public final Image[] getFrames() {
        return this.frames;
    }

    public final void setController(ImageDrawer controller) {
        this.controller = controller;
    }

    public final ImageDrawer getController() {
        return this.controller;
    }

    public abstract boolean update();

    public abstract boolean hitTest(int offsetX, int offsetY, int clipX, int clipY, int clipWidth, int clipHeight);

    public abstract void paint(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight);
}
