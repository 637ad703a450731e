/*
 * Loads game-wide settings once into public static fields, restores saved title records and fee
 * flags from device record stores, and offers small parsers for script text. loadConfig reads a
 * key/value config resource and several string tables, then opens the three TWOF_TITLE record
 * stores and finally calls loadFeeSymbols. Fee flags live as variables inside an ExpressionParser;
 * addFee and removeFee change one variable and then rewrite the whole set to the TWOF_FEE_SYMBOL
 * store, and hasFee reads it back. loadConfig must run before any fee method, because feeSymbols
 * is only created there. The frame and progress-bar painters are built lazily on first request
 * from one shared image pack.
 */
package cn.com.cyrotor.twof.system;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.AnimationData;
import unnamed.ConfigTable;
import unnamed.DataPack;
import unnamed.ExpressionParser;
import unnamed.GameCanvas;
import unnamed.ScoreRecord;
import unnamed.StringTable;
import unnamed.StringUtil;

/**
 * Holds only static state; the public constructor creates an instance with nothing of its own.
 */
public final class Share
{
  public static int           dialogBackgroundColor;
  public static int           dialogLineSpacing;
  public static int           dialogScrollSpeed;
  public static int           systemBoxBackgroundColor;

  public static int           systemBoxMinVerticalMargin;
  public static int           systemBoxMaxVerticalMargin;
  public static int           systemBoxMinHorizontalMargin;
  public static int           systemBoxMaxHorizontalMargin;

  public static int           screenBorderColor;
  public static int           marginStep;

  public static int           cameraFollowSpeed;
  public static int           stepOffset;

  public static int           npcCount;

  public static int           npcMinMoveDistance;
  public static int           npcMaxMoveDistance;

  public static int           npcMinStandTime;
  public static int           npcMaxStandTime;

  public static int           squirrelFleeSpeed;
  public static int           doubleClickKey;

  public static String[]      taskStrings;
  public static String[][]    subQuestTexts;
  public static String[][]    itemConfigs;
  public static String[]      feeTexts;
  public static String[]      scriptNames;

  public static String[]      feeWeapons;

  public static String[]      casinoReward1;
  public static String[]      casinoReward2;

  public static String[]      casinoReward3;

  public static String[]      feeMenuTexts;
  public static int           attackInterval;
  public static int           npcAnts[];
  public static int           npcConfigs[];
  public static int           npcTalks[];
  public static String        lotteryText;
  public static String        battleHelpText;
  public static String        systemBoxX;
  public static String        systemBoxY;
  public static String        heroOneBattleX;
  public static String        heroOneBattleY;
  public static String        heroTwoBattleX;
  public static String        heroTwoBattleY;
  public static String        heroThreeBattleX;
  public static String        heroThreeBattleY;
  public static String        enemyOneBattleX;
  public static String        enemyOneBattleY;
  public static String        enemyTwoBattleX;
  public static String        enemyTwoBattleY;
  public static String        enemyThreeBattleX;
  public static String        enemyThreeBattleY;

  public static int           walkSpeed;
  public static int           flySpeed;
  public static int           twistDelay;
  public static int           enemyType;

  public static int           enemySpawnTime;
  public static int           enemyMoveSpeed;
  public static int           enemyChaseDistance;
  public static String[]      shopItemNames;
  public static int           treasureBoxX;
  public static int           treasureBoxY;
  public static int           treasureBoxW;
  public static int           treasureBoxH;
  public static int           casinoEntryCost;
  public static String        loadingTips[];
  public static String        aboutText;
  public static String        helpText;

  public static int           sideQuestCount;
  /**
   * The next four fields stay null until getFrameSprite or getProgressBar first runs.
   */
  private static FramePainter frameSprite;
  private static ScrollRoller progressBar;
  private static ExpressionParser feeSymbols;
  private static Image        progressImages[];
  private static Image        frameImages[];
  /**
   * Three slots, one per record store TWOF_TITLE0 to TWOF_TITLE2; a slot is null when its store
   * holds no record.
   */
  public static final ScoreRecord titleRecords[]      = new ScoreRecord[3];
  /**
   * Returned by the parsers below when there is nothing to split, so their callers get a
   * zero-length array and never null.
   */
  private static final String emptyStringArray[]      = new String[0];

