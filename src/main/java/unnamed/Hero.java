/*
 * Drives the hero sprite by choosing one of sixteen animations from the skeleton's table by action
 * (1, 2, 4 or 8) and direction (0, 1 or 3), with the flying flag swapping in a separate
 * direction-0 set. The hero registers itself as listener on those animations, and onFrameChanged
 * uses that to end played sprites and vary idle timing. begin() starts a finishing sequence: a
 * transition animation is drawn at a random point near the top of the screen. paint() then eases
 * that point onto the hero, and on arrival moves the hero from map layer 1 to layer 2 and sets
 * flying. While finishing, tryMove only advances animations, setAction is ignored, and
 * updateSkeleton keeps the current sprite.
 */
package unnamed;

import cn.com.cyrotor.twof.system.Share;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Mover implements AnimationListener {

    public int direction;
    private int action;
    /**
     * Supplies screen width, the emote animations, the disappear flag and the map layers that the
     * finishing sequence moves the hero between.
     */
    private RolePlayingCanvas config;
    /**
     * Index layout: 0-3 direction 0, 4-7 direction 1, 8-11 flying direction 0, 12-15 direction 3,
     * one column per action; 16-19 are the finishing animations drawn by paint.
     */
    private AnimationData skeleton;
    private CountdownTimer timer;
    /**
     * Drives the 3 px vertical bob in paint; its duration is twice the engine time.
     */
    private CountdownTimer frameTimer;
    private GameCanvas engine;

    private Animation speaker;
    private AnimationData sceneData;
    private boolean showSpeaker;
    private Image[] images;

    private AnimationData motion;
    private boolean finishing;
    /**
     * Screen-space position of the finishing animation, eased toward the hero each paint; the
     * paint parameters of the same names shadow these fields.
     */
    private int offsetX;
    private int offsetY;
    private boolean talking;


    public Hero(AnimationData ad, RolePlayingCanvas config, int x, int y) {
        // The hero's listener is registered on table entries 0-15 only, so entries 16 and up send
        // it no callbacks.
        super(ad.animations[0], x, y);

        this.config = config;
        this.skeleton = ad;
        this.skeleton.animations[0].setListener(this);
        this.skeleton.animations[1].setListener(this);
        this.skeleton.animations[2].setListener(this);
        this.skeleton.animations[3].setListener(this);

        this.skeleton.animations[4].setListener(this);
        this.skeleton.animations[5].setListener(this);
        this.skeleton.animations[6].setListener(this);
        this.skeleton.animations[7].setListener(this);

        this.skeleton.animations[8].setListener(this);
        this.skeleton.animations[9].setListener(this);
        this.skeleton.animations[10].setListener(this);
        this.skeleton.animations[11].setListener(this);

        this.skeleton.animations[12].setListener(this);
        this.skeleton.animations[13].setListener(this);
        this.skeleton.animations[14].setListener(this);
        this.skeleton.animations[15].setListener(this);

        // The constructor needs all sixteen entries to exist, or the index throws
        // ArrayIndexOutOfBoundsException.
        this.engine = GameCanvas.getInstance();
        this.timer = new CountdownTimer(Share.doubleClickKey);
        this.timer.reset();
        this.frameTimer = new CountdownTimer(this.engine.getTime() << 1);
        this.frameTimer.pause();
        this.frameTimer.reset();
        // Action starts at 0, so setting 2 passes the change check and selects a sprite; direction
        // is then forced so the direction-0 animation is chosen even though it is already 0.
        this.setAction(2);
        this.setDirection(0, true);
        this.sceneData = config.emoteAnim;
    }

    public final void setImages(Image[] images) {
        super.setFrames(images);
        this.images = images;
    }

    public final void setSpeaker(String id) {
        this.speaker = this.sceneData.findAnimation(id);
        this.speaker.restart();
    }

    public final void setShowSpeaker(boolean b) {
        this.showSpeaker = b;
    }

    public final void setAction(int action) {
        // Only the four action codes are taken; any other value, a repeat of the current action,
        // or any call while finishing leaves the sprite and its frame unchanged.
        if (this.action != action && !this.finishing) {
            switch (action) {
                case 1:
                case 2:
                case 4:
                case 8: {
                    this.action = action;
                    this.updateSkeleton();
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public final int getAction() {
        return action;
    }

    public final synchronized boolean setDirection(int dir, boolean b) {
        // A direction of -1, set by playSpriteAt, locks the sprite: unforced changes are refused
        // until a call passes b = true.
        if (this.direction == -1 && !b) {
            return false;
        }

        if (this.direction == dir && !b) {
            return false;
        }

        this.direction = dir;
        // Re-selects the animation and rewinds it to frame 0, so a forced call with the same
        // direction still restarts the animation.
        this.updateSkeleton();
        return true;
    }

    public final boolean isFinishing() {
        return this.finishing;
    }

    /**
     * True while the script flag enemyer.setdisappear(true) is on; chasers then leave the hero alone.
     */
    public final boolean isProtected() {
        return this.config.disappear;
    }

    public final void begin(boolean b) {
        // From here until paint sees the animation arrive, setAction and updateSkeleton stop
        // choosing sprites.
        this.finishing = true;
        this.motion = this.skeleton;
        // Start point is randomised between 30 px beyond each side of the screen horizontally and
        // between 30 px above the top edge and the top edge itself.
        this.offsetX = StringUtil.randomRange(-30, this.config.screenWidth + 30);
        this.offsetY = StringUtil.randomRange(-30, 0);
    }

    // Picks the animation for the current action and direction; flying swaps the direction-0 one
    private void updateSkeleton() {
        // The index is column + 4 * row, where the column is 0-3 for action 1, 2, 4 or 8 and the
        // row is the direction, with flying direction 0 using row 2; for example action 4 facing 3
        // gives 2 + 12 = 14.
        if (!this.finishing) {
            switch (action) {
                case 1: {
                    switch (direction) {
                        case 0: {
                            if (RolePlayingCanvas.flying) {
                                this.setSprite(this.skeleton.animations[8]);
                                break;
                            }
                            this.setSprite(this.skeleton.animations[0]);
                            break;
                        }
                        case 1: {
                            this.setSprite(this.skeleton.animations[4]);
                            break;
                        }
                        case 3: {
                            this.setSprite(this.skeleton.animations[12]);
                            break;
                        }
                        // Direction 2, -1 or any other value returns early, so the current sprite
                        // is neither replaced nor rewound.
                        default: {
                            return;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (direction) {
                        case 0: {
                            if (RolePlayingCanvas.flying) {
                                this.setSprite(this.skeleton.animations[9]);
                                break;
                            }
                            this.setSprite(this.skeleton.animations[1]);
                            break;
                        }
                        case 1: {
                            this.setSprite(this.skeleton.animations[5]);
                            break;
                        }
                        case 3: {
                            this.setSprite(this.skeleton.animations[13]);
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (direction) {
                        case 0: {
                            if (RolePlayingCanvas.flying) {
                                this.setSprite(this.skeleton.animations[10]);
                                break;
                            }
                            this.setSprite(this.skeleton.animations[2]);
                            break;
                        }
                        case 1: {
                            this.setSprite(this.skeleton.animations[6]);
                            break;
                        }
                        case 3: {
                            this.setSprite(this.skeleton.animations[14]);
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    break;
                }
                case 8: {
                    switch (direction) {
                        case 0: {
                            if (RolePlayingCanvas.flying) {
                                this.setSprite(this.skeleton.animations[11]);
                                break;
                            }
                            this.setSprite(this.skeleton.animations[3]);
                            break;
                        }
                        case 1: {
                            this.setSprite(this.skeleton.animations[7]);
                            break;
                        }
                        case 3: {
                            this.setSprite(this.skeleton.animations[15]);
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                    break;
                }
                default: {
                    return;
                }
            }
        }

        // Reached after a sprite was chosen, or while finishing, when it rewinds whatever sprite
        // is current.
        this.getSprite().setFrame(0);
    }

    public final void tickFrame() {
        // Acts only once the bob timer has run down to zero, then calls start and pause in that
        // order.
        if (this.frameTimer.getRemaining() == 0L) {
            this.frameTimer.start();
            this.frameTimer.pause();
        }
    }

    public final void playSprite(String animName) {
        // Cleared by the next onFrameChanged callback, which also restores the direction-0
        // animation, so a played sprite lasts only until its frame changes.
        this.talking = true;
        Animation animation = this.skeleton.findAnimation(animName);
        animation.setFrame(0);
        animation.setListener(this);
        this.setSprite(animation);
    }

    public final void playSpriteAt(String animName, int repeatCount) {
        Animation animation = this.skeleton.findAnimation(animName);
        animation.setFrame(0);
        animation.setRepeatCount(repeatCount);
        this.setSprite(animation);
        // Locks direction so the usual setDirection calls cannot replace this sprite; it registers
        // no listener and does not set talking.
        this.direction = -1;
    }

    public final boolean isTalking() {
        return this.talking;
    }

    public final boolean overlaps(int dx, int dy, int width, int height) {
        int mx = this.getX();
        int my = this.getY();
        // Tests only the hero's position point against the rectangle, with both edges inclusive; x
        // = 10 against dx = 0 and width = 10 counts as inside.
        return mx >= dx && mx <= dx + width && my >= dy && my <= dy + height;
    }

    public final void setPosition(int x, int y) {
        super.setX(x);
        super.setY(y);
    }

    public final void setX(int x) {
        super.setX(x);
    }

    public final void setY(int y) {
        super.setY(y);
    }

    public final boolean tryMove(TileMap tileMap, int direction, int step, int heightProbe, int maxProbe, boolean skipTiles, boolean skipSprites, boolean skipEvents) {
        // The speaker bubble advances on every move tick while shown, whether or not the hero
        // moves.
        if (this.speaker != null && this.showSpeaker) {
            this.speaker.nextFrame();
        }

        if (this.finishing) {
            // While finishing, every animation in the motion set steps one frame and the move is
            // reported as done without calling the parent's movement.
            for (int i = 0; i < this.motion.animations.length; ++i) {
                this.motion.animations[i].nextFrame();
            }

            return true;
        }

        return super.tryMove(tileMap, direction, step, heightProbe, maxProbe, skipTiles, skipSprites, skipEvents);
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
        // The hero is drawn 3 px higher while at least half the bob timer remains; with a duration
        // of 200, remaining values from 100 to 200 are raised.
        super.paint(graphics, offsetX, this.frameTimer.getRemaining() >= this.frameTimer.getDuration() >> 1 ? offsetY - 3 : offsetY, clipX, clipY, clipW, clipH);
        if (this.speaker != null && this.showSpeaker) {
            // The bubble sits above the hero, one image-set height up plus 2 px, drawn in screen
            // coordinates.
            this.speaker.draw(graphics, this.images, offsetX + this.getX(), offsetY + this.getY() - this.skeleton.imageSets[0].height + 2, clipX, clipY, clipW, clipH, null);
        }

        if (this.finishing) {
            int x = offsetX + this.getX();
            // The target is the hero's screen position, 10 px lower, so the comparison with the
            // fields works in screen space.
            int y = offsetY + this.getY() + 10;
            // Each paint covers a third of the remaining gap; from 100 toward 40 the x value goes
            // 80, 67, 58, 52, 48, and 48 snaps to 40.
            int offsetDiffX = Math.abs(this.offsetX - x) / 3;
            int offsetDiffY = Math.abs(this.offsetY - y) / 3;
            if (this.offsetX != x) {
                if (this.offsetX > x) {
                    this.offsetX -= offsetDiffX;
                }
                else {
                    this.offsetX += offsetDiffX;
                }

                // The snap below 10 px ends the easing, since for gaps under 3 px the third rounds
                // to 0 and the point would stop short.
                if (Math.abs(this.offsetX - x) < 10) {
                    this.offsetX = x;
                }
            }

            if (this.offsetY != y) {
                if (this.offsetY > y) {
                    this.offsetY -= offsetDiffY;
                }
                else {
                    this.offsetY += offsetDiffY;
                }

                if (Math.abs(this.offsetY - y) < 10) {
                    this.offsetY = y;
                }
            }

            // On arrival the hero switches layers and leaves finishing; the forced direction then
            // picks a flying animation, because flying is set first.
            if (this.offsetY == y && this.offsetX == x) {
                RolePlayingCanvas.flying = true;
                this.config.map.layers[1].removeSprite(this);
                this.config.map.layers[2].addSprite(this);
                this.finishing = false;
                this.setDirection(0, true);
            }

            // This still runs in the frame of arrival, so the finishing animation is drawn once
            // more; action 4 uses entry 19 and action 8 uses entry 18.
            switch (action) {
                case 1: {
                    this.motion.animations[16].draw(graphics, this.images, this.offsetX, this.offsetY, clipX, clipY, clipW, clipH, null);
                    break;
                }
                case 2: {
                    this.motion.animations[17].draw(graphics, this.images, this.offsetX, this.offsetY, clipX, clipY, clipW, clipH, null);
                    break;
                }
                case 4: {
                    this.motion.animations[19].draw(graphics, this.images, this.offsetX, this.offsetY, clipX, clipY, clipW, clipH, null);
                    break;
                }
                case 8: {
                    this.motion.animations[18].draw(graphics, this.images, this.offsetX, this.offsetY, clipX, clipY, clipW, clipH, null);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public final void onAnimationEnd() {
    }

    public final void onFrameChanged(Animation animation) {
        // Animations tagged with either of these two names hand back to the direction-0 animation
        // on a frame change.
        if (animation.tag.equals("bajian_left") || animation.tag.equals("bajian_right")) {
            this.setDirection(0, true);
        }

        // After the tag check has forced direction 0, the else branch below can also run in the
        // same call.
        if (this.talking) {
            this.talking = false;
            this.setDirection(0, true);
        }
        else if (this.direction == 0) {
            // Idle frames get a new random first-frame delay between 100 and 500 on each frame
            // change, so the idle loop does not repeat at a fixed rate.
            this.getSprite().frames[0].delay = StringUtil.randomRange(100, 500);
        }
    }

}
