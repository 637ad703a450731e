package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Only paint, loadStep and getLoadStepCount are required. Every hook is empty, so subclasses override
 * only what they use.
 */
public abstract class Scene {

    public abstract void paint(Graphics graphics);

    public abstract boolean loadStep(int step);

    public void onShow() {}
    public void onHide() {}
    public void onPause() {}
    public void onResume() {}
    public void onEnter() {}
    public void onLoaded() {}
    public void onLeave() {}
    public void onTick() {}
    public void onKeyDown(int keyCode) {}
    public void onKeyUp(int keyCode) {}
    public void onKeyRepeat(int keyCode) {}

    public  abstract  int getLoadStepCount();

    /**
     * Draws a progress bar with the percentage of now out of total.
     */
    public void paintLoading(Graphics g, int now, int total) {
        GameCanvas game = GameCanvas.getInstance();
        // The bar is three quarters of the screen width; 240 gives 180.
        final int bar_w = game.width - (game.width >> 2);

        // The background uses whatever colour g currently holds.
        g.fillRect(0, 0, game.width, game.height);

        g.setColor(0x808080);

        // total must be nonzero. now 30 of 120 gives 25%.
        int percent = now * 100 / total;
        g.drawString(percent + "%", game.centerX + (bar_w >> 1), game.centerY
                + 3, Graphics.TOP | Graphics.RIGHT);

        // The grey rectangle, offset 2 px right and down, shows as a shadow under the light bar.
        g.fillRect(game.centerX - (bar_w >> 1) + 2, game.centerY - 3, bar_w , 5);
        g.setColor(0xeeeeee);
        g.fillRect(game.centerX - (bar_w >> 1), game.centerY - 5, bar_w, 5);
        g.setColor(0xff8000);
        // The fill is inset 1 px inside the bar and scales with now out of total.
        g.fillRect(game.centerX - ((bar_w >> 1) - 1), game.centerY - 4, (bar_w-2)
                * now / total, 3);
    }

}
