/*
 * Runs a dice betting mini-game on top of a role-playing scene. The constructor charges the entry
 * fee and sizes the image arrays; the loader then calls loadStep for each index up to
 * getLoadStepCount, and index 0 must run first because it fills sprites and portraitAnim. After
 * loading, onTick advances animations and repaints, onKeyDown adjusts the bet and chosen side, and
 * onFrameChanged, registered as the listener on the animations it starts, drives the state from
 * rolling to result to confirmation. The state field decides both what paint draws and which keys
 * respond. Gold, the win flag, reward items and the scene switch all go back to the
 * RolePlayingCanvas passed in.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.cyrotor.twof.system.FramePainter;
import cn.com.cyrotor.twof.system.MusicPlayer;
import cn.com.cyrotor.twof.system.ScrollRoller;
import cn.com.cyrotor.twof.system.SceneCanvas;
import cn.com.cyrotor.twof.system.Share;

/**
 * 赌博场景
 * <p>显示赌场界面，包括骰子动画和下注功能</p>
 * <p>游戏流程：</p>
 * <ol>
 * <li>初始状态(state=0)：显示下注界面</li>
 * <li>未下注(state=3)：提示玩家下注</li>
 * <li>游戏开始(state=1)：播放骰子动画</li>
 * <li>显示结果(state=2)：显示游戏结果</li>
 * <li>结果确认(state=4)：显示继续/退出选项</li>
 * </ol>
 */
public final class GambleScene extends Scene implements AnimationListener {

    private GameCanvas canvas;
    private int canvasWidth, canvasHeight;
    private ScrollRoller progressBar;
    private FramePainter renderer;

    //游戏状态
    private boolean isRolling;  //是否在摇骰子？
    private int state;          //游戏状态
    /**
     * Filled only when the shaking animation finishes and zeroed when the player continues from
     * state 4; paint sums them to choose the big or small result animation.
     */
    private int[] diceValues = new int[3]; //三个骰子的点数
    /**
     * Display copy of the player's gold: betting moves money between it and bet, while the scene's
     * own gold changes only when a round is settled.
     */
    private int gold;           //金币数量
    /**
     * Always a multiple of 10, since keys change it only in steps of 10 starting from 0.
     */
    private int bet;            //下注金额
    private boolean betBig;     //是否下注大？
    private boolean won;        //玩家赢呢

    private Image[] gambleImages;       //赌博界面图片
    private Animation[] sprites;        //赌博界面动画
    private RolePlayingCanvas returnScene; //返回场景
    private Image[] uiImages;       //UI组件图片
    private AnimationData portraitAnim;     //人头像
    private Image[] portraitImages; //人头像
    /**
     * Name of the reward item from the last winning round; paint shows it only when won is true.
     */
    private String resultText;      //游戏结果

    /**
     * 场景构造函数，初始化资源
     * @param scene 场景画布，用于返回操作！
     */
    public GambleScene(RolePlayingCanvas scene) {
        try {
            returnScene = scene;

            // 扣除入场费
            int entryFee = Share.casinoEntryCost;
            // The fee is charged as soon as the scene is constructed, before any resource loads,
            // and this.gold mirrors the scene's new total.
            scene.setGold(scene.getGold() - entryFee);
            this.gold = scene.getGold();

            canvas = GameCanvas.getInstance();
            canvasWidth = canvas.width;
            canvasHeight = canvas.height;

            progressBar = Share.getProgressBar();
            if (renderer == null && uiImages == null) { //获取对话框图片
                byte[][] fightUiData = DataPack.loadAll("/bin/fight_ui.bin");

                uiImages = new Image[fightUiData.length];
                // Only indices that biankuang.ant references are decoded, and the rest stay null.
                // The painter is rebuilt after each decoded image over the same array, so the last
                // one built is the one kept.
                for (int i = 0; i < uiImages.length; i++) {
                    if (AnimationData.load("/ant/biankuang.ant").hasIndex(i)) {
                        uiImages[i] = Image.createImage(fightUiData[i], 0, fightUiData[i].length);
                        renderer = new FramePainter(uiImages, AnimationData.load("/ant/biankuang.ant"));
                    }
                }
            }

            // 获取赌场界面图片资源
            gambleImages = new Image[DataPack.readCount("/bin/gamble.bin")];
            portraitImages = new Image[DataPack.readCount("/bin/portrait.bin")];
            // Fifteen slots, matching indices 0 to 14 assigned in loadStep.
            sprites = new Animation[15];
        } catch (IOException e) {
            canvas.reportError(e, "Gamble()");
        }
    }

