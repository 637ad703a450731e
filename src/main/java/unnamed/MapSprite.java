/*
 * Drives one non-player map character. Each update either walks it back and forth along pathPoints
 * or, when there are no path points, alternates a timed idle with a random walk of stepsLeft steps
 * inside wanderAreas. It moves only when speed is positive, moving is on and mirrored or
 * fixedDirection is set. Direction and walk/stand state pick a named animation from
 * spriteSets[mapIndex], and an overlay animation from the world's emote set can be drawn above it.
 * triggerEvent matches the hero's current action against collision boxes, filters the event
 * scripts through the world's condition check and runs one passing script at random. attachTo must
 * run before addStartPoint, playAnimation, triggerEvent or any moving update, since those read the
 * world.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.cyrotor.twof.system.Share;

/**
 * A map character that either walks back and forth over pathPoints or wanders randomly inside
 * wanderAreas. It runs scripted events when the hero's action touches one of its collision boxes.
 */
public final class MapSprite extends Mover {
    private RolePlayingCanvas world;
    /**
     * Selects this sprite's entry in spriteSets, events and collisionBoxes.
     */
    public final int mapIndex;
    /**
     * 0 selects the stand animations and 1 the walk ones; playAnimationByName sets -1 so the next
     * setState call always counts as a change and restores a stand or walk animation.
     */
    public int stateIndex;
    /**
     * One of 1, 2, 4 or 8, matching the up, down, left and right animation names in
     * updateAnimation and the direction codes passed to tryMove.
     */
    public int direction;
    public boolean hidden;
    /**
     * mirrored and fixedDirection together gate movement in update, where at least one must be
     * true. With only mirrored set, random wandering uses up and down only; with only
     * fixedDirection set, left and right only; with both set, all four.
     */
    public boolean mirrored;
    public boolean fixedDirection;
    /**
     * Per mapIndex, a list of boxes {x offset, y offset, width, height, hero action}, with offsets
     * relative to the sprite's position.
     */
    private int[][][] collisionBoxes;
    /**
     * Per mapIndex, entries of the form conditions#script, with the conditions separated by
     * commas.
     */
    private String[][] events;
    /**
     * Passed through as the last argument of every tryMove call.
     */
    public boolean blocking;
    /**
     * Kept for drawing the overlay animation in paint.
     */
    private Image[] images;
    private AnimationData[] spriteSets;
    /**
     * Candidate positions, starting with the constructor's point; addStartPoint moves the sprite
     * to a random one of them.
     */
    public final Vector startPoints;
    /**
     * Rectangles {x, y, width, height} that random wandering must stay in; with none, the sprite
     * never takes a wandering step.
     */
    public final Vector wanderAreas;
    /**
     * When non-empty, path following replaces random wandering entirely.
     */
    public final Vector pathPoints;
    /**
     * Scratch list of scripts whose conditions passed, emptied after one of them is run.
     */
    private Vector pendingEvents;
    private CountdownTimer stepTimer;
    /**
     * Step length passed to tryMove; zero or less disables all movement in update.
     */
    public int speed;
    /**
     * Remaining steps of the current random walk; 0 means idle.
     */
    public int stepsLeft;
    public boolean moving;
    public int randomSeed;
    /**
     * Forces update to recompute deltaX and deltaY from the current path target before moving.
     */
    public boolean pathDirty;
    /**
     * True while the path index is counting down toward 0.
     */
    public boolean stepping;
    /**
     * Counts touches that matched a collision box, whether or not any script ran.
     */
    public int triggerCount;
    public int pathIndex;
    /**
     * Remaining offset from the sprite to pathPoints[pathIndex], reduced by what each move
     * actually achieved.
     */
    public int deltaX;
    public int deltaY;
    private AnimationData animSet;
    private Animation currentAnim;
    /**
     * Gates both advancing and drawing currentAnim.
     */
    private boolean animating;

