package cn.com.cyrotor.twof.system;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import unnamed.Emulator;
import unnamed.Hero;
import unnamed.RolePlayingCanvas;

/**
 * The end of the game: the elder's talk runs game.end(), the credits play with /mid/cg.mid and go on
 * to the ending words, which return to the main menu; the right soft key skips the credits.
 */
@RunWith(Emulator.class)
public class CreditsTest {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    static final int ELDER_X = 416, ELDER_Y = 416;

    @Test
    public void theEndPlaysTheCreditsThenTheEndingWordsThenTheMainMenu() throws Exception {
        RolePlayingCanvas map = newGame();
        map.execute("game.end()", null); // the elder's script, through the canvas's script entry
        final CreditsCanvas credits = Emulator.until(CreditsCanvas.class);
        assertEquals("/mid/cg.mid", MusicPlayer.getCurrentFile());
        assertEquals("the credits' music plays", Player.STARTED, player().getState());

        waitFor("the ending words", () -> Emulator.scene() instanceof EndingCanvas, 60000);
        assertEquals("all four scenes were shown", 4, field(credits, "sceneIndex"));
        assertEquals("each with its developers", 4, field(credits, "developerIndex"));
        final Object ending = Emulator.scene();
        waitFor("the first group typed and the scroll fading", () -> (Boolean) field(ending, "scrolling"), 20000);
        waitFor("the main menu", () -> Emulator.scene() instanceof MenuCanvas, 20000);
    }

    @Test
    public void theRightSoftKeySkipsTheCreditsToTheMainMenu() throws Exception {
        RolePlayingCanvas map = newGame();
        Hero hero = map.getHero();
        // below the casino keeper, the way to the cave and the roaming bandit
        hold(DOWN, "down to the row below the elder", () -> hero.getY() >= ELDER_Y + 20);
        hold(RIGHT, "right below the elder", () -> hero.getX() >= ELDER_X - 4);
        hold(UP, "facing him", () -> hero.getAction() == 1);
        Emulator.press(FIRE);
        Emulator.until(CreditsCanvas.class);
        Emulator.press(RIGHT_SOFT);
        Emulator.until(MenuCanvas.class);
    }

    /** From the real start: main menu, 初入江湖, the first map loaded. */
    static RolePlayingCanvas newGame() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(FIRE);
        return Emulator.until(RolePlayingCanvas.class);
    }

    /** Holds a key down until the condition holds (a walk), then lets it go. */
    static void hold(int key, String what, Emulator.Condition until) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        try {
            waitFor(what, until, 30000);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
    }

    static void waitFor(String what, Emulator.Condition condition, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !condition.holds(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    static Player player() throws Exception {
        Field f = MusicPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
