/*
 * Drives the game through its menus to save into a slot, leave to the main menu and continue that
 * slot, then checks what the loaded game holds. saveToSlot, leaveToMainMenu and continueSlot are
 * meant to be chained in that order: each starts on the screen the one before left, and each step
 * waits for the menu state that MenuTest's key expects. Share.titleRecords is static and holds one
 * record per slot, which is how the tests see a save. One test writes to a file store in a
 * temporary folder and reloads the game through a fresh class loader, so the second run starts
 * with no statics left.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MenuTest.*;
import static unnamed.Emulator.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;

import cn.com.cyrotor.twof.system.MenuCanvas;
import cn.com.cyrotor.twof.system.Share;

/**
 * Saving from the menu's system page into a slot, leaving to the main menu and continuing that slot
 * (再续前缘). The record store lives as long as the test method.
 */
@RunWith(Emulator.class)
public class SaveTest {

    /** System tab → 保存进度 → the slot; waits until the records are written. */
    static void saveToSlot(final RolePlayingCanvas rpc, final int slot) throws Exception {
        // -1 for an empty slot, so any written record passes the wait below; for a used slot only
        // a newer time passes, so a second save into the same slot is not mistaken for the old
        // one.
        final long before = Share.titleRecords[slot] == null ? -1 : Share.titleRecords[slot].getTime();
        key(rpc, LEFT_SOFT, 0, true);
        // The tabs are stepped one RIGHT at a time, each waited on, until state 4, the system tab.
        for (int tab = 1; tab <= 4; tab++) {
            key(rpc, RIGHT, tab, true);
        }
        key(rpc, DOWN, 4, true); // 游戏帮助
        key(rpc, DOWN, 4, true); // 保存进度
        // FIRE on 保存进度 opens the slot list, state 11; slot n then takes n DOWN presses (none for
        // slot 0).
        key(rpc, FIRE, 11, true);
        for (int i = 0; i < slot; i++) {
            key(rpc, DOWN, 11, true);
        }
        // This press is not waited on through the menu state; the save is done when the slot has a
        // newer record and saveState is back to 0.
        Emulator.press(FIRE);
        Emulator.until("the save", () -> Share.titleRecords[slot] != null && Share.titleRecords[slot].getTime() > before
                && (Integer) field(rpc, "saveState") == 0);
    }

    /** From the save page: back to the system page, 离开游戏, 是 → the main menu. */
    static MenuCanvas leaveToMainMenu(RolePlayingCanvas rpc) throws Exception {
        // RIGHT_SOFT leaves the slot list for the system page; two DOWN presses reach 离开游戏, whose
        // FIRE opens the confirmation, state 20.
        key(rpc, RIGHT_SOFT, 4, true);
        key(rpc, DOWN, 4, true);
        key(rpc, DOWN, 4, true); // 离开游戏
        key(rpc, FIRE, 20, true);
        Emulator.press(LEFT_SOFT);
        return Emulator.until(MenuCanvas.class);
    }

    /** 再续前缘, then FIRE on the slot (after the given DOWN presses). */
    static RolePlayingCanvas continueSlot(final MenuCanvas title, int downs) throws Exception {
        Emulator.press(RIGHT);
        // The title's selectedIndex must reach 1 before FIRE, or FIRE would open another entry.
        Emulator.until("再续前缘", () -> (Integer) field(title, "selectedIndex") == 1);
        Emulator.press(FIRE);
        Emulator.until("the slots", () -> (Integer) field(title, "state") == 2);
        for (int i = 0; i < downs; i++) {
            Emulator.press(DOWN);
        }
        Emulator.press(FIRE);
        // onMap waits until houshan is loaded and saveRecord is null again, so the returned canvas
        // is playable.
        return onMap();
    }

