import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes placeholder resources for the game in their plainest working form: flat-colour PNG art,
 * silent MIDI, and the tables, animation libraries and maps the code loads.
 * Usage (from the project root): java tools/MakeResources.java src/main/resources
 * Formats: big-endian DataOutputStream, strings by writeUTF, as the readers (StringTable,
 * ConfigTable, DataPack, AnimationData, Sprite2) read them.
 * Covered: startup tables, splash, loading roller, frame painter, main menu, intro map and the
 * first map of a new game. Fight, casino, credits, ending, NPC and chest data go in more methods
 * called from main.
 */
public class MakeResources {
	static Path root;

	// colours, 0xAARRGGBB
	static final int GOLD = 0xFFD8B048, BROWN = 0xFF8B5A2B, DARK = 0xFF3A2410, PARCH = 0xFFE8D8A8,
			WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, LBLUE = 0xFF80C0FF, RED = 0xFFE03030,
			GREEN = 0xFF30C030, YELLOW = 0xFFF0D020, BLUE = 0xFF3060E0, GREY = 0xFF808080,
			PURPLE = 0xFF9040C0, PINK = 0xFFE080C0, NAVY = 0xFF203050;

	static final String[] DIRS = { "up", "down", "left", "right" };
	static final int NPC_COUNT = 2;

	public static void main(String[] args) throws IOException {
		root = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
		tables();
		splash();
		userInterface();
		mainMenu();
		rolePlaying();
		maps();
		// later: fight(), casino(), credits(), ending(), npcs()
	}

	// ------------------------------------------------------------------ startup tables

