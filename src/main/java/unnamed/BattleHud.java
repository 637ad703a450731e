/*
 * Draws the battle screen's heads-up display from sprites and bitmaps that the constructor looks
 * up by name once and stores in fixed array slots. Each frame, update advances every animation.
 * When the FightCanvas sets stanceChanged, update also restarts the one-shot command animation,
 * and onFrameChanged, registered as listener on those animations, steps commandIndex and clears
 * the two direction flags. The draw methods read party, enemy and menu state from the same
 * FightCanvas and paint the current frames through HitMap.paint and FramePainter.drawNumber. The
 * FightCanvas fields commandIndex, sideStepMode, guardMode and stanceChanged are written both by
 * that canvas and by this class.
 */
package unnamed;

import cn.com.cyrotor.twof.system.FramePainter;
import cn.com.cyrotor.twof.system.Share;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BattleHud：战斗界面抬头显示（HUD）。 负责战斗界面的 UI 绘制，包括：
 * <ul>
 * <li>角色状态栏（命、气、魂条，头像和状态图标）</li>
 * <li>内外框绘制和指令选择动画</li>
 * <li>数字绘制</li>
 * <li>敌人状态显示（名称、血条、状态图标）</li>
 * <li>时间条、闪避标记、按钮等</li>
 * </ul>
 *
 */
public final class BattleHud implements AnimationListener, ImageDrawer {
    // === 精灵动画数组：《包含各种指令、动画和装饰元素的精灵》 ===
    private Animation[] sprites;


    // === 箭头精灵动画：《上下箭头指示符》 ===
    private Animation[] arrowSprites;

    // === 小箭头 ===
    private Animation smallArrow;
    // === 绘制用的图片数组 ===
    private Image[] images;
    // === 游戏战斗对话框：用来处理和战斗的交互 ===
    private FightCanvas battle;

    // === 屏幕尺寸：《当前屏幕的宽度和高度》 ===
    private int screenWidth;
    /**
     * Both sizes are read once in the constructor and used as the area arguments of most paint
     * calls, so a later change in canvas size is not seen here; the panels also call setClip with
     * the FightCanvas's own screen sizes.
     */
    private int screenHeight;

    // === 框图片数组：《外框和内框的各部分（四角、四边）》 ===
    private HitMap[][] frameImages;

    // === 底座和装饰图片 ===
    private HitMap baseImage;
    /**
     * Plate painted behind each enemy's name and HP bar in drawBattleOverlay, once per enemy slot,
     * with slots 70 px apart.
     */
    private HitMap equipImage;

    // === 属性条图片（空心框、红、蓝、绿）和按钮图片（购买、取消）数组 ===
    private HitMap barImages[], buttonImages[];

    // === 闪避图片：《闪避标记的图标》 ===
    private HitMap dodgeImage;

    // === 角色头像和属性标签图片数组 ===
    private HitMap[] heroPortraits, attributeLabels;

    // === 数字精灵：《"0"前缀、小红和普通的数字精灵动画》 ===
    public Animation[] zeroPrefixDigits, redDigits, plainDigits;

    // === 白色数字精灵（含斜杠） ===
    private Animation[] whiteDigits;

    // === 状态图标精灵：《中毒、诅咒、麻痹、惊吓状态的图标》 ===
    private Animation[] statusIcons;