    public MapSprite(final int x, final int y, final int mapIndex, final boolean fixedDirection, final boolean mirrored) {
        super(null, x, y);
        this.mapIndex = mapIndex;
        this.fixedDirection = fixedDirection;
        this.mirrored = mirrored;
        this.startPoints = new Vector();
        this.wanderAreas = new Vector();
        this.pathPoints = new Vector();
        this.pendingEvents = new Vector();
        // The first idle period lasts a random stand time between the shared minimum and maximum.
        this.stepTimer = new CountdownTimer(GameUtil.randomBetween(Share.npcMinStandTime, Share.npcMaxStandTime));
        this.startPoints.addElement(new int[]{x, y});
        this.blocking = true;
        // moving starts false, so this call passes the change check: it clears stepsLeft and
        // starts then pauses the step timer.
        this.setMoving(true);
        this.hidden = false;
        this.randomSeed = GameUtil.randomBetween(0, 99);
    }

    public final void attachTo(final RolePlayingCanvas world) {
        this.world = world;
        this.animSet = world.emoteAnim;
    }

    /**
     * Looks up tag in the world's emote set and restarts it; attachTo must have run. The result is
     * only advanced and drawn while animating is true.
     */
    public final void playAnimation(final String tag) {
        (this.currentAnim = this.animSet.findAnimation(tag)).reset();
    }

    /**
     * Needs playAnimation to have run first, since currentAnim starts null.
     */
    public final String getCurrentAnimation() {
        return this.currentAnim.tag;
    }

    public final void setAnimating(final boolean animating) {
        this.animating = animating;
    }

    public final boolean isAnimating() {
        return this.animating;
    }

    public final void setSpriteSets(final AnimationData[] spriteSets) {
        this.spriteSets = spriteSets;
    }

    /**
     * Hands the frames to Mover through super.setFrames, because this class's own setFrames
     * override ignores its argument; also keeps them for the overlay in paint.
     */
    public final void setImages(final Image[] frames) {
        super.setFrames(frames);
        this.images = frames;
    }

    public final void setCollisionBoxes(final int[][][] collisionBoxes) {
        this.collisionBoxes = collisionBoxes;
    }

    public final void setEvents(final String[][] events) {
        this.events = events;
    }

    /**
     * Ignores values other than 1, 2, 4 and 8 and repeats of the current direction, so the
     * animation restarts from frame 0 only on a real change.
     */
    public final void setDirection(final int direction) {
        if (this.direction != direction) {
            switch (direction) {
                case 1:
                case 2:
                case 4:
                case 8: {
                    this.direction = direction;
                    this.updateAnimation();
                    break;
                }
            }
        }
    }

    /**
     * Accepts only 0 and 1 and only on a change, so repeated setState(1) calls while walking do
     * not keep resetting the walk animation to frame 0.
     */
    public final void setState(final int stateIndex) {
        if (this.stateIndex != stateIndex) {
            switch (stateIndex) {
                case 0:
                case 1: {
                    this.stateIndex = stateIndex;
                    this.updateAnimation();
                    break;
                }
            }
        }
    }

    /**
     * Bypasses setState: it swaps in the named animation from spriteSets[mapIndex] at frame 0 and
     * sets stateIndex to -1, so a later setState(0) or setState(1) is not treated as a repeat.
     */
    public final void playAnimationByName(final String s) {
        final Animation animation = this.spriteSets[this.mapIndex].findAnimation(s);
        animation.setFrame(0);
        this.setSprite(animation);
        this.stateIndex = -1;
    }

    public final void setPosition(final int x, final int y) {
        this.setX(x);
        this.setY(y);
    }

