/*
 * Mover steps a map object in one of four directions while resolving collisions with the tile
 * map's trigger boxes and with other map objects' hit boxes. tryMove sweeps each hit box of the
 * current frame along the path and pulls the target back in front of the nearest blocker. When the
 * move is fully blocked, it uses probeDistance to find the shortest sideways shift. It then runs
 * scripts for contacts, hotspots and hurt boxes through the object's ScriptHandler and stores the
 * new position. contacts and overlaps are per-instance scratch buffers that grow as needed and
 * that releaseImages clears.
 */
package unnamed;

/**
 * Direction arguments must equal exactly one of the four constants; every switch compares for
 * equality, so a combined value such as 5 falls to the default case and the move is refused.
 */
public class Mover extends MapObject {
    // Movement directions.
    private static final int DIRECTION_UP = 1;
    private static final int DIRECTION_DOWN = 2;
    private static final int DIRECTION_LEFT = 4;
    private static final int DIRECTION_RIGHT = 8;

    // Boxes blocking the current move.
    private Cell[] contacts = new Cell[20];

    // Boxes found while probing for a way around a block.
    private Cell[] overlaps     = new Cell[20];


    /**
     * Passes the animation and start coordinates straight to MapObject.
     */
    public Mover(Animation sprite, int tx, int ty) {
        super(sprite, tx, ty);
    }


