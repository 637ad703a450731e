/*
 * Plays the casino on the first map through the emulator and checks gold, the item bag and the
 * music around it. play() drives one round by key presses, waiting on the scene's state field (0
 * for a new round, 4 for a result) and then reading won. bag() takes a snapshot of the item counts
 * before a round, so a win's single prize can be checked. The dice are random, so the tests loop
 * over a capped number of rounds until they get the outcome they need.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import cn.com.cyrotor.twof.system.MusicPlayer;
import cn.com.cyrotor.twof.system.Share;

/**
 * The casino: the keeper's talk runs game.gamble(), GambleScene takes the entry fee, a round takes
 * the stake, a win adds a prize of the stake's tier, and leaving returns to the map with its music.
 * The dice are the game's own; the tests play rounds until the outcome they need comes up.
 */
@RunWith(Emulator.class)
public class CasinoTest {

    /**
     * Key codes as Emulator.press sends them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;
    /**
     * The keeper's position in map pixels; the walk heads to his row and then stops short of him.
     */
    static final int KEEPER_X = 224, KEEPER_Y = 416;

    @Test
    public void theKeeperOpensTheCasinoAndEachRoundTakesTheStake() throws Exception {
        RolePlayingCanvas map = newGame();
        map.setGold(1000);
        // The map's music is started first, so leaving the casino can be shown to bring it back.
        map.execute("midi.play(cg,-1)", null); // the map's music
        walkToTheKeeper(map);
        Emulator.press(FIRE);
        GambleScene casino = Emulator.until(GambleScene.class);
        assertEquals("the entry fee is paid", 1000 - Share.casinoEntryCost, map.getGold());

        boolean won = false, lost = false;
        // At most 20 rounds, alternating big and small, ending once both a win and a loss have
        // been seen.
        for (int round = 0; round < 20 && !(won && lost); round++) {
            boolean big = round % 2 == 0;
            int gold = map.getGold();
            Map<String, Integer> bag = bag(map);
            // Three steps of 10 make a stake of 30, matching the gold check below.
            boolean win = play(casino, 3, big);
            int[] dice = (int[]) field(casino, "diceValues");
            int sum = dice[0] + dice[1] + dice[2];
            // Big wins on a sum above 10 and small on 10 or less; with dice 6,3,2 the sum is 11,
            // so a big bet wins and a small one loses.
            assertEquals("a round is won when the chosen side comes up: dice " + Arrays.toString(dice), big, sum > 10 == win);
            assertEquals("the stake is taken, win or lose", gold - 30, map.getGold());
            if (win) {
                String prize = (String) field(casino, "resultText");
                assertTrue(prize + " is a prize of the first tier", Arrays.asList(Share.casinoReward1).contains(prize));
                // The expected bag counts the prize one more time.
                bag.merge(prize, 1, Integer::sum);
            }
            assertEquals("the bag after a " + (win ? "win" : "loss"), bag, bag(map));
            won |= win;
            lost |= !win;
            if (!(won && lost)) {
                // Fire continues only while the loop goes on, so after the last round its result
                // stays on screen.
                Emulator.press(FIRE); // 继续
            }
        }
        assertTrue("rounds gave a win and a loss", won && lost);

        assertNull("the casino is silent", MusicPlayer.getCurrentFile());
        Emulator.press(RIGHT_SOFT); // 退出
        Emulator.until(RolePlayingCanvas.class);
        // Leaving returns the same map object, not a new one.
        assertSame(map, Emulator.scene());
        assertMusic("/mid/cg.mid");
    }

    @Test
    public void theStakeChoosesThePrizeTier() throws Exception {
        RolePlayingCanvas map = newGame();
        map.setGold(99999);
        map.execute("game.gamble()", null); // the keeper's script, through the canvas's script entry
        GambleScene casino = Emulator.until(GambleScene.class);
        // A stake of 1000 takes 100 steps and picks the second prize tier; a stake of 2000 takes
        // 200 and picks the third.
        for (int stake : new int[] { 1000, 2000 }) {
            String[] tier = stake < 2000 ? Share.casinoReward2 : Share.casinoReward3;
            boolean win = false;
            for (int round = 0; round < 16 && !win; round++) {
                // Fire moves past the previous result; the first round at 1000 has none, while at
                // 2000 the winning 1000 result is still showing.
                if (round > 0 || stake > 1000) {
                    Emulator.press(FIRE); // 继续
                }
                win = play(casino, stake / 10, true);
            }
            assertTrue("a round at " + stake + " was won", win);
            String prize = (String) field(casino, "resultText");
            assertTrue(prize + " is a prize of the tier of " + stake, Arrays.asList(tier).contains(prize));
        }
    }

    @Test
    public void leavingBeforeARoundCostsOnlyTheEntryFee() throws Exception {
        RolePlayingCanvas map = newGame();
        map.setGold(500);
        map.execute("midi.play(cg,-1)", null);
        map.execute("game.gamble()", null);
        GambleScene casino = Emulator.until(GambleScene.class);
        Emulator.press(FIRE);
        // Fire with no stake shows the bet prompt (state 3), and the next fire dismisses it.
        Emulator.until("no stake: the prompt to bet", () -> (Integer) field(casino, "state") == 3);
        Emulator.press(FIRE);
        Emulator.until("the prompt goes", () -> (Integer) field(casino, "state") == 0);
        Emulator.press(UP);
        Emulator.press(UP);
        Emulator.until("a stake of 20", () -> (Integer) field(casino, "bet") == 20);
        // The soft key leaves before a roll, so only the entry fee is spent.
        Emulator.press(RIGHT_SOFT);
        Emulator.until(RolePlayingCanvas.class);
        assertEquals("the stake stays with the player", 500 - Share.casinoEntryCost, map.getGold());
        assertMusic("/mid/cg.mid");
    }

    /** Raises the stake by steps of 10, picks a side, rolls and waits for the result; true if won. */
    static boolean play(GambleScene casino, int steps, boolean big) throws Exception {
        Emulator.until("a new round", () -> (Integer) field(casino, "state") == 0);
        for (int i = 0; i < steps; i++) {
            Emulator.press(UP);
        }
        Emulator.press(big ? LEFT : RIGHT); // 押大 is the left box, 押小 the right one
        Emulator.press(FIRE);
        Emulator.until("the round's result", () -> (Integer) field(casino, "state") == 4);
        return (Boolean) field(casino, "won");
    }

    /** Walks from the start (0,0) down the left edge, then right until he faces the keeper. */
    static void walkToTheKeeper(RolePlayingCanvas map) throws Exception {
        Hero hero = map.getHero();
        // The keys are held until the position is reached, for at most 30000 ms.
        hold(DOWN, "down to the keeper's row", () -> hero.getY() >= KEEPER_Y, 30000);
        hold(RIGHT, "right up to the keeper", () -> hero.getX() >= KEEPER_X - 40, 30000);
    }

    static Map<String, Integer> bag(RolePlayingCanvas map) {
        Map<String, Integer> counts = new HashMap<>();
        for (int category = 0; category < 4; category++) {
            for (Object o : map.getItemBag().getCategory(category)) {
                Item item = (Item) o;
                // Each code maps to its item's getPosition(); a win expects the prize's value one
                // higher, or 1 for a new code.
                counts.put(item.itemCode, item.getPosition());
            }
        }
        return counts;
    }
}