  public Share()
  {
  }

  /**
   * Each numeric key goes through Integer.parseInt, so a missing or non-numeric value throws
   * NumberFormatException and leaves every later field unset. Order matters: sideQuestCount must
   * be read before subQuestTexts is sized further down.
   */
  public static void loadConfig()
  {
    ConfigTable config = new ConfigTable("/str/config_game.str");
    doubleClickKey = Integer.parseInt(config.get("双击按键"));
    twistDelay = Integer.parseInt(config.get("扭曲延迟"));
    cameraFollowSpeed = Integer.parseInt(config.get("镜头跟随速度"));
    screenBorderColor = Integer.parseInt(config.get("屏幕黑边颜色"));
    marginStep = Integer.parseInt(config.get("屏幕黑边渐变速度"));
    // parsed but not kept
    Integer.parseInt(config.get("面板背景色"));
    Integer.parseInt(config.get("面板边框色"));
    Integer.parseInt(config.get("容器背景色"));
    systemBoxMinVerticalMargin = Integer.parseInt(config.get("系统框最小上下边距"));
    systemBoxMaxVerticalMargin = Integer.parseInt(config.get("系统框最大上下边距"));
    systemBoxMinHorizontalMargin = Integer.parseInt(config.get("系统框最小左右边距"));
    systemBoxMaxHorizontalMargin = Integer.parseInt(config.get("系统框最大左右边距"));
    systemBoxBackgroundColor = Integer.parseInt(config.get("系统框背景色"));
    dialogBackgroundColor = Integer.parseInt(config.get("对话框背景色"));
    dialogLineSpacing = Integer.parseInt(config.get("对话框文字行间距"));
    dialogScrollSpeed = Integer.parseInt(config.get("对话框文字滚动速度"));
    walkSpeed = Integer.parseInt(config.get("主角走路速度"));
    flySpeed = Integer.parseInt(config.get("主角跑步速度"));
    Integer.parseInt(config.get("主角推重物移动速度"));
    Integer.parseInt(config.get("主角举东西移动速度"));
    stepOffset = Integer.parseInt(config.get("主角自动绕路距离"));
    Integer.parseInt(config.get("主角扔出的石头飞行速度"));
    npcCount = Integer.parseInt(config.get("NPC数量"));
    npcMinMoveDistance = Integer.parseInt(config.get("NPC最小移动距离"));
    npcMaxMoveDistance = Integer.parseInt(config.get("NPC最大移动距离"));
    npcMinStandTime = Integer.parseInt(config.get("NPC最短站立时间"));
    npcMaxStandTime = Integer.parseInt(config.get("NPC最长站立时间"));
    Integer.parseInt(config.get("小鸟飞行速度"));
    squirrelFleeSpeed = Integer.parseInt(config.get("松鼠逃跑速度"));
    Integer.parseInt(config.get("松鼠出现概率"));
    Integer.parseInt(config.get("战地摄像机最大角度"));
    Integer.parseInt(config.get("战地摄像机仰角修正系数"));
    Integer.parseInt(config.get("战地摄像机最大移动速度"));
    enemyType = Integer.parseInt(config.get("敌人种类"));
    Integer.parseInt(config.get("被攻击方生命残影消逝速度"));
    Integer.parseInt(config.get("生命值最大显示位数"));
    Integer.parseInt(config.get("战斗数值水平最大速度"));
    Integer.parseInt(config.get("战斗数值垂直速度"));
    Integer.parseInt(config.get("战斗数值垂直加速度"));
    Integer.parseInt(config.get("伤害数值间距"));
    Integer.parseInt(config.get("爆击数值间距"));
    Integer.parseInt(config.get("恢复数值间距"));
    Integer.parseInt(config.get("技能图标间距"));
    sideQuestCount = Integer.parseInt(config.get("支线任务数量"));
    Integer.parseInt(config.get("技能列队长度"));
    // The value is fetched and thrown away; nothing here keeps it.
    config.get("砸石头掉落矿石");
    lotteryText = config.get("抽奖");

    // Battle and box coordinates are kept as raw strings and are not converted to numbers here.
    systemBoxX = config.get("系统框X坐标");

    systemBoxY = config.get("系统框Y坐标");

    heroOneBattleX = config.get("主角一战斗X坐标");

    heroOneBattleY = config.get("主角一战斗Y坐标");

    heroTwoBattleX = config.get("主角二战斗X坐标");

    heroTwoBattleY = config.get("主角二战斗Y坐标");

    heroThreeBattleX = config.get("主角三战斗X坐标");

    heroThreeBattleY = config.get("主角三战斗Y坐标");

    enemyOneBattleX = config.get("敌一战斗X坐标");

    enemyOneBattleY = config.get("敌一战斗Y坐标");

    enemyTwoBattleX = config.get("敌二战斗X坐标");

    enemyTwoBattleY = config.get("敌二战斗Y坐标");

    enemyThreeBattleX = config.get("敌三战斗X坐标");

    enemyThreeBattleY = config.get("敌三战斗Y坐标");

    // These lookups are read and discarded, just like the unused numeric keys above.
    config.get("按键提示X坐标");

    config.get("按键提示Y坐标");

    config.get("主角战斗属性框X坐标");

    config.get("主角战斗属性框Y坐标");

    config.get("敌一战斗属性框X坐标");

    config.get("敌一战斗属性框Y坐标");

    config.get("敌二战斗属性框X坐标");

    config.get("敌二战斗属性框Y坐标");

    config.get("左战斗属性框X坐标");

    config.get("左战斗属性框Y坐标");

    config.get("右战斗属性框X坐标");

    config.get("右战斗属性框Y坐标");

    config.get("被攻击方生命槽X坐标");

    config.get("被攻击方生命槽Y坐标");

    config.get("技能图标X坐标");

    config.get("技能图标Y坐标");

    helpText = config.get("帮助");
    aboutText = config.get("关于");
    attackInterval = Integer.parseInt(config.get("攻击间隔"));
    battleHelpText = config.get("战斗说明");

    String feeWeaponsText;
    // Splitting on commas, so "a,b" becomes a two-element array; the text local is not used again.
    feeWeapons = StringUtil.split(feeWeaponsText = config.get("计费点购买的武器"), ",");
    casinoReward1 = StringUtil.split(config.get("赌博得到物品1"), ",");
    casinoReward2 = StringUtil.split(config.get("赌博得到物品2"), ",");
    casinoReward3 = StringUtil.split(config.get("赌博得到物品3"), ",");
    String npcAntsText;
    String npcAnts[];
    // The int array is sized from the number of comma-separated items and each item is parsed, so
    // "3,5,7" gives {3, 5, 7}; a non-numeric item throws.
    Share.npcAnts = new int[(npcAnts = StringUtil.split(npcAntsText = config.get("NPC的ant"), ",")).length];
    for (int i = 0; i < npcAnts.length; i++)
    {
      Share.npcAnts[i] = Integer.parseInt(npcAnts[i]);
    }
    String npcConfigsText;
    String npcConfigs[];
    Share.npcConfigs = new int[(npcConfigs = StringUtil.split(npcConfigsText = config.get("NPC的config"), ",")).length];
    for (int i = 0; i < npcConfigs.length; i++)
    {
      Share.npcConfigs[i] = Integer.parseInt(npcConfigs[i]);
    }
    String npcTalksText;
    String npcTalks[];
    Share.npcTalks = new int[(npcTalks = StringUtil.split(npcTalksText = config.get("NPC的talk"), ",")).length];
    for (int i = 0; i < npcTalks.length; i++)
    {
      Share.npcTalks[i] = Integer.parseInt(npcTalks[i]);
    }

    enemySpawnTime = Integer.parseInt(config.get("敌人出现的时间"));
    enemyMoveSpeed = Integer.parseInt(config.get("敌人移动的速度"));
    enemyChaseDistance = Integer.parseInt(config.get("敌人追击距离"));
    casinoEntryCost = Integer.parseInt(config.get("进入赌场消耗的钱"));

    String shopItemsText;
    shopItemNames = StringUtil.split(shopItemsText = config.get("商品"), ",");
    treasureBoxX = Integer.parseInt(config.get("宝箱x"));
    treasureBoxY = Integer.parseInt(config.get("宝箱y"));
    treasureBoxW = Integer.parseInt(config.get("宝箱w"));
    treasureBoxH = Integer.parseInt(config.get("宝箱h"));

    // Each StringTable.load result is stored as-is, one string per entry of the resource.
    loadingTips = StringTable.load("/str/tips_in_loading.str");
    int i;
    feeTexts = StringTable.load("/str/fee.str");
    scriptNames=StringTable.load("/str/GotoFee.str");
    feeMenuTexts = StringTable.load("/str/fee_menu.str");
    taskStrings = StringTable.load("/str/zhuxianrenwu.str");
    String subQuest[] = StringTable.load("/str/zhixianrenwu.str");
    // The table has sideQuestCount rows, so the sub-quest resource must hold at least that many
    // entries or subQuest[i] throws; each row is split on "|".
    subQuestTexts = new String[sideQuestCount][];
    for (i = 0; i < subQuestTexts.length; i++)
    {
      subQuestTexts[i] = StringUtil.split(subQuest[i], "|");
    }
    StringTable table = new StringTable("/str/config_item.str");
    // One row per entry of the item table, each split into fields on "|".
    itemConfigs = new String[table.size()][];
    for (i = 0; i < itemConfigs.length; i++)
    {
      itemConfigs[i] = StringUtil.split(table.get(i), "|");
    }
    for (i = 0; i < titleRecords.length; i++)
    {
      RecordStore rs = null;
      DataInputStream in = null;
      try
      {
        // Store names are built as TWOF_TITLE plus the slot index, and the store is created if it
        // does not exist yet.
        rs = RecordStore.openRecordStore(new StringBuffer("TWOF_TITLE").append(i).toString(), true);
        if (rs.getNumRecords() != 0)
        {
          // Record 1 is laid out as an int count, that many ints, one long and three UTF strings,
          // read in exactly that order.
          byte value[] = rs.getRecord(1);
          in = StringUtil.openStream(value, 0, value.length);
          int money[] = new int[in.readInt()];
          for (int j = 0; j < money.length; j++)
          {
            money[j] = in.readInt();
          }
          titleRecords[i] = new ScoreRecord(i, money, in.readLong(), in.readUTF(), in.readUTF(), in.readUTF());
        } else
        {
          titleRecords[i] = null;
        }
      } catch (Exception e)
      {
        // A failure is reported and the loop moves on to the next slot, which keeps whatever it
        // held before.
        GameCanvas.getInstance().reportError(e, "Share.initRecord()");
      } finally
      {
        if (in != null)
        {
          try
          {
            in.close();
          } catch (IOException ex)
          {
            ex.printStackTrace();
          }
        }
        if (rs != null)
        {
          try
          {
            rs.closeRecordStore();
          } catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }
      }
    }
    // Runs last, creating feeSymbols so the fee methods can be used.
    loadFeeSymbols();
  }