    // Check for events and behavior
    public boolean tryMove(TileMap tileMap, int direction, int step, int heightProbe,
                           int maxProbe, boolean skipTiles, boolean skipSprites, 
                            boolean skipEvents)
    {
        // Without an animation there are no hit boxes to place, so the move is refused.
        Animation sprite = this.getSprite();
        if (sprite == null) return false;
        
        // The current frame's hit boxes, positioned relative to the object, are what collide; a
        // null frame or one without hit boxes moves freely below.
        FrameData fd = sprite.getFrame();
        
        int tx = this.getX(), ty = this.getY();
        int nextX = tx, nextY = ty;

        // Only the coordinate on the move axis changes, and step is applied as given, so a
        // negative step moves the opposite way.
        switch (direction) {
            case DIRECTION_UP:
                nextY -= step;
                break;
            case DIRECTION_DOWN:
                nextY += step;
                break;
            case DIRECTION_LEFT:
                nextX -= step;
                break;
            case DIRECTION_RIGHT:
                nextX += step;
                break;
            default:
                return false;
        }
        
        // Nothing to check against: move directly.
        if(tileMap == null || fd == null || fd.hitBoxCount() == 0 || 
           (skipTiles && skipSprites && skipEvents)) {
            // This path never consults the map, so it reports success even when step is 0.
            this.setX(nextX);
            this.setY(nextY);
            return true;
        }
        
        // May be null; every script call below checks it first.
        final ScriptHandler handler = this.getListener();
        
        // Number of valid entries in contacts; older entries beyond it are ignored, not cleared.
        int colCount = 0;
        
        Cell r1 = null, r2 = null;
        // x1 and y1 are the top-left of the path and x2 and y2 its length, so a box's swept
        // rectangle covers it at both the start and end positions. Example: tx 10 moving right by
        // 4 gives x1 10 and x2 4; a hit box at x 2 with width 8 then sweeps from 12 with width 12.
        int   x1 = Math.min(nextX, tx),
              y1 = Math.min(nextY, ty),
              x2 = Math.abs(nextX - tx),
              y2 = Math.abs(nextY - ty);
        
        // nextX and nextY carry over between hit boxes, so each box can only shorten the move that
        // earlier boxes allowed.
        for(int i = 0, count = fd.hitBoxCount(); i < count; i++) {            
            r1 = fd.getHitBox(i);
            
            // Map-space swept rectangle of this hit box; it is not narrowed as blockers clamp the
            // target, so every trigger and sprite is tested against this box's full path.
            int left = x1 + r1.x, top = y1 + r1.y, width = r1.width + x2, height = r1.height + y2;

            /* Environment blocks. */
            if(!skipTiles) {
                for(int j = 0, nBox = tileMap.triggerCount(); j < nBox; j++) {
                    // Trigger cells are compared without an offset, so they are already in map
                    // coordinates.
                    r2 = tileMap.getTrigger(j);
                    
                    // On overlap the trigger cell's owner is set to the map and the cell itself is
                    // stored, so its contact script later receives the map.
                    if(StringUtil.overlaps(left, width, r2.x, r2.width)
                        && StringUtil.overlaps(top, height, r2.y, r2.height)) {
                            
                        // A block is blocking our move.
                        r2.owner = tileMap;
                        
                        // step is reused as scratch here and no longer holds the step length. For
                        // UP, the target becomes the y that puts the box one pixel below the
                        // blocker: a blocker at y 0 with height 16 and a box offset of 4 give 13,
                        // which replaces a target of 10 because it is nearer the start. A nearer
                        // blocker resets colCount, so contacts holds the blocker that set the
                        // current clamp plus any found after it.
                        switch (direction) {
                            case DIRECTION_UP:
                                if ((step = r2.y + r2.height + 1 - r1.y) > nextY) {
                                    nextY = step;
                                    colCount = 0; // Clear previous contact information.
                                }
                                break;
                            case DIRECTION_DOWN:
                                if ((step = r2.y - 1 - r1.height - r1.y) < nextY) {
                                    nextY = step;
                                    colCount = 0; // Clear previous overlaps
                                }
                                break;
                            case DIRECTION_LEFT:
                                if ((step = r2.x + r2.width + 1 - r1.x) > nextX) {
                                    nextX = step;
                                    colCount = 0;
                                }
                                break;
                            case DIRECTION_RIGHT:
                                if ((step = r2.x - 1 - r1.width - r1.x) < nextX) {
                                    nextX = step;
                                    colCount = 0;
                                }
                                break;
                        }
                        // When a write fills the last slot, the array is replaced by a copy 50
                        // entries longer, so the next write always fits.
                        contacts[colCount++] = r2;
                        if(colCount == contacts.length) {
                            Cell[] tmp = new Cell[contacts.length + 50];
                            for(int k = 0; k < contacts.length; k++) tmp[k] = contacts[k];
                            contacts = tmp;
                        }
                    }
                }
            }

            /* Collidable sprites (from collision hit boxes). */
            if(!skipSprites) {
                // Other objects' hit boxes are relative to their own positions, hence the getX and
                // getY offsets; the mover itself is skipped.
                for(int j = 0, nSprite = tileMap.spriteCount(); j < nSprite; j++) {
                    Sprite sprite2;
                    if((sprite2 = tileMap.getSprite(j)) == this) continue;
                    
                    if(sprite2 instanceof MapObject) {
                        MapObject obj2 = (MapObject) sprite2;
                        
                        Animation animation = obj2.getSprite();
                        if(animation == null) continue;
                        
                        FrameData frameData = animation.getFrame();
                        if(frameData == null) continue;
                        
                        for (int k = 0, nBox = frameData.hitBoxCount(); k < nBox; k++) {
                            r2 = frameData.getHitBox(k);
                            
                            if(StringUtil.overlaps(left, width, sprite2.getX() + r2.x, r2.width)
                               && StringUtil.overlaps(top, height, sprite2.getY() + r2.y, r2.height)) {
                               
                               // A sprite is blocking our move.
                                r2.owner = sprite2;
                               
                                // Same clamping as for triggers, with the blocking box shifted
                                // into map coordinates; the cell's owner is the sprite, so its
                                // contact script receives that sprite.
                                switch (direction) {
                                    case DIRECTION_UP:
                                        if ((step = sprite2.getY() + r2.y + r2.height + 1 - r1.y) > nextY) {
                                            nextY = step;
                                            colCount = 0;
                                        }
                                        break;
                                    case DIRECTION_DOWN:
                                        if ((step = sprite2.getY() + r2.y - 1 - r1.height - r1.y) < nextY) {
                                            nextY = step;
                                            colCount = 0;
                                        }
                                        break;
                                    case DIRECTION_LEFT:
                                        if ((step = sprite2.getX() + r2.x + r2.width + 1 - r1.x) > nextX) {
                                            nextX = step;
                                            colCount = 0;
                                        }
                                        break;
                                    case DIRECTION_RIGHT:
                                        if ((step = sprite2.getX() + r2.x - 1 - r1.width - r1.x) < nextX) {
                                            nextX = step;
                                            colCount = 0;
                                        }
                                    break;
                                }
                                
                                contacts[colCount++] = r2;
                                if(colCount == contacts.length) {
                                    Cell[] tmp = new Cell[contacts.length + 50];
                                    for(int l = 0; l < contacts.length; l++) tmp[l] = contacts[l];
                                    contacts = tmp;
                                }
                            }
                        }
                    }
                }
            }
            
            // Runs only when the target is still exactly tx, ty, meaning the blockers pulled the
            // move back to the start, and a probe depth is given.
            if (tx == nextX && ty == nextY && heightProbe > 0 && (!skipTiles || !skipSprites)) {
                /* Search for exit direction. */
                switch (direction) {
                    case DIRECTION_LEFT:
                    case DIRECTION_RIGHT: {
                        int distA = probeDistance(this, tileMap, fd, direction, DIRECTION_UP, 
                                                  heightProbe, skipTiles, skipSprites, tx, ty);
                                
                        int distB = probeDistance(this, tileMap, fd, direction, DIRECTION_DOWN, 
                                                  heightProbe, skipTiles, skipSprites, tx, ty);

                        // Each side's distance is capped at maxProbe; the shorter side wins and
                        // ties go down. Distances of 3 up and 5 down with maxProbe 2 move nextY up
                        // by 2. nextX stays at tx, so this call slides sideways instead of
                        // forward.
                        if (distA == -1) {
                            if (distB != -1) {
                                nextY += Math.min(maxProbe, distB);
                            }
                        } else {
                            if (distB != -1) {
                                if (distA < distB) {
                                    nextY -= Math.min(maxProbe, distA);
                                } else {
                                    nextY += Math.min(maxProbe, distB);
                                }
                            } else {
                                nextY -= Math.min(maxProbe, distA);
                            }
                        }
                        break;
                    }
                    case DIRECTION_UP:
                    case DIRECTION_DOWN: {
                        // Vertical moves probe left and right and shift nextX by the same rule,
                        // with ties going right.
                        int distA = probeDistance(this, tileMap, fd, direction, DIRECTION_LEFT, 
                                                  heightProbe, skipTiles, skipSprites, tx, ty);
                                                  
                        int distB = probeDistance(this, tileMap, fd, direction, DIRECTION_RIGHT, 
                                                  heightProbe, skipTiles, skipSprites, tx, ty);

                        if (distA == -1) {
                            if (distB != -1) {
                                nextX += Math.min(maxProbe, distB);
                            }
                        } else {
                            if (distB != -1) {
                                if (distA < distB) {
                                    nextX -= Math.min(maxProbe, distA);
                                } else {
                                    nextX += Math.min(maxProbe, distB);
                                }
                            } else {
                                nextX -= Math.min(maxProbe, distA);
                            }
                        }
                        break;
                    }
                }
            }
            // Recomputed from the possibly shifted target; the next hit box's sweep at the top of
            // the loop reuses these values.
            x1 = Math.min(nextX, tx);
            y1 = Math.min(nextY, ty);
            x2 = Math.abs(nextX - tx);
            y2 = Math.abs(nextY - ty);
        
            /* Overlap events */
            if(!skipEvents) {
                // Events use the final path of this box, not the one tested for blockers.
                left = x1 + r1.x;
                top = y1 + r1.y;
                width = r1.width + x2;
                height = r1.height + y2;

                /* Collision triggers */
                for (int j = 0; j < colCount; j++) {
                    // Contact scripts receive each contact's owner. colCount is not reset between
                    // hit boxes, so contacts kept from earlier boxes can run again on later
                    // passes.
                    if (handler != null && contacts[j].script != null) {
                        handler.execute(contacts[j].script, contacts[j].owner);
                    }
                }

                /* Overlaps */
                for(int j = 0, nHot = tileMap.hotspotCount(); j < nHot; j++) {
                    // Hotspots only fire scripts and never block; their scripts receive the map.
                    r2 = tileMap.getHotspot(j);
                    
                    if(StringUtil.overlaps(left, width, r2.x, r2.width)
                        && StringUtil.overlaps(top, height, r2.y, r2.height)) {
                        
                        /* Run the script. */
                        if(handler != null && r2.script != null) {
                            handler.execute(r2.script, tileMap);
                        }
                    }
                }     
            }   

            // Other objects' hurt boxes are tested against the same final path, and their scripts
            // receive the object that owns the box.
            if(!skipEvents) {
                /* Collidable sprites (from hurt boxes). */
                for(int k = 0, nSprite = tileMap.spriteCount(); k < nSprite; k++) {
                    Sprite sprite2;
                    if((sprite2 = tileMap.getSprite(k)) == this) continue;
                
                    if(sprite2 instanceof MapObject) {
                        MapObject obj2 = (MapObject) sprite2;
                    
                        Animation animation = obj2.getSprite();
                        if(animation == null) continue;
                    
                        FrameData frameData = animation.getFrame();
                        if(frameData == null) continue;
                    
                        for (int l = 0, nBox = frameData.hurtBoxCount(); l < nBox; l++) {
                            r2 = frameData.getHurtBox(l);
                            
                            if(StringUtil.overlaps(left, width, sprite2.getX() + r2.x, r2.width)
                               && StringUtil.overlaps(top, height, sprite2.getY() + r2.y, r2.height)) {
                               
                               // A hurt box is overlapping.
                               if(handler != null && r2.script != null) {
                                   handler.execute(r2.script, sprite2);
                               }
                            }
                        }
                    }
                }
            }
            
            // The position is committed on every pass of the hit-box loop, while tx and ty stay at
            // the start values for the final comparison.
            this.setX(nextX);
            this.setY(nextY);
        }
        
        // True when the position differs from where the call started.
        return !(tx == this.getX() && ty == this.getY());
    }
    
    
    /**
     * Drops the references held in both scratch arrays; the arrays keep their grown length.
     */
    public final void releaseImages() {
        for(int i = 0; i < contacts.length; i++) contacts[i] = null;
        for(int i = 0; i < overlaps.length; i++) overlaps[i] = null;
    }
    
    
    // Returns the smallest shift towards probeDirect that frees every hit box, or -1.
    private static int probeDistance(Mover mover, TileMap tileMap, FrameData frame, int direction, 
                                     int probeDirect, int distance, boolean skipTiles, 
                                     boolean skipSprites, int cX, int cY) 
    {
        // x and y end up as the probed position: one pixel forward plus the sideways offset.
        // nSquares counts the entries in mover.overlaps.
        int x = 0, y = 0, x1 = 0, y1 = 0, x2 = 0, y2 = 0, nSquares = 0;
        
        // The first switch sets a one-pixel step along the move axis; the second widens the other
        // axis by the full probe distance, giving the area in which obstacles are collected.
        switch (direction) {
            case DIRECTION_UP:
                y1 = Math.min(y = cY - 1, cY);
                y2 = Math.abs(y - cY);
                break;
            case DIRECTION_DOWN:
                y1 = Math.min(y = cY + 1, cY);
                y2 = Math.abs(y - cY);
                break;
            case DIRECTION_LEFT:
                x1 = Math.min(x = cX - 1, cX);
                x2 = Math.abs(x - cX);
                break;
            case DIRECTION_RIGHT:
                x1 = Math.min(x = cX + 1, cX);
                x2 = Math.abs(x - cX);
                break;
            default:
                return -1;
        }
        
        switch(probeDirect) {
            case DIRECTION_UP:
                y1 = Math.min(y = cY - distance, cY);
                y2 = Math.abs(y - cY);
                break;
            case DIRECTION_DOWN:
                y1 = Math.min(y = cY + distance, cY);
                y2 = Math.abs(y - cY);
                break;
            case DIRECTION_LEFT:
                x1 = Math.min(x = cX - distance, cX);
                x2 = Math.abs(x - cX);
                break;
            case DIRECTION_RIGHT:
                x1 = Math.min(x = cX + distance, cX);
                x2 = Math.abs(x - cX);
                break;
            default:
                return -1;
        }
        
        Cell r1 = null, r2 = null;
        
        // Every obstacle touching that area for any hit box is gathered up front, so the
        // per-offset search below only scans this list.
        for (int i = 0, nBox = frame.hitBoxCount(); i < nBox; i++) {
            r1 = frame.getHitBox(i);
            
            int left = x1 + r1.x, top = y1 + r1.y, width = r1.width + x2, height = r1.height + y2;

            if(!skipTiles) {
                for (int j = 0, nBox2 = tileMap.triggerCount(); j < nBox2; j++) {
                    r2 = tileMap.getTrigger(j);
                
                    if (StringUtil.overlaps(left, width, r2.x, r2.width)
                        && StringUtil.overlaps(top, height, r2.y, r2.height)) {
                        // Trigger cells are already in map coordinates and are stored as they are.
                        mover.overlaps[nSquares++] = r2;    // Hit box is blocked by a trigger.
                        if (nSquares == mover.overlaps.length) {
                            Cell[] tmp = new Cell[mover.overlaps.length + 30];
                            for (int k = 0; k < mover.overlaps.length; k++) tmp[k] = mover.overlaps[k];
                            mover.overlaps = tmp;
                        }
                    }
                }
            }

            if(!skipSprites) {
                for(int j = 0, nSprite = tileMap.spriteCount(); j < nSprite; j++) {
                    Sprite otherSprite;
                    if((otherSprite = tileMap.getSprite(j)) == mover) continue;
            
                    if(otherSprite instanceof MapObject) {
                        MapObject obj2 = (MapObject) otherSprite;
                
                        Animation animation = obj2.getSprite();
                        if(animation == null) continue;
                
                        FrameData frameData = animation.getFrame();
                        if(frameData == null) continue;
                
                        for (int k = 0, nBox2 = frameData.hitBoxCount(); k < nBox2; k++) {
                            r2 = frameData.getHitBox(k);
                    
                            if(StringUtil.overlaps(left, width, otherSprite.getX() + r2.x, r2.width)
                               && StringUtil.overlaps(top, height, otherSprite.getY() + r2.y, r2.height)) {
                                // Sprite boxes are copied into new cells in map coordinates,
                                // because the search below compares them without an offset.
                                mover.overlaps[nSquares++] = new Cell(otherSprite.getX() + r2.x,
                                                                      otherSprite.getY() + r2.y,
                                                                      r2.width, r2.height, null);
                                                                      
                                if(nSquares == mover.overlaps.length) {
                                    Cell[] tmp = new Cell[mover.overlaps.length + 30];
                                    for(int l = 0; l < mover.overlaps.length; l++) tmp[l] = mover.overlaps[l];
                                    mover.overlaps = tmp;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // The move axis returns to the start with zero length, so the second test below covers
        // only the sideways slide.
        switch (direction) {
            case DIRECTION_UP:
            case DIRECTION_DOWN:
                y1 = cY;
                y2 = 0;
                break;
            case DIRECTION_LEFT:
            case DIRECTION_RIGHT:
                x1 = cX;
                x2 = 0;
                break;
        }
        
        // Offsets are tried from 1 up to distance - 1; a distance of 1 or less never enters the
        // loop and yields -1.
        for (int j = 1; j < distance; j++) {
            boolean intersection = false;
            
            for (int i = 0, nBox = frame.hitBoxCount(); i < nBox; i++) {
                r1 = frame.getHitBox(i);
                switch (probeDirect) {
                    case DIRECTION_UP:
                        y1 = Math.min(y = cY - j, cY);
                        y2 = Math.abs(y - cY);
                        break;
                    case DIRECTION_DOWN:
                        y1 = Math.min(y = cY + j, cY);
                        y2 = Math.abs(y - cY);
                        break;
                    case DIRECTION_LEFT:
                        x1 = Math.min(x = cX - j, cX);
                        x2 = Math.abs(x - cX);
                        break;
                    case DIRECTION_RIGHT:
                        x1 = Math.min(x = cX + j, cX);
                        x2 = Math.abs(x - cX);
                        break;
                }
                
                int k = 0;
                
                // Swept rectangle of the sideways slide from the start to offset j, at the
                // starting position on the move axis.
                int left = x1 + r1.x, top = y1 + r1.y, width = r1.width + x2, height = r1.height + y2;
                
                // An offset is rejected if any gathered obstacle touches either the box one pixel
                // forward at that offset or the slide to it. With direction LEFT, cX 10 and probe
                // UP, j 3 tests the box at x 9, y cY - 3 and the slide from cY - 3 to cY at x 10.
                for (k = 0; k < nSquares; k++) {
                    if (StringUtil.overlaps(x + r1.x, r1.width, mover.overlaps[k].x, mover.overlaps[k].width)
                        && StringUtil.overlaps(y + r1.y, r1.height, mover.overlaps[k].y, mover.overlaps[k].height)
                        || 
                        StringUtil.overlaps(left, width, mover.overlaps[k].x, mover.overlaps[k].width)
                        && StringUtil.overlaps(top, height, mover.overlaps[k].y, mover.overlaps[k].height)) {
                        intersection = true;
                        break;
                    }
                }
            }
            
            // intersection accumulates over all hit boxes, so j is accepted only if none of them
            // is blocked.
            if (!intersection) {
                // j is the sideways shift that frees the way for every hit box.
                return j;
            }
        }
        
        // No offset below distance cleared every hit box.
        return -1;
    }
}
