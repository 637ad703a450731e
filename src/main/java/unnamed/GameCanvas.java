/*
 * Full-screen MIDP canvas kept as a single instance that routes key input, painting and per-frame
 * updates to the current Scene. Key presses are mapped to bit flags in keyState, which
 * fireKeyRepeat reads to send repeat events. setScene installs a scene, and when that scene asks
 * for loading steps the canvas enters a transition: updateScene advances it and paint shows the
 * loading view. startLoop and stopLoop create and stop a MainLoop thread, and exit holds back
 * notifyDestroyed while a paint is running. Most scene callbacks are wrapped so that a Throwable
 * is printed and, in debug mode, shown in an alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas {

    /**
     * The last canvas created. create stops its loop before replacing it.
     */
    private static GameCanvas s_instance;
    /**
     * Quarter-wave table of 10 entries scaled so that 1024 is the peak. drawWave mirrors it to
     * cover a 40-row cycle.
     */
    private static final int[] SIN_TABLE = new int[10];
    public static final Font defaultFont = Font.getDefaultFont();
    public static final Font smallFont = Font.getFont(0, 0, 8);

    /**
     * centerX and centerY are half the size rounded down. For example, width 175 gives centerX 87.
     */
    public final int width, height, centerX, centerY;
    public final MIDlet midlet;

    private Display display;
    private boolean debugMode;
    private boolean multiKeyMode;

    private CountdownTimer frameTimer;
    private Scene currentScene;

    private MainLoop gameLoop;
    /**
     * inTransition is true while a scene's loading steps run. During that time key input is
     * ignored and setScene refuses new scenes, until updateScene clears the flag. transitionStep
     * counts completed steps out of transitionTotal, and sceneReady marks the extra frame after
     * the last step.
     */
    private boolean inTransition;
    private int transitionStep, transitionTotal;
    private boolean sceneReady;

    /**
     * Bit set of held keys built by mapKey. Bits 0-4 are the game actions, bits 5-16 are the
     * digit, star and pound keys, and bits 17 and 18 are the two configured key codes.
     */
    private int keyState;
    /**
     * Count of paint calls in progress. exit reads it to choose between destroying at once and
     * setting exitPending for paint to finish.
     */
    private int paintDepth;
    private boolean exitPending;

    private int keyCodeFire;
    private int keyCodeAlt;

    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * useBackBuffer is set when the platform does not double-buffer; paint then draws into
     * backBuffer and copies it to the screen. hasBackBuffer is true either when that image exists
     * or when the platform buffers the canvas itself.
     */
    private boolean useBackBuffer;
    private boolean paused;
    private boolean hasBackBuffer;

    // ========== 构造函数 ==========
    private GameCanvas(MIDlet midlet, int width, int height, int keyCodeFire, int keyCodeAlt) {
        super.setFullScreenMode(true);

        this.keyCodeFire = keyCodeFire;
        this.keyCodeAlt = keyCodeAlt;
        this.width = width;
        this.height = height;
        this.centerX = width >> 1;
        this.centerY = height >> 1;
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        this.frameTimer = new CountdownTimer(100L);
        this.keyState = 0;
        // Debug mode starts on, so errors show an alert until setDebugMode(false) is called.
        this.debugMode = true;

        // The assignment both stores and tests the flag. The image is allocated only when the
        // canvas is not double-buffered.
        if (useBackBuffer = !super.isDoubleBuffered()) {
            if (useBackBuffer) {
                this.backBuffer = Image.createImage(this.width, this.height);
                this.backGraphics = this.backBuffer.getGraphics();
                this.hasBackBuffer = true;
            }
        } else {
            this.hasBackBuffer = true;
        }

        // The canvas starts paused so that the first startLoop call creates the loop thread.
        this.paused = true;
        s_instance = this;
    }

    // ========== 单例管理 ==========
    public static GameCanvas create(MIDlet midlet, int width, int height, int keyCodeFire, int keyCodeAlt) {
        // The previous instance's loop is asked to stop before the new canvas takes over the
        // single-instance slot.
        if (s_instance != null) {
            s_instance.stopLoop();
        }
        s_instance = new GameCanvas(midlet, width, height, keyCodeFire, keyCodeAlt);
        return s_instance;
    }

    public static GameCanvas getInstance() {
        return s_instance;
    }

    // ========== 输入处理 ==========
    protected final void keyPressed(int keyCode) {
        // In multi-key mode presses accumulate in keyState; otherwise the newest key replaces all
        // held keys. The scene still gets onKeyDown, with 0, for codes that mapKey does not
        // recognise.
        if (!inTransition) {
            int key = mapKey(keyCode);
            try {
                if (key != 0) {
                    if (multiKeyMode) {
                        keyState |= key;
                    } else {
                        keyState = key;
                    }
                }
                if (currentScene != null) {
                    currentScene.onKeyDown(key);
                }
            } catch (Throwable t) {
                reportError(t, "FrameCanvas.keyPressed(" + keyCode + ")");
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        if (!inTransition) {
            int key = mapKey(keyCode);
            try {
                if (key != 0) {
                    // In single-key mode, releasing a key other than the stored one leaves
                    // keyState unchanged, because only that key's bit is cleared.
                    keyState &= ~key;
                }
                if (currentScene != null) {
                    currentScene.onKeyUp(key);
                }
            } catch (Throwable t) {
                reportError(t, "FrameCanvas.keyReleased(" + keyCode + ")");
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (currentScene != null && !inTransition) {
            return;
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (currentScene != null && !inTransition) {
            return;
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (currentScene != null && !inTransition) {
            return;
        }
    }

    // ========== 核心功能 ==========
    protected final void showNotify() {
        if (currentScene != null) {
            try {
                currentScene.onShow();
            } catch (Throwable t) {
                reportError(t, "FrameCanvas.showNotify()");
            }
        }
    }

    protected final void hideNotify() {
        if (currentScene != null) {
            try {
                currentScene.onHide();
            } catch (Throwable t) {
                reportError(t, "FrameCanvas.hideNotify()");
            }
        }
    }

    public final void enableMultiKey(boolean enable) {
        multiKeyMode = enable;
    }

    public final void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Ignored during a transition. If the scene's getLoadStepCount() is above 0, that many loading
     * steps are run by updateScene before onLoaded. Otherwise onLoaded runs at once and the held keys
     * are cleared.
     */
    public final synchronized void setScene(Scene scene) {
        if (inTransition) return;

        // With a null scene nothing is entered and currentScene becomes null, so painting and
        // updates reach no scene until another is set.
        if (scene != null) {
            scene.onEnter();
            transitionStep = 0;
            transitionTotal = scene.getLoadStepCount();
            if (transitionTotal > 0) {
                sceneReady = false;
                inTransition = true;
            } else {
                keyState = 0;
                scene.onLoaded();
            }
        }

        Scene old = currentScene;
        currentScene = scene;
        if (old != null) {
            // The old scene's onLeave runs only after the new scene is installed.
            old.onLeave();
            // Asks the VM to reclaim the old scene's memory right after it has left.
            System.gc();
        }
    }

    public final long getTime() {
        return frameTimer.getDuration();
    }

    // ========== 按键映射 ==========
    private int mapKey(int keyCode) {
        // The two configured codes are checked first, so they take priority over any digit or game
        // action. '0' to '9' (codes 48-57) give bits 32 to 16384; for example, '5' (53) gives
        // 1024. '*' (42) gives 32768 and '#' (35) gives 65536. Other codes fall back to the
        // platform game action: UP 2, DOWN 4, LEFT 8, RIGHT 16, FIRE 1. Anything else gives 0.
        if (keyCode == keyCodeFire) return 1 << 17;
        if (keyCode == keyCodeAlt) return 1 << 18;
        switch (keyCode) {
            case 49: return 64;
            case 50: return 128;
            case 51: return 256;
            case 52: return 512;
            case 53: return 1024;
            case 54: return 2048;
            case 55: return 4096;
            case 56: return 8192;
            case 57: return 16384;
            case 48: return 32;
            case 42: return 32768;
            case 35: return 65536;
            default:
                // super is needed here because this class overrides getGameAction with a different
                // meaning.
                switch (super.getGameAction(keyCode)) {
                    case 1: return 2;
                    case 6: return 4;
                    case 5: return 16;
                    case 8: return 1;
                    case 2: return 8;
                }
        }
        return 0;
    }

    /**
     * Takes a keyState bit instead of a key code. The bits for '2', '4', '5', '6' and '8' return
     * the bit of the matching direction or fire; for example, 1024 ('5') returns 1, the FIRE bit.
     * Other values are returned unchanged.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case 1024: return 1;
            case 8192: return 4;
            case 2048: return 16;
            case 512: return 8;
            case 128: return 2;
            default: return keyCode;
        }
    }

    public final boolean supportsPointer() {
        return false;
    }

    // ========== 绘制逻辑 ==========
    public final void paint(Graphics g) {
        // paintDepth is raised around drawing, so an exit call made during paint only sets
        // exitPending. The paint that brings the depth back to 0 then calls notifyDestroyed.
        paintDepth++;
        if (useBackBuffer && hasBackBuffer) {
            drawFrame(backGraphics);
            // Anchor 20 is TOP|LEFT, so the buffer is drawn at the canvas origin.
            g.drawImage(backBuffer, 0, 0, 20);
        } else {
            drawFrame(g);
        }
        paintDepth--;
        if (exitPending && paintDepth == 0) {
            exitPending = false;
            midlet.notifyDestroyed();
        }
    }

    private void drawFrame(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, this.width, this.height);

        if (currentScene != null) {
            g.setColor(0);
            try {
                if (inTransition) {
                    currentScene.paintLoading(g, transitionStep, transitionTotal);
                } else {
                    currentScene.paint(g);
                }
            } catch (Throwable t) {
                reportError(t, "FrameCanvas.paint(g)");
            }

            // Resets clip, font, colour, stroke and translation after the scene draws. Otherwise
            // state the scene changed would carry into later drawing, which matters for
            // backGraphics because the same object is reused every frame.
            g.setClip(0, 0, width, height);
            g.setFont(defaultFont);
            g.setGrayScale(0);
            g.setStrokeStyle(0);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
    }

    public final void refresh() {
        showDisplay(this);
    }

    private void showDisplay(Displayable d) {
        display.setCurrent(d);
        // Held keys are cleared whenever a displayable is shown, so no key stays marked as held
        // across a screen change.
        keyState = 0;
    }

    public final void reportError(Throwable t, String location) {
        if (t != null) t.printStackTrace();
        // Only one alert is shown at a time: while an Alert is current, later errors are only
        // printed. A timeout of -2 is Alert.FOREVER, so the alert stays until it is dismissed.
        if (debugMode) {
            Displayable current = display.getCurrent();
            if (!(current instanceof Alert)) {
                Alert alert = new Alert("BUG报告",
                    "调试信息:" + (t == null ? "" : t.toString()) +
                    (location == null ? "" : "\n信息来源:" + location),
                    null, AlertType.ERROR);
                alert.setTimeout(-2);
                showDisplay(alert);
            }
        }
    }

    // The MIDlet's start and the display's showNotify both start the loop, from two threads: one at a time,
    // or both find it paused and two loops run, and exit stops only one of them.
    public final synchronized void startLoop() {
        if (paused) {
            paused = false;
            gameLoop = new MainLoop(this);
            // onResume is skipped during a transition, matching stopLoop, which skips onPause in
            // the same case.
            if (currentScene != null && !inTransition) {
                currentScene.onResume();
            }
            new Thread(gameLoop).start();
        }
    }

    public final synchronized void stopLoop() {
        if (!paused) {
            if (gameLoop != null) {
                // The reference is dropped so that the next startLoop builds a fresh MainLoop.
                MainLoop.stop(gameLoop);
                gameLoop = null;
            }
            paused = true;
            if (currentScene != null && !inTransition) {
                currentScene.onPause();
            }
        }
    }

    public final void exit() {
        stopLoop();
        // A paint in progress would still be drawing through the MIDlet, so the destroy call is
        // left to paint.
        if (paintDepth > 0) {
            exitPending = true;  // 等待paint()完成
        } else {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the w-by-h region at (x, y) of img, transformed and anchored at (dx, dy). Codes with
     * bit 4 or 16 set (4, 5, 6, 16, 17, 18) swap width and height for the anchor offsets and the
     * clip. The anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER. For
     * example, w 20 and h 10 with anchor 3 at (50, 30) give a top-left corner of (40, 25). The
     * clip is left set on return.
     */
    public static void drawSprite(Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
        int actualX, actualY;

        if ((transform & 4) == 0 && (transform & 16) == 0) {
            actualX = dx - ((anchor & 8) != 0 ? w : ((anchor & 1) != 0 ? w >> 1 : 0));
            actualY = dy - ((anchor & 32) != 0 ? h : ((anchor & 2) != 0 ? h >> 1 : 0));
        } else {
            actualX = dx - ((anchor & 8) != 0 ? h : ((anchor & 1) != 0 ? h >> 1 : 0));
            actualY = dy - ((anchor & 32) != 0 ? w : ((anchor & 2) != 0 ? w >> 1 : 0));
        }

        int trans;
        // Each accepted code becomes a Sprite transform for drawRegion: 2 mirror, 1 mirror with
        // 180, 3 rotate 180, 5 rotate 90, 4 mirror with 270, 7 mirror with 90, 6 rotate 270. Code
        // 0 instead clips and draws the whole image offset by (x, y), and any other code throws
        // IllegalArgumentException.
        switch (transform) {
            case 0:
                g.setClip(actualX, actualY, w, h);
                g.drawImage(img, actualX - x, actualY - y, 20);
                return;
            case 1:
            case 10:
                trans = 2;
                g.setClip(actualX, actualY, w, h);
                break;
            case 2:
            case 9:
                trans = 1;
                g.setClip(actualX, actualY, w, h);
                break;
            case 3:
            case 8:
                trans = 3;
                g.setClip(actualX, actualY, w, h);
                break;
            case 4:
                trans = 5;
                g.setClip(actualX, actualY, h, w);
                break;
            case 5:
            case 18:
                trans = 4;
                g.setClip(actualX, actualY, h, w);
                break;
            case 6:
            case 17:
                trans = 7;
                g.setClip(actualX, actualY, h, w);
                break;
            case 16:
                trans = 6;
                g.setClip(actualX, actualY, h, w);
                break;
            default:
                throw new IllegalArgumentException();
        }
        g.drawRegion(img, x, y, w, h, trans, actualX, actualY, 20);
    }

    // 逐行按正弦表水平偏移绘制图像，形成波动效果
    public static void drawWave(Graphics g, Image img, int srcX, int srcY, int width, int height, int viewX, int amplitude, long time, int frequency, int phase, int viewY) {
        // scale is the number of rows in one wave cycle, and limit is a quarter of it, which
        // matches the 10-entry table.
        int scale = 40;
        int limit = scale >> 2;

        if (width < 0 || height < 0 || width > img.getWidth() || height > img.getHeight()) {
            throw new IllegalArgumentException();
        }

        amplitude = Math.max(0, amplitude);
        amplitude = Math.min(10000, amplitude);

        for (int line = 0; line < height; line++) {
            int index = (int)((line - time) % scale);
            if (index < 0) index += scale;

            int sinValue;
            if (index < limit) {
                sinValue = SIN_TABLE[index];
            } else if (index < limit * 2) {
                sinValue = SIN_TABLE[limit * 2 - 1 - index];
            } else if (index < limit * 3) {
                sinValue = -SIN_TABLE[index - limit * 2];
            } else {
                sinValue = -SIN_TABLE[scale - 1 - index];
            }

            // Scales by amplitude and divides by 1024, the table peak, so amplitude is the largest
            // pixel offset. For example, -658 times 20 is -13160, which the arithmetic shift turns
            // into -13. The clamp to 10000 keeps the product within int range.
            int offset = sinValue * amplitude >> 10;
            // Clipping to a one-pixel-high strip at y = line and drawing the full image shifted
            // sideways shows only that row at its offset.
            g.setClip(offset - 10, line, width, 1);
            g.drawImage(img, offset - 10, 0, 20);
        }
    }

    // ========== 辅助方法 ==========
    static int getPaintDepth(GameCanvas canvas) {
        return canvas.paintDepth;
    }

    static void setPaintDepth(GameCanvas canvas, int paintDepth) {
        canvas.paintDepth = paintDepth;
    }

    static CountdownTimer getFrameTimer(GameCanvas canvas) {
        return canvas.frameTimer;
    }

    /**
     * Sends onKeyRepeat once for each held bit from 1 up to 65536, lowest first. The bits for the
     * two configured keys (1<<17 and 1<<18) never repeat. A throw from the scene skips the
     * remaining bits for this call.
     */
    static void fireKeyRepeat(GameCanvas canvas) {
        if (!canvas.inTransition && canvas.currentScene != null) {
            try {
                if ((canvas.keyState & 1) != 0) canvas.currentScene.onKeyRepeat(1);
                if ((canvas.keyState & 2) != 0) canvas.currentScene.onKeyRepeat(2);
                if ((canvas.keyState & 4) != 0) canvas.currentScene.onKeyRepeat(4);
                if ((canvas.keyState & 8) != 0) canvas.currentScene.onKeyRepeat(8);
                if ((canvas.keyState & 16) != 0) canvas.currentScene.onKeyRepeat(16);
                if ((canvas.keyState & 32) != 0) canvas.currentScene.onKeyRepeat(32);
                if ((canvas.keyState & 64) != 0) canvas.currentScene.onKeyRepeat(64);
                if ((canvas.keyState & 128) != 0) canvas.currentScene.onKeyRepeat(128);
                if ((canvas.keyState & 256) != 0) canvas.currentScene.onKeyRepeat(256);
                if ((canvas.keyState & 512) != 0) canvas.currentScene.onKeyRepeat(512);
                if ((canvas.keyState & 1024) != 0) canvas.currentScene.onKeyRepeat(1024);
                if ((canvas.keyState & 2048) != 0) canvas.currentScene.onKeyRepeat(2048);
                if ((canvas.keyState & 4096) != 0) canvas.currentScene.onKeyRepeat(4096);
                if ((canvas.keyState & 8192) != 0) canvas.currentScene.onKeyRepeat(8192);
                if ((canvas.keyState & 16384) != 0) canvas.currentScene.onKeyRepeat(16384);
                if ((canvas.keyState & 32768) != 0) canvas.currentScene.onKeyRepeat(32768);
                if ((canvas.keyState & 65536) != 0) canvas.currentScene.onKeyRepeat(65536);
            } catch (Throwable t) {
                canvas.reportError(t, "FrameCanvas.callKeyRepeated()");
            }
        }
    }

    /**
     * While in transition, this runs at most one load step per call, then one idle call, then
     * onLoaded; otherwise it calls onTick. For example, with 2 steps that both succeed: calls 1
     * and 2 run the steps, call 3 sets sceneReady, and call 4 runs onLoaded and ends the
     * transition.
     */
    static void updateScene(GameCanvas canvas) {
        if (canvas.currentScene != null) {
            if (canvas.inTransition) {
                if (canvas.transitionStep < canvas.transitionTotal) {
                    try {
                        // When loadStep returns false or throws, the step is not advanced, so the
                        // same step is retried on the next call.
                        if (!canvas.currentScene.loadStep(canvas.transitionStep)) {
                            return;
                        }
                        canvas.transitionStep++;
                    } catch (Throwable t) {
                        canvas.reportError(t, "FrameCanvas.update()");
                    }
                    return;
                }

                // One extra frame after the last step passes before onLoaded runs.
                if (!canvas.sceneReady) {
                    canvas.sceneReady = true;
                    return;
                }

                // Key releases are ignored during loading, so keys still marked as held would
                // otherwise never be cleared.
                canvas.keyState = 0;
                try {
                    canvas.currentScene.onLoaded();
                } catch (Throwable t) {
                    canvas.reportError(t, "FrameCanvas.update()");
                }
                // The flag is cleared even if onLoaded throws, so the canvas still leaves the
                // loading view.
                canvas.inTransition = false;
            } else {
                try {
                    canvas.currentScene.onTick();
                } catch (Throwable t) {
                    canvas.reportError(t, "FrameCanvas.update()");
                }
            }
        }
    }

    final boolean isPausedState() {
        return paused;
    }

    static boolean isInTransition(GameCanvas canvas) {
        return canvas.inTransition;
    }

    static boolean isExitPending(GameCanvas canvas) {
        return canvas.exitPending;
    }

    static void clearExitPending(GameCanvas canvas, boolean exitPending) {
        canvas.exitPending = false;
    }

    // ========== 静态初始化 ==========
    static {
        // Index 0 keeps its default of 0, so the table rises from 0 to the peak of 1024 at index
        // 9.
        SIN_TABLE[1] = 178;
        SIN_TABLE[2] = 350;
        SIN_TABLE[3] = 512;
        SIN_TABLE[4] = 658;
        SIN_TABLE[5] = 784;
        SIN_TABLE[6] = 887;
        SIN_TABLE[7] = 962;
        SIN_TABLE[8] = 1008;
        SIN_TABLE[9] = 1024;
        Font.getFont(0, 0, 16);
    }
}
