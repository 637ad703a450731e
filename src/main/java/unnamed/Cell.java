package unnamed;

/**
 * A labelled rectangle. tag is not compared by equals and is not carried over by copy.
 */
public final class Cell {
    public int left;
    public int top;
    public int width;
    public int height;
    public String label;
    Object tag;

    public Cell(int x, int y, int w, int h, String text) {
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        this.label = text;
    }

    /**
     * Compares position, size and label. This cell's label must be non-null.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof Cell) {
            Cell target = (Cell) obj;
            if (this.left == target.left
                    && this.top == target.top
                    && this.width == target.width
                    && this.height == target.height
                    && this.label.equals(target.label)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final Cell copy() {
        return new Cell(this.left, this.top, this.width, this.height,
                this.label);
    }
}
