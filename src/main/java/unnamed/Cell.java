package unnamed;

/**
 * A labelled rectangle. owner is not compared by equals and is not carried over by copy.
 */
public final class Cell {
    public int x;
    public int y;
    public int width;
    public int height;
    public String script;
    Object owner;

    public Cell(int x, int y, int w, int h, String text) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.script = text;
    }

    /**
     * Compares position, size and script. This cell's script must be non-null.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof Cell) {
            Cell target = (Cell) obj;
            if (this.x == target.x
                    && this.y == target.y
                    && this.width == target.width
                    && this.height == target.height
                    && this.script.equals(target.script)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final int hashCode() {
        return this.x ^ this.y << 8 ^ this.width << 16 ^ this.height << 24 ^ this.script.hashCode();
    }

    public final Cell copy() {
        return new Cell(this.x, this.y, this.width, this.height,
                this.script);
    }
}
