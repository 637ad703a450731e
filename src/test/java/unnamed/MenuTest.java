package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The in-game menu and the merchant's shop on houshan, played with the keys from a new game.
 */
@RunWith(Emulator.class)
public class MenuTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Waits for houshan to be up and playable. */
    static RolePlayingCanvas onMap() throws Exception {
        Emulator.until("houshan", () -> Emulator.scene() instanceof RolePlayingCanvas
                && "houshan".equals(field(Emulator.scene(), "mapName")) && !GameCanvas.isInTransition(GameCanvas.getInstance())
                && (Boolean) field(Emulator.scene(), "initialized") && field(Emulator.scene(), "saveRecord") == null);
        return (RolePlayingCanvas) Emulator.scene();
    }

    /** Presses a key and waits until the menu is in the given state (and shown or hidden). */
    static void key(final RolePlayingCanvas rpc, int code, final int state, final boolean shown) throws Exception {
        Emulator.press(code);
        Emulator.until("menu state " + state, () -> menu(rpc).isShowing() == shown && (Integer) field(menu(rpc), "state") == state);
    }

    static PartyMember member(RolePlayingCanvas rpc) {
        return (PartyMember) rpc.players.elementAt(0);
    }

    /** Stands the hero above the merchant (slot 1, at 64,224), facing him, and presses FIRE. */
    static void talkToMerchant(final RolePlayingCanvas rpc) throws Exception {
        rpc.getHero().setX(64);
        rpc.getHero().setY(200);
        rpc.getHero().setAction(2);
        Emulator.press(FIRE);
    }

    /** The first talk gives 200 gold (and the side quest); its dialog is paged away. The next talk opens the shop. */
    static void openShop(final RolePlayingCanvas rpc) throws Exception {
        talkToMerchant(rpc);
        Emulator.until("the merchant's gift", () -> rpc.getGold() == 200 && rpc.dialogBox.isBusy());
        pageDialogAway(rpc);
        talkToMerchant(rpc);
        Emulator.until("the shop", () -> menu(rpc).isShowing() && (Integer) field(menu(rpc), "state") == 6);
    }

    @Test
    public void usingAConsumableHealsTheMemberAndShrinksTheStack() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        rpc.execute("player.addItem(金疮药);player.addItem(金疮药)", null);
        member(rpc).setCurrentLife(20);
        key(rpc, LEFT_SOFT, 0, true); // the menu, on the status tab
        key(rpc, RIGHT, 1, true); // bag tab
        key(rpc, DOWN, 1, true); // into the bag: category 药品
        key(rpc, DOWN, 1, true); // row 0
        key(rpc, FIRE, 16, true); // 使用 / 返回
        key(rpc, FIRE, 13, true); // choose the member
        key(rpc, FIRE, 1, true); // use it on him
        assertEquals(70, member(rpc).getCurrentLife());
        assertEquals(1, count(rpc, "金疮药"));
    }

    /** Pages the open dialog away with FIRE, as a player reads it. */
    static void pageDialogAway(RolePlayingCanvas rpc) throws Exception {
        while (rpc.dialogBox.isBusy()) {
            Emulator.press(FIRE);
            Thread.sleep(50);
        }
    }

    /** On the equipment tab, with a slot chosen: 装备, and the bag's first piece that fits is worn. */
    static void wearFirstFit(RolePlayingCanvas rpc) throws Exception {
        key(rpc, FIRE, 14, true); // 装备 / 取消
        key(rpc, FIRE, 15, true); // the bag's pieces that fit
        key(rpc, FIRE, 2, true); // wear it
    }

    /** The figures the status and equipment pages show: attack, defence, dodge, crit. */
    static int[] shown(PartyMember h) {
        return new int[] { h.getAttack() + h.getTotalAttack(), h.getMaxDefense() + h.getTotalDefense(),
                h.getMaxCrit() + h.getTotalAgility(), h.getMaxDodge() + h.getTotalCrit() };
    }

    @Test
    public void equippingEachSlotChangesTheFiguresAndReturnsTheOldPieceToTheBag() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        rpc.execute("player.addItem(铁剑);player.addItem(皮甲);player.addItem(布靴);player.addItem(护身符)", null);
        PartyMember hero = member(rpc);
        int[] before = shown(hero);
        key(rpc, LEFT_SOFT, 0, true);
        key(rpc, RIGHT, 1, true);
        key(rpc, RIGHT, 2, true); // equipment tab
        for (int slot = 0; slot < 4; slot++) {
            key(rpc, DOWN, 2, true); // weapon, clothes, shoes, accessory
            wearFirstFit(rpc);
        }
        assertEquals("铁剑", hero.getWeapon().itemCode);
        assertEquals("皮甲", hero.getClothes().itemCode);
        assertEquals("布靴", hero.getShoes().itemCode);
        assertEquals("护身符", hero.getAccessory().itemCode);
        assertArrayEquals(new int[] { before[0] - 5 + 12, before[1] - 3 + 8, before[2] - 1 + 3, before[3] - 1 + 3 }, shown(hero));
        for (String old : new String[] { "木剑", "布衣", "草鞋", "玉佩" }) {
            assertEquals(old, 1, count(rpc, old));
        }
        assertEquals(0, count(rpc, "铁剑") + count(rpc, "皮甲") + count(rpc, "布靴") + count(rpc, "护身符"));
    }

    @Test
    public void buyingTakesGoldAndSellingGivesItBack() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        openShop(rpc);
        key(rpc, FIRE, 7, true); // 购买: the goods
        key(rpc, FIRE, 8, true); // 金疮药: 确定 / 取消
        key(rpc, FIRE, 7, true);
        assertEquals(180, rpc.getGold());
        assertEquals(1, count(rpc, "金疮药"));
        key(rpc, RIGHT_SOFT, 6, true);
        key(rpc, DOWN, 6, true);
        key(rpc, FIRE, 7, true); // 卖出: the bag
        key(rpc, FIRE, 8, true);
        key(rpc, FIRE, 7, true);
        assertEquals(190, rpc.getGold());
        assertEquals(0, count(rpc, "金疮药"));
    }

    // ---------------------------------------------------------------- faults in the rules

    @Test
    public void aPurchaseBeyondTheGoldIsRefused() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        openShop(rpc);
        key(rpc, FIRE, 7, true);
        for (int i = 0; i < 5; i++) {
            key(rpc, DOWN, 7, true); // 回气丹, 铁剑, 皮甲, 布靴, 青锋剑 (500)
        }
        key(rpc, FIRE, 8, true);
        key(rpc, FIRE, 7, true);
        assertEquals(200, rpc.getGold());
        assertEquals(0, count(rpc, "青锋剑"));
        assertEquals("你的钱不够", field(menu(rpc), "tipText"));
    }

    @Test
    public void equipmentAboveTheMembersLevelStaysInTheBag() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        rpc.execute("player.addItem(青锋剑)", null); // level 5
        key(rpc, LEFT_SOFT, 0, true);
        key(rpc, RIGHT, 1, true);
        key(rpc, DOWN, 1, true);
        key(rpc, RIGHT, 1, true); // category 装备
        key(rpc, DOWN, 1, true);
        key(rpc, FIRE, 16, true);
        key(rpc, FIRE, 13, true);
        key(rpc, FIRE, 1, true);
        assertEquals("木剑", member(rpc).getWeapon().itemCode);
        assertEquals(1, count(rpc, "青锋剑"));
        assertEquals("人物等级不够", field(menu(rpc), "tipText"));
    }
}