	static void tables() throws IOException {
		List<String> c = new ArrayList<>();
		kv(c, "双击按键", 300, "扭曲延迟", 100, "镜头跟随速度", 8, "屏幕黑边颜色", 0, "屏幕黑边渐变速度", 4,
				"面板背景色", 0x203050, "面板边框色", 0xD8B048, "容器背景色", 0x102030,
				"系统框最小上下边距", 4, "系统框最大上下边距", 6, "系统框最小左右边距", 4, "系统框最大左右边距", 8,
				"系统框背景色", 0x203050, "对话框背景色", 0x604020, "对话框文字行间距", 2, "对话框文字滚动速度", 3,
				"主角走路速度", 4, "主角跑步速度", 8, "主角推重物移动速度", 2, "主角举东西移动速度", 3,
				"主角自动绕路距离", 8, "主角扔出的石头飞行速度", 8, "NPC数量", NPC_COUNT,
				"NPC最小移动距离", 4, "NPC最大移动距离", 16, "NPC最短站立时间", 1000, "NPC最长站立时间", 3000,
				"小鸟飞行速度", 6, "松鼠逃跑速度", 3, "松鼠出现概率", 10, "战地摄像机最大角度", 30,
				"战地摄像机仰角修正系数", 1, "战地摄像机最大移动速度", 8, "敌人种类", 1,
				"被攻击方生命残影消逝速度", 2, "生命值最大显示位数", 4, "战斗数值水平最大速度", 4,
				"战斗数值垂直速度", 6, "战斗数值垂直加速度", 1, "伤害数值间距", 6, "爆击数值间距", 8,
				"恢复数值间距", 6, "技能图标间距", 20, "支线任务数量", 1, "技能列队长度", 3,
				"砸石头掉落矿石", "金疮药", "抽奖", "金疮药(60),回气丹(30),玉佩(10)",
				"系统框X坐标", "screen.width/2", "系统框Y坐标", "screen.height/2",
				"主角一战斗X坐标", "screen.width-50", "主角一战斗Y坐标", "screen.height/2+20",
				"主角二战斗X坐标", "screen.width-80", "主角二战斗Y坐标", "screen.height/2-30",
				"主角三战斗X坐标", "screen.width-80", "主角三战斗Y坐标", "screen.height/2+70",
				"敌一战斗X坐标", "50", "敌一战斗Y坐标", "screen.height/2+20",
				"敌二战斗X坐标", "80", "敌二战斗Y坐标", "screen.height/2-30",
				"敌三战斗X坐标", "80", "敌三战斗Y坐标", "screen.height/2+70",
				"按键提示X坐标", "screen.width/2", "按键提示Y坐标", "screen.height-20",
				"主角战斗属性框X坐标", "screen.width-120", "主角战斗属性框Y坐标", "screen.height-60",
				"敌一战斗属性框X坐标", "0", "敌一战斗属性框Y坐标", "0", "敌二战斗属性框X坐标", "0",
				"敌二战斗属性框Y坐标", "30", "左战斗属性框X坐标", "0", "左战斗属性框Y坐标", "screen.height-60",
				"右战斗属性框X坐标", "screen.width-120", "右战斗属性框Y坐标", "screen.height-60",
				"被攻击方生命槽X坐标", "screen.width/2", "被攻击方生命槽Y坐标", "20",
				"技能图标X坐标", "screen.width/2", "技能图标Y坐标", "screen.height/2",
				"帮助", "方向键控制人物行走，连按两次方向键可以跑步。靠近人物并面向他按确定键可以对话。"
						+ "左软键打开菜单，可以查看状态、使用物品、更换装备和保存进度。"
						+ "在野外会遇到敌人，战斗中选择攻击、技能或物品，打败敌人可以获得经验和银两。",
				"关于", "本游戏为占位资源版本，所有图片、音乐和文字都是自动生成的示例内容。"
						+ "图片只是纯色方块，音乐是无声的乐曲，用来检验游戏程序能否正常运行。",
				"攻击间隔", 100,
				"战斗说明", "上下键选择指令，确定键执行。行动条走满时轮到该角色行动。",
				"计费点购买的武器", "青锋剑", "赌博得到物品1", "金疮药", "赌博得到物品2", "回气丹",
				"赌博得到物品3", "玉佩", "NPC的ant", seq(NPC_COUNT), "NPC的config", seq(NPC_COUNT),
				"NPC的talk", seq(NPC_COUNT), "敌人出现的时间", 5000, "敌人移动的速度", 2,
				"敌人追击距离", 80, "进入赌场消耗的钱", 100, "商品", "金疮药,回气丹",
				"宝箱x", -24, "宝箱y", -8, "宝箱w", 48, "宝箱h", 32);
		strings("/str/config_game.str", c);

		strings("/str/tips_in_loading.str", "提示：连按两次方向键可以跑步。", "提示：记得经常保存进度。",
				"提示：左软键打开菜单，可以更换装备。");
		strings("/str/zhuxianrenwu.str", "序章：醒来后离开后山。", "第一章：寻找下山的路。",
				"第二章：前往村庄打听消息。");
		strings("/str/zhixianrenwu.str", "采药|替村里的大夫采集三株草药。");
		// item: code|category|level|slot|price|use script|equip script|ms|description|min|max
		strings("/str/config_item.str",
				"金疮药|药品|1|无|20|user.addHP(50);item.remove()||0|恢复50点命值。|0|0",
				"回气丹|药品|1|无|20|user.addEN(30);item.remove()||0|恢复30点气值。|0|0",
				"木剑|装备类|1|武器|50||item.setAtkAdj(5)|0|普通的木剑，攻击加5。|0|0",
				"布衣|装备类|1|护甲|50||item.setDefAdj(3)|0|粗布衣服，防御加3。|0|0",
				"草鞋|装备类|1|鞋|30||item.setAgileAdj(1)|0|草编的鞋子，敏捷加1。|0|0",
				"玉佩|饰品类|1|无|80||item.setCrtAdj(1)|0|一块玉佩，暴击加1。|0|0",
				"青锋剑|装备类|5|武器|500||item.setAtkAdj(20)|0|锋利的宝剑，攻击加20。|0|0");

		// Fee offers, one per offer id 0..18: speaker$text$id$success script$failure script.
		// Ids used by the code: 0,16,17,18 (training tiers), 2 (silver), 3 (treasure finder),
		// 4 (flying), 8 (marked at startup), 9 (soul summon), 12 (the fee weapon).
		String[] offer = new String[19];
		for (int i = 0; i < offer.length; i++)
			offer[i] = fee(i, "付费服务" + i, "");
		offer[0] = fee(0, "双倍修行", "system.markFee(0)");
		offer[16] = fee(16, "四倍修行", "system.markFee(16)");
		offer[17] = fee(17, "六倍修行", "system.markFee(17)");
		offer[18] = fee(18, "八倍修行", "system.markFee(18)");
		offer[2] = fee(2, "一万两银子", "player.addGold(10000)");
		offer[3] = fee(3, "探宝器", "system.markFee(3)");
		offer[4] = fee(4, "腾云驾雾", "system.markFee(4)");
		offer[8] = fee(8, "正式版", "system.markFee(8)");
		offer[9] = fee(9, "魂魄召唤", "system.markFee(9)");
		offer[12] = fee(12, "青锋剑", "player.addItem(青锋剑)");
		strings("/str/fee.str", offer);
		// Fee menu: row i runs GotoFee[i] (row 0 steps through 0,16,17,18; row 1 runs 9; row 5
		// opens the weapon list, whose row r runs GotoFee[12+r]).
		String[] go = new String[19];
		for (int i = 0; i < go.length; i++)
			go[i] = "system.fee(" + i + ")";
		strings("/str/GotoFee.str", go);
		strings("/str/fee_menu.str", "修行加倍", "魂魄召唤", "购买银两", "探宝器", "腾云驾雾", "神兵利器");

		// hero (名字 picks the skill count: 秦沐枫 has 8)
		List<String> q = new ArrayList<>();
		kv(q, "名字", "秦沐枫", "攻击偏移", 0, "防御偏移", 0, "战斗数值起点水平偏移", 0, "战斗数值起点垂直偏移", -40,
				"升级所需经验", "lv*100", "命值", "100+lv*20", "气值", "50+lv*10", "魂", "10+lv*2",
				"攻击", "10+lv*3", "防御", "5+lv*2", "暴击率", "5", "闪避值", "5", "敏捷", "10+lv",
				"被攻击的位置x", -10, "被攻击的位置y", -20, "初始等级", 1, "初始武器", "木剑",
				"初始衣服", "布衣", "初始鞋子", "草鞋", "初始饰品", "玉佩");
		// skill: name|id|type|formula|cost|range|power|target|status|ms|icon|learn level
		for (int i = 1; i <= 8; i++)
			kv(q, "技能" + i, "剑招" + i + "|" + i + "|伤害|atk*" + (i + 1) + "|" + (5 * i) + "|0|" + (10 * i)
					+ "|单体|2|0|剑招" + i + "|" + (2 * i - 1));
		kv(q, "魂1", "魂技一|101|伤害|atk*3|10|0|30|全体|2|0|魂技一|1",
				"魂2", "魂技二|102|伤害|atk*4|20|0|40|单体|2|0|魂技二|1");
		strings("/str/config_qmf.str", q);
	}

