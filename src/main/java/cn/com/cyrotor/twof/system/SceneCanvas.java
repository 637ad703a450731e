package cn.com.cyrotor.twof.system;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.FightCanvas;
import unnamed.GambleScene;
import unnamed.GameCanvas;
import unnamed.RolePlayingCanvas;
import unnamed.Scene;
import unnamed.ScoreRecord;

/**
 * Placeholder scene shown while the next scene is built. screenType picks what paint draws and
 * which scene onRender creates.
 */
public final class SceneCanvas extends Scene {
    private GameCanvas context;
    private ScrollRoller background;
    private int screenWidth, screenHeight, screenType;

    private RolePlayingCanvas data;
    private String title, subtitle, message, footer;
    private String label;
    private int count;
    private Vector items;
    private int subType;
    private ScoreRecord params;
    private boolean useFlag;

    /**
     * Type 5: the record and flag are held and passed to RolePlayingCanvas in onRender.
     */
    public SceneCanvas(ScoreRecord record, boolean flag) {
        this(5);
        this.params = record;
        this.useFlag = flag;
    }

    /**
     * Types: 0 paints white, 1 paints black, 2 to 7 paint the progress scroll. Fields are filled
     * only when the try body completes.
     */
    public SceneCanvas(int type) {
        this.screenType = type;
        try {
            this.context = GameCanvas.getInstance();
            this.background = Share.getProgressBar();
            this.screenWidth = this.context.width;
            this.screenHeight = this.context.height;
        } catch (Throwable error) {
            this.context.reportError(error, "InitializationCanvas()");
        }
    }

    /**
     * Type 6: every argument is held unchanged and passed to FightCanvas in onRender.
     */
    public SceneCanvas(RolePlayingCanvas source, String title, String subtitle,
                       String message, String footer, String label, int count,
                       Vector items, int subType) {
        this(6);
        this.data = source;
        this.title = title;
        this.subtitle = subtitle;
        this.message = message;
        this.footer = footer;
        this.label = label;
        this.count = count;
        this.items = items;
        this.subType = subType;
    }

    /**
     * Type 7: only source is used, to build GambleScene.
     */
    public SceneCanvas(RolePlayingCanvas source, Vector items) {
        this(7);
        this.data = source;
        this.items = items;
    }

    public final int getNextScene() {
        return 1;
    }

    public final boolean handleKey(int paramInt) {
        return true;
    }

    public final void paint(Graphics paramGraphics) {
        switch (this.screenType) {
            case 0:
                paramGraphics.setColor(16777215);
                paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                return;
            case 1:
                paramGraphics.setColor(0);
                paramGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Progress 0 of 1 always takes ScrollRoller's zero-progress branch, so only the
                // static bitmap is drawn.
                this.background.paintProgress(paramGraphics, 0, 1, this.screenWidth, this.screenHeight);
                break;
            default:
                break;
        }
    }

    /**
     * The progress arguments are ignored, so the loading frame matches paint.
     */
    public final void paintLoading(Graphics paramGraphics, int paramInt1, int paramInt2) {
        paint(paramGraphics);
    }

    /**
     * Type 0 and unknown types leave localScene null, and null is passed to setScene.
     */
    public final void onRender() {
        Scene localScene = null;
        switch (this.screenType) {
            case 1:
                localScene = new XjoyCanvas();
                break;
            case 2:
                localScene = new EndingCanvas();
                break;
            case 3:
                localScene = new MenuCanvas();
                break;
            case 4:
                localScene = new CreditsCanvas();
                break;
            case 5:
                localScene = new RolePlayingCanvas(this.params, this.useFlag);
                break;
            case 6:
                localScene = new FightCanvas(this.data, this.title, this.subtitle, this.message, this.footer, this.label, this.count, this.items, this.subType);
                break;
            case 7:
                localScene = new GambleScene(this.data);
        }
        this.context.setScene(localScene);
    }
}
