/*
 * Draws a loading scroll on a black screen. With no progress it shows only the first sprite. After
 * that it draws the second sprite cut to a width that grows with loaded / total, and places the
 * third sprite at the growing end. The third sprite is given repeat count -1 and restarted in the
 * constructor, then advances one frame on each paint with progress.
 */
package cn.com.cyrotor.twof.system;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimationData;

public final class ScrollRoller {
    private Image[] images;
    private Animation[] sprites;

    public ScrollRoller(Image[] images, AnimationData data) {
        this.images = images;
        this.sprites = new Animation[3];
        this.sprites[0] = data.findAnimation("轴");
        this.sprites[1] = data.findAnimation("卷");
        this.sprites[2] = data.findAnimation("转动轴");
        this.sprites[2].setFrame(0);
        this.sprites[2].setRepeatCount(-1);
        this.sprites[2].restart();
    }

    public final void paintProgress(Graphics g, int loaded, int total, int width, int height) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(80, 0, 0);
        int scrollWidth = (this.sprites[1].getFrame().getBitmap()).width;
        if (loaded <= 0) {
            this.sprites[0].getFrame().getBitmap().paint(g, this.images, width / 2 - scrollWidth / 2, height / 2 + 30, 0, 0, width, height, null, null);
            return;
        }
        // Visible width grows with progress: loaded * scrollWidth / total + 35; with scrollWidth =
        // 100 and 3 of 4 done, that is 75 + 35 = 110.
        this.sprites[1].draw(g, this.images, width / 2 - scrollWidth / 2, height / 2 + 30, 0, 0, loaded * scrollWidth / total + 35, height, null);
        // The moving sprite's x adds loaded * scrollWidth / total, which is 75 px for 3 of 4 with
        // a 100 px scroll; total must be non-zero here.
        this.sprites[2].draw(g, this.images, width / 2 - scrollWidth / 2 + loaded * scrollWidth / total, height / 2 + 28, 0, 0, width, height, null);
        this.sprites[2].nextFrame();
    }
}