  /**
   * Passes straight through to Graphics.drawString with the given anchor.
   */
  public static void drawText(Graphics g, String text, int x, int y, int anchor)
  {
    g.drawString(text, x, y, anchor);
  }

  public static FramePainter getFrameSprite()
  {
    // Once frameImages is non-null this block never runs again, so the result is fixed after the
    // first call, even when it is null.
    if (frameSprite == null && frameSprite == null && frameImages == null)
    {
     // The whole pack is decoded, but an image is only created for indexes the animation data
     // reports; other slots stay null. The painter is rebuilt at each matching index, so the one
     // kept is from the last match and sees the full image array.
     byte datas[][] = DataPack.loadAll("/bin/fight_ui.bin");
     frameImages = new Image[datas.length];
     for (int j = 0; j < frameImages.length; j++)
       {
          if (AnimationData.load("/ant/biankuang.ant").hasIndex(j))
          {
           frameImages[j] = Image.createImage(datas[j], 0,
                 datas[j].length);
           frameSprite = new FramePainter(frameImages, AnimationData.load("/ant/biankuang.ant"));
          }
        }
    }
    return frameSprite;
  }

  public static ScrollRoller getProgressBar()
  {
    // Same lazy pattern as getFrameSprite, using its own image array and animation resource but
    // the same image pack.
    if (progressBar == null && progressBar == null && progressImages == null)
    {
     byte datas[][] = DataPack.loadAll("/bin/fight_ui.bin");
     progressImages = new Image[datas.length];
     for (int j = 0; j < progressImages.length; j++)
       {
          if (AnimationData.load("/ant/jindutiao.ant").hasIndex(j))
          {
           progressImages[j] = Image.createImage(datas[j], 0,
                 datas[j].length);
           progressBar = new ScrollRoller(progressImages, AnimationData.load("/ant/jindutiao.ant"));
          }
        }
    }
    return progressBar;
  }