	static String fee(int id, String what, String success) {
		return "系统$开启" + what + "为付费服务，需支付信息费2元（不含通信费），是否购买？$" + id + "$"
				+ (success.isEmpty() ? "" : success + ";") + "system.showInfo(购买成功,1500)$system.showInfo(购买未完成,1500)";
	}

	static String seq(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(i == 0 ? "" : ",").append(i);
		return b.toString();
	}

	static void kv(List<String> lines, Object... pairs) {
		for (int i = 0; i < pairs.length; i += 2)
			lines.add(pairs[i] + "=" + pairs[i + 1]);
	}

	// ------------------------------------------------------------------ splash (XjoyCanvas)

	static void splash() throws IOException {
		Pack p = new Pack();
		Ant a = new Ant();
		int star = p.img(20, 20, YELLOW, DARK), panel = p.img(160, 60, NAVY, WHITE), yes = p.img(40, 20, GREEN, WHITE),
				no = p.img(40, 20, RED, WHITE), body = p.img(180, 100, GREY, WHITE);
		int[] reel = { p.img(40, 64, RED, WHITE), p.img(40, 64, GREEN, WHITE), p.img(40, 64, BLUE, WHITE) };
		// drawn at 0,0 over the whole screen, so boxes are screen positions
		F[] stars = new F[5];
		for (int k = 0; k < 5; k++) {
			int[][] boxes = new int[k + 1][];
			for (int j = 0; j <= k; j++)
				boxes[j] = new int[] { star, 20, 20, 31 + j * 38, 150 };
			stars[k] = fr(a.set(boxes), k == 4 ? 600 : 300);
		}
		a.anim("星级", stars);
		a.anim("音乐", fr(a.set(box(panel, 160, 60, 40, 130), box(yes, 40, 20, 4, 296), box(no, 40, 20, 196, 296)), 100));
		F[] slot = new F[6];
		for (int k = 0; k < 6; k++)
			slot[k] = fr(a.set(box(body, 180, 100, 30, 110), box(reel[k % 3], 40, 64, 40, 128),
					box(reel[(k + 1) % 3], 40, 64, 100, 128), box(reel[(k + 2) % 3], 40, 64, 160, 128)), 150);
		a.anim("老虎机", slot);
		a.save("/xjoy.ant");
		p.save("/xjoy.bin");
		write("/xjoy.mid", midi());
		write("/xjoy.png", png(240, 320, 0xFF101020, LBLUE));
	}

