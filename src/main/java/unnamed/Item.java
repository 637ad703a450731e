/*
 * Item builds an item from the row of Share.itemConfigs whose first column equals its code, and
 * keeps a class-wide weighted lottery over the entries of Share.lotteryText that randomItem draws
 * from. Stat bonuses are not read from the row; they start at 0 and are set through the setters.
 * Each item owns a CountdownTimer whose remaining time is its duration: addDuration and
 * placeInSlot leave it paused, and tick resumes it. Scripts reach the item through a
 * ScriptHandler, by its short name in placeInSlot and by its full name in registerByName.
 */
package unnamed;

import cn.com.cyrotor.twof.system.Share;

/**
 * Represents an item in storage.
 */
public final class Item { 
    // Item categories.
    private static final int ITEM_EQUIP = 1, ITEM_SPECIAL = 2, ITEM_ORNAMENT = 3;
    // Equipment slots.
    private static final int SLOT_WEAPON = 1, SLOT_CLOTHES = 2, SLOT_SHOES = 3;

    /**
     * Parallel to cumulativeWeights: index i of both arrays describes the i-th comma-separated
     * lottery entry.
     */
    private static final String[] names;
    private static final int[] cumulativeWeights;
    
    static {
        // Runs once when the class loads; an entry whose first parameter is not an integer makes
        // Integer.parseInt throw here, which fails class initialization.
        String[] items = StringUtil.split(Share.lotteryText, ",");
        names = new String[items.length];
        cumulativeWeights = new int[items.length];
        
        for(int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
            // Blank entries leave names[i] null, and randomItem skips them; they keep the running
            // total of the entry before.
            if(items[i].length() > 0) {
                names[i] = Share.extractName(items[i]);         // Store the item names separately.
                // Extract the weights as well, summed up
                cumulativeWeights[i] = Integer.parseInt(Share.parseParams(items[i])[0]);
                // Each slot holds a running total, so weights 30, 50 and 20 become 30, 80 and 100,
                // and each entry owns the range just above the previous total.
                if(i > 0) cumulativeWeights[i] += cumulativeWeights[i - 1];
            } else if(i > 0) {
                cumulativeWeights[i] = cumulativeWeights[i - 1];
            }
        }
    }
    
    public final String itemCode;
    /**
     * Shared by every item; placeInSlot writes it just before running the slot script, so during
     * that call it holds the slot being filled.
     */
    public static int currentSlot;
    private int 
        lifeBonus,
        qiBonus,
        attackBonus,
        defenseBonus,
        agilityBonus,
        critBonus, dodgeBonus, category, level, slot,
        price, position, minDamage, maxDamage;
    
    private String shortName, name, description;

    private CountdownTimer timer;

    /**
     * Uses position 1.
     */
    public Item(String itemCode) {
        this(itemCode, 1);
    }
    
    /**
     * Scans the table linearly and stops at the first row whose column 0 matches; if none matches,
     * every field but itemCode and position keeps its default and timer stays null.
     */
    public Item(final String itemCode, int position) {
        this.itemCode = itemCode;
        
        // Search the item's ID in the configuration table
        for(int i = 0; i < Share.itemConfigs.length; i++) {
            // The category and slot columns are compared against fixed labels; any other text
            // gives 0.
            if(Share.itemConfigs[i][0].equals(itemCode)) {
                // Load other fields from the table
                category = 
                    (Share.itemConfigs[i][1].equals("饰品类")) ? ITEM_ORNAMENT :
                    (Share.itemConfigs[i][1].equals("特殊类")) ? ITEM_SPECIAL : 
                    (Share.itemConfigs[i][1].equals("装备类")) ? ITEM_EQUIP : 0;
                         
                // Columns 2, 4, 9 and 10 must parse as int and column 7 as long, otherwise the
                // constructor throws NumberFormatException.
                level    = Integer.parseInt(Share.itemConfigs[i][2]);
                slot     =
                    (Share.itemConfigs[i][3].equals("武器")) ? SLOT_WEAPON :
                    (Share.itemConfigs[i][3].equals("护甲")) ? SLOT_CLOTHES :
                    (Share.itemConfigs[i][3].equals("鞋")) ? SLOT_SHOES : 0;
                     
                price    = Integer.parseInt(Share.itemConfigs[i][4]);
                shortName = Share.itemConfigs[i][5];
                name     = Share.itemConfigs[i][6];
                // Column 7 is the starting duration handed to the timer.
                timer = new CountdownTimer(Long.parseLong(Share.itemConfigs[i][7]));
                description = Share.itemConfigs[i][8];
                minDamage = Integer.parseInt(Share.itemConfigs[i][9]);
                maxDamage = Integer.parseInt(Share.itemConfigs[i][10]);
                break;
                     
            }
        }

        this.position = position;
    }
    
    public final String getName() { return name; }

    public final int getMaxDamage() { return maxDamage; }

    public final int getMinDamage() { return minDamage; }

    public final int getCategory() { return category; }

    public final int getLevel() { return level; }

    public final int getSlot() { return slot; }

    public final int getPrice() { return price; }

    /**
     * Shifting right by one halves the price and rounds down for non-negative values, so 7 gives
     * 3.
     */
    public final int getHalfPrice() { return price >> 1; }

    public final String getDescription() { return description; }
    
    public final void setPosition(int i) { position = i; }
    
    public final int getPosition() { return position; }
    
    public final void setLifeBonus(int i) { lifeBonus = i; }
    
    public final int getLifeBonus() { return lifeBonus; }
    
    public final void setQiBonus(int i) { qiBonus = i;}
    
    public final int getQiBonus() { return qiBonus; }
    
    public final void setAttackBonus(int i) { attackBonus = i; }
    
    public final int getAttackBonus() { return attackBonus; }
    
    public final void setDefenseBonus(int i) { defenseBonus = i; }
    
    public final int getDefenseBonus() { return defenseBonus; }

    public final void setDodgeBonus(int i) { dodgeBonus = i; }
    
    public final int getDodgeBonus() { return dodgeBonus; }

    public final void setAgilityBonus(int i) { agilityBonus = i; }
    
    public final int getAgilityBonus() { return agilityBonus; }
    
    public final void setCritBonus(int i) { critBonus = i; }
    
    public final int getCritBonus() { return critBonus; }

    /**
     * The timer is left paused after the adjustment, so the added time does not run down until
     * tick resumes it.
     */
    public final void addDuration(long duration) { 
        timer.adjust(duration);
        timer.pause();
    }

    public final long getDuration() { return timer.getRemaining(); }
    
    /**
     * currentSlot is set before the script runs, and the timer is paused afterwards whatever state
     * the script left it in.
     */
    public final void placeInSlot(ScriptHandler handler, int slot) {
        currentSlot = slot;
        handler.execute(shortName, this);
        timer.pause();
    }
    
    public final void registerByName(ScriptHandler handler) {
        handler.execute(name, this);
    }
    
    /**
     * Resumes the countdown; ItemBag.updateAll calls this for every item in the bag.
     */
    public final void tick() {
        timer.resume();
    }

    /**
     * Draws n with StringUtil.randomRange(1, 100) and returns a new item for the first named entry
     * whose running total reaches n; with totals 30, 80 and 100, a draw of 45 picks the second
     * entry. When the weights sum to less than n, no entry qualifies and null is returned.
     */
    public static Item randomItem() {
        int n = StringUtil.randomRange(1, 100);

        for(int i = 0; i < names.length; i++) {
            if(names[i] != null && n <= cumulativeWeights[i]) {
                return new Item(names[i]);
            }
        }

        return null;
    }
}
