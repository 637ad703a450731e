/*
 * The constructors record a screen type plus whatever arguments the target scene's constructor
 * needs. paint draws a white or black fill or the shared progress scroll, and onTick builds the
 * target scene and hands it to the canvas through setScene. Loading is one step, and paintLoading
 * just repeats paint whatever the progress. The data-carrying constructors chain to the int
 * constructor first, so context and background are set before their own fields.
 */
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
 * which scene onTick creates.
 */
public final class SceneCanvas extends Scene {
    private GameCanvas context;
    /**
     * Shared progress scroll from Share. paint passes loaded 0 of total 1, which takes
     * ScrollRoller's branch that draws only its first sprite.
     */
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
     * Type 5: the record and flag are held and passed to RolePlayingCanvas in onTick.
     */
    public SceneCanvas(ScoreRecord record, boolean flag) {
        this(5);
        this.params = record;
        this.useFlag = flag;
    }

    /**
     * The size is copied from the shared canvas. A failure while doing so goes to
     * context.reportError with a fixed tag instead of being thrown.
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
     * Type 6: every argument is held unchanged and passed to FightCanvas in onTick.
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
     * Type 7: source is held and passed to GambleScene in onTick.
     */
    public SceneCanvas(RolePlayingCanvas source, Vector items) {
        this(7);
        this.data = source;
        this.items = items;
    }

    /**
     * A single load step, which loadStep accepts for any id by returning true.
     */
    public final int getLoadStepCount() {
        return 1;
    }

    public final boolean loadStep(int id) {
        return true;
    }

    public final void paint(Graphics g) {
        switch (this.screenType) {
            case 0:
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                return;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Types 2 to 7 all show the same loading scroll picture.
                this.background.paintProgress(g, 0, 1, this.screenWidth, this.screenHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Loading progress is ignored, so the screen looks the same at every step.
     */
    public final void paintLoading(Graphics g, int loaded, int total) {
        paint(g);
    }

    /**
     * Type 0 and unknown types leave scene null, and null is passed to setScene.
     */
    public final void onTick() {
        Scene scene = null;
        switch (this.screenType) {
            case 1:
                scene = new XjoyCanvas();
                break;
            case 2:
                scene = new EndingCanvas();
                break;
            case 3:
                scene = new MenuCanvas();
                break;
            case 4:
                scene = new CreditsCanvas();
                break;
            case 5:
                scene = new RolePlayingCanvas(this.params, this.useFlag);
                break;
            case 6:
                scene = new FightCanvas(this.data, this.title, this.subtitle, this.message, this.footer, this.label, this.count, this.items, this.subType);
                break;
            case 7:
                scene = new GambleScene(this.data);
        }
        // Each call builds a new scene from the held arguments, so the data-carrying fields must
        // be set before the first tick.
        this.context.setScene(scene);
    }
}