    /**
     * Delegates the loading screen to the shared progress bar, passing the canvas size along with
     * the given area.
     */
    public final void paintLoading(Graphics g, int width, int height) {
        progressBar.paintProgress(g, width, height, canvasWidth, canvasHeight);
    }


    /**
     * Total number of load steps: one for the animation data, plus one per gamble image, plus one
     * per portrait image. With 20 gamble and 4 portrait entries this returns 25, so loadStep is
     * called with indices 0 to 24.
     */
    public final int getLoadStepCount() {
        int steps = 1;
        steps += gambleImages.length;               //赌场界面
        steps += portraitImages.length;
        return steps;
    }


    public final boolean loadStep(int loadIndex) {
        try {
            // Index 0 must come before the others: it sets portraitAnim, which the portrait branch
            // below checks.
            if (loadIndex == 0) {
                // 加载动画数据（包括人头像）
                AnimationData gamble = AnimationData.load("/ant/gamble.ant");
                portraitAnim = AnimationData.load("/ant/portrait_qmf.ant");

                sprites[0] = gamble.findAnimation("摇骰子");
                sprites[1] = gamble.findAnimation("手");
                sprites[2] = gamble.findAnimation("小动画");
                sprites[3] = gamble.findAnimation("大动画");
                sprites[4] = gamble.findAnimation("押小");
                sprites[5] = gamble.findAnimation("押大");
                sprites[6] = gamble.findAnimation("赌");
                sprites[7] = gamble.findAnimation("空碗");
                sprites[8] = gamble.findAnimation("下箭头");
                sprites[9] = gamble.findAnimation("上箭头");
                sprites[10] = gamble.findAnimation("现有银两");
                sprites[11] = gamble.findAnimation("押");
                sprites[12] = gamble.findAnimation("本轮赢得");
                sprites[13] = gamble.findAnimation("本轮输掉");
                sprites[14] = gamble.findAnimation("赌博");
            } else if (loadIndex - 1 < gambleImages.length) {
                // Indices 1 through gambleImages.length map to gamble entries starting at 0.
                byte[] bytes = DataPack.loadEntry("/bin/gamble.bin", loadIndex - 1);
                gambleImages[loadIndex - 1] = Image.createImage(bytes, 0, bytes.length);
            } else {
                int k;
                // The remaining indices map to portrait entries: with 20 gamble images, index 21
                // gives k = 0. Portraits that portraitAnim never references are skipped and stay
                // null.
                if (((k = loadIndex - 1 - gambleImages.length) < portraitImages.length) && (portraitAnim.hasIndex(k))) {
                    byte[] bytes = DataPack.loadEntry("/bin/portrait.bin", k);
                    portraitImages[k] = Image.createImage(bytes, 0, bytes.length);
                }

            }
            return true;
        } catch (Throwable e) {
            canvas.reportError(e, "Gamble.loadResource(" + loadIndex + ")");

            // Any failure, including running out of memory while decoding, is reported, followed
            // by a garbage-collection request, and the step returns false.
            System.gc();
            return false;
        }
    }