  /**
   * Maps a direction word to a bit value: up 1, down 2, left 4, right 8, and "keep" to -1. Any
   * other word throws IllegalArgumentException, and a null argument throws NullPointerException.
   */
  public static int parseDirection(String s)
  {
    if (s.equals("up"))
    {
      return 1;
    }
    if (s.equals("down"))
    {
      return 2;
    }
    if (s.equals("left"))
    {
      return 4;
    }
    if (s.equals("right"))
    {
      return 8;
    }
    if (s.equals("keep"))
    {
      return -1;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Lists in script text are separated by semicolons.
   */
  public static String[] splitList(String listString)
  {
    return StringUtil.split(listString, ";");
  }

  /**
   * Returns the text between the first "." and the first "(", so "npc.walk(1,2)" gives "walk".
   * With no "." indexOf returns -1 and the start is 0, so "walk(1)" gives "walk"; with no "("
   * substring throws.
   */
  public static String extractName(String functionCallNoParentheses)
  {
    return functionCallNoParentheses.substring(
          functionCallNoParentheses.indexOf(".") + 1,
          functionCallNoParentheses.indexOf("("));
  }

  /**
   * Takes the text between the first "(" and the first ")" and splits it on commas, so
   * "move(3,up)" gives {"3", "up"}; blank or empty parentheses give the shared empty array.
   */
  public static String[] parseParams(String functionCall)
  {
    String params = functionCall.substring(functionCall.indexOf("(") + 1,
          functionCall.indexOf(")"));
    if (params.trim().length() > 0)
    {
      return StringUtil.split(params, ",");
    }
    return emptyStringArray;
  }

  /**
   * Same extraction as parseParams, but the arguments are separated by "|" instead of commas.
   */
  public static String[] conditionArgumentsOf(String functionCall)
  {
    String params = functionCall.substring(functionCall.indexOf("(") + 1,
          functionCall.indexOf(")"));
    if (params.trim().length() > 0)
    {
      return StringUtil.split(params, "|");
    }
    return emptyStringArray;
  }

  /**
   * Returns the comma-separated items between the first "[" and the first "]"; without "[" the
   * result is empty. When "[" is present but "]" is not, end is -1 and substring throws.
   */
  public static String[] conditionsOf(String script)
  {
    int start = script.indexOf("[");
    if (start == -1)
    {
      return emptyStringArray;
    }
    int end = script.indexOf("]");
    String part = script.substring(start + 1, end);
    if (part.trim().length() > 0)
    {
      return StringUtil.split(part, ",");
    }
    return emptyStringArray;
  }

  // Parses "{a,b,c,d,dir},{...}" into rows of four ints plus a direction code
  public static int[][] parseRegions(String s)
  {
    // Input that is null or not wrapped in braces returns null without parsing.
    if (s != null && s.startsWith("{") && s.endsWith("}"))
    {
      // Strips the outer braces and splits on "},{", so "{0,0,16,16,up}" gives one row, which
      // becomes {0, 0, 16, 16, 1}.
      String[] rows = StringUtil.split(s.substring(1, s.length() - 1), "},{");
      int[][] nums = new int[rows.length][];
      try
      {
        for (int i = 0; i < nums.length; i++)
        {
          String[] part = StringUtil.split(rows[i], ",");
          // Each row needs at least five fields; extra fields are ignored.
          nums[i] = new int[5];
          nums[i][0] = Integer.parseInt(part[0]);
          nums[i][1] = Integer.parseInt(part[1]);
          nums[i][2] = Integer.parseInt(part[2]);
          nums[i][3] = Integer.parseInt(part[3]);
          nums[i][4] = parseDirection(part[4]);
        }
        return nums;
      } catch (Exception e)
      {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  /**
   * Null entries are skipped; the result is true as soon as one entry reports the index.
   */
  public static boolean anyMatches(AnimationData[] anis, int aniid)
  {
    for (int i = 0; i < anis.length; i++)
    {
      if (anis[i] != null && anis[i].hasIndex(aniid))
      {
        return true;
      }
    }
    return false;
  }

  public static void addFee(int fee)
  {
    // Assigns through the parser, so addFee(3) evaluates "fee3=1", and then the whole symbol set
    // is written back to storage.
    feeSymbols.evaluate(new StringBuffer("fee").append(Integer.toString(fee)).append("=1").toString());
    saveFeeSymbols();
  }

  public static void removeFee(int fee)
  {
    // Sets the flag to 0 instead of removing the variable, so it is still saved and reloaded.
    feeSymbols.evaluate(new StringBuffer("fee").append(Integer.toString(fee)).append("=0").toString());
    saveFeeSymbols();
  }

  public static boolean hasFee(int fee)
  {
    // Only a value of exactly 1 counts as set; 0 or any other value returns false.
    long val = feeSymbols.evaluate(new StringBuffer().append("fee").append(Integer.toString(fee)).toString());
    if (val == 1)
    {
      return true;
    }
    return false;
  }

  private static void loadFeeSymbols()
  {
    // A fresh parser replaces the old one, so only the stored values survive a reload.
    feeSymbols = new ExpressionParser();
    RecordStore rs = null;
    DataInputStream dis = null;
    try
    {
      rs = RecordStore.openRecordStore("TWOF_FEE_SYMBOL", true);
      if (rs.getNumRecords() > 0)
      {
        byte array[] = rs.getRecord(1);
        dis = StringUtil.openStream(array, 0, array.length);
        // The record holds an int count and then a UTF name and a long value per entry; each pair
        // is replayed as an assignment such as "fee3=1".
        for (int i = 0, count = dis.readInt(); i < count; i++)
        {
          feeSymbols.evaluate(new StringBuffer().append(dis.readUTF()).append("=").append(dis.readLong()).toString());
        }
      }
    } catch (Exception e)
    {
      // A read error leaves the assignments already made in place and the rest missing.
      GameCanvas.getInstance().reportError(e, "Share.initFeeSymbol()");
    } finally
    {
      if (dis != null)
      {
        try
        {
          dis.close();
        } catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      if (rs != null)
      {
        try
        {
          rs.closeRecordStore();
        } catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  private static void saveFeeSymbols()
  {
    RecordStore rs = null;
    ByteArrayOutputStream bos = null;
    DataOutputStream dos = null;
    try
    {
      rs = RecordStore.openRecordStore("TWOF_FEE_SYMBOL", true);
      bos = new ByteArrayOutputStream();
      dos = new DataOutputStream(bos);
      // Writes the same layout loadFeeSymbols reads: the count, then each name with its current
      // value taken by evaluating that name.
      String[] names = feeSymbols.getVariableNames();
      dos.writeInt(names.length);
      for (int i = 0; i < names.length; i++)
      {
        dos.writeUTF(names[i]);
        dos.writeLong(feeSymbols.evaluate(names[i]));
      }
      byte array[] = bos.toByteArray();
      // The first save adds record 1; later saves overwrite it, so the store only ever holds that
      // record.
      if (rs.getNumRecords() == 0)
      {
        rs.addRecord(array, 0, array.length);
      } else
      {
        rs.setRecord(1, array, 0, array.length);
      }
    } catch (Throwable e)
    {
      GameCanvas.getInstance().reportError(e, "Share.saveFeeSymbol()");
    } finally
    {
      // The data stream is closed first, then the byte buffer, then the store, each in its own try
      // so one failure does not skip the rest.
      if (dos != null)
      {
        try
        {
          dos.close();
        } catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      if (bos != null)
      {
        try
        {
          bos.close();
        } catch (IOException ex)
        {
          ex.printStackTrace();
        }
      }
      if (rs != null)
      {
        try
        {
          rs.closeRecordStore();
        } catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

 
}
