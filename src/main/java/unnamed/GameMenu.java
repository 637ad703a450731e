/*
 * Draws and drives the in-game pause menu of a MIDP role-playing game on a 176 by 204 panel,
 * together with the shop, forge, save, sound, yes/no and paid-feature screens that reuse it. One
 * integer, state, selects both what paint draws and how handleKey reacts. mode separates stepping
 * between the five top tabs (0) from working inside a tab or dialog (1). Key handling only changes
 * indexes and state, and paint reads them on every frame. The list helpers also write scrollRow
 * back during paint so that popups line up with the selected row. The entry points open,
 * openTrade, showBranch and openDialog set state, mode and visible before the first paint, and a
 * fee send reports back through onFinish or onError.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * openDialog and the state 18 OK key pass this object to FeeSentStore.sendFeeAsync; onFinish and
 * onError then end the fee dialog.
 */
public final class GameMenu implements StatusListener {
	// CONSTANTS
	private static int SCREEN_WIDTH = 176;
	private static int SCREEN_HEIGHT = 204;
	/**
	 * drawSystemMenu draws each entry ENTRY_BOX_HEIGHT - 10 = 25 pixels high but steps down by the
	 * full 35, which leaves a 10-pixel gap between entries.
	 */
	private static int ENTRY_BOX_WIDTH = 60;
	private static int ENTRY_BOX_HEIGHT = 35;

	// Fields

	// Scrolling text state
	private int scrollOffset;
	/**
	 * When scrollRestart is true, the next drawScrollText call for overflowing text arms the 2000
	 * ms start delay. scrollAtEnd marks the 1500 ms pause at the bottom. Every scrolling box
	 * shares both flags.
	 */
	private boolean scrollRestart = true;
	private boolean scrollAtEnd;
	/**
	 * drawScrollText switches its duration between 2000 and 1500 ms, so the 1500 given here is
	 * replaced on the first overflow.
	 */
	private CountdownTimer scrollTimer;

	/**
	 * Size of the box drawn by drawChoiceBox. showBranch and openTrade set it to 90 wide and 35
	 * high per option, so the three forge options give a height of 105.
	 */
	private int menuWidth;
	private int menuHeight;
	/**
	 * Highlighted row of the choice box in states 6 and 17; in the fee dialog (state 18), 0 sends
	 * and 1 closes.
	 */
	private int menuIndex;
	/**
	 * Row in sellList for the shop view. It is clamped after a sale removes the last copy of an
	 * item.
	 */
	private int sellIndex;
	/**
	 * Choice in the shop confirm popup (state 8): 0 confirms and 1 cancels. These are drawn with
	 * blackActions 4 and 5.
	 */
	private int actionIndex;

	// Layout parameters
	private int centerX, centerY, anchor;

	// Menu state machine

	private int state;
	/**
	 * state, declared above, picks the screen: 0 to 4 are the status, bag, equip, task and system
	 * tabs; 5 and 19 the fee tabs; 6 to 8 the shop; 9 the forge; 10 to 12 help, save and sound; 13
	 * to 16 the item and equipment popups; 17 the yes/no choice; 18 the fee dialog; 20 the leave
	 * confirmation. When visible is false, paint draws only the left soft key hint.
	 */
	private boolean visible;

	/**
	 * Supplies the canvas width and height used for centring, the soft key positions and the scene
	 * switch made when leaving to the main menu.
	 */
	private GameCanvas game;
	/**
	 * Draws every box, frame and tip. It comes from Share.getFrameSprite in the constructor.
	 */
	private cn.com.cyrotor.twof.system.FramePainter painter;

	// Tip/Message system
	private String[] textLines;

	/**
	 * mode is 0 while the left and right keys step between the five top tabs, and 1 once a tab,
	 * shop or dialog is being worked. drawTabBar highlights the current tab only in mode 0.
	 */
	private int mode;
	/**
	 * True while the confirm/cancel popup of the forge list is open. onFinish also checks it to
	 * decide whether a paid upgrade is applied.
	 */
	private boolean upgrading;
	/**
	 * 0 confirms and 1 cancels in the forge popup. These are drawn with blackActions 4 and 5.
	 */
	private int upgradeStep;

	/**
	 * Bag equipment whose getMaxDamage is 0 to 4. It is rebuilt each time the forge option is
	 * chosen in state 6.
	 */
	private Vector upgradeItems;

	/**
	 * Chooses the list source and the price used by the shop: the shop's own stock at full price,
	 * or the bag at half price.
	 */
	private boolean buying;

	/**
	 * Music level from 0 to 4. The player volume is set to volume * 25, so level 3 gives 75, and
	 * level 0 means muted.
	 */
	private int volume;
	/**
	 * -1 keeps focus on the system tab header. Values 0 to 3 pick help, save, music and leave.
	 */
	private int mainIndex;
	/**
	 * Save slot 0 to 2 in state 11. It is passed straight to session.requestSave.
	 */
	private int optionIndex;
	/**
	 * Index of the first help line shown. It wraps from the first line to the last and back.
	 */
	private int helpScroll;
	/**
	 * -1 until the bag is entered. Otherwise it is the inventory category: 0 items, 1 equipment, 2
	 * special, 3 accessories.
	 */
	private int bagCategory;
	/**
	 * -1 while focus is on the category tabs; otherwise it is the row inside the current category.
	 */
	private int bagIndex;

	/**
	 * Index into session.players for the status and equip tabs. It is reset to 0 whenever those
	 * tabs hand focus back to the tab bar.
	 */
	private int heroIndex;
	/**
	 * -1 before the equip tab is entered; otherwise 0 weapon, 1 clothes, 2 shoes, 3 accessory,
	 * matching equipSlotIcons.
	 */
	private int equipSlot;

	/**
	 * Row in session.getUnlockedIndices for the side quest list. -1 keeps focus on the side quest
	 * header.
	 */
	private int pickIndex;
	/**
	 * -1 in tab mode, 0 for the main quest view, 1 for the side quest list.
	 */
	private int tabIndex;
	/**
	 * 0 equips and 1 cancels in the equip popup (state 14).
	 */
	private int equipActionIndex;
	/**
	 * Row in equipCandidates during state 15. It is set back to -1 when that list closes.
	 */
	private int equipIndex;
	/**
	 * 0 uses and 1 returns in the bag item popup (state 16).
	 */
	private int subIndex;
	/**
	 * Index into session.players chosen in state 13 for using or equipping a bag item. It is reset
	 * to 0 whenever that popup ends.
	 */
	private int heroPick;
	/**
	 * Row of the fee menu in state 5, and row of feeWeapons in state 19. -1 means no row is
	 * chosen.
	 */
	private int menuSel;
	/**
	 * Selected row of upgradeItems in the forge list.
	 */
	private int levelIndex;
	private String[] helpLines; // Cache for help text lines

	/**
	 * paint draws tipText over every screen while this timer reports time remaining. showTip
	 * restarts it, so a new tip replaces the old one.
	 */
	private CountdownTimer tipTimer; // Timer for tip visibility
	private String tipText; // Current tip message

	// Graphics Resources

	private Image[] images; // Main system images
	private RolePlayingCanvas session; // Main session/canvas

	// Data Containers
	private Vector equipCandidates; // Equipment candidates for the selected slot
	/**
	 * Base text row height. drawScrollText steps by lineHeight + 5 = 23 pixels, and drawHelp by
	 * lineHeight + 2 = 20.
	 */
	private int lineHeight;

	// Animation Sprites
	private Animation[] menuButtons; // Pause Menu (4 items)
	private Animation[] tabLabels; // Tab labels (5 items)
	private Animation[] bagTabs; // Bag category tabs (4 items)
	private Animation[] statLabels; // Stat labels (11 items)
	/**
	 * Index 10 holds the slash frame drawn between a current and a maximum value. redDigits has no
	 * separator.
	 */
	private Animation[] blueDigits; // Blue numbers (11 frames)
	private Animation[] redDigits; // Red numbers (10 frames)
	private Animation[] whiteDigits; // White numbers (11 frames)
	private Animation circleFrame; // Circle number frame
	private Animation[] statBars; // Status bars (4 items)
	private Animation[] equipSlotIcons; // Equipment slot labels (4 items)
	private Animation[] heroNameLabels; // Hero name labels (3 items)
	/**
	 * Indexes in use: 0 use and 1 return in the bag popup, 4 confirm and 5 cancel in the shop and
	 * forge popups, 7 equip and 5 cancel in the equip popup. The yellow frame at the same index is
	 * drawn over the selected entry.
	 */
	private Animation[] blackActions; // Black actions (10 items)
	private Animation[] yellowActions; // Yellow actions (10 items)
	private Animation arrowLeft; // Left arrow
	private Animation arrowDown; // Down arrow
	private Animation[] lineLabels; // Main/side line labels (2 items)

	/**
	 * Constructor - Initializes the menu system.
	 *
	 * @param animData
	 *            AnimationData loader
	 * @param sprites
	 *            System sprite images
	 * @param canvas
	 *            Main RPG canvas
	 */
	public GameMenu(AnimationData animData, Image[] sprites,
			RolePlayingCanvas canvas) {
		session = canvas;
		images = sprites;

		// Initialize core rendering components
		painter = cn.com.cyrotor.twof.system.Share.getFrameSprite();

		// Set reference to the main game canvas
		game = GameCanvas.getInstance();

		GameCanvas.smallFont.stringWidth("汉");
		lineHeight = 18;

		// inventory is the party bag. Buying, selling, equipping and forging all change it in
		// place.
		inventory = session.getItemBag();

		// Initialize timers
		scrollTimer = new CountdownTimer(1500L); // Scroll timer
		tipTimer = new CountdownTimer(800L); // Tip timer

		// Initialize data containers
		sellList = new Vector(); // Current shop items

		// Initialize volume
		if (cn.com.cyrotor.twof.system.MusicPlayer.isMuted()
				|| cn.com.cyrotor.twof.system.MusicPlayer.getVolume() == 0) {
			volume = 0;
		} else {
			// Integer division maps the player volume onto the five levels: 80 gives 3 and 100
			// gives 4.
			volume = cn.com.cyrotor.twof.system.MusicPlayer.getVolume() / 25;
		}

		tipTimer.reset();

		// --- Load Animations ---

		menuButtons = new Animation[4];
		// This order matches mainIndex 0 to 3, from which handleKey opens states 10, 11, 12 and
		// 20.
		menuButtons[0] = animData.findAnimation("游戏帮助"); // Game Help
		menuButtons[1] = animData.findAnimation("保存进度"); // Save Progress
		menuButtons[2] = animData.findAnimation("音乐开关"); // Music Toggle
		menuButtons[3] = animData.findAnimation("离开游戏"); // Leave Game

		// Tab Labels (Panel Top)
		tabLabels = new Animation[5]; // Indices 0-4
		// The assignment order does not matter: tabLabels[k] is the tab for state k, and
		// drawTabBar draws k from left to right.
		tabLabels[3] = animData.findAnimation("棕框白色任务"); // Task
		tabLabels[4] = animData.findAnimation("棕框白色系统"); // System
		tabLabels[0] = animData.findAnimation("棕框白色状态"); // Status
		tabLabels[1] = animData.findAnimation("棕框白色背包"); // Items
		tabLabels[2] = animData.findAnimation("棕框白色装备"); // Equip

		// Bag Category Tabs
		bagTabs = new Animation[4];
		// The index equals bagCategory and the inventory category shown under the tab.
		bagTabs[0] = animData.findAnimation("黑框白色药品"); // Item
		bagTabs[1] = animData.findAnimation("黑框白色装备"); // Equip
		bagTabs[2] = animData.findAnimation("黑框白色特殊"); // Special
		bagTabs[3] = animData.findAnimation("黑框白色饰品"); // Acc

		// Stat Label Animations
		statLabels = new Animation[11];
		// Entries 5 to 10 are level, life, qi, soul, money and experience. paint picks each one by
		// these fixed indexes.
		statLabels[0] = animData.findAnimation("敏捷"); // Agility
		statLabels[1] = animData.findAnimation("暴击"); // Crit
		statLabels[2] = animData.findAnimation("闪避"); // Dodge
		statLabels[3] = animData.findAnimation("防御"); // Defense
		statLabels[4] = animData.findAnimation("攻击"); // Attack
		statLabels[5] = animData.findAnimation("等级");
		statLabels[6] = animData.findAnimation("命");
		statLabels[7] = animData.findAnimation("气");
		statLabels[8] = animData.findAnimation("魂");
		statLabels[9] = animData.findAnimation("金钱");
		statLabels[10] = animData.findAnimation("经验");

		// Number Animations
		blueDigits = new Animation[11]; // 3 sets of digits
		redDigits = new Animation[10];
		whiteDigits = new Animation[11];

		// The digit frames 0 to 9 of each colour are found by appending the digit to the colour
		// prefix. The slash frames are added after the loop.
		for (int i = 0; i < 10; i++) {
			blueDigits[i] = animData.findAnimation("浅蓝" + i);
			redDigits[i] = animData.findAnimation("红色" + i);
			whiteDigits[i] = animData.findAnimation("黑框白色" + i);
		}
		// Separators
		blueDigits[10] = animData.findAnimation("浅蓝/");
		whiteDigits[10] = animData.findAnimation("黑框白色/");

		// Circle frames
		circleFrame = animData.findAnimation("圆框");

		// The bars are used in this order for life, qi, soul and experience in the status panel.
		statBars = new Animation[4];
		statBars[0] = animData.findAnimation("红条");
		statBars[1] = animData.findAnimation("蓝条");
		statBars[2] = animData.findAnimation("绿条");
		statBars[3] = animData.findAnimation("黄条");

		// The index equals equipSlot: weapon, clothes, shoes, accessory.
		equipSlotIcons = new Animation[4];
		equipSlotIcons[0] = animData.findAnimation("武器标识");
		equipSlotIcons[1] = animData.findAnimation("衣服标识");
		equipSlotIcons[2] = animData.findAnimation("鞋子标识");
		equipSlotIcons[3] = animData.findAnimation("饰品标识");

		// Action menu icons
		blackActions = new Animation[10];
		blackActions[0] = animData.findAnimation("黑色使用");
		blackActions[1] = animData.findAnimation("黑色返回");
		blackActions[2] = animData.findAnimation("黑色购买");
		blackActions[3] = animData.findAnimation("黑色升级");
		blackActions[4] = animData.findAnimation("黑色确定");
		blackActions[5] = animData.findAnimation("黑色取消");
		blackActions[6] = animData.findAnimation("黑色卖出");
		blackActions[8] = animData.findAnimation("黑色丢弃");
		blackActions[7] = animData.findAnimation("黑色装备");
		blackActions[9] = animData.findAnimation("黑色卸下");

		yellowActions = new Animation[10];
		yellowActions[0] = animData.findAnimation("黄色使用");
		yellowActions[1] = animData.findAnimation("黄色返回");
		yellowActions[2] = animData.findAnimation("黄色购买");
		yellowActions[3] = animData.findAnimation("黄色升级");
		yellowActions[4] = animData.findAnimation("黄色确定");
		yellowActions[5] = animData.findAnimation("黄色取消");
		yellowActions[6] = animData.findAnimation("黄色卖出");
		yellowActions[8] = animData.findAnimation("黄色丢弃");
		yellowActions[7] = animData.findAnimation("黄色装备");
		yellowActions[9] = animData.findAnimation("黄色卸下");

		// The order matches the three hero names tested in paint and the portraitAnims index used
		// for each.
		heroNameLabels = new Animation[3];
		heroNameLabels[0] = animData.findAnimation("秦沐枫");
		heroNameLabels[1] = animData.findAnimation("司马紫嫣");
		heroNameLabels[2] = animData.findAnimation("司马紫豫");

		// Key hints
		softKeys = new HitMap[3];
		// Only the first frame's bitmap is kept. drawSoftKey paints index 0 while the menu is
		// hidden and index 2 as the back hint.
		softKeys[0] = animData.findAnimation("左键").getFrame().getBitmap();
		softKeys[1] = animData.findAnimation("右键").getFrame().getBitmap();
		softKeys[2] = animData.findAnimation("菜单返回").getFrame().getBitmap();
		arrowLeft = animData.findAnimation("箭头左");
		// Only the left arrow animates; advanceArrow advances it.
		arrowLeft.start();
		// The status tab shows arrowDown in tab mode and arrowLeft while heroes are being
		// switched.
		arrowDown = animData.findAnimation("下键");

		lineLabels = new Animation[2];
		lineLabels[0] = animData.findAnimation("主线");
		lineLabels[1] = animData.findAnimation("支线");

		// --- Initialize Layout ---
		centerX = game.width >> 1;
		// The panel is centred on the canvas centre. On a 240 by 320 canvas, paint then gets px =
		// 120 - 88 = 32 and py = 160 - 102 = 58.
		centerY = game.height >> 1;
		anchor = Graphics.HCENTER | Graphics.VCENTER;

		// Initial setup for help text
		TextPager pager = new TextPager(
				cn.com.cyrotor.twof.system.Share.helpText, 140, 3200, 5,
				GameCanvas.smallFont);
		// Only the first page of wrapped help text is kept. helpScroll and drawHelp move within
		// these lines.
		helpLines = pager.getPage(1);

		// Reset state
		mode = 0;
		// The menu starts hidden in tab mode with the selections at -1, which means no row is
		// chosen and focus is on the header. open repeats this reset.
		visible = false;
		mainIndex = -1;
		bagCategory = -1;
		equipSlot = -1;
		tabIndex = -1;
		menuSel = -1;
	}

