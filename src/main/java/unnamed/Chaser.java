/*
 * A map enemy that walks between patrol corners, switches to pursuing the hero when near, starts a
 * fight on contact and then sits out a countdown. update() runs once per frame, drives the
 * three-value state field described beside it, and then hands off to Mover.update(). alert() and
 * hitTest() read or force the same state. addPatrolArea() must have added at least one corner
 * before a respawn, because respawning reads the first waypoint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.cyrotor.twof.system.Share;

public final class Chaser extends Mover {

	private RolePlayingCanvas world;

	/**
	 * Each element is an int[2] of map x and y, and corners from every addPatrolArea call
	 * accumulate here.
	 */
	private Vector waypoints;
	/**
	 * Target waypoint while patrolling; an index at or past the end is reset to 0 on the next
	 * patrol update.
	 */
	private int waypointIndex;

	/**
	 * Times the out-of-play period after a fight; its remaining time is polled while in state 2.
	 */
	private CountdownTimer timer;

	/**
	 * Handed to the world as fightArgs when this enemy starts a fight.
	 */
	public String[] anims;

	// 0 = patrolling waypoints, 1 = chasing the hero, 2 = fighting or waiting to respawn
	private int state;


	public Chaser(AnimationData resource, RolePlayingCanvas aWorld, int x, int y) {
		super(resource.findAnimation( "guaiwu" ), x, y);

		world = aWorld;

		waypoints = new Vector<int[]>();

		state = 0;

		Animation animation = resource.findAnimation( "guaiwu" );
		// Picks a random starting frame; an animation with no frames keeps its default.
		if (animation.frames.length > 0 ) {
			animation.setFrame( GameUtil.random(1,animation.frames.length) - 1 );
		}

		getSprite().setRepeatCount(-1);

		this.timer = new CountdownTimer( Share.enemySpawnTime );

	}

	public final void setImages(Image[] frames) {
		super.setFrames(frames);
	}
	
	/**
	 * Overridden with an empty body, so frames reach Mover only through setImages.
	 */
	public final void setFrames(Image[] frames) {

	}

	public final void addPatrolArea(int mapX, int mapY, int mapWidth, int mapHeight) {

		// The corners are dropped when the hero overlaps this enemy under either collidesWith
		// mode.
		boolean touchesHero = false;
		MapObject mapObject = world.getHero();
		if (mapObject.collidesWith(this, false, null) || mapObject.collidesWith(this, true, null)) {
			touchesHero = true;
		}

		if (!touchesHero) {
			// Corners are stored as (x, y), (x+w, y), (x+w, y+h), (x, y+h) of the given rectangle.
			waypoints.addElement(new int[] { mapX, mapY } );
			waypoints.addElement(new int[] { mapX + mapWidth, mapY } );
			waypoints.addElement(new int[] { mapX + mapWidth, mapY + mapHeight } );
			waypoints.addElement(new int[] { mapX, mapY + mapHeight } );
		}
	}

	public final boolean update() {

		// During a hand-off the enemy is parked in state 2 and Mover.update is skipped.
		if ( world.handingOff ) {
			state = 2;
			return true;
		}

		if ( this.state == 2 ) {
			if ( !world.handingOff ) {
				if ( !world.handingOff ) {

					timer.pause();
				} else {
					timer.resume();
				}

				// When the countdown ends the enemy returns to patrol, placed on the first
				// waypoint; with no waypoints, elementAt(0) throws.
				if ( timer.getRemaining() == 0 ) {

					this.state = 0;
					int[] waypoint = (int[]) waypoints.elementAt(0);

					this.setX( waypoint[0] ); this.setY( waypoint[1] );
				}
			}

			return true;

		} else if ( this.state == 0 ) {

			if (waypointIndex < waypoints.size()) {

				int x = getX();
				int y = getY();

				int[] waypoint = (int[]) waypoints.elementAt(waypointIndex);

				int dx = waypoint[0] - x;
				int dy = waypoint[1] - y;

				int absDx = Math.abs(dx); int absDy = Math.abs(dy);
				// Reaching the waypoint, or a GameUtil.chance(10, 100) hit, picks a new random
				// target index instead of moving this frame.
				if ( absDx == 0 && absDy == 0 || GameUtil.chance(10, 100) ) {

					waypointIndex = GameUtil.random(0, waypoints.size());

				} else {

					// direction flags: 8 right, 4 left, 2 down, 1 up
					if ( absDx > absDy ) {
						// Splits the move speed between the axes in proportion to the distance, so
						// stepX squared plus stepY squared is about speed squared. Example: dx 30,
						// dy 40 and speed 5 give a 900, b 1600 and c 25, so stepX =
						// GameUtil.sqrt(9) and stepY = GameUtil.sqrt(16). The zero-distance case
						// took the other branch, so a + b is not zero here.
						int a = absDx * absDx;
						int b = absDy * absDy;
						int c = Share.enemyMoveSpeed * Share.enemyMoveSpeed;

						int stepX;
						int stepY;
						stepX = GameUtil.sqrt( (a*c) / (a + b) );
						stepY = GameUtil.sqrt( (b*c) / (a + b) );


						// Clamping keeps a step from passing the waypoint.
						stepX = Math.min(stepX, absDx);
						stepY = Math.min(stepY, absDy);

						if ( dx > 0 ) {
							tryMove( world.map.layers[1], 8, stepX, 0, 0, false, false, false);
						} else if ( dx < 0 ) {
							tryMove( world.map.layers[1], 4, stepX, 0, 0, false, false, false);
						}

						if ( dy > 0 ) {
							tryMove( world.map.layers[1], 2, stepY, 0, 0, false, false, false);
						} else if ( dy < 0 ) {
							tryMove( world.map.layers[1], 1, stepY, 0, 0, false, false, false);
						}

					} else {
						int a = absDx * absDx;
						int b = absDy * absDy;
						int c = Share.enemyMoveSpeed * Share.enemyMoveSpeed;

						int stepX;
						int stepY;
						stepX = GameUtil.sqrt( (a*c) / (a + b) );
						stepY = GameUtil.sqrt( (b*c) / (a + b) );


						stepX = Math.min(stepX, absDx);
						stepY = Math.min(stepY, absDy);

						if ( dx > 0 ) {
							tryMove( world.map.layers[1], 8, stepX, 0, 0, false, false, false);
						} else if ( dx < 0 ) {
							tryMove( world.map.layers[1], 4, stepX, 0, 0, false, false, false);
						}

						if ( dy > 0 ) {
							tryMove( world.map.layers[1], 2, stepY, 0, 0, false, false, false);
						} else if ( dy < 0 ) {
							tryMove( world.map.layers[1], 1, stepY, 0, 0, false, false, false);
						}
					}
				}

				// Distance is measured from the position held before this frame's move. Chasing
				// starts only when the hero is not flying and no dialog is busy.
				int x2 = world.getHero().getX();
				int y2 = world.getHero().getY();

				int distance2 = GameUtil.sqrt( (x - x2)*(x - x2) + (y - y2)*(y - y2));
				if ( distance2 < Share.enemyChaseDistance
						&& state != 2 && !RolePlayingCanvas.flying
						&& !world.dialogBox.isBusy() )
				{
					state = 1;
				}

			} else {
				waypointIndex = 0;
			}

		} else if ( this.state == 1 ) {
			int x = getX();
			int y = getY();

			int dx = world.getHero().getX() - x;
			int dy = world.getHero().getY() - y;

			int absDx = Math.abs(dx); int absDy = Math.abs(dy);

			// Dropping to patrol does not end this frame's chase; the step below still runs once.
			if ( RolePlayingCanvas.flying ) {
				this.state = 0;
			}

			int x2 = world.getHero().getX();
			int y2 = world.getHero().getY();

			if ( GameUtil.sqrt( (x - x2)*(x - x2) + (y - y2)*(y - y2)) > 10 ) {

				if ( absDx > absDy ) {

					// The longer axis moves min(squirrelFleeSpeed, distance), and the other axis
					// moves a proportional amount in 12-bit fixed point. Example: dx 40, dy 20 and
					// speed 4 give right 4 and up (81920 * 4 / 40) >> 12 = 2. absDx > absDy keeps
					// the divisor nonzero.
					int right = Math.min(Share.squirrelFleeSpeed, absDx);
					int up = (absDy << 12) * (right) / absDx >> 12; 
					if ( dx > 0 ) {
						setX(x + right);
					} else if ( dx < 0 ) {
						setX(x - right);
					}

					if ( dy > 0 ) {
						setY(y + up);
					} else if ( dy < 0 ) {
						setY(y - up);
					}

				} else {
					// Mirror of the branch above, with the vertical axis leading.
					int up = Math.min(Share.squirrelFleeSpeed, absDy);
					int right = (absDx << 12) * (up) / absDy >> 12; 
					if ( dx > 0 ) {
						setX(x + right);
					} else if ( dx < 0 ) {
						setX(x - right);
					}

					if ( dy > 0 ) {
						setY(y + up);
					} else if ( dy < 0 ) {
						setY(y - up);
					}

				}

			} else if ( world.getHero().isProtected() ) {

				// Within 10 units, a protected hero sends this enemy back to patrol instead of
				// fighting.
				state = 0;

			} else {
				// Starting a fight moves to state 2 and restarts the countdown at the full spawn
				// time.
				world.startFight();
				world.fightArgs = anims;

				this.state = 2;

				timer.resume();
				timer.start(); timer.setDuration(Share.enemySpawnTime);
			}
		}

		return super.update();

	}

	/**
	 * Forces pursuit from any state except 2, which it never interrupts.
	 */
	public final void alert() {
		if (this.state != 2) {
			this.state = 1;
		}
	}

	public final boolean hitTest(int x, int y, int regX, int regY, int regWidth, int regHeight) {
		// An enemy in state 2 never reports a hit.
		if ( state != 2 && super.hitTest(x, y, regX, regY, regWidth, regHeight) ) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics g, int offsetX, int offsetY, int clipX, int clipY, int clipW, int clipH) {

		super.paint(g, offsetX, offsetY, clipX, clipY, clipW, clipH);

	}

}