    /**
     * 创建 BattleHud 战斗界面显示管理器。
     * 初始化所有UI元素的精灵动画和图片。
     *
     * @param spriteLayer 存储精灵动画和图片的数据层
     * @param gameSprites 绘制用的图片数组
     * @param battleController 游戏战斗对话框控制器，用于处理与战斗的交互
     */
    public BattleHud(AnimationData spriteLayer, Image[] gameSprites, FightCanvas battleController) {
        // === 设置屏幕信息 ===
        this.battle = battleController;             // 游戏战斗对话框对象
        // This array is passed to every HitMap.paint and FramePainter.drawNumber call in the
        // class, so all bitmaps below are painted together with this one shared set.
        this.images = gameSprites;          // 存储图片数组
        // Slot layout the rest of the class depends on: 0 to 11 hold command animations in
        // left/right pairs, so command n uses 2n for left and 2n + 1 for right. Slots 12 to 14 are
        // status-panel backgrounds, 15 to 17 time-bar hero icons, 18 the still glow, 19 the enemy
        // HP frame, 20 the time bar, 21 the pointer and 22 the animated glow. Reordering these
        // loads breaks the shift arithmetic in update and onFrameChanged.
        this.sprites = new Animation[23]; // 存储精灵动画数组

        // Screen size comes from the GameCanvas singleton, so that instance must already exist
        // when this constructor runs.
        screenWidth = GameCanvas.getInstance().width;      // 设置当前屏幕宽度
        screenHeight = GameCanvas.getInstance().height;    // 设置当前屏幕高度

        // === 加载指令动画（每个指令向左、向右各一个） ===
        sprites[0] = spriteLayer.findAnimation("gong_left");
        // Each result here is later used without a null check, through setRepeatCount, setListener
        // or getFrame, so every one of these names must exist in the layer.
        sprites[1] = spriteLayer.findAnimation("gong_right");
        sprites[2] = spriteLayer.findAnimation("ji_left");
        sprites[3] = spriteLayer.findAnimation("ji_right");
        sprites[4] = spriteLayer.findAnimation("wu_left");
        sprites[5] = spriteLayer.findAnimation("wu_right");
        sprites[6] = spriteLayer.findAnimation("shang_left");
        sprites[7] = spriteLayer.findAnimation("shang_right");
        sprites[8] = spriteLayer.findAnimation("hun_left");
        sprites[9] = spriteLayer.findAnimation("hun_right");
        sprites[10] = spriteLayer.findAnimation("tao_left");
        sprites[11] = spriteLayer.findAnimation("tao_right");

        // === 加载角色状态精灵 ===
        sprites[12] = spriteLayer.findAnimation("zhuangtai1");  // 秦沐枫状态
        // Slots 12 to 14 follow the same three-name order that drawHeroStatusPanel tests, so index
        // 12 + k pairs with the k-th name branch there.
        sprites[13] = spriteLayer.findAnimation("zhuangtai2");  // 司马紫嫣状态
        sprites[14] = spriteLayer.findAnimation("zhuangtai3");  // 司马紫豫状态
        sprites[15] = spriteLayer.findAnimation("renwu1");      // 秦沐枫人物图标
        sprites[16] = spriteLayer.findAnimation("renwu2");      // 司马紫嫣人物图标
        sprites[17] = spriteLayer.findAnimation("renwu3");      // 司马紫豫人物图标
        sprites[18] = spriteLayer.findAnimation("faguangyuan"); // 发光源
        sprites[19] = spriteLayer.findAnimation("guaiwuxuetiao"); // 怪物血条
        sprites[20] = spriteLayer.findAnimation("shijiantiao"); // 时间条
        sprites[21] = spriteLayer.findAnimation("zhixiangbiao"); // 指向标
        sprites[22] = spriteLayer.findAnimation("faguangyuandonghua"); // 发光源动画

        // === 配置循环动画精灵 ===
        sprites[21].setRepeatCount(-1);  // 指向标无限循环
        // A repeat count of -1 is used for the looping pointer and animated glow, and restart
        // starts them playing at once; the command animations below get 1 instead.
        sprites[21].restart();
        sprites[22].setRepeatCount(-1);  // 发光源动画无限循环
        sprites[22].restart();

        // === 配置指令动画为单次播放 ===
        for (int i = 0; i < 12; i++) {  // 0到11的指令动画
            sprites[i].setRepeatCount(1);  // 单次播放
            // Only these twelve command animations get this object as listener, so within this
            // class onFrameChanged is registered only through them, not through the pointer, glows
            // or arrows.
            sprites[i].setListener(this);  // 设置动画监听器
        }

        // === 加载数字精灵 ===
        zeroPrefixDigits = new Animation[10];       // "0"前缀数字精灵
        redDigits = new Animation[10];       // 小红数字精灵
        plainDigits = new Animation[10];        // 普通数字精灵

        // In each of the three sets the array index equals the digit shown, so a set can be passed
        // straight to drawDigitsLeft or drawDigitsRight; the sets are public so callers can choose
        // one.
        for (int i = 0; i < 10; i++) {
            zeroPrefixDigits[i] = spriteLayer.findAnimation("0" + i);
            redDigits[i] = spriteLayer.findAnimation("小红" + i);
            plainDigits[i] = spriteLayer.findAnimation("" + i);
        }

        // === 加载箭头指示精灵 ===
        arrowSprites = new Animation[2];
        // Index 0 is the up arrow used by drawArrowUp and index 1 the down arrow used by
        // drawArrowDown.
        arrowSprites[0] = spriteLayer.findAnimation("箭头上");     // 上箭头
        arrowSprites[1] = spriteLayer.findAnimation("箭头下");     // 下箭头

        // 无限循环箭头动画
        arrowSprites[0].setRepeatCount(-1);
        // Both arrows loop without end and are advanced once on each update call.
        arrowSprites[1].setRepeatCount(-1);
        arrowSprites[0].restart();
        arrowSprites[1].restart();

        // === 加载外框图片 ===
        frameImages = new HitMap[2][8];

        // 外框各部分图片
        frameImages[0][0] = spriteLayer.findAnimation("外框左上").getFrame().getBitmap();
        // In both rows, index 0 to 3 are the top-left, top-right, bottom-left and bottom-right
        // corners, 4 and 5 the top and bottom edges, and 6 and 7 the left and right edges. Row 0
        // is the outer frame and row 1 the inner frame, matching the space argument of drawFrame.
        // Each entry keeps only the bitmap of the animation's current frame at load time, so
        // frames never animate.
        frameImages[0][1] = spriteLayer.findAnimation("外框右上").getFrame().getBitmap();
        frameImages[0][2] = spriteLayer.findAnimation("外框左下").getFrame().getBitmap();
        frameImages[0][3] = spriteLayer.findAnimation("外框右下").getFrame().getBitmap();
        frameImages[0][4] = spriteLayer.findAnimation("外框上").getFrame().getBitmap();
        frameImages[0][5] = spriteLayer.findAnimation("外框下").getFrame().getBitmap();
        frameImages[0][6] = spriteLayer.findAnimation("外边框左").getFrame().getBitmap();
        frameImages[0][7] = spriteLayer.findAnimation("外边框右").getFrame().getBitmap();

        // === 加载内框图片 ===
        frameImages[1][0] = spriteLayer.findAnimation("内框左上").getFrame().getBitmap();
        frameImages[1][1] = spriteLayer.findAnimation("内框右上").getFrame().getBitmap();
        frameImages[1][2] = spriteLayer.findAnimation("内框左下").getFrame().getBitmap();
        frameImages[1][3] = spriteLayer.findAnimation("内框右下").getFrame().getBitmap();
        frameImages[1][4] = spriteLayer.findAnimation("内框上").getFrame().getBitmap();
        frameImages[1][5] = spriteLayer.findAnimation("内框下").getFrame().getBitmap();
        frameImages[1][6] = spriteLayer.findAnimation("内框左").getFrame().getBitmap();
        frameImages[1][7] = spriteLayer.findAnimation("内框右").getFrame().getBitmap();

        // === 加载底座和装饰图片 ===
        baseImage = spriteLayer.findAnimation("底座").getFrame().getBitmap();        // 底座
        // Like the frame pieces, the base and plate are single bitmaps taken at load time and stay
        // still.
        equipImage = spriteLayer.findAnimation("装饰1").getFrame().getBitmap();      // 装饰

        // === 加载角色头像图片 ===
        heroPortraits = new HitMap[3];
        // Portrait index 0 to 2 follows the same name order that drawBattleOverlay tests before
        // painting a portrait.
        heroPortraits[0] = spriteLayer.findAnimation("秦沐枫").getFrame().getBitmap();
        heroPortraits[1] = spriteLayer.findAnimation("司马紫嫣").getFrame().getBitmap();
        heroPortraits[2] = spriteLayer.findAnimation("司马紫豫").getFrame().getBitmap();

        // === 加载属性标签图片（命、气、魂） ===
        attributeLabels = new HitMap[3];
        // Label index 0, 1 and 2 belong to the hp, qi and soul groups of drawHeroStatusPanel, in
        // that left-to-right order.
        attributeLabels[0] = spriteLayer.findAnimation("命").getFrame().getBitmap();
        attributeLabels[1] = spriteLayer.findAnimation("气").getFrame().getBitmap();
        attributeLabels[2] = spriteLayer.findAnimation("魂").getFrame().getBitmap();

        // === 加载能量条图片 ===
        barImages = new HitMap[4];
        // Index 0 is the empty frame drawn under each value, and 1, 2 and 3 are the fills for hp,
        // qi and soul; drawHeroStatusPanel scales all three fills by the width of index 1.
        barImages[0] = spriteLayer.findAnimation("空心框").getFrame().getBitmap();    // 空心框
        barImages[1] = spriteLayer.findAnimation("红条").getFrame().getBitmap();        // 红色条
        barImages[2] = spriteLayer.findAnimation("蓝条").getFrame().getBitmap();        // 蓝色条
        barImages[3] = spriteLayer.findAnimation("绿条").getFrame().getBitmap();        // 绿色条

// === 加载白色数字精灵 ===
        whiteDigits = new Animation[11];
        // whiteDigits holds eleven entries: digits 0 to 9 by value, plus the slash at index 10,
        // which drawHeroStatusPanel paints by hand between current and maximum values.
        for (int i = 0; i < 10; i++) {
            whiteDigits[i] = spriteLayer.findAnimation("白色" + i);
        }
        whiteDigits[10] = spriteLayer.findAnimation("白色/");  // 斜杠

// === 加载游戏按钮图片 ===
        buttonImages = new HitMap[2];
        // drawButton indexes this two-entry array directly, so its i argument must be 0 or 1.
        buttonImages[0] = spriteLayer.findAnimation("购买").getFrame().getBitmap();
        buttonImages[1] = spriteLayer.findAnimation("取消").getFrame().getBitmap();

// === 加载闪避图片 ===
        dodgeImage = spriteLayer.findAnimation("闪避").getFrame().getBitmap();
// === 加载状态图标精灵 ===
        statusIcons = new Animation[4];

        // Icon index order is poison 0, curse 1, paralysis 2, fright 3. The draw methods test
        // paralyzed, defenseDown, poisoned and attackDown in that order and map them to 2, 1, 0
        // and 3, so only the first true flag shows an icon.
        statusIcons[0] = spriteLayer.findAnimation("中毒");     // 中毒
        statusIcons[1] = spriteLayer.findAnimation("诅咒");     // 诅咒
        statusIcons[2] = spriteLayer.findAnimation("麻痹");     // 麻痹
        statusIcons[3] = spriteLayer.findAnimation("惊吓");     // 惊吓

// === 加载小箭头并启动动画 ===
        smallArrow = spriteLayer.findAnimation("小箭头");
        // smallArrow keeps its loaded repeat count; it is only restarted here and then advanced
        // once on each update call.
        smallArrow.restart();
    }

// ==================== 基础绘制方法 ====================

