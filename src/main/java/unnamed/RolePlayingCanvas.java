/*
 * Runs the map part of the game: it loads an area in numbered steps, moves the hero from held key
 * bits or from script targets each tick, paints the tile layers through an off-screen buffer with
 * effect, dialog and menu overlays on top, runs the text statements found in map sprite names and
 * NPC events, and writes or reads a save slot in two record stores. Loading goes through onEnter,
 * then loadStep for every index below getLoadStepCount; the last step resets the script and camera
 * state. Each tick, updateHeroMovement first walks movingTarget toward targetX and targetY or
 * drains pendingScripts, and only then may the keys move the hero. A fade started by fadeMap(true)
 * ends in onAnimationEnd, which either hands the party to a fight scene when handingOff is set or
 * releases the area and re-enters this same object under the names that changeArea stored. Saving
 * is spread over ticks through saveState, and loadGame must read fields in exactly the order the
 * save writes them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import cn.com.cyrotor.twof.system.MusicPlayer;
import cn.com.cyrotor.twof.system.FramePainter;
import cn.com.cyrotor.twof.system.SceneCanvas;
import cn.com.cyrotor.twof.system.ScrollRoller;
import cn.com.cyrotor.twof.system.Share;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏场景（RolePlayingCanvas），继承自Scene，实现了多个接口。
 * 负责处理地图渲染、角色移动、NPC交互、菜单、剧情脚本以及存档与读档。
 */