	// ------------------------------------------------------------------ fight_ui.bin users

	static final Pack fightUi = new Pack();

	static void userInterface() throws IOException {
		Pack p = fightUi;
		// loading roller: 卷 is the scroll (its width is the progress span), 转动轴 the turning roller
		Ant j = new Ant();
		j.anim("轴", fr(j.set(box(p.img(10, 28, BROWN, DARK), 10, 28, 0, -2)), 100));
		j.anim("卷", fr(j.set(box(p.img(160, 24, PARCH, BROWN), 160, 24, 0, 0)), 100));
		int r1 = j.set(box(p.img(8, 28, BROWN, DARK), 8, 28, -4, -2)), r2 = j.set(box(p.img(8, 28, DARK, BROWN), 8, 28, -4, -2));
		j.anim("转动轴", fr(r1, 120), fr(r2, 120));
		j.save("/ant/jindutiao.ant");

		// frame painter: edges 2 px thick and 8 px long (divisors), corners 4x4; the right and
		// bottom pieces are drawn at x+w / y+h, so they sit at negative offsets
		Ant b = new Ant();
		b.anim("滑动块", fr(b.set(box(p.img(6, 16, GOLD, DARK), 6, 16, 0, 0)), 100));
		String[] prefix = { "边框", "状态框", "内框", "外框" };
		int[] colour = { GOLD, LBLUE, PARCH, BROWN };
		for (int i = 0; i < 4; i++) {
			int c = p.img(4, 4, colour[i], DARK), h = p.img(8, 2, colour[i], 0), v = p.img(2, 8, colour[i], 0);
			String s = prefix[i];
			b.still(s + "左上", box(c, 4, 4, 0, 0));
			b.still(s + "右上", box(c, 4, 4, -4, 0));
			b.still(s + "左下", box(c, 4, 4, 0, -4));
			b.still(s + "右下", box(c, 4, 4, -4, -4));
			b.still(s + "上", box(h, 8, 2, 0, 0));
			b.still(s + "下", box(h, 8, 2, 0, -2));
			b.still(s + "左", box(v, 2, 8, 0, 0));
			b.still(s + "右", box(v, 2, 8, -2, 0));
		}
		int none = b.set();
		for (String mask : new String[] { "淡出", "淡入" })
			b.anim(mask, fr(none, 60), fr(none, 60), fr(none, 60), fr(none, 60));
		int dc = p.img(4, 4, WHITE, 0);
		b.still("对话内框左上", box(dc, 4, 4, 0, 0));
		b.still("对话内框右上", box(dc, 4, 4, -4, 0));
		b.still("对话内框左下", box(dc, 4, 4, 0, -4));
		b.still("对话内框右下", box(dc, 4, 4, -4, -4));
		b.still("顶部装饰", box(p.img(40, 10, GOLD, DARK), 40, 10, 0, 0));
		b.still("底部装饰", box(p.img(40, 10, GOLD, DARK), 40, 10, 0, 0));
		b.save("/ant/biankuang.ant");

		// pause menu (GameMenu); pictures are drawn from their top-left corner
		Ant u = new Ant();
		for (String s : new String[] { "游戏帮助", "保存进度", "音乐开关", "离开游戏" })
			u.pic(s, p, 64, 20, LBLUE, NAVY);
		for (String s : new String[] { "任务", "系统", "状态", "背包", "装备" })
			u.pic("棕框白色" + s, p, 32, 18, BROWN, WHITE);
		for (String s : new String[] { "药品", "装备", "特殊", "饰品" })
			u.pic("黑框白色" + s, p, 32, 16, WHITE, BLACK);
		for (String s : new String[] { "敏捷", "暴击", "闪避", "防御", "攻击", "等级", "命", "气", "魂", "金钱", "经验" })
			u.pic(s, p, 24, 12, PARCH, BROWN);
		for (String d : new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "/" }) {
			u.pic("浅蓝" + d, p, 4, 7, LBLUE, 0);
			u.pic("黑框白色" + d, p, 4, 7, WHITE, 0);
			if (!d.equals("/"))
				u.pic("红色" + d, p, 4, 7, RED, 0);
		}
		u.pic("圆框", p, 24, 24, NAVY, GOLD);
		u.pic("红条", p, 60, 4, RED, 0);
		u.pic("蓝条", p, 60, 4, BLUE, 0);
		u.pic("绿条", p, 60, 4, GREEN, 0);
		u.pic("黄条", p, 60, 4, YELLOW, 0);
		for (String s : new String[] { "武器标识", "衣服标识", "鞋子标识", "饰品标识" })
			u.pic(s, p, 16, 16, GREY, WHITE);
		for (String s : new String[] { "使用", "返回", "购买", "升级", "确定", "取消", "卖出", "丢弃", "装备", "卸下" }) {
			u.pic("黑色" + s, p, 28, 14, GREY, BLACK);
			u.pic("黄色" + s, p, 28, 14, YELLOW, BLACK);
		}
		for (String s : new String[] { "秦沐枫", "司马紫嫣", "司马紫豫" })
			u.pic(s, p, 40, 12, PARCH, BROWN);
		for (String s : new String[] { "左键", "右键", "菜单返回" })
			u.pic(s, p, 24, 16, GOLD, DARK);
		u.pic("箭头左", p, 8, 8, YELLOW, DARK);
		u.pic("下键", p, 8, 8, YELLOW, DARK);
		u.pic("主线", p, 28, 14, LBLUE, NAVY);
		u.pic("支线", p, 28, 14, LBLUE, NAVY);
		u.save("/ant/uimenu.ant");

