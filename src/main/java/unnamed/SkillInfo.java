/*
 * Holds the fixed data of one skill: display text, icon and effect names, cost, range, power,
 * status type and duration. The first constructor derives the damaging and single-target flags by
 * comparing two text fields with fixed strings. The second constructor takes the flags directly,
 * and apart from those two flags both constructors set the same fields.
 */
package unnamed;

public final class SkillInfo {

    public String name;
    public String description;
    public String iconName;
    public String effectName;

    public boolean damaging;
    public boolean singleTarget;

    public int id;
    public int cost;
    public int range;
    public int power;
    public int statusType;
    public int duration;

    public SkillInfo(String name, int id, String type, String description, int cost, int range, int power, String selection, int statusType, int duration, String iconName, String effectName) {
        this.name = name;
        this.id = id;
        // True only on an exact match with the fixed string; any other text gives false, and a
        // null type throws NullPointerException.
        this.damaging = type.equals("\u4f24\u5bb3");
        this.description = description;
        this.cost = cost;
        this.range = range;
        this.power = power;
        // Same rule for the selection text: an exact match marks a single target, anything else
        // does not, and null throws.
        this.singleTarget = selection.equals("\u5355\u4f53");

        this.statusType = statusType;
        this.duration = duration;
        this.iconName = iconName;
        this.effectName = effectName;
    }

    public SkillInfo(String name, int id, boolean damaging, String description, int cost, int range, int power, boolean singleTarget, int statusType, int duration, String iconName, String effectName) {
        this.name = name;
        this.id = id;
        this.damaging = damaging;
        this.description = description;
        this.cost = cost;
        this.range = range;
        this.power = power;
        this.singleTarget = singleTarget;

        this.statusType = statusType;
        this.duration = duration;
        this.iconName = iconName;
        this.effectName = effectName;
    }
}
