/*
 * Drives the merchant's forge on a fresh game through simulated key presses, leaning on the shop,
 * equipment and save helpers of MenuTest and SaveTest. forge is the shared path from the shop's
 * first page into the forge list, and tip reads the menu's tip text that the fault test checks.
 * The first test carries a forged sword through equipping, saving and continuing; the second
 * checks the forge's refusals; the third scans painted pixels to check how a scrolled list is
 * drawn.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;
import static unnamed.SaveTest.*;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import cn.com.cyrotor.twof.system.StartTest;

/**
 * The merchant's third trade, 锻造: five 玄铁碎片 turn a weapon "X" (or "X+n") into "X+(n+1)".
 */
@RunWith(Emulator.class)
public class ForgeTest {

    /** From the shop's first page: 锻造, the forge's list. */
    static void forge(RolePlayingCanvas rpc, int state) throws Exception {
        // Two downs move from 购买 past 卖出 to the third option, 锻造.
        key(rpc, DOWN, 6, true);
        key(rpc, DOWN, 6, true);
        // Callers pass 9 when the bag holds a weapon the forge can list, and 6 when it holds none
        // and only the tip is shown.
        key(rpc, FIRE, state, true);
    }

    static Object tip(RolePlayingCanvas rpc) throws Exception {
        return field(menu(rpc), "tipText");
    }

    @Test
    public void theChestsPiecesForgeTheBoughtSwordWhichIsWornAndKeptBySaving() throws Exception {
        final RolePlayingCanvas map = newGame(false);
        map.execute("player.setPosition(352,280)", null);
        // Holding up from 352,280 opens the chest of npcStates[6], which gives the five pieces the
        // forge needs.
        hold(UP, "the chest opened", () -> map.npcStates[6] == 1);
        assertEquals(5, count(map, "玄铁碎片"));
        openShop(map);
        assertArrayEquals(new String[] { "购买", "卖出", "锻造" }, (String[]) field(menu(map), "options"));
        // Buys 铁剑, the third entry of the buy list, then backs out to the first page with the
        // right soft key.
        key(map, FIRE, 7, true);
        key(map, DOWN, 7, true);
        key(map, DOWN, 7, true); // 铁剑
        key(map, FIRE, 8, true);
        key(map, FIRE, 7, true);
        key(map, RIGHT_SOFT, 6, true);
        forge(map, 9);
        assertEquals("only the bought sword: the worn pieces are not in the bag", 1, ((Vector<?>) field(menu(map), "upgradeItems")).size());
        StartTest.paint(map);
        key(map, FIRE, 9, true); // 确定 / 取消
        StartTest.paint(map);
        // The second fire confirms: five 玄铁碎片 are spent and 铁剑 becomes 铁剑+1.
        key(map, FIRE, 9, true);
        assertEquals(0, count(map, "铁剑"));
        assertEquals(1, count(map, "铁剑+1"));
        assertEquals(0, count(map, "玄铁碎片"));
        key(map, RIGHT_SOFT, 9, false);
        // worn from the equipment tab: the attack rises from 木剑's 5 to its 15
        PartyMember hero = member(map);
        int attack = shown(hero)[0];
        key(map, LEFT_SOFT, 0, true);
        key(map, RIGHT, 1, true);
        key(map, RIGHT, 2, true);
        key(map, DOWN, 2, true);
        wearFirstFit(map);
        assertEquals("铁剑+1", hero.getWeapon().itemCode);
        assertEquals(attack - 5 + 15, shown(hero)[0]);
        key(map, RIGHT_SOFT, 2, true);
        key(map, RIGHT_SOFT, 2, false);
        // Saving, leaving to the main menu and continuing slot 0 checks that the weapon code and
        // the shown attack survive a reload.
        saveToSlot(map, 0);
        RolePlayingCanvas again = continueSlot(leaveToMainMenu(map), 0);
        assertEquals("铁剑+1", member(again).getWeapon().itemCode);
        assertEquals(attack - 5 + 15, shown(member(again))[0]);
    }

    // ---------------------------------------------------------------- faults in the rules

