/*
 * Runs one battle scene. The constructor only stores the battle parameters and allocates arrays.
 * loadStep must then be called for each index from 0 to getLoadStepCount() - 1 to build the
 * enemies and fighters and load their images. After that, onTick, paint and onKeyDown drive the
 * fight. onKeyDown moves through a menu state machine held in menuState and passes chosen actions
 * to Fighter objects, which onTick updates each frame. Between turns onTick drains a script queue
 * that execute fills. When no living enemy remains, onTick grants rewards, steps through a timed
 * result display and switches back to the RolePlayingCanvas scene.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.cyrotor.twof.system.FramePainter;
import cn.com.cyrotor.twof.system.MusicPlayer;
import cn.com.cyrotor.twof.system.ScrollRoller;
import cn.com.cyrotor.twof.system.Share;

/**
 * Passed as `this` to every Monster, Fighter and the BattleHud, and as the listener for fee sends,
 * so those objects call back into this scene's fields and methods.
 */
public final class FightCanvas extends Scene implements StatusListener, ScriptHandler {
    /**
     * Can only be set from the command menu when neither stance flag is already set. While either
     * flag is true, the confirm key in the command menu does nothing.
     */
    public boolean sideStepMode;            // 姿态（方向键 16 切换）
    private boolean quitRequested;          // 逃跑成功后退出战斗
    /**
     * Set when a skill, item, magic or flee command is chosen, by scanning party for the first
     * member whose isActing() is true. The skill, magic and item handlers then read and charge
     * this member.
     */
    private int activeIndex;                // 当前行动中的队员位置
    public boolean attackConfirmed;         // 是否确认普通攻击目标
    private boolean paused;                 // 是否暂停
    private String dialogText;              // 对话框文本
    /**
     * Written at the start of every unpaused tick.
     */
    private long lastUpdateMillis;          // 本帧开始时的毫秒数
    public int screenHeight;                // 屏幕高度
    public boolean commandMenuOpen;         // 是否显示命令菜单
    private int fleeChance;                 // 逃跑成功概率(%)
    private int difficulty;                 // 敌人难度
    /**
     * Also the starting value of textScroll after a page advance, so a new dialog page slides in
     * by exactly one row.
     */
    private int lineHeight = GameCanvas.smallFont.getHeight() + 5; // 字符换行高度(行距).
    private RolePlayingCanvas player;       // 玩家对象
    private int activeFighterId;            // 当前选中的目标队员
    private int skillIndex;                 // 技能菜单当前选中项
    public boolean multiTarget;             // 是否群体目标
    public Fighter party[];                 // 玩家战斗人物
    /**
     * A negative id leaves that slot's Monster null, and every later per-slot check in loadStep
     * skips the slot.
     */
    private int enemyIdA, enemyIdB, enemyIdC; // A/B/C组敌人ID
    /**
     * Only ever 0 or 1: the down key raises it only from 0 and the up key lowers it only from
     * above 0. Confirm buys only at 0, so 1 acts as the cancel choice.
     */
    private int buyQuantity;                // 购买确认框选中项（0=确定）
    public int commandIndex;                // 命令菜单当前选中项
    public boolean guardMode;               // 姿态（方向键 8 切换）
    private int targetIndex;                // 当前选中的敌人位置
    public int screenWidth;                 // 屏幕宽度
    public boolean actionInProgress;        // 有人正在行动（行动条暂停）
    /**
     * Combatant view of enemyFighters, one entry per slot 0 to 2, where null means an empty slot.
     * The same array is handed to every Fighter, so their targets and this scene's target indices
     * refer to the same slots.
     */
    public Combatant[] enemies;
    private CountdownTimer messageTimer;    // 信息显示计时器
    private int resultStage;                // 战斗结果显示阶段
    /**
     * Values in use: 0 command list, 1 attack target, 2 skill list, 3 and 4 skill target on
     * enemies or allies, 5 magic list, 6 and 7 magic targets, 8 item list, 9 item target, 10 shop
     * list, 13 buy confirmation, 11 result sequence, 14 while a fee request is pending.
     */
    public int menuState;                   // 战斗菜单状态
    private AnimationData uiAnimation;      // 战斗UI动画
    private boolean dialogOpen;             // 对话框是否打开
    private int magicIndex;                 // 术术菜单当前选中项
    private String feeId;                   // 计费项Id
    public boolean stanceChanged;           // 姿态是否改变
    public boolean hideBackground;          // 是否隐藏战斗背景图
    private String feeSuccessScript;        // 计费成功回调脚本
    private CountdownTimer flashTimer;      // 闪烁计时器
    private int scrollOffset;               // 滚屏偏移.
    private String battleScript;            // 战斗载入后执行的脚本
    private boolean feeResultPending;       // 是否在等待计费结果
    private String backgroundId;            // 背景Id
    private int flashColor;                 // 闪烁颜色
    private int flashCount;                 // 闪烁总次数
    private String feeLabel;                // 计费标签
    /**
     * Singleton from GameCanvas.getInstance(). Supplies the screen size and is used for scene
     * switching, repainting, starting and stopping the loop, and error reports.
     */
    private GameCanvas gameCanvas;
    /**
     * Rebuilt on every draw of an item or skill list from the selected entry, after being cleared
     * first, so nothing stale remains when no entry is selected.
     */
    private String[] tooltipLines;
    /**
     * paint clears this again once the message timer runs out, so the next message starts from the
     * value passed to showMessage.
     */
    private boolean messageDismissable;     // 信息显示时是否不阻塞战斗更新
    private int flashStep;                  // 闪烁进度
    private ExpressionParser scriptVars;    // 脚本变量集合
    private String enemyGroupB;             // B组敌人ID(id|id|id)
    private String enemyGroupC;             // C组敌人ID(id|id|id)
    private int goldReward;                 // 金钱奖励
    private boolean feeInfoShown;           // 是否全屏显示计费说明
    Vector partyData;                       // 战斗人物数据
    private String feeFailScript;           // 计费失败回调脚本
    private Vector shopItems;               // 商店物品
    /**
     * Indexed by enemy id, not by slot, with Share.enemyType entries. Each Monster receives the
     * whole array together with its own id.
     */
    private AnimationData[] enemyAnimations;
    private ScrollRoller backgroundRenderer; // 载入画面绘制
    private String messageText;             // 当前显示的信息
    private boolean targetSelectActive;     // 是否处于目标选择
    public boolean flashing;                // 是否正在闪屏
    private int itemIndex;                  // 物品菜单当前选中项
    private int shopIndex;                  // 商店当前选中项
    boolean reviveSelecting;                // true = 复活物品已使用, 等待玩家选择目标队员
    private int partyOrderIndex;            // partyOrder 中当前下标
    private int expReward;                  // 经验奖励
    private String[] dropItems;             // 掉落物品
    private String[] loadingTips;           // 载入画面提示文本
    private int[] partyOrder;               // 队员顺序
    /**
     * Parallel to party. Entry i is loaded in loadStep 0 only when member i's name matches one of
     * the hard-coded names; later steps ask each entry which fighter.bin images it references.
     */
    private AnimationData[] fighterAnims;
    private boolean scriptListPending;      // true = script list 执行中(尚未开始收集指令)
    /**
     * Recreated with a 3000 duration by each fee callback, onFinish and onError.
     */
    private CountdownTimer feeResultTimer;
    private int feeAmount;                  // 计费金额
    private CountdownTimer resultTimer;     // 计时器 for result sequence
    private int resultIndex = 0;            // 战斗结果中当前显示的队员
    public boolean returnToMainMenu;        // 全队阵亡，战斗失败
    private Monster[] enemyFighters;        // 敌人
    private boolean scriptListOpen;         // true = 正在收集 script list 指令
    private CountdownTimer waitTimer;       // 脚本 wait 计时器
    private String[] feeInfoLines;          // 计费说明(数组)
    /**
     * Sized from the entry count of /bin/fighter.bin. loadStep fills only the indices that an
     * enemy, party or magic animation references and leaves the rest null; releaseImages nulls
     * every entry on exit.
     */
    public Image[] fighterImages;
    private Image[] backImages;             // 战斗背景图像
    /**
     * The "back" animation of the chosen background file. It is set to repeat without limit and
     * advanced once per active tick.
     */
    private Animation backgroundAnim;
    /**
     * Sized from the entry count of /bin/fight_ui.bin and filled by the UI load steps only at
     * indices the UI animation references.
     */
    private Image[] uiImages;
    /**
     * Fixed copy of Share.attackInterval, taken when the object is built.
     */
    public final int frameDelay = Share.attackInterval;
    /**
     * Index into Share.feeTexts set by the script command system.showFee; confirming the
     * full-screen fee info sends that entry.
     */
    private int feeIndex;
    private CountdownTimer scrollTimer;     // 滚屏计时器
    private String enemyGroupA;             // A组敌人ID(id|id|id)
    /**
     * Built in loadStep 0 around the uiImages array, whose entries are filled in later steps.
     * paint and onTick call it every frame.
     */
    public BattleHud uiRenderer;
    private int textPage;                   // 对话框当前选中页.
    /**
     * Duration between screen fills; paint reuses it to re-arm flashTimer after each fill.
     */
    private int flashDuration;
    /**
     * When true the party is painted before the enemies, so enemies appear on top of them;
     * otherwise enemies are painted first.
     */
    protected boolean partyDrawnFirst;
    /**
     * Together with scrollAtEnd, tracks drawDialogText's tooltip scroll: re-arm the top wait
     * (start), scrolling (neither flag), or waiting at the bottom (end).
     */
    private boolean scrollAtStart = true;
    private Vector scriptQueue;             // 脚本队列
    private boolean scrollAtEnd;
    private Hashtable scriptFiles;          // 脚本文件缓存表
    private AnimationData magicAnimation;   // 法术动画
    private String resultText;              // 战斗结果显示文本
    private int textScroll;                 // 翻页滚动偏移

    /**
     * Only stores parameters and allocates arrays and timers; no animation, Monster, Fighter or
     * image exists until loadStep runs. The three enemy strings are '|'-separated lists of
     * candidate ids. The size of the party Vector of PartyMember fixes the length of party and
     * fighterAnims.
     */
    public FightCanvas(RolePlayingCanvas player, String enemyIdStr, String enemyParam, String endParam, String backgroundId,
                       String battleScript, int fleeChance, Vector party, int difficulty) {
        super();
        // Display and ally-selection order by party index. Member 1 comes first, member 0 second
        // and member 2 last, so member 0 is drawn between the other two.
        partyOrder = new int[]{1, 0, 2};
        try {
            gameCanvas = GameCanvas.getInstance();
            screenWidth = gameCanvas.width;
            screenHeight = gameCanvas.height;
            // Seeds the expression variables screen.width and screen.height so the enemy position
            // expressions from Share, evaluated in loadStep, can refer to the screen size.
            scriptVars = new ExpressionParser();
            scriptVars.evaluate("screen.width=" + screenWidth);
            scriptVars.evaluate("screen.height=" + screenHeight);
            this.player = player;
            enemyGroupA = enemyIdStr;
            enemyGroupB = enemyParam;
            enemyGroupC = endParam;
            this.battleScript = battleScript;
            this.backgroundId = backgroundId;
            partyData = party;
            this.fleeChance = fleeChance;
            dropItems = new String[3];
            // Progress renderer drawn by paintLoading while the load steps run.
            backgroundRenderer = Share.getProgressBar();
            scriptQueue = new Vector();
            scriptFiles = new Hashtable();
            this.difficulty = difficulty;

            enemyFighters = new Monster[3];
            enemies = new Combatant[3];
            this.party = new Fighter[party.size()];
            fighterAnims = new AnimationData[party.size()];
            // Starting duration only; drawDialogText re-arms this timer with 2000 at each end of a
            // tooltip scroll.
            scrollTimer = new CountdownTimer(1500L);
            // Each showMessage restarts this timer, so every message stays for this duration
            // unless it is dismissable.
            messageTimer = new CountdownTimer(800L);
            messageTimer.pause();
            // Zero duration, so the first check in onTick finds no wait pending and the script
            // queue can drain at once.
            waitTimer = new CountdownTimer(0L);
            enemyAnimations = new AnimationData[Share.enemyType];
            // Image arrays are sized from the entry counts of their packed files; getLoadStepCount
            // uses two of these sizes to decide how many load steps there are.
            fighterImages = new Image[DataPack.readCount("/bin/fighter.bin")];
            uiImages = new Image[DataPack.readCount("/bin/fight_ui.bin")];
            backImages = new Image[DataPack.readCount("/bin/fightback.bin")];
            shopItems = new Vector();
            flashTimer = new CountdownTimer(1000L);
            // The shop list holds one Item per name in Share.shopItemNames, built once per battle.
            for (int i = 0; i < Share.shopItemNames.length; i++) {
                shopItems.addElement(new Item(Share.shopItemNames[i]));
            }
        } catch (Throwable ex) {
            // The error is reported and the constructor returns, leaving every later field at its
            // default, so the object still exists after a failure.
            gameCanvas.reportError(ex, "FightCanvas(rpg," + enemyIdStr + "," + enemyParam + "," + backgroundId + "," + ")");
            return;
        }
    }

