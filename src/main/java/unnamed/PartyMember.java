/*
 * Holds one party member's stats, equipment, skills and four status flags, loaded from a config
 * text. Most stats are kept as formula strings and recomputed by an ExpressionParser: setLevel
 * passes lv to the parser, then loadStats evaluates every formula into the max values, so
 * loadConfig must set the formulas before they are evaluated. Current life, qi and soul are
 * clamped to between 0 and their maxima. levelUp raises the level, refills them and adds skills
 * whose level requirement is met. The getTotal methods add the bonuses of the four equipped items.
 */
package unnamed;

import java.util.Vector;

public final class PartyMember {
    public String name;
    private int level;
    /**
     * This and the following stat strings are formulas evaluated by parser, not plain numbers.
     */
    public String expRequired;
    public String life;
    public String qi;
    public String soul;
    public String attackText;
    public String defense;
    public String critRate;
    public String dodge;
    public String agility;
    private Item weapon;
    private Item clothes;
    private Item shoes;
    private Item accessory;
    private ItemBag bag;
    /**
     * Sized in loadConfig by the member's name; learnedSkills holds references into this array.
     */
    public SkillInfo[] skills;
    /**
     * Two skills loaded in loadConfig and always added to skillList.
     */
    public SkillInfo[] extraSkills;
    /**
     * -1 until set from outside.
     */
    public int firstTalent;
    public int secondTalent;
    public int thirdTalent;
    private int exp;
    private int currentQi;
    private int currentSoul;
    private int expToNext;
    private int maxQi;
    private int maxLife;
    private int attack;
    private int maxAgility;
    private int maxSoul;
    private int maxDefense;
    private int maxCrit;
    private int maxDodge;
    private int currentLife;
    public int attackOffset;
    public int defenseOffset;
    public int startOffsetY;
    public int startOffsetX;
    public int facing;
    private ExpressionParser parser;
    /**
     * Skills usable now; may hold duplicates, since adding never checks.
     */
    public Vector learnedSkills;
    public Vector skillList;
    private boolean paralysisCured;
    private boolean curseCured;
    private boolean poisonCured;
    private boolean shockCured;
    /**
     * Name of the last skill gained by the most recent levelUp, or null.
     */
    private String title;
    public int hitX;
    public int hitY;
    public int itemValue;
    private int attributePoints;

    public PartyMember(final RolePlayingCanvas canvas) {
        this.parser = new ExpressionParser();
        this.bag = new ItemBag();
        this.extraSkills = new SkillInfo[2];
        this.learnedSkills = new Vector<Object>();
        this.skillList = new Vector<Object>();
        this.firstTalent = -1;
        this.secondTalent = -1;
        this.thirdTalent = -1;
    }

    public final void setFacing(final int facing) {
        this.facing = facing;
    }

    public final void setParalysisCured(final boolean paralysisCured) {
        this.paralysisCured = paralysisCured;
    }

    public final boolean isParalysisCured() {
        return this.paralysisCured;
    }

    public final void setCurseCured(final boolean curseCured) {
        this.curseCured = curseCured;
    }

    public final boolean isCurseCured() {
        return this.curseCured;
    }

    public final void setPoisonCured(final boolean poisonCured) {
        this.poisonCured = poisonCured;
    }

    public final boolean isPoisonCured() {
        return this.poisonCured;
    }

    public final void setShockCured(final boolean shockCured) {
        this.shockCured = shockCured;
    }

    public final boolean isShockCured() {
        return this.shockCured;
    }

