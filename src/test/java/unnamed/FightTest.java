package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import cn.com.cyrotor.twof.system.MenuCanvas;
import cn.com.cyrotor.twof.system.MusicPlayer;

/**
 * Fights as a player meets them on houshan: the slot-2 fighter (416,96) fights at a word, the chief
 * patrolling the middle of the hill catches the hero. Each test starts a new game from the real start.
 */
@RunWith(Emulator.class)
public class FightTest {

    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

    @Test
    public void aFightWonByAttacksReturnsToTheMapWithMoreGoldAndExperience() throws Exception {
        RolePlayingCanvas map = newGame();
        map.execute("midi.play(cg,-1)", null); // houshan's own scripts give it no music; the map's tune as a script sets it
        PartyMember hero = (PartyMember) map.players.elementAt(0);
        int gold = map.getGold(), drops = count(map, "金疮药") + count(map, "回气丹") + count(map, "玄铁碎片");
        FightCanvas fight = talkToTheFighter(map);
        assertEquals("/mid/zhandou.mid", MusicPlayer.getCurrentFile());
        winByAttacks(fight);
        assertSame(map, Emulator.until(RolePlayingCanvas.class));
        assertEquals(gold + 30, map.getGold());
        assertTrue("more experience", hero.getLevel() > 1 || hero.getExp() > 0);
        assertEquals(drops + 1, count(map, "金疮药") + count(map, "回气丹") + count(map, "玄铁碎片"));
        assertEquals("/mid/cg.mid", MusicPlayer.getCurrentFile());
    }

    @Test
    public void theFirstFightOffersTheFirstSkillWhichSpendsQiAndHits() throws Exception {
        RolePlayingCanvas map = newGame();
        PartyMember hero = (PartyMember) map.players.elementAt(0);
        FightCanvas fight = talkToTheFighter(map); // his first steps on houshan taught him 剑招1
        untilTurn(fight);
        int qi = hero.getCurrentQi();
        Emulator.press(RIGHT); // the wheel turns from 攻 to 技
        Emulator.until("技 chosen", () -> fight.commandIndex == 1 && !fight.sideStepMode);
        Emulator.press(FIRE); // the learnt skills
        assertEquals(2, fight.menuState);
        assertEquals(1, hero.learnedSkills.size());
        assertEquals("剑招1", hero.skillAt(0).name);
        cn.com.cyrotor.twof.system.StartTest.paint(fight); // the list is drawn
        Emulator.press(FIRE); // 剑招1, aimed at the first enemy
        Emulator.press(FIRE);
        assertEquals(qi - 5, hero.getCurrentQi());
        Combatant bandit = fight.enemies[0];
        Emulator.until("the skill's blow", () -> ((Integer) field(bandit, "damage")) > 0);
        winByAttacks(fight);
        Emulator.until(RolePlayingCanvas.class);
        assertEquals(2, hero.getLevel());
        assertEquals("剑招1 is learnt once", 1, hero.learnedSkills.size());
    }

    @Test
    public void fleeingReturnsToTheMap() throws Exception {
        RolePlayingCanvas map = newGame();
        PartyMember hero = (PartyMember) map.players.elementAt(0);
        int gold = map.getGold();
        FightCanvas fight = talkToTheFighter(map);
        untilTurn(fight);
        Emulator.press(LEFT); // the wheel turns back from 攻 to 逃
        Emulator.until("逃 chosen", () -> fight.commandIndex == 5 && !fight.guardMode);
        Emulator.press(FIRE); // the fighter's fight lets him go (100%)
        assertSame(map, Emulator.until(RolePlayingCanvas.class));
        assertEquals(gold, map.getGold());
        assertEquals(0, hero.getExp());
    }

    @Test
    public void theChiefCatchesTheHeroAndHisDefeatReachesTheMainMenu() throws Exception {
        RolePlayingCanvas map = newGame();
        walkTo(map, 0, 272); // down the left path, then towards the chief patrolling 320..352,288..304
        walkTo(map, 336, 272);
        FightCanvas fight = Emulator.until(FightCanvas.class);
        assertEquals("山大王", fight.enemies[0].animName);
        for (long end = System.currentTimeMillis() + 40000; !(Emulator.scene() instanceof MenuCanvas); ) {
            assertTrue("the fight lasts", System.currentTimeMillis() < end);
            if (fight.commandMenuOpen && fight.menuState == 0 && fight.commandIndex == 0 && !fight.guardMode && !fight.sideStepMode) {
                Emulator.press(FIRE);
                Emulator.press(FIRE);
            }
            Thread.sleep(50);
        }
        Emulator.until(MenuCanvas.class);
    }