	/**
	 * Row, from 0 to 2, of the selection inside the three-row list window. drawItemList writes it
	 * during paint, and the bag popup reads it in the same paint to sit beside that row.
	 */
	private int scrollRow;
	/**
	 * Both scripts are set by openDialog. onFinish runs onYesScene and onError runs onNoScene.
	 */
	private String onYesScene; // Script to run on success
	private String onNoScene; // Script to run on failure
	/**
	 * Texts listed by drawChoiceBox. Their count bounds menuIndex in states 6 and 18.
	 */
	private String[] options; // Options text
	private String speaker;
	private String dialogText;
	private int eventId; // Fee ID
	/**
	 * Set by openDialog and by the state 18 OK key, and cleared by onFinish and onError. In state
	 * 18, paint draws the sending text only while it is set.
	 */
	public boolean dialogShowing;
	private CountdownTimer closeTimer;

	// Image buffers for current frames
	private HitMap currentImage = null; // A general buffer, re-used often
	private HitMap[] softKeys; // Keys for menu hints

	/**
	 * Draw a soft key hint at the specified position.
	 *
	 * @param g
	 *            Graphics context
	 * @param x
	 *            X position
	 * @param y
	 *            Y position
	 * @param mK
	 *            Key index (0=Left, 1=Right, 2=Return)
	 */
	private void drawSoftKey(Graphics g, int x, int y, int mK) {
		softKeys[mK].paint(g, images, x, y, x, y, softKeys[mK].width,
				softKeys[mK].height, null, null);
	}

	/**
	 * Main rendering method for the menu. Called every frame.
	 *
	 * @param g
	 *            Graphics context
	 */
	public final void paint(Graphics g) {
		if (!visible)// 未显示时，在左下角绘制左软键
		{
			drawSoftKey(g, 3, session.screenHeight - 25, 0);
			return;
		}
		// All panel text uses the small font. Only the leave confirmation switches to the default
		// font, and it switches back.
		g.setFont(GameCanvas.smallFont);

		// Panel origin relative to its anchor point
		int px = centerX - ((anchor & Graphics.RIGHT) != 0 ? SCREEN_WIDTH
				: ((anchor & Graphics.HCENTER) != 0 ? SCREEN_WIDTH >> 1 : 0));
		// RIGHT or BOTTOM subtracts the full panel size, HCENTER or VCENTER subtracts half of it,
		// and any other anchor subtracts nothing. The constructor sets HCENTER|VCENTER, so px =
		// centerX - 88 and py = centerY - 102.
		int py = centerY - ((anchor & Graphics.BOTTOM) != 0 ? SCREEN_HEIGHT
				: ((anchor & Graphics.VCENTER) != 0 ? SCREEN_HEIGHT >> 1 : 0));

		// Resets the clip to a fixed 240 by 320 area, because drawTabBar and the list helpers
		// leave narrower clips behind.
		g.setClip(0, 0, 240, 320);

		// Based on current state, call the appropriate sub-renderer
		switch (state) {
		case 0: // Status Panel
			drawTabBar(g, 0, px, py);
			{
				// Group 1: Hero Portrait
				if (state == 0 && mode == 1) {
					// The portrait box is highlighted in interaction mode, where left and right
					// switch heroes.
					painter.paintHighlightBox(g, px + 10, py + 28, 60, 96,
							cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
				} else {
					painter.paintHighlightBox(g, px + 10, py + 28, 60, 96,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
				}
				// Group 2: Hero Stats
				painter.paintHighlightBox(g, px + 70, py + 28, 96, 96,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
				// Group 3: Attributes
				painter.paintHighlightBox(g, px + 10, py + 129, 156, 52,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);

				// Draw Hero Image
				if (((PartyMember) session.players.elementAt(heroIndex)).name
						.equals("秦沐枫")) {
					// The portrait and name label are chosen by the hero's name: the first name
					// uses index 0 of portraitAnims and heroNameLabels, the second index 1 and the
					// third index 2. Any other name draws no portrait.
					currentImage = session.portraitAnims[0]
							.findAnimation("贴图").getFrame().getBitmap();
					currentImage.paint(g, session.portraitImages, px + 15, py
							+ 30 + currentImage.height, px + 15, py + 30,
							currentImage.width, currentImage.height, null,
							null);
					currentImage = heroNameLabels[0].getFrame().getBitmap();
					currentImage.paint(g, images, px + 20, py + 105, px + 20,
							py + 105, currentImage.width, currentImage.height,
							null, null);
				} else if (((PartyMember) session.players.elementAt(heroIndex)).name
						.equals("司马紫嫣")) {
					currentImage = session.portraitAnims[1]
							.findAnimation("贴图").getFrame().getBitmap();
					currentImage.paint(g, session.portraitImages, px + 13, py
							+ 30 + currentImage.height, px + 13, py + 30,
							currentImage.width, currentImage.height, null,
							null);
					currentImage = heroNameLabels[1].getFrame().getBitmap();
					currentImage.paint(g, images, px + 15, py + 105, px + 15,
							py + 105, currentImage.width, currentImage.height,
							null, null);
				} else if (((PartyMember) session.players.elementAt(heroIndex)).name
						.equals("司马紫豫")) {
					currentImage = session.portraitAnims[2]
							.findAnimation("贴图").getFrame().getBitmap();
					currentImage.paint(g, session.portraitImages, px + 13, py
							+ 30 + currentImage.height, px + 13, py + 30,
							currentImage.width, currentImage.height, null,
							null);
					currentImage = heroNameLabels[2].getFrame().getBitmap();
					currentImage.paint(g, images, px + 15, py + 105, px + 15,
							py + 105, currentImage.width, currentImage.height,
							null, null);
				}

				// Draw Stats
				PartyMember hero = (PartyMember) session.players.elementAt(heroIndex);

				// Level
				currentImage = statLabels[5].getFrame().getBitmap();
				currentImage.paint(g, images, px + 90, py + 32, px + 90, py + 32,
						currentImage.width, currentImage.height, null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getLevel(), px + 130, py + 35, 7, 0, redDigits,
						anchor);

				// HP
				currentImage = statLabels[6].getFrame().getBitmap();
				currentImage.paint(g, images, px + 75, py + 32 + 20, px + 75,
						py + 32 + 20, currentImage.width, currentImage.height,
						null, null);

				currentImage = circleFrame.getFrame().getBitmap();
				currentImage.paint(g, images, px + 95 + 8, py + 57, px + 95 + 8,
						py + 57, currentImage.width, currentImage.height, null,
						null);

				// Bar Fill
				currentImage = statBars[0].getFrame().getBitmap();
				// The fill width is the bar width scaled by current over maximum life in integer
				// arithmetic. A 40-pixel bar at 30 of 120 life draws 10 pixels. Qi, soul and
				// experience follow the same rule.
				currentImage.paint(g, images, px + 97 + 8, py + 59, px + 97 + 8,
						py + 59, currentImage.width * hero.getCurrentLife()
								/ hero.getMaxLife(), currentImage.height, null,
						null);

				// Text
				currentImage = whiteDigits[10].getFrame().getBitmap();
				// The slash sits between the current value, drawn to its left, and the maximum,
				// drawn to its right.
				currentImage.paint(g, images, px + 120 + 8, py + 50,
						px + 120 + 8, py + 50, currentImage.width,
						currentImage.height, null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getCurrentLife(), px + 110 + 8, py + 50, 5, 0,
						whiteDigits, anchor);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxLife(), px + 135 + 8, py + 50, 5, 0,
						whiteDigits, anchor);

				// Qi (Ki)
				currentImage = statLabels[7].getFrame().getBitmap();
				currentImage.paint(g, images, px + 75, py + 30 + 40, px + 75,
						py + 30 + 40, currentImage.width, currentImage.height,
						null, null);
				currentImage = circleFrame.getFrame().getBitmap();
				currentImage.paint(g, images, px + 95 + 8, py + 75, px + 95 + 8,
						py + 75, currentImage.width, currentImage.height, null,
						null);
				currentImage = statBars[1].getFrame().getBitmap();
				currentImage.paint(g, images, px + 97 + 8, py + 77, px + 97 + 8,
						py + 77, currentImage.width * hero.getCurrentQi()
								/ hero.getMaxQi(), currentImage.height, null,
						null);
				currentImage = whiteDigits[10].getFrame().getBitmap();
				currentImage.paint(g, images, px + 120 + 8, py + 68,
						px + 120 + 8, py + 68, currentImage.width,
						currentImage.height, null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getCurrentQi(), px + 110 + 8, py + 68, 5, 0,
						whiteDigits, anchor);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxQi(), px + 135 + 8, py + 68, 5, 0,
						whiteDigits, anchor);

				// Soul
				currentImage = statLabels[8].getFrame().getBitmap();
				currentImage.paint(g, images, px + 75, py + 30 + 58, px + 75,
						py + 30 + 58, currentImage.width, currentImage.height,
						null, null);
				currentImage = circleFrame.getFrame().getBitmap();
				currentImage.paint(g, images, px + 95 + 8, py + 93, px + 95 + 8,
						py + 93, currentImage.width, currentImage.height, null,
						null);
				// Text
				currentImage = whiteDigits[10].getFrame().getBitmap();
				currentImage.paint(g, images, px + 120 + 8, py + 86,
						px + 120 + 8, py + 86, currentImage.width,
						currentImage.height, null, null);
				currentImage = statBars[2].getFrame().getBitmap();
				currentImage.paint(g, images, px + 97 + 8, py + 95, px + 97 + 8,
						py + 95, currentImage.width * hero.getCurrentSoul()
								/ hero.getMaxSoul(), currentImage.height, null,
						null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getCurrentSoul(), px + 110 + 8, py + 86, 5, 0,
						whiteDigits, anchor);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxSoul(), px + 135 + 8, py + 86, 5, 0,
						whiteDigits, anchor);

				// Exp
				currentImage = statLabels[10].getFrame().getBitmap();
				currentImage.paint(g, images, px + 75, py + 30 + 76, px + 75,
						py + 30 + 76, currentImage.width, currentImage.height,
						null, null);
				currentImage = circleFrame.getFrame().getBitmap();
				currentImage.paint(g, images, px + 95 + 8, py + 111, px + 95 + 8,
						py + 111, currentImage.width, currentImage.height, null,
						null);
				// Text
				currentImage = whiteDigits[10].getFrame().getBitmap();
				currentImage.paint(g, images, px + 120 + 8, py + 104,
						px + 120 + 8, py + 104, currentImage.width,
						currentImage.height, null, null);
				currentImage = statBars[3].getFrame().getBitmap();
				currentImage.paint(g, images, px + 97 + 8, py + 113, px + 97 + 8,
						py + 113, currentImage.width * hero.getExp()
								/ hero.getExpToNext(), currentImage.height,
						null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getExp(), px + 110 + 8, py + 104, 5, 0,
						whiteDigits, anchor);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getExpToNext(), px + 135 + 8, py + 104, 5, 0,
						whiteDigits, anchor);

				// --- Attributes ---
				// Attack
				currentImage = statLabels[4].getFrame().getBitmap();
				currentImage.paint(g, images, px + 20 + 12, py + 118 + 14, px
						+ 20 + 12, py + 118 + 14, currentImage.width,
						currentImage.height, null, null);
				// Each attribute shows a base getter plus a total getter, paired exactly as
				// written here. The equip tab repeats the same pairs.
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getAttack() + hero.getTotalAttack(), px + 60 + 12,
						py + 120 + 14, 6, 0, blueDigits, anchor);
				// Defense
				currentImage = statLabels[3].getFrame().getBitmap();
				currentImage.paint(g, images, px + 85 + 12, py + 118 + 14, px
						+ 85 + 12, py + 118 + 14, currentImage.width,
						currentImage.height, null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxDefense() + hero.getTotalDefense(), px + 125
								+ 12, py + 120 + 14, 6, 0, blueDigits, anchor);
				// Agility
				currentImage = statLabels[0].getFrame().getBitmap();
				currentImage.paint(g, images, px + 20 + 12, py + 135 + 14, px
						+ 20 + 12, py + 135 + 14, currentImage.width,
						currentImage.height, null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxAgility() + hero.getTotalDodge(), px + 60
								+ 12, py + 137 + 14, 6, 0, blueDigits, anchor);
				// Dodge
				currentImage = statLabels[2].getFrame().getBitmap();
				currentImage.paint(g, images, px + 85 + 12, py + 135 + 14, px
						+ 85 + 12, py + 135 + 14, currentImage.width,
						currentImage.height, null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxCrit() + hero.getTotalAgility(), px + 125
								+ 12, py + 137 + 14, 6, 0, blueDigits, anchor);
				// Crit
				currentImage = statLabels[1].getFrame().getBitmap();
				currentImage.paint(g, images, px + 20 + 12, py + 152 + 14, px
						+ 20 + 12, py + 152 + 14, currentImage.width,
						currentImage.height, null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxDodge() + hero.getTotalCrit(), px + 60 + 12,
						py + 154 + 14, 6, 0, blueDigits, anchor);
				// Gold
				currentImage = statLabels[9].getFrame().getBitmap();
				currentImage.paint(g, images, px + 85 + 12, py + 152 + 14, px
						+ 85 + 12, py + 152 + 14, currentImage.width,
						currentImage.height, null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						session.getGold(), px + 125 + 12, py + 154 + 14, 6, 0,
						blueDigits, anchor);

				// Draw hints bottom
				if (mode == 1) {
					// The left arrow appears once heroes can be switched; before that, the down
					// arrow appears.
					arrowLeft.draw(g, images, px + 45, py + 185, 0, 0,
							game.width, game.height, null);
				} else {
					arrowDown.draw(g, images, px + 35, py + 185, 0, 0,
							game.width, game.height, null);
				}
			}
			break;

