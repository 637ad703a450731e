/*
 * Drives the game through the emulator from launch to the main menu and then through each of its
 * entries, the way a player would. Each test gets to its starting point with Emulator.startGame or
 * Emulator.toMainMenu, presses keys, waits with Emulator.until, and then asserts on private scene
 * fields read by field() and on MusicPlayer's current file, mute flag and volume. The menu's state
 * field tells which page is open: 1 is the entry list, 2 the save slots, 3 the volume page, 4 a
 * text page, and 6 and 7 the two quit prompts. paint() draws scenes offscreen so that drawing
 * faults fail the test.
 */
package cn.com.cyrotor.twof.system;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import unnamed.Emulator;
import unnamed.GameCanvas;
import unnamed.RolePlayingCanvas;

/** The start of the game as a player meets it: splash, sound prompt, intro, and the main menu's entries. */
@RunWith(Emulator.class)
public class StartTest {

    /**
     * Key codes as the canvas receives them and as Emulator.press sends them; the soft keys and
     * the directions are the negative codes.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void splashSoundPromptAndIntroLeadToTheMainMenu() throws Exception {
        Emulator.startGame();
        final XjoyCanvas splash = Emulator.until(XjoyCanvas.class);
        // the star animation plays to its end and the sound prompt waits; fire is no answer
        Emulator.until("the sound prompt", () -> field(splash, "state").equals(1));
        Emulator.press(FIRE);
        // The pause gives the game time to handle the press, so the unchanged state shows that
        // fire was ignored and not merely still pending.
        Thread.sleep(200);
        assertEquals(1, field(splash, "state"));
        // The left soft key answers yes: the splash goes to state 2 and loads the jingle unmuted.
        Emulator.press(LEFT_SOFT);
        assertEquals(2, field(splash, "state"));
        assertEquals("/xjoy.mid", MusicPlayer.getCurrentFile());
        assertFalse(MusicPlayer.isMuted());
        // the slot machine plays to its end, then the intro map
        RolePlayingCanvas intro = Emulator.until(RolePlayingCanvas.class);
        assertEquals(Boolean.TRUE, field(intro, "introMode"));
        assertEquals("piantou", field(intro, "mapName"));
        paint(intro);
        // The right soft key skips the intro; the menu opens on its entry list and switches the
        // music to the track the credits also use.
        Emulator.press(RIGHT_SOFT);
        MenuCanvas menu = Emulator.until(MenuCanvas.class);
        assertEquals(1, field(menu, "state"));
        assertEquals("/mid/cg.mid", MusicPlayer.getCurrentFile());
        paint(menu);
        // left/right go round the seven entries
        Emulator.press(LEFT);
        // Left from entry 0 wraps to entry 6, so the list has seven entries; two presses of right
        // then go 6 → 0 → 1.
        assertEquals(6, field(menu, "selectedIndex"));
        Emulator.press(RIGHT);
        Emulator.press(RIGHT);
        assertEquals(1, field(menu, "selectedIndex"));
    }

    @Test
    public void soundOffThenEachVolumeStepReachesMusicPlayer() throws Exception {
        // Passing false answers the sound prompt with no, so the game starts muted.
        MenuCanvas menu = Emulator.toMainMenu(false);
        assertTrue(MusicPlayer.isMuted());
        Emulator.press(RIGHT);
        Emulator.press(RIGHT);
        // Two presses of right select entry 2, and fire opens the volume page.
        Emulator.press(FIRE);
        assertEquals(3, field(menu, "state"));
        assertEquals("muted shows step 0", 0, field(menu, "volumeLevel"));
        paint(menu);
        // Each step is worth 25, and the first step up from 0 also lifts the mute.
        Emulator.press(RIGHT);
        assertFalse(MusicPlayer.isMuted());
        assertEquals(25, MusicPlayer.getVolume());
        for (int step = 2; step <= 4; step++) {
            Emulator.press(RIGHT);
            assertEquals(25 * step, MusicPlayer.getVolume());
        }
        // A fifth press at step 4 stays at step 4 and volume 100.
        Emulator.press(RIGHT);
        assertEquals(4, field(menu, "volumeLevel"));
        assertEquals(100, MusicPlayer.getVolume());
        for (int step = 3; step >= 1; step--) {
            Emulator.press(LEFT);
            assertEquals(25 * step, MusicPlayer.getVolume());
            assertFalse(MusicPlayer.isMuted());
        }
        // Going down from step 1 to step 0 mutes MusicPlayer.
        Emulator.press(LEFT);
        assertEquals(0, field(menu, "volumeLevel"));
        assertTrue("step 0 mutes", MusicPlayer.isMuted());
        Emulator.press(RIGHT_SOFT);
        assertEquals(1, field(menu, "state"));
    }

    @Test
    public void newGameLoadsAndShowsTheFirstMap() throws Exception {
        Emulator.toMainMenu();
        Emulator.press(FIRE);
        RolePlayingCanvas game = Emulator.until(RolePlayingCanvas.class);
        // A new game runs outside intro mode, on the first map with its own scenery.
        assertEquals(Boolean.FALSE, field(game, "introMode"));
        assertEquals("houshan", field(game, "mapName"));
        assertEquals("yewai", field(game, "sceneryName"));
        // the fade-in that follows the loading plays to its end and uncovers the map
        final FramePainter painter = (FramePainter) field(game, "framePainter");
        // The fade-in is done once the painter reports its mask finished and the mask offset has
        // reached 16.
        Emulator.until("the fade-in to end", () -> painter.isMaskFinished() && field(painter, "maskOffset").equals(16));
        paint(game);
    }

    @Test
    public void continueShowsThreeEmptySlotsAndGoesBack() throws Exception {
        MenuCanvas menu = Emulator.toMainMenu();
        Emulator.press(RIGHT);
        // Entry 1 with the left soft key opens the slot list; three null title records mean that
        // no slot holds a save.
        Emulator.press(LEFT_SOFT);
        assertEquals(2, field(menu, "state"));
        assertArrayEquals(new Object[3], Share.titleRecords);
        paint(menu);
        // an empty slot cannot be chosen; up wraps to the last slot
        Emulator.press(FIRE);
        // After the pause the menu is still the scene, so fire on an empty slot did nothing.
        Thread.sleep(200);
        assertSame(menu, Emulator.scene());
        // Up from slot 0 wraps to slot 2, and down from slot 2 wraps back to 0.
        Emulator.press(UP);
        assertEquals(2, field(menu, "recordIndex"));
        Emulator.press(DOWN);
        assertEquals(0, field(menu, "recordIndex"));
        Emulator.press(RIGHT_SOFT);
        assertEquals(1, field(menu, "state"));
    }

    @Test
    public void helpAndAboutAreWrappedAndScrollWhileHeld() throws Exception {
        final MenuCanvas menu = Emulator.toMainMenu();
        for (int i = 0; i < 3; i++)
            Emulator.press(RIGHT);
        Emulator.press(FIRE);
        assertEquals(4, field(menu, "state"));
        final String[] help = (String[]) field(menu, "currentList");
        final int rows = (Integer) field(menu, "visibleRows");
        assertTrue("the help text is longer than one page: " + help.length + " lines, " + rows + " rows", help.length > rows);
        for (String line : help)
            assertTrue(line, GameCanvas.smallFont.stringWidth(line) <= GameCanvas.getInstance().width - 30);
        assertEquals(Share.helpText, String.join("", help));
        paint(menu);
        // The last page starts at line count minus visible rows.
        hold(DOWN, "scrolled to the end", () -> field(menu, "scrollOffset").equals(help.length - rows));
        // Waiting while the key stays up shows that the offset stopped at the end and did not
        // overshoot.
        Thread.sleep(300);
        assertEquals("no scrolling past the end", help.length - rows, field(menu, "scrollOffset"));
        hold(UP, "scrolled back to the top", () -> field(menu, "scrollOffset").equals(0));
        Emulator.press(RIGHT_SOFT);
        assertEquals(1, field(menu, "state"));
        // Right from the help entry selects about, whose page opens scrolled to the top.
        Emulator.press(RIGHT);
        Emulator.press(FIRE);
        assertEquals(4, field(menu, "state"));
        assertEquals(Share.aboutText, String.join("", (String[]) field(menu, "currentList")));
        assertEquals(0, field(menu, "scrollOffset"));
    }

    @Test
    public void quitAsksFirstThenExits() throws Exception {
        MenuCanvas menu = Emulator.toMainMenu();
        MIDlet game = GameCanvas.getInstance().midlet;
        // Left from entry 0 wraps to the last entry, which is quit.
        Emulator.press(LEFT);
        Emulator.press(FIRE);
        assertEquals(6, field(menu, "state"));
        paint(menu);
        Emulator.press(RIGHT_SOFT);
        assertEquals("no goes back", 1, field(menu, "state"));
        // The first fire reopens the quit prompt from the list; the second one leaves it open.
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        assertEquals("fire is no answer", 6, field(menu, "state"));
        Emulator.press(LEFT_SOFT);
        assertEquals(7, field(menu, "state"));
        paint(menu);
        // A second yes, on state 7, ends the MIDlet.
        Emulator.press(LEFT_SOFT);
        Emulator.until("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void moreGamesRequestsItsUrlThenExits() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // Every emulator message is collected here, so the platform request for the link shows up
        // as one.
        Message.addListener((level, title, text, error) -> messages.add(title + " " + text));
        Emulator.toMainMenu();
        MIDlet game = GameCanvas.getInstance().midlet;
        // Two presses of left from entry 0 reach entry 5.
        Emulator.press(LEFT);
        Emulator.press(LEFT);
        Emulator.press(FIRE);
        Emulator.until("the platform request", () -> messages.toString().contains("http://portal.moregames.example/gamecms/go/jpgd"));
        Emulator.until("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    /** Draws the scene as the game does, so a fault in its paint fails the test (the game only prints it); the frame drawn. */
    public static Image paint(unnamed.Scene scene) {
        // A 240 by 320 frame; any exception thrown by the scene's paint reaches the test.
        Image frame = Image.createImage(240, 320);
        scene.paint(frame.getGraphics());
        return frame;
    }
}