    /** Walked into from the side, the chief still reaches the hero and catches him, instead of pushing him on. */
    @Test
    public void theChiefCatchesTheHeroWhoWalksIntoHimFromTheSide() throws Exception {
        RolePlayingCanvas map = newGame();
        Chaser chief = (Chaser) ((java.util.Vector<?>) field(map, "chasers")).elementAt(0);
        map.execute("player.setPosition(200,268)", null);
        chief.setX(236);
        chief.setY(268);
        chief.alert(); // he has seen the hero
        Emulator.hold(RIGHT, "the fight", () -> map.handingOff);
        assertEquals("山大王", Emulator.until(FightCanvas.class).enemies[0].animName);
    }

    /** The rules under the jobs; this fight is started through the map's own script entry, to keep it short. */
    @Test
    public void fleeRefusedDamageFormulaAndLevelUp() throws Exception {
        RolePlayingCanvas map = newGame();
        PartyMember hero = (PartyMember) map.players.elementAt(0);
        map.execute("game.fightWith(0,-1,-1,0,zhandou,0,1)", null); // a bandit, fleeing forbidden
        FightCanvas fight = Emulator.until(FightCanvas.class);
        Fighter member = fight.party[0];
        Combatant bandit = fight.enemies[0];
        // flee refused: the turn is lost, the fight goes on
        untilTurn(fight);
        Emulator.press(LEFT);
        Emulator.until("逃 chosen", () -> fight.commandIndex == 5 && !fight.guardMode);
        Emulator.press(FIRE);
        assertEquals("逃跑失败", field(fight, "messageText"));
        assertFalse(fight.commandMenuOpen);
        assertFalse(member.isActing());
        assertEquals(0, member.counter);
        assertSame(fight, Emulator.scene());
        // damage formula: attack minus defence (a bandit has none), doubled on a critical blow
        untilTurn(fight);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.until("the blow", () -> ((Integer) field(bandit, "damage")) > 0);
        int dealt = (Integer) field(bandit, "damage"), base = hero.getAttack() + hero.getTotalAttack();
        assertTrue(dealt + " from " + base, Math.abs(dealt - base) <= 5 || Math.abs(dealt - 2 * base) <= 10);
        assertEquals(Math.max(0, bandit.maxHp - dealt), bandit.getHp());
        // level-up: 150 exp at level 1 (100 to the next): level 2 with 50 left, 剑招1 learnt at its level, full life
        StringBuilder said = new StringBuilder();
        for (long end = System.currentTimeMillis() + 40000; Emulator.scene() == fight; ) {
            assertTrue("the fight lasts", System.currentTimeMillis() < end);
            if (fight.commandMenuOpen && fight.menuState == 0 && fight.commandIndex == 0 && !fight.guardMode && !fight.sideStepMode) {
                Emulator.press(FIRE);
                Emulator.press(FIRE);
            }
            Object text = field(fight, "resultText");
            if (text != null && said.indexOf(text + "|") < 0) {
                said.append(text).append('|');
            }
            Thread.sleep(20);
        }
        assertEquals(2, hero.getLevel());
        assertEquals(50, hero.getExp());
        assertEquals("剑招1", hero.skillAt(0).name);
        assertEquals(hero.getMaxLife(), hero.getCurrentLife());
        assertTrue(said.toString(), said.indexOf("秦沐枫升到2级|") >= 0 && said.indexOf("秦沐枫学会剑招1|") >= 0);
    }

    /**
     * What a skill's frame script deals (target.killHit(), target.addSkillAtk(), target.addSkillDef()), cast by a
     * bandit while the wheel waits for the hero: status 5 takes a fifth off the attack; a buff adds to the ally's own
     * figures; a cure of poison (user.relPOISON, an item's script) clears it once, and a later poison holds.
     */
    @Test
    public void statusesBuffsAndTheCureOfPoison() throws Exception {
        RolePlayingCanvas map = newGame();
        PartyMember hero = (PartyMember) map.players.elementAt(0);
        map.execute("game.fightWith(0,0,-1,0,zhandou,0,1)", null); // two bandits
        FightCanvas fight = Emulator.until(FightCanvas.class);
        untilTurn(fight);
        Combatant caster = fight.enemies[0], ally = fight.enemies[1];
        Fighter member = fight.party[0];
        int attack = ally.attack;
        cast(caster, ally, new SkillInfo("惊吓", 0, "伤害", "0", 0, 0, 0, "单体", 5, 60000, "", ""), "target.killHit()", () -> ally.attackDown);
        assertEquals(attack - attack / 5, ally.attack);
        caster.setAttack(1000);
        caster.setDefense(1000);
        attack = ally.attack;
        int defense = ally.defense;
        cast(caster, ally, new SkillInfo("鼓舞", 0, "辅助", "10", 0, 0, 0, "单体", 0, 60000, "", ""), "target.addSkillAtk();target.addSkillDef()",
                () -> ally.attackTimer.getRemaining() > 0 && ally.defenseTimer.getRemaining() > 0);
        assertEquals(attack + 10, ally.attack);
        assertEquals(defense + 10, ally.defense);
        SkillInfo poison = new SkillInfo("毒镖", 0, "伤害", "0", 0, 0, 0, "单体", 1, 60000, "", "");
        cast(caster, member, poison, "target.killHit()", () -> member.poisoned);
        Item.currentSlot = 0;
        map.execute("user.relPOISON()", null);
        Emulator.until("the cure", () -> !member.poisoned);
        assertFalse(hero.isPoisonCured());
        cast(caster, member, poison, "target.killHit()", () -> member.poisoned);
        Thread.sleep(300);
        assertTrue("a later poison holds", member.poisoned);
    }