    @Test
    public void aSavedGameContinuesWhereItWasLeft() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        // Spending 20 of the 200 on 金疮药 leaves 180, which the checks after loading expect.
        openShop(rpc); // 200 gold, event 50, task 1, the side quest
        key(rpc, FIRE, 7, true);
        key(rpc, FIRE, 8, true);
        key(rpc, FIRE, 7, true); // bought 金疮药: 180 gold
        // The first RIGHT_SOFT backs out of the goods to the shop (state 6), the second closes the
        // menu.
        key(rpc, RIGHT_SOFT, 6, true);
        key(rpc, RIGHT_SOFT, 6, false);
        rpc.execute("player.addItem(铁剑)", null);
        PartyMember before = member(rpc);
        before.equipWeapon(new Item("铁剑"), rpc);
        rpc.getItemBag().removeItem(new Item("铁剑"), 1);
        before.setCurrentLife(55);
        rpc.getHero().setX(150);
        rpc.getHero().setY(120);

        saveToSlot(rpc, 0);
        MenuCanvas title = leaveToMainMenu(rpc);
        // A record carries its thumbnail and time text, so both are checked after leaving the
        // game.
        assertEquals(1600, Share.titleRecords[0].thumbnail.length);
        assertNotNull(Share.titleRecords[0].getTimeText());
        rpc = continueSlot(title, 0);

