package cn.com.cyrotor.twof.system;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.junit.runner.RunWith;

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
        assertMusic("/mid/cg.mid");

        Emulator.until("the ending words", () -> Emulator.scene() instanceof EndingCanvas, 60000);
        assertEquals("all four scenes were shown", 4, field(credits, "sceneIndex"));
        assertEquals("each with its developers", 4, field(credits, "developerIndex"));
        final Object ending = Emulator.scene();
        Emulator.until("the first group typed and the scroll fading", () -> (Boolean) field(ending, "scrolling"));
        Emulator.until("the main menu", () -> Emulator.scene() instanceof MenuCanvas);
    }

    @Test
    public void theRightSoftKeySkipsTheCreditsToTheMainMenu() throws Exception {
        RolePlayingCanvas map = newGame();
        Hero hero = map.getHero();
        // below the casino keeper, the way to the cave and the roaming bandit
        hold(DOWN, "down to the row below the elder", () -> hero.getY() >= ELDER_Y + 20, 30000);
        hold(RIGHT, "right below the elder", () -> hero.getX() >= ELDER_X - 4, 30000);
        hold(UP, "facing him", () -> hero.getAction() == 1, 30000);
        Emulator.press(FIRE);
        Emulator.until(CreditsCanvas.class);
        Emulator.press(RIGHT_SOFT);
        Emulator.until(MenuCanvas.class);
    }
}
