/*
 * Keeps items in four Vectors chosen by Item.getCategory(), with one entry per item code. That
 * entry's getPosition() value serves as its count: addItem raises it, removeItem lowers it and
 * countOf reports it.
 */
package unnamed;

import java.util.Vector;

public final class Inventory {
    private Vector[] itemsByType;

    public Inventory() {
        super();
        // Categories must be 0 to 3; any other getCategory() value throws
        // ArrayIndexOutOfBoundsException.
        this.itemsByType = new Vector[4];
        this.itemsByType[0] = new Vector();
        this.itemsByType[1] = new Vector();
        this.itemsByType[2] = new Vector();
        this.itemsByType[3] = new Vector();
    }

    public final void addItem(final Item item) {
        final Vector vector = this.itemsByType[item.getCategory()];
        for (int i = 0; i < vector.size(); i++) {
            final Item existing = (Item) vector.elementAt(i);
            if (existing.itemCode.equals(item.itemCode)) {
                // A duplicate code increments the stored entry instead of adding the new Item, so
                // the passed object is not kept.
                existing.setPosition(existing.getPosition() + 1);
                return;
            }
        }

        vector.addElement(item);
    }

    public final void removeItem(final Item item, final int quantity) {
        final Vector vector = this.itemsByType[item.getCategory()];
        for (int i = 0; i < vector.size(); i++) {
            final Item existing = (Item) vector.elementAt(i);
            if (existing.itemCode.equals(item.itemCode)) {
                // Example: a value of 3 becomes 2, and at 1 or below the entry is removed.
                if (existing.getPosition() > 1) {
                    existing.setPosition(existing.getPosition() - 1);
                    return;
                }
                vector.removeElementAt(i);
                return;
            }
        }
    }

    public final Item findItem(final String itemCode) {
        // Searches categories in order 0 to 3 and returns the first match, or null.
        for (int category = 0; category < this.itemsByType.length; category++) {
            final Vector vector = this.itemsByType[category];
            for (int i = 0; i < vector.size(); i++) {
                final Item item = (Item) vector.elementAt(i);
                if (item.itemCode.equals(itemCode)) {
                    return item;
                }
            }
        }
        return null;
    }

    public final Vector getCategory(final int category) {
        // Returns the internal Vector itself, so changes made through it alter the inventory.
        return this.itemsByType[category];
    }

    public final int countOf(final Item item) {
        final Vector vector = this.itemsByType[item.getCategory()];
        for (int i = 0; i < vector.size(); i++) {
            final Item existing = (Item) vector.elementAt(i);
            if (existing.itemCode.equals(item.itemCode)) {
                return existing.getPosition();
            }
        }

        return 0;
    }
}
