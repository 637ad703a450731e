/*
 * A map chest that loops a randomly started animation. When it is opened while the hero overlaps
 * its check rectangle, its queued item names move into the game's item bag and it switches to a
 * second animation. It also records the opened state in the game's npcStates and shows a message
 * listing what was gained. Items are queued with addItem before opening and are granted only once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import cn.com.cyrotor.twof.system.Share;

public final class Chest extends Mover {
    private RolePlayingCanvas game;
    
    private AnimationData resources;

    /**
     * Holds the x and y offsets relative to the chest position, then the width and height, of the
     * area the hero must overlap.
     */
    private int[] bounds = new int[4];
    
    /**
     * 宝箱索引数
     */
    private int chestIndex;
    
    /**
     * 0: unopened. 1: opened.
     */
    private int opened;
    
    /**
     * 宝箱内的物品
     */
    private Vector items;
    
    /**
     * 是否触发了开宝箱的操作
     */
    private boolean triggered;

    public Chest(AnimationData resources, RolePlayingCanvas game, int x, int y, int opened, int chestIndex) {
        super(resources.findAnimation("baoxiang"), x, y);
        this.game = game;
        this.resources = resources;
        this.opened = opened;
        this.chestIndex = chestIndex;
        Animation animation = this.getSprite();
        // Starts on a frame chosen through StringUtil.randomInt and loops forever with repeat
        // count -1.
        animation.setFrame(StringUtil.randomInt(1, animation.frames.length) - 1);
        animation.setRepeatCount(-1);
        this.items = new Vector();
        this.setCheckBounds(Share.treasureBoxX, Share.treasureBoxY, Share.treasureBoxW, Share.treasureBoxH);
    }

    public final void setImages(Image[] images) {
        super.setFrames(images);
    }

    /**
     * This is intentionally empty, so TileMap.loadImages, which calls setFrames on every sprite,
     * leaves a chest's frames alone. Use setImages to set them.
     */
    public final void setFrames(Image[] images) {
    }

    public final void setCheckBounds(int x, int y, int width, int height) {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = width;
        this.bounds[3] = height;
    }

    public final void addItem(String item) {
        this.items.addElement(item);
    }

    public final void open() {
        int hit;
        Hero hero = this.game.getHero();
        // Leaving the area clears triggered; outside the area, or once opened, nothing more
        // happens.
        if(hero.overlaps(this.getX() + this.bounds[0], this.getY() + this.bounds[1], this.bounds[2], this.bounds[3])) {
            hit = 1;
        }
        else {
            this.triggered = false;
            hit = 0;
        }

        if(hit == 0 || this.opened != 0) {
            return;
        }

        this.game.chestOpenEnabled = true;
        String message = "获得物品:";
        int i;
        for(i = 0; i < this.items.size(); ++i) {
            // Each queued name becomes a new Item; Inventory.addItem merges it with an existing
            // entry of the same code.
            this.game.getItemBag().addItem(new Item(this.items.elementAt(i).toString()));
            message = message + this.items.elementAt(i).toString() + " ";
        }

        // Setting opened and clearing the queue keeps a second open() from granting the items
        // again.
        this.opened = 1;
        this.items.removeAllElements();
        if(this.opened == 0) {
            this.setSprite(this.resources.findAnimation("baoxiang"));
        }
        else {
            this.setSprite(this.resources.findAnimation("xiaoshi"));
        }

        // The opened state is written back by index, so chestIndex must be a valid slot in
        // game.npcStates.
        this.game.npcStates[this.chestIndex] = this.opened;
        this.game.execute("system.showInfo(" + message + ",1500)", this);
    }

    public final boolean update() {
        return super.update();
    }
}