    /**
     * 绘制小箭头
     * 在指定位置绘制小箭头图标
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     */
    public final void drawSmallArrow(Graphics g, int x, int y) {
        // Paints whichever frame update last left current, so the arrow only animates when update
        // runs between draws.
        HitMap image = smallArrow.getFrame().getBitmap();

        image.paint(g, images, x, y,
                0, 0, screenWidth, screenHeight, null, null);
    }

    /**
     * 绘制闪避图标
     * 在指定位置绘制闪避标记
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     */
    public final void drawDodge(Graphics g, int x, int y) {
        // The dodge mark is one still bitmap taken at load time, so every call paints the same
        // image at the given point.
        dodgeImage.paint(g, images, x, y,
                0, 0, screenWidth, screenHeight, null, null);
    }

    /**
     * 绘制游戏按钮
     * 在指定位置绘制游戏内按钮
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     * @param i 按钮索引（0:购买,1:取消）
     */
    public final void drawButton(Graphics g, int x, int y, int i) {
        buttonImages[i].paint(g, images, x, y,
                0, 0, screenWidth, screenHeight, null, null);
    }

    /**
     * 绘制上箭头
     * 在指定位置绘制向上箭头
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     */
    public final void drawArrowUp(Graphics g, int x, int y) {
        // Like drawSmallArrow, this reads the current frame on each call, so the animation
        // advances only through update.
        HitMap image = arrowSprites[0].getFrame().getBitmap();

        image.paint(g, images, x, y,
                0, 0, screenWidth, screenHeight, null, null);
    }

    /**
     * 绘制下箭头
     * 在指定位置绘制向下箭头
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     */
    public final void drawArrowDown(Graphics g, int x, int y) {
        HitMap image = arrowSprites[1].getFrame().getBitmap();

        image.paint(g, images, x, y,
                0, 0, screenWidth, screenHeight, null, null);
    }

// ==================== 底部栏绘制方法 ====================

    /**
     * 绘制底座
     * 在屏幕底部绘制底座图片
     *
     * @param g 图形上下文
     * @param y Y坐标参数（未使用）
     */
    public final void drawBase(Graphics g, int y) {
        // The y argument is ignored: the base is pinned to the bottom edge by subtracting its own
        // height. For example, a 40 px tall base on a 320 px screen is painted at y 280 from x 0.
        baseImage.paint(g, images, 0, screenHeight - baseImage.height,
                0, 0, screenWidth, screenHeight, null, null);
    }

// ==================== 框架绘制方法 ====================

    /**
     * 绘制框架
     * 填充背景颜色，再绘制内框或外框
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     * @param w 框架宽度
     * @param h 框架高度
     * @param color 填充颜色
     * @param space 内外框类型(0:外框,1:内框)
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h, int color, int space) {
        // Fill and clip both use the frame rectangle, and the clip is still set when the method
        // returns, so a caller that draws outside it next must reset the clip. Edges are tiled
        // first and the four corners last, so the corners are painted over the edge tiles where
        // they meet.
        g.setColor(color);                     // 设置填充颜色
        g.setClip(x, y, w, h);                 // 设置裁剪区域
        g.fillRect(x, y, w, h);                // 填充矩形背景

        // 绘制上边框
        HitMap bitmap = frameImages[space][4];
        // The tile count is the ceiling of w over the tile width. For example, w 50 with 16 px
        // tiles gives 3 plus 1 for the 2 px remainder, so 4 tiles covering 64 px; the 14 px
        // overrun past x + w falls outside the clip set at the start.
        int repeat = w / bitmap.width + (w % bitmap.width == 0 ? 0 : 1);
        for (int j = 0; j < repeat; j++) {
            bitmap.paint(g, images, x + j * bitmap.width, y, x, y, w, h, null, null);
        }

        // 绘制下边框
        bitmap = frameImages[space][5];
        // The bottom edge is anchored at y + h, the first row below the filled rectangle, and its
        // area argument grows to h + 1 to cover that row.
        repeat = w / bitmap.width + (w % bitmap.width == 0 ? 0 : 1);
        for (int j = 0; j < repeat; j++) {
            bitmap.paint(g, images, x + j * bitmap.width, y + h, x, y, w, h + 1, null, null);
        }

        // 绘制左边框
        bitmap = frameImages[space][6];
        // Vertical edges use the same ceiling rule on height. For example, h 30 with 8 px tiles
        // gives 3 plus 1 for the remainder, so 4 tiles.
        repeat = h / bitmap.height + (h % bitmap.height == 0 ? 0 : 1);
        for (int j = 0; j < repeat; j++) {
            bitmap.paint(g, images, x, y + j * bitmap.height, x, y, w, h, null, null);
        }

        // 绘制右边框
        bitmap = frameImages[space][7];
        // The right edge is anchored at x + w, the first column past the fill, with the area width
        // grown to w + 1 in the same way as the bottom edge.
        repeat = h / bitmap.height + (h % bitmap.height == 0 ? 0 : 1);
        for (int j = 0; j < repeat; j++) {
            bitmap.paint(g, images, x + w, y + j * bitmap.height, x, y, w + 1, h, null, null);
        }

        // 绘制四个角
        frameImages[space][0].paint(g, images, x, y, x, y, w, h, null, null);                    // 左上角
        // Corners are anchored at the four rectangle points x,y, x + w,y, x,y + h and x + w,y + h;
        // how each bitmap lies around its anchor is up to HitMap.paint.
        frameImages[space][1].paint(g, images, x + w, y, x, y - 3, w, h, null, null);          // 右上角
        frameImages[space][2].paint(g, images, x, y + h, x, y, w, h, null, null);              // 左下角
        frameImages[space][3].paint(g, images, x + w, y + h, x, y, w, h, null, null);           // 右下角
    }

// ==================== 数字绘制方法 ====================

    /**
     * 绘制数字（绘制参数 8）
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     * @param number 要绘制的数字
     * @param a 数字动画数组
     */
    public final void drawDigitsLeft(Graphics g, int x, int y, int number, Animation[] a) {
        // Both digit helpers forward to FramePainter.drawNumber with the same arguments except the
        // sixth, which is 8 here and 6 in drawDigitsRight; a is normally one of the public digit
        // sets.
        FramePainter.drawNumber(g, images, number, x, y, 8, 0, a, 3);
    }

