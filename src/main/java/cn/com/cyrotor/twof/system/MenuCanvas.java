/*
 * Drives the title-menu scene as a state machine: the `state` field picks both how `onKeyDown`
 * reads a key and what `paint` draws. The host loads resources in `getLoadStepCount` steps through
 * `loadStep`. Step 0 fetches the menu animations and wraps the help and about text, and each later
 * step decodes one background image from the data pack. From the main menu (state 1) the player
 * can start a new game, choose one of three save slots, set the volume, read help or about text,
 * open the more-games page or confirm exit, and the back action returns each submenu to state 1.
 * `onTick` forces a synchronous repaint every tick, and `paint` advances two shared scroll
 * counters in states 0 to 4.
 */
package cn.com.cyrotor.twof.system;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationData;
import unnamed.Animation;
import unnamed.AnimationListener;
import unnamed.DataPack;
import unnamed.GameCanvas;
import unnamed.Scene;
import unnamed.StringUtil;

public final class MenuCanvas
extends Scene
implements AnimationListener
{
    /**
     * Frame painter shared through `Share`, used to draw the framed box of each save slot.
     */
    private FramePainter menuPanel;

    /**
     * One entry per image in the background data pack, filled by load steps 1 to n, and passed to
     * every animation draw.
     */
    private Image[] bgImages;

    private Image bgImage;

    /**
     * Seven main-menu animations, one per selectable entry, indexed by `selectedIndex`.
     */
    private Animation[] menuItems;

    private Animation[] buttons;

    private Image exitImage;

    private boolean optionPressed;

    /**
     * Screen state: 0 intro animation, 1 main menu, 2 save slots, 3 volume, 4 scrolling text, 6
     * exit confirmation, 7 more-games prompt.
     */
    private int state;

    /**
     * Main-menu cursor, kept in 0..6 by modular stepping.
     */
    private int selectedIndex;

    private GameCanvas game;

    private int screenWidth;

    private int screenHeight;

    /**
     * Save-slot cursor, kept in 0..2 by explicit wrap-around.
     */
    private int recordIndex;

    /**
     * Volume step in 0..4, where each step is 25 volume units.
     */
    private int volumeLevel;

    private String[] helpLines;

    private String[] aboutLines;

    /**
     * Points at either `helpLines` or `aboutLines`, whichever state 4 is showing.
     */
    private String[] currentList;

    private int listPadding;

    private int visibleRows;

    private int scrollOffset;

    /**
     * Set when a key is pressed during the intro, and cleared again by `onFrameChanged` after two
     * frame callbacks.
     */
    private boolean exiting;

	/**
	 * The two counters start 318 apart and each runs from -318 up to 317 before jumping back to
	 * -318.
	 */
	private int bgScrollA = 0;
	
	private int bgScrollB = -318;

	/**
	 * Built lazily by `drawOverlay` and then reused on every frame.
	 */
	private int[] overlayPixels = null;
    
    /**
     * Any failure here is only reported, so fields set after the failing line stay at their
     * defaults.
     */
    public MenuCanvas() {
        try {
            this.game = GameCanvas.getInstance();
            this.bgImages = new Image[DataPack.readCount("/bin/fengmian.bin")];
            this.menuItems = new Animation[7];
            this.buttons = new Animation[6];
            this.screenWidth = this.game.width;
            this.screenHeight = this.game.height;
            this.state = 1;
            this.listPadding = 2;
            // The height left after a 60-pixel margin is divided by the row pitch, with one
            // padding added back because the last row needs no gap after it; for example, a height
            // of 320 with a 14-pixel font gives (320-60+2)/16 = 16 rows.
            this.visibleRows = (this.screenHeight - 60 + this.listPadding)
            / (GameCanvas.smallFont.getHeight() 
                            + this.listPadding);
            this.bgImage = Image.createImage("/bin/fm2.png");
            this.exitImage = Image.createImage("/xjoy.png");
        }
       
        catch (Throwable ex) {
            this.game.reportError(ex, "MenuCanvas()");
        }
    }

    /**
     * Starts the looping title music; it is paused and resumed through `onPause` and `onResume`.
     */
    public final void onLoaded()
    {
        MusicPlayer.load("/mid/cg.mid");
        MusicPlayer.setLoopCount(-1);
        MusicPlayer.play();
    }

    /**
     * One step for the animations and text, plus one step per background image; for example, 3
     * images give steps 0 to 3.
     */
    public final int getLoadStepCount()
    {
        return this.bgImages.length + 1;
    }

    /**
     * Returns true when the step succeeded, and false after reporting the error and requesting
     * garbage collection.
     */
    public final boolean loadStep(int key)
    {
        try {
            // Step 0 looks up the seven main-menu animations by name, in the same order as the
            // `selectedIndex` cases in `onKeyDown`.
            if (key == 0) {
                AnimationData c = AnimationData.load("/ant/fengmian.ant");
                this.menuItems[0] = c.findAnimation("初入江湖");
                this.menuItems[1] = c.findAnimation("再续前缘");
                this.menuItems[2] = c.findAnimation("游戏设置");
                this.menuItems[3] = c.findAnimation("帮助说明");
                this.menuItems[4] = c.findAnimation("关于我们");
                this.menuItems[5] = c.findAnimation("更多游戏");
                this.menuItems[6] = c.findAnimation("退隐江湖");
                this.menuPanel = Share.getFrameSprite();
                // The text is wrapped to the screen width minus 30, which matches the 15-pixel
                // left margin `paint` uses in state 4.
                this.helpLines = StringUtil.wrapText(
                        Share.helpText, 
                this.screenWidth - 30, GameCanvas.smallFont);
                this.aboutLines = StringUtil.wrapText(
                        Share.aboutText, 
                this.screenWidth - 30, GameCanvas.smallFont);
            }
            else {
                // Step k loads pack entry k-1, so entry indices run from 0 to `bgImages.length -
                // 1`.
                int index = key - 1;
                byte[] bytes = DataPack.loadEntry("/bin/fengmian.bin", index);
                this.bgImages[index] = Image.createImage(bytes, 0, 
                        bytes.length);
            }
            return true;
        }
        catch (Throwable ex) {
            this.game.reportError(ex, 
                    new StringBuffer("MenuCanvas.loadResource(").append(key)
                            .append(")").toString());
            System.gc();
        }
        return false;
    }

    /**
     * Dispatches one key press according to `state`; every branch returns at once, so a key causes
     * at most one transition.
     */
    public final void onKeyDown(int keyCode)
    {
        // A few specific raw codes are rewritten to small values before the game-action lookup, so
        // they act like the keys those values map to.
        if (keyCode == 1024)
            keyCode = 1;
        else if (keyCode == 512)
            keyCode = 8;
        else if (keyCode == 2048)
            keyCode = 16;
        else if (keyCode == 128)
            keyCode = 2;
        else if (keyCode == 8192) {
            keyCode = 4;
        }
        if (keyCode != 0) {
            int action = this.game.getGameAction(keyCode);
            switch (this.state) {
                // During the intro, the first key restarts the animation in `buttons[3]` and sets
                // `exiting`; further keys are ignored until `onFrameChanged` returns to the menu.
                case 0:
                    if (!this.exiting) {
                        this.buttons[3].restart();
                        this.buttons[3].setFrame(0);
                        this.exiting = true;
                    } else {
                        return;
                    }
                    return;
                // Actions 1 and 131072 both confirm the highlighted entry, while 8 and 16 move the
                // cursor.
                case 1:
                    switch (action) {
                        case 1:
                        case 131072:
                            switch (this.selectedIndex) {
                                case 0:
                                    // The music is stopped and unloaded, and the background image
                                    // reference is dropped, before the game scene replaces this
                                    // one.
                                    MusicPlayer.stop();
                                    MusicPlayer.load(null);
                                    this.bgImage = null;
                                    // A null record starts a new game; the save-slot branch passes
                                    // a stored record instead.
                                    this.game.setScene(new SceneCanvas(null, false));
                                    return;
                                case 1:
                                    this.state = 2;
                                    return;
                                case 2:
                                    // The current volume is converted to a 0..4 step by dividing
                                    // by 25, for example 75 becomes 3; a muted player or zero
                                    // volume counts as step 0.
                                    if (MusicPlayer.isMuted() 
                                            || MusicPlayer.getVolume() == 0) {
                                        this.volumeLevel = 0;
                                    } else
                                        this.volumeLevel = (MusicPlayer
                                                        .getVolume() / 25);
                                    this.state = 3;
                                    return;
                                case 3:
                                    this.scrollOffset = 0;
                                    this.currentList = this.helpLines;
                                    this.state = 4;
                                    return;
                                case 4:
                                    this.scrollOffset = 0;
                                    this.currentList = this.aboutLines;
                                    this.state = 4;
                                    return;
                                // Opens the more-games page, then exits; if the request throws,
                                // the error is reported and the menu stays open.
                                case 5:
                                    String url = "http://portal.moregames.example/gamecms/go/jpgd";
                                    try {
                                        this.game.midlet.platformRequest(url);
                                        this.game.exit();
                                    }
                                    catch (Throwable ex) {
                                        this.game
                                                .reportError(
                                                        ex,
                                                        new StringBuffer(
                                                                "MIDlet.platformRequest(")
                                                                .append(url)
                                                                .append(")")
                                                                .toString());
                                    }
                                    return;
                                case 6:
                                    this.state = 6;
                                    return;
                                default:
                                    return;
                            }
                        case 8:
                            // Adding 7 before subtracting keeps the value non-negative, so moving
                            // up from 0 gives (0+6)%7 = 6.
                            this.selectedIndex = 
                                ((this.selectedIndex + 7 - 1) % 7);
                            return;
                        case 16:
                            this.selectedIndex = ((this.selectedIndex + 1) % 7);
                            return;
                    }
                    return;
                // Save slots: confirm loads the highlighted slot only when it holds a record,
                // actions 2 and 4 cycle through the three slots, and 262144 goes back.
                case 2:
                    switch (action) {
                        case 1:
                        case 131072:
                            // Confirming an empty slot does nothing and keeps this screen open.
                            if (Share.titleRecords[this.recordIndex] != null) {
                                MusicPlayer.stop();
                                MusicPlayer.load(null);
                                this.bgImage = null;
                                this.game
                                        .setScene(new SceneCanvas(
                                                Share.titleRecords[this.recordIndex],
                                                false));
                            }
                            return;
                        case 2:
                            this.recordIndex = 
                                ((this.recordIndex == 0) ? 2 
                                    : this.recordIndex - 1);
                            return;
                        case 4:
                            this.recordIndex = 
                                ((this.recordIndex == 2) ? 0 
                                    : this.recordIndex + 1);
                            return;
                        case 262144:
                            this.state = 1;
                            return;
                    }
                    return;
                // Volume: confirm is ignored, 8 lowers the step, 16 raises it, and 262144 goes
                // back.
                case 3:
                    switch (action) {
                        case 1:
                        case 131072:
                            return;
                        case 8:
                            // Reaching step 0 mutes the player instead of setting volume 0, so the
                            // volume last set stays stored behind the mute.
                            this.volumeLevel -= 1;
                            if (this.volumeLevel <= 0) {
                                this.volumeLevel = 0;
                                MusicPlayer.setMuted(true);
                            } else {
                                MusicPlayer.setVolume(this.volumeLevel * 25);
                            }
                            return;
                        case 16:
                            // Going from 0 to 1 unmutes first and then sets 25; steps above 4 are
                            // clamped and leave the volume unchanged.
                            this.volumeLevel += 1;
                            if (this.volumeLevel > 4) {
                                this.volumeLevel = 4;
                            } else {
                                if (this.volumeLevel == 1) {
                                    MusicPlayer.setMuted(false);
                                }
                                MusicPlayer.setVolume(this.volumeLevel * 25);
                            }
                            return;
                        case 262144:
                            this.state = 1;
                            return;
                    }
                    return;
                case 4:
                    if (action == 262144) {
                        this.state = 1;
                    }
                    return;
                // Exit confirmation: 131072 moves on to the more-games prompt, and 262144 cancels
                // back to the menu.
                case 6:
                    switch (action) {
                        case 131072:
                            this.state = 7;
                            return;
                        case 262144:
                            this.state = 1;
                            return;
                    }
                    return;
                // More-games prompt: 131072 quits directly, while 262144 opens the page and then
                // quits.
                case 7:
                    switch (action) {
                        case 131072:
                            this.game.exit();
                            return;
                        case 262144:
                            String url = "http://portal.moregames.example/gamecms/go/jpgd";
                            try {
                                this.game.midlet.platformRequest(url);
                                this.game.exit();
                            }
                            catch (Throwable ex) {
                                this.game
                                        .reportError(
                                                ex,
                                                new StringBuffer(
                                                        "MIDlet.platformRequest(")
                                                        .append(url)
                                                        .append(")").toString());
                            }
                            return;
                    }
                    return;
            }
        }
    }

    /**
     * Only the text screen reacts to held keys: action 2 scrolls up one line, stopping at 0, and
     * action 4 scrolls down one line.
     */
    public final void onKeyRepeat(int keyCode)
    {
        if (this.state == 4) {
            switch (this.game.getGameAction(keyCode)) {
                case 2:
                    this.scrollOffset = Math.max(this.scrollOffset - 1, 0);
                    return;
                case 4:
                    // The upper bound keeps the last page full, so the offset never goes past the
                    // line count minus `visibleRows`.
                    this.scrollOffset = Math.min(this.scrollOffset + 1, 
                            this.currentList.length - this.visibleRows);
                    break;
            }
        }
    }

    /**
     * Draws the current state, and in states 0 to 4 also advances the two scroll counters by one
     * each frame.
     */
    public final void paint(Graphics g)
    {
        switch (this.state) {
            case 0:
					
					this.bgScrollA++;
					this.bgScrollB++;
					if (this.bgScrollA >= 318) {
						this.bgScrollA = -318;
					}
					if (this.bgScrollB >= 318) {
						this.bgScrollB = -318;
					}
				   
					this.buttons[0].draw(g, this.bgImages, -this.bgScrollA, 0, 0, 0, this.screenWidth, this.screenHeight, null);
					((Animation) null).draw(g, this.bgImages, -this.bgScrollB, 0, 0, 0, this.screenWidth, this.screenHeight, null);
					// While exiting, the frame in `buttons[4]` is shown once `onFrameChanged` has
					// set `optionPressed`; otherwise `buttons[3]` is shown.
					if (exiting) {
						if (this.optionPressed) {
							this.buttons[4].draw(g, this.bgImages, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
						} else {
							this.buttons[3].draw(g, this.bgImages, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
						}
					} else {
						this.buttons[1].draw(g, this.bgImages, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
						this.buttons[2].draw(g, this.bgImages, 20, this.screenHeight - 90, 0, 0, this.screenWidth, this.screenHeight, null);
					}
				
				return;
            
			case 1:
			
					this.bgScrollA++;
					this.bgScrollB++;
					if (this.bgScrollA >= 318) {
						this.bgScrollA = -318;
					}
					if (this.bgScrollB >= 318) {
						this.bgScrollB = -318;
					}
					g.setClip(0, 0, this.screenWidth, this.screenHeight);   
					// The whole main menu is one animation per entry, so changing `selectedIndex`
					// swaps the entire picture.
					this.menuItems[this.selectedIndex].draw(g, this.bgImages, 0, 0, 0, 0, this.screenWidth, this.screenHeight, null);
					return;
					

            case 2:
				{
					this.bgScrollA++;
					this.bgScrollB++;
					if (this.bgScrollA >= 318) {
						this.bgScrollA = -318;
					}
					if (this.bgScrollB >= 318) {
						this.bgScrollB = -318;
					}
					g.setClip(0, 0, this.screenWidth, this.screenHeight);   
					// A translucent layer darkens whatever is already on screen before the panel
					// image and the slots are drawn on top.
					drawOverlay(g, 0, 0, this.screenWidth, this.screenHeight, 0, 0, 0 );  
					this.drawBackButton(g);
					g.drawImage(this.bgImage, 0, 0, 0);
					// The slot area is a 176 by 204 box centred on the screen; on a 240 by 320
					// screen its corner is at (32, 58).
					int centerX = this.screenWidth >> 1, centerY = this.screenHeight >> 1, 
					boxX = centerX - 88, boxY = centerY - 102, 
					boxW2 = 176 - (Share.systemBoxMaxHorizontalMargin << 1), 
					boxH2 = 204 - (Share.systemBoxMaxVerticalMargin << 1), 
					i;
					int x = boxX + Share.systemBoxMaxHorizontalMargin + 10, y = boxY 
					+ Share.systemBoxMaxVerticalMargin + 10;
					// Three slots are stacked 54 pixels apart, and the one at `recordIndex` gets a
					// filled highlight and two outlines behind its framed box.
					for (i = 0; i < 3; ++i) {
						if (i == this.recordIndex) {
							g.setClip(x - 3, y + i * 54 - 3, boxW2 - 20 + 6, 
									boxH2 / 4 + 6);
							g.setColor(74, 137, 4);
							g.fillRect(x - 3, y + i * 54 - 3, boxW2 - 20 + 6, 
									boxH2 / 4 + 6);
							g.setColor(138, 255, 0);
							g.drawRect(x - 3 + 1, y + i * 54 - 3 + 1, boxW2 
									- 20 + 6 - 3, boxH2 / 4 + 6 - 3);
							g.setColor(106, 190, 8);
							g.drawRect(x - 3, y + i * 54 - 3, boxW2 - 20 + 6, 
									boxH2 / 4 + 6);
						}
						this.menuPanel.paintFramedBox(g, x, y + i * 54, 
								boxH2 / 4, boxH2 / 4, 
								Share.systemBoxBackgroundColor, 1);
						// A filled slot shows its time text to the right of a 40 by 40 thumbnail,
						// drawn from its pixel array with a scan length of 40.
						if (Share.titleRecords[i] != null) {
							g.setColor(16777215);
							g.setClip(0, 0, this.screenWidth, this.screenHeight);
							Share.drawText(g, 
									Share.titleRecords[i].getTimeText(),
									x + 48, y + 10 + i * 54, 20);
							g.drawRGB(
									Share.titleRecords[i].thumbnail, 0, 40, 
									x + 3, y + i * 54 + 3, 40, 40, false);
						} else {
							// An empty slot shows a placeholder time, clipped to the inner box.
							g.setColor(16777215);
							g.setClip(boxX, boxY, boxW2, boxH2);
							Share.drawText(g, 
									"--/-- --:--", 
									x + 48, 
									y + 10 + i * 54, 20);
						}
					}
			
					return;
				}
					
            case 3:
				{
					this.bgScrollA++;
					this.bgScrollB++;
					if (this.bgScrollA >= 318) {
						this.bgScrollA = -318;
					}
					if (this.bgScrollB >= 318) {
						this.bgScrollB = -318;
					}
					g.setClip(0, 0, this.screenWidth, this.screenHeight);   
					drawOverlay(g, 0, 0, this.screenWidth, this.screenHeight, 0, 0, 0 );  
					g.drawImage(this.bgImage, 0, 0, 0);
					this.drawBackButton(g);

					// The volume meter is centred horizontally, 80 pixels above the bottom edge.
					int x = this.screenWidth >> 1;
					int y = this.screenHeight - 80;
					int x2 = x - 24;
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					g.setFont(GameCanvas.defaultFont);
					Share.drawText(g, "音乐设置", x, y + 10, 33);
					int y2 = y + 20;
					// Bars 1 to 4 stand 8 pixels apart, 4 pixels wide and 6·i pixels tall, with
					// their bottoms aligned; bars up to `volumeLevel` are filled green, so step 2
					// fills the 6- and 12-pixel bars.
					for (int i = 1; i < 5; i++) {
						if (this.volumeLevel >= i) {
							g.setColor(0, 255, 0);
							g.fillRect(x2 + (i << 3), y2 + 24 - i * 6, 4, i * 6);
						}
						g.setColor(16777215);
						g.drawRect(x2 + (i << 3), y2 + 24 - i * 6, 4, i * 6);
					}
					return;
				}
				

            case 4:
					this.bgScrollA++;
					this.bgScrollB++;
					if (this.bgScrollA >= 318) {
						this.bgScrollA = -318;
					}
					if (this.bgScrollB >= 318) {
						this.bgScrollB = -318;
					}
					g.setClip(0, 0, this.screenWidth, this.screenHeight);   
					drawOverlay(g, 0, 0, this.screenWidth, this.screenHeight, 0, 0, 0 );  
					g.drawImage(this.bgImage, 0, 0, 0);
					
					
								
					g.setColor(16777215);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
					g.setFont(GameCanvas.smallFont);
					// Draws at most `visibleRows` lines starting at `scrollOffset`, from (15, 30),
					// with one font height plus padding between rows.
					FramePainter.drawLines(g, this.currentList,
							this.scrollOffset,
							Math.min(this.currentList.length 
								- this.scrollOffset, 
								this.visibleRows),
							15, 30, this.listPadding 
							+ GameCanvas.smallFont.getHeight(),
							GameCanvas.smallFont);
					this.drawBackButton(g);
					
					return;
					
				

            // Anchor 33 centres the title on its bottom edge, while anchors 36 and 40 pin the two
            // choices to the bottom-left and bottom-right corners, next to the keys that
            // `onKeyDown` maps to them.
            case 6:
					g.drawImage(this.exitImage, 0, 0, 0);
					g.setColor(16777215);
					g.setFont(GameCanvas.defaultFont);
					g.drawString("确定退出", this.screenWidth >> 1,
						this.screenHeight >> 1, 33);
					g.setFont(GameCanvas.smallFont);
					g.drawString("是", 0, this.screenHeight, 36);
					g.drawString("否", this.screenWidth, this.screenHeight, 40);
				return;
                
            case 7:
					g.drawImage(this.exitImage, 0, 0, 0);
					g.setColor(16777215);
					g.setFont(GameCanvas.defaultFont);
					g.drawString("更多精彩游戏", this.screenWidth >> 1,
						(this.screenHeight >> 1) - 30, 33);
					g.drawString("尽在游戏频道", this.screenWidth >> 1,
						this.screenHeight >> 1, 33);
					g.drawString("wap.moregames.example", this.screenWidth >> 1,
						(this.screenHeight >> 1) + 30, 33);
					g.setFont(GameCanvas.smallFont);
					g.drawString("退出", 0, this.screenHeight, 36);
					g.drawString("确认", this.screenWidth, this.screenHeight, 40);
					return;
				
		default:
            	return;
        }
        
    }

    /**
     * Draws the back label in the bottom-right corner after resetting the clip, so a clip left by
     * an earlier draw cannot hide it.
     */
    private void drawBackButton(Graphics g)
    {
        g.setColor(16777215);
        g.setFont(GameCanvas.smallFont);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        Share.drawText(g, "返回", this.screenWidth, 
                this.screenHeight, 40);
    }

    /**
     * Only the intro state steps any animations: one while the exit frame is showing, otherwise
     * two.
     */
    public final void onTick()
    {
        switch (this.state) {
            case 0:
                if (this.optionPressed) {
                    this.buttons[4].nextFrame();
                } else {
                    this.buttons[2].nextFrame();
                    this.buttons[3].nextFrame();
                }
                break;
        }
        // `serviceRepaints` blocks until `paint` has run, so each tick draws exactly one frame and
        // advances the scroll counters once.
        this.game.repaint();
        this.game.serviceRepaints();
    }

    /**
     * Two callbacks are needed after an intro key press: the first switches to the pressed frame,
     * and the second clears both flags and opens the main menu.
     */
    public final void onFrameChanged(Animation animation)
    {
        if (this.exiting) {
            if (!this.optionPressed)
                this.optionPressed = true;
            else {
                this.optionPressed = false;
                this.exiting = false;
                this.state = 1;
            }
        }
    }

    public final void onAnimationEnd()
    {
    }

    public final void onLeave()
    {
    }

    /**
     * The game loop runs only while this scene is visible, so `onTick` stops while it is hidden.
     */
    public final void onShow()
    {
        this.game.startLoop();
    }

    public final void onHide()
    {
        this.game.stopLoop();
    }

    public final void onResume()
    {
        MusicPlayer.play();
    }

    public final void onPause()
    {
        MusicPlayer.stop();
    }
	
	/**
	 * Fills a buffer of w·h ARGB pixels with alpha 0x50 and zero colour, giving a semi-transparent
	 * black layer. The buffer is sized only on the first call, so later calls must pass the same w
	 * and h.
	 */
	private void drawOverlay(Graphics g, int x, int y, int w, int h, int red, int green, int blue )
	{
		if( ( null == this.overlayPixels ) ){
			this.overlayPixels = new int[ w * h ];
			final int m = 0x50000000;
			for( int i = 0 ; i < w * h ; ++i ){
				this.overlayPixels[ i ] = m;
			}
		}
		// `processAlpha` is true, so the layer blends over what is already drawn instead of
		// replacing it.
		g.drawRGB( this.overlayPixels, 0, w, 0, 0, w, h, true );
	}
	
}
