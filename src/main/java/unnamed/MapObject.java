/*
 * Holds one Animation as a sprite's visual and tests collisions with the hit boxes of its current
 * frame. Those boxes are checked against map trigger cells, against other objects' hit or hurt
 * boxes, and against a clip rectangle via the frame bitmap. update() gives the optional
 * ScriptHandler the current frame's name before advancing the animation, so scripts can react to
 * named frames. A null animation is allowed and makes every collision test false and update and
 * paint do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MapObject extends Sprite {

    private Animation sprite;

    private ScriptHandler listener;

    public MapObject(Animation sprite, int x, int y) {
        super(x, y);
        setSprite(sprite);
    }

    public final void setListener(ScriptHandler listener) {
        this.listener = listener;
    }

    public final ScriptHandler getListener() {
        return listener;
    }

    public final void setSprite(Animation sprite) {
        this.sprite = sprite;
        // Every non-null animation is restarted when assigned, so reassigning the current one
        // rewinds it.
        if (sprite != null) {
            sprite.restart();
        }
    }

    public final Animation getSprite() {
        return sprite;
    }

    public final boolean collidesWithStage(TileMap map, boolean triggers, boolean sprites, boolean cells, ScriptHandler listener) {
        int triggerCount = map.triggerCount();

        // Triggers are checked first, in map coordinates, and the first overlap returns true.
        for(int i = 0; i < triggerCount; ++i) {
            Cell trigger = map.getTrigger(i);
            if(this.overlaps(trigger.x, trigger.y, trigger.width, trigger.height)) {
                return true;
            }
        }

        int spriteCount = map.spriteCount();

        for(int i = 0; i < spriteCount; ++i) {
            Sprite other;
            Animation animation;
            FrameData frame;
            // Skips itself, non-MapObject sprites, and objects with no animation or no current
            // frame.
            if((other = map.getSprite(i)) != this && other instanceof MapObject
                    && (animation = ((MapObject)other).sprite) != null
                    && (frame = animation.getFrame()) != null) {
                int hitBoxCount = frame.hitBoxCount();

                for(int j = 0; j < hitBoxCount; ++j) {
                    Cell hitBox = frame.getHitBox(j);
                    // The other object's hit boxes are relative to its position, so they are
                    // shifted by its coordinates before the test.
                    if(this.overlaps(other.getX() + hitBox.x, other.getY() + hitBox.y, hitBox.width, hitBox.height)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * With testHurtBoxes set, other's hurt boxes are tested; otherwise other's hit boxes. Either way they are
     * matched against this object's hit boxes. Returns false if either side lacks an animation or
     * frame.
     */
    public final boolean collidesWith(MapObject other, boolean testHurtBoxes, ScriptHandler listener) {
        Animation animation;
        if (this.sprite == null) {
            return false;
        } else if (this.sprite.getFrame() == null) {
            return false;
        } else if ((animation = other.sprite) == null) {
            return false;
        } else {
            FrameData frame;
            if ((frame = animation.getFrame()) == null) {
                return false;
            } else {
                if (testHurtBoxes) {
                    int hurtBoxCount = frame.hurtBoxCount();
                    for (int i = 0; i < hurtBoxCount; ++i) {
                        Cell hurtBox = frame.getHurtBox(i);
                        // Hurt boxes are likewise relative to the other object and shifted by its
                        // position.
                        if (this.overlaps(other.getX() + hurtBox.x, other.getY() + hurtBox.y, hurtBox.width, hurtBox.height)) {
                            return true;
                        }
                    }

                    return false;
                } else {
                    int hitBoxCount = frame.hitBoxCount();
                    for (int i = 0; i < hitBoxCount; ++i) {
                        Cell hitBox = frame.getHitBox(i);
                        if (this.overlaps(other.getX() + hitBox.x, other.getY() + hitBox.y, hitBox.width, hitBox.height)) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        }
    }

    private boolean overlaps(int dx, int dy, int width, int height) {
        FrameData frame;

        // With no animation or frame this object has no boxes, so nothing can overlap it.
        if(this.sprite != null && (frame = this.sprite.getFrame()) != null) {
            int x = this.getX();
            int y = this.getY();
            int hitBoxCount = frame.hitBoxCount();

            for(int i = 0; i < hitBoxCount; ++i) {
                Cell hitBox = frame.getHitBox(i);
                // A box hits only when both its horizontal span and its vertical span overlap the
                // target rectangle, each shifted by this object's position.
                if(StringUtil.overlapRange(x + hitBox.x, hitBox.width, dx, width) && StringUtil.overlapRange(y + hitBox.y, hitBox.height, dy, height)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public boolean update() {
        if (this.sprite != null) {
            if(this.listener != null) {
                FrameData frame = this.sprite.getFrame();
                if(frame != null) {
                    // The script runs before the frame advances, so it sees the name of the frame
                    // that was current for this tick.
                    this.listener.execute(frame.name, this);
                }
            }

            this.sprite.nextFrame();
        }

        // Always true, whether or not an animation is set.
        return true;
    }

    public boolean hitTest(int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {
        if (this.sprite == null) {
            return false;
        } else {
            FrameData frame;
            if ((frame = this.sprite.getFrame()) == null) {
                return false;
            } else {
                // The frame's own offset, the camera offset and the object position are summed to
                // place the bitmap before testing it against the clip rectangle.
                return frame.getBitmap()
                        .intersects(frame.x + offsetX + this.getX(), frame.y + offsetY + this.getY(), clipX, clipY, clipW, clipH);
            }
        }
    }



    public void paint(Graphics graphics, int cx, int cy, int clipX, int clipY, int clipW, int clipH) {
        if(this.sprite != null) {
            // Draws with the sprite's frame images and controller at the camera-shifted position;
            // with no animation nothing is drawn.
            this.sprite.draw(graphics, this.getFrames(), cx + getX(), cy + getY(), clipX, clipY, clipW, clipH, this.getController());
        }

    }
}