        assertEquals(150, rpc.getHero().getX());
        assertEquals(120, rpc.getHero().getY());
        assertEquals(180, rpc.getGold());
        assertEquals(1, count(rpc, "金疮药"));
        assertEquals(1, rpc.getTaskId());
        // event 50 is the one marked by the merchant's first talk, so it must survive the load.
        assertEquals(1L, rpc.variables.evaluate("event50"));
        assertArrayEquals(new int[] { 0 }, rpc.getUnlockedIndices());
        assertEquals(1, rpc.players.size());
        PartyMember after = member(rpc);
        assertEquals("秦沐枫", after.name);
        assertEquals(before.getLevel(), after.getLevel());
        assertEquals(55, after.getCurrentLife());
        assertEquals(before.getMaxLife(), after.getMaxLife());
        assertEquals(before.getCurrentQi(), after.getCurrentQi());
        assertEquals("铁剑", after.getWeapon().itemCode);
        assertEquals(before.getAttack() + before.getTotalAttack(), after.getAttack() + after.getTotalAttack());
        assertEquals(before.getMaxDefense() + before.getTotalDefense(), after.getMaxDefense() + after.getTotalDefense());
        assertEquals(before.hitX, after.hitX);
        assertEquals(before.skills.length, after.skills.length);
        // the stat formulas came back: a level-up computes the next level's figures
        after.levelUp();
        assertEquals(140, after.getMaxLife());
        // and a fight takes the loaded member in with his figures
        rpc.execute("game.fightWith(0,-1,-1,0,zhandou,100,1)", null);
        final FightCanvas fight = Emulator.until(FightCanvas.class);
        Emulator.until("the party in the fight", () -> field(fight, "party") != null && ((Object[]) field(fight, "party"))[0] != null);
        Fighter fighter = (Fighter) ((Object[]) field(fight, "party"))[0];
        // The fighter's hp less the life his equipment adds is the 140 from the level-up.
        assertEquals(140, fighter.getHp() - after.getTotalLife());
        // maxHp is a private field of Combatant, so it is read by reflection.
        java.lang.reflect.Field maxHp = Combatant.class.getDeclaredField("maxHp");
        maxHp.setAccessible(true);
        assertEquals(140, maxHp.getInt(fighter));
    }

    /** The host's file record store (the README's start command) in a folder of the test's own. */
    static void fileStore(final File folder) {
        // getSuiteFolder is overridden so the records are written to this test's folder; init must
        // run before the store replaces the emulator's record store manager.
        FileRecordStoreManager store = new FileRecordStoreManager() {
            @Override
            protected File getSuiteFolder() {
                return folder;
            }
        };
        store.init(MIDletBridge.getMicroEmulator());
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
    }

    @Test
    public void aSaveOutlastsQuittingAndStartingTheGameAgain() throws Exception {
        File folder = Files.createTempDirectory("rms").toFile();
        fileStore(folder);
        RolePlayingCanvas rpc = newGame(false);
        rpc.getHero().setX(150);
        rpc.getHero().setY(120);
        saveToSlot(rpc, 0);
        leaveToMainMenu(rpc);
        // The running MIDlet is kept so that the end of the game can be seen as a change of
        // MIDlet.
        Object game = MIDletBridge.getCurrentMIDlet();
        Emulator.press(LEFT); // 退隐江湖
        Emulator.press(FIRE);
        Emulator.press(LEFT_SOFT); // 是
        Emulator.press(LEFT_SOFT);
        Emulator.until("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game);
        // The game's loops must have ended before the second run starts, or they would still be
        // running alongside it.
        Emulator.awaitLoopsEnd();
        // started again: a fresh class loader, as a new run loads the game with no statics left
        Emulator.freshLoader().loadClass(SaveTest.class.getName()).getMethod("continueAfterRestart", File.class).invoke(null, folder);
    }

    /** The second run of {@link #aSaveOutlastsQuittingAndStartingTheGameAgain()}. */
    public static void continueAfterRestart(File folder) throws Exception {
        // The fresh loader has its own statics, so the file store must be installed again for this
        // run to read the same folder.
        fileStore(folder);
        MenuCanvas title = toMainMenu(false);
        assertEquals(1600, Share.titleRecords[0].thumbnail.length);
        assertNotNull(Share.titleRecords[0].getTimeText());
        RolePlayingCanvas rpc = continueSlot(title, 0);
        assertEquals(150, rpc.getHero().getX());
        assertEquals(120, rpc.getHero().getY());
    }

    // ---------------------------------------------------------------- faults in the rules

    @Test
    public void aMemberWhoLeftThePartyKeepsQiAcrossASave() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        rpc.execute("game.addPlayData(config_qmf);game.leavePlayData(1)", null);
        // qi must be above zero, or a qi lost in the save would go unnoticed.
        int qi = ((PartyMember) field(rpc, "departedPlayer")).getCurrentQi();
        assertTrue(qi > 0);
        saveToSlot(rpc, 0);
        rpc = continueSlot(leaveToMainMenu(rpc), 0);
        // intoPlayData brings the departed member back, giving a party of two.
        rpc.execute("game.intoPlayData()", null);
        assertEquals(2, rpc.players.size());
        assertEquals(qi, ((PartyMember) rpc.players.elementAt(1)).getCurrentQi());
    }

    @Test
    public void savingIntoAUsedSlotReplacesItsGame() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        rpc.setGold(10);
        saveToSlot(rpc, 1);
        // The two RIGHT_SOFT presses leave the slot list and then close the menu, so the gold can
        // change before the second save.
        key(rpc, RIGHT_SOFT, 4, true);
        key(rpc, RIGHT_SOFT, 4, false);
        rpc.setGold(20);
        saveToSlot(rpc, 1);
        // One DOWN selects slot 1, so 20 shows that the second save replaced the first.
        rpc = continueSlot(leaveToMainMenu(rpc), 1);
        assertEquals(20, rpc.getGold());
    }

    @Test
    public void aSaveAtTheBottomEdgeOfTheMapIsWritten() throws Exception {
        final RolePlayingCanvas rpc = newGame(false);
        rpc.getHero().setX(100);
        rpc.getHero().setY(508); // houshan is 512 high: the hero stands at the foot of the screen
        // The save waits until the camera has followed the hero down to 508, so the thumbnail is
        // taken with the camera at the map's bottom edge.
        Emulator.until("the camera", () -> (Integer) field(rpc, "focusY") == 508);
        saveToSlot(rpc, 0);
        assertEquals(1600, Share.titleRecords[0].thumbnail.length);
    }
}