    /**
     * Order matters: the formula strings are read before setLevel, which evaluates them, and
     * equipment comes after the level. Attack is then evaluated once more and passed to the parser
     * as atk. Skills are parsed next, and life, soul and qi are filled to the maxima loadStats
     * set. A missing or non-numeric numeric key makes Integer.parseInt throw.
     */
    public final void loadConfig(final String s, final ScriptHandler inventory) throws java.io.IOException {
        final ConfigTable configTable = new ConfigTable(s);
        this.name = configTable.get("名字");
        this.attackOffset = Integer.parseInt(configTable.get("攻击偏移"));
        this.defenseOffset = Integer.parseInt(configTable.get("防御偏移"));
        this.startOffsetX = Integer.parseInt(configTable.get("战斗数值起点水平偏移"));
        this.startOffsetY = Integer.parseInt(configTable.get("战斗数值起点垂直偏移"));
        this.expRequired = configTable.get("升级所需经验");
        this.life = configTable.get("命值");
        this.qi = configTable.get("气值");
        this.soul = configTable.get("魂");
        this.attackText = configTable.get("攻击");
        this.defense = configTable.get("防御");
        this.critRate = configTable.get("暴击率");
        this.dodge = configTable.get("闪避值");
        this.agility = configTable.get("敏捷");
        this.hitX = Integer.parseInt(configTable.get("被攻击的位置x"));
        this.hitY = Integer.parseInt(configTable.get("被攻击的位置y"));
        this.setLevel(Integer.parseInt(configTable.get("初始等级")));
        this.equipWeapon(new Item(configTable.get("初始武器")), inventory);
        this.equipClothes(new Item(configTable.get("初始衣服")), inventory);
        this.equipShoes(new Item(configTable.get("初始鞋子")), inventory);
        this.equipAccessory(new Item(configTable.get("初始饰品")), inventory);
        this.attack = (int) this.parser.evaluate(this.attackText);
        this.parser.evaluate("atk=" + this.attack);
        // The skill count depends on which of three names the member has: 8, 6 or 8.
        if (this.name.equals("秦沐枫")) {
            this.skills = new SkillInfo[8];
        } else if (this.name.equals("司马紫嫣")) {
            this.skills = new SkillInfo[6];
        } else if (this.name.equals("司马紫豫")) {
            this.skills = new SkillInfo[8];
        }
        for (int i = 0; i < this.skills.length; ++i) {
            // Each entry needs at least 12 '|'-separated fields; fields 1, 4, 5, 6, 8 and 9 must
            // parse as integers.
            final String[] split = GameUtil.split(configTable.get("技能" + (i + 1)), "|");
            this.skills[i] = new SkillInfo(split[0], Integer.parseInt(split[1]), split[2], split[3], Integer.parseInt(split[4]), Integer.parseInt(split[5]), Integer.parseInt(split[6]), split[7], Integer.parseInt(split[8]), Integer.parseInt(split[9]), split[10], split[11]);
        }
        for (int j = 0; j < this.extraSkills.length; ++j) {
            final String[] split = GameUtil.split(configTable.get("魂" + (j + 1)), "|");
            this.extraSkills[j] = new SkillInfo(split[0], Integer.parseInt(split[1]), split[2], split[3], Integer.parseInt(split[4]), Integer.parseInt(split[5]), Integer.parseInt(split[6]), split[7], Integer.parseInt(split[8]), Integer.parseInt(split[9]), split[10], split[11]);
            this.skillList.addElement(this.extraSkills[j]);
        }
        this.setCurrentLife(this.maxLife);
        this.setCurrentSoul(this.maxSoul);
        this.setCurrentQi(this.maxQi);
    }

    /**
     * n must not be negative; values at or past the array length are ignored. Adding the same
     * skill twice stores it twice.
     */
    public final void learnSkill(final int n) {
        if (n < this.skills.length) {
            this.learnedSkills.addElement(this.skills[n]);
        }
    }

    /**
     * Vector.removeElement drops only the first occurrence, so a skill learned twice stays learned
     * once.
     */
    public final void forgetSkill(final int n) {
        if (n < this.skills.length) {
            this.learnedSkills.removeElement(this.skills[n]);
        }
    }

    /**
     * Indexes the learned list, not skills, and returns null past its end.
     */
    public final SkillInfo skillAt(final int n) {
        if (n < this.learnedSkills.size()) {
            return (SkillInfo) this.learnedSkills.elementAt(n);
        }
        return null;
    }

    /**
     * Adds every skill with that name, with no check for ones already learned.
     */
    public final void learnSkillByName(final String s) {
        for (int i = 0; i < this.skills.length; ++i) {
            if (this.skills[i].name.equals(s)) {
                this.learnedSkills.addElement(this.skills[i]);
            }
        }
    }

    public final Item getWeapon() {
        return this.weapon;
    }

    /**
     * Items whose slot is not 1 are ignored and the current weapon stays; an accepted item is
     * first registered with the handler by name.
     */
    public final void equipWeapon(final Item weapon, final ScriptHandler inventory) {
        if (weapon.getSlot() == 1) {
            weapon.registerByName(inventory);
            this.weapon = weapon;
        }
    }

    public final Item getClothes() {
        return this.clothes;
    }

    /**
     * Same pattern as equipWeapon, for slot 2.
     */
    public final void equipClothes(final Item clothes, final ScriptHandler inventory) {
        if (clothes.getSlot() == 2) {
            clothes.registerByName(inventory);
            this.clothes = clothes;
        }
    }

    public final Item getShoes() {
        return this.shoes;
    }

    /**
     * Same pattern as equipWeapon, for slot 3.
     */
    public final void equipShoes(final Item shoes, final ScriptHandler inventory) {
        if (shoes.getSlot() == 3) {
            shoes.registerByName(inventory);
            this.shoes = shoes;
        }
    }

    public final Item getAccessory() {
        return this.accessory;
    }

    public final void equipAccessory(final Item accessory, final ScriptHandler inventory) {
        // Unlike the other equip methods, this one tests the item's category (3) rather than its
        // slot.
        if (accessory.getCategory() == 3) {
            accessory.registerByName(inventory);
            this.accessory = accessory;
        }
    }

    public final ItemBag getBag() {
        return this.bag;
    }

    public final int getLevel() {
        return this.level;
    }