		p.save("/bin/fight_ui.bin");
	}

	// ------------------------------------------------------------------ main menu (MenuCanvas)

	static void mainMenu() throws IOException {
		Pack p = new Pack();
		Ant a = new Ant();
		int bg = p.img(240, 320, 0xFF402018, GOLD), bar = p.img(120, 24, 0xFF806040, DARK), hi = p.img(128, 28, GOLD, WHITE);
		String[] items = { "初入江湖", "再续前缘", "游戏设置", "帮助说明", "关于我们", "更多游戏", "退隐江湖" };
		// each entry is the whole screen with its row highlighted
		for (int i = 0; i < items.length; i++) {
			int[][] boxes = new int[items.length + 1][];
			boxes[0] = box(bg, 240, 320, 0, 0);
			for (int k = 0; k < items.length; k++)
				boxes[k + 1] = k == i ? box(hi, 128, 28, 56, 98 + k * 28) : box(bar, 120, 24, 60, 100 + k * 28);
			a.anim(items[i], fr(a.set(boxes), 100));
		}
		a.save("/ant/fengmian.ant");
		p.save("/bin/fengmian.bin");
		write("/bin/fm2.png", png(240, 320, 0xFF281810, GOLD));
		write("/mid/cg.mid", midi());
	}

	// ------------------------------------------------------------------ map scene common set

	static void rolePlaying() throws IOException {
		// renwu.bin: 0-3 are decoded on the first load, 37-45 always (37 = the hero's avatar slot)
		Pack r = new Pack();
		int monster = r.add(png(24, 24, PURPLE, BLACK)), chest = r.add(png(24, 16, BROWN, GOLD)),
				chestOpen = r.add(png(24, 16, DARK, GOLD)), marker = r.add(png(4, 4, WHITE, 0)),
				emote = r.add(png(12, 12, WHITE, BLACK));
		while (r.size() < 37)
			r.add(png(8, 8, GREY, 0));
		int hero = r.add(png(16, 24, RED, WHITE));
		int[] avatar = { BLUE, GREEN, YELLOW, PURPLE, PINK, LBLUE, BROWN, GREY };
		for (int c : avatar)
			r.add(png(16, 24, c, WHITE));
		r.save("/bin/renwu.bin");

		// hero: animations by index, 4*posture + facing (up, down, left, right), then take-off
		// 16 up, 17 down, 18 right, 19 left; the white marker shows the facing
		Ant q = new Ant();
		int[][] mark = { { -2, -28 }, { -2, 0 }, { -12, -14 }, { 8, -14 } };
		int[] stand = new int[4], step = new int[4];
		for (int d = 0; d < 4; d++) {
			stand[d] = q.set(box(hero, 16, 24, -8, -24), box(marker, 4, 4, mark[d][0], mark[d][1]));
			step[d] = q.set(box(hero, 16, 24, -8, -26), box(marker, 4, 4, mark[d][0], mark[d][1] - 2));
		}
		for (int d = 0; d < 4; d++)
			q.anim("stand_" + DIRS[d], fr(stand[d], 400).hit());
		for (int d = 0; d < 4; d++)
			q.anim("walk_" + DIRS[d], fr(step[d], 150).hit(), fr(stand[d], 150).hit());
		for (int d = 0; d < 4; d++)
			q.anim("hover_" + DIRS[d], fr(stand[d], 200).off(0, -10).hit(), fr(stand[d], 200).off(0, -12).hit());
		for (int d = 0; d < 4; d++)
			q.anim("fly_" + DIRS[d], fr(step[d], 100).off(0, -10).hit(), fr(stand[d], 100).off(0, -10).hit());
		for (int d : new int[] { 0, 1, 3, 2 })
			q.anim("takeoff_" + DIRS[d], fr(stand[d], 100).hit(), fr(stand[d], 100).off(0, -4).hit(),
					fr(stand[d], 100).off(0, -8).hit());
		q.anim("bajian_left", fr(stand[2], 200).hit(), fr(step[2], 200).hit());
		q.anim("bajian_right", fr(stand[3], 200).hit(), fr(step[3], 200).hit());
		q.save("/ant/qmf.ant");

		Ant g = new Ant();
		int m = g.set(box(monster, 24, 24, -12, -24)), m2 = g.set(box(monster, 24, 24, -12, -26));
		g.anim("guaiwu", fr(m, 200).hit(-10, -8, 20, 8), fr(m2, 200).hit(-10, -8, 20, 8));
		g.save("/ant/guaiwu.ant");

		Ant c = new Ant();
		c.anim("baoxiang", fr(c.set(box(chest, 24, 16, -12, -16)), 500).hit(-12, -12, 24, 12));
		c.anim("xiaoshi", fr(c.set(box(chestOpen, 24, 16, -12, -16)), 500).hit(-12, -12, 24, 12));
		c.save("/ant/baoxiang.ant");

		Ant e = new Ant();
		int em = e.set(box(emote, 12, 12, -6, -12));
		e.anim("惊讶", fr(em, 200), fr(e.set(box(emote, 12, 12, -6, -14)), 200));
		e.anim("疑问", fr(em, 400));
		e.save("/ant/biaoqing.ant");

		// portraits: drawn with their bottom-left corner at the anchor
		Pack pp = new Pack();
		String[] who = { "qmf", "npc_39", "npc_40" };
		int[] face = { LBLUE, GREEN, PINK };
		for (int i = 0; i < 3; i++) {
			int img = pp.add(png(48, 64, face[i], WHITE));
			Ant a = new Ant();
			int s = a.set(box(img, 48, 64, 0, -64));
			a.anim("贴图", fr(s, 100));
			if (i == 0)
				a.anim("normal", fr(s, 100));
			a.save("/ant/portrait_" + who[i] + ".ant");
		}
		pp.save("/bin/portrait.bin");
	}

	// ------------------------------------------------------------------ maps

	static void maps() throws IOException {
		// intro: one 240x320 cell
		Pack pi = new Pack();
		int sky = pi.add(png(240, 320, 0xFF101830, 0xFF304060)), moon = pi.add(png(24, 24, 0xFFF0F0C0, 0));
		pi.save("/bin/piantou.bin");
		Ant ai = new Ant();
		ai.anim("yueliang", fr(ai.set(box(moon, 24, 24, -12, -24)), 1000));
		ai.save("/ant/piantou.ant");
		map("piantou", 1, 1, 240, 320, new short[][] { { (short) sky } }, new Object[][] { { 0, 180, 80, "" } });

		// first map of a new game: tileset and scenery "yewai", 32x32 cells
		Pack py = new Pack();
		int grass = py.add(png(32, 32, 0xFF3C8C3C, 0xFF2E6E2E)), path = py.add(png(32, 32, 0xFFB09060, 0xFF907040)),
				tree = py.add(png(32, 48, 0xFF206020, 0xFF103010)), rock = py.add(png(24, 16, GREY, DARK));
		py.save("/bin/yewai.bin");
		Ant ay = new Ant(); // templates by index: 0 tree, 1 rock
		ay.anim("shu", fr(ay.set(box(tree, 32, 48, -16, -48)), 1000).hit(-10, -8, 20, 8));
		ay.anim("shitou", fr(ay.set(box(rock, 24, 16, -12, -16)), 1000).hit(-12, -10, 24, 10));
		ay.save("/ant/yewai.ant");
		int cols = 10, rows = 12;
		short[][] ground = new short[rows][cols];
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
				ground[y][x] = (short) (y == 0 || x == 0 || y == 6 ? path : grass);
		map("houshan", cols, rows, 32, 32, ground,
				new Object[][] { { 0, 176, 112, "" }, { 0, 272, 288, "" }, { 1, 96, 320, "" } });
	}

	/**
	 * Three layers: 0 ground tiles, 1 walking layer (objects {template, x, y, script}; walls just
	 * outside the map as triggers, clear of the hero's box at the start point 0,0), 2 flying layer.
	 */
	static void map(String name, int cols, int rows, int cw, int ch, short[][] ground, Object[][] objects) throws IOException {
		int w = cols * cw, h = rows * ch;
		int[][] walls = { { -40, -40, w + 80, 32 }, { -40, h, w + 80, 32 }, { -40, -40, 32, h + 80 }, { w, -40, 32, h + 80 } };
		write("/map/" + name + ".map", bytes(o -> {
			o.writeUTF(name);
			o.writeInt(3);
			o.writeInt(cols);
			o.writeInt(rows);
			for (int layer = 0; layer < 3; layer++) {
				o.writeUTF(new String[] { "ground", "objects", "sky" }[layer]);
				o.writeBoolean(layer == 0);
				if (layer == 0)
					for (short[] row : ground)
						for (short t : row)
							o.writeShort(t);
				Object[][] sprites = layer == 1 ? objects : new Object[0][];
				o.writeInt(sprites.length);
				for (Object[] s : sprites) {
					o.writeInt((Integer) s[0]);
					o.writeInt((Integer) s[1]);
					o.writeInt((Integer) s[2]);
					o.writeUTF((String) s[3]);
				}
				o.writeInt(0); // hotspots
				int[][] triggers = layer == 0 ? new int[0][] : walls;
				o.writeInt(triggers.length);
				for (int[] t : triggers) {
					for (int v : t)
						o.writeInt(v);
					o.writeUTF("");
				}
			}
		}));
	}

	// ------------------------------------------------------------------ formats

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	static byte[] bytes(Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		body.write(out);
		out.flush();
		return b.toByteArray();
	}

	static void write(String path, byte[] data) throws IOException {
		Path f = root.resolve(path.substring(1));
		Files.createDirectories(f.getParent());
		Files.write(f, data);
	}

	/** StringTable: int count, then count UTF strings. */
	static void strings(String path, String... lines) throws IOException {
		write(path, bytes(o -> {
			o.writeInt(lines.length);
			for (String s : lines)
				o.writeUTF(s);
		}));
	}

	static void strings(String path, List<String> lines) throws IOException {
		strings(path, lines.toArray(new String[0]));
	}

	/** Standard MIDI file, format 0, one track holding only a 4-beat rest: silent, 2 s long. */
	static byte[] midi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 5,
				(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00 };
	}

	/** w x h RGBA PNG of one colour with a one-pixel outline (outline 0 = none). */
	static byte[] png(int w, int h, int fill, int line) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = line != 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? line : fill;
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
				raw.write(c >>> 24);
			}
		}
		Deflater z = new Deflater(9);
		z.setInput(raw.toByteArray());
		z.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!z.finished())
			packed.write(buf, 0, z.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(png, "IHDR", bytes(o -> {
			o.writeInt(w);
			o.writeInt(h);
			o.write(new byte[] { 8, 6, 0, 0, 0 });
		}));
		chunk(png, "IDAT", packed.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		png.write(bytes(o -> {
			o.writeInt(data.length);
			o.writeBytes(type);
			o.write(data);
			o.writeInt((int) crc.getValue());
		}));
	}

	/** DataPack: int count, then per entry UTF name, int length, bytes (here PNGs). */
	static class Pack {
		final List<byte[]> entries = new ArrayList<>();
		final Map<String, Integer> made = new HashMap<>();

		int add(byte[] data) {
			entries.add(data);
			return entries.size() - 1;
		}

		int size() {
			return entries.size();
		}

		/** Index of a flat picture, made once per size and colours. */
		int img(int w, int h, int fill, int line) throws IOException {
			String key = w + "x" + h + ":" + fill + ":" + line;
			Integer i = made.get(key);
			if (i == null)
				made.put(key, i = add(png(w, h, fill, line)));
			return i;
		}

		void save(String path) throws IOException {
			write(path, bytes(o -> {
				o.writeInt(entries.size());
				for (int i = 0; i < entries.size(); i++) {
					o.writeUTF(i + ".png");
					o.writeInt(entries.get(i).length);
					o.write(entries.get(i));
				}
			}));
		}
	}

	/** A box of an image set: {image, w, h, x, y}; the tile is the image's rectangle 0,0,w,h. */
	static int[] box(int img, int w, int h, int x, int y) {
		return new int[] { img, w, h, x, y };
	}

	static F fr(int set, long delay) {
		return new F(set, delay);
	}

	/** One frame: image set, offset, delay, script, hit boxes (no hurt boxes). */
	static class F {
		final int set;
		final long delay;
		int ox, oy;
		String script = "";
		final List<int[]> hits = new ArrayList<>();

		F(int set, long delay) {
			this.set = set;
			this.delay = delay;
		}

		F off(int x, int y) {
			ox = x;
			oy = y;
			return this;
		}

		F run(String s) {
			script = s;
			return this;
		}

		F hit(int x, int y, int w, int h) {
			hits.add(new int[] { x, y, w, h });
			return this;
		}

		/** the foot box of a walking figure */
		F hit() {
			return hit(-6, -6, 12, 6);
		}
	}

	/** AnimationData: tile table, image sets, animations. */
	static class Ant {
		final List<int[]> tiles = new ArrayList<>();
		final Map<String, Integer> tileIndex = new HashMap<>();
		final List<int[][]> sets = new ArrayList<>();
		final List<Object[]> anims = new ArrayList<>();

		/** An image set of boxes {image, w, h, x, y}, transform 0; returns its index. */
		int set(int[]... boxes) {
			int[][] s = new int[boxes.length][];
			for (int i = 0; i < boxes.length; i++) {
				int[] b = boxes[i];
				String key = b[0] + ":" + b[1] + ":" + b[2];
				Integer t = tileIndex.get(key);
				if (t == null) {
					tiles.add(new int[] { b[0], 0, 0, b[1], b[2] });
					tileIndex.put(key, t = tiles.size() - 1);
				}
				s[i] = new int[] { t, b[3], b[4] };
			}
			sets.add(s);
			return sets.size() - 1;
		}

		Ant anim(String tag, F... frames) {
			return anim(tag, "", frames);
		}

		Ant anim(String tag, String label, F... frames) {
			anims.add(new Object[] { tag, label, frames });
			return this;
		}

		/** one picture, one frame */
		void still(String tag, int[] box) {
			anim(tag, fr(set(box), 100));
		}

		/** a flat picture from pack p, drawn from its top-left corner */
		void pic(String tag, Pack p, int w, int h, int fill, int line) throws IOException {
			still(tag, box(p.img(w, h, fill, line), w, h, 0, 0));
		}

		void save(String path) throws IOException {
			write(path, bytes(o -> {
				o.writeInt(tiles.size());
				for (int[] t : tiles)
					for (int v : t)
						o.writeInt(v);
				o.writeInt(sets.size());
				for (int[][] s : sets) {
					o.writeInt(s.length);
					for (int[] b : s) {
						o.writeInt(b[0]);
						o.writeInt(b[1]);
						o.writeInt(b[2]);
						o.writeByte(0);
					}
				}
				o.writeInt(anims.size());
				for (Object[] a : anims) {
					o.writeUTF((String) a[0]);
					o.writeUTF((String) a[1]);
					F[] frames = (F[]) a[2];
					o.writeInt(frames.length);
					for (F f : frames) {
						o.writeInt(f.set);
						o.writeInt(f.ox);
						o.writeInt(f.oy);
						o.writeLong(f.delay);
						o.writeUTF(f.script);
						o.writeInt(f.hits.size());
						for (int[] h : f.hits) {
							for (int v : h)
								o.writeInt(v);
							o.writeUTF("");
						}
						o.writeInt(0); // hurt boxes
					}
				}
			}));
		}
	}
}
