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
 * ConfigTable, DataPack, AnimationData, GameMap) read them.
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
	static final int NPC_COUNT = 9;

	public static void main(String[] args) throws IOException {
		root = Paths.get(args.length > 0 ? args[0] : "src/main/resources");
		tables();
		splash();
		userInterface();
		mainMenu();
		rolePlaying();
		firstMap();
		casino();
		credits();
		ending();
		feeSeller();
		merchant();
		companion();
		fight();
		maps();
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
				"战地摄像机仰角修正系数", 1, "战地摄像机最大移动速度", 8, "敌人种类", 2,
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
						+ "在野外会遇到敌人，战斗中选择攻击、技能或物品，打败敌人可以获得经验和银两。"
						// longer than one page, so that held up/down scrolls it
						+ "战斗中每个角色的行动条走满时轮到他行动，左右键转动指令轮，确定键选择。"
						+ "技能消耗气值，气值不足时无法使用。物品可以恢复命值和气值。"
						+ "商店可以用银两购买药品，魂可以召唤强大的魂技。逃跑不一定成功，有些战斗不能逃跑。"
						+ "胜利后获得银两、经验和物品，经验足够时升级，升级后能力提高并学会新的技能。"
						+ "宝箱碰到即可打开，里面的物品放入背包。赌场里可以押大小，赢了得到奖品。"
						+ "菜单中的保存进度可以把游戏存到三个存档之一，主菜单的再续前缘可以读取存档。"
						+ "游戏设置里可以调节音乐音量，调到最低为静音。"
						+ "说明文字较长时，按住上下键可以滚动查看。在帮助和设置页面按右软键返回主菜单。"
						+ "主菜单用左右键选择，确定键或左软键进入。退隐江湖会先询问是否退出。",
				"关于", "本游戏为占位资源版本，所有图片、音乐和文字都是自动生成的示例内容。"
						+ "图片只是纯色方块，音乐是无声的乐曲，用来检验游戏程序能否正常运行。",
				"攻击间隔", 100,
				"战斗说明", "上下键选择指令，确定键执行。行动条走满时轮到该角色行动。",
				"计费点购买的武器", "青锋剑", "赌博得到物品1", "金疮药", "赌博得到物品2", "回气丹",
				"赌博得到物品3", "玉佩", "NPC的ant", seq(NPC_COUNT), "NPC的config", seq(NPC_COUNT),
				"NPC的talk", seq(NPC_COUNT), "敌人出现的时间", 5000, "敌人移动的速度", 2,
				"敌人追击距离", 40, "进入赌场消耗的钱", 100, "商品", "金疮药,回气丹",
				"宝箱x", -24, "宝箱y", -8, "宝箱w", 48, "宝箱h", 32);
		strings("/str/config_game.str", c);

		strings("/str/tips_in_loading.str", "提示：连按两次方向键可以跑步。", "提示：记得经常保存进度。",
				"提示：左软键打开菜单，可以更换装备。");
		strings("/str/zhuxianrenwu.str", "序章：醒来后离开后山。", "第一章：寻找下山的路。",
				"第二章：前往村庄打听消息。");
		strings("/str/zhixianrenwu.str", "采药|替村里的大夫采集三株草药。");
		// item: code|category|level|slot|price|use script|equip script|ms|description|wearer (5 all; a consumable's fight target: 1 one, 5 all)|upgrade
		// (the forge lists equipment of upgrade level 0-4 and makes "X+n" of "X"; -1: not forged)
		List<String> items = new ArrayList<>(java.util.Arrays.asList(
				"金疮药|药品|1|无|20|user.addHP(50);item.remove()||0|恢复50点命值。|1|0",
				"回气丹|药品|1|无|20|user.addEN(30);item.remove()||0|恢复30点气值。|1|0",
				"木剑|装备类|1|武器|50||item.setAtkAdj(5)|0|普通的木剑，攻击加5。|5|-1",
				"铁剑|装备类|1|武器|100||item.setAtkAdj(12)|0|铁打的长剑，攻击加12。|5|0",
				"布衣|装备类|1|护甲|50||item.setDefAdj(3)|0|粗布衣服，防御加3。|5|-1",
				"草鞋|装备类|1|鞋|30||item.setAgileAdj(1)|0|草编的鞋子，敏捷加1。|5|-1",
				"皮甲|装备类|1|护甲|80||item.setDefAdj(8)|0|牛皮甲，防御加8。|5|-1",
				"布靴|装备类|1|鞋|60||item.setAgileAdj(3)|0|结实的布靴，闪避加3。|5|-1",
				"护身符|饰品类|1|无|120||item.setCrtAdj(3)|0|开过光的护身符，暴击加3。|5|-1",
				"玉佩|饰品类|1|无|80||item.setCrtAdj(1)|0|一块玉佩，暴击加1。|5|-1",
				"青锋剑|装备类|5|武器|500||item.setAtkAdj(20)|0|锋利的宝剑，攻击加20。|5|-1",
				"玄铁碎片|特殊类|1|无|10|||0|锻造用的材料，五块可以把武器升一级。|5|0"));
		for (int n = 1; n <= 5; n++)
			items.add("铁剑+" + n + "|装备类|1|武器|" + (100 + 50 * n) + "||item.setAtkAdj(" + (12 + 3 * n) + ")|0|锻造过的铁剑，攻击加" + (12 + 3 * n) + "。|5|" + n);
		strings("/str/config_item.str", items);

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
		member("/str/config_qmf.str", "秦沐枫", "剑招", 8, 0, new String[] { "魂技一", "魂技二" }, "攻击偏移", 0, "防御偏移", 0,
				"战斗数值起点水平偏移", 0, "战斗数值起点垂直偏移", -40, "升级所需经验", "lv*100", "命值", "100+lv*20", "气值", "50+lv*10",
				"魂", "10+lv*2", "攻击", "10+lv*3", "防御", "5+lv*2", "暴击率", "5", "闪避值", "5", "敏捷", "10+lv",
				"被攻击的位置x", -10, "被攻击的位置y", -20, "初始等级", 1, "初始武器", "木剑",
				"初始衣服", "布衣", "初始鞋子", "草鞋", "初始饰品", "玉佩");
	}

	/**
	 * A party member's config (PartyMember.loadConfig): 名字, the stats, then n skills 技能1..n named skill+i
	 * (ids id+i, learnt at level 2i-1) and the two soul skills 魂1, 魂2 (ids id+101, id+102).
	 */
	static void member(String path, String name, String skill, int n, int id, String[] souls, Object... stats) throws IOException {
		List<String> q = new ArrayList<>();
		kv(q, "名字", name);
		kv(q, stats);
		// skill: name|id|type|formula|cost|range|power|target|status|ms|icon|learn level
		for (int i = 1; i <= n; i++)
			kv(q, "技能" + i, skill + i + "|" + (id + i) + "|伤害|atk*" + (i + 1) + "|" + (5 * i) + "|0|" + (10 * i)
					+ "|单体|2|0|" + skill + i + "|" + (2 * i - 1));
		kv(q, "魂1", souls[0] + "|" + (id + 101) + "|伤害|atk*3|10|0|30|全体|2|0|" + souls[0] + "|1",
				"魂2", souls[1] + "|" + (id + 102) + "|伤害|atk*4|20|0|40|单体|2|0|" + souls[1] + "|1");
		strings(path, q);
	}

	static String fee(int id, String what, String success) {
		return "系统$开启" + what + "为付费服务，需支付信息费2元（不含通信费），是否购买？$" + id + "$"
				+ (success.isEmpty() ? "" : success + ";") + "system.showInfoHeight(购买成功,1500,0)$system.showInfoHeight(购买未完成,1500,0)";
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
		for (int i = 0; i < 4; i++)
			b.border(prefix[i], prefix[i], p, colour[i]);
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
		// renwu.bin: 0-3 are decoded on the first load, 37-45 always (37 = the hero's avatar slot), 46 (NPC slot 8) by npc_8.ant
		Pack r = new Pack();
		int monster = r.add(png(24, 24, PURPLE, BLACK)), chest = r.add(png(24, 16, BROWN, GOLD)),
				chestOpen = r.add(png(24, 16, DARK, GOLD)), marker = r.add(png(4, 4, WHITE, 0)),
				emote = r.add(png(12, 12, WHITE, BLACK));
		while (r.size() < 37)
			r.add(png(8, 8, GREY, 0));
		int hero = r.add(png(16, 24, RED, WHITE));
		int[] avatar = { BLUE, GREEN, YELLOW, PURPLE, PINK, LBLUE, BROWN, GREY, 0xFF60E060 };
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
		// no hit box: a chaser catches the hero within 10 px, which two bodies that block each other never reach
		// when he walks into it from the side (it pushed him on, off the map)
		g.anim("guaiwu", fr(m, 200), fr(m2, 200));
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

	// ------------------------------------------------------------------ people and chests (NPC slots)

	/**
	 * houshan's walking-layer objects {template, x, y, script} (template 0 tree, 1 rock of yewai.ant);
	 * people and chests are rows whose script turns them into an NPC slot or a chest (rpg.md §2.4).
	 * Methods called from main before maps() add their rows here. houshan is 16x16 cells of 32 px.
	 */
	static final List<Object[]> houshan = new ArrayList<>();
	/** houshan's hotspots and extra walls {x, y, w, h, script}: layer-1 hotspots and triggers */
	static final List<Object[]> houshanHotspots = new ArrayList<>(), houshanWalls = new ArrayList<>();
	/** renwu.bin slot of the white facing marker (slots 0-3 are always decoded) */
	static final int MARKER = 3;
	// Where each slot stands on houshan (plan): 0 villager walks 128..224,176 · 1 merchant 64,224 ·
	// 2 fighter 416,96 · 3 casino keeper 224,416 · 4 elder 416,416 · 5 fee seller 96,448 ·
	// chests 6 at 352,224 and 7 at 448,256 · 8 companion 256,64 · the exit to shandong at the bottom-right corner.

	/**
	 * NPC slot n (0..8, NPC的ant/config/talk = n): /ant/npc_<n>.ant with stand_/walk_ each way (body =
	 * renwu.bin 38+n, an always-decoded 16x24 slot), /str/config_npc_<n>.str (对话区域 on all four
	 * sides, 对话肖像, 左右移动, 上下移动), /str/talk_npc_<n>.str with the entries `cond,cond#script`,
	 * and with a portrait /ant/portrait_npc_<n>.ant (tags 贴图, normal). Then put it on houshan at x,y
	 * with `element.addToNpc(n);npc.setDirection(down)` followed by `place` (more npc.* statements).
	 */
	static void npc(int n, boolean portrait, boolean wanders, int x, int y, String place, String... talk) throws IOException {
		Ant a = new Ant();
		int[] mark = { -2, -28, -2, 0, -12, -14, 8, -14 };
		for (int d = 0; d < 4; d++) {
			int s = a.set(box(38 + n, 16, 24, -8, -24), box(MARKER, 4, 4, mark[2 * d], mark[2 * d + 1]));
			int w = a.set(box(38 + n, 16, 24, -8, -26), box(MARKER, 4, 4, mark[2 * d], mark[2 * d + 1] - 2));
			a.anim("stand_" + DIRS[d], fr(s, 400).hit());
			a.anim("walk_" + DIRS[d], fr(w, 150).hit(), fr(s, 150).hit());
		}
		a.save("/ant/npc_" + n + ".ant");
		// talk when the hero's feet are beside it and he faces it (regions relative to its feet)
		strings("/str/config_npc_" + n + ".str", "对话区域={-16,-36,32,30,down},{-16,6,32,30,up},{-44,-14,32,28,right},{12,-14,32,28,left}",
				"对话肖像=" + (portrait ? "有" : "无"), "左右移动=" + (wanders ? "是" : "否"), "上下移动=" + (wanders ? "是" : "否"));
		strings("/str/talk_npc_" + n + ".str", talk);
		if (portrait) {
			Ant f = new Ant();
			int s = f.set(box(1 + n % 2, 48, 64, 0, -64)); // portrait.bin faces of npc_39 / npc_40
			f.anim("贴图", fr(s, 100));
			f.anim("normal", fr(s, 100));
			f.save("/ant/portrait_npc_" + n + ".ant");
		}
		houshan.add(new Object[] { 1, x, y, "element.addToNpc(" + n + ");npc.setDirection(down)" + (place.isEmpty() ? "" : ";" + place) });
	}

	/** a chest at x,y on houshan that uses npcStates[k] (6 or 7) and holds the items (config_item codes) */
	static void chest(int k, int x, int y, String... items) {
		StringBuilder s = new StringBuilder("element.changeToChest(" + k + ")");
		for (String i : items)
			s.append(";chest.addItems(").append(i).append(")");
		houshan.add(new Object[] { 1, x, y, s.toString() });
	}

	/** The villager (slot 0), the two chests, the way into the cave and a wall */
	static void firstMap() throws IOException {
		npc(0, true, true, 128, 176, "npc.setVelocity(1);npc.addNode(128,176);npc.addNode(224,176)",
				"!eventMarked(1)#dialogBox.showdialogBox(true,0,贴图,村民：后山的路不好走。\\n往右下角走有个山洞。\\n洞里很黑，\\n从左上角就能出来。\\n路边的宝箱可以打开。);game.markEvent(1)",
				"eventMarked(1)#dialogBox.showdialogBox(true,0,贴图,村民：又见面了。山洞就在右下角。)");
		chest(6, 352, 224, "金疮药", "回气丹", "玄铁碎片", "玄铁碎片", "玄铁碎片", "玄铁碎片", "玄铁碎片");
		chest(7, 448, 256, "草鞋");
		houshanHotspots.add(new Object[] { 480, 480, 32, 32, "world.change(shandong,yewai,yewai,48,48,down)" });
		houshanWalls.add(new Object[] { 288, 160, 96, 16, "" });
	}

	/** The merchant (slot 1); the first talk gives 200 gold, the side quest and task 1, later talks trade: buy, sell and forge */
	static void merchant() throws IOException {
		npc(1, true, false, 64, 224, "",
				"!eventMarked(50)#dialogBox.showdialogBox(true,1,贴图,商人：初次见面，这二百两银子你先拿着。\\n村里的大夫正缺草药。);"
						+ "player.addGold(200);game.markEvent(50);game.setTaskId(1);game.setExtensionId(0,1)",
				"eventMarked(50)#system.trade(1,金疮药|回气丹|铁剑|皮甲|布靴|护身符|青锋剑)");
	}

	/** 司马紫嫣's skills and soul skills: the names in config_ziyan.str and her animations in fight_ziyan.ant */
	static final String[] ZIYAN_SKILLS = { "琴音1", "琴音2", "琴音3", "琴音4", "琴音5", "琴音6", "琴魂一", "琴魂二" };

	/**
	 * The companion 司马紫嫣 (NPC slot 8, 256,64) joins the party at her first talk,
	 * knowing her first skill; her config has six skills, as PartyMember.loadConfig gives her
	 */
	static void companion() throws IOException {
		member("/str/config_ziyan.str", "司马紫嫣", "琴音", 6, 10, new String[] { "琴魂一", "琴魂二" }, "攻击偏移", 0, "防御偏移", 0,
				"战斗数值起点水平偏移", 0, "战斗数值起点垂直偏移", -40, "升级所需经验", "lv*100", "命值", "80+lv*15", "气值", "60+lv*12",
				"魂", "10+lv*2", "攻击", "8+lv*3", "防御", "4+lv*2", "暴击率", "5", "闪避值", "5", "敏捷", "12+lv",
				"被攻击的位置x", -10, "被攻击的位置y", -20, "初始等级", 1, "初始武器", "木剑",
				"初始衣服", "布衣", "初始鞋子", "草鞋", "初始饰品", "玉佩");
		npc(8, true, false, 256, 64, "",
				"!eventMarked(3)#dialogBox.showdialogBox(true,8,贴图,司马紫嫣：山路不好走，\\n我和你一起走吧。);"
						+ "game.addPlayData(config_ziyan);game.addPlaySkill(司马紫嫣,0);game.markEvent(3)",
				"eventMarked(3)#dialogBox.showdialogBox(true,8,贴图,司马紫嫣：我们走吧。)");
	}

	/**
	 * The fee seller (slot 5) offers, turn about, flying (fee 4) behind the fee page
	 * `system.showFee` and double training (fee 0) straight away with `system.fee`; the billing
	 * answer runs the offer's result script from fee.str
	 */
	static void feeSeller() throws IOException {
		npc(5, false, false, 96, 448, "",
				"!eventMarked(51)#world.setFlyPlayer(true);game.markEvent(51);system.showFee(4,腾云驾雾：支付信息费2元（不含通信费）即可学会飞行，在后山按*键起飞或降落。左软键购买，右软键取消。)",
				"eventMarked(51)#game.unmarkEvent(51);system.fee(0)");
	}

	// ------------------------------------------------------------------ casino, credits, ending

	/**
	 * The casino keeper (slot 3, lets in whoever can pay the fee and a first stake) and gamble.ant on
	 * gamble.bin. GambleScene draws each animation at a fixed screen point (the hand at 140,0, the
	 * bowl and dice at 100,130, 押大 65,130, 押小 140,130, 押 110,130, arrows 116,144 / 116,165,
	 * 现有银两 65,300, 赌 90,40, 赌博 bottom-right); the hand, the dice and the result play once a
	 * round, so they are short.
	 */
	static void casino() throws IOException {
		npc(3, false, false, 224, 416, "", "goldIsGreaterThan(109)#game.gamble()",
				"goldIsLesserThan(110)#system.showInfo(赌坊：进场一百两银子，带够了钱再来。,1500)");
		Pack p = new Pack();
		Ant a = new Ant();
		int cup = p.img(40, 30, BROWN, DARK), hand = p.img(30, 20, PINK, DARK);
		a.anim("摇骰子", fr(a.set(box(cup, 40, 30, 4, -4)), 120), fr(a.set(box(cup, 40, 30, -4, -4)), 120), fr(a.set(box(cup, 40, 30, 0, 0)), 120));
		a.anim("手", fr(a.set(box(hand, 30, 20, -10, 40)), 150), fr(a.set(box(hand, 30, 20, -25, 80)), 150), fr(a.set(box(hand, 30, 20, -35, 110)), 150));
		int small = a.set(box(p.img(40, 24, BLUE, WHITE), 40, 24, 0, 0)), big = a.set(box(p.img(40, 24, RED, WHITE), 40, 24, 0, 0));
		a.anim("小动画", fr(small, 200), fr(a.set(box(p.img(40, 24, BLUE, WHITE), 40, 24, 0, -4)), 200));
		a.anim("大动画", fr(big, 200), fr(a.set(box(p.img(40, 24, RED, WHITE), 40, 24, 0, -4)), 200));
		a.still("押小", box(p.img(31, 31, BLUE, WHITE), 31, 31, 2, 2));
		a.still("押大", box(p.img(31, 31, RED, WHITE), 31, 31, 2, 2));
		a.still("赌", box(p.img(60, 40, GOLD, DARK), 60, 40, 0, 0));
		a.still("空碗", box(cup, 40, 30, 0, 0));
		a.still("下箭头", box(p.img(8, 6, YELLOW, DARK), 8, 6, 0, 0));
		a.still("上箭头", box(p.img(8, 6, YELLOW, DARK), 8, 6, 0, 0));
		a.still("现有银两", box(p.img(50, 14, PARCH, BROWN), 50, 14, 0, 0));
		a.still("押", box(p.img(20, 12, PARCH, BROWN), 20, 12, 0, 0));
		a.still("本轮赢得", box(p.img(60, 14, GREEN, WHITE), 60, 14, 0, 0));
		a.still("本轮输掉", box(p.img(60, 14, GREY, WHITE), 60, 14, 0, 0));
		a.still("赌博", box(p.img(30, 30, GOLD, RED), 30, 30, 0, -30));
		a.save("/ant/gamble.ant");
		p.save("/bin/gamble.bin");
	}

	/**
	 * The elder (slot 4, his talk ends the game) and the credits on cg.bin: words.ant (image sets
	 * 0-2 are the three lines typed in, "words" shows them together), scene_0..3.ant (scene<i>, one
	 * pass ends the scene) and developers.ant (one animation per scene); labels are the clip
	 * "x,y,w,h" from the screen centre. Music /mid/cg.mid (mainMenu).
	 */
	static void credits() throws IOException {
		npc(4, false, false, 416, 416, "", "#game.end()");
		Pack p = new Pack();
		Ant w = new Ant();
		int line = p.img(48, 16, PARCH, GOLD);
		int[][] lines = { box(line, 48, 16, -24, -40), box(line, 48, 16, -24, -16), box(line, 48, 16, -24, 8) };
		for (int[] l : lines)
			w.set(l);
		w.anim("words", "-120,-160,240,320", fr(w.set(lines), 1000));
		w.save("/ant/words.ant");
		int[] sky = { NAVY, 0xFF204020, 0xFF402020, 0xFF303030 }, who = { RED, GREEN, BLUE, YELLOW };
		Ant d = new Ant();
		for (int i = 0; i < 4; i++) {
			Ant s = new Ant();
			int bg = p.img(160, 120, sky[i], GOLD);
			s.anim("scene" + i, "-80,-60,160,120", fr(s.set(box(bg, 160, 120, -80, -60)), 500),
					fr(s.set(box(bg, 160, 120, -80, -60), box(p.img(24, 24, WHITE, 0), 24, 24, -12, -12)), 500));
			s.save("/ant/scene_" + i + ".ant");
			int man = p.img(24, 32, who[i], WHITE);
			d.anim("developer" + i, "-80,-60,160,120", fr(d.set(box(man, 24, 32, -40, -16)), 300), fr(d.set(box(man, 24, 32, 16, -16)), 300));
		}
		d.save("/ant/developers.ant");
		p.save("/bin/cg.bin");
	}

	/**
	 * Ending words on end_words.bin: image sets 0-5 are the first group (one 16x16 glyph each, one
	 * row), 6-15 the second (two rows of five); "0" is the scroll picture faded between them.
	 */
	static void ending() throws IOException {
		Pack p = new Pack();
		Ant a = new Ant();
		int glyph = p.img(16, 16, PARCH, BROWN);
		for (int i = 0; i < 6; i++)
			a.set(box(glyph, 16, 16, -48 + 16 * i, -8));
		for (int i = 0; i < 10; i++)
			a.set(box(glyph, 16, 16, -40 + 16 * (i % 5), i < 5 ? -24 : 8));
		a.anim("0", "-80,-40,160,80", fr(a.set(box(p.img(160, 80, PARCH, BROWN), 160, 80, -80, -40)), 1000));
		a.save("/ant/end_words.ant");
		p.save("/bin/end_words.bin");
	}

	// ------------------------------------------------------------------ fight (FightCanvas)

	/**
	 * The battle. fighter.bin holds the fighters, enemies and effects; the frame scripts of
	 * their animations deal the blows (target.beattack(), target.killHit(), rpg/fight notes). Enemy 0
	 * is a bandit (the slot-2 fighter's fight and the random encounters), enemy 1 the chief who roams
	 * houshan as the chaser: too strong for a new hero, and no fleeing from him. The command wheel
	 * (攻 技 物 商 魂 逃) shows each command as a colour: red, blue, green, yellow, purple, grey.
	 */
	static void fight() throws IOException {
		Pack f = new Pack();
		String[] skills = { "剑招1", "剑招2", "剑招3", "剑招4", "剑招5", "剑招6", "剑招7", "剑招8", "魂技一", "魂技二" };
		fighter(f, "/ant/fight_qmf.ant", 24, 32, RED, WHITE, -28, skills); // the hero stands right and strikes leftwards
		fighter(f, "/ant/fight_enemy_0.ant", 28, 28, PURPLE, BLACK, 16, "attack2", "attack3");
		fighter(f, "/ant/fight_enemy_1.ant", 36, 44, DARK, RED, 20, "attack2", "attack3");
		fighter(f, "/ant/fight_ziyan.ant", 22, 30, GREEN, WHITE, -26, ZIYAN_SKILLS); // the companion, above the hero
		Ant m = new Ant(); // effects (killMagic/setMagic) and the status auras, drawn at the fighter's feet
		String[] fx = { "喷血", "剑气", "毒雾", "雷光", "中毒", "麻痹", "诅咒", "惊吓" };
		int[] fxColour = { RED, LBLUE, GREEN, YELLOW, GREEN, YELLOW, PURPLE, GREY };
		for (int i = 0; i < fx.length; i++) {
			int c = fxColour[i] & 0x80FFFFFF;
			if (i == 0)
				m.anim(fx[i], fr(m.set(box(f.img(10, 10, RED, 0), 10, 10, -5, -5)), 120), fr(m.set(box(f.img(14, 14, RED, 0), 14, 14, -7, -7)), 120));
			else if (i < 4)
				m.anim(fx[i], fr(m.set(box(f.img(32, 40, c, 0), 32, 40, -16, -40)), 150), fr(m.set(box(f.img(40, 48, c, 0), 40, 48, -20, -44)), 150));
			else
				m.anim(fx[i], fr(m.set(box(f.img(28, 6, fxColour[i], BLACK), 28, 6, -14, -44)), 300), fr(m.set(box(f.img(28, 6, fxColour[i], WHITE), 28, 6, -14, -46)), 300));
		}
		m.save("/ant/magic.ant");
		f.save("/bin/fighter.bin");

		Pack b = new Pack(); // back-drop 0: sky over a field
		Ant back = new Ant();
		back.anim("back", fr(back.set(box(b.img(240, 160, 0xFF6080B0, 0), 240, 160, 0, 0), box(b.img(240, 160, 0xFF507838, 0), 240, 160, 0, 160)), 1000));
		back.save("/ant/fightback_0.ant");
		b.save("/bin/fightback.bin");

		List<String> e = new ArrayList<>();
		kv(e, "名字", "山贼", "命值", "10+lv*5", "攻击", "12+lv*2", "暴击率", 5, "闪避值", 0, "敏捷", 8,
				"战斗数值起点水平偏移", 0, "战斗数值起点垂直偏移", 0, "被攻击的位置x", 0, "被攻击的位置y", -16, "技能攻击概率", 30,
				// skill: name|id|type|formula|cost|range|power|target|status (1 poison, 3 paralysis)|ms|icon|level
				"技能1", "毒镖|1|伤害|atk+5|0|0|0|单体|1|6000|毒镖|1", "技能2", "迷烟|2|伤害|atk|0|0|0|全体|3|3000|迷烟|1",
				"掉落金币", 30, "掉落经验", 150, "物品掉落几率", 100, "掉落物品", "金疮药，回气丹，玄铁碎片");
		strings("/str/enemy_0.str", e);
		e.clear();
		kv(e, "名字", "山大王", "命值", 300, "攻击", 200, "暴击率", 0, "闪避值", 0, "敏捷", 6, "战斗数值起点水平偏移", 0,
				"战斗数值起点垂直偏移", 0, "被攻击的位置x", 0, "被攻击的位置y", -20, "技能攻击概率", 0, "掉落金币", 500,
				"掉落经验", 1000, "物品掉落几率", 0, "掉落物品", "金疮药");
		strings("/str/enemy_1.str", e);
		write("/mid/zhandou.mid", midi());

		// the HUD (BattleHud) on fight_ui.bin, appended after the frame painter's pictures
		Pack p = fightUi;
		Ant u = new Ant();
		String[] wheel = { "gong", "ji", "wu", "shang", "hun", "tao" };
		int[] colour = { RED, BLUE, GREEN, YELLOW, PURPLE, GREY };
		for (int k = 0; k < 6; k++) { // drawn from the screen centre, above the fighters
			int here = colour[k], next = colour[(k + 1) % 6], last = colour[(k + 5) % 6];
			int idle = u.set(box(p.img(60, 40, here, WHITE), 60, 40, 20, -52), box(p.img(16, 16, last, WHITE), 16, 16, 0, -40),
					box(p.img(16, 16, next, WHITE), 16, 16, 84, -40));
			// _left turns on to the next command (right key), _right back to the last (left key)
			u.anim(wheel[k] + "_left", fr(idle, 80), fr(u.set(box(p.img(40, 28, here, WHITE), 40, 28, 8, -46), box(p.img(40, 28, next, WHITE), 40, 28, 52, -46)), 80),
					fr(u.set(box(p.img(16, 16, here, WHITE), 16, 16, 0, -40), box(p.img(60, 40, next, WHITE), 60, 40, 20, -52)), 80));
			u.anim(wheel[k] + "_right", fr(idle, 80), fr(u.set(box(p.img(40, 28, last, WHITE), 40, 28, 8, -46), box(p.img(40, 28, here, WHITE), 40, 28, 52, -46)), 80),
					fr(u.set(box(p.img(60, 40, last, WHITE), 60, 40, 20, -52), box(p.img(16, 16, here, WHITE), 16, 16, 84, -40)), 80));
		}
		String[] names = { "秦沐枫", "司马紫嫣", "司马紫豫" };
		int[] face = { RED, GREEN, PINK };
		for (int i = 0; i < 3; i++) {
			u.pic("zhuangtai" + (i + 1), p, 224, 40, NAVY, GOLD);
			u.pic("renwu" + (i + 1), p, 12, 12, face[i], WHITE);
			u.pic(names[i], p, 24, 28, face[i], WHITE);
		}
		u.pic("faguangyuan", p, 12, 12, PURPLE, WHITE);
		u.anim("faguangyuandonghua", fr(u.set(box(p.img(12, 12, PURPLE, WHITE), 12, 12, 0, 0)), 150), fr(u.set(box(p.img(12, 12, WHITE, PURPLE), 12, 12, 0, 0)), 150));
		u.anim("zhixiangbiao", fr(u.set(box(p.img(8, 8, YELLOW, DARK), 8, 8, -4, -8)), 150), fr(u.set(box(p.img(8, 8, YELLOW, DARK), 8, 8, -4, -11)), 150));
		u.pic("guaiwuxuetiao", p, 28, 6, 0, GOLD);
		u.still("shijiantiao", box(p.img(206, 4, GOLD, 0), 206, 4, 0, 24)); // the time bar, between the party's icons (y 25) and the enemies' (y 55)
		for (int d = 0; d < 10; d++) {
			u.pic("" + d, p, 6, 8, GREEN, WHITE); // heal
			u.pic("0" + d, p, 8, 10, YELLOW, RED); // critical
			u.pic("小红" + d, p, 6, 8, RED, WHITE); // damage
			u.pic("白色" + d, p, 4, 7, WHITE, 0);
		}
		u.pic("白色/", p, 4, 7, GREY, 0);
		for (String s : new String[] { "箭头上", "箭头下", "小箭头" })
			u.anim(s, fr(u.set(box(p.img(10, 6, YELLOW, DARK), 10, 6, 0, 0)), 200), fr(u.set(box(p.img(10, 6, YELLOW, DARK), 10, 6, 0, s.equals("箭头上") ? -2 : 2)), 200));
		u.border("外框", "外边框", p, GOLD);
		u.border("内框", "内框", p, PARCH);
		u.pic("底座", p, 240, 36, DARK, GOLD);
		u.pic("装饰1", p, 60, 14, BROWN, GOLD);
		u.pic("命", p, 12, 10, RED, WHITE);
		u.pic("气", p, 12, 10, BLUE, WHITE);
		u.pic("魂", p, 12, 10, GREEN, WHITE);
		u.pic("空心框", p, 28, 6, 0, WHITE);
		u.pic("红条", p, 26, 4, RED, 0);
		u.pic("蓝条", p, 26, 4, BLUE, 0);
		u.pic("绿条", p, 26, 4, GREEN, 0);
		u.pic("购买", p, 24, 14, GREEN, WHITE);
		u.pic("取消", p, 24, 14, RED, WHITE);
		u.pic("闪避", p, 20, 10, LBLUE, WHITE);
		String[] status = { "中毒", "诅咒", "麻痹", "惊吓" };
		int[] statusColour = { GREEN, PURPLE, YELLOW, GREY };
		for (int i = 0; i < 4; i++)
			u.pic(status[i], p, 10, 10, statusColour[i], BLACK);
		u.save("/ant/fight_ui.ant");
		p.save("/bin/fight_ui.bin");

		// on houshan: the fighter (slot 2) fights at a word; the chief patrols the middle of the hill
		// and catches the hero within 敌人追击距离; the grass below him holds random encounters
		npc(2, false, false, 416, 96, "", "#game.fightWith(0,-1,-1,0,zhandou,100,1)");
		houshan.add(new Object[] { 1, 336, 296, "element.changeToEnemyer();enemyer.addInitialRegion(320,288,32,16);"
				+ "enemyer.setenemyer(1,-1,-1,0,zhandou,0,1)" });
		houshanHotspots.add(new Object[] { 304, 368, 64, 32, "game.fightWith(0,0|-1,-1,0,zhandou,50,1)[encounter()]" });
		// the hero's first steps from his start (0,0) teach him his first skill (剑招1, skill 0), once, before any fight
		houshanHotspots.add(new Object[] { -16, -16, 48, 48, "game.addPlaySkill(秦沐枫,0)[!eventMarked(2)];game.markEvent(2)" });
	}

	/**
	 * A fighter's library: stand, attack1 (its second frame strikes), 被攻击, dead, 疗伤 and one
	 * animation per skill name (its second frame deals the skill); a w x h body standing on its feet.
	 */
	static void fighter(Pack f, String path, int w, int h, int colour, int line, int weaponX, String... skills) throws IOException {
		Ant a = new Ant();
		int body = f.img(w, h, colour, line), aura = f.img(w + 8, 6, 0x8080C0FF, 0), heal = f.img(w + 8, 6, 0x8030C030, 0);
		int stand = a.set(box(body, w, h, -w / 2, -h)), hit = a.set(box(f.img(w, h, PINK, line), w, h, -w / 2, -h)),
				strike = a.set(box(body, w, h, -w / 2, -h), box(f.img(20, 6, WHITE, 0), 20, 6, weaponX - 10, -h / 2)),
				glow = a.set(box(body, w, h, -w / 2, -h), box(aura, w + 8, 6, -w / 2 - 4, -h - 8)),
				cure = a.set(box(body, w, h, -w / 2, -h), box(heal, w + 8, 6, -w / 2 - 4, -h - 8));
		a.anim("stand", fr(stand, 300), fr(a.set(box(body, w, h, -w / 2, -h - 1)), 300));
		a.anim("attack1", fr(stand, 100), fr(strike, 150).run("target.beattack();target.setMagic(喷血)"), fr(strike, 200));
		a.anim("被攻击", fr(hit, 100).off(3, 0), fr(hit, 100).off(-3, 0), fr(hit, 100));
		a.anim("dead", fr(a.set(box(f.img(w + 8, 12, colour, line), w + 8, 12, -w / 2 - 4, -12)), 400));
		a.anim("疗伤", fr(cure, 150), fr(stand, 150), fr(cure, 150));
		for (int i = 0; i < skills.length; i++)
			a.anim(skills[i], fr(glow, 150), fr(glow, 150).run("target.killMagic(" + (skills[i].equals("attack2") ? "毒雾" : i % 2 == 0 ? "剑气" : "雷光")
					+ ");target.killHit()"), fr(stand, 300));
		a.save(path);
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
		int cols = 16, rows = 16;
		short[][] ground = new short[rows][cols];
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < cols; x++)
				ground[y][x] = (short) (y == 0 || x == 0 || y == 6 || x == 15 ? path : grass);
		houshan.addAll(0, java.util.Arrays.asList(new Object[][] { { 0, 176, 112, "" }, { 0, 272, 288, "" }, { 1, 96, 320, "" } }));
		map("houshan", cols, rows, 32, 32, ground, houshan.toArray(new Object[0][]), houshanHotspots.toArray(new Object[0][]),
				houshanWalls.toArray(new Object[0][]));

		// the cave behind the hill: 8x8 cells, its exit top-left brings him back beside houshan's
		short[][] cave = new short[8][8];
		for (short[] row : cave)
			java.util.Arrays.fill(row, (short) path);
		map("shandong", 8, 8, 32, 32, cave, new Object[][] { { 1, 160, 160, "" } },
				new Object[][] { { 0, 0, 24, 24, "world.change(houshan,yewai,yewai,448,448,up)" } },
				new Object[][] { { 96, 96, 32, 16, "" } });
	}

	/**
	 * Three layers: 0 ground tiles, 1 walking layer (objects {template, x, y, script}; walls just
	 * outside the map as triggers, clear of the hero's box at the start point 0,0), 2 flying layer.
	 */
	static void map(String name, int cols, int rows, int cw, int ch, short[][] ground, Object[][] objects) throws IOException {
		map(name, cols, rows, cw, ch, ground, objects, new Object[0][], new Object[0][]);
	}

	/** the same with layer-1 hotspots and extra walls {x, y, w, h, script} */
	static void map(String name, int cols, int rows, int cw, int ch, short[][] ground, Object[][] objects, Object[][] hotspots,
			Object[][] extra) throws IOException {
		int w = cols * cw, h = rows * ch;
		List<Object[]> walls = new ArrayList<>();
		for (int[] b : new int[][] { { -40, -40, w + 80, 32 }, { -40, h, w + 80, 32 }, { -40, -40, 32, h + 80 }, { w, -40, 32, h + 80 } })
			walls.add(new Object[] { b[0], b[1], b[2], b[3], "" });
		walls.addAll(java.util.Arrays.asList(extra));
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
				for (Object[][] list : new Object[][][] { layer == 1 ? hotspots : new Object[0][],
						layer == 0 ? new Object[0][] : layer == 1 ? walls.toArray(new Object[0][]) : walls.subList(0, 4).toArray(new Object[0][]) }) {
					o.writeInt(list.length); // hotspots, then triggers (walls)
					for (Object[] t : list) {
						for (int i = 0; i < 4; i++)
							o.writeInt((Integer) t[i]);
						o.writeUTF((String) t[4]);
					}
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

		/** a frame's eight pieces from pack p: corners 4x4, edges 2 px thick and 8 px long, the right and bottom ones at negative offsets; the sides may have a name of their own */
		void border(String corner, String side, Pack p, int colour) throws IOException {
			int c = p.img(4, 4, colour, DARK), h = p.img(8, 2, colour, 0), v = p.img(2, 8, colour, 0);
			still(corner + "左上", box(c, 4, 4, 0, 0));
			still(corner + "右上", box(c, 4, 4, -4, 0));
			still(corner + "左下", box(c, 4, 4, 0, -4));
			still(corner + "右下", box(c, 4, 4, -4, -4));
			still(corner + "上", box(h, 8, 2, 0, 0));
			still(corner + "下", box(h, 8, 2, 0, -2));
			still(side + "左", box(v, 2, 8, 0, 0));
			still(side + "右", box(v, 2, 8, -2, 0));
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