    /**
     * The sprite is moved to the candidate first so the hero collision test checks that spot, and
     * a spot overlapping the hero is not stored. Either way the sprite then jumps to a random
     * stored point; with the constructor's point and two accepted points, that is one of three.
     */
    public final void addStartPoint(final int x, final int y) {
        final MapObject hero = this.world.getHero();
        int n = 0;
        this.setX(x);
        this.setY(y);
        if (hero.collidesWith(this, false, null)) {
            n = 1;
        }
        if (n == 0) {
            this.startPoints.addElement(new int[]{x, y});
        }
        final int[] array = (int[]) this.startPoints.elementAt(GameUtil.randomBetween(0, this.startPoints.size() - 1));
        this.setX(array[0]);
        this.setY(array[1]);
    }

    public final void addWanderArea(final int x, final int y, final int width, final int height) {
        this.wanderAreas.addElement(new int[]{x, y, width, height});
    }

    public final void addPathPoint(final int x, final int y) {
        this.pathPoints.addElement(new int[]{x, y});
    }

    /**
     * On a real change it flips the path direction, marks the path dirty so update recomputes its
     * offsets, and advances the index once in the new direction through stepPath.
     */
    public final void setStepping(final boolean b) {
        if (this.stepping != b) {
            this.stepping = b;
            this.pathDirty = true;
            this.stepPath();
        }
    }

    /**
     * Turning on clears any random walk and starts then pauses the step timer; turning off forces
     * the stand animation.
     */
    public final void setMoving(final boolean b) {
        if (this.moving != b) {
            this.moving = b;
            if (b) {
                this.stepsLeft = 0;
                this.stepTimer.start();
                this.stepTimer.pause();
                return;
            }
            this.setState(0);
        }
    }

    /**
     * Does nothing, so frames reach Mover only through setImages.
     */
    public final void setFrames(final Image[] array) {
    }

    public final void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public final void setBlocking(final boolean blocking) {
        this.blocking = blocking;
    }

