package unnamed;

import java.util.Vector;

/**
 * Represents all the items a character currently has.
 */
public final class ItemBag {
    public final Vector items = new Vector();

    // Totals of the items' stats
    private int totalFirst, totalSecond, totalThird, totalFourth;
    private int totalFifth, totalSixth, totalSeventh;

    /**
     * The index advances only when an item is kept, because removeElementAt shifts later items
     * down. Items with zero or negative time left are removed and their stats subtracted from the
     * totals.
     */
    public final void removeExpired() {
        int i = 0;
        Item item;
        while(i < items.size()) {
            if((item = (Item) items.elementAt(i)).getDuration() > 0) {
                i++;
            } else {
                totalFirst -= item.getQuantity();
                totalSecond -= item.getMaxQuantity();
                totalThird -= item.getAttackBonus();
                totalFourth -= item.getDefenseBonus();
                totalFifth -= item.getAgilityBonus();
                totalSixth -= item.getLuckBonus();
                totalSeventh -= item.getHpBonus();
                items.removeElementAt(i);
            }
        }
    }
    
    /**
     * Resumes every item's timer.
     */
    public final void updateAll() {
        for(int i = 0; i < items.size(); i++)
            ((Item) items.elementAt(i)).tick();
    }
}
