package cn.com.cyrotor.twof.system;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimationData;
import unnamed.HitMap;

/**
 * Draws a loading scroll. At zero progress it shows one static bitmap; otherwise it shows a partly
 * unrolled scroll with a spinning roller at its leading edge.
 */
public final class ScrollRoller {
    private Image[] images;
    private Animation[] sprites;

    public ScrollRoller(Image[] paramArrayOfImage, AnimationData paramAnimationData) {
        this.images = paramArrayOfImage;
        this.sprites = new Animation[3];
        this.sprites[0] = paramAnimationData.findAnimation("轴");
        this.sprites[1] = paramAnimationData.findAnimation("卷");
        this.sprites[2] = paramAnimationData.findAnimation("转动轴");
        // The roller loops forever (repeat count -1) and is advanced once per paint, so it keeps
        // turning while loading.
        this.sprites[2].setFrame(0);
        this.sprites[2].setRepeatCount(-1);
        this.sprites[2].restart();
    }

    public final void paintProgress(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, paramInt3, paramInt4);
        paramGraphics.setColor(80, 0, 0);
        int i = (this.sprites[1].getFrame().getBitmap()).width;
        // This branch returns before any division, so a zero total is harmless when progress is
        // zero or less.
        if (paramInt1 <= 0) {
            HitMap localHitMap = (this.sprites[0].getFrame()).getBitmap();
            localHitMap.paint(paramGraphics, this.images, paramInt3 / 2 - i / 2, paramInt4 / 2 + 30, 0, 0, paramInt3, paramInt4, null, null);
            return;
        }
        // Visible width grows with progress: paramInt1 * i / paramInt2 + 35; with i = 100 and 3 of
        // 4 done, that is 75 + 35 = 110.
        this.sprites[1].draw(paramGraphics, this.images, paramInt3 / 2 - i / 2, paramInt4 / 2 + 30, 0, 0, paramInt1 * i / paramInt2 + 35, paramInt4, null);
        this.sprites[2].draw(paramGraphics, this.images, paramInt3 / 2 - i / 2 + paramInt1 * i / paramInt2, paramInt4 / 2 + 28, 0, 0, paramInt3, paramInt4, null);
        this.sprites[2].nextFrame();
    }
}