    /**
     * In states 1 and 2 both animations of the pair advance every tick, although paint draws only
     * one of each pair at a time.
     */
    public final void onTick() {
        switch (state) {
            case 1://摇骰子
                sprites[1].nextFrame();
                sprites[0].nextFrame();
                break;
            case 2://显示结果的时候播放动画
                sprites[2].nextFrame();
                sprites[3].nextFrame();
                break;
            case 0://默认状态
                break;
            case 3://未下注提示状态
                break;
            case 4://游戏结束状态
                break;
        }

        // repaint followed by serviceRepaints makes the paint finish within this tick.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * 绘制游戏界面，根据不同状态显示不同内容
     */
    public final void paint(Graphics g) {
        // Layers are drawn back to front: black fill, framed background, the sprite 6 banner, the
        // portrait, and the sprite 14 badge, followed by the state-specific content.
        g.setFont(GameCanvas.smallFont);
        //首先绘制黑色背景
        g.setColor(0x000000);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        //绘制背景颜色
        renderer.paintFramedBox(g, 0, 0, canvasWidth, canvasHeight, Share.systemBoxBackgroundColor, 0);
        sprites[6].draw(g, gambleImages, canvasWidth / 2 - 30, canvasHeight / 2 - 120, canvasWidth / 2 - 30, canvasHeight / 2 - 120, canvasWidth, canvasHeight, null);
        //给一个人头
        HitMap head;
        (head = portraitAnim.findAnimation("normal").getFrame().getBitmap()).paint(g, portraitImages, 0, canvasHeight - 3, 0, canvasHeight - head.height - 3, head.width, head.height, null, null);
        // The badge is right-aligned using its own current frame width, 3 pixels from the bottom
        // edge; the portrait above uses the current frame of the "normal" animation, placed
        // bottom-left.
        sprites[14].draw(g, gambleImages, canvasWidth - sprites[14].getFrame().getBitmap().width - 3, canvasHeight - 3, 35, 35, canvasWidth, canvasHeight, null);
        //再绘制游戏内容
        switch (state) {
            case 1:
                // isRolling stays true while the hand animation plays; once the listener clears
                // it, only the shaking-dice animation is drawn.
                if (isRolling) {
                    //绘制手
                    sprites[1].draw(g, gambleImages, canvasWidth - 100, 0, 0, 0, canvasWidth, canvasHeight, null);
                    //绘制空碗
                    sprites[7].draw(g, gambleImages, canvasWidth / 2 - 20, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                } else {
                    //绘制扣骰子
                    sprites[0].draw(g, gambleImages, canvasWidth / 2 - 20, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                }
                //绘制裁剪区域
                g.setClip(0, 0, canvasWidth, canvasHeight);
                break;
            case 0://默认没有状态
            case 3:
                // The selected side's box uses dialogBackgroundColor, as the menus' selected rows
                // do, and the other systemBoxBackgroundColor. "Big" sits on the left and "small"
                // on the right, so betBig (the right key) selects "small", which wins at 10 or less.
                if (betBig) {
                    //绘制下注框
                    renderer.paintFramedBox(g, canvasWidth / 2 - 60, canvasHeight / 2 - 35, 120, 50, 0xd4b280, 3);
                    //绘制押大的框
                    renderer.paintHighlightBox(g, canvasWidth / 2 - 55, canvasHeight / 2 - 30, 35, 35, Share.systemBoxBackgroundColor, 1);
                    //绘制押大
                    sprites[5].draw(g, gambleImages, canvasWidth / 2 - 55, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                    //绘制押小的框
                    renderer.paintHighlightBox(g, canvasWidth / 2 + 20, canvasHeight / 2 - 30, 35, 35, Share.dialogBackgroundColor, 1);
                    sprites[4].draw(g, gambleImages, canvasWidth / 2 + 20, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                } else {
                    //绘制下注框
                    renderer.paintFramedBox(g, canvasWidth / 2 - 60, canvasHeight / 2 - 35, 120, 50, 0xd4b280, 3);
                    //绘制押大的框
                    renderer.paintHighlightBox(g, canvasWidth / 2 - 55, canvasHeight / 2 - 30, 35, 35, Share.dialogBackgroundColor, 1);
                    //绘制押大
                    sprites[5].draw(g, gambleImages, canvasWidth / 2 - 55, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                    //绘制押小的框
                    renderer.paintHighlightBox(g, canvasWidth / 2 + 20, canvasHeight / 2 - 30, 35, 35, Share.systemBoxBackgroundColor, 1);
                    sprites[4].draw(g, gambleImages, canvasWidth / 2 + 20, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                }
                //绘制裁剪区域
                g.setClip(0, 0, canvasWidth, canvasHeight);
                //绘制押
                sprites[11].draw(g, gambleImages, canvasWidth / 2 - 10, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                //绘制上下箭头
                sprites[9].draw(g, gambleImages, canvasWidth / 2 - 4, canvasHeight / 2 - 16, 35, 35, canvasWidth, canvasHeight, null);
                sprites[8].draw(g, gambleImages, canvasWidth / 2 - 4, canvasHeight / 2 + 5, 35, 35, canvasWidth, canvasHeight, null);

                //绘制裁剪区域
                g.setClip(0, 0, canvasWidth, canvasHeight);

                g.setColor(0xff, 0x0, 0x0);
                // The bet amount sits between the up and down arrows; the gold figure below is
                // drawn beside the sprite 10 label.
                Share.drawText(g, bet + "", canvasWidth / 2 - 1, canvasHeight / 2 - 14, Graphics.TOP | Graphics.HCENTER);
                //绘制现有银两
                sprites[10].draw(g, gambleImages, canvasWidth / 2 - 55, canvasHeight - 20, 35, 35, canvasWidth, canvasHeight, null);
                //绘制裁剪区域
                g.setClip(0, 0, canvasWidth, canvasHeight);
                //绘制数值
                Share.drawText(g, gold + "", canvasWidth / 2 + 19, canvasHeight - 26, Graphics.TOP | Graphics.HCENTER);
                //当状态等于3的时候就中间弹提示框
                if (state == 3) {
                    // State 3 keeps the betting screen and overlays the prompt; any key in
                    // onKeyDown returns to state 0.
                    renderer.drawCenteredText(g, "请下注,上下键选择下注金额", canvasWidth / 2, canvasHeight / 2, GameCanvas.smallFont, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            case 2:
            case 4:
                //绘制裁剪区域
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(255, 255, 0x00);
                //获取点数总和
                int diceSum = diceValues[0] + diceValues[1] + diceValues[2];
                // Totals above 10 show sprite 3 and totals of 10 or less show sprite 2; for
                // example, 2 + 3 + 4 = 9 shows sprite 2.
                if (diceSum > 10) {
                    sprites[3].draw(g, gambleImages, canvasWidth / 2 - 25, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                } else {
                    sprites[2].draw(g, gambleImages, canvasWidth / 2 - 25, canvasHeight / 2 - 30, 35, 35, canvasWidth, canvasHeight, null);
                }
                //绘制裁剪区域
                g.setClip(0, 0, canvasWidth, canvasHeight);

                String msg = "";
                if (won) {
                    msg = "赢得：" + resultText;
                } else {
                    msg = "不要气馁";
                }

                // Only state 4 shows the continue/exit dialog; state 2 shows just the result
                // animation until the listener advances it.
                if (state == 4) {
                    //当状态等于4的时候就中间弹提示框
                    renderer.paintDialogBox(g, 0, canvasHeight / 2 - 30, canvasWidth, 55, Share.dialogBackgroundColor, 0);
                    //绘制裁剪区域
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(255, 255, 255);
                    g.setFont(GameCanvas.smallFont);
                    Share.drawText(g, msg + ",是否继续？", canvasWidth / 2, canvasHeight / 2 - 25, Graphics.TOP | Graphics.HCENTER);
                    Share.drawText(g, "继续", 8, canvasHeight / 2, Graphics.TOP | Graphics.LEFT);
                    // The exit label is right-aligned by subtracting its measured width, so it
                    // ends 8 pixels from the right edge, matching the 8-pixel left margin of the
                    // continue label.
                    Share.drawText(g, "退出", canvasWidth - 8 - GameCanvas.smallFont.stringWidth("退出"), canvasHeight / 2, Graphics.TOP | Graphics.LEFT);
                }

                break;
        }
    }

    public final void onKeyDown(int keyCode) {
        // Five raw key codes are remapped to small codes before getGameAction; all other codes
        // pass through unchanged, and 0 is ignored.
        if (keyCode == 1024) {
            keyCode = 1;
        } else if (keyCode == 512) {
            keyCode = 8;
        } else if (keyCode == 2048) {
            keyCode = 16;
        } else if (keyCode == 128) {
            keyCode = 2;
        } else if (keyCode == 8192) {
            keyCode = 4;
        }

        if (keyCode == 0) {
            return;
        }
        int gameAction = canvas.getGameAction(keyCode);
        System.out.println("frameKeyCode:" + gameAction);
        switch (state) {
            case 0:
                switch (gameAction) {
                    // With gold 25, two presses give bet 20 and gold 5, and a third is ignored;
                    // only the display copy changes here, not the scene's gold.
                    case 2:
                        //银两至少为10才可以加注10
                        if (this.gold >= 10) {
                            bet += 10;
                            this.gold -= 10;
                        }
                        break;
                    case 4:
                        //有下注才可以减10
                        if (bet > 0) {
                            bet -= 10;
                            this.gold += 10;
                        }
                        break;
                    case 16:
                        betBig = true;
                        break;
                    case 8:
                        betBig = false;
                        break;
                    case 1:
                    case 131072:
                        //下注至少为10才可以开始摇骰子
                        if (bet >= 10) {
                            // Starting a round restarts the hand animation to play once and
                            // registers this scene as its listener, so onFrameChanged continues
                            // the sequence from there.
                            state = 1;
                            sprites[1].restart();
                            sprites[1].setFrame(0);
                            sprites[1].setRepeatCount(1);
                            sprites[1].setListener(this);
                            isRolling = true;
                        } else {
                            state = 3;
                        }

                        break;
                    case 262144:
                        leave();
                        break;
                }
                break;
            case 1:
                //摇骰子时不响应按键
                break;
            case 2:
                //理论上不会响应按键
                break;
            case 3:
                //释放按键，退回上一个状态
                state = 0;
                break;
            case 4:
                // Continuing clears the bet and dice; gold needs no reset because onFrameChanged
                // already synced it from the scene.
                if (gameAction == 1 || gameAction == 131072) {
                    state = 0;
                    bet = 0;
                    diceValues[0] = 0;
                    diceValues[1] = 0;
                    diceValues[2] = 0;
                }
                if (gameAction == 262144) {
                    leave();
                }
                break;
        }
    }

    /**
     * Returns to the scene the casino was opened from, with its music, and drops the images.
     */
    private void leave() {
        // Falls back to a fresh SceneCanvas when no return scene was given.
        if (returnScene == null) {
            canvas.setScene(new SceneCanvas(null, false));
        } else {
            canvas.setScene(returnScene);
        }
        // 恢复返回场景的背景音乐
        if (returnScene.currentMusic != null) {
            // Reloads the return scene's track from /mid/<name>.mid, with loop count -1, before
            // playing it.
            MusicPlayer.setLoopCount(-1);
            MusicPlayer.load("/mid/" + returnScene.currentMusic + ".mid");
            MusicPlayer.play();
        }
        // Releases both image arrays after the scene switch.
        portraitImages = null;
        gambleImages = null;
    }

    public final void onKeyUp(int keyCode) {
    }

    /**
     * Starts the canvas loop when the scene is shown and stops it when hidden.
     */
    public final void onShow() {
        canvas.startLoop();
    }

    public final void onHide() {
        canvas.stopLoop();
    }

    public final void onFrameChanged(Animation animation) {
        //只要在摇骰子的时候启用了监听，就做出监听反应
        if (state == 1) {
            // The first callback in state 1, while isRolling is set, comes from the hand animation
            // and chains into the shaking-dice animation, with the same single repeat and
            // listener.
            if (isRolling) {
                //手的动画结束，开始播放摇骰子动画
                sprites[0].restart();
                sprites[0].setFrame(0);
                sprites[0].setRepeatCount(1);
                sprites[0].setListener(this);
                isRolling = false;
            } else {
                //摇骰子已经完成了，随机生成点数
                for (int i = 0; i < diceValues.length; i++) {
                    //产生随机数
                    diceValues[i] = GameUtil.randomInt(1, 6);
                }
                //获取点数的总和
                int total = diceValues[0] + diceValues[1] + diceValues[2];
                // Totals above 10 count as big. The round is won when the total is above 10 and
                // betBig is false, or when it is 10 or below and betBig is true; for example, 6 +
                // 4 + 3 = 13 wins only with betBig false. A win also sets the scene's gambleWon
                // flag.
                if (total > 10) {
                    if (betBig == false) {
                        won = true;
                        returnScene.gambleWon = true; // 標記賭博贏過
                    } else {
                        won = false;
                    }
                } else {
                    if (betBig == true) {
                        won = true;
                        returnScene.gambleWon = true; // 標記賭博贏過
                    } else {
                        won = false;
                    }
                }

                // 如果赢了，随机获得一个加成物品
                if (won) {
                    String[] drops = null;
                    // A win pays an item, not gold. The bet picks the table: under 1000 uses
                    // casinoReward1, 1000 to 1999 uses casinoReward2, and 2000 and up uses
                    // casinoReward3, so a bet of 1500 draws from casinoReward2.
                    if (bet < 1000) {
                        drops = Share.casinoReward1;
                        resultText = drops[GameUtil.randomInt(0, drops.length - 1)];
                    } else if (bet >= 1000 && bet < 2000) {
                        drops = Share.casinoReward2;
                        resultText = drops[GameUtil.randomInt(0, drops.length - 1)];
                    } else if (bet >= 2000) {
                        drops = Share.casinoReward3;
                        resultText = drops[GameUtil.randomInt(0, drops.length - 1)];
                    }

                    returnScene.getItemBag().addItem(new Item(resultText));
                }
                // The bet leaves the scene's gold whether or not the round was won, and the
                // display copy is resynced from it: scene gold 100 with bet 30 gives 70 either
                // way.
                returnScene.setGold(returnScene.getGold() - bet);
                this.gold = returnScene.getGold();
                state = 2;
                //播放结果动画并监听
                sprites[2].restart();
                sprites[2].setFrame(0);
                sprites[2].setRepeatCount(1);
                sprites[2].setListener(this);
                //播放结果动画并监听
                sprites[3].restart();
                sprites[3].setFrame(0);
                sprites[3].setRepeatCount(1);
                sprites[3].setListener(this);
            }


        } else if (state == 2) {
            //第二个状态就是显示结果，显示完毕之后进入结果确认
            state = 4;
        }
    }

    public final void onAnimationEnd() {
    }

}
