package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import cn.com.cyrotor.twof.system.Share;

/**
 * Paid offers: the fee seller on houshan (NPC slot 5) offers flying behind the fee page and
 * double training straight away; the billing stand-in refuses unless test code sets it paid.
 */
@RunWith(Emulator.class)
public class FeeTest {

    /** Walks up to the fee seller (slot 5 stands at 96,448), faces him and talks: fire. */
    static void talkToFeeSeller(RolePlayingCanvas map) throws Exception {
        map.execute("player.setPosition(96,424);player.setDirection(down)", null);
        Emulator.press(-5);
    }

    /** Asks for flying on the fee page (left soft key) and waits for the billing answer. */
    static void buyFlying(final RolePlayingCanvas map) throws Exception {
        talkToFeeSeller(map);
        Emulator.until("the fee page", () -> (Boolean) field(map, "feeDialogShown"));
        Emulator.press(-6);
        Emulator.until("the request on its way", () -> menu(map).dialogShowing);
        answer(map);
    }

    /** Waits for the billing answer: the menu's fee dialog closes and the offer's result script shows its info. */
    static void answer(final RolePlayingCanvas map) throws Exception {
        Emulator.until("the billing answer", () -> !menu(map).dialogShowing && !menu(map).isShowing()
                && ("购买成功".equals(field(map, "infoText")) || "购买未完成".equals(field(map, "infoText"))));
    }

    @Test
    public void refusedOfferGrantsNothingAndShowsTheRefusal() throws Exception {
        RolePlayingCanvas map = newGame(false);
        assertTrue(map.checkConditions(new String[] {"fee==valid"}));
        buyFlying(map);
        assertFalse("fee 4 stays unmarked", Share.hasFee(4));
        assertEquals("购买未完成", field(map, "infoText"));
        assertTrue(map.checkConditions(new String[] {"fee==denied", "!feeMarked(4)"}));
        assertFalse(map.checkConditions(new String[] {"fee==valid"}));
        // play goes on: the hero walks again
        int y = map.getHero().getY();
        hold(-1, "a step up", () -> map.getHero().getY() < y);
    }

    @Test
    public void paidOfferGrantsFlying() throws Exception {
        SmsBilling.paidForTests = true;
        final RolePlayingCanvas map = newGame(false);
        buyFlying(map);
        assertTrue("fee 4 is marked", Share.hasFee(4));
        assertEquals("购买成功", field(map, "infoText"));
        assertTrue(map.checkConditions(new String[] {"fee==valid", "feeMarked(4)"}));
        Emulator.press(42);
        Emulator.until("flight", () -> RolePlayingCanvas.flying);
    }

    @Test
    public void flyKeyStaysOnTheGroundUnpaid() throws Exception {
        RolePlayingCanvas map = newGame(false);
        buyFlying(map); // refused; flying itself is allowed on houshan now
        assertTrue((Boolean) field(map, "flyEnabled"));
        Emulator.press(42);
        Thread.sleep(300);
        assertFalse(map.getHero().isFinishing());
        assertFalse(RolePlayingCanvas.flying);
    }

    /** The fee conditions follow the last answer: a refusal (fee==denied) and then a paid direct offer (fee==valid). */
    @Test
    public void feeStateFollowsTheLastAnswer() throws Exception {
        final RolePlayingCanvas map = newGame(false);
        buyFlying(map); // refused: fee==denied
        SmsBilling.paidForTests = true;
        talkToFeeSeller(map); // now double training, asked at once with system.fee(0)
        Emulator.until("the request", () -> menu(map).dialogShowing);
        Emulator.until("the paid answer", () -> "购买成功".equals(field(map, "infoText")));
        assertTrue("double training", Share.hasFee(0));
        assertTrue(map.checkConditions(new String[] {"fee==valid", "feeMarked(0)"}));
        assertFalse(map.checkConditions(new String[] {"fee==denied"}));
    }

    /** Double training bought from the seller (cancel the flying page, talk again) doubles a won fight's gold. */
    @Test
    public void paidDoubleTrainingDoublesTheFightsGold() throws Exception {
        SmsBilling.paidForTests = true;
        final RolePlayingCanvas map = newGame(false);
        talkToFeeSeller(map);
        Emulator.until("the fee page", () -> (Boolean) field(map, "feeDialogShown"));
        Emulator.press(-7); // cancel: nothing asked, nothing granted
        Emulator.until("the page closed", () -> !(Boolean) field(map, "feeDialogShown"));
        assertFalse(menu(map).dialogShowing);
        talkToFeeSeller(map);
        Emulator.until("the request", () -> menu(map).dialogShowing);
        answer(map);
        assertTrue(Share.hasFee(0));
        assertFalse(Share.hasFee(4));
        int gold = map.getGold();
        map.execute("player.setPosition(416,40)", null);
        FightTest.winByAttacks(FightTest.talkToTheFighter(map));
        assertSame(map, Emulator.until(RolePlayingCanvas.class));
        assertEquals(gold + 2 * 30, map.getGold());
    }
}
