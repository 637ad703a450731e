package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/**
 * The first map (houshan) of a new game: walking into a wall, the cave behind the hill and back,
 * the villager's talk (NPC slot 0) and the chest of npcStates[7] with 草鞋 at 448,256.
 */
@RunWith(Emulator.class)
public class MapTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;

    /** Waits for the map to be loaded and shown, the hero at his start point there. */
    static RolePlayingCanvas arrive(final String map, final int x, final int y) throws Exception {
        Emulator.until(map, () -> Emulator.scene() instanceof RolePlayingCanvas
                && !GameCanvas.isInTransition(GameCanvas.getInstance()) && map.equals(field(Emulator.scene(), "mapName"))
                && ((RolePlayingCanvas) Emulator.scene()).getHero().getX() == x && ((RolePlayingCanvas) Emulator.scene()).getHero().getY() == y);
        return (RolePlayingCanvas) Emulator.scene();
    }

    /** Holds a key for some frames; the position the hero ends at. */
    static int[] walk(RolePlayingCanvas map, int key, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        return new int[] { map.getHero().getX(), map.getHero().getY() };
    }

    @Test
    public void walkingIntoAWallStopsTheHero() throws Exception {
        RolePlayingCanvas map = newGame(false);
        assertEquals(0, map.getHero().getX());
        assertEquals(0, map.getHero().getY());
        // the wall of houshan at 288,160 (96x16): from above, the hero's feet stop just short of it
        map.execute("player.setPosition(336,140)", null);
        final Hero hero = map.getHero();
        hold(DOWN, "the hero at the wall", () -> hero.getY() >= 150);
        int[] at = walk(map, DOWN, 600);
        assertEquals(159, at[1]);
        assertEquals(336, at[0]);
        assertEquals("faces down", 2, hero.getAction());
        final int focusY = (Integer) field(map, "focusY");
        assertTrue("the camera followed him: " + focusY, Math.abs(focusY - 159) <= 40);
    }

    @Test
    public void areaChangeToTheCaveAndBack() throws Exception {
        RolePlayingCanvas map = newGame(false);
        // the cave's entrance, a hotspot at houshan's bottom-right corner
        map.execute("player.setPosition(496,460)", null);
        hold(DOWN, "the fade", () -> (Boolean) field(Emulator.scene(), "handingOff") || !"houshan".equals(field(Emulator.scene(), "mapName")));
        map = arrive("shandong", 48, 48);
        // its way out, a hotspot in the top-left corner
        final Hero hero = map.getHero();
        hold(UP, "the hero up the cave", () -> hero.getY() <= 20);
        hold(LEFT, "the way out", () -> !"shandong".equals(field(Emulator.scene(), "mapName")));
        map = arrive("houshan", 448, 448);
        assertEquals("faces up", 1, map.getHero().getAction());
        // he walks on the map he came back to
        final Hero back = map.getHero();
        hold(UP, "a step on houshan", () -> back.getY() < 448);
    }

    @Test
    public void talkingToTheVillagerRunsItsScript() throws Exception {
        RolePlayingCanvas map = newGame(false);
        final MapSprite villager = (MapSprite) ((java.util.Vector) field(map, "activeNpcs")).elementAt(0);
        assertEquals(0, villager.mapIndex);
        // he walks his path between 128,176 and 224,176
        final int x0 = villager.getX();
        Emulator.until("the villager walking", () -> villager.getX() != x0 && villager.getY() == 176);
        // below him, facing up
        map.execute("player.setPosition(" + villager.getX() + "," + (villager.getY() + 20) + ");player.setDirection(up)", null);
        Emulator.press(FIRE);
        final ScrollText box = map.dialogBox;
        Emulator.until("the dialog", () -> box.isBusy());
        assertTrue((String) field(box, "text"), ((String) field(box, "text")).startsWith("村民：后山的路不好走。"));
        assertNotNull("with the portrait", field(box, "portrait"));
        assertTrue("its script marked event 1", map.checkConditions(new String[] { "eventMarked(1)" }));
        // five lines: fire pages on, then closes the box
        Emulator.until("the box open", () -> (Integer) field(box, "curHeight") == (Integer) field(box, "height"));
        Emulator.press(FIRE);
        assertEquals(1, field(box, "firstLine"));
        for (int i = 0; i < 5 && box.isBusy(); i++) {
            Emulator.until("the box open", () -> (Integer) field(box, "scrollOffset") == 0);
            Emulator.press(FIRE);
        }
        assertFalse("closed", box.isBusy());
        // the next talk passes the condition eventMarked(1)
        map.execute("player.setPosition(" + villager.getX() + "," + (villager.getY() + 20) + ");player.setDirection(up)", null);
        Emulator.press(FIRE);
        Emulator.until("the second dialog", () -> box.isBusy());
        assertEquals("村民：又见面了。山洞就在右下角。", field(box, "text"));
    }

    @Test
    public void chestFillsTheBagOnce() throws Exception {
        RolePlayingCanvas map = newGame(false);
        final int before = count(map, "草鞋");
        map.execute("player.setPosition(448,300)", null);
        hold(UP, "the chest opened", () -> map.npcStates[7] == 1);
        assertEquals(before + 1, count(map, "草鞋"));
        assertEquals("获得物品:草鞋 ", field(map, "infoText"));
        // still touching it: nothing more
        walk(map, UP, 300);
        assertEquals(before + 1, count(map, "草鞋"));
        Emulator.until("the info text gone", () -> field(map, "infoText") == null);
        // the map loaded again: the chest is gone and gives nothing
        map.execute("world.change(houshan,yewai,yewai,448,300,up)", null);
        final RolePlayingCanvas again = arrive("houshan", 448, 300);
        final Hero h = again.getHero();
        hold(UP, "the hero past the chest's place", () -> h.getY() <= 240);
        assertEquals(before + 1, count(again, "草鞋"));
        assertEquals(1, again.npcStates[7]);
    }

    // ---------------------------------------------------------------- the rules these rest on

    @Test
    public void peopleBlockTheHero() throws Exception {
        RolePlayingCanvas map = newGame(false);
        map.execute("npc.setAiEnabled(0,false);npc.setPosition(0,160,300)", null);
        map.execute("player.setPosition(160,350)", null);
        final Hero hero = map.getHero();
        hold(UP, "the hero at the villager", () -> hero.getY() <= 320);
        int[] at = walk(map, UP, 600);
        assertEquals("stopped below the villager's feet", 307, at[1]);
    }

    @Test
    public void facingAwayFromAPersonDoesNotTalk() throws Exception {
        RolePlayingCanvas map = newGame(false);
        map.execute("npc.setAiEnabled(0,false);npc.setPosition(0,160,300);player.setPosition(160,320);player.setDirection(down)", null);
        Emulator.press(FIRE);
        Thread.sleep(300);
        assertFalse(map.dialogBox.isBusy());
        assertFalse(map.checkConditions(new String[] { "eventMarked(1)" }));
        map.execute("player.setDirection(up)", null);
        Emulator.press(FIRE);
        Emulator.until("the dialog", () -> map.dialogBox.isBusy());
    }

    /** A bare player.move() steps the way the hero faces. */
    @Test
    public void aBareScriptedStepGoesTheWayTheHeroFaces() throws Exception {
        RolePlayingCanvas map = newGame(false);
        map.execute("player.setPosition(160,350);player.setDirection(right)", null);
        map.execute("player.move()", null);
        assertEquals(160 + cn.com.cyrotor.twof.system.Share.walkSpeed, map.getHero().getX());
        assertEquals(350, map.getHero().getY());
    }

    /** A person whose path (npc.removeNode, npc.addNode) is one point walks to it and stays there. */
    @Test
    public void aPathOfOnePointIsWalkedToAndKept() throws Exception {
        RolePlayingCanvas map = newGame(false);
        final MapSprite villager = (MapSprite) ((java.util.Vector) field(map, "activeNpcs")).elementAt(0);
        map.execute("npc.setAiEnabled(0,false);npc.setPosition(0,160,300)", null);
        villager.pathPoints.removeAllElements();
        villager.deltaX = 0;
        villager.deltaY = 0;
        villager.pathIndex = 0;
        villager.pathDirty = false;
        villager.addPathPoint(200, 300);
        map.execute("npc.setAiEnabled(0,true)", null);
        Emulator.until("the villager at the point", () -> villager.getX() == 200 && villager.getY() == 300);
        Thread.sleep(500);
        assertEquals(0, villager.pathIndex);
        assertEquals(200, villager.getX());
    }

    @Test
    public void aScriptListRunsOnAfterItsWait() throws Exception {
        RolePlayingCanvas map = newGame(false);
        final int gold = map.getGold();
        map.execute("script.openScriptList();player.addGold(5);script.wait(200);player.addGold(7);script.closeScriptList()", null);
        Emulator.until("the first statement", () -> map.getGold() == gold + 5);
        Emulator.until("the statement after the wait", () -> map.getGold() == gold + 12);
    }
}
