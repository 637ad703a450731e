package unnamed;

import java.util.Vector;

/**
 * Hit boxes block movement in Mover, while hurt boxes only trigger overlap scripts.
 */
public final class FrameData {
    private int frameIndex;

    public final int x, y;
    public long delay;
    public String name;
    private Vector hitBoxes, hurtBoxes;

    private HitMap[]  images;

    FrameData(int frameIndex, int offsetX, int offsetY, 
              long delay, String name, HitMap[] images) {
        this.frameIndex = frameIndex;
        this.x = offsetX;
        this.y = offsetY;
        this.delay   = delay;
        this.name    = name;
        this.images = images;
        hitBoxes = new Vector();
        hurtBoxes = new Vector();
    }

    /**
     * frameIndex must be a valid index into images.
     */
    public final HitMap getBitmap() {
        return images[frameIndex];
    }

    /**
     * Hit boxes are either events (e.g. trigger scripts) or collision boxes.
     */
    public final void addHitBox(Cell cell) { 
        hitBoxes.addElement(cell); 
    }

    public final Cell getHitBox(int index) {
        return (Cell) hitBoxes.elementAt(index);
    }

    public final int hitBoxCount() { return hitBoxes.size(); }


    public final void addHurtBox(Cell cell) { 
        hurtBoxes.addElement(cell); 
    }

    public final Cell getHurtBox(int index) {
        return (Cell) hurtBoxes.elementAt(index);
    }

    public final int hurtBoxCount() { 
        return hurtBoxes.size(); 
    }

    /**
     * Compares the frame data to another to see if the structure is identical.
     * It compares:
     * - Frame index
     * - Offsets
     * - Delay of the frame
     * - Hit boxes
     * - Hurt boxes
     * - The HitMap arrays, element by element
     */
    public final boolean equals(Object other) {
        // name is not compared. Boxes must match in order, and images are compared element by
        // element with HitMap.equals.
        if(other instanceof FrameData) {
            FrameData frame = (FrameData) other;

            if(frameIndex == frame.frameIndex && x == frame.x &&
                y == frame.y && delay == frame.delay && 
                hitBoxes.size() == frame.hitBoxes.size() &&
                hurtBoxes.size() == frame.hurtBoxes.size() &&
                images.length == frame.images.length) {

                for(int i = 0, len = hitBoxes.size(); i < len; i++) {
                    if(!hitBoxes.elementAt(i).equals(frame.hitBoxes.elementAt(i)))
                        return false;
                }

                for(int i = 0, len = hurtBoxes.size(); i < len; i++) {
                    if(!hurtBoxes.elementAt(i).equals(frame.hurtBoxes.elementAt(i)))
                        return false;
                }

                for(int i = 0; i < images.length; i++) {
                    if(!images[i].equals(frame.images[i]))
                        return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Compares the frame data to another frame data object based on the values
     * of the object itself, and those of the hit boxes. It does not compare
     * the images in the images array.
     * @see equals
     */
    final boolean sameAs(FrameData frame) {
        // frame must be non-null. Neither name nor images take part.
        if(frameIndex == frame.frameIndex && x == frame.x &&
           y == frame.y && delay == frame.delay &&
           hitBoxes.size() == frame.hitBoxes.size() &&
           hurtBoxes.size() == frame.hurtBoxes.size()) {

            for(int i = 0, len = hitBoxes.size(); i < len; i++) {
                if(!hitBoxes.elementAt(i).equals(frame.hitBoxes.elementAt(i)))
                    return false;
            }

            for(int i = 0, len = hurtBoxes.size(); i < len; i++) {
                if(!hurtBoxes.elementAt(i).equals(frame.hurtBoxes.elementAt(i)))
                    return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Creates a deep copy of the frame data object. The only difference between
     * the copy and the original is the fact that the new object shares the
     * exact same HitMap array.
     */
    public final FrameData copy() {
        // The copy shares the images array and name. Boxes are duplicated through Cell.copy, so
        // changing a copied box leaves the original alone.
        FrameData frameData = new FrameData(frameIndex, x, y,
                                            delay, name, images);
        for(int i = 0, len = hitBoxes.size(); i < len; i++)
            frameData.addHitBox(((Cell) hitBoxes.elementAt(i)).copy());

        for(int i = 0, len = hurtBoxes.size(); i < len; i++) {
            frameData.addHurtBox(((Cell) hurtBoxes.elementAt(i)).copy());
        }

        return frameData;
    }
}
