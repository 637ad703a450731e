/*
 * ItemBag keeps a character's items in a public Vector alongside running totals of their stat
 * bonuses. updateAll resumes every item's timer, and removeExpired drops items whose remaining
 * duration has reached zero, subtracting their bonuses from the totals.
 */
package unnamed;

import java.util.Vector;

/**
 * Represents all the items a character currently has.
 */
public final class ItemBag {
    public final Vector items = new Vector();

    // Totals of the items' stats
    private int totalLife, totalQi, totalAttack, totalDefense;
    private int totalAgility, totalCrit, totalDodge;

    public final void removeExpired() {
        int i = 0;
        Item item;
        // The index advances only when an item is kept, because removeElementAt shifts later items
        // down into slot i.
        while(i < items.size()) {
            if((item = (Item) items.elementAt(i)).getDuration() > 0) {
                i++;
            } else {
                totalLife -= item.getLifeBonus();
                totalQi -= item.getQiBonus();
                totalAttack -= item.getAttackBonus();
                totalDefense -= item.getDefenseBonus();
                totalAgility -= item.getAgilityBonus();
                totalCrit -= item.getCritBonus();
                totalDodge -= item.getDodgeBonus();
                items.removeElementAt(i);
            }
        }
    }
    
    public final void updateAll() {
        for(int i = 0; i < items.size(); i++)
            ((Item) items.elementAt(i)).tick();
    }
}