    /**
     * 绘制数字（绘制参数 6）
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     * @param number 要绘制的数字
     * @param a 数字动画数组
     */
    public final void drawDigitsRight(Graphics g, int x, int y, int number, Animation[] a) {
        // Same call as drawDigitsLeft, with 6 in place of 8 as the sixth argument.
        FramePainter.drawNumber(g, images, number, x, y, 6, 0, a, 3);
    }

// ==================== 角色状态绘制方法 ====================

    /**
     * 绘制所有角色状态面板
     * 显示命、气、魂的数值和条长
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标（未使用）
     * @param y 绘制位置y坐标
     */
    public final void drawHeroStatusPanel(Graphics g, int x, int y) {
        // The x argument is ignored and all columns are fixed. Each value group is laid out from
        // its label x L: frame at L + 15, fill at L + 17, current value at L + 22, slash at L + 31
        // and maximum at L + 45, with L = 60, 116 and 173. Every member that passes the test is
        // painted at the same y.
        for (int i = 0; i < battle.party.length; i++) {
            // Members that are dead or not acting are skipped, so the panel shows only live acting
            // members.
            if (!battle.party[i].isDead() && battle.party[i].isActing()) {
                HitMap image = null;
                // 根据角色名称选择对应的状态图
                if (battle.party[i].stats.name.equals("秦沐枫")) {
                    g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                    image = sprites[12].getFrame().getBitmap();
                } else if (battle.party[i].stats.name.equals("司马紫嫣")) {
                    image = sprites[13].getFrame().getBitmap();
                } else if (battle.party[i].stats.name.equals("司马紫豫")) {
                    image = sprites[14].getFrame().getBitmap();
                }
                image.paint(g, images, 8, y,
                        0, 0, screenWidth, screenHeight + 5, null, null);
                // 绘制“命”标签
                attributeLabels[0].paint(g, images, 60, y + 30,
                        0, 0, screenWidth, screenHeight + 5, null, null);
                // 绘制HP条框
                barImages[0].paint(g, images, 75, y + 35,
                        0, 0, screenWidth, screenHeight + 5, null, null);
                // 绘制分隔符
                HitMap b = whiteDigits[10].getFrame().getBitmap();
                // The slash is painted with its own bounds as the area arguments, limiting it to
                // its footprint at x 91 and y + 28, two rows above the labels at y + 30.
                b.paint(g, images, 91, y + 28, 91, y + 28, b.width, b.height, null, null);
                // 绘制当前HP和最大HP
                FramePainter.drawNumber(g, images, battle.party[i].getHp(), 82, y + 28, 4, 0, whiteDigits, 3);
                // The hp fill below has width hp × fill width ÷ max life, with the fill height
                // plus 5 as its area height. For example, a 40 px fill with hp 50 of 200 gives 10
                // px. Integer division rounds down, so any hp from 1 up to 4 here shows as 0 px,
                // and getMaxLife must not return 0.
                FramePainter.drawNumber(g, images, battle.party[i].stats.getMaxLife(), 105, y + 28, 4, 0, whiteDigits, 3);
                // 绘制HP条
                barImages[1].paint(g, images, 77, y + 37, 77, y + 37, battle.party[i].getHp() * barImages[1].width / battle.party[i].stats.getMaxLife(), barImages[1].height + 5, null, null);
                // 绘制“气”标签
                attributeLabels[1].paint(g, images, 116, y + 30,
                        0, 0, screenWidth, screenHeight + 5, null, null);
                // 绘制MP条框
                barImages[0].paint(g, images, 131, y + 35,
                        0, 0, screenWidth, screenHeight + 5, null, null);
                // 绘制分隔符
                b = whiteDigits[10].getFrame().getBitmap();
                b.paint(g, images, 147, y + 28, 147, y + 28, b.width, b.height, null, null);
                // 绘制当前MP和最大MP
                FramePainter.drawNumber(g, images, battle.party[i].getQi(), 138, y + 28, 4, 0, whiteDigits, 3);
                // The qi fill uses the same formula with getMaxQi as divisor, which must be
                // non-zero; qi 15 of 60 with a 40 px fill gives 10 px from x 133.
                FramePainter.drawNumber(g, images, battle.party[i].stats.getMaxQi(), 161, y + 28, 4, 0, whiteDigits, 3);
                // 绘制MP条（宽度按红条计算）
                barImages[2].paint(g, images, 133, y + 37, 133, y + 37, battle.party[i].getQi() * barImages[1].width / battle.party[i].stats.getMaxQi(), barImages[1].height + 5, null, null);
                // 绘制“魂”标签
                attributeLabels[2].paint(g, images, 173, y + 30,
                        0, 0, screenWidth, screenHeight + 5, null, null);
                // 绘制SP条框
                barImages[0].paint(g, images, 188, y + 35,
                        0, 0, screenWidth, screenHeight + 5, null, null);
                // 绘制分隔符
                b = whiteDigits[10].getFrame().getBitmap();
                b.paint(g, images, 204, y + 28, 204, y + 28, b.width, b.height, null, null);
                // 绘制当前SP和最大SP
                FramePainter.drawNumber(g, images, battle.party[i].getSoul(), 195, y + 28, 4, 0, whiteDigits, 3);
                // The soul fill uses the same formula with getMaxSoul as divisor, which must be
                // non-zero, starting at x 190.
                FramePainter.drawNumber(g, images, battle.party[i].stats.getMaxSoul(), 217, y + 28, 4, 0, whiteDigits, 3);
                // 绘制SP条（宽度按红条计算）
                barImages[3].paint(g, images, 190, y + 37, 190, y + 37, battle.party[i].getSoul() * barImages[1].width / battle.party[i].stats.getMaxSoul(), barImages[1].height + 5, null, null);
            }
        }
    }