    /**
     * Draws the loader progress, then the wrapped tip lines centred vertically. With a 12-pixel
     * font and 3 lines, each row is 17 pixels and the block starts at screenHeight/2 - (51 >> 1) =
     * screenHeight/2 - 25, 15 pixels from the left edge.
     */
    public final void paintLoading(Graphics g, int width, int height) {
        backgroundRenderer.paintProgress(g, width, height, screenWidth, screenHeight);
        g.setColor(0x00FFFFFF);
        g.setClip(0, 0, screenWidth, screenHeight);
        cn.com.cyrotor.twof.system.FramePainter.drawLines(g, loadingTips, 0, loadingTips.length, 15,
                screenHeight / 2 - ((GameCanvas.smallFont.getHeight() + 5) * loadingTips.length >> 1),
                GameCanvas.smallFont.getHeight() + 5, GameCanvas.smallFont);
    }

    /**
     * Picks one tip at random and wraps it to screenWidth - 30, leaving 15-pixel side margins.
     * paintLoading reads loadingTips, which only this method sets, so this must run before loading
     * is painted.
     */
    public final void onEnter() {
        loadingTips = StringUtil.wrap(
                Share.loadingTips[StringUtil.randomInt(0, Share.loadingTips.length - 1)],
                screenWidth - 30, GameCanvas.smallFont);
    }

    /**
     * One setup step, one step per fighter.bin entry, one per fight_ui.bin entry and one final
     * step. For example, 60 and 20 entries give 82 steps, numbered 0 to 81 in loadStep.
     */
    public final int getLoadStepCount() {
        return fighterImages.length + uiImages.length + 2;
    }

