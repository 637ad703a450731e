package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;

/** .ant animation libraries: index table, image sets, then tagged animations of frames with boxes. */
@RunWith(Emulator.class)
public class AnimationDataTest {

    /**
     * The hero's library: animations by tag in file order, each frame's image set, offset and
     * delay, and its hit box shifted by the frame's offset (file -6,-6 at offset 0,-10 → -6,-16).
     */
    @Test
    public void readsTheHerosLibrary() {
        AnimationData data = AnimationData.load("/ant/qmf.ant");
        Animation hover = data.findAnimation("hover_up");
        assertSame(data.animations[8], hover);
        assertNull(data.findAnimation("no such tag"));
        assertEquals(2, hover.frames.length);
        FrameData f = hover.frames[1];
        assertEquals(0, f.x);
        assertEquals(-12, f.y);
        assertEquals(200, f.delay);
        assertSame(data.findAnimation("stand_up").frames[0].getBitmap(), f.getBitmap());
        assertEquals(1, f.hitBoxCount());
        assertEquals(0, f.hurtBoxCount());
        Cell box = f.getHitBox(0);
        assertEquals(-6, box.x);
        assertEquals(-18, box.y);
        assertEquals(12, box.width);
        assertEquals(6, box.height);
    }

    /** Each map object and fighter plays a copy: its frame and boxes are its own, its pictures shared. */
    @Test
    public void copyIsIndependent() {
        Animation walk = AnimationData.load("/ant/qmf.ant").findAnimation("walk_left");
        Animation copy = walk.copy();
        copy.setFrame(1);
        copy.getFrame().getHitBox(0).x = 99;
        assertSame(walk.frames[0], walk.getFrame());
        assertEquals(-6, walk.frames[1].getHitBox(0).x);
        assertNotSame(walk.frames[1], copy.frames[1]);
        assertSame(walk.frames[1].getBitmap(), copy.frames[1].getBitmap());
    }
}