    @Test
    public void theForgeListsOnlyForgeableEquipmentNeedsFivePiecesAndStopsAtPlusFive() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        rpc.execute("player.addItem(木剑);player.addItem(青锋剑)", null);
        openShop(rpc);
        forge(rpc, 6);
        assertEquals("背包中没有可以升级的武器", tip(rpc));
        // Four pieces are one short of five, so the forge refuses with 材料不足 and spends neither the
        // sword nor the pieces.
        rpc.execute("player.addItem(铁剑+4);player.addItem(玄铁碎片);player.addItem(玄铁碎片);player.addItem(玄铁碎片);player.addItem(玄铁碎片)", null);
        key(rpc, FIRE, 9, true);
        key(rpc, FIRE, 9, true);
        key(rpc, FIRE, 9, true);
        assertEquals("材料不足", tip(rpc));
        assertEquals(1, count(rpc, "铁剑+4"));
        assertEquals(4, count(rpc, "玄铁碎片"));
        // The fifth piece lets the same choice succeed: 铁剑+4 becomes 铁剑+5 and all five pieces are
        // spent.
        rpc.execute("player.addItem(玄铁碎片)", null);
        key(rpc, FIRE, 9, true);
        assertEquals(0, count(rpc, "铁剑+4"));
        assertEquals(1, count(rpc, "铁剑+5"));
        key(rpc, FIRE, 9, true); // the +5 stands in the list where the +4 was
        key(rpc, FIRE, 9, true);
        // No pieces are left here, yet the tip reports the top level rather than 材料不足.
        assertEquals("已经到最高等级!", tip(rpc));
        assertEquals(1, count(rpc, "铁剑+5"));
    }

    /** Six swords scroll in four rows: each row shows its own name, and 确定/取消 stand beside the chosen (last) one. */
    @Test
    public void aLongListDrawsEachNameInItsRowAndTheChoiceBesideTheChosenOne() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        rpc.execute("player.addItem(铁剑);player.addItem(铁剑+1);player.addItem(铁剑+2);player.addItem(铁剑+3);player.addItem(铁剑+4);player.addItem(铁剑+5)", null);
        openShop(rpc);
        forge(rpc, 9);
        // Five downs move from the first sword to the sixth; with four visible rows the list
        // scrolls so that it sits on row 3.
        for (int i = 0; i < 5; i++)
            key(rpc, DOWN, 9, true);
        key(rpc, FIRE, 9, true);
        // Painting before the fade-in ends would give pixels that are still being faded.
        Emulator.until("the map's fade-in over", () -> field(field(rpc, "framePainter"), "maskOffset").equals(16));
        int[] rgb = new int[240 * 320];
        StartTest.paint(rpc).getRGB(rgb, 0, 240, 0, 0, 240, 320);
        assertEquals("the last on the last row", 3, field(menu(rpc), "scrollRow"));
        // the chosen row is the one box in the selection colour; the rows stand 35 px apart
        int top = -1, left = -1;
        for (int p = 0; p < rgb.length && top < 0; p++)
            if ((rgb[p] & 0xFFFFFF) == cn.com.cyrotor.twof.system.Share.dialogBackgroundColor) {
                // The first pixel in the dialog background colour is the chosen box, which is row
                // 3, so row 0's top is three 35 px rows higher: a hit at y=200 gives top=95.
                top = p / 240 - 3 * 35;
                left = p % 240;
            }
        for (int row = 0; row < 4; row++) {
            boolean named = false;
            // Looks for white text pixels within 2 to 25 px below each row's top and 120 px to the
            // right of the box's left edge.
            for (int y = top + row * 35 + 2; y < top + row * 35 + 26; y++)
                for (int x = left; x < left + 120; x++)
                    named |= (rgb[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF;
            assertTrue("row " + row + " shows a name", named);
        }
        int choice = -1;
        for (int p = 0; p < rgb.length && choice < 0; p++)
            if ((rgb[p] & 0xFFFFFF) == 0x603F2E)
                choice = p / 240;
        // The 确定 mark must fall inside the 35 px band of the chosen row.
        assertTrue("确定 at " + choice + " beside the chosen row at " + (top + 3 * 35), choice >= top + 3 * 35 && choice < top + 4 * 35);
    }
}