    /**
     * Returns true only when a box matched and at least one script's conditions passed. The
     * labelled block exits early with b true on the first box whose action code equals the hero's
     * current action and which overlaps the hero; b stays false when there are no events or no
     * boxes for mapIndex.
     */
    public final boolean triggerEvent() {
        boolean b;
        check: {
            if (this.events[this.mapIndex] != null && this.events[this.mapIndex].length > 0) {
                final Hero hero = this.world.getHero();
                final int action = hero.getAction();
                final int x = this.getX();
                final int y = this.getY();
                if (this.collisionBoxes[this.mapIndex] != null) {
                    for (int i = 0; i < this.collisionBoxes[this.mapIndex].length; ++i) {
                        final int[] array;
                        // Box elements 0 and 1 are offsets from the sprite's position, 2 and 3 its
                        // size, and element 4 the hero action the box responds to.
                        if ((array = this.collisionBoxes[this.mapIndex][i])[4] == action && hero.overlaps(x + array[0], y + array[1], array[2], array[3])) {
                            b = true;
                            break check;
                        }
                    }
                }
            }
            b = false;
        }
        if (b) {
            ++this.triggerCount;
            for (int j = 0; j < this.events[this.mapIndex].length; ++j) {
                // Each entry is split on '#': the part before holds comma-separated conditions for
                // world.checkConditions, the part after is the script. For example, an entry a,b#s
                // queues s when checkConditions accepts {a, b}.
                final String[] split = GameUtil.split(this.events[this.mapIndex][j], "#");
                if (this.world.checkConditions(GameUtil.split(split[0], ","))) {
                    this.pendingEvents.addElement(split[1].trim());
                }
            }
            if (this.pendingEvents.size() > 0) {
                // With several passing entries one is chosen at random, and the list is cleared so
                // the next touch starts empty.
                this.world.execute((String) this.pendingEvents.elementAt(GameUtil.randomBetween(0, this.pendingEvents.size() - 1)), null);
                this.pendingEvents.removeAllElements();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Edges are inclusive: for an area at x 100 with width 50, x values 100 through 150 count as
     * inside.
     */
    private boolean isInArea(final int left, final int top, final int width, final int height) {
        final int x = this.getX();
        final int y = this.getY();
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    /**
     * Maps direction and stateIndex to one of eight animation names; any other pair returns before
     * the frame reset, leaving the current sprite unchanged.
     */
    private void updateAnimation() {
        switch (this.direction) {
            case 1: {
                switch (this.stateIndex) {
                    case 0: {
                        this.setSprite(this.spriteSets[this.mapIndex].findAnimation("stand_up"));
                        break;
                    }
                    case 1: {
                        this.setSprite(this.spriteSets[this.mapIndex].findAnimation("walk_up"));
                        break;
                    }
                    default:
                        return;
                }
                break;
            }
            case 2: {
                switch (this.stateIndex) {
                    case 0: {
                        this.setSprite(this.spriteSets[this.mapIndex].findAnimation("stand_down"));
                        break;
                    }
                    case 1: {
                        this.setSprite(this.spriteSets[this.mapIndex].findAnimation("walk_down"));
                        break;
                    }
                    default:
                        return;
                }
                break;
            }
            case 4: {
                switch (this.stateIndex) {
                    case 0: {
                        this.setSprite(this.spriteSets[this.mapIndex].findAnimation("stand_left"));
                        break;
                    }
                    case 1: {
                        this.setSprite(this.spriteSets[this.mapIndex].findAnimation("walk_left"));
                        break;
                    }
                    default:
                        return;
                }
                break;
            }
            case 8: {
                switch (this.stateIndex) {
                    case 0: {
                        this.setSprite(this.spriteSets[this.mapIndex].findAnimation("stand_right"));
                        break;
                    }
                    case 1: {
                        this.setSprite(this.spriteSets[this.mapIndex].findAnimation("walk_right"));
                        break;
                    }
                    default:
                        return;
                }
                break;
            }
            default:
                return;
        }
        // Restarts the newly chosen animation at its first frame.
        this.getSprite().setFrame(0);
    }

    /**
     * This moves the index back and forth along the path. With three points it visits 0, 1, 2, 1,
     * 0, 1, 2…; with one point it stays at 0.
     */
    private void stepPath() {
        if (this.stepping) {
            if (this.pathIndex > 0) {
                --this.pathIndex;
            } else {
                this.stepping = false;
                // At index 0 it turns forward and goes straight to index 1, so point 0 is not
                // targeted twice in a row.
                this.pathIndex = Math.min(this.pathIndex + 1, this.pathPoints.size() - 1);
            }
        } else if (this.pathIndex < this.pathPoints.size() - 1) {
            ++this.pathIndex;
        } else {
            this.stepping = true;
            this.pathIndex = Math.max(this.pathIndex - 1, 0);
        }
    }

    @Override
    public final boolean update() {
        // Movement needs a positive speed, moving on and at least one of mirrored or
        // fixedDirection; the overlay animation and super.update run on every call regardless.
        if ((this.mirrored || this.fixedDirection) && this.speed > 0 && this.moving) {
            if (this.pathPoints.size() > 0) {
                // follow the path points back and forth
                final int x = this.getX();
                final int y = this.getY();
                // New offsets are taken when pathDirty is set or when the previous target was
                // reached with both deltas zero, which is how stepPath's new index takes effect on
                // the next update.
                if (!this.pathDirty && (this.deltaX != 0 || this.deltaY != 0)) {
                    final int abs = Math.abs(this.deltaX);
                    final int abs2 = Math.abs(this.deltaY);
                    final int dxSquared = abs * abs;
                    final int dySquared = abs2 * abs2;
                    final int speedSquared = this.speed * this.speed;
                    // split the speed between the axes in proportion to the remaining distance
                    int stepX = Math.min(GameUtil.sqrt(dxSquared * speedSquared / (dxSquared + dySquared)), abs);
                    int stepY = Math.min(GameUtil.sqrt(dySquared * speedSquared / (dxSquared + dySquared)), abs2);
                    this.setState(1);
                    // The longer axis decides which way the sprite faces; the shorter axis moves
                    // without turning it.
                    if (abs >= abs2) {
                        // Rounding can zero both steps. With speed 1 and deltas 2 and 2, 4*1/8 =
                        // 0, so a one-unit step is forced on the long axis, or on both axes when
                        // they are equal, to keep the sprite moving.
                        if (stepX == 0 && stepY == 0) {
                            stepX = 1;
                            if (abs == abs2) {
                                stepY = 1;
                            }
                        }
                        if (this.deltaX > 0) {
                            this.setDirection(8);
                            this.tryMove(this.world.map.layers[1], 8, stepX, 0, 0, false, false, this.blocking);
                        } else if (this.deltaX < 0) {
                            this.setDirection(4);
                            this.tryMove(this.world.map.layers[1], 4, stepX, 0, 0, false, false, this.blocking);
                        }
                        if (this.deltaY > 0) {
                            this.tryMove(this.world.map.layers[1], 2, stepY, 0, 0, false, false, this.blocking);
                        } else if (this.deltaY < 0) {
                            this.tryMove(this.world.map.layers[1], 1, stepY, 0, 0, false, false, this.blocking);
                        }
                    } else {
                        // Here deltaY is strictly longer, so only the vertical step is forced.
                        if (stepX == 0 && stepY == 0) {
                            stepY = 1;
                        }
                        if (this.deltaX > 0) {
                            this.tryMove(this.world.map.layers[1], 8, stepX, 0, 0, false, false, this.blocking);
                        } else if (this.deltaX < 0) {
                            this.tryMove(this.world.map.layers[1], 4, stepX, 0, 0, false, false, this.blocking);
                        }
                        if (this.deltaY > 0) {
                            this.setDirection(2);
                            this.tryMove(this.world.map.layers[1], 2, stepY, 0, 0, false, false, this.blocking);
                        } else if (this.deltaY < 0) {
                            this.setDirection(1);
                            this.tryMove(this.world.map.layers[1], 1, stepY, 0, 0, false, false, this.blocking);
                        }
                    }
                    // Offsets are reduced by the distance actually moved, so a move blocked on one
                    // axis still lets the other axis progress.
                    final int movedX = this.getX() - x;
                    final int movedY = this.getY() - y;
                    // stuck: turn around on the path
                    if (movedX == 0 && movedY == 0) {
                        // setStepping also marks the path dirty, so the next update aims at the
                        // new index instead of the unreachable one.
                        this.setStepping(!this.stepping);
                    }
                    this.deltaX -= movedX;
                    this.deltaY -= movedY;
                } else {
                    final int[] array = (int[]) this.pathPoints.elementAt(this.pathIndex);
                    this.pathDirty = false;
                    this.deltaX = array[0] - x;
                    this.deltaY = array[1] - y;
                }
                if (this.deltaX == 0 && this.deltaY == 0) {
                    this.stepPath();
                }
            } else if (this.stepsLeft > 0) {
                // keep walking while the next step stays inside one of the areas
                int inArea = 0;
                final int size = this.wanderAreas.size();
                for (int i = 0; i < size; ++i) {
                    final int[] array2 = (int[]) this.wanderAreas.elementAt(i);
                    // Each area is widened by speed on the side the sprite is coming from, and the
                    // current position is tested. Facing right in an area at x 100 with width 100
                    // and speed 4 accepts x from 96 to 200, so a step starting at the far edge
                    // still goes.
                    if (this.isInArea((this.direction == 8) ? (array2[0] - this.speed) : array2[0], (this.direction == 2) ? (array2[1] - this.speed) : array2[1], (this.direction == 4 || this.direction == 8) ? (array2[2] + this.speed) : array2[2], (this.direction == 1 || this.direction == 2) ? (array2[3] + this.speed) : array2[3])) {
                        inArea = 1;
                        break;
                    }
                }
                if (inArea != 0) {
                    // A blocked move ends the walk at once.
                    if (this.tryMove(this.world.map.layers[1], this.direction, this.speed, 0, 0, false, false, this.blocking)) {
                        --this.stepsLeft;
                    } else {
                        this.stepsLeft = 0;
                    }
                } else {
                    this.stepsLeft = 0;
                }
                // At the walk's end the sprite stands and the step timer is paused.
                if (this.stepsLeft == 0) {
                    this.setState(0);
                    this.stepTimer.pause();
                } else {
                    this.setState(1);
                }
            } else if (this.stepTimer.getRemaining() == 0L) {
                // idle time over: pick a random distance and direction
                this.stepsLeft = GameUtil.randomBetween(Share.npcMinMoveDistance, Share.npcMaxMoveDistance);
                int dirIndex = this.stepsLeft % 4;
                // reach is speed times the minimum walk length; it widens each area on the side
                // the sprite comes from, as in the walking check.
                final int reach = this.speed * Share.npcMinMoveDistance;
                int inArea = 0;
                // limit the direction to one axis when only one of the flags is set
                if (this.mirrored != this.fixedDirection) {
                    // With only mirrored set, left and right (2, 3) become up and down (0, 1);
                    // with only fixedDirection set, up and down become left and right.
                    if (this.mirrored) {
                        switch (dirIndex) {
                            case 2: {
                                dirIndex = 0;
                                break;
                            }
                            case 3: {
                                dirIndex = 1;
                                break;
                            }
                        }
                    } else {
                        switch (dirIndex) {
                            case 0: {
                                dirIndex = 2;
                                break;
                            }
                            case 1: {
                                dirIndex = 3;
                                break;
                            }
                        }
                    }
                }
                final int size = this.wanderAreas.size();
                for (int i = 0; i < size; ++i) {
                    final int[] array3 = (int[]) this.wanderAreas.elementAt(i);
                    if (this.isInArea((dirIndex == 3) ? (array3[0] - reach) : array3[0], (dirIndex == 1) ? (array3[1] - reach) : array3[1], (dirIndex == 2 || dirIndex == 3) ? (array3[2] + reach) : array3[2], (dirIndex == 0 || dirIndex == 1) ? (array3[3] + reach) : array3[3])) {
                        inArea = 1;
                        break;
                    }
                }
                // If every area check fails, the direction and timer are left alone, but stepsLeft
                // keeps the drawn value, so the next update's walking check runs with the old
                // direction.
                if (inArea != 0) {
                    switch (dirIndex) {
                        case 0: {
                            this.setDirection(1);
                            break;
                        }
                        case 1: {
                            this.setDirection(2);
                            break;
                        }
                        case 2: {
                            this.setDirection(4);
                            break;
                        }
                        case 3: {
                            this.setDirection(8);
                            break;
                        }
                    }
                    // A new random stand time is set and the timer restarted as the walk begins.
                    this.stepTimer.setDuration(GameUtil.randomBetween(Share.npcMinStandTime, Share.npcMaxStandTime));
                    this.stepTimer.start();
                }
            }
        }
        if (this.currentAnim != null && this.animating) {
            this.currentAnim.nextFrame();
        }
        return super.update();
    }

    @Override
    public final void paint(final Graphics graphics, final int offsetX, final int offsetY, final int clipX, final int clipY, final int clipW, final int clipH) {
        super.paint(graphics, offsetX, offsetY, clipX, clipY, clipW, clipH);
        if (this.animating) {
            // The overlay is drawn at the sprite's position, shifted up by the height of the first
            // image set of spriteSets[mapIndex] minus 2.
            this.currentAnim.draw(graphics, this.images, offsetX + this.getX(), offsetY + this.getY() - this.spriteSets[this.mapIndex].imageSets[0].height + 2, clipX, clipY, clipW, clipH, null);
        }
    }
}