    /**
     * With F = fighterImages.length and U = uiImages.length: step 0 builds animations, enemies and
     * fighters; steps 1 to F load fighter.bin entry step-1; steps F+1 to F+U load UI entry
     * step-F-1; the last step loads backgrounds, hands out images and runs the battle script. With
     * F=60 and U=20, step 61 loads UI entry 0, step 80 loads UI entry 19 and step 81 is final. Any
     * error is reported and the step returns false.
     */
    public final boolean loadStep(int sceneIndex) {
        try {
            if (sceneIndex == 0) {
                // Clears the slots first, so a slot whose rolled id is negative stays null.
                enemies[0] = null;
                enemies[1] = null;
                enemies[2] = null;
                uiAnimation = AnimationData.load("/ant/fight_ui.ant");
                backgroundAnim = AnimationData.load("/ant/fightback_" + backgroundId + ".ant")
                        .findAnimation("back");
                // A repeat count of -1 keeps the background cycling for the whole battle. The next
                // two lines step the animation once and then put it back on frame 0.
                backgroundAnim.setRepeatCount(-1);
                backgroundAnim.nextFrame();
                backgroundAnim.setFrame(0);
                magicAnimation = AnimationData.load("/ant/magic.ant");
                // The HUD receives the uiImages array now, even though its entries are only filled
                // by the UI load steps that follow.
                uiRenderer = new BattleHud(uiAnimation, uiImages, this);

                // 从 | 分隔的候选中随机取一个敌人 id
                {
                    // Splits the candidate list, picks one token by StringUtil.randomInt over 0 to
                    // tokens.length - 1, trims it and parses it. "4|7" yields 4 or 7, and a single
                    // token " -1" yields -1, leaving slot A empty.
                    String[] tokens = StringUtil.split(enemyGroupA, "|");
                    enemyIdA = Integer.parseInt(tokens[StringUtil.randomInt(0, tokens.length - 1)].trim());
                }
                {
                    String[] tokens = StringUtil.split(enemyGroupB, "|");
                    enemyIdB = Integer.parseInt(tokens[StringUtil.randomInt(0, tokens.length - 1)].trim());
                }
                {
                    String[] tokens = StringUtil.split(enemyGroupC, "|");
                    enemyIdC = Integer.parseInt(tokens[StringUtil.randomInt(0, tokens.length - 1)].trim());
                }

                // Animation data is stored by enemy id, so the id must be below
                // Share.enemyType. Two slots with the same id share one entry.
                if (enemyIdA >= 0) {
                    enemyAnimations[enemyIdA] = AnimationData.load("/ant/fight_enemy_" + enemyIdA + ".ant");
                    // Each Monster gets the shared animation array, its id, its config table
                    // /str/enemy_<id>.str, this scene and the difficulty. Its position comes from
                    // evaluating the Share expressions, which may use screen.width and
                    // screen.height.
                    enemyFighters[0] = new Monster(enemyAnimations, enemyIdA,
                            new ConfigTable("/str/enemy_" + enemyIdA + ".str"), this, difficulty);
                    enemyFighters[0].setPosition((int) scriptVars.evaluate(Share.enemyOneBattleX), (int) scriptVars.evaluate(Share.enemyOneBattleY));
                }
                if (enemyIdB >= 0) {
                    enemyAnimations[enemyIdB] = AnimationData.load("/ant/fight_enemy_" + enemyIdB + ".ant");
                    enemyFighters[1] = new Monster(enemyAnimations, enemyIdB,
                            new ConfigTable("/str/enemy_" + enemyIdB + ".str"), this, difficulty);
                    enemyFighters[1].setPosition((int) scriptVars.evaluate(Share.enemyTwoBattleX), (int) scriptVars.evaluate(Share.enemyTwoBattleY));
                }
                if (enemyIdC >= 0) {
                    enemyAnimations[enemyIdC] = AnimationData.load("/ant/fight_enemy_" + enemyIdC + ".ant");
                    enemyFighters[2] = new Monster(enemyAnimations, enemyIdC,
                            new ConfigTable("/str/enemy_" + enemyIdC + ".str"), this, difficulty);
                    enemyFighters[2].setPosition((int) scriptVars.evaluate(Share.enemyThreeBattleX), (int) scriptVars.evaluate(Share.enemyThreeBattleY));
                }

                enemies[0] = enemyFighters[0];
                enemies[1] = enemyFighters[1];
                enemies[2] = enemyFighters[2];

                // Rewards are summed once here, before any multiplier: two enemies dropping 10 and
                // 15 gold give goldReward 25. Each slot keeps at most one drop item, stored at the
                // slot's own index.
                for (int i = 0; i < enemyFighters.length; i++) {
                    if (enemyFighters[i] != null) {
                        goldReward += enemyFighters[i].dropGold;
                        expReward += enemyFighters[i].dropExp;
                        dropItems[i] = enemyFighters[i].dropItem;
                    }
                }

                // Only members whose name equals one of three hard-coded strings get an animation
                // file and a Fighter. Each Fighter receives the whole fighterAnims array, its
                // index i, this scene, its PartyMember and the shared enemies array.
                for (int i = 0; i < partyData.size(); i++) {
                    if (((PartyMember) partyData.elementAt(i)).name.equals("\u79e6\u6c90\u67ab")) {
                        fighterAnims[i] = AnimationData.load("/ant/fight_qmf.ant");
                        party[i] = new Fighter(fighterAnims, i, this,
                                (PartyMember) partyData.elementAt(i), enemies);
                    } else if (((PartyMember) partyData.elementAt(i)).name.equals("\u53f8\u9a6c\u7d2b\u5ae3")) {
                        fighterAnims[i] = AnimationData.load("/ant/fight_ziyan.ant");
                        party[i] = new Fighter(fighterAnims, i, this,
                                (PartyMember) partyData.elementAt(i), enemies);
                    } else if (((PartyMember) partyData.elementAt(i)).name.equals("\u53f8\u9a6c\u7d2b\u8c6b")) {
                        fighterAnims[i] = AnimationData.load("/ant/fight_ziyu.ant");
                        party[i] = new Fighter(fighterAnims, i, this,
                                (PartyMember) partyData.elementAt(i), enemies);
                    }
                }
                return true;
            } else if (sceneIndex <= fighterImages.length) {
                // Step s handles fighter.bin entry s - 1 and loads it only when some animation
                // references that index. Several checks can load the same entry again, and each
                // load replaces the previous Image at that index.
                int imgIndex = sceneIndex - 1;
                if (enemyIdA >= 0 && enemyAnimations[enemyIdA].hasIndex(imgIndex)) {
                    byte[] img = DataPack.loadEntry("/bin/fighter.bin", imgIndex);
                    fighterImages[imgIndex] = Image.createImage(img, 0, img.length);
                }
                if (enemyIdB >= 0 && enemyAnimations[enemyIdB].hasIndex(imgIndex)) {
                    byte[] img = DataPack.loadEntry("/bin/fighter.bin", imgIndex);
                    fighterImages[imgIndex] = Image.createImage(img, 0, img.length);
                }
                if (enemyIdC >= 0 && enemyAnimations[enemyIdC].hasIndex(imgIndex)) {
                    byte[] img = DataPack.loadEntry("/bin/fighter.bin", imgIndex);
                    fighterImages[imgIndex] = Image.createImage(img, 0, img.length);
                }
                for (int i = 0; i < fighterAnims.length; i++) {
                    if (fighterAnims[i].hasIndex(imgIndex)) {
                        byte[] img = DataPack.loadEntry("/bin/fighter.bin",
                                (imgIndex == 11 && player.avatar >= 42) ? player.avatar : imgIndex);
                        fighterImages[imgIndex] = Image.createImage(img, 0, img.length);
                    }
                }
                if (magicAnimation.hasIndex(imgIndex)) {
                    byte[] img = DataPack.loadEntry("/bin/fighter.bin", imgIndex);
                    fighterImages[imgIndex] = Image.createImage(img, 0, img.length);
                }
                return true;
            } else if (sceneIndex > fighterImages.length + uiImages.length) {
                for (int i = 0; i < backImages.length; i++) {
                    // The background .ant file is loaded again on each pass to ask whether index i
                    // is used, so only referenced fightback.bin entries become Images.
                    if (AnimationData.load("/ant/fightback_" + backgroundId + ".ant").hasIndex(i)) {
                        byte[] img = DataPack.loadEntry("/bin/fightback.bin", i);
                        backImages[i] = Image.createImage(img, 0, img.length);
                    }
                }
                // Enemies and fighters receive the image array only now, after every fighter.bin
                // step has run, so their frames refer to the loaded images.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].setFrames(this.fighterImages);
                    }
                }
                for (int i = 0; i < party.length; i++) {
                    party[i].setFrames(fighterImages);
                }
                // The battle script runs last, with all images in place. Commands it wraps in
                // openScriptList and closeScriptList are queued for onTick rather than run here.
                execute(this.battleScript, this);
                return true;
            } else {
                // Maps steps F+1 to F+U onto UI entries 0 to U-1.
                int uiIndex = sceneIndex - fighterImages.length - 1;
                if (uiAnimation.hasIndex(uiIndex)) {
                    byte[] img = DataPack.loadEntry("/bin/fight_ui.bin", uiIndex);
                    uiImages[uiIndex] = Image.createImage(img, 0, img.length);
                }
                return true;
            }
        } catch (Throwable ex) {
            gameCanvas.reportError(ex, "FightCanvas.loadResource(" + sceneIndex + ")");
            // A garbage-collection request follows the error report, and false tells the caller
            // this step did not complete.
            System.gc();
            return false;
        }
    }

    /**
     * Draws layers from back to front: background, fighters, HUD, the open menu or dialog, the fee
     * info screen, result text, message box, pause box, and finally the flash fill. It also
     * changes state: it clears messageText and messageDismissable once the message timer has run
     * out, and it advances the flash sequence.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(GameCanvas.smallFont);
        if (!hideBackground) {
            backgroundAnim.draw(g, backImages, 0, 0, 0, 0, screenWidth, screenHeight, null);
        }

        // 绘制玩家队员和敌人
        if (partyDrawnFirst) {
            // 绘制玩家队员
            int i;
            // Walks party in partyOrder. With two members, partyOrder gives 1 then 0. With one
            // member, partyOrder[0] = 1 is out of range, so party[0] is drawn instead.
            for (i = 0; i < party.length; i++) {
                if (partyOrder[i] < party.length) {
                    if (party[partyOrder[i]] != null) {
                        party[partyOrder[i]].paint(g, 0, 0, 0, 0, screenWidth, screenHeight);
                    }
                } else if (party[0] != null) {
                    party[0].paint(g, 0, 0, 0, 0, screenWidth, screenHeight);
                }
            }
            // 绘制敌人
            for (i = 0; i < enemies.length; i++) {
                // Dead enemies are skipped in both orders, so a slain enemy disappears as soon as
                // isDead() reports true.
                if (enemies[i] != null && !enemies[i].isDead()) {
                    enemies[i].paint(g, 0, 0, 0, 0, screenWidth, screenHeight);
                }
            }
        } else {
            // 绘制敌人
            int i;
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && !enemies[i].isDead()) {
                    enemies[i].paint(g, 0, 0, 0, 0, screenWidth, screenHeight);
                }
            }
            // 绘制玩家队员
            for (i = 0; i < party.length; i++) {
                if (partyOrder[i] < party.length) {
                    if (party[partyOrder[i]] != null) {
                        party[partyOrder[i]].paint(g, 0, 0, 0, 0, screenWidth, screenHeight);
                    }
                } else if (party[0] != null) {
                    party[0].paint(g, 0, 0, 0, 0, screenWidth, screenHeight);
                }
            }
        }

        // The HUD base and battle overlay are drawn every frame, whatever menu is open.
        uiRenderer.drawBase(g, 0);

        uiRenderer.drawBattleOverlay(g, 11, 20);

        // 绘制命令菜单
        if (commandMenuOpen) {
            int menuX, menuY, menuH;
            switch (menuState) {
                case 0: {// 命令菜单
                    uiRenderer.drawCursor(g, screenWidth / 2 - 50, screenHeight / 2 - 40);
                    // The status panel is hidden while a dialog is open, because the dialog uses
                    // the same bottom 60 pixels.
                    if (!dialogOpen) {// 绘制玩家状态显示
                        uiRenderer.drawHeroStatusPanel(g, 16, screenHeight - 65);
                    }
                    // The battle help text appears in the bottom 60-pixel box and is paged through
                    // textPage and textScroll, the same fields the script dialog uses.
                    if (player.isFightDialogShown()) { // 显示对话框
                        uiRenderer.drawFrame(g, 0, screenHeight - 60, screenWidth, 60, 0x9D7F2C, 0);
                        drawScrollingLines(g, wrapText(Share.battleHelpText), 10, screenHeight - 55, screenWidth, 45);
                        uiRenderer.drawSmallArrow(g, screenWidth - 15, screenHeight - 10);
                    }
                    break;
                }
                case 2: {
                    // 技能菜单
                    menuX = screenWidth / 2 - 55;
                    menuY = screenHeight / 2 - 40;
                    menuH = 120;
                    uiRenderer.drawFrame(g, menuX, menuY, 105, menuH, 0x9D7F2C, 0);
                    uiRenderer.drawArrowUp(g, menuX + 52 - 5, menuY + 12);
                    uiRenderer.drawArrowDown(g, menuX + 52 - 5, menuY + menuH - 12);
                    drawSkillList(g, skillIndex, party[activeIndex].stats.learnedSkills, menuX, menuY + 2, 105);
                    break;
                }
                case 8: {// 物品菜单
                    menuX = screenWidth / 2 - 55;
                    menuY = screenHeight / 2 - 40;
                    menuH = 120;
                    uiRenderer.drawFrame(g, menuX, menuY, 105, menuH, 0x9D7F2C, 0);
                    uiRenderer.drawArrowUp(g, menuX + 52 - 5, menuY + 12);
                    uiRenderer.drawArrowDown(g, menuX + 52 - 5, menuY + menuH - 12);
                    // Uses category 0 of the item bag, the same Vector that onKeyDown's item case
                    // indexes with itemIndex.
                    drawItemMenu(g, itemIndex, player.getItemBag().getCategory(0), menuX, menuY + 2, 105);
                    break;
                }
                case 5: {// 术术菜单
                    menuX = screenWidth / 2 - 55;
                    menuY = screenHeight / 2 - 40;
                    menuH = 120;
                    uiRenderer.drawFrame(g, menuX, menuY, 105, menuH, 0x9D7F2C, 0);
                    uiRenderer.drawArrowUp(g, menuX + 52 - 5, menuY + 12);
                    uiRenderer.drawArrowDown(g, menuX + 52 - 5, menuY + menuH - 12);
                    drawSkillList(g, magicIndex, party[activeIndex].stats.skillList, menuX, menuY + 2, 105);
                    break;
                }
                case 10:
                // States 10 and 13 draw the same shop list; in state 13 drawItemMenu also adds the
                // buy confirmation box.
                case 13: {// 商店菜单
                    menuX = screenWidth / 2 - 55;
                    menuY = screenHeight / 2 - 40;
                    menuH = 120;
                    uiRenderer.drawFrame(g, menuX, menuY, 105, menuH, 0x9D7F2C, 0);
                    uiRenderer.drawArrowUp(g, menuX + 52 - 5, menuY + 12);
                    uiRenderer.drawArrowDown(g, menuX + 52 - 5, menuY + menuH - 12);
                    drawItemMenu(g, shopIndex, shopItems, menuX, menuY + 2, 105);
                    break;
                }
                case 14: {
                    // State 14 shows a fixed message box for as long as a fee request is pending.
                    drawMessageBox(g, "\u77ed\u4fe1\u53d1\u9001\u4e2d...");
                    break;
                }
                default:
                    break;
            }
            // The script dialog is drawn after the menu so it covers the menu's lower part.
            if (dialogOpen) {
                uiRenderer.drawFrame(g, 0, screenHeight - 60, screenWidth, 60, 0x9D7F2C, 0);
                drawScrollingLines(g, wrapText(dialogText), 10, screenHeight - 55, screenWidth, 45);
                uiRenderer.drawSmallArrow(g, screenWidth - 15, screenHeight - 10);
            }
            // The fee info screen covers everything behind it. Lines are centred with anchor 17
            // (HCENTER|TOP) and stepped by font height + 5; two labels sit in the bottom corners
            // for the accept and decline keys handled in onKeyDown.
            if (feeInfoShown) { // 全屏显示计费说明
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(206, 180, 151);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(81, 32, 55);
                for (int i = 0; i < feeInfoLines.length; i++) {
                    g.drawString(feeInfoLines[i], screenWidth / 2, 18 + i * (GameCanvas.smallFont.getHeight() + 5), 17);
                }
                g.setColor(0x00FFFFFF);
                g.drawString("\u786e\u5b9a", 2, screenHeight - GameCanvas.smallFont.getHeight(), 20);
                g.drawString("\u53d6\u6d88", screenWidth - GameCanvas.smallFont.stringWidth("\u53d6\u6d88") - 2,
                        screenHeight - GameCanvas.smallFont.getHeight(), 20);
            }
        }

        {
            // 绘制战斗结果
            if (menuState == 11) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x00FFFFFF);
                if (resultText != null) {
                    drawMessageBox(g, resultText);
                }
            }
        }

        // 绘制信息
        if (messageTimer.getRemaining() <= 0L || messageText == null) {
            // 不显示消息
            messageDismissable = false;
            messageText = null;
        } else {
            drawMessageBox(g, messageText);
        }

        // 绘制暂停
        if (paused) {
            drawMessageBox(g, "0\u952e\u7ee7\u7eed");
        }

        // Each time flashTimer reaches zero, one full-screen fill is drawn and the timer is
        // re-armed. startFlash(200, 5, red) therefore gives five fills spaced by the 200 duration.
        // flashing stays true until the fifth fill, and onTick holds the fight until flashStep
        // reaches flashCount.
        if (flashStep >= flashCount) {
            flashing = false;
        } else {
            flashing = true;
            if (flashTimer.getRemaining() == 0L) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(flashColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                ++flashStep;
                flashTimer.setDuration(flashDuration);
                flashTimer.start();
                flashTimer.pause();
            }
        }
        g.setColor(0xFF, 0, 0);
    }

    // 全屏闪烁
    public final void startFlash(int duration, int flashCount, int color) {
        flashDuration = duration;
        this.flashCount = flashCount;
        flashColor = color;
        flashStep = 0;
        flashTimer.setDuration(duration);
        flashTimer.start();
        flashTimer.pause();
        flashing = true;
    }

    /**
     * Restarts messageTimer with the duration set in the constructor. With dismissable true,
     * onTick keeps running the fight while the text shows; otherwise the fight waits until the
     * message expires.
     */
    private void showMessage(String text, boolean dismissable) {
        messageText = text;
        messageTimer.start();
        messageTimer.pause();
        messageDismissable = dismissable;
    }

    /**
     * The box is the text width plus twice the horizontal margin, centred horizontally, with its
     * top 80 pixels above screen centre. A 60-pixel text with margin 6 gives a 72-pixel box at x =
     * screenWidth/2 - 36. Text anchor 20 is TOP|LEFT.
     */
    private void drawMessageBox(Graphics g, String text) {
        int boxWidth = GameCanvas.smallFont.stringWidth(text) + (Share.systemBoxMaxHorizontalMargin << 1);
        int boxHeight = GameCanvas.smallFont.getHeight() + (Share.systemBoxMaxVerticalMargin << 1);
        int boxX = screenWidth / 2 - (boxWidth >> 1);
        int boxY = screenHeight / 2 - 80;
        uiRenderer.drawFrame(g, boxX, boxY, boxWidth, boxHeight, 0x9D7F2C, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00FFFFFF);
        FramePainter.drawLabel(g, 0, text, boxX + Share.systemBoxMaxHorizontalMargin, boxY + Share.systemBoxMaxVerticalMargin, 20);
    }

    /**
     * Shows a three-row window around selected. With 5 items: selected 0 gives rows 0-2 with row 0
     * lit; selected 2 gives rows 1-3 with row 1 lit; selected 4 makes startRow 5 - 3 = 2 and
     * lights row 3 - (5 - 4) = 2. A selected value of -1 means no row is lit and no tooltip.
     */
    private void drawItemMenu(Graphics g, int selected, Vector items, int menuX, int menuY, int menuWidth) {
        int startRow = selected - 1;
        int selRow;  // 选中项在第几行
        if (startRow <= 0) {
            startRow = 0;
            selRow = selected;
        } else if (startRow < items.size() - 3) {
            selRow = 1;
        } else {
            startRow = items.size() - 3;
            selRow = 3 - (items.size() - selected);
        }

        g.setClip(menuX, menuY, screenWidth, screenHeight);
        int row = startRow;
        // Always draws three frames; rows past the end of the list get an empty frame with no
        // label.
        for (int i = 0; row < startRow + 3; ++i) {
            if (i == selRow && selected != -1) {
                // Row i starts at menuY + 12 + 32*i and is 28 tall, leaving a 4-pixel gap. The lit
                // row uses a different frame colour from the rest.
                uiRenderer.drawFrame(g, menuX + 8, menuY + 12 + (i << 5), menuWidth - 16, 28, 13412916, 1);
            } else {
                uiRenderer.drawFrame(g, menuX + 8, menuY + 12 + (i << 5), menuWidth - 16, 28, 0x9D7F2C, 1);
            }
            g.setColor(0x00FFFFFF);
            g.setClip(menuX, menuY, screenWidth, screenHeight);
            if (row < items.size()) {
                Item item = (Item) items.elementAt(row);
                // In the item menu the label is the item code, "X" and getPosition(); in the shop
                // the label is the code alone.
                if (menuState == 8) {
                    FramePainter.drawLabel(g, 0, item.itemCode + "X" + item.getPosition(), menuX + 14, menuY + i * 32 + 16, 20);
                } else {
                    FramePainter.drawLabel(g, 0, item.itemCode, menuX + 14, menuY + i * 32 + 16, 20);
                }
            }
            ++row;
        }
        tooltipLines = null;
        // An empty list cannot be indexed, so it gets a fixed notice instead of a description. The
        // shop tooltip prefixes the price to the description.
        if (selected != -1) {
            if (items.size() > 0) {
                if (menuState == 8) {
                    tooltipLines = wrapText(((Item) items.elementAt(selected)).getDescription());
                } else {
                    tooltipLines = wrapText("\u4ef7\u683c\uff1a" + ((Item) items.elementAt(selected)).getPrice() + "  "
                            + ((Item) items.elementAt(selected)).getDescription());
                }
            } else {
                tooltipLines = wrapText("\u6ca1\u6709\u53ef\u7528\u7684\u7269\u54c1");
            }
        }
        if (tooltipLines != null) {
            drawDialogText(g, tooltipLines, 10, screenHeight - 38, screenWidth, 30, true);
        }
        // The confirmation box is placed beside the lit row. Its highlight moves 20 pixels per
        // buyQuantity step over two buttons drawn 20 pixels apart, so buyQuantity 0 lights the
        // first button and 1 lights the second.
        if (menuState == 13) {
            uiRenderer.drawFrame(g, menuX + 8 + 35, menuY + 12 + (selRow << 5) + 14, 40, 50, 0x9D7F2C, 1);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(13412916);
            g.fillRect(menuX + 8 + 41, menuY + 12 + (selRow << 5) + 14 + 5 + buyQuantity * 20, 30, 20);
            uiRenderer.drawButton(g, menuX + 8 + 35 + 8, menuY + 12 + (selRow << 5) + 14 + 8, 0);
            uiRenderer.drawButton(g, menuX + 8 + 35 + 8, menuY + 12 + (selRow << 5) + 14 + 8 + 20, 1);
        }
    }

    /**
     * Nulls every loaded image and requests garbage collection. Both exit paths in onTick call it
     * just before switching back to the player scene.
     */
    private void releaseImages() {
        int i;
        for (i = 0; i < fighterImages.length; i++) {
            fighterImages[i] = null;
        }
        for (i = 0; i < uiImages.length; i++) {
            uiImages[i] = null;
        }
        for (i = 0; i < backImages.length; i++) {
            backImages[i] = null;
        }
        System.gc();
    }

    public final void onLeave() {
    }

    /**
     * Uses the same three-row window as drawItemMenu. The lit row does not depend on selected
     * being -1, and the tooltip reads skills.elementAt(selected), so selected must be a valid
     * index into skills.
     */
    private void drawSkillList(Graphics g, int selected, Vector skills, int menuX, int menuY, int menuWidth) {
        int startRow = selected - 1;
        int selRow;
        if (startRow <= 0) {
            startRow = 0;
            selRow = selected;
        } else if (startRow < skills.size() - 3) {
            selRow = 1;
        } else {
            startRow = skills.size() - 3;
            selRow = 3 - (skills.size() - selected);
        }

        g.setClip(menuX, menuY, screenWidth, screenHeight);
        int row = startRow;
        for (int i = 0; row < startRow + 3; ++i) {
            if (i == selRow) {
                uiRenderer.drawFrame(g, menuX + 8, menuY + 12 + (i << 5), menuWidth - 16, 28, 13412916, 1);
            } else {
                uiRenderer.drawFrame(g, menuX + 8, menuY + 12 + (i << 5), menuWidth - 16, 28, 0x9D7F2C, 1);
            }
            g.setColor(0x00FFFFFF);
            g.setClip(menuX, menuY, screenWidth, screenHeight);
            if (row < skills.size()) {
                FramePainter.drawLabel(g, 0, ((SkillInfo) skills.elementAt(row)).name, menuX + 15, menuY + i * 32 + 16, 20);
            }
            ++row;
        }
        tooltipLines = null;
        if (selected != -1) {
            tooltipLines = wrapText(((SkillInfo) skills.elementAt(selected)).description);
        }
        if (tooltipLines != null) {
            drawDialogText(g, tooltipLines, 10, screenHeight - 38, screenWidth, 30, true);
        }
    }

    /**
     * Concatenating "" turns a null text into the string "null" instead of throwing. Only page 1
     * of the TextPager result is returned, wrapped to screenWidth - 30.
     */
    private String[] wrapText(String text) {
        TextPager pager = new TextPager(text + "", screenWidth - 30, 3200, 5, GameCanvas.smallFont);
        return pager.getPage(1);
    }

    /**
     * Rows are 25 pixels apart, so lines.length * 25 is the content height. Content up to 30
     * pixels is drawn still. Taller content waits, scrolls 3 pixels per call to totalHeight - 30,
     * waits again and jumps back. Three lines give 75, a maximum offset of 45, and 15 scrolling
     * calls between the waits.
     */
    private void drawDialogText(Graphics g, String[] lines, int x, int y, int width, int height, boolean scrollable) {
        int totalHeight = lines.length * 25;
        // The clip starts one pixel above y and is 31 tall, so only about 30 pixels of the
        // scrolled text show.
        g.setClip(9, y - 1, width + 1, 31);
        g.setColor(0x00FFFFFF);
        if (totalHeight > 30) {
            drawLinesWithFont(g, lines, 0, lines.length, 10, y - scrollOffset, 25, GameCanvas.smallFont);
            // Arming the 2000 wait here means every pass starts with a pause at the top before
            // scrolling.
            if (scrollAtStart) {
                scrollTimer.setDuration(2000L);
                scrollTimer.start();
                scrollTimer.pause();
                scrollAtStart = false;
                scrollAtEnd = false;
            }
            if (!scrollAtStart && !scrollAtEnd && scrollTimer.getRemaining() == 0L) {
                scrollOffset += 3;
                // When scrolling overshoots, the offset is clamped and the bottom wait is armed,
                // so the last line rests at the bottom of the viewport.
                if (scrollOffset > totalHeight - 30) {
                    scrollOffset = totalHeight - 30;
                    scrollAtStart = false;
                    scrollAtEnd = true;
                    scrollTimer.setDuration(2000L);
                    scrollTimer.start();
                    scrollTimer.pause();
                }
            }
            // After the bottom wait the offset returns to 0 and scrollAtStart is set, so the next
            // call re-arms the top wait.
            if (scrollTimer.getRemaining() == 0L && scrollAtEnd) {
                scrollAtStart = true;
                scrollOffset = 0;
            }
        } else {
            drawLinesWithFont(g, lines, 0, lines.length, 10, y, 25, GameCanvas.smallFont);
        }
    }

    /**
     * Shows two lines starting at textPage. After a page advance, textScroll equals lineHeight,
     * and three lines from the previous page are drawn shifted up, sliding by
     * Share.dialogScrollSpeed per frame until the offset reaches 0.
     */
    private void drawScrollingLines(Graphics g, String[] lines, int x, int y, int width, int height) {
        if (lines != null && lines.length > 0) {
            g.setColor(0x00FFFFFF);
            g.setClip(10, y, width, 45);
            // After a page advance textScroll equals lineHeight and shrinks by
            // Share.dialogScrollSpeed each call. With lineHeight 17 and speed 4 it goes 17, 13, 9,
            // 5, 1, 0, so the slide takes five frames.
            if (textScroll > 0) {
                cn.com.cyrotor.twof.system.FramePainter.drawColoredLines(g, lines, textPage - 1, 3, 20, y + textScroll - lineHeight, lineHeight, GameCanvas.smallFont);
                textScroll = Math.max(textScroll - Share.dialogScrollSpeed, 0);
            } else {
                cn.com.cyrotor.twof.system.FramePainter.drawColoredLines(g, lines, textPage, 2, 20, y + textScroll, lineHeight, GameCanvas.smallFont);
            }
        }
    }

    /**
     * Clamps a negative start to 0 and the end to lines.length, then draws each line in white, 25
     * pixels below the previous one, matching the 25 that drawDialogText uses for its height.
     */
    private static void drawLinesWithFont(Graphics g, String lines[], int from, int count, int x, int y, int lineHeight, Font font) {
        g.setFont(font);
        int drawIdx = 0;
        int start = Math.max(0, from);
        for (int end = Math.min(start + count, lines.length); start < end; ++start) {
            g.setColor(0x00FFFFFF);
            Share.drawText(g, lines[start], x, y + drawIdx * 25, 20);
            ++drawIdx;
        }
    }

    /**
     * Looks up a named animation in magic.ant, which loadStep 0 loads, so calls before that step
     * have no data to search.
     */
    public final Animation findMagic(String animName) {
        return magicAnimation.findAnimation(animName);
    }

    /**
     * True only when every party slot is null or dead, because the first living member breaks the
     * loop with false. An empty party also gives false. For example, [null, dead] gives true and
     * [null, dead, alive] gives false.
     */
    public final boolean allPartyDead() {
        boolean allDead = false;
        for (int i = 0; i < party.length; i++) {
            if (party[i] == null || party[i] != null && party[i].isDead()) {
                allDead = true;
            } else {
                allDead = false;
                break;
            }
        }
        return allDead;
    }

    /**
     * While not paused, each tick drains the script queue, advances all living combatants and the
     * HUD, checks for a party wipe or an enemy wipe, and runs the result sequence. Flee exit,
     * repaint and serviceRepaints run even when paused, and any exception is reported instead of
     * propagating.
     */
    public final void onTick() {
        try {
            if (!paused) {
                lastUpdateMillis = System.currentTimeMillis();
                // The fight freezes while a flash runs or a blocking message shows. Only a
                // dismissable message lets updates continue.
                if (flashStep >= flashCount && (messageTimer.getRemaining() <= 0L || messageDismissable)) {
                    // Queued script runs only between turns: with the command menu open, no dialog
                    // showing, no wait pending, and no script list being collected.
                    if (commandMenuOpen && !dialogOpen && waitTimer.getRemaining() <= 0L && !scriptListOpen) {
                        while (scriptQueue.size() > 0) {
                            // Each entry is an Object[] of {command, param} queued by execute. It
                            // is removed before being handled, so a failing command is not
                            // retried.
                            Object[] entry = (Object[]) scriptQueue.firstElement();
                            String command = (String) entry[0];
                            String funcName;
                            funcName = cn.com.cyrotor.twof.system.Share.extractName(command);
                            scriptQueue.removeElementAt(0);
                            // script.wait and script.break stop the draining only when their
                            // conditions hold. A wait also arms waitTimer with its first argument
                            // evaluated, so the following entries resume only after that duration.
                            // If the conditions fail, the entry is dropped and draining continues.
                            if (command.startsWith("script") && (funcName.equals("wait") || funcName.equals("break"))) {
                                System.out.println(command);
                                if (checkConditions(cn.com.cyrotor.twof.system.Share.conditionsOf(command))) {
                                    if (funcName.equals("wait")) {
                                        waitTimer.setDuration((int) scriptVars.evaluate(cn.com.cyrotor.twof.system.Share.parseParams(command)[0]));
                                        waitTimer.start();
                                        waitTimer.pause();
                                    }
                                    break;
                                }
                            } else {
                                // Any other command runs through execute with the param it was
                                // queued with.
                                this.execute(command, entry[1]);
                            }
                        }
                    }
                    backgroundAnim.nextFrame();
                    for (int i = 0; i < party.length; ++i) {
                        if (party[i] != null && !party[i].isDead()) {
                            party[i].update();
                            // Any living member that updates resets returnToMainMenu, so the flag
                            // stays true only while the whole party is down.
                            returnToMainMenu = false;
                        }
                    }
                    for (int i = 0; i < enemies.length; ++i) {
                        if (enemies[i] != null && !enemies[i].isDead()) {
                            enemies[i].update();
                        }
                    }
                    uiRenderer.update();
                    // A party wipe runs game.returnToMainMenu() through execute, which switches to
                    // SceneCanvas(3). The two flags are set afterwards, and opening the menu keeps
                    // this branch from running again.
                    if (allPartyDead() && !commandMenuOpen) {
                        execute("game.returnToMainMenu()", null);
                        returnToMainMenu = true;
                        commandMenuOpen = true;
                    }
                    boolean enemiesWiped = true;
                    for (int i = 0; i < enemies.length; ++i) {
                        // The test reduces to "slot is non-null and alive", so enemiesWiped is
                        // true when every slot is null or dead, including a battle with three
                        // empty slots.
                        if (enemies[i] != null && (enemies[i] == null || !enemies[i].isDead())) {
                            enemiesWiped = false;
                            break;
                        }
                    }
                    // Runs once per battle, because it sets menuState to 11 and the check excludes
                    // 11. From here actionInProgress stays true and the result sequence takes
                    // over.
                    if (enemiesWiped && menuState != 11) {
                        actionInProgress = true;
                        menuState = 11;
                        resultIndex = 0;
                        resultStage = 0;
                        resultTimer = new CountdownTimer(1000L);
                        resultTimer.start();
                        resultTimer.pause();
                        // Later checks override earlier ones, so the highest matching fee flag
                        // wins: with fees 0 and 16 marked the multiplier is 4, and 30 gold becomes
                        // 120. The same multiplier applies to experience.
                        int goldMultiplier = 1;
                        if (Share.hasFee(0)) {
                            goldMultiplier = 2;
                        }
                        if (Share.hasFee(16)) {
                            goldMultiplier = 4;
                        }
                        if (Share.hasFee(17)) {
                            goldMultiplier = 6;
                        }
                        if (Share.hasFee(18)) {
                            goldMultiplier = 8;
                        }
                        goldReward *= goldMultiplier;
                        expReward *= goldMultiplier;
                        player.setGold(player.getGold() + goldReward);
                        // Each slot's drop is added to the bag as a new Item built from the stored
                        // name.
                        for (int i = 0; i < dropItems.length; ++i) {
                            if (dropItems[i] != null) {
                                player.getItemBag().addItem(new Item(dropItems[i]));
                            }
                        }
                        for (int i = 0; i < partyData.size(); i++) {
                            // Only living members save their HP, Qi and soul back to PartyMember
                            // and gain experience. The share divides by the full party size with
                            // integer division: 100 experience over 3 members gives 33 each, even
                            // when one of them is dead.
                            if (this.party[i] == null || this.party[i].isDead()) continue;
                            ((PartyMember) partyData.elementAt(i)).setCurrentLife(this.party[i].getHp());
                            ((PartyMember) partyData.elementAt(i)).setCurrentQi(this.party[i].getQi());
                            ((PartyMember) partyData.elementAt(i)).setCurrentSoul(this.party[i].getSoul());
                            if (this.party[i].gainExp(this.expReward / this.partyData.size())) {
                                this.party[i].setLeveledUp(true);
                            }
                        }
                    }
                    // Stages run in order: 0 drops, 1 gold, 2 experience share, 3 level-ups per
                    // member, 4 newly learned skills per member, then exit. Each stage moves on
                    // when resultTimer runs out or when the confirm key is pressed in onKeyDown.
                    if (menuState == 11) {
                        switch (resultStage) {
                            case 0: {
                                // Rebuilt every tick as the label followed by each non-null drop
                                // name separated by spaces. When no slot dropped anything, a fixed
                                // suffix is appended.
                                resultText = "\u7269\u54c1:";
                                for (int i = 0; i < dropItems.length; ++i) {
                                    if (dropItems[i] != null) {
                                        resultText = resultText + " " + dropItems[i];
                                    }
                                    System.out.println("-----fallItemString[i]:" + dropItems[i]);
                                }
                                if (resultText.equals("\u7269\u54c1:")) {
                                    resultText += "\u65e0";
                                }
                                if (resultTimer.getRemaining() <= 0L) {
                                    resultText = null;
                                    ++resultStage;
                                    resultTimer.setDuration(1000L);
                                    resultTimer.start();
                                    resultTimer.pause();
                                }
                                break;
                            }
                            case 1: {
                                // Shows goldReward after the multiplier, the same amount already
                                // added to the player's gold.
                                resultText = "\u91d1\u94b1:" + goldReward;
                                if (resultTimer.getRemaining() <= 0L) {
                                    ++resultStage;
                                    resultTimer.setDuration(1000L);
                                    resultTimer.start();
                                    resultTimer.pause();
                                }
                                break;
                            }
                            case 2: {
                                resultText = null;
                                // Shows the per-member share with the same integer division used
                                // when experience was granted.
                                resultText = "\u5f97\u5230\u7ecf\u9a8c:" + expReward / partyData.size();
                                if (resultTimer.getRemaining() <= 0L) {
                                    ++resultStage;
                                    resultTimer.setDuration(1000L);
                                    resultTimer.start();
                                    resultTimer.pause();
                                }
                                break;
                            }
                            case 3: {
                                // Shows a level-up line for the current member if that member
                                // levelled up; otherwise it moves to the next index at once. After
                                // the last index it goes to stage 4 with resultIndex reset to 0.
                                // The timer check below also advances the index each time the
                                // timer runs out.
                                if (party[resultIndex] != null && !party[resultIndex].isDead() && party[resultIndex].hasLeveledUp()) {
                                    resultText = null;
                                    resultText = party[resultIndex].animName + "\u5347\u5230" + party[resultIndex].getLevel() + "\u7ea7";
                                } else if (resultIndex < party.length - 1) {
                                    ++resultIndex;
                                    resultTimer.setDuration(1000L);
                                    resultTimer.start();
                                    resultTimer.pause();
                                } else {
                                    ++resultStage;
                                    resultIndex = 0;
                                }
                                if (resultTimer.getRemaining() <= 0L) {
                                    if (resultIndex < party.length - 1) {
                                        ++resultIndex;
                                        resultTimer.setDuration(1000L);
                                        resultTimer.start();
                                        resultTimer.pause();
                                        break;
                                    }
                                    ++resultStage;
                                    resultIndex = 0;
                                }
                                break;
                            }
                            case 4: {
                                // Same walk as stage 3, but a line is shown only when a
                                // levelled-up member's getNewSkill() is not null. resultIndex is
                                // not reset on leaving, which the default branch then does.
                                if (party[resultIndex] != null && !party[resultIndex].isDead() && party[resultIndex].hasLeveledUp()) {
                                    if (party[resultIndex].getNewSkill() != null) {
                                        resultText = null;
                                        resultText = party[resultIndex].animName + "\u5b66\u4f1a" + party[resultIndex].getNewSkill();
                                    }
                                } else if (resultIndex < party.length - 1) {
                                    ++resultIndex;
                                    resultText = null;
                                    resultTimer.setDuration(1000L);
                                    resultTimer.start();
                                    resultTimer.pause();
                                } else {
                                    ++resultStage;
                                }
                                if (resultTimer.getRemaining() <= 0L) {
                                    if (resultIndex < party.length - 1) {
                                        ++resultIndex;
                                        resultText = null;
                                        resultTimer.setDuration(1000L);
                                        resultTimer.start();
                                        resultTimer.pause();
                                        break;
                                    }
                                    ++resultStage;
                                }
                                break;
                            }
                            default: {
                                // Leaves the battle: stops the music, frees images, switches to
                                // the player scene, sets dead members to 1 life so they do not
                                // leave at zero, and restarts the map's music in an endless loop
                                // when one is set.
                                MusicPlayer.stop();
                                MusicPlayer.load(null);
                                resultIndex = 0;
                                releaseImages();
                                gameCanvas.setScene(player);
                                for (int i = 0; i < partyData.size(); i++) {
                                    if (party[i] != null && party[i].isDead()) {
                                        ((PartyMember) partyData.elementAt(i)).setCurrentLife(1);
                                    }
                                }
                                if (player.currentMusic != null) {
                                    MusicPlayer.setLoopCount(-1);
                                    MusicPlayer.load("/mid/" + player.currentMusic + ".mid");
                                    MusicPlayer.play();
                                }
                                resultText = null;
                            }
                        }
                    }
                }
            }
            // A successful flee shows its message and closes the menu. The exit waits until paint
            // clears messageText after the message timer expires, then runs the same steps as the
            // result exit, without restoring dead members' life.
            if (quitRequested && messageText == null) {
                MusicPlayer.stop();
                MusicPlayer.load(null);
                resultIndex = 0;
                releaseImages();
                gameCanvas.setScene(player);
                if (player.currentMusic != null) {
                    MusicPlayer.setLoopCount(-1);
                    MusicPlayer.load("/mid/" + player.currentMusic + ".mid");
                    MusicPlayer.play();
                }
                resultText = null;
            }
            ((Canvas) gameCanvas).repaint();
            ((Canvas) gameCanvas).serviceRepaints();
            System.currentTimeMillis();
            return;
        } catch (Throwable ex) {
            gameCanvas.reportError(ex, "FightCanvas.update()");
        }
    }

    /**
     * First folds alternate key codes onto the ones handled below: 1024→1, 512→8, 2048→16, 128→2,
     * 8192→4. Inside each menu, 2 moves up, 4 moves down, 1 and 131072 confirm, and 262144 steps
     * back.
     */
    public final void onKeyDown(int keyCode) {
        if (keyCode == 1024) {
            keyCode = 1;
        }
        if (keyCode == 512) {
            keyCode = 8;
        }
        if (keyCode == 2048) {
            keyCode = 16;
        }
        if (keyCode == 128) {
            keyCode = 2;
        }
        if (keyCode == 8192) {
            keyCode = 4;
        }

        int action = keyCode;
        // Precedence while the menu is open: an open dialog takes every key, then the fee info
        // screen, then the handler for menuState.
        if (commandMenuOpen) {// 命令菜单打开时
            if (dialogOpen) {
                if (action == 1 || action == 131072) {
                    // Advances one row per press and closes once the last two rows show. Five
                    // lines give textPage 0 to 3, and pressing at textPage 3 closes, because 3 + 2
                    // >= 5.
                    if (textPage + 2 >= wrapText(dialogText).length) {
                        dialogOpen = false;
                        textPage = 0;
                        textScroll = 0;
                        return;
                    }
                    textScroll = lineHeight;
                    ++textPage;
                }
                return;
            }
            if (feeInfoShown) {
                // The fee screen reads getGameAction of the folded key. Accepting sends
                // Share.feeTexts[feeIndex] and marks a result as pending. Declining returns to the
                // main menu scene after a party wipe, or otherwise back to the command list.
                if (gameCanvas.getGameAction(keyCode) == 131072) {
                    feeInfoShown = false;
                    feeResultPending = true;
                    requestFee(Share.feeTexts[feeIndex]);
                    return;
                }
                if (gameCanvas.getGameAction(keyCode) == 262144) {
                    feeInfoShown = false;
                    if (returnToMainMenu) {
                        MusicPlayer.stop();
                        MusicPlayer.load(null);
                        gameCanvas.setScene(new cn.com.cyrotor.twof.system.SceneCanvas(3));
                        return;
                    }
                    menuState = 0;
                }
                return;
            }
            switch (menuState) {
                case 0: {// 玩家命令选择（攻击/技能/物品等）
                    if (player.isFightDialogShown()) { // 当前显示对话框
                        if ((action == 1 || action == 131072) && player.isFightDialogShown()) {
                            // The help text pages exactly like the script dialog and clears the
                            // player's help flag when done.
                            if (textPage + 2 >= wrapText(Share.battleHelpText).length) {
                                player.setFightDialogShown(false);
                                textPage = 0;
                                textScroll = 0;
                            } else {
                                textScroll = lineHeight;
                                ++textPage;
                            }
                        }
                    } else {// 当前显示战斗命令
                        switch (action) {
                            case 1:
                            case 131072: {
                                // Commands are ignored while a stance flag is set; only keys 8 and
                                // 16 act in that case.
                                if (!guardMode && !sideStepMode) {
                                    switch (commandIndex) {
                                        case 0: {// 普通攻击
                                            menuState = 1;
                                            // The first living enemy becomes the default target.
                                            // If none is alive, targetIndex keeps its previous
                                            // value.
                                            for (int j = 0; j < enemies.length; j++) {
                                                if (enemies[j] != null && !enemies[j].isDead()) {
                                                    targetIndex = j;
                                                    break;
                                                }
                                            }
                                            multiTarget = false;
                                            targetSelectActive = true;
                                            break;
                                        }
                                        case 1: {// 技能攻击
                                            multiTarget = false;
                                            menuState = 2;
                                            skillIndex = 0;
                                            // Finds the member whose turn it is, so the skill menu
                                            // can read that member's skills. Every party entry
                                            // must be non-null here, since isActing() is called on
                                            // each in turn until one returns true.
                                            for (int j = 0; j < party.length; j++) {
                                                if (party[j].isActing()) {
                                                    activeIndex = j;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 2: {// 使用物品
                                            multiTarget = false;
                                            scrollOffset = 0;
                                            menuState = 8;
                                            for (int j = 0; j < party.length; j++) {
                                                if (party[j].isActing()) {
                                                    activeIndex = j;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 3: {// 商店
                                            menuState = 10;
                                            break;
                                        }
                                        case 4: {// 术术攻击
                                            multiTarget = false;
                                            menuState = 5;
                                            skillIndex = 0;
                                            for (int j = 0; j < party.length; j++) {
                                                if (party[j].isActing()) {
                                                    activeIndex = j;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 5: {// 逃跑.
                                            for (int j = 0; j < party.length; j++) {
                                                if (party[j].isActing()) {
                                                    activeIndex = j;
                                                    break;
                                                }
                                            }
                                            // A successful roll shows a blocking message and sets
                                            // quitRequested; onTick exits once the message clears.
                                            // A failed roll ends the member's turn: counter back
                                            // to 0, acting off, and actionInProgress cleared.
                                            if (StringUtil.chance(fleeChance, 100)) {
                                                showMessage("\u9003\u8dd1\u6210\u529f", false);
                                                quitRequested = true;
                                                commandMenuOpen = false;
                                            } else {
                                                party[activeIndex].counter = 0;
                                                party[activeIndex].setActing(false);
                                                actionInProgress = false;
                                                commandMenuOpen = false;
                                                showMessage("\u9003\u8dd1\u5931\u8d25", false);
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 8: {
                                // Each stance key sets its flag only when neither stance is
                                // active, and stanceChanged records that a change happened.
                                if (!guardMode && !sideStepMode) {
                                    guardMode = true;
                                    sideStepMode = false;
                                    stanceChanged = true;
                                }
                                break;
                            }
                            case 16: {
                                if (!sideStepMode && !guardMode) {
                                    sideStepMode = true;
                                    guardMode = false;
                                    stanceChanged = true;
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case 1: {// 目标选择（普通攻击）
                    switch (action) {
                        case 1:
                        case 131072: {
                            // Confirming closes the menu and sets state 1 on every acting member.
                            // The Fighter then reads the chosen slot through getTargetIndex and
                            // getTargetSelectActive.
                            commandMenuOpen = false;
                            attackConfirmed = true;
                            targetSelectActive = false;
                            for (int i = 0; i < party.length; i++) {
                                if (party[i].isActing()) {
                                    party[i].setState(1);
                                }
                            }
                            break;
                        }
                        case 2: {// 上
                            // Searches downward from targetIndex - 1 for the nearest living enemy.
                            // With [alive, dead, alive] and targetIndex 2, slot 1 is skipped and
                            // slot 0 is chosen. With no living enemy below, the selection stays
                            // put.
                            for (int i = 0; i < targetIndex; i++) {
                                if (enemies[targetIndex - (i + 1)] != null && !enemies[targetIndex - (i + 1)].isDead()) {
                                    targetIndex -= i + 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {// 下
                            // Searches upward for the next living enemy. From slot 0 with slot 1
                            // dead and slot 2 alive, the target becomes 2.
                            for (int i = targetIndex; i < enemies.length - 1; i++) {
                                if (enemies[i + 1] != null && !enemies[i + 1].isDead()) {
                                    targetIndex = i + 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 0;
                            targetSelectActive = false;
                            break;
                        }
                    }
                    break;
                }
                case 2: {// 技能菜单
                    switch (action) {
                        case 1:
                        case 131072: {
                            // Damaging skills go to enemy targeting (state 3); other skills go to
                            // ally targeting (state 4). singleTarget decides multiTarget in both
                            // cases.
                            if (party[activeIndex].stats.skillAt(skillIndex).damaging) {
                                // 目标为敌人
                                menuState = 3;
                                targetSelectActive = true;
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && !enemies[i].isDead()) {
                                        targetIndex = i;
                                        break;
                                    }
                                }
                                if (party[activeIndex].stats.skillAt(skillIndex).singleTarget) {
                                    multiTarget = false;
                                } else {
                                    multiTarget = true;
                                }
                            } else {
                                // 目标为队员
                                menuState = 4;
                                targetSelectActive = true;
                                // The default ally is the first living member by party index,
                                // converted to its position in partyOrder. With everyone alive,
                                // member 0 is at position 1, so partyOrderIndex becomes 1 and
                                // activeFighterId 0.
                                for (int i = 0; i < party.length; i++) {
                                    if (party[i] != null && !party[i].isDead()) {
                                        for (int j = 0; j < partyOrder.length; j++) {
                                            if (partyOrder[j] == i) {
                                                partyOrderIndex = j;
                                                activeFighterId = partyOrder[partyOrderIndex];
                                            }
                                        }
                                        break;
                                    }
                                }
                                if (party[activeIndex].stats.skillAt(skillIndex).singleTarget) {
                                    multiTarget = false;
                                } else {
                                    multiTarget = true;
                                }
                            }
                            break;
                        }
                        case 2: {// 上
                            if (skillIndex > 0) {
                                --skillIndex;
                                scrollOffset = 0;
                            }
                            break;
                        }
                        case 4: {// 下
                            // Skills scroll over the skills vector; soul skills scroll over the
                            // extraSkills array.
                            if (skillIndex < party[activeIndex].stats.learnedSkills.size() - 1) {
                                ++skillIndex;
                                scrollOffset = 0;
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 0;
                            targetSelectActive = false;
                            break;
                        }
                    }
                    break;
                }
                case 3: {// 目标选择（对敌技能）
                    switch (action) {
                        case 1:
                        case 131072: {
                            SkillInfo skill = party[activeIndex].stats.skillAt(skillIndex);
                            // Qi is checked and charged here: Qi 30 with cost 20 leaves 10. When
                            // the cost is not met, a message shows and the skill list reopens
                            // without ending the turn.
                            if (party[activeIndex].getQi() >= skill.cost) {
                                showMessage(skill.name, true);
                                commandMenuOpen = false;
                                targetSelectActive = false;
                                party[activeIndex].setSkill(skill);
                                party[activeIndex].startSkill(skill.name);
                                int remainingQi = party[activeIndex].getQi() - skill.cost;
                                party[activeIndex].setQi(remainingQi);
                                if (skill.singleTarget) {
                                    party[activeIndex].addTarget(enemies[targetIndex]);
                                    // For a range-1 skill the caster is moved next to the target
                                    // at (target x + 40 + strikeOffsetX, target y - 10 +
                                    // strikeOffsetY).
                                    if (skill.range == 1) {
                                        party[activeIndex].setX(enemies[targetIndex].getX() + 40 + party[activeIndex].strikeOffsetX);
                                        party[activeIndex].setY(enemies[targetIndex].getY() - 10 + party[activeIndex].strikeOffsetY);
                                    }
                                } else {
                                    // A group skill adds every living enemy as a target of the
                                    // caster.
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (enemies[i] != null && !enemies[i].isDead()) {
                                            party[activeIndex].addTarget(enemies[i]);
                                        }
                                    }
                                }
                            } else {
                                showMessage("\u7cbe\u6c14\u503c\u4e0d\u591f", false);
                                menuState = 2;
                                targetSelectActive = false;
                            }
                            break;
                        }
                        case 2: {// 上
                            for (int i = 0; i < targetIndex; i++) {
                                if (enemies[targetIndex - (i + 1)] != null && !enemies[targetIndex - (i + 1)].isDead()) {
                                    targetIndex -= i + 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {// 下
                            for (int i = targetIndex; i < enemies.length - 1; i++) {
                                if (enemies[i + 1] != null && !enemies[i + 1].isDead()) {
                                    targetIndex = i + 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 2;
                            targetSelectActive = false;
                            break;
                        }
                    }
                    break;
                }
                case 4: {// 目标选择（对队员技能）
                    switch (action) {
                        case 1:
                        case 131072: {
                            SkillInfo skill = party[activeIndex].stats.skillAt(skillIndex);
                            if (party[activeIndex].getQi() >= skill.cost) {
                                showMessage(skill.name, true);
                                commandMenuOpen = false;
                                targetSelectActive = false;
                                party[activeIndex].setSkill(skill);
                                party[activeIndex].startSkill(skill.name);
                                int remainingQi = party[activeIndex].getQi() - skill.cost;
                                party[activeIndex].setQi(remainingQi);
                                if (skill.singleTarget) {
                                    // A single-target skill adds the ally chosen by the
                                    // ally-target cursor; a group skill adds every living member,
                                    // including the caster.
                                    party[activeIndex].addTarget(party[activeFighterId]);
                                } else {
                                    for (int i = 0; i < party.length; i++) {
                                        if (party[i] != null && !party[i].isDead()) {
                                            party[activeIndex].addTarget(party[i]);
                                        }
                                    }
                                }
                            } else {
                                showMessage("\u7cbe\u6c14\u503c\u4e0d\u591f", false);
                                menuState = 2;
                                targetSelectActive = false;
                            }
                            break;
                        }
                        case 2: {// 上
                            // Moves within partyOrder positions. From position 2 with partyOrder
                            // {1,0,2}, it checks position 1 (member 0) and then position 0 (member
                            // 1), and takes the first living one. partyOrderIndex moves back by
                            // exactly one, even when the nearest living member was found further
                            // away.
                            for (int i = 0; i < partyOrderIndex; i++) {
                                if (party[partyOrder[partyOrderIndex - (i + 1)]] != null && !party[partyOrder[partyOrderIndex - (i + 1)]].isDead()) {
                                    activeFighterId = partyOrder[partyOrderIndex - (i + 1)];
                                    partyOrderIndex--;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {// 下
                            // Moves forward within partyOrder positions, up to party.length - 1,
                            // to the next living member. partyOrderIndex likewise moves forward by
                            // exactly one.
                            for (int i = partyOrderIndex; i < party.length - 1; i++) {
                                if (party[partyOrder[i + 1]] != null && !party[partyOrder[i + 1]].isDead()) {
                                    activeFighterId = partyOrder[i + 1];
                                    partyOrderIndex++;
                                    break;
                                }
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 2;
                            targetSelectActive = false;
                            break;
                        }
                    }
                    break;
                }
                case 5: {// 术术菜单
                    switch (action) {
                        case 1:
                        case 131072: {
                            // Magic reads stats.extraSkills[magicIndex] and follows the same
                            // enemy/ally split as skills, using states 6 and 7.
                            if (party[activeIndex].stats.extraSkills[magicIndex].damaging) {
                                // 目标为敌人
                                menuState = 6;
                                targetSelectActive = true;
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && !enemies[i].isDead()) {
                                        targetIndex = i;
                                        break;
                                    }
                                }
                                if (party[activeIndex].stats.extraSkills[magicIndex].singleTarget) {
                                    multiTarget = false;
                                } else {
                                    multiTarget = true;
                                }
                            } else {
                                // 目标为队员
                                menuState = 7;
                                targetSelectActive = true;
                                for (int i = 0; i < party.length; i++) {
                                    if (party[i] != null && !party[i].isDead()) {
                                        for (int j = 0; j < partyOrder.length; j++) {
                                            if (partyOrder[j] == i) {
                                                partyOrderIndex = j;
                                                activeFighterId = partyOrder[partyOrderIndex];
                                            }
                                        }
                                        break;
                                    }
                                }
                                if (party[activeIndex].stats.extraSkills[magicIndex].singleTarget) {
                                    multiTarget = false;
                                } else {
                                    multiTarget = true;
                                }
                            }
                            break;
                        }
                        case 2: {// 上
                            if (magicIndex > 0) {
                                --magicIndex;
                                scrollOffset = 0;
                            }
                            break;
                        }
                        case 4: {// 下
                            if (magicIndex < party[activeIndex].stats.extraSkills.length - 1) {
                                ++magicIndex;
                                scrollOffset = 0;
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 0;
                            targetSelectActive = false;
                            break;
                        }
                    }
                    break;
                }
                case 6: {// 目标选择（对敌术术）
                    switch (action) {
                        case 1:
                        case 131072: {
                            // The menu closes before the soul check and reopens on state 5 if the
                            // check fails. A successful cast resets magicIndex to 0, so the next
                            // magic menu starts at the top.
                            commandMenuOpen = false;
                            targetSelectActive = false;
                            SkillInfo soulSkill = party[activeIndex].stats.extraSkills[magicIndex];
                            if (party[activeIndex].getSoul() >= soulSkill.cost) {
                                showMessage(soulSkill.name, true);
                                party[activeIndex].setSkill(soulSkill);
                                party[activeIndex].startSkill(soulSkill.name);
                                magicIndex = 0;
                                // Magic is paid from soul, not Qi: soul 12 with cost 5 leaves 7.
                                int remainingSoul = party[activeIndex].getSoul() - soulSkill.cost;
                                party[activeIndex].setSoul(remainingSoul);
                                if (soulSkill.singleTarget) {
                                    party[activeIndex].addTarget(enemies[targetIndex]);
                                    if (soulSkill.range == 1) {
                                        party[activeIndex].setX(enemies[targetIndex].getX() + 40 + party[activeIndex].strikeOffsetX);
                                        party[activeIndex].setY(enemies[targetIndex].getY() - 10 + party[activeIndex].strikeOffsetY);
                                    }
                                } else {
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (enemies[i] != null && !enemies[i].isDead()) {
                                            party[activeIndex].addTarget(enemies[i]);
                                        }
                                    }
                                }
                            } else {
                                showMessage("\u9b42\u503c\u4e0d\u591f", false);
                                menuState = 5;
                                targetSelectActive = false;
                                commandMenuOpen = true;
                            }
                            break;
                        }
                        case 2: {// 上
                            for (int i = 0; i < targetIndex; i++) {
                                if (enemies[targetIndex - (i + 1)] != null && !enemies[targetIndex - (i + 1)].isDead()) {
                                    targetIndex -= i + 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {// 下
                            for (int i = targetIndex; i < enemies.length - 1; i++) {
                                if (enemies[i + 1] != null && !enemies[i + 1].isDead()) {
                                    targetIndex = i + 1;
                                    break;
                                }
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 5;
                            targetSelectActive = false;
                            break;
                        }
                    }
                    break;
                }
                case 7: {// 目标选择（对队员术术）
                    switch (action) {
                        case 1:
                        case 131072: {
                            commandMenuOpen = false;
                            targetSelectActive = false;
                            SkillInfo soulSkill = party[activeIndex].stats.extraSkills[magicIndex];
                            if (party[activeIndex].getSoul() >= soulSkill.cost) {
                                showMessage(soulSkill.name, true);
                                party[activeIndex].setSkill(soulSkill);
                                party[activeIndex].startSkill(soulSkill.name);
                                magicIndex = 0;
                                int remainingSoul = party[activeIndex].getSoul() - soulSkill.cost;
                                party[activeIndex].setSoul(remainingSoul);
                                if (soulSkill.singleTarget) {
                                    party[activeIndex].addTarget(party[activeFighterId]);
                                } else {
                                    for (int i = 0; i < party.length; i++) {
                                        if (party[i] != null && !party[i].isDead()) {
                                            party[activeIndex].addTarget(party[i]);
                                        }
                                    }
                                }
                            } else {
                                showMessage("\u9b42\u503c\u4e0d\u591f", false);
                                commandMenuOpen = true;
                                menuState = 5;
                                targetSelectActive = false;
                            }
                            break;
                        }
                        case 2: {// 上
                            for (int i = 0; i < partyOrderIndex; i++) {
                                if (party[partyOrder[partyOrderIndex - (i + 1)]] != null && !party[partyOrder[partyOrderIndex - (i + 1)]].isDead()) {
                                    activeFighterId = partyOrder[partyOrderIndex - (i + 1)];
                                    partyOrderIndex--;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {// 下
                            for (int i = partyOrderIndex; i < party.length - 1; i++) {
                                if (party[partyOrder[i + 1]] != null && !party[partyOrder[i + 1]].isDead()) {
                                    activeFighterId = partyOrder[i + 1];
                                    partyOrderIndex++;
                                    break;
                                }
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 5;
                            targetSelectActive = false;
                            break;
                        }
                    }
                    break;
                }
                case 8: {// 物品菜单
                    switch (action) {
                        case 1:
                        case 131072: {
                            // Nothing happens with an empty bag. getMinDamage() selects the mode:
                            // 1 means one target, 5 means the whole party, and any other value
                            // leaves the menu unchanged.
                            if (player.getItemBag().getCategory(0).size() > 0) {
                                reviveSelecting = false;
                                if (((Item) player.getItemBag().getCategory(0).elementAt(itemIndex)).getMinDamage() == 1) {
                                    // 单体物品
                                    multiTarget = false;
                                    // An item whose name equals the hard-coded string starts
                                    // target selection among dead members, beginning with the
                                    // first dead one by party index. If nobody is dead, a message
                                    // shows and the menu stays on the item list.
                                    if (((Item) player.getItemBag().getCategory(0).elementAt(itemIndex)).getName().equals("\u590d\u6d3b")) {
                                        // 复活物品
                                        for (int i = 0; i < party.length; i++) {
                                            if (party[i] != null && party[i].isDead()) {
                                                for (int j = 0; j < partyOrder.length; j++) {
                                                    if (partyOrder[j] == i) {
                                                        partyOrderIndex = j;
                                                        activeFighterId = partyOrder[partyOrderIndex];
                                                        reviveSelecting = true;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        if (reviveSelecting) {
                                            menuState = 9;
                                            targetSelectActive = true;
                                        } else {
                                            showMessage("\u6ca1\u6709\u6b7b\u4ea1\u7684\u4eba\u7269", false);
                                        }
                                    } else {
                                        // Any other single-target item starts on the first living
                                        // member, located in partyOrder as in skill targeting.
                                        menuState = 9;
                                        targetSelectActive = true;
                                        for (int i = 0; i < party.length; i++) {
                                            if (party[i] != null && !party[i].isDead()) {
                                                for (int j = 0; j < partyOrder.length; j++) {
                                                    if (partyOrder[j] == i) {
                                                        partyOrderIndex = j;
                                                        activeFighterId = partyOrder[partyOrderIndex];
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } else if (((Item) player.getItemBag().getCategory(0).elementAt(itemIndex)).getMinDamage() == 5) {
                                    // 全体物品
                                    menuState = 9;
                                    targetSelectActive = true;
                                    multiTarget = true;
                                }
                            }
                            break;
                        }
                        case 2: {// 上
                            if (itemIndex > 0) {
                                --itemIndex;
                                scrollOffset = 0;
                            }
                            break;
                        }
                        case 4: {// 下
                            if (itemIndex < player.getItemBag().getCategory(0).size() - 1) {
                                ++itemIndex;
                                scrollOffset = 0;
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 0;
                            targetSelectActive = false;
                            break;
                        }
                    }
                    break;
                }
                case 9: {// 目标选择（物品使用）
                    switch (action) {
                        case 1:
                        case 131072: {
                            // Revival resets the target to state 0, the stand animation and alive,
                            // with half of max HP (integer division, so max 501 gives 250) and Qi
                            // 0. actionInProgress is cleared as well.
                            if (reviveSelecting) {
                                party[activeFighterId].state = 0;
                                party[activeFighterId].playAnimation("stand");
                                party[activeFighterId].dead = false;
                                party[activeFighterId].setHp(party[activeFighterId].getMaxHp() / 2);
                                party[activeFighterId].setQi(0);
                                reviveSelecting = false;
                                actionInProgress = false;
                                Item revivalItem = (Item) player.getItemBag().getCategory(0).elementAt(itemIndex);
                                revivalItem.placeInSlot(player, activeFighterId);
                            } else {
                                // placeInSlot receives the player and the chosen member index. A
                                // party-wide item applies the chosen member's stats.itemValue to
                                // every living member.
                                Item usedItem = (Item) player.getItemBag().getCategory(0).elementAt(itemIndex);
                                usedItem.placeInSlot(player, activeFighterId);
                                if (usedItem.getMinDamage() == 1) {
                                    party[activeFighterId].applyItem(party[activeFighterId].stats.itemValue);
                                } else if (usedItem.getMinDamage() == 5) {
                                    for (int i = 0; i < party.length; i++) {
                                        if (party[i] != null && !party[i].isDead()) {
                                            party[i].applyItem(party[activeFighterId].stats.itemValue);
                                        }
                                    }
                                }
                            }
                            // The turn that ends belongs to the acting member (activeIndex), not
                            // the item's target; itemIndex also returns to the top of the list.
                            party[activeIndex].counter = 0;
                            itemIndex = 0;
                            targetSelectActive = false;
                            party[activeIndex].setActing(false);
                            commandMenuOpen = false;
                            break;
                        }
                        case 2: {// 上
                            // During revival the cursor steps only between dead members; otherwise
                            // only between living ones, using the same partyOrder walk as ally
                            // targeting.
                            if (reviveSelecting) {
                                for (int i = 0; i < partyOrderIndex; i++) {
                                    if (party[partyOrder[partyOrderIndex - (i + 1)]] != null && party[partyOrder[partyOrderIndex - (i + 1)]].isDead()) {
                                        activeFighterId = partyOrder[partyOrderIndex - (i + 1)];
                                        partyOrderIndex--;
                                        break;
                                    }
                                }
                            } else {
                                for (int i = 0; i < partyOrderIndex; i++) {
                                    if (party[partyOrder[partyOrderIndex - (i + 1)]] != null && !party[partyOrder[partyOrderIndex - (i + 1)]].isDead()) {
                                        activeFighterId = partyOrder[partyOrderIndex - (i + 1)];
                                        partyOrderIndex--;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 4: {// 下
                            if (reviveSelecting) {
                                for (int i = partyOrderIndex; i < party.length - 1; i++) {
                                    if (party[partyOrder[i + 1]] != null && party[partyOrder[i + 1]].isDead()) {
                                        activeFighterId = partyOrder[i + 1];
                                        partyOrderIndex++;
                                        break;
                                    }
                                }
                            } else {
                                for (int i = partyOrderIndex; i < party.length - 1; i++) {
                                    if (party[partyOrder[i + 1]] != null && !party[partyOrder[i + 1]].isDead()) {
                                        activeFighterId = partyOrder[i + 1];
                                        partyOrderIndex++;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 8;
                            targetSelectActive = false;
                            reviveSelecting = false;
                            break;
                        }
                    }
                    break;
                }
                case 10: { // 商店菜单
                    switch (action) {
                        case 1:
                        case 131072: {
                            // The confirmation box opens only after any current message has
                            // expired, so the result of a previous purchase must finish showing
                            // first.
                            if (messageTimer.getRemaining() <= 0L) {
                                menuState = 13;
                            }
                            break;
                        }
                        case 2: {// 上
                            if (shopIndex > 0) {
                                --shopIndex;
                            }
                            break;
                        }
                        case 4: {// 下
                            if (shopIndex < shopItems.size() - 1) {
                                ++shopIndex;
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 0;
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    switch (action) {
                        case 1:
                        case 131072: {
                            // At buyQuantity 0 the price is checked against gold and deducted, and
                            // the shop Item is added to the bag. Either way the box closes, a
                            // message shows and the choice resets to 0.
                            if (buyQuantity == 0) {
                                Item shopItem = (Item) shopItems.elementAt(shopIndex);
                                if (shopItem.getPrice() <= player.getGold()) {
                                    player.setGold(player.getGold() - shopItem.getPrice());
                                    player.getItemBag().addItem(shopItem);
                                    showMessage("\u6210\u529f\u8d2d\u4e70", false);
                                    menuState = 10;
                                    buyQuantity = 0;
                                } else {
                                    showMessage("\u91d1\u94b1\u4e0d\u8db3", false);
                                    menuState = 10;
                                    buyQuantity = 0;
                                }
                            } else {
                                menuState = 10;
                                buyQuantity = 0;
                            }
                            break;
                        }
                        case 2: {
                            if (buyQuantity > 0) {
                                --buyQuantity;
                            }
                            break;
                        }
                        case 4: {
                            if (buyQuantity <= 0) {
                                ++buyQuantity;
                            }
                            break;
                        }
                        case 262144: {
                            menuState = 10;
                            buyQuantity = 0;
                            break;
                        }
                    }
                    break;
                }
            }
        } else if (menuState == 11 && (action == 1 || action == 131072)) {
            // During stages 3 and 4 a confirm press advances to the next member, and then to the
            // next stage after the last member. In the other stages it advances the stage
            // directly.
            if (resultStage == 4 || resultStage == 3) {
                if (resultIndex < party.length - 1) {
                    ++resultIndex;
                    resultTimer.setDuration(1000L);
                    resultTimer.start();
                    resultTimer.pause();
                } else {
                    ++resultStage;
                    resultIndex = 0;
                }
            } else {
                ++resultStage;
            }
        }
        // Key code 32 is checked after all menu handling, whether or not the menu is open, and
        // resumes both the fight and the music.
        if (keyCode == 32 && paused) {
            paused = false;
            MusicPlayer.play();
        }
    }

    /**
     * Target selection state is exposed through these getters, read by code outside this scene.
     */
    public final boolean getTargetSelectActive() {
        return targetSelectActive;
    }

    public final int getTargetIndex() {
        return targetIndex;
    }

    public final int getAllyTargetIndex() {
        return activeFighterId;
    }

    /**
     * Every non-empty condition, after trimming, must pass; an empty array passes. eventMarked(n)
     * needs variable eventN to be non-zero, and !eventMarked(n) needs it to be anything but 1. The
     * three fee conditions compare FeeSentStore.getCached() with 0, STATE_SENT or STATE_FAILED.
     * Any other condition fails. The trimmed strings are written back into the array.
     */
    private boolean checkConditions(String[] conditions) {
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = conditions[i].trim();
            if (conditions[i].length() > 0) {
                if (conditions[i].startsWith("eventMarked")) {
                    if (scriptVars.evaluate("event" + cn.com.cyrotor.twof.system.Share.conditionArgumentsOf(conditions[i])[0]) == 0L) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!eventMarked")) {
                    if (scriptVars.evaluate("event" + cn.com.cyrotor.twof.system.Share.conditionArgumentsOf(conditions[i])[0]) == 1L) {
                        return false;
                    }
                } else if (conditions[i].equals("fee==valid")) {
                    if (FeeSentStore.getCached() != 0) {
                        return false;
                    }
                } else if (conditions[i].equals("fee==denied")) {
                    if (FeeSentStore.getCached() != FeeSentStore.STATE_SENT) {
                        return false;
                    }
                } else if (conditions[i].equals("fee==cracked")) {
                    if (FeeSentStore.getCached() != FeeSentStore.STATE_FAILED) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Expects five '$'-separated fields: id, label, amount, success script and failure script.
     * "a$b$3$s1$s2" sends amount 3. Fewer fields throw ArrayIndexOutOfBoundsException, and a
     * non-numeric amount throws NumberFormatException. State 14 shows the pending box until
     * onFinish or onError resets it.
     */
    private void requestFee(String feeData) {
        String[] parts = StringUtil.split(feeData, "$");
        this.feeId = parts[0];
        this.feeLabel = parts[1];
        this.feeAmount = Integer.parseInt(parts[2]);
        this.feeSuccessScript = parts[3];
        this.feeFailScript = parts[4];
        menuState = 14;
        FeeSentStore.sendFeeAsync(this.feeAmount, this);
    }

    /**
     * Runs the failure script, then either closes the menu after a party wipe or returns to the
     * command list.
     */
    public final void onError() {
        feeResultTimer = new CountdownTimer(3000L);
        feeResultTimer.start();
        feeResultTimer.pause();
        feeResultPending = false;
        execute(feeFailScript, null);
        if (returnToMainMenu) {
            commandMenuOpen = false;
        } else {
            menuState = 0;
        }
    }

    /**
     * Runs the success script and returns to the command list. Both callbacks clear
     * feeResultPending, which lets onPause pause the fight again.
     */
    public final void onFinish() {
        feeResultTimer = new CountdownTimer(3000L);
        feeResultTimer.start();
        feeResultTimer.pause();
        execute(feeSuccessScript, null);
        menuState = 0;
        feeResultPending = false;
    }

    /**
     * Music resumes only when the fight is not paused; the game loop restarts either way.
     */
    public final void onShow() {
        if (paused) {
            MusicPlayer.stop();
        } else {
            MusicPlayer.play();
        }
        gameCanvas.startLoop();
    }

    public final void onHide() {
        gameCanvas.stopLoop();
    }

    public final void onResume() {
    }

    /**
     * The fight pauses unless a fee request is pending, so a pending fee keeps paused false. Music
     * stops in both cases.
     */
    public final void onPause() {
        if (menuState != 14 && !feeResultPending) {
            paused = true;
        } else {
            paused = false;
        }
        MusicPlayer.stop();
        messageTimer.resume();
    }

    /**
     * Strips one trailing ';', splits the script into commands and handles each in order. Commands
     * between script.openScriptList and script.closeScriptList are queued for onTick. Every other
     * command runs at once if checkConditions passes. Commands are dispatched by prefix
     * (dialogBox, script, game, system, player, midi) and then by name; unknown names do nothing.
     */
    public final void execute(String script, Object param) {
        if (script != null) {
            String trimmed = script.trim();
            if (trimmed.length() > 0) {
                if (trimmed.endsWith(";")) {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                }
                String[] commands = cn.com.cyrotor.twof.system.Share.splitList(trimmed);
                for (int i = 0; i < commands.length; i++) {
                    boolean bracketSeen = false;
                    commands[i] = commands[i].trim();
                    String funcName = cn.com.cyrotor.twof.system.Share.extractName(commands[i]);
                    // The open marker is itself run through the normal path below. The close
                    // marker clears both flags and is not run.
                    if (commands[i].startsWith("script")) {
                        if (funcName.equals("openScriptList")) {
                            scriptListOpen = true;
                            scriptListPending = true;
                            bracketSeen = true;
                        } else if (funcName.equals("closeScriptList")) {
                            scriptListOpen = false;
                            scriptListPending = false;
                            continue;
                        }
                    }
                    // While a list is open, commands are queued with this call's param. If the
                    // open marker's conditions failed, scriptListPending stays true and the
                    // following commands are dropped until the close marker.
                    if (scriptListOpen && !bracketSeen) {
                        if (!scriptListPending) {
                            System.out.println("<< " + commands[i]);
                            scriptQueue.addElement(new Object[]{commands[i], param});
                        }
                    } else {
                        String[] args = cn.com.cyrotor.twof.system.Share.parseParams(commands[i]);
                        System.out.println(commands[i]);
                        if (checkConditions(cn.com.cyrotor.twof.system.Share.conditionsOf(commands[i]))) {
                            // Opening the dialog makes onTick stop draining the queue until the
                            // player pages past the end of the text.
                            if (commands[i].startsWith("dialogBox")) {
                                if (funcName.equals("setText")) {
                                    dialogOpen = true;
                                    dialogText = args[0];
                                }
                            } else if (commands[i].startsWith("script")) {
                                // script.load caches a StringTable under its name. script.include
                                // runs the entry at the evaluated index from the cache, or else
                                // loads that one entry from the file; the included script runs
                                // with the same param.
                                if (funcName.equals("load")) {
                                    try {
                                        scriptFiles.put(args[0], new StringTable("/str/" + args[0] + ".str"));
                                    } catch (Throwable ioEx) {
                                        gameCanvas.reportError(ioEx, "RolePlayingCanvas.parse(script,host)");
                                    }
                                } else if (funcName.equals("include")) {
                                    try {
                                        Object cached = scriptFiles.get(args[0]);
                                        if (cached == null) {
                                            execute(StringTable.loadAt("/str/" + args[0] + ".str", (int) scriptVars.evaluate(args[1])), param);
                                        } else {
                                            execute(((StringTable) cached).get((int) scriptVars.evaluate(args[1])), param);
                                        }
                                    } catch (IOException ioEx) {
                                        gameCanvas.reportError(ioEx, "RolePlayingCanvas.parse(script,host)");
                                    }
                                } else if (funcName.equals("openScriptList")) {
                                    scriptListPending = false;
                                }
                            } else if (commands[i].startsWith("game")) {
                                // Events are stored as expression variables named "event" plus the
                                // argument, which eventMarked and !eventMarked in checkConditions
                                // read back.
                                if (funcName.equals("markEvent")) {
                                    scriptVars.evaluate("event" + args[0] + "=1");
                                } else if (funcName.equals("unmarkEvent")) {
                                    scriptVars.evaluate("event" + args[0] + "=0");
                                } else if (funcName.equals("activateStunt")) {
                                    // Puts every living enemy into state 9 with its dead
                                    // animation, restarted from frame 1, and sets each enemy as
                                    // its sprite's listener. The screen then flashes red.
                                    commandMenuOpen = false;
                                    for (int e = 0; e < enemies.length; e++) {
                                        if (enemies[e] != null && !enemies[e].isDead()) {
                                            enemies[e].setState(9);
                                            enemies[e].playAnimation("dead");
                                            enemies[e].getSprite().setFrame(1);
                                            enemies[e].getSprite().nextFrame();
                                            enemies[e].getSprite().setListener(enemies[e]);
                                        }
                                        startFlash(200, 5, 0x00FF0000);
                                    }
                                } else {
                                    // Restores every present member to alive and standing with
                                    // full HP, Qi and soul, and closes the command menu.
                                    if (funcName.equals("allLive")) {
                                        for (int e = 0; e < party.length; e++) {
                                            if (party[e] != null) {
                                                party[e].state = 0;
                                                party[e].playAnimation("stand");
                                                party[e].dead = false;
                                                party[e].setHp(party[e].getMaxHp());
                                                party[e].setQi(party[e].getMaxQi());
                                                party[e].setSoul(party[e].getMaxSoul());
                                            }
                                            commandMenuOpen = false;
                                        }
                                    } else if (funcName.equals("returnToMainMenu")) {
                                        MusicPlayer.stop();
                                        MusicPlayer.load(null);
                                        gameCanvas.setScene(new cn.com.cyrotor.twof.system.SceneCanvas(3));
                                    }
                                }
                            } else if (commands[i].startsWith("system")) {
                                if (funcName.equals("fee")) {
                                    // The argument is evaluated as an expression and used to pick
                                    // the fee text; markFee and unmarkFee change the flags that
                                    // the reward multiplier and checkConditions read.
                                    requestFee(Share.feeTexts[(int) scriptVars.evaluate(args[0])]);
                                } else if (funcName.equals("markFee")) {
                                    cn.com.cyrotor.twof.system.Share.addFee(Integer.parseInt(args[0]));
                                } else if (funcName.equals("unmarkFee")) {
                                    cn.com.cyrotor.twof.system.Share.removeFee(Integer.parseInt(args[0]));
                                } else if (funcName.equals("showInfoHeight")) {
                                    showMessage(args[0], false);
                                } else if (funcName.equals("showFee")) {
                                    feeInfoShown = true;
                                    feeIndex = Integer.parseInt(args[0]);
                                    // The info text is wrapped like wrapText and shown full screen
                                    // until the player accepts or declines in onKeyDown.
                                    feeInfoLines = new TextPager(args[1] + "", screenWidth - 30, 3200, 5, GameCanvas.smallFont).getPage(1);
                                }
                            } else if (commands[i].startsWith("player")) {
                                if (funcName.equals("addGold")) {
                                    player.addGold(Integer.parseInt(args[0]));
                                }
                            } else if (commands[i].startsWith("midi")) {
                                // Replaces the current track with /mid/<name>.mid, using the
                                // evaluated second argument as the loop count.
                                if (funcName.equals("play")) {
                                    MusicPlayer.stop();
                                    MusicPlayer.load(null);
                                    MusicPlayer.setLoopCount((int) scriptVars.evaluate(args[1]));
                                    MusicPlayer.load("/mid/" + args[0] + ".mid");
                                    MusicPlayer.play();
                                } else if (funcName.equals("stop")) {
                                    MusicPlayer.stop();
                                    MusicPlayer.load(null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