public final class RolePlayingCanvas extends Scene
        implements AnimationListener, Transformer, ScriptHandler, ImageDrawer {

    // 背景缓冲图像
    private Image backBuffer;
    /**
     * Drawing target for backBuffer. releaseImages drops both the buffer and this target, and the
     * last load step creates them again, so paint relies on loading having finished.
     */
    private Graphics backBufferGraphics;

    // 飞行状态标记
    public static boolean flying;

    // 各类图像资源数组
    private Image[] fightUiImages;
    /**
     * Tile images of the current tile set, indexed by entry in /bin/<tileSetName>.bin. onEnter
     * sizes the array, GameMap.setImages and drawTiles share it, and entries stay null for tiles
     * that loadStep chose not to load.
     */
    private Image[] mapImages;
    /**
     * Shared sprite images for the hero, NPCs, chasers and chests, indexed by entry in
     * /bin/renwu.bin. drawImage swaps entry 37 for entry avatar whenever it is asked to draw.
     */
    private Image[] renwuImages;
    /**
     * Indexed by entry in /bin/portrait.bin and handed to the dialog box each time it draws. Only
     * entries that one of the portrait animations uses are loaded.
     */
    public Image[] portraitImages;

    // 动画数据
    private AnimationData uiMenuAnim;
    private AnimationData qmfAnim;
    /**
     * Slot 0 is the player portrait set that showPlayerPortrait and showdialogBox with owner -1
     * read from. Slots 1 and 2 come from two fixed npc portrait files and are used here only to
     * decide which portrait entries to load.
     */
    public AnimationData[] portraitAnims = new AnimationData[3];
    private AnimationData mapAnim;
    private AnimationData monsterAnim;
    private AnimationData chestAnim;
    /**
     * Set only by game.setOpenChest in this class, and kept in the data record as its last
     * boolean.
     */
    public boolean chestOpenEnabled;
    /**
     * Set by enemyer.setdisappear and stored as the second-to-last boolean of the data record.
     */
    public boolean disappear;
    /**
     * Raised by game.fightdialog and read through isFightDialogShown.
     */
    private boolean fightDialogShown;
    /**
     * Used while loading to pick the renwu entries that the emote frames need.
     */
    public AnimationData emoteAnim;

    // NPC相关数据
    private AnimationData[] npcAnims;
    private AnimationData[] npcPortraitAnims;
    /**
     * Talk regions parsed from each NPC's config. loadNpcResource fills this together with
     * npcAnims, npcTalks and, when the config asks for it, npcPortraitAnims, and the
     * element.remove statement clears all four for one index. A non-null npcAnims entry therefore
     * marks an NPC index as loaded.
     */
    private int[][][] npcTalkRegions;
    private String[][] npcTalks;

    // 角色相关
    private PartyMember departedPlayer;
    /**
     * Every NPC built so far, by NPC index. The save walks this whole array, while activeNpcs
     * lists only those placed on the current map.
     */
    private MapSprite[] npcs;
    private Hero hero;

    // 地图与场景元素
    public GameMap map;
    /**
     * RectSprites on layer 2 created by world.addMask. Disabled entries are kept, so a later
     * addMask with the same rectangle turns the old one back on rather than adding a second copy.
     */
    private Vector masks;
    /**
     * Queue of {statement, context} pairs collected between script.openScriptList and
     * closeScriptList. updateHeroMovement drains it once the list is closed, and while it holds
     * anything both key input and free walking are refused.
     */
    private Vector pendingScripts;
    /**
     * NPCs on the current map, in the order they were added. The action key offers the press to
     * them in this order, and the save stores their NPC indices in the same order.
     */
    private Vector activeNpcs;
    /**
     * Chasers created by element.changeToEnemyer. releaseResources empties this list when the area
     * is left.
     */
    private Vector chasers;
    /**
     * Chests created by element.changeToChest. Their open method is called each tick of normal
     * play and again on every action-key press that no NPC consumed.
     */
    private Vector chests;
    /**
     * StringTables loaded by script.load, keyed by the file name given. script.include reads from
     * here first and falls back to loading a single entry from the file.
     */
    private Hashtable scriptTables;

    // 地图配置
    private String mapName;
    /**
     * Names the /ant animation of map objects. For indoor, village, holyCity and square a _night
     * variant is loaded instead when dayTime is false.
     */
    private String sceneryName;
    /**
     * Names the /bin pack that holds the tile images of the area.
     */
    private String tileSetName;
    /**
     * Spawn point for a fresh area load, set by changeArea. A loaded save overrides the hero
     * position instead.
     */
    private int startX;
    private int startY;
    /**
     * Facing applied after a fresh area load. A value of -1 leaves the hero's facing as it was.
     */
    private int startDirection;
    /**
     * Set by world.change so that releaseResources empties activeNpcs before the next area.
     * Without it the NPC list would carry over.
     */
    private boolean npcListDirty;
    /**
     * Guide target from guide.setTarget, with -1 meaning none. It is reset on each new area and
     * kept in the save.
     */
    private int guideX;
    private int guideY;
    /**
     * Text from guide.setText. A blank argument is stored as null, and the save writes it behind a
     * presence flag.
     */
    private String guideText;
    /**
     * Message that paint shows until infoTimer runs out; paint clears it at that point.
     */
    private String infoText;
    /**
     * Set from the third argument of system.showInfoHeight and zeroed by showInfo and by levelup.
     */
    private int infoHeight;

    // 状态标记
    private boolean ignoreElement;

    // 计时器
    private CountdownTimer distortTimer;
    /**
     * While this timer has time left, updateHeroMovement does nothing. That holds both scripted
     * moves and the script queue. script.wait and levelup set it.
     */
    private CountdownTimer waitTimer;
    private CountdownTimer infoTimer;  // 信息显示计时器
    /**
     * Window for a double press. onKeyUp restarts it on every release.
     */
    private CountdownTimer keyTimer;
    private CountdownTimer splashTimer;  // 闪屏计时器

    // 核心引用
    private GameCanvas display;
    /**
     * Variable store for scripts. Every statement argument goes through evaluate, player.x and
     * player.y are refreshed before each script, and every named value is written to the save.
     */
    public ExpressionParser variables;
    /**
     * One int per NPC index, saved and loaded as a block with no count. changeToChest reads the
     * entry for its chest index and skips the chest when that entry is 1.
     */
    public int[] npcStates;

    // 状态标记
    public boolean gambleWon;

    /**
     * Set by onPause unless a menu dialog is up. While set, onTick returns at once, and key code
     * 32 clears it and restarts the loop.
     */
    public boolean paused;
    /**
     * While set, paint draws plotImage over the whole screen, the next key press only dismisses
     * it, and updateHeroMovement is held.
     */
    private boolean plotImageShown;
    private Image plotImage;  // 剧情图片
    /**
     * Saved and loaded with the rest of the flags. time.start and time.pause toggle timePaused.
     */
    private boolean timeEnabled;
    /**
     * Set by world.setBirdEnabled and carried in the save.
     */
    private boolean birdEnabled;
    /**
     * Lets the fly key start a flight. world.setFlyPlayer false also lands a flying hero when
     * layer 1 leaves room.
     */
    private boolean flyEnabled;
    /**
     * When set, tiles are decoded in grayscale during loading, so a change made by game.gray shows
     * only from the next load.
     */
    private boolean grayMode;
    /**
     * False selects the night animation for the four named sceneries. It is saved and read back
     * before the animation is chosen.
     */
    private boolean dayTime;
    private boolean timePaused;
    /**
     * Set when the first full load finishes. Later loads then skip building the shared animations,
     * the menu, the hero, the default member's config and the back buffer.
     */
    private boolean initialized;
    /**
     * True while the scene is leaving for a fight or gamble scene and during the reload on return.
     * While it is set, keys are ignored, onEnter keeps the area, loadStep reloads only released
     * images, and onAnimationEnd switches scenes instead of reloading.
     */
    public boolean handingOff;
    /**
     * Third argument of player.moveTo and runTo. When true, the hero's scripted moves pass false
     * as the last flag of moveCharacter.
     */
    private boolean ignoreCollision;
    /**
     * True between openScriptList and closeScriptList. Statements are queued meanwhile, and
     * updateHeroMovement does not drain the queue.
     */
    private boolean scriptListOpen;
    /**
     * Stays true after openScriptList when that statement's own conditions fail. The statements up
     * to closeScriptList are then dropped rather than queued.
     */
    private boolean scriptListSkip;
    /**
     * Plays the piantou area. paint draws a skip label, and key code 262144 leaves for
     * SceneCanvas(3).
     */
    private boolean introMode;

    // 战斗脚本参数
    public String[] fightArgs;

    // 按键方向标记
    private int keyState;
    /**
     * keyState holds held-direction bits: 2 up, 4 down, 8 left and 16 right, as the action mapping
     * in onTick shows. This field keeps the bits that were held just before the last release; a
     * new press that rebuilds the same bits while keyTimer runs counts as a double press.
     */
    private int lastKeyState;

    // 扭曲效果相关
    private int bufferWidth;
    /**
     * Phase passed to GameCanvas.drawWave. Each painted frame adds 3 to it while a distortion
     * runs.
     */
    private long waveTime;
    /**
     * Wave strength from 0 to 10. Mode 1 counts it down from 10 and ends the effect at 0, while
     * mode 2 counts it up from 0 and holds at 10.
     */
    private int distortLevel;
    /**
     * 0 means no distortion, 1 means weaken and 2 means enhance, as set by world.distort. Any
     * nonzero value blocks key input and free walking.
     */
    private int distortMode;

    // 脚本控制的移动者和目标
    private Mover movingTarget;
    /**
     * Scripted destination of movingTarget, with -1 meaning none. X is reached first, then Y, and
     * either one being set blocks key input and the script queue.
     */
    private int targetX;
    /**
     * Y half of the scripted destination. It may stay set after X is cleared, and then the next
     * ticks finish the vertical leg.
     */
    private int targetY;
    /**
     * Step per tick for script-driven NPC moves. The hero uses walk or fly speed instead.
     */
    private int targetSpeed;

    // 相机跟随
    private Mover cameraTarget;
    /**
     * World point the camera centres on. getCameraX and getCameraY turn it into the top-left
     * corner of the view.
     */
    private int focusX;
    private int focusY;
    /**
     * Follow slack of an eighth of each screen side. The focus never lags its target by more than
     * this on either axis; on a 240 by 320 screen that is 30 by 40.
     */
    private int cameraMarginX;
    private int cameraMarginY;
    /**
     * Destination of camera.moveTo, with -1 meaning idle. While it is set, the focus glides there
     * and the script queue waits.
     */
    private int cameraDestX;
    private int cameraDestY;
    /**
     * Largest step per tick on the longer axis of a camera.moveTo glide.
     */
    private int cameraSpeed;

    /**
     * Shared item store. Its categories 0 to 3 are saved and loaded in the order 0, 2, 1, 3.
     */
    private Inventory inventory;

    // 金钱
    private int gold;

    // 黑边相关
    private int marginMaxHeight;
    /**
     * Current height of the top and bottom bars. onTick moves it by Share.marginStep per tick
     * toward marginMaxHeight or 0 according to marginShown, and any height above 0 blocks input.
     */
    private int marginHeight;
    /**
     * Target state of the bars, set through setBlackMargin.
     */
    private boolean marginShown;

    // UI组件
    private FramePainter framePainter;
    /**
     * Draws the progress bar on the loading screen.
     */
    private ScrollRoller scrollRoller;
    /**
     * The pause menu, trade screen and dialogs. While it shows, onTick skips walking and the
     * camera, and paint stops redrawing the map buffer.
     */
    private GameMenu menu;

    // 对话框
    public ScrollText dialogBox;  // 对话框

    // 玩家数据
    public Vector players;  // 玩家数据

    // 屏幕尺寸
    public int screenWidth;  // 屏幕宽度
    public int screenHeight;  // 屏幕高度

    /**
     * Screen centre from the display. getCameraX and getCameraY use it to turn focus into a view
     * origin.
     */
    private int centerX;
    private int centerY;

    // 化身ID
    public int avatar = 37;

    /**
     * Steps left before the encounter() condition passes. Fights and fresh area loads reset it to
     * a random value from 80 to 120, and only walking on foot without a scripted target counts it
     * down.
     */
    private int encounterSteps;
    /**
     * Save slot to restore, or null. When set, loadStep calls loadGame and transform skips
     * addToNpc. The last load step clears it, so later area changes load fresh.
     */
    private ScoreRecord saveRecord;
    /**
     * Position recorded by player.move and takeTheStairs. The next moveCharacter or
     * moveCharacterSmooth snaps one axis back to it and then resets both halves to -1.
     */
    private int lockedX;
    private int lockedY;
    /**
     * 0 in normal play, 1 after requestSave, 2 while the records are written. paint shows the
     * saving text in any state other than 0.
     */
    private int saveState;
    /**
     * Slot chosen by requestSave. It picks both the TWOF_TITLE and the TWOF_DATA record store
     * names.
     */
    private int saveSlot;

    // 加载提示
    private String[] tipLines;

    // 震屏相关
    private boolean vibrating;
    /**
     * Shakes done so far. Screen shaking stops once this count passes vibrationTimes, so
     * system.Vibration(n, ms) gives n + 1 shakes.
     */
    private int vibrationCount;
    private CountdownTimer vibrationTimer;
    private int vibrationTimes;
    private int vibrationInterval;

    /**
     * Set by game.setTaskId and stored in the data record.
     */
    private int taskId;
    /**
     * One flag per side quest, sized from Share.sideQuestCount. The save writes them with no
     * count, and getUnlockedIndices reports the entries equal to 1.
     */
    private int[] extensionFlags;

    // 选择分支结果
    public boolean branchResult;

    // 闪屏相关
    private int splashInterval;
    /**
     * splashCount single-frame fills of splashColor are drawn, splashInterval apart, after
     * game.splash starts them; splashIndex counts the fills already drawn.
     */
    private int splashCount;
    private int splashColor;
    private int splashIndex;

    // 电影模式
    private int filmHeight;
    private boolean filmEnabled;
    private int filmCurrent;

    // 计费对话框相关
    private boolean feeDialogShown;
    public boolean feePending;
    /**
     * Fee text index used when the fee screen is confirmed.
     */
    private int feeIndex;
    /**
     * First page of the fee text, wrapped to 30 pixels under the screen width.
     */
    private String[] feeLines;

    private long frameStart;

    /**
     * Name given to the last midi.play that actually started music.
     */
    public String currentMusic;

    /**
     * Builds the shared state but loads no images: timers, empty lists, image arrays sized from
     * the pack entry counts, and per-NPC arrays of Share.npcCount entries. Any throwable is passed
     * to display.reportError, which leaves the object partly built. introMode selects the piantou
     * names; otherwise a new game starts in houshan with the yewai scenery and tile set, and
     * onEnter replaces these names when a save is pending.
     */
    public RolePlayingCanvas(ScoreRecord saveRecord, boolean introMode) {
        try {
            this.saveRecord = saveRecord;
            this.introMode = introMode;
            display = GameCanvas.getInstance();
            scrollRoller = Share.getProgressBar();
            framePainter = Share.getFrameSprite();
            dialogBox = new ScrollText(Share.dialogBackgroundColor, screenWidth - 8, screenHeight >> 2, GameCanvas.smallFont,
                    Share.dialogLineSpacing);
            inventory = new Inventory();
            players = new Vector();
            // A new game starts with one default member whose config the last load step reads.
            // With a save record, loadGame builds the whole party instead.
            if (saveRecord == null) {
                PartyMember member = new PartyMember(this);
                players.addElement(member);
            }
            extensionFlags = new int[Share.sideQuestCount];
            variables = new ExpressionParser();
            // Durations given here are only defaults. The info, wait, splash and vibration timers
            // get new durations from script statements before they are used.
            infoTimer = new CountdownTimer(1000L);
            keyTimer = new CountdownTimer(Share.doubleClickKey);
            distortTimer = new CountdownTimer(Share.twistDelay);
            waitTimer = new CountdownTimer(1000L);
            vibrationTimer = new CountdownTimer(200L);
            splashTimer = new CountdownTimer(1000L);
            masks = new Vector();
            pendingScripts = new Vector();
            activeNpcs = new Vector();
            chasers = new Vector();
            chests = new Vector();
            scriptTables = new Hashtable();
            // Each image array is as long as its pack has entries, so loadStep can map every
            // loading index onto exactly one pack entry.
            fightUiImages = new Image[DataPack.readCount("/bin/fight_ui.bin")];
            renwuImages = new Image[DataPack.readCount("/bin/renwu.bin")];
            portraitImages = new Image[DataPack.readCount("/bin/portrait.bin")];
            // Every per-NPC array is indexed by NPC number, from 0 to Share.npcCount - 1. Scripts
            // pass the same number to addToNpc and to the npc statements.
            npcAnims = new AnimationData[Share.npcCount];
            npcPortraitAnims = new AnimationData[Share.npcCount];
            npcTalkRegions = new int[Share.npcCount][][];
            npcTalks = new String[Share.npcCount][];
            npcs = new MapSprite[Share.npcCount];
            npcStates = new int[Share.npcCount];
            // Screen metrics are copied from the display only here, after the dialog box above was
            // created while screenWidth and screenHeight were still 0.
            screenWidth = display.width;
            screenHeight = display.height;
            centerX = display.centerX;
            centerY = display.centerY;
            // 20 pixels wider than the screen, so the wave effect, drawn shifted 10 pixels left,
            // has map pixels under both screen edges.
            bufferWidth = screenWidth + 20;
            // On a 240 by 320 screen, the camera slack comes out as 30 by 40 and the black bars
            // grow to 53 pixels.
            cameraMarginX = screenWidth >> 3;
            cameraMarginY = screenHeight >> 3;
            marginMaxHeight = screenHeight / 6;
            // Resized now that the real size is known: 8 pixels narrower than the screen and a
            // quarter of its height, so 232 by 80 on a 240 by 320 screen.
            dialogBox.resize(screenWidth - 8, screenHeight >> 2);
            dayTime = true;
            plotImageShown = false;
            // flying is static and so outlives a scene object. It is reset here, and a loaded save
            // may set it again.
            flying = false;
            // The intro uses one name for map, scenery and tile set and returns early, so the
            // default area below is never applied.
            if (introMode) {
                mapName = "piantou";
                sceneryName = "piantou";
                tileSetName = "piantou";
                return;
            }
            mapName = "houshan";
            sceneryName = "yewai";
            tileSetName = "yewai";
        } catch (Throwable e1) {
            display.reportError(e1, "RolePlayingCanvas()");
        }
    }

    /**
     * A random loading tip is wrapped each time. On a fight return (handingOff) the map names and
     * the tile image array are kept.
     */
    public final void onEnter() {
        // Picks a loading tip by an index from 0 to length - 1, so Share.loadingTips must not be
        // empty. The tip is wrapped to 30 pixels less than the screen width for paintLoading.
        tipLines = StringUtil.wrapText(Share.loadingTips[StringUtil.randomInt(0, Share.loadingTips.length - 1)],
                screenWidth - 30, GameCanvas.smallFont);
        // A return from a fight or gamble reloads the same area, so the guide target, the area
        // names and the tile array are left as they were.
        if (!handingOff) {
            guideX = -1;
            guideY = -1;
            // With a save pending, the area names come from its title record. The rest of the save
            // is read later, when loadStep(0) calls loadGame.
            if (saveRecord != null) {
                mapName = saveRecord.mapName;
                sceneryName = saveRecord.sceneryName;
                tileSetName = saveRecord.tileSetName;
            }
            try {
                // mapImages is sized from the tile pack here, so getLoadStepCount must be called after
                // init.
                mapImages = new Image[DataPack.readCount(new StringBuffer("/bin/").append(tileSetName).append(".bin").toString())];
            } catch (Throwable e1) {
                display.reportError(e1, "RolePlayingCanvas.init()");
            }
        }
    }

    /**
     * Frees the current area before this object is entered again for the next one. It keeps the
     * hero object, the fight UI images, the back buffer and the first 8 renwu images, and drops
     * tiles, NPC data, portraits, the map and all script-side lists. onAnimationEnd calls it just
     * before display.setScene(this).
     */
    private void releaseResources() {
        // NPCs stay in activeNpcs across this release unless world.change marked the list dirty.
        if (npcListDirty) {
            npcListDirty = false;
            activeNpcs.removeAllElements();
        }

        // Entries from 8 on are cleared; entries 0 to 7 stay loaded across area changes.
        for (int i = 8; i < renwuImages.length; i++) {
            renwuImages[i] = null;
        }
        for (int i2 = 0; i2 < portraitImages.length; i2++) {
            portraitImages[i2] = null;
        }
        for (int i3 = 0; i3 < npcTalkRegions.length; i3++) {
            if (npcTalkRegions[i3] != null) {
                npcTalkRegions[i3] = null;
            }
        }
        for (int i4 = 0; i4 < npcTalks.length; i4++) {
            if (npcTalks[i4] != null) {
                for (int i5 = 0; i5 < npcTalks[i4].length; i5++) {
                    npcTalks[i4][i5] = null;
                }
                npcTalks[i4] = null;
            }
        }
        for (int i6 = 0; i6 < npcAnims.length; i6++) {
            npcAnims[i6] = null;
        }
        for (int i7 = 0; i7 < npcPortraitAnims.length; i7++) {
            npcPortraitAnims[i7] = null;
        }
        // The tile array is dropped entirely because the next area may use a tile set of another
        // size, and onEnter rebuilds it.
        for (int i8 = 0; i8 < mapImages.length; i8++) {
            mapImages[i8] = null;
        }
        mapImages = null;
        mapAnim = null;
        // Each layer's tile rows are nulled before the map reference itself is dropped.
        for (int i9 = 0; i9 < this.map.layers.length; i9++) {
            short[][] cells = this.map.layers[i9].getTiles();
            for (int j2 = 0; cells != null && j2 < cells.length; j2++) {
                cells[j2] = null;
            }
        }
        // Only images are released on NPC objects. The objects stay in npcs and can be reused by a
        // later addToNpc.
        for (int i10 = 0; i10 < npcs.length; i10++) {
            if (npcs[i10] != null) {
                npcs[i10].releaseImages();
            }
        }
        hero.releaseImages();
        this.map = null;
        infoText = null;
        movingTarget = null;
        // The dialog text and the queues are cleared so no statement from the old area runs in the
        // new one.
        dialogBox.setText((String) null);
        masks.removeAllElements();
        chasers.removeAllElements();
        pendingScripts.removeAllElements();
        chests.removeAllElements();
        scriptTables.clear();
        // A collection is requested after the large release, before the next area's images are
        // decoded.
        System.gc();
    }

    public final int getTaskId() {
        return taskId;
    }

    /**
     * Stores a side quest flag. An index at or beyond the end of extensionFlags is ignored.
     */
    private void setExtensionFlag(int i, int val) {
        if (i < extensionFlags.length) {
            extensionFlags[i] = val;
        }
    }

    /**
     * Two passes: the first counts the flags equal to 1 to size the result, the second fills in
     * their indices in ascending order. Flags {0, 1, 0, 1} give {1, 3}; a flag of 2 is not
     * counted.
     */
    public final int[] getUnlockedIndices() {
        int[] nums;
        int count = 0;
        int index = 0;
        for (int i = 0; i < extensionFlags.length; i++) {
            if (extensionFlags[i] == 1) {
                count++;
            }
        }
        nums = new int[count];
        for (int i2 = 0; i2 < extensionFlags.length; i2++) {
            if (extensionFlags[i2] == 1) {
                nums[index] = i2;
                index++;
            }
        }
        return nums;
    }

    public final int getGold() {
        return gold;
    }

    /**
     * Capped at 99999 and not bounded below here. For example addGold(500) at 99800 leaves 99999.
     */
    public final void setGold(int val) {
        gold = Math.min(val, 99999);
    }

    /**
     * Goes through setGold, so the cap applies to additions as well.
     */
    public final void addGold(int amount) {
        setGold(gold + amount);
    }

    public final Inventory getItemBag() {
        return inventory;
    }

    /**
     * Drops every image this scene holds, the back buffer included, before a fight or gamble scene
     * takes over. On return, loadStep reloads under handingOff and the last step rebuilds the
     * buffer.
     */
    private void releaseImages() {
        for (int i = 0; i < renwuImages.length; i++) {
            renwuImages[i] = null;
        }
        for (int i2 = 0; i2 < portraitImages.length; i2++) {
            portraitImages[i2] = null;
        }
        for (int i3 = 0; i3 < mapImages.length; i3++) {
            mapImages[i3] = null;
        }
        for (int i4 = 0; i4 < fightUiImages.length; i4++) {
            fightUiImages[i4] = null;
        }
        backBuffer = null;
        backBufferGraphics = null;
        System.gc();
    }

    /**
     * Loading indices run from 0 to this count minus 1: index 0 for setup, then one per fight UI,
     * tile, renwu and portrait entry in that order, then one final step. With 10, 20, 50 and 5
     * entries the count is 87, and index 86 is the final step.
     */
    public final int getLoadStepCount() {
        return fightUiImages.length + mapImages.length + renwuImages.length + portraitImages.length + 2;
    }

    /**
     * Runs one loading step and returns false if it threw. Index 0 builds the hero, menu and
     * animations on the first load, places the hero, reads a pending save and loads the map. The
     * middle indices decode only the pack entries the current animations need, and the last index
     * sets the scene up for play.
     */
    public final boolean loadStep(int index) {
        try {
            if (index == 0) {
                if (!handingOff) {
                    if (!initialized) {
                        // Screen size is published to the variable store so the expressions in
                        // Share, such as the system box position below, can use it.
                        variables.evaluate(new StringBuffer("screen.width=").append(screenWidth).toString());
                        variables.evaluate(new StringBuffer("screen.height=").append(screenHeight).toString());
                        uiMenuAnim = AnimationData.load("/ant/uimenu.ant");
                        qmfAnim = AnimationData.load("/ant/qmf.ant");
                        monsterAnim = AnimationData.load("/ant/guaiwu.ant");
                        chestAnim = AnimationData.load("/ant/baoxiang.ant");
                        portraitAnims[0] = AnimationData.load("/ant/portrait_qmf.ant");
                        portraitAnims[1] = AnimationData.load("/ant/portrait_npc_39.ant");
                        portraitAnims[2] = AnimationData.load("/ant/portrait_npc_40.ant");
                        emoteAnim = AnimationData.load("/ant/biaoqing.ant");
                        menu = new GameMenu(uiMenuAnim, fightUiImages, this);
                        // The hero is created at the spawn point. Its image drawing is routed
                        // through this class's drawImage so the avatar swap applies.
                        hero = new Hero(qmfAnim, this, startX, startY);
                        hero.setImages(renwuImages);
                        hero.setController((ImageDrawer) this);
                        hero.setListener((ScriptHandler) this);
                    }
                    // Recomputed on every non-returning load, since the expressions may depend on
                    // script variables.
                    framePainter.setTextCenter((int) variables.evaluate(Share.systemBoxX),
                            (int) variables.evaluate(Share.systemBoxY));
                    if (!handingOff) {
                        // A fresh game or area places the hero at the spawn point, standing, and
                        // turns it to startDirection unless that is -1.
                        if (saveRecord == null) {
                            hero.setDirection(0, true);
                            hero.setX(startX);
                            hero.setY(startY);
                            if (startDirection != -1) {
                                hero.setAction(startDirection);
                            }
                        }
                        // loadGame runs before the map exists and also picks mapAnim itself from
                        // the saved dayTime, so the two branches below only apply without a save.
                        if (saveRecord != null) {
                            loadGame();
                        } else if (!dayTime && (sceneryName.equals("indoor") || sceneryName.equals("village")
                                || sceneryName.equals("holyCity") || sceneryName.equals("square"))) {
                            mapAnim = AnimationData.load(new StringBuffer("/ant/").append(sceneryName).append("_night.ant").toString());
                        } else {
                            mapAnim = AnimationData.load(new StringBuffer("/ant/").append(sceneryName).append(".ant").toString());
                        }
                        // The piantou intro map is loaded with different size arguments from every
                        // other map.
                        if (mapName.equals("piantou")) {
                            this.map = GameMap.load(new StringBuffer("/map/").append(mapName).append(".map").toString(), 240, 320, mapAnim, this);
                        } else {
                            this.map = GameMap.load(new StringBuffer("/map/").append(mapName).append(".map").toString(), 32, 32, mapAnim, this);
                        }
                        // Restored NPCs and masks are attached only now, because loadGame ran
                        // before this map was created.
                        if (saveRecord != null) {
                            int size = activeNpcs.size();
                            for (int i = 0; i < size; i++) {
                                this.map.layers[1].addSprite((MapSprite) activeNpcs.elementAt(i));
                            }
                            int size2 = masks.size();
                            for (int i2 = 0; i2 < size2; i2++) {
                                this.map.layers[2].addSprite((RectSprite) masks.elementAt(i2));
                            }
                        }
                        // The tile array is handed over while still empty. The following steps
                        // fill it in place, so the map sees the images without another call.
                        this.map.setImages(mapImages);
                    }
                }
            } else if (index <= fightUiImages.length) {
                // Fight UI images are decoded on the first load and on returns, because
                // releaseImages cleared them. Only entries used by uiMenuAnim are read.
                if (!initialized || handingOff) {
                    int imageIndex = index - 1;
                    if (uiMenuAnim.hasIndex(imageIndex)) {
                        byte[] data = DataPack.loadEntry("/bin/fight_ui.bin", imageIndex);
                        fightUiImages[imageIndex] = Image.createImage(data, 0, data.length);
                    }
                }
            } else if (index <= fightUiImages.length + mapImages.length) {
                // Index minus the fight UI count minus 1 gives the tile entry; with 10 fight UI
                // entries, index 11 reads tile 0. Tiles that neither the map flags nor mapAnim use
                // stay null.
                int tileIndex = (index - fightUiImages.length) - 1;
                if (this.map.hasFlag(tileIndex) || mapAnim.hasIndex(tileIndex)) {
                    byte[] data = DataPack.loadEntry(new StringBuffer("/bin/").append(tileSetName).append(".bin").toString(), tileIndex);
                    if (grayMode) {
                        mapImages[tileIndex] = StringUtil.decodeGrayImage(data, 0, data.length);
                    } else {
                        mapImages[tileIndex] = Image.createImage(data, 0, data.length);
                    }
                }
            } else if (index <= fightUiImages.length + mapImages.length + renwuImages.length) {
                int imageIndex = ((index - fightUiImages.length) - mapImages.length) - 1;
                // renwu entries 0 to 3 load only on the first load or a return, entries 37 to 45
                // always load, and any other entry loads when an NPC, emote, monster or chest
                // animation uses it.
                if (imageIndex < 4 && (!initialized || handingOff) || (imageIndex >= 37 && imageIndex <= 45)
                        || Share.anyMatches(npcAnims, imageIndex) || emoteAnim.hasIndex(imageIndex)
                        || monsterAnim.hasIndex(imageIndex) || chestAnim.hasIndex(imageIndex)) {
                    byte[] data = DataPack.loadEntry("/bin/renwu.bin", imageIndex);
                    renwuImages[imageIndex] = Image.createImage(data, 0, data.length);
                }
            } else if (index <= fightUiImages.length + mapImages.length + renwuImages.length + portraitImages.length) {
                // Portrait entry index: the three earlier ranges and the setup step are subtracted
                // from the loading index.
                int imageIndex = ((index - fightUiImages.length) - mapImages.length) - renwuImages.length - 1;
                if (portraitAnims[0].hasIndex(imageIndex) || portraitAnims[1].hasIndex(imageIndex) || portraitAnims[2].hasIndex(imageIndex)) {
                    byte[] data = DataPack.loadEntry("/bin/portrait.bin", imageIndex);
                    portraitImages[imageIndex] = Image.createImage(data, 0, data.length);
                } else if (Share.anyMatches(npcPortraitAnims, imageIndex)) {
                    byte[] data = DataPack.loadEntry("/bin/portrait.bin", imageIndex);
                    portraitImages[imageIndex] = Image.createImage(data, 0, data.length);
                }
            } else {
                // Final step after a fight or gamble: the released back buffer is rebuilt, the
                // focus snaps to the hero when the camera follows it, and handingOff is cleared
                // before updateHeroMovement runs so scripted moves and the queue resume.
                if (handingOff) {
                    if (cameraTarget == hero) {
                        focusX = hero.getX();
                        focusY = hero.getY();
                    }
                    backBuffer = Image.createImage(bufferWidth, screenHeight);
                    backBufferGraphics = backBuffer.getGraphics();
                    handingOff = false;
                    updateHeroMovement();
                } else {
                    // The first full load reads the default member's config on a new game and
                    // creates the back buffer once; later area loads reuse it.
                    if (!initialized) {
                        if (saveRecord == null) {
                            PartyMember player = (PartyMember) players.elementAt(0);
                            player.loadConfig("/str/config_qmf.str", this);
                        }
                        backBuffer = Image.createImage(bufferWidth, screenHeight);
                        backBufferGraphics = backBuffer.getGraphics();
                        initialized = true;
                    }
                    // Script-driven state is reset for the new area: no distortion, dialog closed,
                    // no move or camera target, no bars and no open script list.
                    distortMode = 0;
                    dialogBox.setOpen(false);
                    targetX = -1;
                    targetY = -1;
                    cameraDestX = -1;
                    cameraDestY = -1;
                    marginHeight = 0;
                    marginShown = false;
                    scriptListOpen = false;
                    scriptListSkip = false;
                    // The camera follows the hero and snaps straight to it, so the first frame
                    // does not glide in from the old position.
                    cameraTarget = hero;
                    focusX = cameraTarget.getX();
                    focusY = cameraTarget.getY();
                    // Clears any wait carried over, so the queue can run in the new area at once.
                    waitTimer.setDuration(0L);
                    this.map.layers[0].setSorting(false);
                    this.map.layers[2].setSorting(false);
                    // A flying hero is moved from layer 1 to layer 2 and put in state 3; on foot
                    // it joins layer 1.
                    if (flying) {
                        this.map.layers[1].removeSprite(hero);
                        this.map.layers[2].addSprite(hero);
                        hero.setDirection(3, true);
                    } else {
                        this.map.layers[1].addSprite(hero);
                    }
                    // After a save is restored, music starts looping and saveRecord is cleared, so
                    // onEnter and transform treat later areas as fresh.
                    if (saveRecord != null) {
                        MusicPlayer.setLoopCount(-1);
                        MusicPlayer.play();
                        saveRecord = null;
                    } else {
                        // A fresh area rolls a new encounter count and applies the map's own bar
                        // setting.
                        this.encounterSteps = StringUtil.randomInt(80, 120);
                        setBlackMargin(this.map.blackMargin, this.map.marginAnimated);
                    }
                }
                // Any stale position lock or held key is dropped, and the camera takes one update
                // so the first frame is placed correctly.
                lockedX = -1;
                lockedY = -1;
                keyState = 0;
                updateCamera();
            }
            return true;
        } catch (Throwable e1) {
            display.reportError(e1, new StringBuffer("RolePlayingCanvas.loadResource(").append(index).append(")").toString());
            System.gc();
            return false;
        }
    }

    /**
     * Starts a type 1 mask with no listener once loading is complete. Key input and walking are
     * allowed while a type 1 mask is running.
     */
    public final void onLoaded() {
        framePainter.startMask(1, null);
    }

    /**
     * Removes any running screen masks when the scene is left.
     */
    public final void onLeave() {
        framePainter.clearMasks();
    }

    /**
     * Remaps five raw key codes to the direction bits 1, 8, 16, 2 and 4 first, then runs the first
     * handler that applies: intro skip, pause resume, dialog paging, fee screen, menu, plot image,
     * and finally movement, menu opening, talking and flying. Every handler after the pause check
     * is skipped while handingOff or a save is in progress.
     */
    public final void onKeyDown(int keyCode) {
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
        // In the intro, key code 262144 stops the music and leaves for SceneCanvas(3). The code
        // below still runs for the same press.
        if (introMode && keyCode == 262144) {
            MusicPlayer.stop();
            MusicPlayer.load(null);
            display.setScene(new SceneCanvas(3));
        }
        // Key code 32 resumes a paused scene by restarting the loop and the music.
        if (keyCode == 32 && paused) {
            display.startLoop();
            paused = false;
            MusicPlayer.play();
        }
        if (keyCode != 0 && !handingOff && saveState == 0) {
            // While the dialog box is busy, only game action 1 advances it, and every other key is
            // swallowed.
            if (dialogBox.isBusy()) {
                if (display.getGameAction(keyCode) == 1) {
                    dialogBox.update();
                    return;
                }
            } else if (feeDialogShown) {
                if (display.getGameAction(keyCode) == 131072) {
                    feeDialogShown = false;
                    menu.openDialog(Share.feeTexts[feeIndex]);
                    return;
                }
                if (display.getGameAction(keyCode) == 262144) {
                    feeDialogShown = false;
                    return;
                }
            } else {
                // An open menu gets every key as a game action.
                if (menu.isShowing()) {
                    menu.handleKey(display.getGameAction(keyCode));
                    return;
                }
                // A shown plot image uses up the next key press to dismiss itself.
                if (plotImageShown) {
                    plotImageShown = false;
                    plotImage = null;
                    return;
                }
                // Movement and actions are accepted only in free play: no scripted target, no
                // bars, no distortion, no queued statements, and the mask finished or of type 1.
                if (targetX == -1 && targetY == -1 && marginHeight == 0 && distortMode == 0 && pendingScripts.size() == 0
                        && (framePainter.isMaskFinished() || framePainter.getMaskType() == 1)) {
                    switch (keyCode) {
                        // These four key codes each set two direction bits, giving the diagonals
                        // up-left (10), up-right (18), down-left (12) and down-right (20).
                        case 64:
                            keyState |= 2;
                            keyState |= 8;
                            break;
                        case 256:
                            keyState |= 2;
                            keyState |= 16;
                            break;
                        case 4096:
                            keyState |= 4;
                            keyState |= 8;
                            break;
                        case 16384:
                            keyState |= 4;
                            keyState |= 16;
                            break;
                        // Key code 131072 refreshes every member's bag, opens the menu on page 0
                        // and stops the hero.
                        case 131072:
                            for (int i = 0; i < players.size(); i++) {
                                ((PartyMember) players.elementAt(i)).getBag().updateAll();
                            }
                            menu.open(0);
                            hero.setDirection(0, false);
                            return;
                        // Key code 262144 does nothing in free play.
                        case 262144:
                            return;
                        default: {
                            // Any other key is mapped through the display's game action. Action 1
                            // talks or opens chests, the four direction actions set their bit,
                            // 32768 toggles flight, and the rest are ignored.
                            int gameAction = display.getGameAction(keyCode);
                            switch (gameAction) {
                                case 1: {
                                    int size = activeNpcs.size();
                                    for (int i = 0; i < size; i++) {
                                        // The first NPC whose talk script runs ends the key press;
                                        // chests are tried only when none did.
                                        if (((MapSprite) activeNpcs.elementAt(i)).triggerEvent()) {
                                            return;
                                        }
                                    }
                                    // Reached only when no active NPC took the press.
                                    for (int i2 = 0; i2 < chests.size(); i2++) {
                                        ((Chest) chests.elementAt(i2)).open();
                                    }
                                    break;
                                }
                                case 2:
                                case 4:
                                case 8:
                                case 16:
                                    keyState |= gameAction;
                                    break;
                                // Flying needs Share.hasFee(4). When flying, the hero lands only
                                // if it would not collide on layer 1; on the ground it takes off
                                // if flyEnabled allows it, and otherwise an info message is shown.
                                case 32768:
                                    if (Share.hasFee(4)) {
                                        if (flying) {
                                            // Landing moves the hero back to layer 1 and makes it
                                            // stand.
                                            if (!hero.collidesWithStage(this.map.layers[1], false, false, false, null)) {
                                                this.map.layers[2].removeSprite(hero);
                                                this.map.layers[1].addSprite(hero);
                                                flying = false;
                                                hero.setDirection(0, true);
                                            } else {
                                                execute("system.showInfoHeight(此地不能降落,1000,0)", null);
                                            }
                                        } else if (flyEnabled) {
                                            // Take-off is started through hero.begin and is not
                                            // started again while the hero is finishing an
                                            // animation.
                                            if (!hero.isFinishing() && !flying) {
                                                hero.begin(true);
                                            }
                                        } else {
                                            execute("system.showInfoHeight(此地不能飞行,1000,0)", null);
                                        }
                                    }
                                    break;
                                default:
                                    return;
                            }
                            break;
                        }
                    }
                    // 同一方向键在短时间内再次按下时切换为行走/飞行状态
                    if ((keyState & 8) != 0) {
                        // Example: press left (keyState 8), release (lastKeyState becomes 8 and
                        // keyTimer restarts with Share.doubleClickKey), then press left again
                        // before it runs out. The states match, so the hero is put straight into
                        // the walk (or fly) state.
                        if (lastKeyState == keyState && keyTimer.getRemaining() > 0L) {
                            // The double press puts a flying hero into state 3 and a grounded one
                            // into state 1, the walking state. The tests above check left, right,
                            // up and down in that order, so a diagonal counts by its horizontal
                            // bit.
                            if (flying) {
                                hero.setDirection(3, true);
                                return;
                            }
                            hero.setDirection(1, true);
                            return;
                        }
                    } else if ((keyState & 16) != 0) {
                        if (lastKeyState == keyState && keyTimer.getRemaining() > 0L) {
                            if (flying) {
                                hero.setDirection(3, true);
                                return;
                            }
                            hero.setDirection(1, true);
                            return;
                        }
                    } else if ((keyState & 2) != 0) {
                        if (lastKeyState == keyState && keyTimer.getRemaining() > 0L) {
                            if (flying) {
                                hero.setDirection(3, true);
                                return;
                            }
                            hero.setDirection(1, true);
                            return;
                        }
                    } else if ((keyState & 4) != 0 && lastKeyState == keyState && keyTimer.getRemaining() > 0L) {
                        if (flying) {
                            hero.setDirection(3, true);
                            return;
                        }
                        hero.setDirection(1, true);
                    }
                }
            }
        }
    }

    /**
     * Records the bits held before the release and restarts keyTimer for the double press, then
     * clears the released key's bits. Diagonal keys clear both of their bits, and any other key
     * clears the bits of its game action. Releases are handled even while a save is in progress,
     * so held bits cannot stick.
     */
    public final void onKeyUp(int keyCode) {
        if (keyCode != 0 && !handingOff) {
            lastKeyState = keyState;
            keyTimer.start();
            keyTimer.pause();
            switch (keyCode) {
                case 64:
                    keyState &= ~2;
                    keyState &= ~8;
                    return;
                case 256:
                    keyState &= ~2;
                    keyState &= ~16;
                    return;
                case 4096:
                    keyState &= ~4;
                    keyState &= ~8;
                    return;
                case 16384:
                    keyState &= ~4;
                    keyState &= ~16;
                    return;
                default:
                    keyState &= ~display.getGameAction(keyCode);
                    break;
            }
        }
    }

    /**
     * Held keys repeat only into the menu help handler, and only when no save is running and the
     * dialog box is idle.
     */
    public final void onKeyRepeat(int keyCode) {
        if (keyCode != 0 && !handingOff && saveState == 0 && !dialogBox.isBusy() && menu.isShowing()) {
            menu.handleHelpKey(display.getGameAction(keyCode));
        }
    }

    /**
     * Moves the mover one step through tryMove, against layer 1 on foot or layer 2 in flight. A
     * pending position lock then snaps the axis the hero is not facing back to the locked value.
     * Only hero moves on foot without a scripted target count down encounterSteps, and a diagonal
     * tick calls this twice, so it counts two steps.
     */
    private void moveCharacter(Mover mover, int direction, int speed, int slideReach, boolean checkCollision) {
        if (!flying) {
            mover.tryMove(this.map.layers[1], direction, speed, slideReach, speed, false, false, checkCollision);
            // A lock set by player.move is applied once: facing left or right (4 or 8) restores Y,
            // facing up or down (1 or 2) restores X, and both halves then go back to -1.
            if (lockedX != -1 && lockedY != -1) {
                int action = hero.getAction();
                if (action != 4 && action != 8) {
                    mover.setX(lockedX);
                }
                if (action != 1 && action != 2) {
                    mover.setY(lockedY);
                }
                lockedX = -1;
                lockedY = -1;
            }
            // 玩家自由行走时减少遇敌步数
            if (mover == hero && (movingTarget != hero || targetX == -1 && targetY == -1) && encounterSteps > 0) {
                encounterSteps--;
            }
            return;
        }
        // Flying moves test against layer 2 and never count down encounterSteps.
        mover.tryMove(this.map.layers[2], direction, speed, slideReach, speed, false, false, checkCollision);
        if (lockedX != -1 && lockedY != -1) {
            int action2 = hero.getAction();
            if (action2 != 4 && action2 != 8) {
                mover.setX(lockedX);
            }
            if (action2 != 1 && action2 != 2) {
                mover.setY(lockedY);
            }
            lockedX = -1;
            lockedY = -1;
        }
    }

    /**
     * Moves a script-driven NPC on layer 1. It passes ignoreElement and true as the last tryMove
     * flag, and a pending position lock is applied using the hero's facing.
     */
    private void moveCharacterSmooth(Mover mover, int direction, int velocity, int stepOffset, boolean async) {
        mover.tryMove(this.map.layers[1], direction, velocity, 0, velocity, false, ignoreElement, true);
        if (lockedX != -1 && lockedY != -1) {
            int action = hero.getAction();
            if (action != 4 && action != 8) {
                mover.setX(lockedX);
            }
            if (action != 1 && action != 2) {
                mover.setY(lockedY);
            }
            lockedX = -1;
            lockedY = -1;
        }
    }

    /**
     * Moves the focus one step per tick. A camera.moveTo destination is approached in a straight
     * line at cameraSpeed and cleared on arrival; otherwise the focus chases cameraTarget at
     * Share.cameraFollowSpeed and stays within the follow slack of it. On a map no larger than the
     * screen on an axis, the focus is pinned to the map's middle on that axis.
     */
    private void updateCamera() {
        if (cameraDestX != -1 && cameraDestY != -1) {
            int deltaX = focusX - cameraDestX;
            int deltaY = focusY - cameraDestY;
            int absX = Math.abs(deltaX);
            int absY = Math.abs(deltaY);
            int stepX;
            int stepY;
            // 按比例计算两轴的移动量，使相机沿直线移动
            if (absX > absY) {
                stepX = Math.min(cameraSpeed, absX);
                // The shorter axis gets a proportional step in 10-bit fixed point. For a remaining
                // distance of 100 by 40 at speed 8: stepX = 8, and stepY = (40 << 10) / 100 = 409,
                // times 8 = 3272, shifted right by 10 = 3.
                stepY = absX == stepX ? absY : (absY << 10) / absX * stepX >> 10;
            } else {
                stepY = Math.min(cameraSpeed, absY);
                stepX = absY == stepY ? absX : (absX << 10) / absY * stepY >> 10;
            }
            // deltaX is focus minus destination, so a positive delta steps the focus back toward
            // the destination.
            focusX = this.map.width > screenWidth ? focusX + (deltaX > 0 ? -stepX : stepX) : this.map.width >> 1;
            focusY = this.map.height > screenHeight ? focusY + (deltaY > 0 ? -stepY : stepY) : this.map.height >> 1;
            // The glide ends only when both axes land exactly on the destination; a narrow map
            // pins the focus to its middle, so that case needs the destination to equal the
            // middle.
            if (focusX == cameraDestX && focusY == cameraDestY) {
                cameraDestX = -1;
                cameraDestY = -1;
            }
        } else if (cameraTarget != null) {
            int deltaX = focusX - cameraTarget.getX();
            int deltaY = focusY - cameraTarget.getY();
            int stepX = Math.min(Share.cameraFollowSpeed, Math.abs(deltaX));
            int stepY = Math.min(Share.cameraFollowSpeed, Math.abs(deltaY));
            // The focus first steps toward the target, then is clamped to within cameraMarginX of
            // it. With a margin of 30, a hero jumping 100 pixels right pulls the focus straight to
            // 30 behind it.
            focusX = this.map.width > screenWidth
                    ? Math.max(Math.min(focusX + (deltaX > 0 ? -stepX : stepX), cameraTarget.getX() + cameraMarginX), cameraTarget.getX() - cameraMarginX)
                    : this.map.width >> 1;
            focusY = this.map.height > screenHeight
                    ? Math.max(Math.min(focusY + (deltaY > 0 ? -stepY : stepY), cameraTarget.getY() + cameraMarginY), cameraTarget.getY() - cameraMarginY)
                    : this.map.height >> 1;
        }
    }

    /**
     * One frame. In normal play it runs scripted moves and the queue, then, with the menu hidden,
     * expires bag items, moves the camera, animates the bars, ticks chests, applies held keys and
     * advances any distortion. Save states 1 and 2 replace all of that with the save sequence.
     * Every path then updates the mask, steps the menu arrow and repaints synchronously, and any
     * throwable is reported without ending the loop.
     */
    public final void onTick() {
        frameStart = System.currentTimeMillis();
        try {
            // A paused scene returns before the repaint, so the last frame stays on screen.
            if (paused) {
                return;
            }
            // saveState is 0 in normal play, 1 after requestSave asks for a save, and 2 while
            // the records are written. Gameplay updates run only in state 0.
            if (this.saveState == 0) {
                // Scripted moves and the queue run even while the menu is open; only the checks
                // that follow stop for it.
                updateHeroMovement();
                if (!menu.isShowing()) {
                    // Expired items are dropped from every member's bag each tick.
                    for (int i = 0; i < players.size(); i++) {
                        ((PartyMember) players.elementAt(i)).getBag().removeExpired();
                    }
                    updateCamera();
                    // The bars grow or shrink by Share.marginStep per tick; with a step of 10 and
                    // a maximum of 53, growing takes six ticks, the last one clamped.
                    if (marginShown) {
                        if (marginHeight < marginMaxHeight) {
                            marginHeight = Math.min(marginHeight + Share.marginStep, marginMaxHeight);
                        }
                    } else if (marginHeight > 0) {
                        marginHeight = Math.max(marginHeight - Share.marginStep, 0);
                    }
                    // Each chest's open is called every tick here, not only on the action key.
                    for (int i2 = 0; i2 < chests.size(); i2++) {
                        ((Chest) chests.elementAt(i2)).open();
                    }
                    // The labeled block lets the hero-state switch leave all movement code at once
                    // for a state other than 0, 1 or 3.
                    movement: {
                        // This is the same free-play test as in onKeyDown, with an idle dialog and
                        // a hidden menu added.
                        if (targetX == -1 && targetY == -1 && marginHeight == 0 && distortMode == 0 && pendingScripts.size() == 0
                                && !dialogBox.isBusy() && (framePainter.isMaskFinished() || framePainter.getMaskType() == 1)
                                && !menu.isShowing()) {
                            if (timeEnabled && !timePaused) {
                                for (int i4 = 0; i4 < players.size(); i4++) {
                                    ((PartyMember) players.elementAt(i4)).getBag();
                                }
                            }
                            // With no key held, the hero stops.
                            if (keyState == 0) {
                                hero.setDirection(0, false);
                            } else {
                                // Facing follows the first held bit in the order left, right, up,
                                // down, so a diagonal faces sideways.
                                if ((keyState & 8) != 0) {
                                    hero.setAction(4);
                                } else if ((keyState & 16) != 0) {
                                    hero.setAction(8);
                                } else if ((keyState & 2) != 0) {
                                    hero.setAction(1);
                                } else if ((keyState & 4) != 0) {
                                    hero.setAction(2);
                                }
                                int speed;
                                int slideReach;
                                // Standing (0) switches the hero into walking, or into flying
                                // state 3 when flying, and moves at walk speed this tick. Walking
                                // (1) uses walk speed and flying (3) uses fly speed.
                                switch (hero.direction) {
                                    case 0:
                                        if (flying) {
                                            hero.setDirection(3, true);
                                            speed = Share.walkSpeed;
                                            slideReach = Share.stepOffset;
                                            break;
                                        }
                                        hero.setDirection(1, true);
                                        speed = Share.walkSpeed;
                                        slideReach = Share.stepOffset;
                                        break;
                                    case 1:
                                        speed = Share.walkSpeed;
                                        slideReach = Share.stepOffset;
                                        break;
                                    case 3:
                                        speed = Share.flySpeed;
                                        slideReach = Share.stepOffset;
                                        break;
                                    default:
                                        break movement;
                                }
                                // Only single directions and the four diagonal sums move the hero;
                                // opposite bits such as up with down (6) leave it in place.
                                switch (keyState) {
                                    case 2:
                                        moveCharacter(hero, 1, speed, slideReach, false);
                                        break;
                                    case 4:
                                        moveCharacter(hero, 2, speed, slideReach, false);
                                        break;
                                    case 8:
                                        moveCharacter(hero, 4, speed, slideReach, false);
                                        break;
                                    case 10: {
                                        // Diagonals move 7/10 of the speed on each axis, with no
                                        // slide reach. A speed of 10 gives 7 per axis, while 4
                                        // gives 2, since the integer division truncates.
                                        int diagonalSpeed = speed * 7 / 10;
                                        moveCharacter(hero, 1, diagonalSpeed, 0, true);
                                        moveCharacter(hero, 4, diagonalSpeed, 0, false);
                                        break;
                                    }
                                    case 12: {
                                        int diagonalSpeed = speed * 7 / 10;
                                        moveCharacter(hero, 2, diagonalSpeed, 0, true);
                                        moveCharacter(hero, 4, diagonalSpeed, 0, false);
                                        break;
                                    }
                                    case 16:
                                        moveCharacter(hero, 8, speed, slideReach, false);
                                        break;
                                    case 18: {
                                        int diagonalSpeed = speed * 7 / 10;
                                        moveCharacter(hero, 1, diagonalSpeed, 0, true);
                                        moveCharacter(hero, 8, diagonalSpeed, 0, false);
                                        break;
                                    }
                                    case 20: {
                                        int diagonalSpeed = speed * 7 / 10;
                                        moveCharacter(hero, 2, diagonalSpeed, 0, true);
                                        moveCharacter(hero, 8, diagonalSpeed, 0, false);
                                        break;
                                    }
                                    // Combinations with opposite directions, or three or more
                                    // bits, fall through here without moving.
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // The distortion level changes by one each time distortTimer runs out, and the
                    // timer is then restarted.
                    if (distortMode != 0) {
                        if (distortTimer.getRemaining() == 0L) {
                            switch (distortMode) {
                                // Weakening counts down from 10. At 0 the hero goes back onto
                                // layer 1 and the effect ends, after which paint returns to
                                // drawing the buffer plainly.
                                case 1:
                                    distortLevel--;
                                    if (distortLevel == 0) {
                                        this.map.layers[1].addSprite(hero);
                                        distortMode = 0;
                                    }
                                    break;
                                // Enhancing counts up to 10 and then holds there; the mode stays 2
                                // until another statement changes it.
                                case 2:
                                    if (distortLevel < 10) {
                                        distortLevel++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            distortTimer.start();
                            distortTimer.pause();
                        }
                    }
                    // Each layer drops its inactive sprites once per tick.
                    GameMap gameMap = this.map;
                    for (int i5 = 0; i5 < gameMap.layers.length; i5++) {
                        gameMap.layers[i5].removeInactive();
                    }
                }
            } else if (saveState == 1) {
                // State 1 lasts one tick, so the repaint at the end of this call shows the saving
                // text before the next tick blocks on record store writes.
                saveState = 2;
            } else if (saveState == 2) {
                // Writes the slot as two record stores: a title record with a thumbnail, the time
                // and the area names, then a data record with the full game state. Each store
                // keeps a single record, added when the store is empty and overwritten as record 1
                // otherwise. Any throwable is reported, and the finally block closes whatever is
                // still open and returns to state 0.
                ByteArrayOutputStream bout = null;
                DataOutputStream dout = null;
                RecordStore store = null;
                try {
                    // 截取玩家周围40x40的画面作为存档缩略图
                    int[] rgb = new int[1600];
                    // The hero's screen position minus 20 and 35 is the top-left of a 40 by 40 box
                    // centred on the hero horizontally and reaching 35 pixels above its anchor.
                    // The box is clamped inside the buffer, so a hero at screen (10, 20) is saved
                    // from (0, 0). The buffer still holds the last map frame, because paint stops
                    // redrawing it while the menu shows or a save is pending.
                    int x = (hero.getX() - getCameraX()) - 20;
                    int y = (hero.getY() - getCameraY()) - 35;
                    backBuffer.getRGB(rgb, 0, 40, Math.min(Math.max(0, x), bufferWidth - 40), Math.min(Math.max(0, y), screenHeight - 40), 40, 40);
                    // The in-memory title record for the slot is created or updated, so a title
                    // screen reading Share.titleRecords sees the new save without reading the
                    // store.
                    if (Share.titleRecords[saveSlot] == null) {
                        Share.titleRecords[saveSlot] = new ScoreRecord(saveSlot, rgb, System.currentTimeMillis(), mapName, sceneryName, tileSetName);
                    } else {
                        Share.titleRecords[saveSlot].thumbnail = rgb;
                        Share.titleRecords[saveSlot].mapName = mapName;
                        Share.titleRecords[saveSlot].sceneryName = sceneryName;
                        Share.titleRecords[saveSlot].tileSetName = tileSetName;
                        Share.titleRecords[saveSlot].setTime(System.currentTimeMillis());
                    }
                    // The title record holds the thumbnail length, its pixels, the time, then the
                    // map, scenery and tile set names.
                    store = RecordStore.openRecordStore(new StringBuffer("TWOF_TITLE").append(saveSlot).toString(), true);
                    bout = new ByteArrayOutputStream();
                    dout = new DataOutputStream(bout);
                    dout.writeInt(Share.titleRecords[saveSlot].thumbnail.length);
                    int size = Share.titleRecords[saveSlot].thumbnail.length;
                    for (int i2 = 0; i2 < size; i2++) {
                        dout.writeInt(Share.titleRecords[saveSlot].thumbnail[i2]);
                    }
                    dout.writeLong(Share.titleRecords[saveSlot].getTime());
                    dout.writeUTF(Share.titleRecords[saveSlot].mapName);
                    dout.writeUTF(Share.titleRecords[saveSlot].sceneryName);
                    dout.writeUTF(Share.titleRecords[saveSlot].tileSetName);
                    byte[] data = bout.toByteArray();
                    // Writes the title record: it is added when the store is empty and overwrites
                    // record 1 otherwise.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                    // The title store is closed and the variables nulled before they are reused,
                    // so the finally block only closes what the data store opened.
                    dout.close();
                    bout.close();
                    store.closeRecordStore();
                    dout = null;
                    bout = null;
                    store = null;
                    // Everything below must match the read order in loadGame field for field;
                    // adding a field means adding it at the same position in both.
                    store = RecordStore.openRecordStore(new StringBuffer("TWOF_DATA").append(saveSlot).toString(), true);
                    bout = new ByteArrayOutputStream();
                    dout = new DataOutputStream(bout);
                    // The music file name is written only when something is loaded, behind a
                    // presence flag.
                    if (MusicPlayer.getCurrentFile() != null) {
                        dout.writeBoolean(true);
                        dout.writeUTF(MusicPlayer.getCurrentFile());
                    } else {
                        dout.writeBoolean(false);
                    }
                    // After the avatar and the encounter count come the camera focus, five world
                    // flags, then the hero's position, state and facing, and the guide.
                    dout.writeInt(avatar);
                    dout.writeInt(encounterSteps);
                    dout.writeInt(focusX);
                    dout.writeInt(focusY);
                    dout.writeBoolean(timeEnabled);
                    dout.writeBoolean(birdEnabled);
                    dout.writeBoolean(grayMode);
                    dout.writeBoolean(dayTime);
                    dout.writeBoolean(timePaused);
                    dout.writeInt(hero.getX());
                    dout.writeInt(hero.getY());
                    dout.writeInt(hero.direction);
                    dout.writeInt(hero.getAction());
                    dout.writeInt(guideX);
                    dout.writeInt(guideY);
                    if (guideText != null) {
                        dout.writeBoolean(true);
                        dout.writeUTF(guideText);
                    } else {
                        dout.writeBoolean(false);
                    }
                    // Every script variable is stored as a name and a long value, so loading
                    // replays them as assignments.
                    String[] varNames = variables.getVariableNames();
                    dout.writeInt(varNames.length);
                    for (int i3 = 0; i3 < varNames.length; i3++) {
                        dout.writeUTF(varNames[i3]);
                        dout.writeLong(variables.evaluate(varNames[i3]));
                    }
                    // One flag per NPC index telling whether its resources were loaded. loadGame
                    // reloads those before rebuilding NPCs, so the sprite tag lookups below can
                    // succeed.
                    for (int i4 = 0; i4 < npcAnims.length; i4++) {
                        dout.writeBoolean(npcAnims[i4] != null);
                    }
                    // Each NPC slot is a presence flag followed by its full state. The animation
                    // tag is written only for loaded NPCs, the same condition loadGame uses before
                    // reading it.
                    for (int i5 = 0; i5 < npcs.length; i5++) {
                        if (npcs[i5] != null) {
                            dout.writeBoolean(true);
                            dout.writeInt(npcs[i5].getX());
                            dout.writeInt(npcs[i5].getY());
                            dout.writeInt(npcs[i5].mapIndex);
                            dout.writeBoolean(npcs[i5].fixedDirection);
                            dout.writeBoolean(npcs[i5].mirrored);
                            if (npcAnims[i5] != null) {
                                dout.writeUTF(npcs[i5].getSprite().tag);
                            }
                            dout.writeInt(npcs[i5].direction);
                            dout.writeInt(npcs[i5].stateIndex);
                            dout.writeInt(npcs[i5].speed);
                            dout.writeInt(npcs[i5].stepsLeft);
                            dout.writeInt(npcs[i5].randomSeed);
                            dout.writeInt(npcs[i5].triggerCount);
                            dout.writeInt(npcs[i5].pathIndex);
                            dout.writeInt(npcs[i5].deltaX);
                            dout.writeInt(npcs[i5].deltaY);
                            dout.writeBoolean(npcs[i5].hidden);
                            dout.writeBoolean(npcs[i5].blocking);
                            dout.writeBoolean(npcs[i5].moving);
                            dout.writeBoolean(npcs[i5].stepping);
                            dout.writeBoolean(npcs[i5].pathDirty);
                            // Wander areas are written with a count followed by four ints each,
                            // and path points with a count followed by two ints each.
                            dout.writeInt(npcs[i5].wanderAreas.size());
                            int regionCount = npcs[i5].wanderAreas.size();
                            for (int i6 = 0; i6 < regionCount; i6++) {
                                int[] point = (int[]) npcs[i5].wanderAreas.elementAt(i6);
                                dout.writeInt(point[0]);
                                dout.writeInt(point[1]);
                                dout.writeInt(point[2]);
                                dout.writeInt(point[3]);
                            }
                            dout.writeInt(npcs[i5].pathPoints.size());
                            int nodeCount = npcs[i5].pathPoints.size();
                            for (int i7 = 0; i7 < nodeCount; i7++) {
                                int[] point = (int[]) npcs[i5].pathPoints.elementAt(i7);
                                dout.writeInt(point[0]);
                                dout.writeInt(point[1]);
                            }
                            // The name of the running animation follows only when the NPC is
                            // animating.
                            dout.writeBoolean(npcs[i5].isAnimating());
                            if (npcs[i5].isAnimating()) {
                                dout.writeUTF(npcs[i5].getCurrentAnimation());
                            }
                        } else {
                            dout.writeBoolean(false);
                        }
                    }
                    // Active NPCs are stored as NPC indices; loadGame looks each one up in the
                    // npcs array it has just rebuilt.
                    dout.writeInt(activeNpcs.size());
                    int npcCount = activeNpcs.size();
                    for (int i6 = 0; i6 < npcCount; i6++) {
                        dout.writeInt(((MapSprite) activeNpcs.elementAt(i6)).mapIndex);
                    }
                    // Masks keep their rectangle and enabled flag, so those disabled by
                    // removeAllMask come back disabled.
                    dout.writeInt(masks.size());
                    int maskCount = masks.size();
                    for (int i7 = 0; i7 < maskCount; i7++) {
                        RectSprite rectSprite = (RectSprite) masks.elementAt(i7);
                        dout.writeInt(rectSprite.getX());
                        dout.writeInt(rectSprite.getY());
                        dout.writeInt(rectSprite.width);
                        dout.writeInt(rectSprite.height);
                        dout.writeBoolean(rectSprite.enabled);
                    }
                    // Party members in order. Each one has talents, offsets, stat strings, name,
                    // skills, extra skills, current values, four equipment codes, bag items with
                    // durations, learned skill names and hit offsets.
                    dout.writeInt(players.size());
                    for (int i8 = 0; i8 < players.size(); i8++) {
                        PartyMember player = (PartyMember) players.elementAt(i8);
                        dout.writeInt(player.firstTalent);
                        dout.writeInt(player.secondTalent);
                        dout.writeInt(player.thirdTalent);
                        dout.writeInt(player.attackOffset);
                        dout.writeInt(player.defenseOffset);
                        dout.writeInt(player.startOffsetY);
                        dout.writeInt(player.startOffsetX);
                        dout.writeUTF(player.expRequired);
                        dout.writeUTF(player.life);
                        dout.writeUTF(player.qi);
                        dout.writeUTF(player.soul);
                        dout.writeUTF(player.attackText);
                        dout.writeUTF(player.defense);
                        dout.writeUTF(player.critRate);
                        dout.writeUTF(player.dodge);
                        dout.writeUTF(player.agility);
                        dout.writeUTF(player.name);
                        // Every skill is written as twelve fields in the order of the SkillInfo
                        // constructor call in loadGame.
                        dout.writeInt(player.skills.length);
                        for (int i9 = 0; i9 < player.skills.length; i9++) {
                            dout.writeUTF(player.skills[i9].name);
                            dout.writeInt(player.skills[i9].id);
                            dout.writeBoolean(player.skills[i9].damaging);
                            dout.writeUTF(player.skills[i9].description);
                            dout.writeInt(player.skills[i9].cost);
                            dout.writeInt(player.skills[i9].range);
                            dout.writeInt(player.skills[i9].power);
                            dout.writeBoolean(player.skills[i9].singleTarget);
                            dout.writeInt(player.skills[i9].statusType);
                            dout.writeInt(player.skills[i9].duration);
                            dout.writeUTF(player.skills[i9].iconName);
                            dout.writeUTF(player.skills[i9].effectName);
                        }
                        // Extra skills use the same twelve-field layout, and loadGame also adds
                        // them to the member's skill list.
                        dout.writeInt(player.extraSkills.length);
                        for (int i10 = 0; i10 < player.extraSkills.length; i10++) {
                            dout.writeUTF(player.extraSkills[i10].name);
                            dout.writeInt(player.extraSkills[i10].id);
                            dout.writeBoolean(player.extraSkills[i10].damaging);
                            dout.writeUTF(player.extraSkills[i10].description);
                            dout.writeInt(player.extraSkills[i10].cost);
                            dout.writeInt(player.extraSkills[i10].range);
                            dout.writeInt(player.extraSkills[i10].power);
                            dout.writeBoolean(player.extraSkills[i10].singleTarget);
                            dout.writeInt(player.extraSkills[i10].statusType);
                            dout.writeInt(player.extraSkills[i10].duration);
                            dout.writeUTF(player.extraSkills[i10].iconName);
                            dout.writeUTF(player.extraSkills[i10].effectName);
                        }
                        // Current values are written after the skills, matching the setter order
                        // in loadGame.
                        dout.writeInt(player.getLevel());
                        dout.writeInt(player.getCurrentQi());
                        dout.writeInt(player.getCurrentLife());
                        dout.writeInt(player.getExp());
                        dout.writeInt(player.getCurrentSoul());
                        // An empty equipment slot is written as the fixed string shown. loadGame
                        // passes every code, including that one, to an equip call.
                        if (player.getWeapon() != null) {
                            dout.writeUTF(player.getWeapon().itemCode);
                        } else {
                            dout.writeUTF("无");
                        }
                        if (player.getClothes() != null) {
                            dout.writeUTF(player.getClothes().itemCode);
                        } else {
                            dout.writeUTF("无");
                        }
                        if (player.getShoes() != null) {
                            dout.writeUTF(player.getShoes().itemCode);
                        } else {
                            dout.writeUTF("无");
                        }
                        if (player.getAccessory() != null) {
                            dout.writeUTF(player.getAccessory().itemCode);
                        } else {
                            dout.writeUTF("无");
                        }
                        // Bag items are stored as a code and a remaining duration.
                        Vector items = player.getBag().items;
                        dout.writeInt(items.size());
                        int itemCount = items.size();
                        for (int i11 = 0; i11 < itemCount; i11++) {
                            Item item = (Item) items.elementAt(i11);
                            dout.writeUTF(item.itemCode);
                            dout.writeLong(item.getDuration());
                        }
                        // Learned skills are stored by name only and relearned by name on load.
                        dout.writeInt(player.learnedSkills.size());
                        for (int i12 = 0; i12 < player.learnedSkills.size(); i12++) {
                            dout.writeUTF(((SkillInfo) player.learnedSkills.elementAt(i12)).name);
                        }
                        // Hit offsets close the member's block.
                        dout.writeInt(player.hitX);
                        dout.writeInt(player.hitY);
                    }
                    // The departed member uses the same layout as a party member, behind a
                    // presence flag.
                    if (departedPlayer != null) {
                        dout.writeBoolean(true);
                        dout.writeInt(departedPlayer.firstTalent);
                        dout.writeInt(departedPlayer.secondTalent);
                        dout.writeInt(departedPlayer.thirdTalent);
                        dout.writeInt(departedPlayer.attackOffset);
                        dout.writeInt(departedPlayer.defenseOffset);
                        dout.writeInt(departedPlayer.startOffsetY);
                        dout.writeInt(departedPlayer.startOffsetX);
                        dout.writeUTF(departedPlayer.expRequired);
                        dout.writeUTF(departedPlayer.life);
                        dout.writeUTF(departedPlayer.qi);
                        dout.writeUTF(departedPlayer.soul);
                        dout.writeUTF(departedPlayer.attackText);
                        dout.writeUTF(departedPlayer.defense);
                        dout.writeUTF(departedPlayer.critRate);
                        dout.writeUTF(departedPlayer.dodge);
                        dout.writeUTF(departedPlayer.agility);
                        dout.writeUTF(departedPlayer.name);
                        dout.writeInt(departedPlayer.skills.length);
                        for (int i10 = 0; i10 < departedPlayer.skills.length; i10++) {
                            dout.writeUTF(departedPlayer.skills[i10].name);
                            dout.writeInt(departedPlayer.skills[i10].id);
                            dout.writeBoolean(departedPlayer.skills[i10].damaging);
                            dout.writeUTF(departedPlayer.skills[i10].description);
                            dout.writeInt(departedPlayer.skills[i10].cost);
                            dout.writeInt(departedPlayer.skills[i10].range);
                            dout.writeInt(departedPlayer.skills[i10].power);
                            dout.writeBoolean(departedPlayer.skills[i10].singleTarget);
                            dout.writeInt(departedPlayer.skills[i10].statusType);
                            dout.writeInt(departedPlayer.skills[i10].duration);
                            dout.writeUTF(departedPlayer.skills[i10].iconName);
                            dout.writeUTF(departedPlayer.skills[i10].effectName);
                        }
                        dout.writeInt(departedPlayer.extraSkills.length);
                        for (int i11 = 0; i11 < departedPlayer.extraSkills.length; i11++) {
                            dout.writeUTF(departedPlayer.extraSkills[i11].name);
                            dout.writeInt(departedPlayer.extraSkills[i11].id);
                            dout.writeBoolean(departedPlayer.extraSkills[i11].damaging);
                            dout.writeUTF(departedPlayer.extraSkills[i11].description);
                            dout.writeInt(departedPlayer.extraSkills[i11].cost);
                            dout.writeInt(departedPlayer.extraSkills[i11].range);
                            dout.writeInt(departedPlayer.extraSkills[i11].power);
                            dout.writeBoolean(departedPlayer.extraSkills[i11].singleTarget);
                            dout.writeInt(departedPlayer.extraSkills[i11].statusType);
                            dout.writeInt(departedPlayer.extraSkills[i11].duration);
                            dout.writeUTF(departedPlayer.extraSkills[i11].iconName);
                            dout.writeUTF(departedPlayer.extraSkills[i11].effectName);
                        }
                        dout.writeInt(departedPlayer.getLevel());
                        dout.writeInt(departedPlayer.getCurrentQi());
                        dout.writeInt(departedPlayer.getCurrentLife());
                        dout.writeInt(departedPlayer.getExp());
                        dout.writeInt(departedPlayer.getCurrentSoul());
                        if (departedPlayer.getWeapon() != null) {
                            dout.writeUTF(departedPlayer.getWeapon().itemCode);
                        } else {
                            dout.writeUTF("无");
                        }
                        if (departedPlayer.getClothes() != null) {
                            dout.writeUTF(departedPlayer.getClothes().itemCode);
                        } else {
                            dout.writeUTF("无");
                        }
                        if (departedPlayer.getShoes() != null) {
                            dout.writeUTF(departedPlayer.getShoes().itemCode);
                        } else {
                            dout.writeUTF("无");
                        }
                        if (departedPlayer.getAccessory() != null) {
                            dout.writeUTF(departedPlayer.getAccessory().itemCode);
                        } else {
                            dout.writeUTF("无");
                        }
                        Vector items = departedPlayer.getBag().items;
                        dout.writeInt(items.size());
                        int itemCount = items.size();
                        for (int i12 = 0; i12 < itemCount; i12++) {
                            Item item = (Item) items.elementAt(i12);
                            dout.writeUTF(item.itemCode);
                            dout.writeLong(item.getDuration());
                        }
                        dout.writeInt(departedPlayer.learnedSkills.size());
                        for (int i13 = 0; i13 < departedPlayer.learnedSkills.size(); i13++) {
                            dout.writeUTF(((SkillInfo) departedPlayer.learnedSkills.elementAt(i13)).name);
                        }
                        dout.writeInt(departedPlayer.hitX);
                        dout.writeInt(departedPlayer.hitY);
                    } else {
                        dout.writeBoolean(false);
                    }
                    // Inventory categories are written in the order 0, 2, 1, 3, each as a count
                    // followed by code and position pairs; loadGame reads them in the same order.
                    Vector consumables = inventory.getCategory(0);
                    dout.writeInt(consumables.size());
                    int consumableCount = consumables.size();
                    for (int i = 0; i < consumableCount; i++) {
                        Item item = (Item) consumables.elementAt(i);
                        dout.writeUTF(item.itemCode);
                        dout.writeInt(item.getPosition());
                    }
                    Vector specials = inventory.getCategory(2);
                    dout.writeInt(specials.size());
                    int specialCount = specials.size();
                    for (int i = 0; i < specialCount; i++) {
                        Item item = (Item) specials.elementAt(i);
                        dout.writeUTF(item.itemCode);
                        dout.writeInt(item.getPosition());
                    }
                    Vector equipment = inventory.getCategory(1);
                    dout.writeInt(equipment.size());
                    int equipmentCount = equipment.size();
                    for (int i = 0; i < equipmentCount; i++) {
                        Item item = (Item) equipment.elementAt(i);
                        dout.writeUTF(item.itemCode);
                        dout.writeInt(item.getPosition());
                    }
                    Vector ornaments = inventory.getCategory(3);
                    dout.writeInt(ornaments.size());
                    int ornamentCount = ornaments.size();
                    for (int i = 0; i < ornamentCount; i++) {
                        Item item = (Item) ornaments.elementAt(i);
                        dout.writeUTF(item.itemCode);
                        dout.writeInt(item.getPosition());
                    }
                    // NPC states are written with no count, so Share.npcCount must be the same
                    // when the save is loaded.
                    for (int i17 = 0; i17 < npcStates.length; i17++) {
                        dout.writeInt(npcStates[i17]);
                    }
                    // Gold, the static flying flag and the task id come next.
                    dout.writeInt(gold);
                    dout.writeBoolean(flying);
                    dout.writeInt(taskId);
                    // extensionFlags is written without a count as well, so its length
                    // (Share.sideQuestCount) must match between the save and the load.
                    for (int i18 = 0; i18 < extensionFlags.length; i18++) {
                        dout.writeInt(extensionFlags[i18]);
                    }
                    // The record ends with the three booleans flyEnabled, disappear and
                    // chestOpenEnabled, read last by loadGame.
                    dout.writeBoolean(flyEnabled);
                    dout.writeBoolean(disappear);
                    dout.writeBoolean(chestOpenEnabled);
                    // The data record is written the same way: added when the store is empty,
                    // overwritten as record 1 otherwise.
                    byte[] dataRecord = bout.toByteArray();
                    if (store.getNumRecords() == 0) {
                        store.addRecord(dataRecord, 0, dataRecord.length);
                    } else {
                        store.setRecord(1, dataRecord, 0, dataRecord.length);
                    }
                } catch (Throwable e) {
                    // A failure anywhere is reported, and the title record written earlier stays
                    // in place.
                    display.reportError(e, "RolePlayingCanvas.save()");
                } finally {
                    // Streams and the store are closed even after a failure. Close errors are only
                    // printed, so saveState always returns to 0.
                    if (dout != null) {
                        try {
                            dout.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (bout != null) {
                        try {
                            bout.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                    saveState = 0;
                }
            }
            // Reached after every save state, so the saving text is painted before and during the
            // write.
            this.framePainter.updateMask();
            this.menu.advanceArrow();
            this.display.repaint();
            this.display.serviceRepaints();
            System.currentTimeMillis();
        } catch (Throwable e5) {
            // Errors are reported and the next tick runs normally.
            display.reportError(e5, "RolePlayingCanvas.update()");
        }
    }

    /**
     * Draws the progress bar and the chosen tip, vertically centred. With a font height of 12,
     * each line takes 17 pixels, so three lines start 25 pixels above centerY.
     */
    public final void paintLoading(Graphics g, int now, int total) {
        this.scrollRoller.paintProgress(g, now, total, screenWidth, screenHeight);
        g.setColor(16777215);
        g.setClip(0, 0, screenWidth, screenHeight);
        FramePainter.drawLines(g, tipLines, 0, tipLines.length, 15,
                centerY - ((GameCanvas.smallFont.getHeight() + 5) * tipLines.length >> 1),
                GameCanvas.smallFont.getHeight() + 5, GameCanvas.smallFont);
    }

    /**
     * Renders one frame. The map layers go into the back buffer, which is redrawn only when the
     * menu is hidden and no save is pending, and the buffer is copied out or waved. Bars, menu,
     * dialog, saving text, info, splash, film bars, mask, skip label, plot image, fee screen and
     * pause text are then drawn over it in that order. Errors are reported instead of thrown.
     */
    public final void paint(Graphics g) {
        try {
            g.setFont(GameCanvas.smallFont);
            int cameraX = getCameraX();
            int cameraY = getCameraY();
            int offsetX;
            int viewWidth;
            // During a distortion the whole wider buffer is used, offset by 10, so the wave has
            // pixels beyond both screen edges.
            if (distortMode == 0) {
                offsetX = 0;
                viewWidth = this.screenWidth;
            } else {
                offsetX = 10;
                viewWidth = bufferWidth;
            }
            int left;
            // A map narrower than the view is drawn centred, and the subtraction is done before
            // the shift. A 200-wide map in a 240-wide view starts at 20.
            if (this.map.width < viewWidth) {
                left = viewWidth - this.map.width >> 1;
                viewWidth = this.map.width;
            } else {
                left = 0;
            }
            int top;
            int viewHeight;
            if (this.map.height < screenHeight) {
                top = screenHeight - this.map.height >> 1;
                viewHeight = this.map.height;
            } else {
                top = 0;
                viewHeight = screenHeight;
            }
            // While the menu shows or a save is pending, the old buffer is reused unchanged; the
            // save thumbnail relies on that.
            if (!menu.isShowing() && saveState == 0) {
                backBufferGraphics.setClip(0, 0, bufferWidth, screenHeight);
                backBufferGraphics.setColor(0);
                backBufferGraphics.fillRect(0, 0, bufferWidth, screenHeight);
                int shakeX = 0;
                int shakeY = 0;
                // One random shake of up to 5 pixels across and 3 down or up is applied only on
                // the frame the vibration timer runs out; other frames draw unshaken.
                if (vibrating) {
                    if (vibrationTimer.getRemaining() == 0L) {
                        shakeX = StringUtil.randomInt(-5, 5);
                        shakeY = StringUtil.randomInt(-3, 3);
                        vibrationCount++;
                        vibrationTimer.setDuration(vibrationInterval);
                        vibrationTimer.start();
                        vibrationTimer.pause();
                    }
                    if (vibrationCount > vibrationTimes) {
                        vibrating = false;
                        vibrationCount = 0;
                    }
                }
                GameMap currentMap = this.map;
                // Camera and shake offsets move the layers, while left, top and the view size clip
                // the drawing to the map area.
                int drawX = offsetX - cameraX + shakeX;
                int drawY = -cameraY + shakeY;
                for (int i13 = 0; i13 < currentMap.layers.length; i13++) {
                    currentMap.layers[i13].drawTiles(backBufferGraphics, mapImages, drawX, drawY, left, top, viewWidth, viewHeight, false);
                    currentMap.layers[i13].drawSprites(backBufferGraphics, drawX, drawY, left, top, viewWidth, viewHeight);
                }
            }
            // During a distortion the buffer is drawn through drawWave, and the hero, who was
            // taken off layer 1, is updated and painted directly on top so it is not waved.
            if (distortMode == 0) {
                g.drawImage(backBuffer, 0, 0, 20);
            } else {
                GameCanvas.drawWave(g, backBuffer, 0, 0, bufferWidth, screenHeight, 1, distortLevel, waveTime += 3L, -10, 0, 20);
                hero.update();
                hero.paint(g, -cameraX, -cameraY, left, top, viewWidth, viewHeight);
            }
            if (targetX == -1 && targetY == -1 && marginHeight == 0 && distortMode == 0 && pendingScripts.size() == 0
                    && (framePainter.isMaskFinished() || framePainter.getMaskType() == 1) && !dialogBox.isBusy()
                    && !menu.isShowing()) {
                if (guideX != -1 && guideY != -1) {
                    int deltaX = guideX - hero.getX();
                    int deltaY = guideY - hero.getY();
                    int dxAbs = Math.abs(deltaX);
                    int dyAbs = Math.abs(deltaY);
                    if (dxAbs > 50 || dyAbs > 50) {
                        int screenX = hero.getX() - getCameraX();
                        int screenY = hero.getY() - getCameraY();
                        int direction = deltaX > 0 ? deltaY > 0 ? 4 : 1 : deltaY > 0 ? 3 : 2;
                        int spaceUp = screenY - 10;
                        int spaceDown = (screenHeight - screenY) - 10;
                        int spaceLeft = screenX - 10;
                        int spaceRight = (screenWidth - screenX) - 10;
                        if (dxAbs < 50) {
                            switch (direction) {
                                default:
                                    break;
                            }
                        } else if (dyAbs < 50) {
                            switch (direction) {
                                default:
                                    break;
                            }
                        } else {
                            switch (direction) {
                                case 1:
                                    if (dxAbs * spaceUp <= dyAbs * spaceRight) {
                                        Math.min(dyAbs, spaceUp);
                                        break;
                                    }
                                    Math.min(dxAbs, spaceRight);
                                    break;
                                case 2:
                                    if (dxAbs * spaceUp <= dyAbs * spaceLeft) {
                                        Math.min(dyAbs, spaceUp);
                                        break;
                                    }
                                    Math.min(dxAbs, spaceLeft);
                                    break;
                                case 3:
                                    if (dxAbs * spaceDown <= dyAbs * spaceLeft) {
                                        Math.min(dyAbs, spaceDown);
                                        break;
                                    }
                                    Math.min(dxAbs, spaceLeft);
                                    break;
                                default:
                                    if (dxAbs * spaceDown <= dyAbs * spaceRight) {
                                        Math.min(dyAbs, spaceDown);
                                        break;
                                    }
                                    Math.min(dxAbs, spaceRight);
                                    break;
                            }
                        }
                    }
                }
            }
            // The bars are painted over the top and bottom edges in Share.screenBorderColor at the
            // current height.
            if (marginHeight > 0) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(Share.screenBorderColor);
                g.fillRect(0, 0, screenWidth, marginHeight);
                g.fillRect(0, screenHeight - marginHeight, screenWidth, marginHeight);
            }
            this.menu.paint(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The dialog box is anchored just above the bottom edge, in the middle of the screen.
            dialogBox.draw(g, this.centerX, screenHeight - 4, 33, portraitImages);
            // Any save state other than 0 shows the saving text centred on screen.
            if (saveState != 0) {
                this.framePainter.drawCenteredText(g, "正在存储", this.centerX, this.centerY, GameCanvas.smallFont, 3);
            }
            // The message disappears, and is cleared, on the first frame after infoTimer runs out.
            if (infoText != null) {
                if (infoTimer.getRemaining() > 0L) {
                    this.framePainter.drawText(g, infoText);
                } else {
                    infoText = null;
                }
            }
            // One full-screen fill of splashColor is drawn on the frame the timer expires. The
            // timer then restarts, until splashIndex reaches splashCount.
            if (splashIndex < splashCount && splashTimer.getRemaining() == 0L) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(splashColor);
                g.fillRect(0, 0, screenWidth, screenHeight);
                splashIndex++;
                splashTimer.setDuration(splashInterval);
                splashTimer.start();
                splashTimer.pause();
            }
            if (filmEnabled) {
                if (filmCurrent < filmHeight) {
                    // The film bars grow by doubling plus 5 each frame and are capped at
                    // filmHeight. For a height of 40 they go 5, 15, 35, then 40.
                    filmCurrent = (filmCurrent << 1) + 5;
                    if (filmCurrent > filmHeight) {
                        filmCurrent = filmHeight;
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, filmCurrent);
                g.fillRect(0, screenHeight - filmCurrent, screenWidth, filmCurrent);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // The mask overlay is drawn after the map effects, so fades cover them too.
            this.framePainter.paintMaskOverlay(g, 0, 0, screenWidth, screenHeight);
            // The skip label sits 5 pixels from the bottom-right corner.
            if (this.introMode) {
                g.setColor(255, 255, 255);
                g.drawString("跳过", (screenWidth - GameCanvas.smallFont.stringWidth("跳过")) - 5,
                        (screenHeight - GameCanvas.smallFont.getHeight()) - 5, 20);
            }
            // The plot image is drawn over almost everything; only the fee screen and the pause
            // text come later.
            if (plotImageShown && plotImage != null) {
                g.drawImage(plotImage, 0, 0, 20);
            }
            // The fee screen covers the whole screen with its text, centred near the top, and
            // confirm and cancel labels in the bottom corners.
            if (feeDialogShown) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(206, 180, 151);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(81, 32, 55);
                for (int i5 = 0; i5 < feeLines.length; i5++) {
                    g.drawString(feeLines[i5], screenWidth / 2, 18 + i5 * (GameCanvas.smallFont.getHeight() + 5), 17);
                }
                g.setColor(16777215);
                g.drawString("确定", 2, screenHeight - GameCanvas.smallFont.getHeight(), 20);
                g.drawString("取消", (screenWidth - GameCanvas.smallFont.stringWidth("取消")) - 2,
                        screenHeight - GameCanvas.smallFont.getHeight(), 20);
            }
            // The pause prompt is the last thing drawn, above every overlay.
            if (!this.paused) {
                return;
            }
            this.framePainter.drawCenteredText(g, "0键继续", this.centerX, this.centerY, GameCanvas.smallFont, 3);
        } catch (Throwable e1) {
            display.reportError(e1, "RolePlayingCanvas.paint(g)");
        }
    }

    /**
     * Advances script-driven motion, or drains the script queue when nothing moves. It does
     * nothing during a handoff, a wait, an open script list, a plot image or a fee screen. A
     * target is walked horizontally first, then vertically, one step per tick, with the last step
     * shortened to land exactly on the target.
     */
    private void updateHeroMovement() {
        if (!handingOff && waitTimer.getRemaining() <= 0L && !scriptListOpen && !plotImageShown && !feeDialogShown) {
            if (targetX != -1) {
                int distanceX = targetX - movingTarget.getX();
                // If X is already matched, the X leg ends here. The mover stops unless a Y leg
                // remains; a Y already matched is cleared and stops it too.
                if (distanceX == 0) {
                    if (movingTarget == hero) {
                        if (targetY == -1) {
                            hero.setDirection(0, true);
                        } else if (targetY == hero.getY()) {
                            hero.setDirection(0, true);
                            targetY = -1;
                        }
                    } else if (movingTarget instanceof MapSprite) {
                        MapSprite npc = (MapSprite) movingTarget;
                        if (targetY == -1) {
                            npc.setState(0);
                        } else if (targetY == npc.getY()) {
                            npc.setState(0);
                            targetY = -1;
                        }
                    }
                    targetX = -1;
                    return;
                }
                // Negative distance means the target is left of the mover, so it faces left (4);
                // otherwise it faces right (8).
                int action = distanceX < 0 ? 4 : 8;
                if (movingTarget == hero) {
                    int speed;
                    // The hero's speed follows its state. Standing or walking while flying
                    // switches to state 3 at fly speed, and flying state while on the ground
                    // switches back to walking. Any other state returns without moving, so the
                    // target stays pending.
                    switch (hero.direction) {
                        case 0:
                            if (flying) {
                                hero.setDirection(3, true);
                                speed = Share.flySpeed;
                                break;
                            }
                            hero.setDirection(1, true);
                            speed = Share.walkSpeed;
                            break;
                        case 1:
                            if (flying) {
                                hero.setDirection(3, true);
                                speed = Share.flySpeed;
                                break;
                            }
                            speed = Share.walkSpeed;
                            break;
                        case 3:
                            if (flying) {
                                speed = Share.flySpeed;
                                break;
                            }
                            hero.setDirection(1, true);
                            speed = Share.walkSpeed;
                            break;
                        default:
                            return;
                    }
                    hero.setAction(action);
                    int abs;
                    // A distance larger than one step takes a full step. Otherwise the remaining
                    // distance is moved and the X leg ends; for example, from X 100 to 130 at
                    // speed 4, seven full steps reach 128 and the eighth moves 2.
                    if ((abs = Math.abs(distanceX)) > speed) {
                        moveCharacter(hero, action, speed, 0, !ignoreCollision);
                        return;
                    }
                    // The last step is the exact remainder, so the hero lands on targetX, unless
                    // collision stops it. It keeps walking when a Y leg follows.
                    moveCharacter(hero, action, abs, 0, !ignoreCollision);
                    targetX = -1;
                    if (targetY == -1) {
                        hero.setDirection(0, true);
                    }
                } else if (movingTarget instanceof MapSprite) {
                    // NPCs walk in state 1 at targetSpeed and stop (state 0) when done, unless a Y
                    // leg follows.
                    MapSprite npc = (MapSprite) movingTarget;
                    npc.setState(1);
                    npc.setDirection(action);
                    int velocity = targetSpeed;
                    int abs;
                    if ((abs = Math.abs(distanceX)) > velocity) {
                        moveCharacterSmooth(npc, action, velocity, 0, true);
                        return;
                    }
                    moveCharacterSmooth(npc, action, abs, 0, true);
                    targetX = -1;
                    if (targetY == -1) {
                        npc.setState(0);
                    }
                }
            } else if (targetY != -1) {
                int distanceY = targetY - movingTarget.getY();
                // When the Y target is already matched, the leg ends at once and the mover stops.
                if (distanceY == 0) {
                    if (movingTarget == hero) {
                        hero.setDirection(0, true);
                    } else if (movingTarget instanceof MapSprite) {
                        ((MapSprite) movingTarget).setState(0);
                    }
                    targetY = -1;
                    return;
                }
                // Negative distanceY means the target lies above the mover, so it faces up (1). Otherwise
                // it faces down (2).
                int action = distanceY < 0 ? 1 : 2;
                // The vertical leg chooses the hero's speed by the same rules as the horizontal
                // one, and the hero always stands after the last step.
                if (movingTarget == hero) {
                    int speed;
                    switch (hero.direction) {
                        case 0:
                            if (flying) {
                                hero.setDirection(3, true);
                                speed = Share.flySpeed;
                                break;
                            }
                            hero.setDirection(1, true);
                            speed = Share.walkSpeed;
                            break;
                        case 1:
                            if (flying) {
                                hero.setDirection(3, true);
                                speed = Share.flySpeed;
                                break;
                            }
                            speed = Share.walkSpeed;
                            break;
                        case 3:
                            if (flying) {
                                speed = Share.flySpeed;
                                break;
                            }
                            hero.setDirection(1, true);
                            speed = Share.walkSpeed;
                            break;
                        default:
                            return;
                    }
                    hero.setAction(action);
                    int abs;
                    if ((abs = Math.abs(distanceY)) > speed) {
                        moveCharacter(hero, action, speed, 0, !ignoreCollision);
                        return;
                    }
                    moveCharacter(hero, action, abs, 0, !ignoreCollision);
                    hero.setDirection(0, true);
                    targetY = -1;
                    return;
                }
                if (movingTarget instanceof MapSprite) {
                    MapSprite npc = (MapSprite) movingTarget;
                    npc.setState(1);
                    npc.setDirection(action);
                    int velocity = targetSpeed;
                    int abs;
                    if ((abs = Math.abs(distanceY)) > velocity) {
                        moveCharacterSmooth(npc, action, velocity, 0, true);
                        return;
                    }
                    moveCharacterSmooth(npc, action, abs, 0, true);
                    npc.setState(0);
                    targetY = -1;
                }
            } else if (cameraDestX == -1 && cameraDestY == -1 && !dialogBox.isBusy() && !hero.isTalking() && !menu.isShowing()) {
                // 依次执行脚本列表中排队的语句
                while (pendingScripts.size() > 0) {
                    // Statements are taken from the front in the order they were queued, each
                    // executed with the context it was queued with. Moves and dialogs started here
                    // do not stop the loop; only a script wait or break whose conditions hold ends
                    // this tick's draining.
                    Object[] event = (Object[]) pendingScripts.firstElement();
                    String script = (String) event[0];
                    String command = Share.extractName(script);
                    pendingScripts.removeElementAt(0);
                    // wait and break are handled here rather than in execute. A passing wait
                    // starts waitTimer for the evaluated duration, and a passing break just
                    // returns, so the rest continues next tick. When their conditions fail,
                    // draining carries on with the next statement.
                    if (script.startsWith("script") && (command.equals("wait") || command.equals("break"))) {
                        System.out.println(script);
                        if (checkConditions(Share.conditionsOf(script))) {
                            if (command.equals("wait")) {
                                waitTimer.setDuration((int) variables.evaluate(Share.parseParams(script)[0]));
                                waitTimer.start();
                                waitTimer.pause();
                                return;
                            }
                            return;
                        }
                    } else {
                        // Statements run through execute, which sends any openScriptList it meets
                        // back into queueing.
                        execute(script, event[1]);
                    }
                }
            }
        }
    }

    /**
     * Starts the fade that ends in onAnimationEnd, and records the next area's names and spawn;
     * the names are read only when the scene is entered again.
     */
    private void changeArea(String mapFile, String spriteFile, String animFile, int spawnX, int spawnY, int spawnDir) {
        fadeMap(true);
        mapName = mapFile;
        tileSetName = spriteFile;
        sceneryName = animFile;
        startX = spawnX;
        startY = spawnY;
        startDirection = spawnDir;
    }

    /**
     * Refreshes every bag, then starts mask type 0. Fading in passes this object as the listener
     * so onAnimationEnd runs when it finishes; world.fadeOut passes null, so nothing follows it.
     */
    private void fadeMap(boolean fadeIn) {
        for (int i = 0; i < players.size(); i++) {
            ((PartyMember) players.elementAt(i)).getBag().updateAll();
        }
        framePainter.startMask(0, fadeIn ? this : null);
    }

    /**
     * Starts a weakening (1) or enhancing (2) distortion; any other mode is ignored. The hero is
     * stopped and taken off layer 1 so paint can draw it unwaved, and weakening puts it back when
     * the level reaches 0.
     */
    private void distortWorld(int mode) {
        switch (mode) {
            case 1:
                distortLevel = 10;
                hero.setDirection(0, false);
                this.map.layers[1].removeSprite(hero);
                break;
            case 2:
                distortLevel = 0;
                hero.setDirection(0, false);
                this.map.layers[1].removeSprite(hero);
                break;
            default:
                return;
        }
        for (int i = 0; i < players.size(); i++) {
            ((PartyMember) players.elementAt(i)).getBag().updateAll();
        }
        distortMode = mode;
        distortTimer.start();
        distortTimer.pause();
    }

    /**
     * Left edge of the view: the focus minus half the screen, clamped to the map. A map narrower
     * than the screen gives a negative value that centres it; a 200-wide map on a 240-wide screen
     * gives -20.
     */
    private int getCameraX() {
        if (this.map.width > screenWidth) {
            return Math.max(Math.min(focusX - centerX, this.map.width - screenWidth), 0);
        }
        return (this.map.width >> 1) - centerX;
    }

    /**
     * Same as getCameraX but 15 pixels higher, so the focus sits 15 pixels below the screen
     * centre. Short maps are centred.
     */
    private int getCameraY() {
        if (this.map.height > screenHeight) {
            return Math.max(Math.min((focusY - centerY) - 15, this.map.height - screenHeight), 0);
        }
        return (this.map.height >> 1) - centerY;
    }

    /**
     * Finds an NPC by NPC index among the active ones only, returning null for one that exists
     * only in npcs.
     */
    private MapSprite findNpc(int index) {
        int size = activeNpcs.size();
        for (int i = 0; i < size; i++) {
            MapSprite cs = (MapSprite) activeNpcs.elementAt(i);
            if (cs.mapIndex == index) {
                return cs;
            }
        }
        return null;
    }

    /**
     * Loads an NPC's animation, talk strings, talk regions and, if its config asks for it,
     * portrait animation, when the index is not loaded yet. It returns the config only when it was
     * loaded now and null if the NPC was already loaded. Errors are reported and may leave the
     * index partly filled.
     */
    private ConfigTable loadNpcResource(int index) {
        ConfigTable config = null;
        if (npcAnims[index] == null) {
            try {
                config = new ConfigTable(StringTable.load(new StringBuffer("/str/config_npc_").append(Share.npcConfigs[index]).append(".str").toString()));
                npcAnims[index] = AnimationData.load(new StringBuffer("/ant/npc_").append(Share.npcAnts[index]).append(".ant").toString());
                npcTalks[index] = StringTable.load(new StringBuffer("/str/talk_npc_").append(Share.npcTalks[index]).append(".str").toString());
                npcTalkRegions[index] = Share.parseRegions(config.get("对话区域"));
                if (config.get("对话肖像").equals("有")) {
                    npcPortraitAnims[index] = AnimationData.load(new StringBuffer("/ant/portrait_npc_").append(index).append(".ant").toString());
                }
            } catch (Exception e) {
                display.reportError(e, new StringBuffer("RolePlayingCanvas.loadNpcResource(").append(index).append(")").toString());
            }
        }
        return config;
    }

    /**
     * Only marks the request; onTick does the writing two ticks later.
     */
    public final void requestSave(int slot) {
        saveState = 1;
        saveSlot = slot;
    }

    /**
     * Rebuilds the game from the slot's data record, reading in exactly the order onTick writes.
     * An empty store leaves everything as a new game, and errors are reported with whatever was
     * read so far kept. It runs from loadStep(0) before the map exists, so restored NPCs and masks
     * are attached to layers afterwards.
     */
    private void loadGame() {
        RecordStore store = null;
        DataInputStream din = null;
        try {
            // The store is opened with create set to true, so a missing slot yields an empty store
            // rather than an error.
            if ((store = RecordStore.openRecordStore(new StringBuffer("TWOF_DATA").append(saveRecord.slot).toString(), true)).getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                din = StringUtil.toDataInput(data, 0, data.length);
                // A saved music file is only loaded here; the last load step starts it playing.
                if (din.readBoolean()) {
                    MusicPlayer.load(din.readUTF());
                }
                avatar = din.readInt();
                encounterSteps = din.readInt();
                focusX = din.readInt();
                focusY = din.readInt();
                timeEnabled = din.readBoolean();
                birdEnabled = din.readBoolean();
                grayMode = din.readBoolean();
                dayTime = din.readBoolean();
                timePaused = din.readBoolean();
                // The map animation is chosen here because dayTime has just been read.
                if (!dayTime && (sceneryName.equals("indoor") || sceneryName.equals("village")
                        || sceneryName.equals("holyCity") || sceneryName.equals("square"))) {
                    mapAnim = AnimationData.load(new StringBuffer("/ant/").append(sceneryName).append("_night.ant").toString());
                } else {
                    mapAnim = AnimationData.load(new StringBuffer("/ant/").append(sceneryName).append(".ant").toString());
                }
                // The hero's state is restored before its facing, mirroring the order in which
                // they were written.
                hero.setX(din.readInt());
                hero.setY(din.readInt());
                hero.setDirection(din.readInt(), true);
                hero.setAction(din.readInt());
                guideX = din.readInt();
                guideY = din.readInt();
                if (din.readBoolean()) {
                    guideText = din.readUTF();
                }
                // Saved variables are replayed as name=value assignments.
                int length = din.readInt();
                for (int index = 0; index < length; index++) {
                    String varName = din.readUTF();
                    variables.evaluate(new StringBuffer(String.valueOf(varName)).append("=").append(din.readLong()).toString());
                }
                // NPC resources are loaded for every flagged index first, so the animation tag
                // reads below find their animation sets.
                for (int index2 = 0; index2 < npcAnims.length; index2++) {
                    if (din.readBoolean()) {
                        loadNpcResource(index2);
                    }
                }
                for (int index3 = 0; index3 < npcs.length; index3++) {
                    if (din.readBoolean()) {
                        // The five reads are arguments of one constructor call. Java evaluates
                        // them left to right, matching the written order of x, y, NPC index and
                        // the two flags.
                        npcs[index3] = new MapSprite(din.readInt(), din.readInt(), din.readInt(), din.readBoolean(), din.readBoolean());
                        npcs[index3].attachTo(this);
                        npcs[index3].setSpriteSets(npcAnims);
                        npcs[index3].setCollisionBoxes(npcTalkRegions);
                        npcs[index3].setEvents(npcTalks);
                        npcs[index3].setImages(renwuImages);
                        npcs[index3].setListener((ScriptHandler) this);
                        // The tag is read only for loaded NPCs, the same condition under which it
                        // was written.
                        if (npcAnims[index3] != null) {
                            npcs[index3].setSprite(npcAnims[index3].findAnimation(din.readUTF()));
                        }
                        npcs[index3].direction = din.readInt();
                        npcs[index3].stateIndex = din.readInt();
                        npcs[index3].speed = din.readInt();
                        npcs[index3].stepsLeft = din.readInt();
                        npcs[index3].randomSeed = din.readInt();
                        npcs[index3].triggerCount = din.readInt();
                        npcs[index3].pathIndex = din.readInt();
                        npcs[index3].deltaX = din.readInt();
                        npcs[index3].deltaY = din.readInt();
                        npcs[index3].hidden = din.readBoolean();
                        npcs[index3].blocking = din.readBoolean();
                        npcs[index3].moving = din.readBoolean();
                        npcs[index3].stepping = din.readBoolean();
                        npcs[index3].pathDirty = din.readBoolean();
                        int regionCount = din.readInt();
                        for (int i = 0; i < regionCount; i++) {
                            npcs[index3].addWanderArea(din.readInt(), din.readInt(), din.readInt(), din.readInt());
                        }
                        int nodeCount = din.readInt();
                        for (int i = 0; i < nodeCount; i++) {
                            npcs[index3].addPathPoint(din.readInt(), din.readInt());
                        }
                        npcs[index3].setAnimating(din.readBoolean());
                        if (npcs[index3].isAnimating()) {
                            npcs[index3].playAnimation(din.readUTF());
                        }
                    }
                }
                // Active NPCs are looked up by the saved indices, so each must name a slot rebuilt
                // above.
                int npcCount = din.readInt();
                for (int i = 0; i < npcCount; i++) {
                    MapSprite npc = npcs[din.readInt()];
                    activeNpcs.addElement(npc);
                }
                // Masks are rebuilt with their saved enabled flag and attached to layer 2 by
                // loadStep.
                int maskCount = din.readInt();
                for (int i = 0; i < maskCount; i++) {
                    RectSprite comp = new RectSprite(din.readInt(), din.readInt(), din.readInt(), din.readInt());
                    comp.enabled = din.readBoolean();
                    masks.addElement(comp);
                }
                // Each saved member is appended to the party. The constructor built none when a
                // save is given, so the party is exactly what was saved.
                int playerCount = din.readInt();
                for (int i = 0; i < playerCount; i++) {
                    PartyMember player = new PartyMember(this);
                    player.firstTalent = din.readInt();
                    player.secondTalent = din.readInt();
                    player.thirdTalent = din.readInt();
                    player.attackOffset = din.readInt();
                    player.defenseOffset = din.readInt();
                    player.startOffsetY = din.readInt();
                    player.startOffsetX = din.readInt();
                    player.expRequired = din.readUTF();
                    player.life = din.readUTF();
                    player.qi = din.readUTF();
                    player.soul = din.readUTF();
                    player.attackText = din.readUTF();
                    player.defense = din.readUTF();
                    player.critRate = din.readUTF();
                    player.dodge = din.readUTF();
                    player.agility = din.readUTF();
                    player.name = din.readUTF();
                    player.skills = new SkillInfo[din.readInt()];
                    for (int index9 = 0; index9 < player.skills.length; index9++) {
                        // The twelve reads follow the SkillInfo argument order and rely on
                        // left-to-right evaluation to match the save.
                        player.skills[index9] = new SkillInfo(din.readUTF(), din.readInt(), din.readBoolean(), din.readUTF(), din.readInt(), din.readInt(), din.readInt(), din.readBoolean(), din.readInt(), din.readInt(), din.readUTF(), din.readUTF());
                    }
                    player.extraSkills = new SkillInfo[din.readInt()];
                    for (int index10 = 0; index10 < player.extraSkills.length; index10++) {
                        player.extraSkills[index10] = new SkillInfo(din.readUTF(), din.readInt(), din.readBoolean(), din.readUTF(), din.readInt(), din.readInt(), din.readInt(), din.readBoolean(), din.readInt(), din.readInt(), din.readUTF(), din.readUTF());
                        // Extra skills are also added to the member's skill list.
                        player.skillList.addElement(player.extraSkills[index10]);
                    }
                    player.setLevel(din.readInt());
                    player.setCurrentQi(din.readInt());
                    player.setCurrentLife(din.readInt());
                    player.setExp(din.readInt());
                    player.setCurrentSoul(din.readInt());
                    // Every equipment slot receives an Item made from the saved code, including
                    // the fixed code written for an empty slot.
                    player.equipWeapon(new Item(din.readUTF()), this);
                    player.equipClothes(new Item(din.readUTF()), this);
                    player.equipShoes(new Item(din.readUTF()), this);
                    player.equipAccessory(new Item(din.readUTF()), this);
                    // Items go straight into the bag's vector with their saved durations added.
                    Vector items = player.getBag().items;
                    int itemCount = din.readInt();
                    for (int j = 0; j < itemCount; j++) {
                        Item item = new Item(din.readUTF());
                        item.addDuration(din.readLong());
                        items.addElement(item);
                    }
                    int skillCount = din.readInt();
                    for (int j = 0; j < skillCount; j++) {
                        player.learnSkillByName(din.readUTF());
                    }
                    player.hitX = din.readInt();
                    player.hitY = din.readInt();
                    players.addElement(player);
                }
                // The departed member, when present, is read with the same layout.
                if (din.readBoolean()) {
                    departedPlayer = new PartyMember(this);
                    departedPlayer.firstTalent = din.readInt();
                    departedPlayer.secondTalent = din.readInt();
                    departedPlayer.thirdTalent = din.readInt();
                    departedPlayer.attackOffset = din.readInt();
                    departedPlayer.defenseOffset = din.readInt();
                    departedPlayer.startOffsetY = din.readInt();
                    departedPlayer.startOffsetX = din.readInt();
                    departedPlayer.expRequired = din.readUTF();
                    departedPlayer.life = din.readUTF();
                    departedPlayer.qi = din.readUTF();
                    departedPlayer.soul = din.readUTF();
                    departedPlayer.attackText = din.readUTF();
                    departedPlayer.defense = din.readUTF();
                    departedPlayer.critRate = din.readUTF();
                    departedPlayer.dodge = din.readUTF();
                    departedPlayer.agility = din.readUTF();
                    departedPlayer.name = din.readUTF();
                    departedPlayer.skills = new SkillInfo[din.readInt()];
                    for (int index13 = 0; index13 < departedPlayer.skills.length; index13++) {
                        departedPlayer.skills[index13] = new SkillInfo(din.readUTF(), din.readInt(), din.readBoolean(), din.readUTF(), din.readInt(), din.readInt(), din.readInt(), din.readBoolean(), din.readInt(), din.readInt(), din.readUTF(), din.readUTF());
                    }
                    departedPlayer.extraSkills = new SkillInfo[din.readInt()];
                    for (int index14 = 0; index14 < departedPlayer.extraSkills.length; index14++) {
                        departedPlayer.extraSkills[index14] = new SkillInfo(din.readUTF(), din.readInt(), din.readBoolean(), din.readUTF(), din.readInt(), din.readInt(), din.readInt(), din.readBoolean(), din.readInt(), din.readInt(), din.readUTF(), din.readUTF());
                        departedPlayer.skillList.addElement(departedPlayer.extraSkills[index14]);
                    }
                    departedPlayer.setLevel(din.readInt());
                    departedPlayer.setCurrentQi(din.readInt());
                    departedPlayer.setCurrentLife(din.readInt());
                    departedPlayer.setExp(din.readInt());
                    departedPlayer.setCurrentSoul(din.readInt());
                    departedPlayer.equipWeapon(new Item(din.readUTF()), this);
                    departedPlayer.equipClothes(new Item(din.readUTF()), this);
                    departedPlayer.equipShoes(new Item(din.readUTF()), this);
                    departedPlayer.equipAccessory(new Item(din.readUTF()), this);
                    Vector items = departedPlayer.getBag().items;
                    int itemCount = din.readInt();
                    for (int i = 0; i < itemCount; i++) {
                        Item item = new Item(din.readUTF());
                        item.addDuration(din.readLong());
                        items.addElement(item);
                    }
                    int skillCount = din.readInt();
                    for (int i = 0; i < skillCount; i++) {
                        departedPlayer.learnSkillByName(din.readUTF());
                    }
                    departedPlayer.hitX = din.readInt();
                    departedPlayer.hitY = din.readInt();
                }
                // Categories are read in the order 0, 2, 1, 3, as written, each as code and
                // position pairs.
                Vector consumables = inventory.getCategory(0);
                int consumableCount = din.readInt();
                for (int i = 0; i < consumableCount; i++) {
                    consumables.addElement(new Item(din.readUTF(), din.readInt()));
                }
                Vector specials = inventory.getCategory(2);
                int specialCount = din.readInt();
                for (int i = 0; i < specialCount; i++) {
                    specials.addElement(new Item(din.readUTF(), din.readInt()));
                }
                Vector equipment = inventory.getCategory(1);
                int equipmentCount = din.readInt();
                for (int i = 0; i < equipmentCount; i++) {
                    equipment.addElement(new Item(din.readUTF(), din.readInt()));
                }
                Vector ornaments = inventory.getCategory(3);
                int ornamentCount = din.readInt();
                for (int i = 0; i < ornamentCount; i++) {
                    ornaments.addElement(new Item(din.readUTF(), din.readInt()));
                }
                // NPC states are read without a count, one per current NPC index.
                for (int index24 = 0; index24 < npcStates.length; index24++) {
                    npcStates[index24] = din.readInt();
                }
                // Gold passes through setGold, so an out-of-range saved value is capped.
                setGold(din.readInt());
                // flying is static; the last load step uses it to put the hero on layer 2.
                flying = din.readBoolean();
                taskId = din.readInt();
                for (int index25 = 0; index25 < extensionFlags.length; index25++) {
                    extensionFlags[index25] = din.readInt();
                }
                flyEnabled = din.readBoolean();
                disappear = din.readBoolean();
                chestOpenEnabled = din.readBoolean();
            }
        } catch (Throwable e) {
            // A truncated or mismatched record stops reading here, and the fields already read
            // stay applied.
            display.reportError(e, "RolePlayingCanvas.load()");
        } finally {
            // The stream and store are always closed, and close errors are only printed.
            if (din != null) {
                try {
                    din.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    public final Hero getHero() {
        return hero;
    }

    /**
     * animate true with show starts the bars at 0 so onTick grows them, and with hide starts them
     * at full height so they shrink. Without animation, the height jumps to full or to 0.
     */
    private void setBlackMargin(boolean show, boolean animate) {
        marginShown = show;
        if (animate) {
            if (!marginShown) {
                marginHeight = marginMaxHeight;
                return;
            }
        } else if (marginShown) {
            marginHeight = marginMaxHeight;
            return;
        }
        marginHeight = 0;
    }

    /**
     * Returns true only when every condition passes; an empty list passes. Each entry is trimmed
     * in place and matched by exact text or prefix. Isbranch returns branchResult at once and
     * ignores later entries, and any text no branch recognises fails the whole check.
     */
    public final boolean checkConditions(String[] conditions) {
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = conditions[i].trim();
            if (conditions[i].length() > 0) {
                // encounter() passes once encounterSteps has counted down to 0.
                if (conditions[i].equals("encounter()")) {
                    if (encounterSteps > 0) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==up")) {
                    if (hero.getAction() != 1) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==down")) {
                    if (hero.getAction() != 2) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==left")) {
                    if (hero.getAction() != 4) {
                        return false;
                    }
                } else if (conditions[i].equals("player.dir==right")) {
                    if (hero.getAction() != 8) {
                        return false;
                    }
                } else if (conditions[i].startsWith("eventMarked")) {
                    if (variables.evaluate(new StringBuffer("event").append(Share.conditionArgumentsOf(conditions[i])[0]).toString()) == 0L) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!eventMarked")) {
                    if (variables.evaluate(new StringBuffer("event").append(Share.conditionArgumentsOf(conditions[i])[0]).toString()) == 1L) {
                        return false;
                    }
                } else if (conditions[i].startsWith("feeMarked")) {
                    // Fee checks parse their first argument as an int for Share.hasFee.
                    if (!Share.hasFee(Integer.parseInt(Share.conditionArgumentsOf(conditions[i])[0]))) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!feeMarked")) {
                    if (Share.hasFee(Integer.parseInt(Share.conditionArgumentsOf(conditions[i])[0]))) {
                        return false;
                    }
                } else if (conditions[i].startsWith("npc.randomicityIsGreaterThan")) {
                    // NPC checks evaluate both arguments: the NPC index and the bound. The
                    // comparisons are strict, so greater-than fails on equality.
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (npcs[(int) variables.evaluate(param[0])].randomSeed <= (int) variables.evaluate(param[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("npc.randomicityIsLesserThan")) {
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (npcs[(int) variables.evaluate(param[0])].randomSeed >= (int) variables.evaluate(param[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("npc.talkCountIsGreaterThan")) {
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (npcs[(int) variables.evaluate(param[0])].triggerCount <= (int) variables.evaluate(param[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("npc.talkCountIsLesserThan")) {
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (npcs[(int) variables.evaluate(param[0])].triggerCount >= (int) variables.evaluate(param[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("itemCountIsGreaterThan")) {
                    // Item counts compare the inventory's count of the named code with the
                    // evaluated bound; itemExists needs a count above 0.
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (inventory.countOf(new Item(param[0])) <= (int) variables.evaluate(param[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("itemCountIsLesserThan")) {
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (inventory.countOf(new Item(param[0])) >= (int) variables.evaluate(param[1])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("itemExists")) {
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (inventory.countOf(new Item(param[0])) == 0) {
                        return false;
                    }
                } else if (conditions[i].startsWith("goldIsGreaterThan")) {
                    // Gold bounds are strict as well: goldIsGreaterThan(100) fails at exactly 100.
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (gold <= (int) variables.evaluate(param[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("goldIsLesserThan")) {
                    String[] param = Share.conditionArgumentsOf(conditions[i]);
                    if (gold >= (int) variables.evaluate(param[0])) {
                        return false;
                    }
                } else if (conditions[i].startsWith("gambleIswin")) {
                    // Reads the result stored by the gamble scene through gambleWon.
                    if (!gambleWon) {
                        return false;
                    }
                } else if (conditions[i].startsWith("!gambleIswin")) {
                    if (gambleWon) {
                        return false;
                    }
                } else if (conditions[i].startsWith("Isbranch")) {
                    return branchResult;
                } else {
                    // The fee state checks pass on a cached value of 0, STATE_SENT and
                    // STATE_FAILED respectively; every other unmatched text ends in false here.
                    if (conditions[i].equals("fee==valid")) {
                        if (FeeSentStore.getCached() != 0) {
                            return false;
                        }
                    } else if (conditions[i].equals("fee==denied")) {
                        if (FeeSentStore.getCached() != FeeSentStore.STATE_SENT) {
                            return false;
                        }
                    } else if (!conditions[i].equals("fee==cracked") || FeeSentStore.getCached() != FeeSentStore.STATE_FAILED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Called for each map sprite with a script in its name. It runs the element statements that
     * turn the sprite into an NPC, chaser or chest, then the npc, chest and enemyer statements
     * that configure the object created earlier in the same script. It returns the sprite to keep,
     * the replacement object, or null, and map objects get a random starting frame.
     */
    public final Sprite transform(Sprite sprite) {
        String statement;
        if (sprite.name != null && (statement = sprite.name.trim()).length() > 0) {
            // The hero position is published first so conditions and arguments can use player.x
            // and player.y.
            variables.evaluate(new StringBuffer("player.x=").append(hero.getX()).toString());
            variables.evaluate(new StringBuffer("player.y=").append(hero.getY()).toString());
            // A trailing semicolon is stripped so the split does not yield an empty last
            // statement.
            if (statement.endsWith(";")) {
                statement = statement.substring(0, statement.length() - 1);
            }
            // These hold what the element statements create. Later statements in the same script
            // act on them and are ignored while they are null.
            MapSprite npc = null;
            Chaser chaser = null;
            Chest chest = null;
            String[] expressions = Share.splitList(statement);
            for (int i = 0; i < expressions.length; i++) {
                expressions[i] = expressions[i].trim();
                String command = Share.extractName(expressions[i]);
                String[] params = Share.parseParams(expressions[i]);
                System.out.println(new StringBuffer("# ").append(expressions[i]).toString());
                if (checkConditions(Share.conditionsOf(expressions[i]))) {
                    if (expressions[i].startsWith("element")) {
                        // addToNpc reuses an NPC already active with that index; otherwise it
                        // reuses the stored object, moved to this sprite with its start point and
                        // trigger count reset, or builds a new one from the config. The NPC is
                        // then added to activeNpcs.
                        if (command.equals("addToNpc")) {
                            // While a save is being restored, NPCs come from the save, so the
                            // marker sprite is dropped.
                            if (saveRecord != null) {
                                return null;
                            }
                            int index2 = (int) variables.evaluate(params[0]);
                            ConfigTable cfg = loadNpcResource(index2);
                            if ((npc = findNpc(index2)) == null) {
                                if ((npc = npcs[index2]) == null) {
                                    // The two boolean flags come from two yes-or-no config
                                    // entries. cfg is non-null here only when loadNpcResource
                                    // loaded the index just now.
                                    npc = new MapSprite(sprite.getX(), sprite.getY(), index2, cfg.get("左右移动").equals("是"), cfg.get("上下移动").equals("是"));
                                    npc.attachTo(this);
                                    npc.setSpriteSets(npcAnims);
                                    npc.setCollisionBoxes(npcTalkRegions);
                                    npc.setEvents(npcTalks);
                                    npc.setImages(renwuImages);
                                    npc.setListener((ScriptHandler) this);
                                    npcs[index2] = npc;
                                } else {
                                    int x = sprite.getX();
                                    int y = sprite.getY();
                                    npc.setX(x);
                                    npc.setY(y);
                                    npc.startPoints.removeAllElements();
                                    npc.startPoints.addElement(new int[]{x, y});
                                    npc.triggerCount = 0;
                                }
                                activeNpcs.addElement(npc);
                            }
                            sprite = npc;
                        } else if (command.equals("changeToEnemyer")) {
                            // A chaser that would spawn on top of the hero is dropped.
                            chaser = new Chaser(monsterAnim, this, sprite.getX(), sprite.getY());
                            chaser.setImages(renwuImages);
                            if (hero.collidesWith(chaser, true, null)) {
                                return null;
                            }
                            chasers.addElement(chaser);
                            sprite = chaser;
                        } else if (command.equals("changeToChest")) {
                            // The argument indexes npcStates, and a state of 1 drops the chest.
                            int fileIndex = (int) variables.evaluate(params[0]);
                            int openState = npcStates[fileIndex];
                            if (npcStates[fileIndex] == 1) {
                                return null;
                            }
                            chest = new Chest(chestAnim, this, sprite.getX(), sprite.getY(), openState, fileIndex);
                            chest.setImages(renwuImages);
                            chests.addElement(chest);
                            sprite = chest;
                        } else if (command.equals("remove")) {
                            // Removing an NPC clears its loaded resources and takes it out of
                            // activeNpcs, and the sprite is dropped.
                            if (sprite != null && sprite instanceof MapSprite) {
                                int index = ((MapSprite) sprite).mapIndex;
                                npcAnims[index] = null;
                                npcPortraitAnims[index] = null;
                                npcTalkRegions[index] = null;
                                npcTalks[index] = null;
                                activeNpcs.removeElement(sprite);
                            }
                            return null;
                        }
                    } else if (expressions[i].startsWith("chest")) {
                        // Chest statements need a chest created earlier in this script. setCheck
                        // parses four plain integers without evaluating them.
                        if (command.equals("setCheck")) {
                            if (chest != null) {
                                chest.setCheckBounds(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]));
                            }
                        } else if (command.equals("addItems") && chest != null) {
                            chest.addItem(params[0]);
                        }
                    } else if (expressions[i].startsWith("npc")) {
                        // NPC statements need an NPC from addToNpc earlier in this script;
                        // arguments are evaluated where they are numbers.
                        if (npc != null) {
                            if (command.equals("addInitialPosition")) {
                                npc.addStartPoint((int) variables.evaluate(params[0]), (int) variables.evaluate(params[1]));
                            } else if (command.equals("addActivityRegion")) {
                                npc.addWanderArea((int) variables.evaluate(params[0]), (int) variables.evaluate(params[1]), (int) variables.evaluate(params[2]), (int) variables.evaluate(params[3]));
                            } else if (command.equals("addNode")) {
                                npc.addPathPoint((int) variables.evaluate(params[0]), (int) variables.evaluate(params[1]));
                            } else if (command.equals("setVelocity")) {
                                npc.speed = (int) variables.evaluate(params[0]);
                            } else if (command.equals("setState")) {
                                if (params[0].equals("walk")) {
                                    npc.setState(1);
                                } else if (params[0].equals("stand")) {
                                    npc.setState(0);
                                }
                            } else if (command.equals("setDirection")) {
                                npc.setDirection(Share.parseDirection(params[0]));
                            } else if (command.equals("setSequence")) {
                                npc.playAnimationByName(params[0]);
                            } else if (command.equals("setPosition")) {
                                npc.setPosition((int) variables.evaluate(params[0]), (int) variables.evaluate(params[1]));
                            } else if (command.equals("setAiEnabled")) {
                                if (params[0].equals("true")) {
                                    npc.setMoving(true);
                                } else {
                                    npc.setMoving(false);
                                }
                            } else if (command.equals("setAiAction")) {
                                // The walk and run actions map onto the NPC's hidden flag, false
                                // and true.
                                if (params[0].equals("walk")) {
                                    npc.hidden = false;
                                } else if (params[0].equals("run")) {
                                    npc.hidden = true;
                                }
                            } else if (command.equals("removeNode")) {
                                // Clears the path and resets its progress fields.
                                npc.pathPoints.removeAllElements();
                                npc.deltaX = 0;
                                npc.deltaY = 0;
                                npc.pathIndex = 0;
                                npc.pathDirty = false;
                            } else if (command.equals("setIgnoreEvent")) {
                                npc.blocking = params[0].equals("true");
                            } else if (command.equals("isSymbol")) {
                                npc.setAnimating(params[1].equals("true"));
                            } else if (command.equals("setSymbol")) {
                                npc.playAnimation(params[1]);
                            }
                        }
                    } else if (expressions[i].startsWith("enemyer") && chaser != null) {
                        // Chaser statements set its patrol area, or replace its animation list
                        // with the raw arguments.
                        if (command.equals("addInitialRegion")) {
                            chaser.addPatrolArea((int) variables.evaluate(params[0]), (int) variables.evaluate(params[1]), (int) variables.evaluate(params[2]), (int) variables.evaluate(params[3]));
                        } else if (command.equals("setenemyer")) {
                            chaser.anims = params;
                        }
                    }
                }
            }
        }
        // 随机选取地图物体的起始帧
        Animation animation;
        if (sprite instanceof MapObject && (animation = ((MapObject) sprite).getSprite()) != null && animation.frames.length > 0) {
            // Picks a frame from 0 to frames.length - 1, so identical objects are not animated in
            // step.
            animation.setFrame(StringUtil.randomInt(1, animation.frames.length) - 1);
        }
        return sprite;
    }

    /**
     * Runs a semicolon-separated script with an optional context object, such as the door, chaser
     * or item that triggered it. Inside an open script list, statements are queued for
     * updateHeroMovement instead; otherwise each statement whose conditions pass is handled by its
     * prefix: door, world, player, npc, enemyer, item, user, camera, dialogBox, time, guide,
     * script, game, midi or system. script.include runs another script through this same method.
     */
    public final void execute(String script, Object context) {
        String statements;
        if ((statements = script.trim()).length() > 0) {
            // The hero position is refreshed before the script runs, so conditions see where the
            // hero stands now.
            variables.evaluate(new StringBuffer("player.x=").append(hero.getX()).toString());
            variables.evaluate(new StringBuffer("player.y=").append(hero.getY()).toString());
            if (statements.endsWith(";")) {
                statements = statements.substring(0, statements.length() - 1);
            }
            String[] expressions = Share.splitList(statements);
            for (int i = 0; i < expressions.length; i++) {
                // startLineIdx 1 marks an openScriptList statement, which runs now instead of
                // being queued.
                int startLineIdx = 0;
                expressions[i] = expressions[i].trim();
                String action = Share.extractName(expressions[i]);
                if (expressions[i].startsWith("script")) {
                    // Opening the list sets skip first. The statement then runs through its
                    // conditions below, and if they pass, its own handler clears skip so the
                    // following statements get queued.
                    if (action.equals("openScriptList")) {
                        scriptListOpen = true;
                        scriptListSkip = true;
                        startLineIdx = 1;
                    } else if (action.equals("closeScriptList")) {
                        System.out.println(expressions[i]);
                        // Closing is unconditional and not queued. The queue then becomes
                        // drainable in updateHeroMovement.
                        scriptListOpen = false;
                        scriptListSkip = false;
                        continue;
                    }
                }
                // A list opened with failed conditions drops every statement up to the close.
                if (scriptListOpen && startLineIdx == 0) {
                    // 脚本列表打开时，语句排队等待逐条执行
                    if (!scriptListSkip) {
                        System.out.println(new StringBuffer("<< ").append(expressions[i]).toString());
                        // Each queued statement keeps the context it arrived with, and every bag
                        // is refreshed.
                        pendingScripts.addElement(new Object[]{expressions[i], context});
                        for (int index2 = 0; index2 < players.size(); index2++) {
                            ((PartyMember) players.elementAt(index2)).getBag().updateAll();
                        }
                    }
                } else {
                    String expr = expressions[i];
                    // Arguments come from the statement's parenthesised part, and each handler
                    // indexes them directly.
                    String[] header = Share.parseParams(expr);
                    System.out.println(expr);
                    // A statement whose conditions fail is skipped, and the loop moves on to the
                    // next.
                    if (checkConditions(Share.conditionsOf(expr))) {
                        if (expr.startsWith("door")) {
                            if (action.equals("open")) {
                                // Door statements swap a copy of the scenery's door_open or
                                // door_close animation into the triggering map object.
                                if (context instanceof MapObject) {
                                    ((MapObject) context).setSprite(mapAnim.findAnimation("door_open").copy());
                                }
                            } else if (action.equals("close") && context instanceof MapObject) {
                                ((MapObject) context).setSprite(mapAnim.findAnimation("door_close").copy());
                            }
                        } else if (expr.startsWith("world")) {
                            // A mask whose rectangle matches an existing one is re-enabled;
                            // otherwise a new one goes onto layer 2 and into masks, so repeats do
                            // not pile up.
                            if (action.equals("addMask")) {
                                int sx = (int) variables.evaluate(header[0]);
                                int sy = (int) variables.evaluate(header[1]);
                                int x2 = (int) variables.evaluate(header[2]);
                                int y2 = (int) variables.evaluate(header[3]);
                                boolean found = false;
                                int size2 = masks.size();
                                for (int i3 = 0; i3 < size2; i3++) {
                                    RectSprite r = (RectSprite) masks.elementAt(i3);
                                    if (r.isAt(sx, sy, x2, y2)) {
                                        r.enabled = true;
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    RectSprite rectSprite = new RectSprite(sx, sy, x2, y2);
                                    this.map.layers[2].addSprite(rectSprite);
                                    masks.addElement(rectSprite);
                                }
                            } else if (action.equals("removeAllMask")) {
                                // Masks are only disabled, not removed, so a later addMask can
                                // revive them and the save keeps them.
                                int size = masks.size();
                                for (int i2 = 0; i2 < size; i2++) {
                                    ((RectSprite) masks.elementAt(i2)).enabled = false;
                                }
                            } else if (action.equals("change")) {
                                // Starts the fade to a new area: map, tile set, scenery, evaluated
                                // spawn X and Y, and facing. The current NPC list is marked for
                                // clearing.
                                changeArea(header[0], header[1], header[2], (int) variables.evaluate(header[3]), (int) variables.evaluate(header[4]), Share.parseDirection(header[5]));
                                npcListDirty = true;
                            } else if (action.equals("fadeOut")) {
                                fadeMap(false);
                            } else if (action.equals("distort")) {
                                // weaken and enhance start distortion modes 1 and 2; any other
                                // argument is ignored.
                                if (header[0].equals("weaken")) {
                                    distortWorld(1);
                                } else if (header[0].equals("enhance")) {
                                    distortWorld(2);
                                }
                            } else if (action.equals("setBirdEnabled")) {
                                birdEnabled = header[0].equals("true");
                            } else if (action.equals("setFlyPlayer")) {
                                flyEnabled = header[0].equals("true");
                                // Turning flight off lands a flying hero when layer 1 leaves room,
                                // otherwise it stays in the air.
                                if (!flyEnabled && flying && !hero.collidesWithStage(this.map.layers[1], false, false, false, null)) {
                                    this.map.layers[2].removeSprite(hero);
                                    this.map.layers[1].addSprite(hero);
                                    flying = false;
                                    hero.setDirection(0, true);
                                }
                            }
                        } else if (expr.startsWith("player")) {
                            // Sets the hero as the mover with an evaluated target. The third
                            // argument set to true disables the collision flag for the move, and
                            // runTo behaves the same.
                            if (action.equals("moveTo")) {
                                movingTarget = hero;
                                ignoreCollision = header[2].equals("true");
                                targetX = (int) variables.evaluate(header[0]);
                                targetY = (int) variables.evaluate(header[1]);
                            } else if (action.equals("runTo")) {
                                movingTarget = hero;
                                ignoreCollision = header[2].equals("true");
                                targetX = (int) variables.evaluate(header[0]);
                                targetY = (int) variables.evaluate(header[1]);
                            } else if (action.equals("move")) {
                                // With no arguments, the hero takes one walking step the way it
                                // faces. With arguments, it moves in a parsed direction by an
                                // evaluated distance, and the collision flag is off when the third
                                // argument is true.
                                if (header.length == 0) {
                                    moveCharacter(hero, hero.getAction(), Share.walkSpeed, Share.stepOffset, true);
                                } else {
                                    moveCharacter(hero, Share.parseDirection(header[0]), (int) variables.evaluate(header[1]), 0, !header[2].equals("true"));
                                }
                                // The new position is locked, so the next move in moveCharacter
                                // snaps the cross axis back to it, and player.x and player.y are
                                // updated.
                                lockedX = hero.getX();
                                lockedY = hero.getY();
                                variables.evaluate(new StringBuffer("player.x=").append(lockedX).toString());
                                variables.evaluate(new StringBuffer("player.y=").append(lockedY).toString());
                            } else if (action.equals("isSymbol")) {
                                hero.setShowSpeaker(header[0].equals("true"));
                            } else if (action.equals("setSymbol")) {
                                hero.setSpeaker(header[0]);
                            } else if (action.equals("setStand")) {
                                if (flying && !hero.collidesWithStage(this.map.layers[1], false, false, false, null)) {
                                    this.map.layers[2].removeSprite(hero);
                                    this.map.layers[1].addSprite(hero);
                                    flying = false;
                                    hero.setDirection(0, true);
                                }
                            } else if (action.equals("takeTheStairs")) {
                                // Stairs move at half walk speed in the given direction only while
                                // walking (state 1); in any other state the speed is 0. A walk
                                // speed of 4 gives a step of 2.
                                int speed = 0;
                                switch (hero.direction) {
                                    case 1:
                                        speed = Share.walkSpeed;
                                        break;
                                    default:
                                        break;
                                }
                                hero.tickFrame();
                                moveCharacter(hero, Share.parseDirection(header[0]), speed >> 1, 0, true);
                                lockedX = hero.getX();
                                lockedY = hero.getY();
                            } else if (action.equals("playAnimation")) {
                                hero.playSprite(header[0]);
                            } else if (action.equals("setSequence")) {
                                hero.playSpriteAt(header[0], header[1].equals("true") ? -1 : 1);
                            } else if (action.equals("setState")) {
                                // walk, stand and fly set hero states 1, 0 and 3.
                                if (header[0].equals("walk")) {
                                    hero.setDirection(1, true);
                                } else if (header[0].equals("stand")) {
                                    hero.setDirection(0, true);
                                } else if (header[0].equals("fly")) {
                                    hero.setDirection(3, true);
                                }
                            } else if (action.equals("setDirection")) {
                                hero.setAction(Share.parseDirection(header[0]));
                            } else if (action.equals("setPosition")) {
                                // Moves the hero directly and republishes player.x and player.y
                                // for the statements after it.
                                hero.setPosition((int) variables.evaluate(header[0]), (int) variables.evaluate(header[1]));
                                variables.evaluate(new StringBuffer("player.x=").append(hero.getX()).toString());
                                variables.evaluate(new StringBuffer("player.y=").append(hero.getY()).toString());
                            } else if (action.equals("setVelocityWalk")) {
                                // Changes the shared walk speed, which also affects free walking
                                // and scripted hero moves.
                                Share.walkSpeed = (int) variables.evaluate(header[0]);
                            } else if (action.equals("addItem")) {
                                // Item codes are used as given, one item per statement.
                                inventory.addItem(new Item(header[0]));
                            } else if (action.equals("removeItem")) {
                                inventory.removeItem(new Item(header[0]), 1);
                            } else if (action.equals("addGold")) {
                                addGold((int) variables.evaluate(header[0]));
                            } else if (action.equals("reduceGold")) {
                                // Subtracts through setGold, which caps only the high end.
                                setGold(getGold() - (int) variables.evaluate(header[0]));
                            } else if (action.equals("setGold")) {
                                setGold((int) variables.evaluate(header[0]));
                            } else if (action.equals("healing")) {
                                // Restores a member, chosen by evaluated party index, to full
                                // life.
                                int memberIndex = (int) variables.evaluate(header[0]);
                                ((PartyMember) players.elementAt(memberIndex)).setCurrentLife(((PartyMember) players.elementAt(memberIndex)).getMaxLife());
                            } else if (action.equals("setAvatar")) {
                                avatar = (int) variables.evaluate(header[0]);
                            } else if (action.equals("addENG")) {
                                int memberIndex = (int) variables.evaluate(header[0]);
                                ((PartyMember) players.elementAt(memberIndex)).setCurrentQi(((PartyMember) players.elementAt(memberIndex)).getCurrentQi() + (int) variables.evaluate(header[1]));
                            } else if (action.equals("resetTalentPoint")) {
                                // Resets all three talents of the member to -1.
                                PartyMember member = (PartyMember) players.elementAt((int) variables.evaluate(header[0]));
                                member.thirdTalent = -1;
                                member.secondTalent = -1;
                                member.firstTalent = -1;
                            } else if (action.equals("levelup")) {
                                // Every member below level 99 gains a level. A member whose title
                                // is set shows an info line, and waitTimer holds the queue for the
                                // same 1200 so the line can be read.
                                for (int i4 = 0; i4 < players.size(); i4++) {
                                    if (((PartyMember) players.elementAt(i4)).getLevel() < 99) {
                                        ((PartyMember) players.elementAt(i4)).levelUp();
                                        if (((PartyMember) players.elementAt(i4)).getTitle() != null) {
                                            infoText = new StringBuffer(String.valueOf(((PartyMember) players.elementAt(i4)).name)).append("学会:").append(((PartyMember) players.elementAt(i4)).getTitle()).toString();
                                            infoTimer.setDuration(1200L);
                                            infoTimer.start();
                                            infoTimer.pause();
                                            infoHeight = 0;
                                            waitTimer.setDuration(1200L);
                                            waitTimer.start();
                                            waitTimer.pause();
                                        }
                                    }
                                }
                            } else if (action.equals("addAttributePoint")) {
                                // The second argument is evaluated before the point is added to
                                // the member.
                                PartyMember member = (PartyMember) players.elementAt((int) variables.evaluate(header[0]));
                                variables.evaluate(header[1]);
                                member.addAttributePoint();
                            }
                        } else if (expr.startsWith("npc")) {
                            // A one-argument reverse acts on the triggering NPC itself. Every
                            // other npc statement looks up an active NPC by its first argument and
                            // is ignored when none is found.
                            if (action.equals("reverse") && header.length == 1) {
                                if (context instanceof MapSprite) {
                                    ((MapSprite) context).setStepping(header[0].equals("true"));
                                }
                            } else {
                                MapSprite cs = findNpc((int) variables.evaluate(header[0]));
                                if (cs != null) {
                                    // Sets the NPC as the mover with an evaluated target and
                                    // speed; runTo behaves the same.
                                    if (action.equals("moveTo")) {
                                        movingTarget = cs;
                                        targetX = (int) variables.evaluate(header[1]);
                                        targetY = (int) variables.evaluate(header[2]);
                                        targetSpeed = (int) variables.evaluate(header[3]);
                                    } else if (action.equals("runTo")) {
                                        movingTarget = cs;
                                        targetX = (int) variables.evaluate(header[1]);
                                        targetY = (int) variables.evaluate(header[2]);
                                        targetSpeed = (int) variables.evaluate(header[3]);
                                    } else if (action.equals("setState")) {
                                        if (header[1].equals("walk")) {
                                            cs.setState(1);
                                        } else if (header[1].equals("stand")) {
                                            cs.setState(0);
                                        }
                                    } else if (action.equals("setIgnoreElement")) {
                                        // Sets a shared flag used by every later scripted NPC
                                        // move, not only this NPC's.
                                        ignoreElement = header[1].equals("true");
                                    } else if (action.equals("setDirection")) {
                                        cs.setDirection(Share.parseDirection(header[1]));
                                    } else if (action.equals("setPosition")) {
                                        cs.setPosition((int) variables.evaluate(header[1]), (int) variables.evaluate(header[2]));
                                    } else if (action.equals("setSequence")) {
                                        cs.playAnimationByName(header[1]);
                                    } else if (action.equals("setAiEnabled")) {
                                        if (header[1].equals("true")) {
                                            cs.setMoving(true);
                                        } else {
                                            cs.setMoving(false);
                                        }
                                    } else if (action.equals("setAiAction")) {
                                        if (header[1].equals("walk")) {
                                            cs.setHidden(false);
                                        } else if (header[1].equals("run")) {
                                            cs.setHidden(true);
                                        }
                                    } else if (action.equals("reverse")) {
                                        cs.setStepping(header[1].equals("true"));
                                    } else if (action.equals("setIgnoreEvent")) {
                                        cs.setBlocking(header[1].equals("true"));
                                    } else if (action.equals("isSymbol")) {
                                        cs.setAnimating(header[1].equals("true"));
                                    } else if (action.equals("setSymbol")) {
                                        cs.playAnimation(header[1]);
                                    }
                                }
                            }
                        } else if (expr.startsWith("enemyer")) {
                            // pursue alerts the chaser that triggered the script; other contexts
                            // are ignored.
                            if (action.equals("pursue")) {
                                if (context instanceof Chaser) {
                                    ((Chaser) context).alert();
                                }
                            } else if (action.equals("setdisappear")) {
                                disappear = header[0].equals("true");
                            }
                        } else if (expr.startsWith("item")) {
                            // Item statements act on the item that triggered the script. remove
                            // lowers the item's position value when it is above 1 and otherwise
                            // removes one from the inventory; the set statements change its
                            // bonuses.
                            if (context instanceof Item) {
                                if (action.equals("remove")) {
                                    Item item = (Item) context;
                                    if (item.getPosition() > 1) {
                                        item.setPosition(item.getPosition() - 1);
                                    } else {
                                        inventory.removeItem(item, 1);
                                    }
                                } else if (action.equals("setHpAdj")) {
                                    ((Item) context).setLifeBonus((int) variables.evaluate(header[0]));
                                } else if (action.equals("setEnAdj")) {
                                    ((Item) context).setQiBonus((int) variables.evaluate(header[0]));
                                } else if (action.equals("setAtkAdj")) {
                                    ((Item) context).setAttackBonus((int) variables.evaluate(header[0]));
                                } else if (action.equals("setDefAdj")) {
                                    ((Item) context).setDefenseBonus((int) variables.evaluate(header[0]));
                                } else if (action.equals("setAgileAdj")) {
                                    ((Item) context).setAgilityBonus((int) variables.evaluate(header[0]));
                                } else if (action.equals("setDdgAdj")) {
                                    ((Item) context).setDodgeBonus((int) variables.evaluate(header[0]));
                                } else if (action.equals("setCrtAdj")) {
                                    ((Item) context).setCritBonus((int) variables.evaluate(header[0]));
                                } else if (action.equals("setJinkRateAdj")) {
                                    ((Item) context).setQiBonus((int) variables.evaluate(header[0]));
                                } else if (action.equals("setJinkRateAdj")) {
                                    ((Item) context).setQiBonus((int) variables.evaluate(header[0]));
                                }
                            }
                        } else if (expr.startsWith("user")) {
                            if (action.equals("addHP")) {
                                // User statements act on the member at Item.currentSlot and do
                                // nothing when that slot is past the party's end.
                                if (Item.currentSlot < players.size()) {
                                    PartyMember player = (PartyMember) players.elementAt(Item.currentSlot);
                                    // An amount of -1 fills life to the maximum, and the restored
                                    // amount goes to setItemValue.
                                    if ((int) variables.evaluate(header[0]) == -1) {
                                        // Passing -1 fills life to the maximum, and the amount
                                        // actually restored goes to setItemValue; 70 of 100 life
                                        // records 30.
                                        player.setItemValue(player.getMaxLife() - player.getCurrentLife());
                                        player.setCurrentLife(player.getMaxLife());
                                    } else {
                                        player.setItemValue((int) variables.evaluate(header[0]));
                                        player.setCurrentLife(player.getCurrentLife() + (int) variables.evaluate(header[0]));
                                    }
                                }
                            } else if (action.equals("addEN")) {
                                if (Item.currentSlot < players.size()) {
                                    PartyMember player = (PartyMember) players.elementAt(Item.currentSlot);
                                    if ((int) variables.evaluate(header[0]) == -1) {
                                        player.setItemValue(player.getMaxQi() - player.getCurrentQi());
                                        player.setCurrentQi(player.getMaxQi());
                                    } else {
                                        player.setItemValue((int) variables.evaluate(header[0]));
                                        player.setCurrentQi(player.getCurrentQi() + (int) variables.evaluate(header[0]));
                                    }
                                }
                            } else if (action.equals("addALLHP")) {
                                // Whole-party variants add the evaluated amount to each member and
                                // have no -1 fill.
                                for (int memberIndex = 0; memberIndex < players.size(); memberIndex++) {
                                    ((PartyMember) players.elementAt(memberIndex)).setItemValue((int) variables.evaluate(header[0]));
                                    ((PartyMember) players.elementAt(memberIndex)).setCurrentLife(((PartyMember) players.elementAt(memberIndex)).getCurrentLife() + (int) variables.evaluate(header[0]));
                                }
                            } else if (action.equals("addALLEN")) {
                                for (int memberIndex = 0; memberIndex < players.size(); memberIndex++) {
                                    ((PartyMember) players.elementAt(memberIndex)).setItemValue((int) variables.evaluate(header[0]));
                                    ((PartyMember) players.elementAt(memberIndex)).setCurrentQi(((PartyMember) players.elementAt(memberIndex)).getCurrentQi() + (int) variables.evaluate(header[0]));
                                }
                            } else if (action.equals("relPARA")) {
                                // Each cure statement sets one cured flag and records 0 as the
                                // item value.
                                if (Item.currentSlot < players.size()) {
                                    PartyMember player = (PartyMember) players.elementAt(Item.currentSlot);
                                    player.setItemValue(0);
                                    player.setParalysisCured(true);
                                }
                            } else if (action.equals("relCURSE")) {
                                if (Item.currentSlot < players.size()) {
                                    PartyMember player = (PartyMember) players.elementAt(Item.currentSlot);
                                    player.setItemValue(0);
                                    player.setCurseCured(true);
                                }
                            } else if (action.equals("relSHOCK")) {
                                if (Item.currentSlot < players.size()) {
                                    PartyMember player = (PartyMember) players.elementAt(Item.currentSlot);
                                    player.setItemValue(0);
                                    player.setShockCured(true);
                                }
                            } else if (action.equals("relPOISON")) {
                                if (Item.currentSlot < players.size()) {
                                    PartyMember player = (PartyMember) players.elementAt(Item.currentSlot);
                                    player.setItemValue(0);
                                    player.setPoisonCured(true);
                                }
                            } else if (action.equals("relAllOneSta")) {
                                // relAllOneSta cures all four statuses on the current member;
                                // relAllPeoSta does the same for every member.
                                if (Item.currentSlot < players.size()) {
                                    PartyMember player = (PartyMember) players.elementAt(Item.currentSlot);
                                    player.setParalysisCured(true);
                                    player.setCurseCured(true);
                                    player.setShockCured(true);
                                    player.setPoisonCured(true);
                                    player.setItemValue(0);
                                }
                            } else if (action.equals("relAllPeoSta")) {
                                for (int index = 0; index < players.size(); index++) {
                                    PartyMember player = (PartyMember) players.elementAt(index);
                                    player.setParalysisCured(true);
                                    player.setCurseCured(true);
                                    player.setShockCured(true);
                                    player.setPoisonCured(true);
                                    player.setItemValue(0);
                                }
                            } else if (action.equals("addSoul") && Item.currentSlot < players.size()) {
                                PartyMember player = (PartyMember) players.elementAt(Item.currentSlot);
                                if ((int) variables.evaluate(header[0]) == -1) {
                                    player.setItemValue(player.getMaxSoul() - player.getCurrentSoul());
                                    player.setCurrentSoul(player.getMaxSoul());
                                } else {
                                    player.setItemValue((int) variables.evaluate(header[0]));
                                    player.setCurrentSoul(player.getCurrentSoul() + (int) variables.evaluate(header[0]));
                                }
                            }
                        } else if (expr.startsWith("camera")) {
                            // Following the player or an active NPC snaps the focus to it and
                            // cancels any glide.
                            if (action.equals("setFocusOnPlayer")) {
                                cameraTarget = hero;
                                focusX = cameraTarget.getX();
                                focusY = cameraTarget.getY();
                                cameraDestX = -1;
                                cameraDestY = -1;
                            } else if (action.equals("setFocusOnNpc")) {
                                MapSprite cs = findNpc((int) variables.evaluate(header[0]));
                                if (cs != null) {
                                    cameraTarget = cs;
                                    focusX = cameraTarget.getX();
                                    focusY = cameraTarget.getY();
                                    cameraDestX = -1;
                                    cameraDestY = -1;
                                }
                            } else if (action.equals("setPosition")) {
                                // A fixed position drops the follow target, so the camera stays
                                // where it is put.
                                cameraTarget = null;
                                focusX = (int) variables.evaluate(header[0]);
                                focusY = (int) variables.evaluate(header[1]);
                                cameraDestX = -1;
                                cameraDestY = -1;
                            } else if (action.equals("moveTo")) {
                                // A glide drops the follow target, and the script queue waits
                                // until the camera arrives.
                                cameraTarget = null;
                                cameraDestX = (int) variables.evaluate(header[0]);
                                cameraDestY = (int) variables.evaluate(header[1]);
                                cameraSpeed = (int) variables.evaluate(header[2]);
                            }
                        } else if (expr.startsWith("dialogBox")) {
                            // Dialog statements set text, alignment, portraits and visibility.
                            // Showing the dialog stops the hero and refreshes every bag.
                            if (action.equals("setText")) {
                                dialogBox.setText(header[0]);
                            } else if (action.equals("setType")) {
                                dialogBox.setAlignRight(header[0].equals("type_right"));
                            } else if (action.equals("showDialog")) {
                                hero.setDirection(0, false);
                                dialogBox.setOpen(true);
                                for (int i12 = 0; i12 < players.size(); i12++) {
                                    ((PartyMember) players.elementAt(i12)).getBag().updateAll();
                                }
                            } else if (action.equals("hideDialog")) {
                                dialogBox.setOpen(false);
                            } else if (action.equals("showPlayerPortrait")) {
                                // The player portrait animation is looked up by name in portrait
                                // set 0.
                                dialogBox.setFrame(portraitAnims[0].findAnimation(header[0]));
                                dialogBox.setPortraitVisible(true);
                                for (int i11 = 0; i11 < players.size(); i11++) {
                                    ((PartyMember) players.elementAt(i11)).getBag().updateAll();
                                }
                            } else if (action.equals("showNpcPortrait")) {
                                // NPC portraits are looked up in that NPC's portrait set, which
                                // exists only if its config asked for one.
                                dialogBox.setFrame(npcPortraitAnims[(int) variables.evaluate(header[0])].findAnimation(header[1]));
                                dialogBox.setPortraitVisible(true);
                                for (int i10 = 0; i10 < players.size(); i10++) {
                                    ((PartyMember) players.elementAt(i10)).getBag().updateAll();
                                }
                            } else if (action.equals("hidePortrait")) {
                                dialogBox.setPortraitVisible(false);
                            } else if (action.equals("showdialogBox")) {
                                // showdialogBox takes whether to show a portrait, its owner (-1
                                // for the player, otherwise an NPC index), an animation name and
                                // the text, and opens in mode 0.
                                dialogBox.mode = 0;
                                if (header[0].equals("true")) {
                                    if (header[1].equals("-1")) {
                                        dialogBox.setFrame(portraitAnims[0].findAnimation(header[2]));
                                        dialogBox.setPortraitVisible(true);
                                        for (int i6 = 0; i6 < players.size(); i6++) {
                                            ((PartyMember) players.elementAt(i6)).getBag().updateAll();
                                        }
                                    } else {
                                        dialogBox.setFrame(npcPortraitAnims[(int) variables.evaluate(header[1])].findAnimation(header[2]));
                                        dialogBox.setPortraitVisible(true);
                                        for (int i7 = 0; i7 < players.size(); i7++) {
                                            ((PartyMember) players.elementAt(i7)).getBag().updateAll();
                                        }
                                    }
                                    dialogBox.setText(header[3]);
                                    hero.setDirection(0, false);
                                    dialogBox.setOpen(true);
                                    for (int i8 = 0; i8 < players.size(); i8++) {
                                        ((PartyMember) players.elementAt(i8)).getBag().updateAll();
                                    }
                                } else if (header[0].equals("false")) {
                                    // false shows the text without a portrait. Any other first
                                    // argument does nothing.
                                    dialogBox.setPortraitVisible(false);
                                    dialogBox.setText(header[3]);
                                    hero.setDirection(0, false);
                                    dialogBox.setOpen(true);
                                    for (int i9 = 0; i9 < players.size(); i9++) {
                                        ((PartyMember) players.elementAt(i9)).getBag().updateAll();
                                    }
                                }
                            } else if (action.equals("drawString")) {
                                // drawString places free text by an evaluated anchor and base Y,
                                // with no portrait, and opens in mode 2.
                                dialogBox.setAnchor((int) variables.evaluate(header[0]));
                                dialogBox.setBaseY((int) variables.evaluate(header[1]));
                                dialogBox.setPortraitVisible(false);
                                dialogBox.setText(header[2]);
                                hero.setDirection(0, false);
                                dialogBox.setOpen(true);
                                dialogBox.mode = 2;
                                for (int i5 = 0; i5 < players.size(); i5++) {
                                    ((PartyMember) players.elementAt(i5)).getBag().updateAll();
                                }
                            }
                        } else if (expr.startsWith("time")) {
                            // Only timePaused changes; timeEnabled stays as saved.
                            if (action.equals("start")) {
                                timePaused = false;
                            } else if (action.equals("pause")) {
                                timePaused = true;
                            }
                        } else if (expr.startsWith("guide")) {
                            if (action.equals("setText")) {
                                // A blank guide text is stored as null, so the save writes no
                                // text.
                                guideText = header[0];
                                if (guideText != null && guideText.trim().length() == 0) {
                                    guideText = null;
                                }
                            } else if (action.equals("setTarget")) {
                                guideX = (int) variables.evaluate(header[0]);
                                guideY = (int) variables.evaluate(header[1]);
                            }
                        } else if (expr.startsWith("script")) {
                            // Caches a whole script table by file name for later includes; load
                            // errors are reported.
                            if (action.equals("load")) {
                                try {
                                    scriptTables.put(header[0], new StringTable(new StringBuffer("/str/").append(header[0]).append(".str").toString()));
                                } catch (Exception e2) {
                                    display.reportError(e2, "RolePlayingCanvas.parse(script,host)");
                                }
                            } else if (action.equals("include")) {
                                // Runs entry N of a table, from the cache when loaded and
                                // otherwise read straight from the file, with the same context.
                                try {
                                    Object scripts;
                                    if ((scripts = scriptTables.get(header[0])) == null) {
                                        execute(StringTable.loadAt(new StringBuffer("/str/").append(header[0]).append(".str").toString(), (int) variables.evaluate(header[1])), context);
                                    } else {
                                        execute(((StringTable) scripts).get((int) variables.evaluate(header[1])), context);
                                    }
                                } catch (IOException e) {
                                    display.reportError(e, "RolePlayingCanvas.parse(script,host)");
                                }
                            } else if (action.equals("openScriptList")) {
                                // Handled after the conditions pass, which turns queueing on for
                                // the statements that follow.
                                scriptListSkip = false;
                            }
                        } else if (expr.startsWith("game")) {
                            // Events are script variables named event plus the argument, set to 1
                            // or 0 for the eventMarked conditions.
                            if (action.equals("markEvent")) {
                                variables.evaluate(new StringBuffer("event").append(header[0]).append("=1").toString());
                            } else if (action.equals("unmarkEvent")) {
                                variables.evaluate(new StringBuffer("event").append(header[0]).append("=0").toString());
                            } else if (action.equals("fightWith")) {
                                // A fight starts only when no mask is running, or the running one
                                // is type 1. The arguments are kept for onAnimationEnd, a new
                                // encounter count is rolled, and the fade starts.
                                if (framePainter.isMaskFinished() || framePainter.getMaskType() == 1) {
                                    handingOff = true;
                                    fightArgs = header;
                                    hero.setDirection(0, true);
                                    encounterSteps = StringUtil.randomInt(80, 120);
                                    fadeMap(true);
                                }
                            } else if (action.equals("fightdialog")) {
                                fightDialogShown = true;
                            } else if (action.equals("fightShowFee")) {
                                header[0].equals("true");
                            } else if (action.equals("addPlayData")) {
                                // A new member is appended and its config loaded from /str/; load
                                // errors are only printed.
                                PartyMember member = new PartyMember(this);
                                players.addElement(member);
                                try {
                                    member.loadConfig(new StringBuffer("/str/").append(header[0]).append(".str").toString(), this);
                                } catch (IOException e3) {
                                    e3.printStackTrace();
                                }
                            } else if (action.equals("replacePlayData")) {
                                // The member at the index is removed and the new one appended at
                                // the end, so party order changes.
                                players.removeElementAt(Integer.parseInt(header[0]));
                                PartyMember member2 = new PartyMember(this);
                                players.addElement(member2);
                                try {
                                    member2.loadConfig(new StringBuffer("/str/").append(header[1]).append(".str").toString(), this);
                                } catch (IOException e4) {
                                    e4.printStackTrace();
                                }
                            } else if (action.equals("leavePlayData")) {
                                // The member at the index is moved out of the party into
                                // departedPlayer, replacing any member kept there before.
                                if (players.elementAt(Integer.parseInt(header[0])) != null) {
                                    departedPlayer = (PartyMember) players.elementAt(Integer.parseInt(header[0]));
                                    players.removeElementAt(Integer.parseInt(header[0]));
                                }
                            } else if (action.equals("intoPlayData")) {
                                // The departed member is appended at the end of the party.
                                if (departedPlayer != null) {
                                    players.addElement(departedPlayer);
                                }
                            } else if (action.equals("addPlaySkill")) {
                                // Skill changes apply to every member whose name matches the first
                                // argument.
                                for (int i13 = 0; i13 < players.size(); i13++) {
                                    if (((PartyMember) players.elementAt(i13)).name.equals(header[0])) {
                                        ((PartyMember) players.elementAt(i13)).learnSkill(Integer.parseInt(header[1]));
                                    }
                                }
                            } else if (action.equals("delPlaySkill")) {
                                for (int i14 = 0; i14 < players.size(); i14++) {
                                    if (((PartyMember) players.elementAt(i14)).name.equals(header[0])) {
                                        ((PartyMember) players.elementAt(i14)).forgetSkill(Integer.parseInt(header[1]));
                                    }
                                }
                            } else if (action.equals("setTaskId")) {
                                taskId = (int) variables.evaluate(header[0]);
                            } else if (action.equals("setExtensionId")) {
                                // Out-of-range flag indices are ignored by setExtensionFlag.
                                setExtensionFlag((int) variables.evaluate(header[0]), (int) variables.evaluate(header[1]));
                            } else if (action.equals("branch")) {
                                // Opens the branch choice in the menu; its answer comes back
                                // through branchResult for the Isbranch condition.
                                menu.showBranch();
                            } else if (action.equals("setOpenChest")) {
                                chestOpenEnabled = true;
                            } else if (action.equals("drawjuqing")) {
                                // Decodes the evaluated entry of /bin/juqing.bin for the
                                // full-screen plot image. A failed decode leaves the flag set with
                                // no image, and paint then draws nothing.
                                int juqing = (int) variables.evaluate(header[0]);
                                plotImageShown = true;
                                try {
                                    byte[] data = DataPack.loadEntry("/bin/juqing.bin", juqing);
                                    plotImage = Image.createImage(data, 0, data.length);
                                } catch (Exception e5) {
                                }
                            } else if (action.equals("gray")) {
                                // Takes effect on the next load, when tiles are decoded.
                                grayMode = header[0].equals("true");
                            } else if (action.equals("end")) {
                                // Stops the music and leaves for SceneCanvas(4).
                                MusicPlayer.stop();
                                MusicPlayer.load(null);
                                display.setScene(new SceneCanvas(4));
                            } else if (action.equals("luckyDraw")) {
                                // A random item is added and its code shown for 1000.
                                Item prize = Item.randomItem();
                                inventory.addItem(prize);
                                infoText = new StringBuffer("获得").append(prize.itemCode).toString();
                                infoTimer.setDuration(1000L);
                                infoTimer.start();
                                infoTimer.pause();
                            } else if (action.equals("gamble")) {
                                // handingOff is set so that returning to this scene reloads only the
                                // released images and keeps the map state.
                                MusicPlayer.stop();
                                // The scene switch happens at once and images are released
                                // afterwards; the scene name is passed along so the party can
                                // return here.
                                MusicPlayer.load(null);
                                display.setScene(new SceneCanvas(this, players));
                                releaseImages();
                                handingOff = true;
                            } else if (action.equals("splash")) {
                                // Interval and count are evaluated, while the colour is parsed as
                                // a plain decimal int; the first fill comes when the first
                                // interval runs out.
                                splashInterval = (int) variables.evaluate(header[0]);
                                splashCount = (int) variables.evaluate(header[1]);
                                splashColor = Integer.parseInt(header[2]);
                                splashIndex = 0;
                                splashTimer.setDuration(splashInterval);
                                splashTimer.start();
                                splashTimer.pause();
                            } else if (action.equals("setFilm")) {
                                // Turning film off resets both heights, so the bars grow from 0
                                // when turned back on.
                                filmEnabled = header[0].equals("true");
                                if (!filmEnabled) {
                                    filmHeight = 0;
                                    filmCurrent = 0;
                                }
                            } else if (action.equals("drawFilm")) {
                                // Only the target height changes; paint grows the bars toward it.
                                filmHeight = (int) variables.evaluate(header[0]);
                            }
                        } else if (expr.startsWith("midi")) {
                            if (action.equals("play")) {
                                // Music changes only when no mask is running, or the running one
                                // is type 1. The loop count is evaluated and the file loaded from
                                // /mid/.
                                if (framePainter.isMaskFinished() || framePainter.getMaskType() == 1) {
                                    MusicPlayer.stop();
                                    MusicPlayer.load(null);
                                    MusicPlayer.setLoopCount((int) variables.evaluate(header[1]));
                                    MusicPlayer.load(new StringBuffer("/mid/").append(header[0]).append(".mid").toString());
                                    MusicPlayer.play();
                                    currentMusic = header[0];
                                }
                            } else if (action.equals("stop")) {
                                MusicPlayer.stop();
                                MusicPlayer.load(null);
                            }
                        } else if (expr.startsWith("system")) {
                            if (action.equals("showInfo")) {
                                // showInfo shows text for an evaluated duration at height 0;
                                // showInfoHeight also takes the height.
                                infoText = header[0];
                                infoTimer.setDuration(variables.evaluate(header[1]));
                                infoTimer.start();
                                infoTimer.pause();
                                infoHeight = 0;
                            } else if (action.equals("showInfoHeight")) {
                                infoText = header[0];
                                infoTimer.setDuration(variables.evaluate(header[1]));
                                infoTimer.start();
                                infoTimer.pause();
                                infoHeight = (int) variables.evaluate(header[2]);
                            } else if (action.equals("showBlackMargin")) {
                                // Showing bars also stops the hero; the argument chooses
                                // animation.
                                hero.setDirection(0, false);
                                setBlackMargin(true, header[0].equals("true"));
                            } else if (action.equals("hideBlackMargin")) {
                                setBlackMargin(false, header[0].equals("true"));
                            } else if (action.equals("trade")) {
                                // The trade list is a "|"-separated list of item codes built into
                                // a temporary inventory, and the first argument is passed to
                                // openTrade as an int.
                                String[] nameData = StringUtil.splitString(header[1], "|");
                                Inventory inv = new Inventory();
                                for (int i15 = 0; i15 < nameData.length; i15++) {
                                    inv.addItem(new Item(nameData[i15]));
                                }
                                for (int i16 = 0; i16 < players.size(); i16++) {
                                    ((PartyMember) players.elementAt(i16)).getBag().updateAll();
                                }
                                menu.openTrade(inv, Integer.parseInt(header[0]));
                            } else if (action.equals("returnToMainMenu")) {
                                // Stops the music and leaves for SceneCanvas(3).
                                MusicPlayer.stop();
                                MusicPlayer.load(null);
                                display.setScene(new SceneCanvas(3));
                            } else if (action.equals("hideMenu")) {
                                menu.hide();
                            } else if (action.equals("fee")) {
                                // Opens the menu dialog with the fee text at the evaluated index;
                                // markFee and unmarkFee change Share's fee set.
                                menu.openDialog(Share.feeTexts[(int) variables.evaluate(header[0])]);
                            } else if (action.equals("markFee")) {
                                Share.addFee(Integer.parseInt(header[0]));
                            } else if (action.equals("unmarkFee")) {
                                Share.removeFee(Integer.parseInt(header[0]));
                            } else if (action.equals("Vibration")) {
                                // Both arguments are parsed as plain ints.
                                vibrationTimes = Integer.parseInt(header[0]);
                                vibrationInterval = Integer.parseInt(header[1]);
                                vibrationTimer.setDuration(vibrationInterval);
                                vibrationTimer.start();
                                vibrationTimer.pause();
                                vibrating = true;
                            } else if (action.equals("showFee")) {
                                // Shows the fee screen with the first page of the text, wrapped to
                                // the screen width minus 30, and keeps the index for the confirm
                                // key.
                                feeDialogShown = true;
                                feeIndex = Integer.parseInt(header[0]);
                                feeLines = new TextPager(new StringBuffer().append(header[1]).toString(), screenWidth - 30, 3200, 5, GameCanvas.smallFont).getPage(1);
                            }
                        }
                    }
                }
            }
        }
    }

    public final boolean isFightDialogShown() {
        return fightDialogShown;
    }

    public final void setFightDialogShown(boolean shown) {
        fightDialogShown = false;
    }

    /**
     * Same handoff as game.fightWith but keeps the fightArgs stored earlier; nothing starts while
     * a mask other than type 1 is running.
     */
    public final void startFight() {
        if (framePainter.isMaskFinished() || framePainter.getMaskType() == 1) {
            handingOff = true;
            hero.setDirection(0, true);
            encounterSteps = StringUtil.randomInt(80, 120);
            fadeMap(true);
        }
    }

    public final void onFrameChanged(Animation animation) {
    }

    /**
     * This runs when the fade-in started by fadeMap(true) ends. Under handingOff it switches to the
     * fight scene, but only when fightArgs has 7 entries; otherwise it releases the current area
     * and reloads this scene with the new map names.
     */
    public final void onAnimationEnd() {
        if (handingOff) {
            // Only a 7-argument fightWith leads to the fight scene. The fifth argument becomes a
            // midi.play statement with loop count -1, and the sixth and seventh are evaluated.
            if (fightArgs.length == 7) {
                MusicPlayer.stop();
                MusicPlayer.load(null);
                releaseImages();
                // Images are released before the fight scene takes over; handingOff stays set so
                // the return reloads only what was released.
                display.setScene(new SceneCanvas(this, fightArgs[0], fightArgs[1], fightArgs[2], fightArgs[3],
                        new StringBuffer("midi.play(").append(fightArgs[4]).append(",-1);").toString(),
                        (int) variables.evaluate(fightArgs[5]), players, (int) variables.evaluate(fightArgs[6])));
            }
        } else {
            // After an area change or a fresh fade-in, the old area is released and this object is
            // entered again under the new names.
            MusicPlayer.stop();
            MusicPlayer.load(null);
            releaseResources();
            display.setScene(this);
        }
    }

    public final void drawImage(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform,
            int destX, int destY, int anchor) {
        // 主角默认形象替换为当前化身
        if (image == renwuImages[37]) {
            // Any draw of renwu entry 37 uses entry avatar instead, so setAvatar changes the
            // hero's look. The default avatar of 37 draws unchanged.
            image = renwuImages[avatar];
        }
        GameCanvas.drawSprite(g, image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    public final void onShow() {
        // A paused scene stays silent when shown again; otherwise music resumes. The loop restarts
        // either way.
        if (paused) {
            MusicPlayer.stop();
        } else {
            MusicPlayer.play();
        }
        display.startLoop();
        infoTimer.pause();
    }

    public final void onHide() {
        // Stops the tick loop while the scene is hidden.
        display.stopLoop();
        infoTimer.resume();
    }

    public final void onResume() {
    }

    public final void onPause() {
        // An open menu dialog keeps the scene unpaused; otherwise it pauses, and in both cases the
        // music stops.
        if (menu.dialogShowing) {
            paused = false;
        } else {
            paused = true;
        }
        MusicPlayer.stop();
    }
}