    /**
     * 绘制战斗覆盖层
     * 显示敌人和队伍在时间条上的位置、HP、状态等信息
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标（未使用）
     * @param y 绘制位置y坐标（未使用）
     */
    public final void drawBattleOverlay(Graphics g, int x, int y) {
        // Paints three layers in order. First come living enemies as icons on the time bar's lower
        // row at y 55, with a name panel when marked or targeted. Then each party member's
        // portrait panel and its time-bar icon on the upper row at y 25. The time bar comes last,
        // so it is painted over icons where they overlap. The x and y arguments are ignored.
        HitMap image;
        int off, barX, barY;

        // 时间条的宽度
        int length = sprites[20].getFrame().getBitmap().width;
        int i;

        // === 绘制敌人状态和HP ===
        for (i = 0; i < battle.enemies.length; i++) {
            // Null slots are skipped, so the enemies array may contain gaps; slot i still fixes
            // the panel x at 11 + 70i.
            if (battle.enemies[i] != null && !battle.enemies[i].isDead()) {
                // Time-bar position scales counter over frameDelay into length - 51 px, offset to
                // x 47. For example, with a 151 px bar, counter 30 and frameDelay 60 give 100 × 30
                // / 60 = 50, so x 97. frameDelay must not be 0.
                off = (length - 36 - 15) * battle.enemies[i].counter / battle.frameDelay;
                // The marked test comes before the targeting test, so a marked enemy always gets
                // the animated glow and panel and never the pointer.
                if (battle.enemies[i].marked) {
                    // 被标记的怪物
                    // 在时间条上绘制发光源动画
                    image = sprites[22].getFrame().getBitmap();
                    image.paint(g, images, off + 47, 55, 0, 0, screenWidth, screenHeight, null, null);
                    // 绘制装饰底板
                    off = screenHeight - 50;
                    // The panel hangs from off = screenHeight - 50: plate at x 11 + 70i, name at
                    // 16 + 70i, both at y off + 15, the HP frame at 31 + 70i below the font
                    // height, and status icons at 46 + 70i and y off + 35.
                    equipImage.paint(g, images, 11 + i * 70, off + 20 - 5, 0, 0, screenWidth, screenHeight, null, null);
                    g.setFont(GameCanvas.smallFont);
                    g.setColor(193, 167, 52);                        // 金色文字
                    g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                    // The anchor 20 equals Graphics.TOP | Graphics.LEFT, that is 16 + 4.
                    Share.drawText(g, battle.enemies[i].animName + "", 16 + i * 70, off + 20 - 5, 20);
                    g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                    // 绘制怪物血条框
                    image = sprites[19].getFrame().getBitmap();
                    image.paint(g, images, 31 + i * 70, off + 20 + GameCanvas.smallFont.getHeight() + 3, 0, 0, screenWidth, screenHeight, null, null);
                    // 绘制HP条
                    g.setColor(255, 0, 0);                           // 红色
                    // The HP line is 24 px long at full hp and sits 3 px above the frame's paint
                    // y. For example, hp 30 of maxHp 120 gives 6 px starting at 18 + 70i. maxHp
                    // must not be 0.
                    g.drawLine(18 + i * 70, off + 20 + GameCanvas.smallFont.getHeight(), 18 + i * 70 + battle.enemies[i].getHp() * 24 / battle.enemies[i].maxHp, off + 20 + GameCanvas.smallFont.getHeight());
                    g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                    // 绘制状态图标
                    if (battle.enemies[i].paralyzed) {
                        // Priority is paralysis, curse, poison, then fright; once one icon is
                        // painted, the other flags are not checked.
                        image = statusIcons[2].getFrame().getBitmap();
                        image.paint(g, images, 46 + i * 70, off + 20 + 15, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.enemies[i].defenseDown) {
                        image = statusIcons[1].getFrame().getBitmap();
                        image.paint(g, images, 46 + i * 70, off + 20 + 15, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.enemies[i].poisoned) {
                        image = statusIcons[0].getFrame().getBitmap();
                        image.paint(g, images, 46 + i * 70, off + 20 + 15, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.enemies[i].attackDown) {
                        image = statusIcons[3].getFrame().getBitmap();
                        image.paint(g, images, 46 + i * 70, off + 20 + 15, 0, 0, screenWidth, screenHeight, null, null);
                    }
                } else if ((battle.menuState == 1 || battle.menuState == 3 || battle.menuState == 6) && (i == battle.getTargetIndex() || battle.multiTarget) && battle.getTargetSelectActive()) {
                    // 当前选中的敌人目标
                    // 在时间条上绘制发光源动画
                    image = sprites[22].getFrame().getBitmap();
                    // This branch applies only when menuState is 1, 3 or 6, target selection is
                    // active, and the enemy is the chosen index or multiTarget is set; with
                    // multiTarget, every living unmarked enemy gets a pointer.
                    image.paint(g, images, off + 47, 55, 0, 0, screenWidth, screenHeight, null, null);
                    // 在敌人头顶绘制指向标
                    image = sprites[21].getFrame().getBitmap();
                    // The pointer is placed 10 px above the top of the enemy's first sprite frame,
                    // measured up from getY. For example, getY 200 and a 48 px frame put it at 200
                    // - 48 - 10 = 142.
                    image.paint(g, images, battle.enemies[i].getX(), battle.enemies[i].getY() - battle.enemies[i].getSprite().frames[0].getBitmap().height - 10,
                            0, 0, screenWidth, screenHeight, null, null);
                    // 绘制装饰底板
                    off = screenHeight - 50;
                    // This panel repeats the marked-enemy panel with identical coordinates, so
                    // layout edits must be made in both branches.
                    equipImage.paint(g, images, 11 + i * 70, off + 20 - 5, 0, 0, screenWidth, screenHeight, null, null);
                    g.setFont(GameCanvas.smallFont);
                    g.setColor(193, 167, 52);                        // 金色文字
                    g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                    Share.drawText(g, battle.enemies[i].animName + "", 16 + i * 70, off + 20 - 5, 20);
                    g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                    // 绘制怪物血条框
                    image = sprites[19].getFrame().getBitmap();
                    image.paint(g, images, 31 + i * 70, off + 20 + GameCanvas.smallFont.getHeight() + 3, 0, 0, screenWidth, screenHeight, null, null);
                    // 绘制HP条
                    g.setColor(255, 0, 0);                           // 红色
                    g.drawLine(18 + i * 70, off + 20 + GameCanvas.smallFont.getHeight(), 18 + i * 70 + battle.enemies[i].getHp() * 24 / battle.enemies[i].maxHp, off + 20 + GameCanvas.smallFont.getHeight());
                    g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                    // 绘制状态图标
                    if (battle.enemies[i].paralyzed) {
                        image = statusIcons[2].getFrame().getBitmap();
                        image.paint(g, images, 46 + i * 70, off + 20 + 15, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.enemies[i].defenseDown) {
                        image = statusIcons[1].getFrame().getBitmap();
                        image.paint(g, images, 46 + i * 70, off + 20 + 15, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.enemies[i].poisoned) {
                        image = statusIcons[0].getFrame().getBitmap();
                        image.paint(g, images, 46 + i * 70, off + 20 + 15, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.enemies[i].attackDown) {
                        image = statusIcons[3].getFrame().getBitmap();
                        image.paint(g, images, 46 + i * 70, off + 20 + 15, 0, 0, screenWidth, screenHeight, null, null);
                    }
                } else {
                    // 普通敌人状态
                    // 在时间条上绘制发光源
                    image = sprites[18].getFrame().getBitmap();
                    // An enemy that is neither marked nor targeted shows only the still glow, at
                    // the same time-bar x computed above.
                    image.paint(g, images, off + 47, 55, 0, 0, screenWidth, screenHeight, null, null);
                }
            }
        }

        // === 绘制队伍成员状态和HP ===
        for (i = 0; i < battle.party.length; i++) {
            // While reviveSelecting is set, dead members also enter this loop so their portrait
            // panel can be chosen; their time-bar icon further down still requires them to be
            // alive.
            if (!battle.party[i].isDead() || battle.reviveSelecting) {
                // icon is reused for status icons, the pointer and finally the time-bar icon
                // within one pass.
                HitMap icon = null;

                // 绘制角色头像和状态
                off = screenHeight - 35;
                // The portrait panel is hidden once actionInProgress is set, unless the menu state is
                // 11 or the member is marked.
                if (!battle.actionInProgress || battle.menuState == 11 || battle.party[i].marked) {
                    // Portrait at x 11 + 70i and y screenHeight - 35, with the three bars at x 37
                    // + 70i on rows off + 7, off + 14 and off + 21; the three name branches differ
                    // only in portrait index.
                    if (battle.party[i].stats.name.equals("秦沐枫")) {
                        heroPortraits[0].paint(g, images, 11 + i * 70, off, 0, 0, screenWidth, screenHeight, null, null);
                        g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                        g.setColor(255, 0, 0);                       // 红色HP条
                        // Each bar is 24 px at full value. The divisors are getMaxHp(),
                        // getMaxQi() and getMaxSoul(), and each must be non-zero. For example, 40
                        // over a divisor of 80 gives 12 px. A name matching none of the three
                        // branches draws no portrait or bars.
                        g.drawLine(37 + i * 70, off + 7, 37 + i * 70 + battle.party[i].getHp() * 24 / battle.party[i].getMaxHp(), off + 7);
                        g.setColor(0, 0, 255);                       // 蓝色MP条
                        g.drawLine(37 + i * 70, off + 14, 37 + i * 70 + battle.party[i].getQi() * 24 / battle.party[i].getMaxQi(), off + 14);
                        g.setColor(0, 255, 0);                       // 绿色SP条
                        g.drawLine(37 + i * 70, off + 21, 37 + i * 70 + battle.party[i].getSoul() * 24 / battle.party[i].getMaxSoul(), off + 21);
                    } else if (battle.party[i].stats.name.equals("司马紫嫣")) {
                        heroPortraits[1].paint(g, images, 11 + i * 70, off, 0, 0, screenWidth, screenHeight, null, null);
                        g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                        g.setColor(255, 0, 0);                       // 红色HP条
                        g.drawLine(37 + i * 70, off + 7, 37 + i * 70 + battle.party[i].getHp() * 24 / battle.party[i].getMaxHp(), off + 7);
                        g.setColor(0, 0, 255);                       // 蓝色MP条
                        g.drawLine(37 + i * 70, off + 14, 37 + i * 70 + battle.party[i].getQi() * 24 / battle.party[i].getMaxQi(), off + 14);
                        g.setColor(0, 255, 0);                       // 绿色SP条
                        g.drawLine(37 + i * 70, off + 21, 37 + i * 70 + battle.party[i].getSoul() * 24 / battle.party[i].getMaxSoul(), off + 21);
                    } else if (battle.party[i].stats.name.equals("司马紫豫")) {
                        heroPortraits[2].paint(g, images, 11 + i * 70, off, 0, 0, screenWidth, screenHeight, null, null);
                        g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                        g.setColor(255, 0, 0);                       // 红色HP条
                        g.drawLine(37 + i * 70, off + 7, 37 + i * 70 + battle.party[i].getHp() * 24 / battle.party[i].getMaxHp(), off + 7);
                        g.setColor(0, 0, 255);                       // 蓝色MP条
                        g.drawLine(37 + i * 70, off + 14, 37 + i * 70 + battle.party[i].getQi() * 24 / battle.party[i].getMaxQi(), off + 14);
                        g.setColor(0, 255, 0);                       // 绿色SP条
                        g.drawLine(37 + i * 70, off + 21, 37 + i * 70 + battle.party[i].getSoul() * 24 / battle.party[i].getMaxSoul(), off + 21);
                    }

                    // 绘制状态图标
                    if (battle.party[i].paralyzed) {
                        // Member status icons go at x 13 + 70i, 5 px above the portrait row, with
                        // the same priority as for enemies.
                        icon = statusIcons[2].getFrame().getBitmap();
                        icon.paint(g, images, 11 + i * 70 + 2, off - 5, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.party[i].defenseDown) {
                        icon = statusIcons[1].getFrame().getBitmap();
                        icon.paint(g, images, 11 + i * 70 + 2, off - 5, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.party[i].poisoned) {
                        icon = statusIcons[0].getFrame().getBitmap();
                        icon.paint(g, images, 11 + i * 70 + 2, off - 5, 0, 0, screenWidth, screenHeight, null, null);
                    } else if (battle.party[i].attackDown) {
                        icon = statusIcons[3].getFrame().getBitmap();
                        icon.paint(g, images, 11 + i * 70 + 2, off - 5, 0, 0, screenWidth, screenHeight, null, null);
                    }
                } else {
                    // 只在选择我方目标时绘制，并在角色头顶绘制指向标
                    if ((battle.menuState == 4 || battle.menuState == 7 || battle.menuState == 9) && battle.getTargetSelectActive() && (battle.multiTarget || battle.getAllyTargetIndex() == i)) {
                        // With actionInProgress set, the panel appears only during ally target
                        // selection: menuState 4, 7 or 9, selection active, and this member chosen
                        // or multiTarget set. The pointer is placed 10 px above the member's first
                        // sprite frame, as for enemies.
                        icon = sprites[21].getFrame().getBitmap();
                        icon.paint(g, images, battle.party[i].getX(), battle.party[i].getY() - battle.party[i].getSprite().frames[0].getBitmap().height - 10,
                                0, 0, screenWidth, screenHeight, null, null);
                        // These name branches and status icons copy the main panel's offsets, so
                        // any layout change must be mirrored in both places.
                        if (battle.party[i].stats.name.equals("秦沐枫")) {
                            heroPortraits[0].paint(g, images, 11 + i * 70, off, 0, 0, screenWidth, screenHeight, null, null);
                            g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                            g.setColor(255, 0, 0);                       // 红色HP条
                            g.drawLine(37 + i * 70, off + 7, 37 + i * 70 + battle.party[i].getHp() * 24 / battle.party[i].getMaxHp(), off + 7);
                            g.setColor(0, 0, 255);                       // 蓝色MP条
                            g.drawLine(37 + i * 70, off + 14, 37 + i * 70 + battle.party[i].getQi() * 24 / battle.party[i].getMaxQi(), off + 14);
                            g.setColor(0, 255, 0);                       // 绿色SP条
                            g.drawLine(37 + i * 70, off + 21, 37 + i * 70 + battle.party[i].getSoul() * 24 / battle.party[i].getMaxSoul(), off + 21);
                        } else if (battle.party[i].stats.name.equals("司马紫嫣")) {
                            heroPortraits[1].paint(g, images, 11 + i * 70, off, 0, 0, screenWidth, screenHeight, null, null);
                            g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                            g.setColor(255, 0, 0);                       // 红色HP条
                            g.drawLine(37 + i * 70, off + 7, 37 + i * 70 + battle.party[i].getHp() * 24 / battle.party[i].getMaxHp(), off + 7);
                            g.setColor(0, 0, 255);                       // 蓝色MP条
                            g.drawLine(37 + i * 70, off + 14, 37 + i * 70 + battle.party[i].getQi() * 24 / battle.party[i].getMaxQi(), off + 14);
                            g.setColor(0, 255, 0);                       // 绿色SP条
                            g.drawLine(37 + i * 70, off + 21, 37 + i * 70 + battle.party[i].getSoul() * 24 / battle.party[i].getMaxSoul(), off + 21);
                        } else if (battle.party[i].stats.name.equals("司马紫豫")) {
                            heroPortraits[2].paint(g, images, 11 + i * 70, off, 0, 0, screenWidth, screenHeight, null, null);
                            g.setClip(0, 0, battle.screenWidth, battle.screenHeight);
                            g.setColor(255, 0, 0);                       // 红色HP条
                            g.drawLine(37 + i * 70, off + 7, 37 + i * 70 + battle.party[i].getHp() * 24 / battle.party[i].getMaxHp(), off + 7);
                            g.setColor(0, 0, 255);                       // 蓝色MP条
                            g.drawLine(37 + i * 70, off + 14, 37 + i * 70 + battle.party[i].getQi() * 24 / battle.party[i].getMaxQi(), off + 14);
                            g.setColor(0, 255, 0);                       // 绿色SP条
                            g.drawLine(37 + i * 70, off + 21, 37 + i * 70 + battle.party[i].getSoul() * 24 / battle.party[i].getMaxSoul(), off + 21);
                        }
                        // 绘制状态图标
                        if (battle.party[i].paralyzed) {
                            icon = statusIcons[2].getFrame().getBitmap();
                            icon.paint(g, images, 11 + i * 70 + 2, off - 5, 0, 0, screenWidth, screenHeight, null, null);
                        } else if (battle.party[i].defenseDown) {
                            icon = statusIcons[1].getFrame().getBitmap();
                            icon.paint(g, images, 11 + i * 70 + 2, off - 5, 0, 0, screenWidth, screenHeight, null, null);
                        } else if (battle.party[i].poisoned) {
                            icon = statusIcons[0].getFrame().getBitmap();
                            icon.paint(g, images, 11 + i * 70 + 2, off - 5, 0, 0, screenWidth, screenHeight, null, null);
                        } else if (battle.party[i].attackDown) {
                            icon = statusIcons[3].getFrame().getBitmap();
                            icon.paint(g, images, 11 + i * 70 + 2, off - 5, 0, 0, screenWidth, screenHeight, null, null);
                        }
                    }
                }

                // 在时间条上绘制人物图标
                if (!battle.party[i].isDead()) {
                    // Time-bar icons come from sprites 15 to 17, in the same name order as the
                    // portraits.
                    if (battle.party[i].stats.name.equals("秦沐枫")) {
                        icon = sprites[15].getFrame().getBitmap();
                    } else if (battle.party[i].stats.name.equals("司马紫嫣")) {
                        icon = sprites[16].getFrame().getBitmap();
                    } else if (battle.party[i].stats.name.equals("司马紫豫")) {
                        icon = sprites[17].getFrame().getBitmap();
                    }
                    // Party icons also use counter, with the same (length - 51)
                    // mapping. They are drawn at y 25, while enemy icons are at y 55.
                    off = (length - 36 - 15) * battle.party[i].counter / battle.frameDelay;
                    // Party icons use the same counter mapping as enemies but sit on the upper
                    // row, so with equal counters the two rows show the same x.
                    icon.paint(g, images, off + 47, 25, 0, 0, screenWidth, screenHeight, null, null);
                }
            }
        }

        // 绘制时间条
        image = sprites[20].getFrame().getBitmap();
        // The time bar is painted at its current frame's own x and y offsets plus 11 and 20.
        barX = sprites[20].getFrame().x;
        barY = sprites[20].getFrame().y;
        image.paint(g, images, barX + 11, barY + 20, 0, 0, screenWidth, screenHeight, null, null);
    }

// ==================== 动画状态机和帧处理 ====================

    /**
     * 绘制当前指令的动画
     * 按切换方向选择向左或向右的指令动画
     *
     * @param g 图形上下文
     * @param x 绘制位置x坐标
     * @param y 绘制位置y坐标
     */
    public final void drawCursor(Graphics g, int x, int y) {
        // Chooses the command animation for commandIndex n, which must lie in 0 to 5. The left
        // sprite 2n is used while sideStepMode is set, otherwise the right sprite 2n + 1. With
        // neither flag set, the right sprite is forced to frame 0 on every draw, which holds it
        // still until a stance change.
        HitMap image = null;
        int stance_offX = 0, stance_offY = 0;

        // 根据当前指令和切换方向选择对应的动画
        switch (battle.commandIndex) {
            // For example, commandIndex 2 draws sprite 4 while sideStepMode is set and sprite 5
            // otherwise.
            case 0:
                if (battle.sideStepMode) {
                    image = sprites[0].getFrame().getBitmap();
                    stance_offX = sprites[0].getFrame().x;
                    stance_offY = sprites[0].getFrame().y;
                } else if (battle.guardMode) {
                    image = sprites[1].getFrame().getBitmap();
                    stance_offX = sprites[1].getFrame().x;
                    stance_offY = sprites[1].getFrame().y;
                } else {
                    image = sprites[1].getFrame().getBitmap();
                    // Resetting before reading the offsets makes x and y belong to frame 0,
                    // matching the bitmap shown.
                    sprites[1].setFrame(0);  // 重置到第一帧
                    stance_offX = sprites[1].getFrame().x;
                    stance_offY = sprites[1].getFrame().y;
                }
                break;
            case 1:
                if (battle.sideStepMode) {
                    image = sprites[2].getFrame().getBitmap();
                    stance_offX = sprites[2].getFrame().x;
                    stance_offY = sprites[2].getFrame().y;
                } else if (battle.guardMode) {
                    image = sprites[3].getFrame().getBitmap();
                    stance_offX = sprites[3].getFrame().x;
                    stance_offY = sprites[3].getFrame().y;
                } else {
                    image = sprites[3].getFrame().getBitmap();
                    sprites[3].setFrame(0);  // 重置到第一帧
                    stance_offX = sprites[3].getFrame().x;
                    stance_offY = sprites[3].getFrame().y;
                }
                break;
            case 2:
                if (battle.sideStepMode) {
                    image = sprites[4].getFrame().getBitmap();
                    stance_offX = sprites[4].getFrame().x;
                    stance_offY = sprites[4].getFrame().y;
                } else if (battle.guardMode) {
                    image = sprites[5].getFrame().getBitmap();
                    stance_offX = sprites[5].getFrame().x;
                    stance_offY = sprites[5].getFrame().y;
                } else {
                    image = sprites[5].getFrame().getBitmap();
                    sprites[5].setFrame(0);  // 重置到第一帧
                    stance_offX = sprites[5].getFrame().x;
                    stance_offY = sprites[5].getFrame().y;
                }
                break;
            case 3:
                if (battle.sideStepMode) {
                    image = sprites[6].getFrame().getBitmap();
                    stance_offX = sprites[6].getFrame().x;
                    stance_offY = sprites[6].getFrame().y;
                } else if (battle.guardMode) {
                    image = sprites[7].getFrame().getBitmap();
                    stance_offX = sprites[7].getFrame().x;
                    stance_offY = sprites[7].getFrame().y;
                } else {
                    image = sprites[7].getFrame().getBitmap();
                    sprites[7].setFrame(0);  // 重置到第一帧
                    stance_offX = sprites[7].getFrame().x;
                    stance_offY = sprites[7].getFrame().y;
                }
                break;
            case 4:
                if (battle.sideStepMode) {
                    image = sprites[8].getFrame().getBitmap();
                    stance_offX = sprites[8].getFrame().x;
                    stance_offY = sprites[8].getFrame().y;
                } else if (battle.guardMode) {
                    image = sprites[9].getFrame().getBitmap();
                    stance_offX = sprites[9].getFrame().x;
                    stance_offY = sprites[9].getFrame().y;
                } else {
                    image = sprites[9].getFrame().getBitmap();
                    sprites[9].setFrame(0);  // 重置到第一帧
                    stance_offX = sprites[9].getFrame().x;
                    stance_offY = sprites[9].getFrame().y;
                }
                break;
            case 5:
                if (battle.sideStepMode) {
                    image = sprites[10].getFrame().getBitmap();
                    stance_offX = sprites[10].getFrame().x;
                    stance_offY = sprites[10].getFrame().y;
                } else if (battle.guardMode) {
                    image = sprites[11].getFrame().getBitmap();
                    stance_offX = sprites[11].getFrame().x;
                    stance_offY = sprites[11].getFrame().y;
                } else {
                    image = sprites[11].getFrame().getBitmap();
                    sprites[11].setFrame(0);  // 重置到第一帧
                    stance_offX = sprites[11].getFrame().x;
                    stance_offY = sprites[11].getFrame().y;
                }
                break;
        }

        // The frame's own offset is added to the caller's position, so frames of different sizes
        // stay aligned to one anchor.
        image.paint(g, images, stance_offX + x, stance_offY + y,
                0, 0, screenWidth, screenHeight, null, null);
    }

    /**
     * 更新动画和状态
     * 每帧调用，推进所有动画
     */
    public final void update() {
        // 更新箭头动画
        arrowSprites[0].nextFrame();
        // Arrows, the small arrow and every non-null sprite advance one frame per call; the
        // pointer and animated glow then get a second nextFrame, so they advance two frames per
        // call.
        arrowSprites[1].nextFrame();
        // 更新小箭头
        smallArrow.nextFrame();
        // 更新所有精灵动画
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i] != null)
                sprites[i].nextFrame();
        // 再次推进发光源动画和指向标
        sprites[22].nextFrame();
        sprites[21].nextFrame();
        // 处理指令切换：从头单次播放对应方向的指令动画
        if (battle.stanceChanged) {
            // When stanceChanged is set, the matching command animation restarts from frame 0 for
            // one play: guardMode picks 2n + 1 and sideStepMode picks 2n. For example,
            // commandIndex 4 in guardMode restarts sprite 9. The flag is cleared even when neither
            // mode is set, and then nothing restarts.
            if (battle.guardMode) {
                sprites[(battle.commandIndex << 1) + 1].setFrame(0);
                sprites[(battle.commandIndex << 1) + 1].setRepeatCount(1);
                sprites[(battle.commandIndex << 1) + 1].restart();
            } else if (battle.sideStepMode) {
                sprites[(battle.commandIndex << 1)].setFrame(0);
                sprites[(battle.commandIndex << 1)].setRepeatCount(1);
                sprites[(battle.commandIndex << 1)].restart();
            }
            // 重置切换标志
            battle.stanceChanged = false;
        }
    }

    /**
     * 指令动画的监听回调
     * 将当前指令切换到下一个或上一个
     *
     * @param a 动画对象
     */
    public final void onFrameChanged(Animation a) {
        // 将当前方向的指令动画重置为第一帧
        if (battle.guardMode)
            sprites[(battle.commandIndex << 1) + 1].setFrame(0);
        else
            sprites[(battle.commandIndex << 1)].setFrame(0);
        // 切换到下一个指令（循环）
        if (battle.sideStepMode) {
            // Before this step the callback has put the current command's animation back to frame
            // 0, the right sprite in guardMode and the left one otherwise. sideStepMode then moves
            // commandIndex up, wrapping from 5 to 0.
            if (battle.commandIndex < 5)
                battle.commandIndex++;
            else
                battle.commandIndex = 0;
        }
        // 切换到上一个指令（循环）
        if (battle.guardMode) {
            // guardMode moves commandIndex down, wrapping from 0 to 5. If both flags are set the
            // two steps cancel; for example, 5 goes to 0 and back to 5.
            if (battle.commandIndex > 0)
                battle.commandIndex--;
            else
                battle.commandIndex = 5;
        }
        // 重置两个方向标志
        battle.sideStepMode = false;
        // With both flags cleared, drawCursor falls back to the held right-facing frame 0, and
        // update restarts nothing until stanceChanged is set again.
        battle.guardMode = false;
    }

    /**
     * 监听接口方法，空实现
     */
    public final void onAnimationEnd() {
    }

    /**
     * 绘制接口方法，空实现
     */
    public final void drawImage(Graphics g, Image img, int imgX, int imgY, int clipW, int clipH, int transform, int screenX, int screenY, int anchor) {
    }
}