		case 1: // Item Bag
		case 13: // Item from Bag (Select Hero)
		case 16: // Item action popup
			drawTabBar(g, 1, px, py);
			{
				int activeTab = bagCategory;

				// Draw tabs
				for (int i = 0; i < bagTabs.length; i++) {
					HitMap tab = bagTabs[i].getFrame().getBitmap();
					// A category tab is highlighted only while bagIndex is -1, meaning focus is
					// still on the tabs rather than on the list.
					if (i == activeTab && bagIndex == -1) {
						// Highlighted
						painter.paintHighlightBox(g,
								px + 10 + i * (tab.width + 15), py
										+ 30, tab.width + 10,
								tab.height + 6,
								cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
					} else {
						painter.paintHighlightBox(g, px + 10 + i
								* (tab.width + 15), py + 30,
								tab.width + 10, tab.height + 6,
								cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
					}

					HitMap tabImage = bagTabs[i].getFrame().getBitmap();
					tabImage.paint(g, images,
							px + 15 + i * (tabImage.width + 15), py + 33,
							px + 15 + i * (tabImage.width + 10), py + 33,
							tabImage.width + 15, tabImage.height, null,
							null);
				}

				// List contents
				int index = bagCategory;
				// Before the bag is entered, category 0 is previewed. bagIndex is forced to -1 so
				// no row is highlighted and no description is drawn.
				if (index == -1) {
					bagIndex = -1;
					drawItemList(g, bagIndex, inventory.getCategory(0),
							px + 15, py + 60);
				}

				// The case value is the inventory category, so each tab lists the matching
				// inventory Vector.
				switch (index) {
				case 0: // Items
					drawItemList(g, bagIndex, inventory.getCategory(0),
							px + 15, py + 60);
					break;
				case 1: // Equips
					drawItemList(g, bagIndex, inventory.getCategory(1),
							px + 15, py + 60);
					break;
				case 2: // Specials
					drawItemList(g, bagIndex, inventory.getCategory(2),
							px + 15, py + 60);
					break;
				case 3: // Accessories
					drawItemList(g, bagIndex, inventory.getCategory(3),
							px + 15, py + 60);
					break;
				default:
					break;
				}

				// State 16: action popup for the selected item
				if (state == 16) {
					// The popup sits beside the selected row at 21 pixels per row of scrollRow,
					// which drawItemList has just set. Row 2 puts it at py + 117.
					painter.paintFramedBox(g, px + 100, py + 75 + scrollRow
							* 21, 33, 35,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);
					// There are two entries, use and return, 16 pixels apart (i << 4). The
					// selected one gets a dark fill with its yellow frame on top.
					for (int i = 0; i < 2; i++) {
						HitMap action = blackActions[i].getFrame()
								.getBitmap();
						action.paint(g, images, px + 106, py + 80
								+ scrollRow * 21 + (i << 4), px + 106, py + 80
								+ scrollRow * 21 + (i << 4),
								action.width, action.height, null,
								null);

						if (i == subIndex) {
							g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.setColor(96, 63, 46);
							g.fillRect(px + 103, py + 78 + scrollRow * 21
									+ (i << 4), 28, 15);
							HitMap selected = yellowActions[i].getFrame()
									.getBitmap();
							selected.paint(g, images, px + 106, py + 80
									+ scrollRow * 21 + (i << 4), px + 106, py
									+ 80 + scrollRow * 21 + (i << 4),
									selected.width, selected.height,
									null, null);
						}
					}
				}

				// Selecting hero for item (State 13)
				if (state == 13) {
					// The box height fits every party member at font height + 5 per row, plus one
					// pixel.
					int heroCount = session.players.size();
					int rowHeight = GameCanvas.smallFont.getHeight() + 5;

					// Draw box
					painter.paintFramedBox(g, px + 55, py + 75, 80, heroCount
							* rowHeight + 1,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);
					g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);

					for (int i = 0; i < heroCount; i++) {
						if (i == heroPick) {
							// Highlight
							g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.setColor(96, 63, 46);
							g.fillRect(px + 57, py + 77 + heroPick * rowHeight,
									76, rowHeight - 3);
						}
						g.setColor(255, 255, 255);
						cn.com.cyrotor.twof.system.Share
								.drawText(
										g,
										((PartyMember) session.players.elementAt(i)).name,
										px + 55 + 40, py + 75 + i * rowHeight
												+ 1, Graphics.TOP
												| Graphics.HCENTER);
					}
				}
			}
			break;

		case 2: // Equip View
		case 14: // Equip Action Popup
		case 15: // Candidate Selection
			drawTabBar(g, 2, px, py);
			{
				int activeSlot = equipSlot;

				// Hero Info Panel
				painter.paintHighlightBox(g, px + 10, py + 25, 60, 86,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
				// Equipment Panel
				painter.paintHighlightBox(g, px + 70, py + 25, 96, 86,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
				// Attributes Panel
				painter.paintHighlightBox(g, px + 10, py + 113, 156, 40,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
				// Description Panel
				painter.paintHighlightBox(g, px + 10, py + 113 + 40, 156, 40,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);

				if (((PartyMember) session.players.elementAt(heroIndex)).name
						.equals("秦沐枫")) {
					currentImage = session.portraitAnims[0]
							.findAnimation("贴图").getFrame().getBitmap();
					currentImage.paint(g, session.portraitImages, px + 15, py
							+ 30 + currentImage.height, px + 15, py + 30,
							currentImage.width, currentImage.height, null,
							null);
					currentImage = heroNameLabels[0].getFrame().getBitmap();
					currentImage.paint(g, images, px + 20, py + 95, px + 20,
							py + 95, currentImage.width, currentImage.height,
							null, null);
				} else if (((PartyMember) session.players.elementAt(heroIndex)).name
						.equals("司马紫嫣")) {
					currentImage = session.portraitAnims[1]
							.findAnimation("贴图").getFrame().getBitmap();
					currentImage.paint(g, session.portraitImages, px + 15, py
							+ 30 + currentImage.height, px + 15, py + 30,
							currentImage.width, currentImage.height, null,
							null);
					currentImage = heroNameLabels[1].getFrame().getBitmap();
					currentImage.paint(g, images, px + 15, py + 95, px + 15,
							py + 95, currentImage.width, currentImage.height,
							null, null);
				} else if (((PartyMember) session.players.elementAt(heroIndex)).name
						.equals("司马紫豫")) {
					currentImage = session.portraitAnims[2]
							.findAnimation("贴图").getFrame().getBitmap();
					currentImage.paint(g, session.portraitImages, px + 15, py
							+ 30 + currentImage.height, px + 15, py + 30,
							currentImage.width, currentImage.height, null,
							null);
					currentImage = heroNameLabels[2].getFrame().getBitmap();
					currentImage.paint(g, images, px + 15, py + 95, px + 15,
							py + 95, currentImage.width, currentImage.height,
							null, null);
				}

				// Draw Equip Slots icons
				PartyMember hero = (PartyMember) session.players.elementAt(heroIndex);

				// Four slot rows 21 pixels apart. A two-tone line separates each row from the one
				// above. The selected slot's name area is filled before its icon is drawn.
				for (int i = 0; i < 4; i++) {
					if (i != 0) // Lines
					{
						g.setColor(212, 184, 111);
						g.drawLine(px + 72, py + 26 + i * 21, px + 72 + 92, py
								+ 26 + i * 21);
						g.setColor(248, 227, 173);
						g.drawLine(px + 72, py + 27 + i * 21, px + 72 + 92, py
								+ 27 + i * 21);
					}
					if (i == activeSlot) {
						g.setClip(px, py, 240, 320);
						g.setColor(cn.com.cyrotor.twof.system.Share.dialogBackgroundColor);
						g.fillRect(px + 93, py + 27 + i * 21, 72, 20);
					}
					currentImage = equipSlotIcons[i].getFrame()
							.getBitmap();
					currentImage.paint(g, images, px + 72, py + 27 + i * 21,
							px + 72, py + 27 + i * 21, currentImage.width,
							currentImage.height, null, null);
					g.setClip(px, py, 240, 320);
				}

				// Draw Item Names
				g.setColor(255, 255, 255);
				// With no slot chosen, the description area shows a hint instead of a description.
				if (activeSlot == -1) {
					cn.com.cyrotor.twof.system.Share.drawText(g, "下键选择装备后,",
							px + SCREEN_WIDTH / 2, py + 155, Graphics.TOP
									| Graphics.HCENTER);
					cn.com.cyrotor.twof.system.Share.drawText(g, "可左右选择人物",
							px + SCREEN_WIDTH / 2, py + 175, Graphics.TOP
									| Graphics.HCENTER);
				}

				if (hero.getWeapon() != null) {
					// Centres the name in a 72-pixel field that starts at px + 95. A 48-pixel name
					// gives wOff 12 and x = px + 107.
					int wOff = (72 - GameCanvas.smallFont.stringWidth(hero
							.getWeapon().itemCode)) / 2;
					cn.com.cyrotor.twof.system.Share.drawText(g, hero
							.getWeapon().itemCode, px + 95 + wOff, py + 27,
							Graphics.TOP | Graphics.LEFT);
				} else {
					cn.com.cyrotor.twof.system.Share.drawText(g, "无", px + 70 + 45,
							py + 20 + 7, Graphics.TOP | Graphics.LEFT);
				}
				if (hero.getClothes() != null) {
					int wOff = (72 - GameCanvas.smallFont.stringWidth(hero
							.getClothes().itemCode)) / 2;
					cn.com.cyrotor.twof.system.Share.drawText(g, hero
							.getClothes().itemCode, px + 95 + wOff, py + 48,
							Graphics.TOP | Graphics.LEFT);
				} else {
					cn.com.cyrotor.twof.system.Share.drawText(g, "无", px + 70 + 45,
							py + 41 + 7, Graphics.TOP | Graphics.LEFT);
				}
				if (hero.getShoes() != null) {
					int wOff = (72 - GameCanvas.smallFont.stringWidth(hero
							.getShoes().itemCode)) / 2;
					cn.com.cyrotor.twof.system.Share.drawText(g, hero.getShoes().itemCode,
							px + 95 + wOff, py + 68, Graphics.TOP
									| Graphics.LEFT);
				} else {
					cn.com.cyrotor.twof.system.Share.drawText(g, "无", px + 70 + 45,
							py + 68, Graphics.TOP | Graphics.LEFT);
				}
				if (hero.getAccessory() != null) {
					int wOff = (72 - GameCanvas.smallFont.stringWidth(hero
							.getAccessory().itemCode)) / 2;
					cn.com.cyrotor.twof.system.Share.drawText(g, hero
							.getAccessory().itemCode, px + 95 + wOff, py + 88,
							Graphics.TOP | Graphics.LEFT);
				} else {
					cn.com.cyrotor.twof.system.Share.drawText(g, "无", px + 70 + 45,
							py + 88, Graphics.TOP | Graphics.LEFT);
				}

				// Draw desc at bottom
				textLines = null;
				// textLines was cleared just before this switch, so an empty slot shows no
				// description instead of text left from an earlier paint.
				switch (equipSlot) {
				case 0:
					if (hero.getWeapon() != null) {
						textLines = wrapDescription(hero.getWeapon());
					}
					break;
				case 1:
					if (hero.getClothes() != null) {
						textLines = wrapDescription(hero.getClothes());
					}
					break;
				case 2:
					if (hero.getShoes() != null) {
						textLines = wrapDescription(hero.getShoes());
					}
					break;
				case 3:
					if (hero.getAccessory() != null) {
						textLines = wrapDescription(hero.getAccessory());
					}
					break;
				default:
					break;
				}
				if (textLines != null && state != 15) // State 15 is candidate
														// selection
				{
					drawScrollText(g, textLines, px + 18, py + 158,
							SCREEN_WIDTH - 35, 35,
							true);
				}

				// Draw Stats Block
				currentImage = statLabels[4].getFrame().getBitmap(); // Attack
				currentImage.paint(g, images, px + 15, py + 118, px + 15,
						py + 118, currentImage.width, currentImage.height,
						null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getAttack() + hero.getTotalAttack(), px + 50,
						py + 120, 6, 0, blueDigits, anchor);

				currentImage = statLabels[3].getFrame().getBitmap(); // Def
				currentImage.paint(g, images, px + 65, py + 118, px + 65,
						py + 118, currentImage.width, currentImage.height,
						null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxDefense() + hero.getTotalDefense(), px + 100,
						py + 120, 6, 0, blueDigits, anchor);

				currentImage = statLabels[0].getFrame().getBitmap(); // Agility
				currentImage.paint(g, images, px + 115, py + 118, px + 115,
						py + 118, currentImage.width, currentImage.height,
						null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxAgility() + hero.getTotalDodge(), px + 150,
						py + 120, 6, 0, blueDigits, anchor);

				currentImage = statLabels[2].getFrame().getBitmap(); // Dodge
				currentImage.paint(g, images, px + 15, py + 138, px + 15,
						py + 138, currentImage.width, currentImage.height,
						null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxCrit() + hero.getTotalAgility(), px + 50,
						py + 140, 6, 0, blueDigits, anchor);

				currentImage = statLabels[1].getFrame().getBitmap(); // Crit
				currentImage.paint(g, images, px + 65, py + 138, px + 65,
						py + 138, currentImage.width, currentImage.height,
						null, null);
				cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
						hero.getMaxDodge() + hero.getTotalCrit(), px + 100,
						py + 140, 6, 0, blueDigits, anchor);

				// Draw Action Box (State 14)
				if (state == 14) {
					painter.paintFramedBox(g, px + 100, py + 35 + activeSlot
							* 21, 33, 35,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);
					// Equip (7) and Cancel (5)
					for (int i = 0; i < 2; i++) {
						// 7 - (i << 1) gives index 7 (equip) for i = 0 and index 5 (cancel) for i
						// = 1. The popup's y is based on py + 35 + activeSlot * 21.
						currentImage = blackActions[7 - (i << 1)].getFrame()
								.getBitmap();
						currentImage.paint(g, images, px + 106, py + 40
								+ activeSlot * 21 + (i << 4), px + 106,
								py + 40 + activeSlot * 21 + (i << 4),
								currentImage.width, currentImage.height, null,
								null);

						if (i == equipActionIndex) {
							g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
							g.setColor(96, 63, 46);
							g.fillRect(px + 103, py + 38 + activeSlot * 21
									+ (i << 4), 28, 15);
							currentImage = yellowActions[7 - (i << 1)]
									.getFrame().getBitmap();
							currentImage.paint(g, images, px + 106, py + 40
									+ activeSlot * 21 + (i << 4), px + 106,
									py + 40 + activeSlot * 21 + (i << 4),
									currentImage.width, currentImage.height,
									null, null);
						}
					}
				}

				// Candidate Selection (State 15)
				if (state == 15) {
					// Box
					painter.paintFramedBox(g, px + 10, py + 25, SCREEN_WIDTH
							- 20, SCREEN_HEIGHT - 35,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);
					// Draw list
					drawItemList(g, equipIndex, equipCandidates, px + 15, py + 40);
				}
			}
			break;

		case 3: // Task View
			drawTabBar(g, 3, px, py);
			{
				// tabIndex -1 shows both headers plain with the main task text below. 0 highlights
				// the main header. 1 highlights the side header until a side quest row is chosen.
				int activeTab = tabIndex;

				// Top bar has "主线"(Main) and "支线"(Side)
				g.setColor(255, 255, 255);

				// Top Boxes
				if (activeTab == -1) {
					painter.paintHighlightBox(g, px + 10, py + 25, 75, 25,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
					painter.paintHighlightBox(g, px + 90, py + 25, 75, 25,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
					painter.paintHighlightBox(g, px + 10, py + 60, 155, 130,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
					g.setColor(255, 255, 255);
					// Task Text
					if (session.getTaskId() < cn.com.cyrotor.twof.system.Share.taskStrings.length) {
						// The task text is drawn only when the task id indexes taskStrings; a
						// larger id leaves the box empty.
						textLines = wrapText(cn.com.cyrotor.twof.system.Share.taskStrings[session
								.getTaskId()]);
						g.setClip(0, 0, session.screenWidth, session.screenHeight);
						if (textLines != null) {
							drawScrollText(g, textLines, px + 20,
									py - 5 + 75, SCREEN_WIDTH - 35,
									110, true);
						}
					}
				} else if (activeTab == 0) {
					// Main Task
					painter.paintHighlightBox(g, px + 10, py + 25, 75, 25,
							cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
					painter.paintHighlightBox(g, px + 90, py + 25, 75, 25,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
				} else if (activeTab == 1) {
					if (pickIndex >= 0) // Inside list
					{
						painter.paintHighlightBox(g, px + 10, py + 25, 75, 25,
								cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
						painter.paintHighlightBox(g, px + 90, py + 25, 75, 25,
								cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
					} else {
						painter.paintHighlightBox(g, px + 10, py + 25, 75, 25,
								cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
						painter.paintHighlightBox(g, px + 90, py + 25, 75, 25,
								cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
					}
				}

				// Text labels
				g.setColor(cn.com.cyrotor.twof.system.Share.dialogBackgroundColor);
				g.setClip(0, 0, session.screenWidth, session.screenHeight);
				currentImage = lineLabels[0].getFrame().getBitmap();
				currentImage.paint(g, images, px + 23, py + 30, px + 23, py + 30,
						currentImage.width, currentImage.height, null, null);
				currentImage = lineLabels[1].getFrame().getBitmap();
				currentImage.paint(g, images, px + 103, py + 30, px + 103,
						py + 30, currentImage.width, currentImage.height, null,
						null);

				if (activeTab == 0) {
					// Draw Task Text
					painter.paintHighlightBox(g, px + 10, py + 60, 155, 130,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
					g.setColor(255, 255, 255);
					if (session.getTaskId() < cn.com.cyrotor.twof.system.Share.taskStrings.length) {
						textLines = wrapText(cn.com.cyrotor.twof.system.Share.taskStrings[session
								.getTaskId()]);
						g.setClip(0, 0, session.screenWidth, session.screenHeight);
						if (textLines != null) {
							drawScrollText(g, textLines, px + 20,
									py - 5 + 75, SCREEN_WIDTH - 35,
									110, true);
						}
					}
				} else if (activeTab == 1) {
					// Draw side quests
					int[] unlockedIndices = session.getUnlockedIndices();
					// Uses the same three-row window as drawItemList over the unlocked quests.
					// With 5 quests and pickIndex 4, start 3 is clamped to 2 and the highlighted
					// row is 3 - (5 - 4) = 2. pickIndex -1 gives start 0 with no highlight.
					int start = pickIndex - 1, extra = 0;
					if (start <= 0) {
						start = 0;
						extra = pickIndex;
					} else if (start >= unlockedIndices.length - 3) {
						start = unlockedIndices.length - 3;
						extra = 3 - (unlockedIndices.length - pickIndex);
					} else {
						extra = 1;
					}

					for (int i = start, k = 0; i < start + 3; i++, k++) {
						if (k == extra && pickIndex != -1) // Selected
						{
							painter.paintHighlightBox(g, px + 18, py - 3 + k
									* 25 + 60, 140, 25,
									cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
						} else {
							painter.paintHighlightBox(g, px + 18, py - 3 + k
									* 25 + 60, 140, 25,
									cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
						}
						g.setColor(255, 255, 255);
						g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
						// Rows past the end of the list still get an empty box, so the window
						// always shows three boxes.
						if (i < unlockedIndices.length) {
							cn.com.cyrotor.twof.system.FramePainter.drawLabel(
									g,
									0,
									cn.com.cyrotor.twof.system.Share.subQuestTexts[unlockedIndices[i]][0],
									(px + SCREEN_WIDTH) / 2 + 10,
									py + k * 25 + 60, Graphics.TOP
											| Graphics.HCENTER);
						}
					}
					// Task Desc at bottom
					painter.paintHighlightBox(g, px + 10, py + 140, 155, 50,
							cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
					if (unlockedIndices.length > 0 && pickIndex != -1) {
						// Entry [0] of a subQuestTexts row is the title drawn in the list, and
						// entry [1] is the description shown here for the selected quest.
						textLines = wrapText(cn.com.cyrotor.twof.system.Share.subQuestTexts[unlockedIndices[pickIndex]][1]);
						g.setClip(0, 0, session.screenWidth, session.screenHeight);
						if (textLines != null) {
							drawScrollText(g, textLines, px + 20, py + 142,
									SCREEN_WIDTH - 35, 35, true);
						}
					}
				}
			}
			break;

		case 4: // System Menu
			drawTabBar(g, 4, px, py);
			drawSystemMenu(g, px, py);
			break;

		case 5: // Fee Menu Tab
		case 19: // Fee List
			drawTabBar(g, 5, px, py);
			switch (state) {
			case 5:
				drawSubMenu(g, px, py);
				break;
			case 19:
				drawMenuList(g, px, py);
				break;
			default:
				break;
			}
			break;

		case 6: // Shop Action Choice
			// Shift binds more loosely than minus, so on a 240-wide canvas x = (240 - 100) >> 1 =
			// 70. The box itself is menuWidth by menuHeight.
			drawChoiceBox(g, game.width - 100 >> 1, game.height - 80 >> 1);
			break;

		case 7: // Shop View
		case 8: // Shop Confirm Action
			drawShopPanel(g, px, py, sellIndex);
			break;

		case 9: // Upgrade
			drawUpgradeList(g, px, py);
			break;

		case 10: // Help
			drawTabBar(g, 4, px, py);
			drawHelp(g, px, py);
			break;

		case 11: // Slot Select
			drawTabBar(g, 4, px, py);
			drawSlotPanel(g, optionIndex, px, py);
			break;

		case 12: // Sound
			drawTabBar(g, 4, px, py);
			drawSound(g, px, py);
			break;

		case 17: // Yes/No
			drawChoiceBox(g, game.width - 100 >> 1, game.height - 80 >> 1);
			break;

		case 18: // Fee Response
			if (dialogShowing) {
				painter.drawText(g, "短信发送中...");
			}
			break;

		case 20: // End confirm
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.setFont(GameCanvas.defaultFont);
			g.drawString("确定回到主菜单", game.width >> 1, game.height >> 1,
					Graphics.HCENTER | Graphics.BOTTOM);
			g.setFont(GameCanvas.smallFont);
			// Yes is at the bottom left and no at the bottom right. handleKey treats 131072 as yes
			// and 262144 as no in this state.
			g.drawString("是", 0, game.height, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", game.width, game.height, Graphics.RIGHT
					| Graphics.BOTTOM);
			break;
		default:
			break;
		}

		// Overlay tips
		if (tipTimer.getRemaining() > 0L) {
			painter.drawText(g, tipText);
		}

		// The back hint is drawn on every visible screen except the full-screen leave
		// confirmation.
		if (state != 20) {
			drawSoftKey(g, session.screenWidth - 30,
					session.screenHeight - 25, 2); // 右下角绘制返回键
		}
	}

	/**
	 * Replaces any tip on screen and restarts tipTimer, which the constructor created with 800.
	 * paint draws the tip over whichever state is showing.
	 */
	private void showTip(String s) {
		tipText = s;
		tipTimer.start();
		tipTimer.pause();
	}

	/**
	 * Lists feeWeapons 28 pixels apart and highlights menuSel. handleKey sets menuSel to 0 when it
	 * enters state 19, so a row is selected whenever this list is drawn.
	 */
	private void drawMenuList(Graphics g, int px, int py) {
		g.setClip(0, 0, game.width, game.height);
		for (int i = 0; i < cn.com.cyrotor.twof.system.Share.feeWeapons.length; i++) {

			if (i == menuSel && menuSel != -1) {
				painter.paintHighlightBox(g, px + 16, py + 28 + i * 28, 140,
						25, cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
			} else {
				painter.paintHighlightBox(g, px + 16, py + 28 + i * 28, 140,
						25, cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
			}
			g.setClip(0, 0, game.width, game.height);
			g.setColor(0xffffff);
			cn.com.cyrotor.twof.system.Share.drawText(g,
					cn.com.cyrotor.twof.system.Share.feeWeapons[i], game.centerX,
					py + 30 + i * 28, Graphics.TOP | Graphics.HCENTER);
		}

		painter.paintHighlightBox(g, px + 16, py + 28 + 115, 140, 50,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
		// The description comes from a new Item built from the selected name, not from anything in
		// the bag.
		Item feeItem = new Item(cn.com.cyrotor.twof.system.Share.feeWeapons[menuSel]);
		textLines = wrapDescription(feeItem);
		if (textLines != null) {
			drawScrollText(g, textLines, px + 19, py + 28
					+ 120, 138, 40,
					true);
		}
	}

	/**
	 * Fee menu rows from feeMenuTexts, 28 pixels apart. The same array length bounds menuSel in
	 * handleKey.
	 */
	private void drawSubMenu(Graphics g, int px, int py) {
		g.setClip(0, 0, game.width, game.height);
		for (int i = 0; i < cn.com.cyrotor.twof.system.Share.feeMenuTexts.length; i++) {

			if (i == menuSel && menuSel != -1) {
				painter.paintHighlightBox(g, px + 20, py + 28 + i * 28, 132,
						25, cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
			} else {
				painter.paintHighlightBox(g, px + 20, py + 28 + i * 28, 132,
						25, cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
			}
			g.setClip(0, 0, game.width, game.height);
			g.setColor(0xffffff);
			cn.com.cyrotor.twof.system.Share.drawText(g,
					cn.com.cyrotor.twof.system.Share.feeMenuTexts[i], game.centerX,
					py + 30 + i * 28, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws a four-row window over upgradeItems, 35 pixels per row, and the confirm/cancel popup
	 * beside the selected row while upgrading is true.
	 */
	private void drawUpgradeList(Graphics g, int px, int py) {
		painter.paintPlainBox(g, px + 20, py, SCREEN_WIDTH - 40,
				SCREEN_HEIGHT - 50,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);

		// The window starts two rows above the selection. With 6 items and levelIndex 3, start is
		// 1 and the highlight is on row 2. With levelIndex 5, start 3 is clamped to 2 and the
		// highlight row is 4 - (6 - 5) = 3.
		int start = levelIndex - 2, extra = 0;
		if (start <= 0) {
			start = 0;
			extra = levelIndex;
		} else if (start >= upgradeItems.size() - 4) {
			start = upgradeItems.size() - 4;
			extra = 4 - (upgradeItems.size() - levelIndex);
		} else {
			extra = 2;
		}
		// Writing scrollRow here keeps the shared row value consistent with this list. The popup
		// below uses extra directly.
		scrollRow = extra;

		for (int i = start, k = 0; i < start + 4; i++, k++) {
			if (k == extra && levelIndex != -1) {
				painter.paintHighlightBox(g, px + 25, py + 8 + k * 35, 126, 30,
						cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
			} else {
				painter.paintHighlightBox(g, px + 25, py + 8 + k * 35, 126, 30,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
			}
			g.setColor(255, 255, 255);
			g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
			if (i < upgradeItems.size()) {
				upgradeItems.elementAt(i);
				cn.com.cyrotor.twof.system.FramePainter.drawLabel(g, 0,
						((Item) upgradeItems.elementAt(i)).itemCode, px + 25
								+ 63, py + 8 + k * 35 + 2, Graphics.TOP
								| Graphics.HCENTER);
			}
		}

		// The popup sits at py + 15 + extra * 35, so the selection in row 3 puts it at py + 120.
		if (upgrading) {
			painter.paintFramedBox(g, px + 100, py + 15 + extra * 35, 33,
					35, cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);
			for (int i = 0; i < 2; i++) {
				currentImage = blackActions[i + 4].getFrame().getBitmap();
				currentImage.paint(g, images, px + 106, py + 20 + extra
						* 35 + (i << 4), px + 106, py + 20 + extra * 35
						+ (i << 4), currentImage.width, currentImage.height,
						null, null);
				if (i == upgradeStep) {
					g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
					g.setColor(96, 63, 46);
					g.fillRect(px + 103, py + 18 + extra * 35 + (i << 4),
							28, 15);
					currentImage = yellowActions[i + 4].getFrame()
							.getBitmap();
					currentImage.paint(g, images, px + 106, py + 20 + extra
							* 35 + (i << 4), px + 106, py + 20 + extra * 35
							+ (i << 4), currentImage.width, currentImage.height,
							null, null);
				}
			}
		}
	}

	/**
	 * Draws lines clipped to the w by h box at (x, y). Scrolling state lives in scrollOffset,
	 * scrollRestart, scrollAtEnd and scrollTimer, which every scrolling box shares. The key
	 * handlers set scrollOffset to 0 when the selection changes, so a new text starts at its top.
	 */
	private void drawScrollText(Graphics g, String[] lines, int x, int y, int w,
			int h, boolean scrollable) {
		// Each line takes lineHeight + 5 = 23 pixels. Three lines in a 35-high box give 69, so the
		// text scrolls up to 69 - 35 = 34 pixels.
		int totalH = lines.length * (lineHeight + 5);
		g.setClip(x - 1, y - 1, w + 1, h + 1);
		g.setColor(255, 255, 255);

		// Text that fits is drawn once without scrolling and leaves the shared scroll state
		// untouched.
		if (totalH > h) {
			int startLine = 0;

			// Draw lines
			drawLines(g, lines, startLine, lines.length, x, y - scrollOffset, lineHeight + 5,
					GameCanvas.smallFont);

			// Timer driven scrolling: wait, scroll to the end, wait, restart
			if (scrollRestart) {
				// The first overflow after a restart arms a 2000 ms delay before the text starts
				// to move.
				scrollTimer.setDuration(2000L);
				scrollTimer.start();
				scrollTimer.pause();
				scrollRestart = false;
				scrollAtEnd = false;
			}

			if (!scrollRestart && !scrollAtEnd) {
				if (scrollTimer.getRemaining() == 0L) {
					// Once the delay has run out, the text moves 3 pixels per paint. With 34
					// pixels to travel it clamps on the 12th paint and arms the 1500 ms pause at
					// the bottom.
					scrollOffset += 3;
					if (scrollOffset > totalH - h) {
						scrollOffset = totalH - h;
						scrollRestart = false;
						scrollAtEnd = true;
						scrollTimer.setDuration(1500L);
						scrollTimer.start();
						scrollTimer.pause();
					}
				}
			}

			// After the bottom pause the offset returns to 0, and the next paint re-arms the start
			// delay, so the cycle repeats while the same text stays up.
			if (scrollTimer.getRemaining() == 0L && scrollAtEnd) {
				scrollRestart = true;
				scrollOffset = 0;
			}
		} else {
			drawLines(g, lines, 0, lines.length, x, y, lineHeight + 5,
					GameCanvas.smallFont);
		}
	}

	private static void drawLines(Graphics g, String[] lines, int first,
			int count, int x, int y, int lineStep, Font f) {
		g.setFont(f);
		int row = 0;
		// Draws at most count lines starting at first, clamped to the array bounds; a
		// negative start begins at 0. row counts the drawn lines, so the first drawn line always
		// sits at y.
		for (int i = Math.max(0, first), l = Math.min(i + count,
				lines.length); i < l; i++) {
			g.setColor(0xffffff);
			cn.com.cyrotor.twof.system.Share.drawText(g, lines[i], x, y + row * lineStep, Graphics.TOP
					| Graphics.LEFT);
			row++;
		}
	}

	/**
	 * Entries are centred in the panel at x = px + (176 - 60) / 2 = px + 58, with y = py + 30 + 35
	 * * i. Entry 2 starts at py + 100.
	 */
	private void drawSystemMenu(Graphics g, int px, int py) {
		// Highlighted box based on mainIndex
		for (int i = 0; i < menuButtons.length; i++) {
			if (i == mainIndex) {
				// The entry matching mainIndex gets the dialog colour. With mainIndex -1, none is
				// highlighted.
				painter.paintHighlightBox(g, px
						+ (SCREEN_WIDTH - ENTRY_BOX_WIDTH) / 2, py + 30 + ENTRY_BOX_HEIGHT
						* i, ENTRY_BOX_WIDTH, ENTRY_BOX_HEIGHT - 10, cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
			} else {
				painter.paintHighlightBox(g, px
						+ (SCREEN_WIDTH - ENTRY_BOX_WIDTH) / 2, py + 30 + ENTRY_BOX_HEIGHT
						* i, ENTRY_BOX_WIDTH, ENTRY_BOX_HEIGHT - 10, cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
			}

			currentImage = menuButtons[i].getFrame().getBitmap();
			currentImage.paint(g, images, px
					+ (SCREEN_WIDTH - ENTRY_BOX_WIDTH) / 2 + 5, py + 35
					+ ENTRY_BOX_HEIGHT * i, px
					+ (SCREEN_WIDTH - ENTRY_BOX_WIDTH) / 2 + 5, py + 35
					+ ENTRY_BOX_HEIGHT * i, currentImage.width,
					currentImage.height, null, null);
		}
	}

	/**
	 * Draws the panel, the five tabs with selectedTab selected, and the content frame. The selected tab
	 * is highlighted only in tab mode.
	 */
	private void drawTabBar(Graphics g, int selectedTab, int px, int py) {
		// Main Panel Background
		painter.paintPlainBox(g, px, py, SCREEN_WIDTH, SCREEN_HEIGHT,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);

		// Each tab gets the same step, so adding a label to tabLabels narrows the spacing of all
		// tabs.
		int count = tabLabels.length;

		// Tab positions
		int tx = px + cn.com.cyrotor.twof.system.Share.systemBoxMinHorizontalMargin - 27;
		int ty = py + cn.com.cyrotor.twof.system.Share.systemBoxMinVerticalMargin + 4;
		// The spacing divides the panel height minus twice Share.systemBoxMinVerticalMargin into count + 1 steps, and
		// tx advances one step before each tab is drawn.
		int step = (SCREEN_HEIGHT - (cn.com.cyrotor.twof.system.Share.systemBoxMinVerticalMargin << 1))
				/ (count + 1);

		for (int k = 0; k < count; k++) {
			tx += step;

			currentImage = tabLabels[k].getFrame().getBitmap();

			// Highlight the selected tab while in tab selection mode
			if (k == selectedTab && mode == 0) {
				painter.paintTabBox(g, tx, ty - 3, currentImage.width + 1,
						currentImage.height + 5, cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
			} else {
				painter.paintTabBox(g, tx, ty - 3, currentImage.width + 1,
						currentImage.height + 5, cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
			}

			// Text/Icon
			currentImage.paint(g, images, tx + 1, ty, tx + currentImage.originX,
					ty + currentImage.originY, currentImage.width,
					currentImage.height, null, null);
		}

		// Content Background
		painter.paintWideFrame(g, selectedTab, step, px + 5, ty + currentImage.height + 1,
				SCREEN_WIDTH - 10, SCREEN_HEIGHT - (currentImage.height + 15),
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 3);
		// After the loop, currentImage holds the last tab label, whose height places the content
		// frame. The clip left here confines any following drawing to the content area until the
		// caller resets it.
		g.setClip(px + 5, ty + currentImage.height + 1, SCREEN_WIDTH - 10,
				SCREEN_HEIGHT - (currentImage.height + 15));

		// Draw Corners
		painter.paintBottomDecor(g, px, ty, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	/**
	 * Three save slots, 54 pixels apart; selectedSlot gets the green highlight.
	 */
	private void drawSlotPanel(Graphics g, int selectedSlot, int px, int py) {
		// Save slot selection list

		painter.paintFramedBox(g, px, py, SCREEN_WIDTH, SCREEN_HEIGHT,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);

		// Inner width and height inside the larger margins. Each slot box is h / 4 square, and
		// slots sit 54 pixels apart.
		int w = SCREEN_WIDTH - (cn.com.cyrotor.twof.system.Share.systemBoxMaxHorizontalMargin << 1), h = SCREEN_HEIGHT
				- (cn.com.cyrotor.twof.system.Share.systemBoxMaxVerticalMargin << 1);
		int sx = px + cn.com.cyrotor.twof.system.Share.systemBoxMaxHorizontalMargin + 10, sy = py + cn.com.cyrotor.twof.system.Share.systemBoxMaxVerticalMargin + 10;

		// Draw 3 slots
		for (int k = 0; k < 3; k++) {
			// Active slot highlight logic
			if (k == selectedSlot) {
				// Green Box
				int hght = (h / 4 + 6), wid = (w - 20 + 6);
				// The green highlight starts 3 pixels up and left of the slot box and extends to
				// the panel's inner width.
				int slx = sx - 3;
				int sly = sy + k * 54 - 3;

				g.setClip(slx, sly, wid, hght);
				g.setColor(74, 137, 4);
				g.fillRect(slx, sly, wid, hght);

				g.setColor(138, 255, 0);
				g.drawRect(slx + 1, sly + 1, wid - 3, hght - 3);
				g.setColor(106, 190, 8);
				g.drawRect(slx, sly, wid, hght);
			}

			// Slot image bg
			painter.paintFramedBox(g, sx, sy + k * 54, h / 4, h / 4,
					cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);

			// Slot Data
			if (cn.com.cyrotor.twof.system.Share.titleRecords[k] != null) {
				// A saved slot shows its time text and a 40 by 40 RGB thumbnail read with a scan
				// length of 40. An empty slot shows a blank time pattern instead.
				g.setColor(0xffffff);
				g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
				cn.com.cyrotor.twof.system.Share.drawText(g,
						cn.com.cyrotor.twof.system.Share.titleRecords[k].getTimeText(), sx + 48,
						sy + 10 + k * 54, Graphics.TOP | Graphics.LEFT);

				// Thumbnail
				g.drawRGB(cn.com.cyrotor.twof.system.Share.titleRecords[k].thumbnail, 0, 40, sx + 3,
						sy + k * 54 + 3, 40, 40, false);
			} else {
				g.setColor(0xffffff);
				g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
				cn.com.cyrotor.twof.system.Share.drawText(g, "--/-- --:--", sx + 48,
						sy + 10 + k * 54, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws three rows of list around index, then a description box below for the selected item.
	 * index -1 draws the rows without a highlight or description.
	 */
	private void drawItemList(Graphics g, int index, Vector list, int x, int y) {
		// Scrolling list showing three rows
		int start = index - 1, extra = 0;
		// With 5 items: index 0 gives start 0 and row 0; index 2 gives start 1 and row 1; index 4
		// gives start 3, clamped to 2, and row 3 - (5 - 4) = 2. A negative start is raised to 0.
		if (start <= 0) {
			start = 0;
			extra = index;
		} else if (start >= list.size() - 3) {
			start = list.size() - 3;
			extra = 3 - (list.size() - index);
		} else {
			extra = 1;
		}

		// Stored for the bag popup, which paint positions right after this call.
		scrollRow = extra;

		for (int i = start, k = 0; i < start + 3; i++, k++) {
			if (k == extra && index != -1) // Selected
			{
				painter.paintHighlightBox(g, x, y - 3 + k * 25, 145, 25,
						cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
			} else {
				painter.paintHighlightBox(g, x, y - 3 + k * 25, 145, 25,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
			}
			g.setColor(255, 255, 255);
			g.setClip(x, y, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Rows past the end of the list stay empty boxes. Filled rows show the item code, " X
			// " and getPosition, which this code treats as the stack count.
			if (i < list.size()) {
				Item item = (Item) list.elementAt(i);
				cn.com.cyrotor.twof.system.FramePainter.drawLabel(
						g,
						0,
						item.itemCode + " X " + item.getPosition(),
						(x + SCREEN_WIDTH) / 2, y + k * 25, Graphics.TOP
								| Graphics.HCENTER);
			}
		}

		// Desc at bottom
		painter.paintHighlightBox(g, x, y - 3 + 85, 145, 50,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
		// A description is drawn only for a real selection. wrapItemInfo returns null for an empty
		// list.
		if (index != -1) {
			textLines = wrapItemInfo(list, index);
			if (textLines != null) {
				drawScrollText(g, textLines, x + 8, y - 3 + 90,
						SCREEN_WIDTH - 35, 40,
						true);
			}
		}
	}

	/**
	 * Returns null for an empty list. Otherwise the text is a space, the item code, a colon and
	 * the description, wrapped at width 140 and cut to the first page.
	 */
	private static String[] wrapItemInfo(Vector list, int index) {
		String[] lines = null;
		if (list.size() > 0) {
			Item item = (Item) list.elementAt(index);
			TextPager pager = new TextPager(" " + item.itemCode + ":"
					+ item.getDescription(), 140, 3200, 5, GameCanvas.smallFont);
			lines = pager.getPage(1);
		}
		return lines;
	}

	/**
	 * Wraps the item's description at width 135.
	 */
	private static String[] wrapDescription(Item item) {
		// The leading space indents the first wrapped line. Only the first page is returned.
		TextPager pager = new TextPager(" " + item.getDescription(), 135, 3200,
				5, GameCanvas.smallFont);
		return pager.getPage(1);
	}

	/**
	 * Task and quest text is wrapped at width 140, and only the first page is kept.
	 */
	private static String[] wrapText(String text) {
		TextPager pager = new TextPager("" + text, 140, 3200, 5, GameCanvas.smallFont);
		return pager.getPage(1);
	}

	/**
	 * Rows are font height + 5 apart, starting at y + 8. The highlight bar covers the row for
	 * menuIndex from y + 6.
	 */
	private void drawChoiceBox(Graphics g, int x, int y) {
		g.setClip(0, 0, game.width, game.height);
		painter.paintPlainBox(g, x, y, menuWidth, menuHeight,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);

		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < options.length; i++) {
			// Selected highlight
			if (i == menuIndex) {
				g.setColor(cn.com.cyrotor.twof.system.Share.dialogBackgroundColor);
				// With a 12-pixel font, each row is 17 high, so row 1 is highlighted from y + 23.
				g.fillRect(x + 2, y + 6 + (GameCanvas.smallFont.getHeight() + 5)
						* i, menuWidth - 4,
						(GameCanvas.smallFont.getHeight() + 5));
			}
			g.setColor(0xffffff);
			cn.com.cyrotor.twof.system.FramePainter.drawLabel(g, 0, options[i], x
					+ (menuWidth >> 1), y + 8
					+ (GameCanvas.smallFont.getHeight() + 5)
					* i, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * The shop panel has a money bar, a three-row list with the price of the selected item, a
	 * description box and, in state 8, the confirm popup.
	 */
	private void drawShopPanel(Graphics g, int x, int y, int index) {
		painter.paintPlainBox(g, x, y, SCREEN_WIDTH, SCREEN_HEIGHT,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);

		// Title
		painter.paintHighlightBox(g, x + 8, y + 7, 160, 25,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
		painter.paintHighlightBox(g, x + 8, y + 35, 160, 110,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
		painter.paintHighlightBox(g, x + 8, y + 150, 160, 45,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);

		// Money
		currentImage = statLabels[9].getFrame().getBitmap();
		currentImage.paint(g, images, x + 60, y + 10, x + 60, y + 10,
				currentImage.width, currentImage.height, null, null);
		cn.com.cyrotor.twof.system.FramePainter.drawNumber(g, images,
				session.getGold(), x + 105, y + 12,
				6, 0, blueDigits, anchor);

		// List
		int start = index - 1, extra = 0;
		// Uses the same three-row window as drawItemList over sellList. Here the row at extra is
		// highlighted even without a selection check.
		if (start <= 0) {
			start = 0;
			extra = index;
		} else if (start >= sellList.size() - 3) {
			start = sellList.size() - 3;
			extra = 3 - (sellList.size() - index);
		} else {
			extra = 1;
		}

		for (int i = start, k = 0; i < start + 3; i++, k++) {
			if (k == extra) {
				painter.paintHighlightBox(g, x + 18, y + 40 + k * 25, 140, 25,
						cn.com.cyrotor.twof.system.Share.dialogBackgroundColor, 1);
			} else {
				painter.paintHighlightBox(g, x + 18, y + 40 + k * 25, 140, 25,
						cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 1);
			}
			g.setColor(255, 255, 255);
			g.setClip(x, y, SCREEN_WIDTH, SCREEN_HEIGHT);
			if (i < sellList.size()) {
				Item item = (Item) sellList.elementAt(i);
				// The buy list shows names only, while the sell list adds the bag count after " X
				// ".
				if (buying) {
					cn.com.cyrotor.twof.system.FramePainter.drawLabel(g, 0, item.itemCode, x
							+ 18 + 70, y + 40 + k * 25 + 2, Graphics.TOP
							| Graphics.HCENTER);

				} else {
					cn.com.cyrotor.twof.system.FramePainter.drawLabel(g, 0, item.itemCode + " X "
							+ item.getPosition(), x + 18 + 70, y + 40 + k * 25
							+ 2, Graphics.TOP | Graphics.HCENTER);
				}
				// The selected row's price is shown below the list: the full getPrice when buying
				// and getHalfPrice when selling.
				if (k == extra) {
					if (buying) {
						cn.com.cyrotor.twof.system.FramePainter.drawLabel(g, 0, "价格:"
								+ item.getPrice(), x + 18 + 70,
								y + 40 + 80,
								Graphics.TOP | Graphics.HCENTER);

					} else {
						cn.com.cyrotor.twof.system.FramePainter.drawLabel(g, 0, "价格:"
								+ item.getHalfPrice(), x + 18 + 70, y + 40
								+ 80, Graphics.TOP
								| Graphics.HCENTER);

					}
				}
			}
		}

		// Desc at bottom
		if (index != -1 && index < sellList.size()) {
			textLines = wrapItemInfo(sellList, index);
			if (textLines != null) {
				drawScrollText(g, textLines, x + 12, y + 155,
						SCREEN_WIDTH - 35, 38, true);
			}
		}

		// Confirm Menu (State 8)
		if (state == 8) {
			// The popup sits beside the selected row at 25 pixels per row. Row 2 puts it at y +
			// 115.
			painter.paintFramedBox(g, x + 100, y + 65 + extra * 25, 33, 35,
					cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);
			for (int i = 0; i < 2; i++) {
				currentImage = blackActions[i + 4].getFrame().getBitmap();
				currentImage.paint(g, images, x + 106, y + 70 + extra * 25
						+ (i << 4), x + 106, y + 70 + extra * 25 + (i << 4),
						currentImage.width, currentImage.height, null, null);
				if (i == actionIndex) {
					g.setClip(x, y, SCREEN_WIDTH, SCREEN_HEIGHT);
					g.setColor(96, 63, 46);
					g.fillRect(x + 103, y + 68 + extra * 25 + (i << 4), 28, 15);
					currentImage = yellowActions[i + 4].getFrame()
							.getBitmap();
					currentImage.paint(g, images, x + 106, y + 70 + extra * 25
							+ (i << 4), x + 106, y + 70 + extra * 25
							+ (i << 4), currentImage.width, currentImage.height,
							null, null);
				}
			}
		}
	}

	// Menu Initialization Methods

	public final void showBranch() {
		// Opens the yes/no choice used by scripts. handleKey writes the answer to
		// session.branchResult and hides the menu.
		options = new String[] { "好的", "不好" };
		menuHeight = options.length * 35;
		menuWidth = 90;

		visible = true;
		mode = 1;
		state = 17; // Yes/No State
		menuIndex = 0;
	}

	/**
	 * Shop type 0 offers buy and sell; any other type adds a third, forge option. Lists are built
	 * only when an option is chosen in state 6.
	 */
	public final void openTrade(Inventory invToSell, int shopType) {
		// 0 = Shop (Buy/Sell), otherwise Forge (Buy/Sell/Upgrade)
		this.shopInventory = invToSell;
		if (sellList == null) {
			sellList = new Vector();
		}

		visible = true;
		if (shopType == 0) {
			options = new String[] { "购买", "卖出" };
		} else {
			options = new String[] { "购买", "卖出", "锻造" };
		}

		state = 6; // Shop Main Choice
		mode = 1;
		menuIndex = 0;

		// Window size fits the options
		menuHeight = options.length * 35;
		menuWidth = 90;
	}

	/**
	 * Opens on the status tab in tab mode with every header focus reset. heroIndex, bagIndex and
	 * the shop and forge fields are left as they were.
	 */
	public final void open(int resetMainIndex) {
		mode = 0;
		visible = true;
		state = 0;
		mainIndex = -1;

		// Reset selection indexes
		bagCategory = -1;
		equipSlot = -1;
		tabIndex = -1;
		pickIndex = -1;
		menuSel = -1;

		menuSel = -1;
	}

	/**
	 * Only hides the menu. State and selections stay, so the next paint after showing again
	 * resumes the same screen.
	 */
	public final void hide() {
		visible = false;
	}

	public final boolean isShowing() {
		return visible;
	}

	/**
	 * Filled by the state 6 buy and sell choices from categories 0, 1 and 3. For buying it holds
	 * the shop's own Item objects.
	 */
	private Vector sellList; // Shop items to buy or sell
	private Inventory shopInventory; // Inventory of shop to buy from

	/**
	 * Returns accessories from bag category 3 that the hero can wear: the level must reach the
	 * item's level, and getMinDamage acts as a class code. Code 5 fits every hero, 1 fits the
	 * first hero, 2 or 4 the second, and 3 or 4 the third. Other names get nothing.
	 */
	private Vector listEquippable(PartyMember hero, int slotType) {
		Vector retList = new Vector();
		// Accessories the hero can wear
		for (int k = 0; k < inventory.getCategory(3).size(); k++) {
			Item fEquip = (Item) inventory.getCategory(3).elementAt(k);

			if (hero.getLevel() >= fEquip.getLevel()
					&& fEquip.getCategory() == 3) {
				// Specific check
				if (hero.name.equals("秦沐枫")) {
					if (fEquip.getMinDamage() == 5
							|| fEquip.getMinDamage() == 1) {
						retList.addElement(fEquip);
					}
				} else if (hero.name.equals("司马紫嫣")) {
					if (fEquip.getMinDamage() == 5
							|| fEquip.getMinDamage() == 2
							|| fEquip.getMinDamage() == 4) {
						retList.addElement(fEquip);
					}
				} else if (hero.name.equals("司马紫豫")) {
					if (fEquip.getMinDamage() == 5
							|| fEquip.getMinDamage() == 3
							|| fEquip.getMinDamage() == 4) {
						retList.addElement(fEquip);
					}
				}
			}
		}
		return retList;
	}

	/**
	 * The party bag, set once from session.getItemBag in the constructor.
	 */
	private Inventory inventory;

	/**
	 * Handles one key press. It folds raw codes onto small values, dispatches on mode and then on
	 * state, and finally closes the menu on 262144. Branches that handle 262144 themselves return
	 * early so that this final close does not run.
	 */
	public final void handleKey(int keyCode) {
		// Map key codes to menu key values
		int mKey = keyCode;
		// Codes 1024, 512, 2048, 128 and 8192 become 1, 8, 16, 2 and 4, which the switches treat
		// as confirm, left, right, up and down. 131072 and 262144 pass through unchanged and act
		// as confirm and back.
		if (keyCode == 1024)
			mKey = 1;
		else if (keyCode == 512)
			mKey = 8;
		else if (keyCode == 2048)
			mKey = 16;
		else if (keyCode == 128)
			mKey = 2;
		else if (keyCode == 8192)
			mKey = 4;

		// In mode 0 the tabs are selected, in mode 1 the current tab is used
		modeSwitch: switch (mode) {
		case 0: // Tab Selection Mode
			switch (mKey) {
			// Entering a tab puts focus on its first element: hero 0, bag category 0 with no row,
			// the weapon slot, the main quest or the help entry.
			case 4: // Switch to Interaction Mode
				mode = 1;
				if (state == 0) {
					heroIndex = 0;
				} else if (state == 1) {
					bagCategory = 0;
					bagIndex = -1;
				} else if (state == 2) {
					equipSlot = 0;
				} else if (state == 3) {
					tabIndex = 0;
				} else if (state == 4) {
					mainIndex = 0;
				}
				break;

			// Stepping is bounded to states 0 to 4, so the fee tabs and the other screens cannot
			// be reached from the tab bar.
			case 8: // Previous tab
				if (state > 0) {
					state--;
				}
				break;

			case 16: // Next tab
				if (state < 4) {
					state++;
				}
				break;

			// In tab mode, 131072 closes the menu instead of entering the tab.
			case 131072:
				visible = false;
				break;
			default:
				break;
			}
			break;

		case 1: // Interaction Mode
			switch (state) {
			case 0: // Status View
				switch (mKey) {
				case 2:
				case 262144:
					mode = 0;
					heroIndex = 0;
					return;
				case 8:
					if (heroIndex > 0)
						heroIndex--;
					// The tip appears on either arrow when the party has only one member. The
					// index bounds already keep heroIndex at 0 in that case.
					if (session.players.size() <= 1) {
						showTip("当前无其他人物");
					}
					break;
				case 16:
					if (heroIndex < session.players.size() - 1)
						heroIndex++;
					if (session.players.size() <= 1) {
						showTip("当前无其他人物");
					}
					break;
				default:
					break;
				}
				break;

			// State 1: Bag View
			case 1:
				switch (mKey) {
				case 1:
				case 131072: // Confirm
					// Opens the use/return popup only for a selected row. Special items (category
					// 2) show a tip instead.
					if (bagIndex >= 0) {
						if (bagCategory != 2) {
							state = 16; // Popup submenu
							scrollRow = 0;
						} else {
							showTip("特殊物品不能用");
						}
					}
					break;

				case 2:
					// From the tab row, up leaves to tab mode. From row 0 it returns focus to the
					// tabs. Any lower row moves up and restarts the description scroll at the top.
					if (bagIndex == -1) {
						mode = 0;
						bagCategory = -1;
					}
					if (bagIndex > 0) {
						bagIndex--;
						scrollOffset = 0;
					} else {
						bagIndex = -1;
					}
					break;

				case 4:
					// bagCategory is at least 0 here, because entering the tab set it to 0.
					if (bagIndex < inventory.getCategory(bagCategory).size() - 1) {
						bagIndex++;
						scrollOffset = 0;
					}
					break;
				// Switching category returns focus to the tab row, so bagIndex never points past
				// the new category's list.
				case 8:
					if (bagCategory > 0)
						bagCategory--;
					bagIndex = -1;
					break;
				case 16:
					if (bagCategory < 3)
						bagCategory++;
					bagIndex = -1;
					break;

				case 262144:
					mode = 0;
					bagCategory = -1;
					return;
				default:
					break;
				}
				break;

			// State 2: Equip View
			case 2:
				switch (mKey) {
				case 1:
				case 131072:
					// Only a chosen slot opens the equip/cancel popup; slot -1 ignores confirm.
					if (equipSlot >= 0) {
						state = 14; // Equip Action
					}
					break;
				case 2:
					// Up from the weapon slot leaves to tab mode and resets the hero to the first
					// member.
					if (equipSlot > 0) // Slot Selection
						equipSlot--;
					else {
						mode = 0;
						equipSlot = -1;
						heroIndex = 0;
					}
					break;
				case 4:
					if (equipSlot < 3)
						equipSlot++;
					break;
				case 8:
					// Left and right switch heroes while keeping the same slot.
					if (heroIndex > 0)
						heroIndex--;
					break;
				case 16:
					if (heroIndex < session.players.size() - 1)
						heroIndex++;
					break;
				case 262144:
					mode = 0;
					equipSlot = -1;
					heroIndex = 0;
					return;
				default:
					break;
				}
				break;

			// State 3: Task View
			case 3:
				switch (mKey) {
				case 2:
					// Up in the side list moves up from rows 1 and above. From row 0, the header
					// or the main quest, it leaves to tab mode.
					if (pickIndex > 0) {
						// In the side quest list, scroll the list
						if (tabIndex == 1)
							pickIndex--;
					} else {
						mode = 0;
						tabIndex = -1;
					}
					break;
				case 4:
					// Down moves only in the side list and stops at the last unlocked quest. From
					// the header, -1 goes to row 0.
					if (tabIndex == 1
							&& pickIndex < session.getUnlockedIndices().length - 1) {
						pickIndex++;
					}
					break;
				case 8:
					tabIndex = 0; // Main quest
					break;
				case 16:
					// Switching to side quests always starts on the header, with no quest
					// selected.
					tabIndex = 1; // Side Quest
					pickIndex = -1; // Reset selection
					break;
				case 262144:
					// Back leaves the task view and always returns here, so it never reaches the
					// final close.
					if (tabIndex != -1) {
						mode = 0;
						tabIndex = -1;
					}
					return;
				default:
					break;
				}
				break;

			// State 4: System Menu (Help, Save, Music, Leave)
			case 4:
				switch (mKey) {
				case 1:
				case 131072: // Enter
					// Each index opens its screen: 0 help (10), 1 save (11), 2 sound (12), 3 leave
					// confirmation (20).
					if (mainIndex == 0) // Game Help (state 10)
						state = 10;
					else if (mainIndex == 1) // Save Progress (state 11)
						state = 11;
					else if (mainIndex == 2) // Music (state 12)
						state = 12;
					else if (mainIndex == 3) // Leave (state 20)
						state = 20;
					break;
				case 2:
					if (mainIndex > 0)
						mainIndex--;
					else {
						mode = 0;
						mainIndex = -1;
					}
					break;
				case 4:
					if (mainIndex < 3)
						mainIndex++;
					break;
				default:
					break;
				}
				break;

			// State 5: Fee Menu
			case 5:
				switch (mKey) {
				case 1:
				case 131072: // Enter
					// Entry 0 is tiered. It runs the script of the first of fees 0, 16, 17 and 18
					// not yet owned, so owning 0 and 16 runs scriptNames[17]. When all four are
					// owned it only shows a tip and keeps the menu open.
					if (menuSel == 0) {
						if (cn.com.cyrotor.twof.system.Share.hasFee(0)) {
							if (cn.com.cyrotor.twof.system.Share.hasFee(16)) {
								if (cn.com.cyrotor.twof.system.Share.hasFee(17)) {
									if (cn.com.cyrotor.twof.system.Share.hasFee(18)) {
										showTip("八倍修行已开启");
										break;
									}
									session.execute(
											cn.com.cyrotor.twof.system.Share.scriptNames[18],
											null);
									menuSel = -1;
									visible = false;
									break;
								}
								session.execute(
										cn.com.cyrotor.twof.system.Share.scriptNames[17],
										null);
								menuSel = -1;
								visible = false;
								break;
							}
							session.execute(
									cn.com.cyrotor.twof.system.Share.scriptNames[16],
									null);
							menuSel = -1;
							visible = false;
							break;
						}
						session.execute(
								cn.com.cyrotor.twof.system.Share.scriptNames[menuSel],
								null);
						menuSel = -1;
						visible = false;
					} else if (menuSel == 3) {
						if (cn.com.cyrotor.twof.system.Share.hasFee(3)) {
							showTip("探宝器已开启");
						} else {
							session.execute(
									cn.com.cyrotor.twof.system.Share.scriptNames[menuSel],
									null);
							menuSel = -1;
							visible = false;
						}
					} else if (menuSel == 4) {
						if (cn.com.cyrotor.twof.system.Share.hasFee(4)) {
							showTip("腾云驾雾已开启");
						} else {
							session.execute(
									cn.com.cyrotor.twof.system.Share.scriptNames[menuSel],
									null);
							menuSel = -1;
							visible = false;
						}
					} else if (menuSel == 5) // Submenu
					{
						// Opens the fee list with its first row selected, which drawMenuList
						// relies on.
						state = 19;
						menuSel = 0;
					} else if (menuSel == 1) {
						// Entry 1 runs scriptNames[9] only when fee 9 is not owned and the session
						// variable event2901 evaluates to 1; otherwise a tip explains why.
						if (cn.com.cyrotor.twof.system.Share.hasFee(9)) {
							showTip("魂魄召唤已开启");
						} else if (session.variables.evaluate("event2901") != 1L) {
							showTip("此时无法召唤");
						} else {
							visible = false;
							menuSel = -1;
							session.execute(
									cn.com.cyrotor.twof.system.Share.scriptNames[9],
									null);
						}
					} else {
						session.execute(
								cn.com.cyrotor.twof.system.Share.scriptNames[menuSel],
								null);
						menuSel = -1;
						visible = false;
					}
					break;
				case 2:
					if (menuSel > 0)
						menuSel--;
					else {
						mode = 0;
						menuSel = -1;
					}
					break;
				case 4:
					if (menuSel < cn.com.cyrotor.twof.system.Share.feeMenuTexts.length - 1)
						menuSel++;
					break;
				case 262144:
					mode = 0;
					menuSel = -1;
					return;
				default:
					break;
				}
				break;

			case 6: // Action Select (Buy/Sell/Upgrade)
				switch (mKey) {
				case 1:
				case 131072: // Ok
					switch (menuIndex) {
					case 0: // Buy
						state = 7;
						sellIndex = 0;
						// buying true means buying from shopInventory at the full price.
						// False means selling from the bag at half price.
						buying = true;
						// The list is cleared before refilling, and the shop's categories 0, 1 and
						// 3 are appended in that order. Category 2 is never offered.
						sellList.removeAllElements();
						// Items offered by the shop
						for (int k = 0; k < shopInventory.getCategory(0).size(); k++)
							sellList.addElement(shopInventory.getCategory(0)
									.elementAt(k));
						for (int k = 0; k < shopInventory.getCategory(1).size(); k++)
							sellList.addElement(shopInventory.getCategory(1)
									.elementAt(k));
						for (int k = 0; k < shopInventory.getCategory(3).size(); k++)
							sellList.addElement(shopInventory.getCategory(3)
									.elementAt(k));
						break;

					case 1: // Sell
						state = 7;
						sellIndex = 0;
						buying = false;
						sellList.removeAllElements();
						for (int k = 0; k < inventory.getCategory(0).size(); k++)
							sellList.addElement(inventory.getCategory(0)
									.elementAt(k));
						for (int k = 0; k < inventory.getCategory(1).size(); k++)
							sellList.addElement(inventory.getCategory(1)
									.elementAt(k));
						for (int k = 0; k < inventory.getCategory(3).size(); k++)
							sellList.addElement(inventory.getCategory(3)
									.elementAt(k));
						break;

					// Only bag equipment with getMaxDamage from 0 to 4 is offered. An empty result
					// shows a tip and stays in state 6.
					case 2: // Upgrade
						// Equipment below upgrade level 5
						upgradeItems = new Vector();
						for (int k = 0; k < inventory.getCategory(1).size(); k++) {
							if (((Item) inventory.getCategory(1).elementAt(k))
									.getMaxDamage() >= 0
									&& ((Item) inventory.getCategory(1)
											.elementAt(k)).getMaxDamage() < 5) {
								upgradeItems.addElement((Item) inventory
										.getCategory(1).elementAt(k));
							}
						}
						// Entering the forge starts with the first item selected and the popup
						// closed.
						if (upgradeItems.size() > 0) {
							state = 9;
							upgrading = false;
							levelIndex = 0;
						} else
							showTip("背包中没有可以升级的武器");
						break;
					default:
						break;
					}
					break;
				case 2:
					if (menuIndex > 0)
						menuIndex--;
					break;
				case 4:
					if (menuIndex < options.length - 1)
						menuIndex++;
					break;
				default:
					break;
				}
				break;

			case 7: // Shop View
				switch (mKey) {
				case 1:
				case 131072: // Select item
					// An empty list shows a tip and stays in the shop view instead of opening the
					// confirm popup.
					if (sellList.size() <= 0) {
						showTip("没有可以卖的物品");
						state = 7; // Stay
						return;
					}
					state = 8; // Action: OK/Cancel
					actionIndex = 0;
					break;
				case 2:
					if (sellIndex > 0)
						sellIndex--;
					break;
				case 4:
					if (sellIndex < sellList.size() - 1)
						sellIndex++;
					break;
				case 262144:
					state = 6; // Back to menu
					return;
				default:
					break;
				}
				break;

			case 8: // Shop Action (Buy/Sell confirm)
				switch (mKey) {
				case 1:
				case 131072:
					// Confirm and cancel both return to the shop view. Only confirm changes gold
					// or the bag.
					if (actionIndex == 0) // OK
					{
						if (buying) {
							// BUYING
							Item entry = (Item) sellList.elementAt(sellIndex);
							// A purchase needs gold of at least the price. It subtracts the price
							// and adds the shop's entry to the bag.
							if (entry.getPrice() <= session.getGold()) {
								session.setGold(session.getGold()
										- entry.getPrice());
								inventory.addItem(entry);
								showTip("成功购买" + entry.itemCode);
							} else {
								showTip("你的钱不够");
							}
						} else {
							// SELLING
							Item entry = (Item) sellList.elementAt(sellIndex);
							// A price of -1 marks an item that cannot be sold.
							if (entry.getPrice() == -1) // Can't sell
								showTip("该物品无法出售");
							else {
								// With more than one copy, only the count drops and the row stays.
								// The last copy is taken out of sellList before it is removed from
								// the bag.
								if (entry.getPosition() > 1)
									inventory.removeItem(entry, 1);
								else {
									sellList.removeElementAt(sellIndex);
									inventory.removeItem(entry, 1);
								}
								// Keeps the selection inside the shorter list. Selling the last of
								// three rows at index 2 leaves 2 rows with index 1, and an empty
								// list gives -1.
								if (sellIndex >= sellList.size())
									sellIndex = sellList.size() - 1;
								showTip("成功卖出" + entry.itemCode);
								// The seller receives getHalfPrice, the same value the sell list
								// displays.
								session.setGold(session.getGold()
										+ entry.getHalfPrice());
							}
						}
						state = 7; // Back to view
					} else {
						state = 7; // Cancel
					}
					break;
				case 2:
					if (actionIndex > 0)
						actionIndex--;
					break;
				case 4:
					if (actionIndex <= 0)
						actionIndex++;
					break;
				case 262144:
					state = 7;
					return;
				default:
					break;
				}
				break;

			case 9: // Upgrade
				switch (mKey) {
				case 1:
				case 131072: // Select
					// The first confirm opens the popup. In the popup, confirm on step 0 tries the
					// upgrade and step 1 closes it.
					if (upgrading) {
						if (upgradeStep == 0) // Upgrade Action
						{
							// An item at getMaxDamage 5 or above shows the maximum-level tip.
							if (((Item) upgradeItems.elementAt(levelIndex))
									.getMaxDamage() < 5) {
								// Needs 5 pieces of material
								if (inventory.findItem("玄铁碎片") != null) {
									// The upgrade needs at least five of the material item found
									// by name in the bag; a missing item or fewer than five gives
									// the same shortage tip.
									if (inventory.findItem("玄铁碎片")
											.getPosition() >= 5) {
										// Replace the item with the next level
										// ("Name+N")
										String[] parts = GameUtil.split(
												((Item) upgradeItems
														.elementAt(levelIndex)).itemCode,
												"+");
										// The new item's code is the part before '+' plus
										// getMaxDamage() + 1. An item coded "A+2" at getMaxDamage
										// 2 becomes "A+3".
										Item newItem = new Item(
												parts[0]
														+ "+"
														+ (((Item) upgradeItems
																.elementAt(levelIndex))
																.getMaxDamage() + 1));
										inventory
												.removeItem(
														(Item) upgradeItems
																.elementAt(levelIndex),
														1);
										inventory.addItem(newItem);
										upgradeStep = 0;
										// Consume material
										inventory
												.findItem("玄铁碎片")
												.setPosition(
														inventory
																.findItem(
																		"玄铁碎片")
																.getPosition()
																- 5);
										// The new item moves to the end of the list, so levelIndex
										// now points at the next item. Upgrading the first of [A,
										// B, C] leaves [B, C, A+1] with B selected.
										upgradeItems.removeElementAt(levelIndex);
										upgradeItems.addElement(newItem);
										upgrading = false;
									} else
										showTip("材料不足");
								} else
									showTip("材料不足");
							} else
								showTip("已经到最高等级!");
						} else if (upgradeStep == 1) // Cancel
						{
							upgrading = false;
							upgradeStep = 0;
						}
					} else {
						// Select Item to Upgrade
						upgrading = true;
						upgradeStep = 0;
					}
					break;
				case 2:
					if (upgrading) {
						if (upgradeStep > 0)
							upgradeStep--;
					} else {
						if (levelIndex > 0)
							levelIndex--;
					}
					break;
				case 4:
					if (upgrading) {
						if (upgradeStep <= 0)
							upgradeStep++;
					} else {
						if (levelIndex < upgradeItems.size() - 1)
							levelIndex++;
					}
					break;
				default:
					break;
				}
				break;

			// Help Screen
			case 10:
				switch (mKey) {
				case 2:
					// Up wraps from the first help line to the last, and down wraps from the last
					// to the first.
					helpScroll = helpScroll == 0 ? helpLines.length - 1
							: helpScroll - 1;
					break;
				case 4:
					helpScroll = helpScroll == helpLines.length - 1 ? 0
							: helpScroll + 1;
					break;
				case 262144:
					helpScroll = 0;
					state = 4;
					return;
				default:
					break;
				}
				break;

			// Save
			case 11:
				switch (mKey) {
				case 1:
				case 131072: // Select Slot
					// Saving stays in state 11, so more slots can be written before going back.
					session.requestSave(optionIndex); // Save
					break;
				case 2:
					if (optionIndex > 0)
						optionIndex--;
					break;
				case 4:
					if (optionIndex < 2)
						optionIndex++;
					break;
				case 262144:
					state = 4;
					optionIndex = 0;
					return;
				default:
					break;
				}
				break;

			// Sound
			case 12:
				switch (mKey) {
				case 8: // Decrease
					// Level 0 mutes the player instead of setting volume 0. Any other level sets
					// volume * 25.
					volume--;
					if (volume <= 0) {
						volume = 0;
						cn.com.cyrotor.twof.system.MusicPlayer.setMuted(true);
					} else
						cn.com.cyrotor.twof.system.MusicPlayer.setVolume(volume * 25);
					break;
				case 16: // Increase
					// Raising from 0 to 1 unmutes first and then sets 25. Pressing at level 4
					// changes nothing.
					volume++;
					if (volume > 4) {
						volume = 4;
					} else {
						if (volume == 1)
							cn.com.cyrotor.twof.system.MusicPlayer.setMuted(false);
						cn.com.cyrotor.twof.system.MusicPlayer.setVolume(volume * 25);
					}
					break;
				case 262144:
					state = 4;
					return;
				default:
					break;
				}
				break;

			// State 13: Pick hero for item
			case 13:
				switch (mKey) {
				case 1:
				case 131072: // Select Hero
				{
					PartyMember hero = (PartyMember) session.players.elementAt(heroPick);
					// Category 0 items are handed to placeInSlot with the chosen party index; no
					// level or class check is made here.
					if (bagCategory == 0) // Usable (Item)
					{
						Item fItem = (Item) inventory.getCategory(0).elementAt(
								bagIndex);
						fItem.placeInSlot(session, heroPick); // Use it
					} else if (bagCategory == 1) // Equip
					{
						Item fEquip = (Item) inventory
								.getCategory(1).elementAt(bagIndex);
						// getSlot gives the slot code, and the level and class checks below must
						// pass before anything changes.
						int slot = fEquip.getSlot();

						// Requirement checks
						if (hero.getLevel() < fEquip.getLevel()) {
							// Every failed check returns to the bag list with no row selected, the
							// same as a completed action.
							showTip("人物等级不够");
							heroPick = 0;
							state = 1;
							bagIndex = -1;
							return;
						}
						// Checking hero name vs Item
						if (hero.name.equals("秦沐枫")) {
							if (!(fEquip.getMinDamage() == 5 || fEquip
									.getMinDamage() == 1)) {
								showTip("装备不合适");
								heroPick = 0;
								state = 1;
								bagIndex = -1;
								return;
							}
						} else if (hero.name.equals("司马紫嫣")) {
							if (!(fEquip.getMinDamage() == 5
									|| fEquip.getMinDamage() == 2 || fEquip
									.getMinDamage() == 4)) {
								showTip("装备不合适");
								heroPick = 0;
								state = 1;
								bagIndex = -1;
								return;
							}
						} else if (hero.name.equals("司马紫豫")) {
							if (!(fEquip.getMinDamage() == 5
									|| fEquip.getMinDamage() == 3 || fEquip
									.getMinDamage() == 4)) {
								showTip("装备不合适");
								heroPick = 0;
								state = 1;
								bagIndex = -1;
								return;
							}
						}

						// slot is the slot code: 1 weapon, 2 clothes, 3 shoes. The old piece is
						// read before equipping so it can go back to the bag. Any other value
						// equips nothing but still leaves the popup.
						if (slot == 1) {
							Item previous = hero.getWeapon();
							hero.equipWeapon(fEquip, session);
							if (fEquip.getPosition() > 1)
								fEquip.setPosition(fEquip.getPosition() - 1);
							else
								inventory.removeItem(fEquip, 1);
							if (previous != null)
								inventory.addItem(previous);
						} else if (slot == 2) {
							Item previous = hero.getClothes();
							hero.equipClothes(fEquip, session);
							if (fEquip.getPosition() > 1)
								fEquip.setPosition(fEquip.getPosition() - 1);
							else
								inventory.removeItem(fEquip, 1);
							if (previous != null)
								inventory.addItem(previous);
						} else if (slot == 3) {
							Item previous = hero.getShoes();
							hero.equipShoes(fEquip, session);
							if (fEquip.getPosition() > 1)
								fEquip.setPosition(fEquip.getPosition() - 1);
							else
								inventory.removeItem(fEquip, 1);
							if (previous != null)
								inventory.addItem(previous);
						}
					} else if (bagCategory != 2 && bagCategory == 3) // Accessory
					{
						// Accessories check only the level; there is no class check on this path.
						Item fEquip = (Item) inventory
								.getCategory(3).elementAt(bagIndex);
						if (hero.getLevel() >= fEquip.getLevel()) {
							Item previous = ((PartyMember) session.players
									.elementAt(heroPick)).getAccessory();
							((PartyMember) session.players.elementAt(heroPick))
									.equipAccessory(fEquip, session);
							if (fEquip.getPosition() > 1)
								fEquip.setPosition(fEquip.getPosition() - 1);
							else
								inventory.removeItem(fEquip, 1);
							if (previous != null)
								inventory.addItem(previous);
						} else
							showTip("人物等级不够");
					}
					// After any use or equip attempt, focus returns to the bag category tabs.
					heroPick = 0;
					state = 1;
					bagIndex = -1;
					break;
				}
				case 2:
					if (heroPick > 0)
						heroPick--;
					break;
				case 4:
					if (heroPick < session.players.size() - 1)
						heroPick++;
					break;
				case 262144:
					heroPick = 0;
					state = 1;
					return;
				default:
					break;
				}
				break;

			// State 14: Equip Control (Equip/Cancel)
			case 14:
				switch (mKey) {
				case 1:
				case 131072: // OK
					switch (equipActionIndex) {
					case 0: // Equip
						// Slots 0 to 2 collect matching bag equipment. Slot 3 uses listEquippable
						// over the accessories.
						if (equipSlot < 3) {
							// Equipment in the bag fitting the hero and slot
							PartyMember hero = (PartyMember) session.players
									.elementAt(heroIndex);
							// The slot index is mapped to the item slot code: clothes (equipSlot
							// 1) matches getSlot 2.
							int slotNum = equipSlot + 1;
							Vector candidates = new Vector();
							for (int k = 0; k < inventory.getCategory(1).size(); k++) {
								Item fEquip = (Item) inventory.getCategory(1).elementAt(k);
								if (hero.getLevel() >= fEquip.getLevel()
										&& fEquip.getSlot() == slotNum) {
									if (hero.name.equals("秦沐枫")) {
										if (fEquip.getMinDamage() == 5
												|| fEquip.getMinDamage() == 1) {
											candidates.addElement(fEquip);
										}
									} else if (hero.name.equals("司马紫嫣")) {
										if (fEquip.getMinDamage() == 5
												|| fEquip.getMinDamage() == 2
												|| fEquip.getMinDamage() == 4) {
											candidates.addElement(fEquip);
										}
									} else if (hero.name.equals("司马紫豫")
											&& (fEquip.getMinDamage() == 5
													|| fEquip.getMinDamage() == 3
													|| fEquip.getMinDamage() == 4)) {
										candidates.addElement(fEquip);
									}
								}
							}
							equipCandidates = candidates;
						} else if (equipSlot == 3) {
							equipCandidates = listEquippable(
									(PartyMember) session.players.elementAt(heroIndex), 3);
						}
						// An empty candidate list shows a tip and returns to the slot view with
						// the popup reset.
						if (equipCandidates.size() > 0) {
							state = 15; // Select candidate
							equipIndex = 0;
						} else {
							showTip("没有合适的装备");
							state = 2;
							equipActionIndex = 0;
						}
						break;
					case 1: // Cancel
						state = 2;
						equipActionIndex = 0;
						break;
					default:
						break;
					}
					break;
				case 2:
					if (equipActionIndex > 0)
						equipActionIndex--;
					break;
				case 4:
					// equipActionIndex only takes 0 (equip) or 1 (cancel), matching blackActions 7 and 5
					// in paint.
					if (equipActionIndex <= 0)
						equipActionIndex++;
					break;
				case 262144:
					state = 2;
					equipActionIndex = 0;
					return;
				default:
					break;
				}
				break;

			// State 15: Equip List Select (Inside Equip Tab)
			case 15:
				switch (mKey) {
				case 1:
				case 131072: // Equip Select
					switch (equipSlot) {
					case 0:
					case 1:
					case 2:
					case 3:
						// Weapon=0, Clothes=1, Shoes=2, Acc=3
						{
							PartyMember hero = (PartyMember) session.players
									.elementAt(heroIndex);
							// The piece worn now is read before equipping so that it can go back
							// to the bag afterwards.
							Item previous;
							if (equipSlot == 0)
								previous = hero.getWeapon();
							else if (equipSlot == 1)
								previous = hero.getClothes();
							else if (equipSlot == 2)
								previous = hero.getShoes();
							else
								previous = hero.getAccessory();
							// The candidate is one of the bag's own Item objects, so its count
							// drops or it leaves the bag once it is worn.
							Item fNew = (Item) equipCandidates
									.elementAt(equipIndex);

							if (equipSlot == 0)
								hero.equipWeapon(fNew, session);
							else if (equipSlot == 1)
								hero.equipClothes(fNew, session);
							else if (equipSlot == 2)
								hero.equipShoes(fNew, session);
							else if (equipSlot == 3)
								hero.equipAccessory(fNew, session);

							// Inventory Update
							if (fNew.getPosition() > 1)
								fNew.setPosition(fNew.getPosition() - 1);
							else
								inventory.removeItem(fNew, 1);
							if (previous != null)
								inventory.addItem(previous);

							// The view returns to the slot list with no candidate row; the
							// candidate list stays until the next equip choice.
							state = 2;
							equipIndex = -1;
						}
						break;
					default:
						break;
					}
					break;
				case 2:
					if (equipIndex > 0)
						equipIndex--;
					break;
				case 4:
					if (equipIndex < equipCandidates.size() - 1)
						equipIndex++;
					break;
				case 262144:
					state = 2;
					equipIndex = -1;
					return;
				default:
					break;
				}
				break;

			// State 16: Bag Item Action (Use/Return)
			case 16:
				switch (mKey) {
				case 1:
				case 131072: // Ok
					// Use leads to the hero selection (state 13). Return closes the popup with
					// subIndex reset to use.
					if (subIndex == 0) {
						state = 13; // Hero Select
						heroPick = 0;
					} else {
						subIndex = 0;
						state = 1;
					}
					break;
				case 2:
					if (subIndex > 0)
						subIndex--;
					break;
				case 4:
					if (subIndex <= 0)
						subIndex++;
					break;
				case 262144:
					subIndex = 0;
					state = 1;
					return;
				default:
					break;
				}
				break;

			// State 17: Yes / No (Dialog)
			case 17:
				switch (mKey) {
				case 1:
				case 131072:
					// Any confirm answers and closes the menu. Back closes it through the final
					// close without setting branchResult.
					if (menuIndex == 0) {
						session.branchResult = true; // Yes
					} else {
						session.branchResult = false; // No
					}
					visible = false;
					break;
				case 2:
					if (menuIndex > 0)
						menuIndex--;
					break;
				case 4:
					if (menuIndex <= 0)
						menuIndex++;
					break;
				default:
					break;
				}
				break;

			// State 18: Fee/SMS
			case 18:
				switch (mKey) {
				case 1:
				case 131072:
					// OK starts a send only if none is running. Cancel closes the menu even while
					// a send is running.
					switch (menuIndex) {
					case 0: // OK -> Start Send
						if (!dialogShowing) {
							dialogShowing = true;
							FeeSentStore.sendFeeAsync(eventId, this);
						}
						break;
					case 1: // Cancel
						visible = false;
						break;
					default:
						break;
					}
					break;
				case 2:
					if (!dialogShowing)
						menuIndex = (menuIndex + options.length - 1)
								% options.length;
					break;
				case 4:
					if (!dialogShowing)
						menuIndex = (menuIndex + 1) % options.length;
					break;
				default:
					break;
				}
				break;

			// State 19: Fee list
			case 19:
				switch (mKey) {
				case 1:
				case 131072:
					// Entries map to scriptNames from index 12 on, so row 2 runs scriptNames[14].
					// The menu closes afterwards.
					session.execute(
							cn.com.cyrotor.twof.system.Share.scriptNames[12 + menuSel],
							null);
					visible = false;
					break;
				case 2:
					if (menuSel > 0)
						menuSel--;
					break;
				case 4:
					if (menuSel < cn.com.cyrotor.twof.system.Share.feeWeapons.length - 1)
						menuSel++;
					break;
				default:
					break;
				}
				break;

			// State 20: Back to main menu confirmation
			case 20:
				switch (mKey) {
				// Yes hides the menu, stops the music, clears the track and switches the scene.
				// Both this key and no then make the menu visible again in state 4. Any other key
				// leaves through break modeSwitch without changes.
				case 131072: // YES
					visible = false;
					cn.com.cyrotor.twof.system.MusicPlayer.stop();
					cn.com.cyrotor.twof.system.MusicPlayer.setTrack(null);
					game.setScene(new cn.com.cyrotor.twof.system.SceneCanvas(3));
					break;
				case 262144: // NO
					break;
				default:
					break modeSwitch;
				}
				visible = true;
				state = 4; // Back to System Menu
				return;

			default:
				break;
			} // End Switch State
			break; // End Mode 1
		default:
			break;
		} // End Mode Switch

		// Reached by mode 0 and by states whose branches do not return on 262144, such as 4, 6, 9,
		// 17, 18 and 19.
		if (mKey == 262144) {
			visible = false; // Close
		}
	}

	/**
	 * Takes raw codes 2 and 4 with no mapping, and acts only in the help state with the same
	 * wrapping rule as handleKey.
	 */
	public final void handleHelpKey(int keyCode) {
		if (state == 10) // Help
		{
			switch (keyCode) {
			case 2:
				helpScroll = helpScroll == 0 ? helpLines.length - 1
						: helpScroll - 1;
				return;
			case 4:
				helpScroll = helpScroll == helpLines.length - 1 ? 0
						: helpScroll + 1;
				break;
			default:
				break;
			}
		}
	}

	public final void advanceArrow() {
		// Steps only the left arrow, which the constructor started. arrowDown is drawn without
		// being advanced.
		arrowLeft.nextFrame();
	}

	// Helper: drawHelp
	private void drawHelp(Graphics g, int px, int py) {
		// The title is centred between the inner left margin and the panel width, and the lines
		// start 30 pixels lower.
		int textLeft = px + cn.com.cyrotor.twof.system.Share.systemBoxMaxHorizontalMargin;
		int textTop = py + cn.com.cyrotor.twof.system.Share.systemBoxMaxVerticalMargin;
		// The local lineHeight shadows the field: help rows use field + 2, which is 20 pixels.
		int lineHeight = GameMenu.this.lineHeight + 2;

		painter.paintFramedBox(g, px, py, SCREEN_WIDTH, SCREEN_HEIGHT, cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);
		g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0xffffff);
		cn.com.cyrotor.twof.system.Share.drawText(g, "游戏帮助", (textLeft + SCREEN_WIDTH) / 2, textTop, Graphics.TOP | Graphics.HCENTER);
		// Each scroll step shifts every line up by one row. With helpScroll 3, lines move up 60
		// pixels.
		int scroll = -helpScroll * lineHeight;
		int textStartX = textLeft + 8;
		int textStartY = textTop + 30;
		g.setColor(0xffffff);
		for (int i = 0; i < helpLines.length; i++) {
			int y = textStartY + i * lineHeight + scroll;
			// A line is drawn only when its computed y lies between py and SCREEN_HEIGHT; it is
			// then drawn 20 pixels lower than that y.
			if (y > py && y < SCREEN_HEIGHT) {
				cn.com.cyrotor.twof.system.Share.drawText(g, helpLines[i], textStartX, y + 20, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// Helper: drawSound
	private void drawSound(Graphics g, int px, int py) {
		painter.paintFramedBox(g, px, py, SCREEN_WIDTH, SCREEN_HEIGHT,
				cn.com.cyrotor.twof.system.Share.systemBoxBackgroundColor, 0);
		// The four bars are anchored 10 pixels left and 20 pixels above the panel centre.
		int x = px + SCREEN_WIDTH / 2 - 10;
		int y = py + SCREEN_HEIGHT / 2 - 20;
		g.setClip(px, py, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0xffffff);
		cn.com.cyrotor.twof.system.Share.drawText(g, "声音设置", x, y - 20, Graphics.TOP
				| Graphics.HCENTER);

		int barX = x;
		int barY = y + 20;
		int maxHeight = 24;
		// Bar n is 6n pixels high and starts at barX + 8n - 15, with all bottoms at barY + 24; bar
		// 4 is 24 high and starts at barX + 17. Bars up to the current volume are filled green.
		for (int volLevel = 1; volLevel < 5; volLevel++) {
			int hBar = volLevel * 6;
			int px1 = barX + (volLevel << 3) - 15;
			int py1 = barY + maxHeight - hBar;
			int w1 = 4;
			int h1 = hBar;

			if (volume >= volLevel) {
				g.setColor(0, 255, 0); // 已达到的等级填充绿色
				g.fillRect(px1, py1, w1, h1);
			}
			g.setColor(0); // 所有等级绘制黑色边框
			g.drawRect(px1, py1, w1, h1);
		}
	}

	/**
	 * Opens the SMS fee dialog. The argument holds five fields separated by
	 * '$': speaker, text, fee id, success script and failure script.
	 */
	public final void openDialog(String s) {
		// The fields are split on '$'. The third is parsed as a decimal int, so a non-numeric
		// value throws NumberFormatException before state, mode or visible change.
		String[] ss = GameUtil.split(s, "$");
		speaker = ss[0];
		dialogText = ss[1];
		eventId = Integer.parseInt(ss[2]);
		onYesScene = ss[3];
		onNoScene = ss[4];
		menuIndex = 0;
		state = 18;
		mode = 1;
		// dialogShowing is set before the send starts, so an early answer still closes the dialog.
		// While it is true, the OK and arrow keys in state 18 do nothing.
		dialogShowing = true;
		this.visible = true;
		FeeSentStore.sendFeeAsync(eventId, this);
	}

	/**
	 * Failure path of the fee send. It hides the menu, runs onNoScene, resumes the music and
	 * clears session.feePending.
	 */
	public final void onError() {
		closeTimer = new CountdownTimer(3000L);
		closeTimer.start();
		closeTimer.pause();
		dialogShowing = false;
		visible = false;
		session.execute(onNoScene, null);
		cn.com.cyrotor.twof.system.MusicPlayer.resume();
		session.feePending = false;
	}

	public final void onFinish() {
		closeTimer = new CountdownTimer(3000L);
		closeTimer.start();
		closeTimer.pause();
		// If the forge popup is open when the send succeeds, the selected item is replaced by its
		// level-5 form: the part before '+' plus "+5". One copy of the old item is removed and the
		// new one is added.
		if (upgrading) {
			// Paid upgrade raises the selected item straight to level 5
			String[] parts = GameUtil.split(
					((Item) upgradeItems.elementAt(levelIndex)).itemCode, "+");
			Item newItem = new Item(parts[0] + "+" + 5);
			inventory.removeItem((Item) upgradeItems.elementAt(levelIndex), 1);
			inventory.addItem(newItem);
			upgradeStep = 0;
		}
		dialogShowing = false;
		visible = false;
		session.execute(onYesScene, null);
		cn.com.cyrotor.twof.system.MusicPlayer.resume();
		session.feePending = false;
	}
}
