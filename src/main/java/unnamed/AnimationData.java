/*
 * Reads a binary animation resource in one fixed order, then answers lookups over the result. The
 * stream holds a count of five-int index rows, then a count of image sets, each a tile count
 * followed by rows of three ints and a byte. Then comes a count of animations, each with a tag, an
 * image name and frames, and each frame carries its hit and hurt boxes. Every image set gets the
 * shared index table, and every frame and animation gets the image set array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AnimationData {
    public final HitMap[] imageSets;
    public final Animation[] animations;
    /**
     * Rows of five ints kept in file order; hasIndex only looks at the first entry of each row.
     */
    private final int[][] indexTable;

    private AnimationData(HitMap[] imageSets, Animation[] animations, int[][] indexTable) {
        this.imageSets = imageSets;
        this.animations = animations;
        this.indexTable = indexTable;
    }

    /**
     * Resolves the resource through String's class, so under Class.getResourceAsStream a name
     * without a leading '/' is taken relative to that class's package. A missing resource gives a
     * null stream, which fails on the first read and reaches the caller through rethrow.
     */
    public static AnimationData load(String path) {
        return parse(path.getClass().getResourceAsStream(path));
    }

    private static AnimationData parse(InputStream inputStream) {
        try {
            DataInputStream dataInput = null;
            try {
                // start: tile index table
                int[][] indexTable = new int[(dataInput = inputStream instanceof DataInputStream
                        ? (DataInputStream) inputStream : new DataInputStream(inputStream)).readInt()][5];

                // load index
                for (int i = 0; i < indexTable.length; ++i) {
                    // Each row is replaced by a freshly read five-int array, so the five-slot rows
                    // allocated above only hold places.
                    indexTable[i] = new int[]{
                            dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readInt()
                    };
                }

                // start: image set
                HitMap[] imageSets = new HitMap[dataInput.readInt()];

                for (int i = 0; i < imageSets.length; ++i) {
                    int[][] tiles;
                    tiles = new int[dataInput.readInt()][4];
                    for (int j = 0; j < tiles.length; ++j) {
                        // The fourth value is read as a signed byte and widened, so it ranges from
                        // -128 to 127.
                        tiles[j] = new int[]{
                                dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readByte()
                        };
                    }
                    imageSets[i] = new HitMap(indexTable, tiles);
                }

                // start: animation
                Animation[] animations = new Animation[dataInput.readInt()];

                for (int i = 0; i < animations.length; ++i) {
                    String tag = dataInput.readUTF();
                    String image = dataInput.readUTF();
                    FrameData[] frames = new FrameData[dataInput.readInt()];

                    int j;
                    int k;
                    for (k = 0; k < frames.length; ++k) {
                        // Each frame takes three ints, a long and a string from the stream, plus
                        // the image sets read earlier, so image sets must come before animations
                        // in the file.
                        frames[k] = new FrameData(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(), dataInput.readLong(), dataInput.readUTF(), imageSets);
                        j = dataInput.readInt();

                        int l;
                        for (l = 0; l < j; ++l) {
                            // Box positions are stored offset by the frame's x and y: a box at 4
                            // in a frame whose x is 10 is stored at 14.
                            frames[k].addHitBox(new Cell(dataInput.readInt() + frames[k].x, dataInput.readInt() + frames[k].y, dataInput.readInt(), dataInput.readInt(),
                                    dataInput.readUTF()));
                        }

                        // The same counter is reused for the hurt-box count, which follows all of
                        // the frame's hit boxes.
                        j = dataInput.readInt();

                        for (l = 0; l < j; ++l) {
                            frames[k].addHurtBox(new Cell(dataInput.readInt() + frames[k].x, dataInput.readInt() + frames[k].y, dataInput.readInt(), dataInput.readInt(), dataInput.readUTF()));
                        }
                    }

                    animations[i] = new Animation(frames, tag, image, -1, 0, imageSets, null);
                }

                return new AnimationData(imageSets, animations, indexTable);
            } finally {
                // Closing the wrapper also closes the resource stream; a failure while closing is
                // ignored so it cannot replace the result or the original error.
                if (dataInput != null) {
                    try {
                        dataInput.close();
                    } catch (IOException ignored) {

                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves as the original throwable; the throw keyword
            // only satisfies the compiler, since rethrow itself throws.
            throw rethrow(thrown);
        }
    }

    /**
     * Linear search returning the first animation whose tag matches, or null when none does,
     * including for a null tag.
     */
    public final Animation findAnimation(String tag) {
        for (int i = 0; i < this.animations.length; ++i) {
            if (this.animations[i].tag.equals(tag)) {
                return this.animations[i];
            }
        }

        return null;
    }

    public final boolean hasIndex(int index) {
        for (int i = 0; i < this.indexTable.length; ++i) {
            if (this.indexTable[i][0] == index) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares image sets pairwise and animations by frame count and frame-by-frame sameAs, in
     * order; tags, image names and the index table are not compared.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof AnimationData) {
            AnimationData ad = (AnimationData) obj;
            if (this.imageSets.length == ad.imageSets.length && this.animations.length == ad.animations.length) {
                int i;
                boolean same;
                for (i = 0; i < this.imageSets.length; ++i) {
                    if (!this.imageSets[i].equals(ad.imageSets[i])) {
                        return false;
                    }
                }

                for (i = 0; i < this.animations.length; ++i) {
                    Animation anim1;
                    Animation anim2;
                    if ((anim1 = this.animations[i]).frames.length == (anim2 = ad.animations[i]).frames.length) {
                        int j;
                        // The empty body only advances j while frames match, so j reaches the
                        // frame count only when every pair matched.
                        for (j = 0; j < anim1.frames.length && anim1.frames[j].sameAs(anim2.frames[j]); ++j) {
                        }

                        same = j >= anim1.frames.length;
                    } else {
                        same = false;
                    }

                    if (!same) {
                        return false;
                    }
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the throwable passes through unchanged and
        // callers need no throws clause.
        throw (T) thrown;
    }
}
