package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;
import static unnamed.MenuTest.*;
import static unnamed.SaveTest.*;
import static cn.com.cyrotor.twof.system.StartTest.paint;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * 司马紫嫣 (NPC slot 8, at 256,64 on houshan) joins the party at her first talk: the menu, the fights and
 * the saves then serve two members.
 */
@RunWith(Emulator.class)
public class CompanionTest {

    /** Stands the hero above her, facing her, talks and pages the dialog away; returns the second member. */
    static PartyMember join(final RolePlayingCanvas rpc) throws Exception {
        rpc.getHero().setX(256);
        rpc.getHero().setY(40);
        rpc.getHero().setAction(2);
        Emulator.press(FIRE);
        Emulator.until("her talk", () -> rpc.dialogBox.isBusy());
        pageDialogAway(rpc);
        return (PartyMember) rpc.players.elementAt(rpc.players.size() - 1);
    }

    @Test
    public void sheJoinsOnceTheMenuServesEachMemberAndASaveKeepsHer() throws Exception {
        RolePlayingCanvas rpc = newGame(false);
        PartyMember her = join(rpc);
        assertEquals("司马紫嫣", her.name);
        assertEquals(6, her.skills.length);
        assertEquals("琴音1", her.skillAt(0).name);
        join(rpc);
        assertEquals("a second talk adds no one", 2, rpc.players.size());
        PartyMember hero = member(rpc);
        rpc.execute("player.addItem(铁剑);player.addItem(金疮药)", null);
        her.setCurrentLife(20);
        int life = hero.getCurrentLife();
        // status page: right shows her
        key(rpc, LEFT_SOFT, 0, true);
        key(rpc, DOWN, 0, true);
        key(rpc, RIGHT, 0, true);
        assertEquals(1, field(menu(rpc), "heroIndex"));
        paint(rpc);
        key(rpc, LEFT, 0, true);
        assertEquals(0, field(menu(rpc), "heroIndex"));
        key(rpc, RIGHT_SOFT, 0, true);
        // equipment page: right chooses her, and the sword goes to her
        key(rpc, RIGHT, 1, true);
        key(rpc, RIGHT, 2, true);
        key(rpc, DOWN, 2, true);
        key(rpc, RIGHT, 2, true);
        paint(rpc);
        wearFirstFit(rpc);
        assertEquals("铁剑", her.getWeapon().itemCode);
        assertEquals("木剑", hero.getWeapon().itemCode);
        key(rpc, RIGHT_SOFT, 2, true);
        // the bag: 金疮药 asks who, and heals her
        key(rpc, LEFT, 1, true);
        key(rpc, DOWN, 1, true);
        key(rpc, DOWN, 1, true);
        key(rpc, FIRE, 16, true);
        key(rpc, FIRE, 13, true);
        key(rpc, DOWN, 13, true);
        paint(rpc);
        key(rpc, FIRE, 1, true);
        assertEquals(70, her.getCurrentLife());
        assertEquals(life, hero.getCurrentLife());
        key(rpc, RIGHT_SOFT, 1, true);
        key(rpc, RIGHT_SOFT, 1, false);

        saveToSlot(rpc, 0);
        rpc = continueSlot(leaveToMainMenu(rpc), 0);
        assertEquals(2, rpc.players.size());
        PartyMember again = (PartyMember) rpc.players.elementAt(1);
        assertEquals("司马紫嫣", again.name);
        assertEquals(her.getLevel(), again.getLevel());
        assertEquals(70, again.getCurrentLife());
        assertEquals("铁剑", again.getWeapon().itemCode);
        assertEquals(1, again.learnedSkills.size());
        assertEquals("琴音1", again.skillAt(0).name);
        assertEquals(6, again.skills.length);
    }

    @Test
    public void bothFightEachInHerOwnTurnAndTheWinGivesBothExperience() throws Exception {
        RolePlayingCanvas map = newGame(false);
        PartyMember her = join(map), hero = member(map);
        map.execute("game.fightWith(0,0,-1,0,zhandou,100,1)", null); // two bandits, from the map's own script entry
        final FightCanvas fight = Emulator.until(FightCanvas.class);
        assertEquals(2, fight.party.length);
        // she is the quicker: her turn comes first, and 技 lists her skills
        FightTest.untilTurn(fight);
        assertTrue(fight.party[1].isActing());
        assertFalse(fight.party[0].isActing());
        int qi = her.getCurrentQi();
        Emulator.press(RIGHT);
        Emulator.until("技 chosen", () -> fight.commandIndex == 1 && !fight.sideStepMode);
        Emulator.press(FIRE);
        assertEquals(2, fight.menuState);
        paint(fight);
        Emulator.press(FIRE); // 琴音1, aimed at the first bandit
        Emulator.press(FIRE);
        assertEquals(qi - 5, her.getCurrentQi());
        Combatant bandit = fight.enemies[0];
        Emulator.until("her skill's blow", () -> ((Integer) field(bandit, "damage")) > 0);
        // then his turn
        FightTest.untilTurn(fight);
        assertTrue(fight.party[0].isActing());
        FightTest.winByAttacks(fight);
        assertSame(map, Emulator.until(RolePlayingCanvas.class));
        // 300 experience shared: 150 each, level 2 with 50 left
        assertEquals(2, hero.getLevel());
        assertEquals(2, her.getLevel());
        assertEquals(50, hero.getExp());
        assertEquals(50, her.getExp());
    }
}