    /**
     * Current life, qi and soul are not re-clamped here, so they can exceed a lowered maximum
     * until their setters run.
     */
    public final void setLevel(final int level) {
        this.level = level;
        this.parser.evaluate("lv=" + level);
        this.loadStats();
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * title ends as the name of the last skill added by this call, or null if none; each
     * skills[i].effectName is parsed as the level at which that skill is gained.
     */
    public final void levelUp() {
        this.title = null;
        this.setLevel(this.level + 1);
        this.setCurrentLife(this.maxLife);
        this.setCurrentQi(this.maxQi);
        this.setCurrentSoul(this.maxSoul);
        for (int i = 0; i < this.skills.length; ++i) {
            // skillAt(i) checks the learned list's size, not whether skills[i] itself is
            // learned. For example, with 2 skills learned, i = 0 and 1 are skipped. Each addition
            // also moves this threshold for later i.
            if (this.level >= Integer.parseInt(this.skills[i].effectName) && this.skillAt(i) == null) {
                this.learnedSkills.addElement(this.skills[i]);
                this.title = this.skills[i].name;
            }
        }
    }

    /**
     * Re-evaluates every formula without changing lv.
     */
    public final void refreshStats() {
        this.loadStats();
    }

    public final int getCurrentQi() {
        return this.currentQi;
    }

    public final void setCurrentQi(final int n) {
        // Clamps into 0 to maxQi; with maxQi 50, 70 stores 50 and -5 stores 0.
        this.currentQi = Math.min(Math.max(n, 0), this.maxQi);
    }

    public final int getExp() {
        return this.exp;
    }

    public final void setExp(final int exp) {
        this.exp = exp;
    }

    /**
     * Records the amount an item's use script just restored, read back as itemValue.
     */
    public final void setItemValue(final int itemValue) {
        this.itemValue = itemValue;
    }

    /**
     * Counts one point granted by the addAttributePoint script action; nothing spends it yet.
     */
    public final void addAttributePoint() {
        ++this.attributePoints;
    }

    public final int getExpToNext() {
        return this.expToNext;
    }

    public final int getMaxQi() {
        return this.maxQi;
    }

    public final int getMaxLife() {
        return this.maxLife;
    }

    public final int getAttack() {
        return this.attack;
    }

    public final int getMaxAgility() {
        return this.maxAgility;
    }

    public final int getMaxSoul() {
        return this.maxSoul;
    }

    public final int getMaxDefense() {
        return this.maxDefense;
    }

    public final int getMaxCrit() {
        return this.maxCrit;
    }

    public final int getMaxDodge() {
        return this.maxDodge;
    }

    public final int getCurrentSoul() {
        return this.currentSoul;
    }

    public final void setCurrentSoul(final int n) {
        this.currentSoul = Math.min(Math.max(n, 0), this.maxSoul);
    }

    public final int getCurrentLife() {
        return this.currentLife;
    }

    public final void setCurrentLife(final int n) {
        this.currentLife = Math.min(Math.max(n, 0), this.maxLife);
    }

    public final int getTotalLife() {
        // Sums only the item bonuses, not the base stats, and needs all four slots filled.
        return this.weapon.getLifeBonus() + this.clothes.getLifeBonus() + this.shoes.getLifeBonus() + this.accessory.getLifeBonus();
    }

    public final int getTotalQi() {
        return this.weapon.getQiBonus() + this.clothes.getQiBonus() + this.shoes.getQiBonus() + this.accessory.getQiBonus();
    }

    public final int getTotalAttack() {
        return this.weapon.getAttackBonus() + this.clothes.getAttackBonus() + this.shoes.getAttackBonus() + this.accessory.getAttackBonus();
    }

    public final int getTotalDefense() {
        return this.weapon.getDefenseBonus() + this.clothes.getDefenseBonus() + this.shoes.getDefenseBonus() + this.accessory.getDefenseBonus();
    }

    public final int getTotalAgility() {
        return this.weapon.getAgilityBonus() + this.clothes.getAgilityBonus() + this.shoes.getAgilityBonus() + this.accessory.getAgilityBonus();
    }

    public final int getTotalCrit() {
        return this.weapon.getCritBonus() + this.clothes.getCritBonus() + this.shoes.getCritBonus() + this.accessory.getCritBonus();
    }

    public final int getTotalDodge() {
        return this.weapon.getDodgeBonus() + this.clothes.getDodgeBonus() + this.shoes.getDodgeBonus() + this.accessory.getDodgeBonus();
    }

    private void loadStats() {
        // Each formula is evaluated with whatever variables the parser currently holds, such as lv
        // from setLevel.
        this.expToNext = (int) this.parser.evaluate(this.expRequired);
        this.maxLife = (int) this.parser.evaluate(this.life);
        this.maxQi = (int) this.parser.evaluate(this.qi);
        this.maxSoul = (int) this.parser.evaluate(this.soul);
        this.attack = (int) this.parser.evaluate(this.attackText);
        this.maxDefense = (int) this.parser.evaluate(this.defense);
        this.maxCrit = (int) this.parser.evaluate(this.critRate);
        this.maxDodge = (int) this.parser.evaluate(this.dodge);
        this.maxAgility = (int) this.parser.evaluate(this.agility);
    }
}