    /** Runs the script as the caster's skill at the target until it has taken (a status is a 30% roll). */
    static void cast(Combatant caster, Combatant target, SkillInfo skill, String script, Emulator.Condition taken) throws Exception {
        for (int i = 0; i < 200 && !taken.holds(); i++) {
            ((java.util.Vector<?>) field(caster, "targets")).removeAllElements();
            caster.setSkill(skill);
            caster.addTarget(target);
            caster.execute(script, null);
        }
        assertTrue(script, taken.holds());
    }

    // ------------------------------------------------------------------ the player's moves

    /** Walks above the fighter, faces him and talks: his script starts the fight. */
    static FightCanvas talkToTheFighter(RolePlayingCanvas map) throws Exception {
        walkTo(map, 416, 40);
        hold(DOWN, "beside the fighter", () -> map.getHero().getY() >= 68);
        Emulator.press(FIRE);
        assertTrue("the map fades out first", map.handingOff && Emulator.scene() == map);
        return Emulator.until(FightCanvas.class);
    }

    /** Walks along x, then along y (to within a step), holding the arrow keys; stops when the map gives way to another scene. */
    static void walkTo(RolePlayingCanvas map, int x, int y) throws Exception {
        Sprite hero = map.getHero();
        long end = System.currentTimeMillis() + 60000;
        for (int axis = 0; axis < 2; axis++) {
            boolean alongX = axis == 0;
            int to = alongX ? x : y;
            while (Emulator.scene() == map && Math.abs((alongX ? hero.getX() : hero.getY()) - to) > 4) {
                assertTrue("walking to " + x + "," + y + ", at " + hero.getX() + "," + hero.getY(), System.currentTimeMillis() < end);
                boolean forward = (alongX ? hero.getX() : hero.getY()) < to;
                int was = alongX ? hero.getX() : hero.getY();
                hold(alongX ? (forward ? RIGHT : LEFT) : (forward ? DOWN : UP), (alongX ? "x " : "y ") + to, () -> {
                    int at = alongX ? hero.getX() : hero.getY();
                    return Emulator.scene() != map || (forward ? at >= to - 4 : at <= to + 4);
                });
                if (was == (alongX ? hero.getX() : hero.getY()) && Emulator.scene() == map) {
                    throw new AssertionError("blocked at " + hero.getX() + "," + hero.getY());
                }
            }
        }
    }

    /** Holds a key until the condition holds (or for eight seconds at most). Unlike Emulator.hold it does not fail: walkTo tells a blocked hero itself. */
    static void hold(int key, String what, Emulator.Condition done) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        try {
            for (long end = System.currentTimeMillis() + 8000; !done.holds() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            }
        } finally {
            display.keyReleased(key);
        }
    }

    /** Waits for a party member's turn: the command wheel open and still. */
    static void untilTurn(FightCanvas fight) throws Exception {
        Emulator.until("a turn", () -> fight.commandMenuOpen && fight.menuState == 0 && !fight.guardMode && !fight.sideStepMode
                || Emulator.scene() != fight);
    }

    /** Attacks at each turn (攻, first enemy) and skips the result texts until the map is back. */
    static void winByAttacks(FightCanvas fight) throws Exception {
        for (long end = System.currentTimeMillis() + 40000; Emulator.scene() == fight; ) {
            assertTrue("the fight lasts", System.currentTimeMillis() < end);
            if (fight.menuState == 11) {
                Emulator.press(FIRE);
            } else if (fight.commandMenuOpen && fight.menuState == 0 && fight.commandIndex == 0 && !fight.guardMode && !fight.sideStepMode) {
                Emulator.press(FIRE);
                Emulator.press(FIRE);
            }
            Thread.sleep(50);
        }
    }
}
