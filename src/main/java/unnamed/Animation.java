/*
 * Plays a sequence of FrameData frames against a countdown: each frame's delay becomes the timer
 * duration, and nextFrame steps forward once that countdown has reached zero. At the end of a pass
 * it wraps or stops according to the repeat count, and it notifies an AnimationListener. draw
 * paints the current frame's bitmap at the frame's own offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation extends CountdownTimer
{
	/**
	 * -1 loops forever, 0 means finished, and a positive value is the number of passes left;
	 * setRepeatCount rejects anything below -1.
	 */
	private int repeatCount;
	private HitMap[] layers;
	private int frameIndex;
	private AnimationListener listener;
	public final String tag;
	public final FrameData[] frames;
	public String label;

	Animation(final FrameData[] frames, final String tag, final String label, final int repeatCount, final int frameIndex,
			final HitMap[] layers, final AnimationListener listener)
	{
		super(0L);
		this.frames = frames;
		this.tag = tag;
		this.label = label;
		this.repeatCount = repeatCount;
		this.frameIndex = frameIndex;
		this.layers = layers;
		this.listener = listener;
		// With frames present, frameIndex must be a valid index, since its delay seeds the
		// countdown; with no frames the duration stays 0.
		if (frames.length > 0)
		{
			this.setDuration(frames[frameIndex].delay);
		}
	}

	public final void setRepeatCount(final int repeatCount)
	{
		if (repeatCount < -1)
		{
			throw new IllegalArgumentException();
		}
		this.repeatCount = repeatCount;
	}

	public final void setListener(final AnimationListener listener)
	{
		this.listener = listener;
	}

	public final void nextFrame()
	{
		// Advances only once the current countdown has expired and repeats remain. Example with 3
		// frames and repeatCount 2: indices 0, 1, 2 play, then the wrap drops the count to 1 and
		// returns to 0. The second pass ends at index 2 with the count at 0, which fires
		// onFrameChanged then onAnimationEnd and leaves the last frame shown.
		if (!this.isRunning() && this.getRemaining() == 0L && this.frames.length > 0 && this.repeatCount != 0)
		{
			final boolean running = this.isRunning();
			if (this.frameIndex < this.frames.length - 1)
			{
				++this.frameIndex;
			} else
			{
				if (this.repeatCount == -1)
				{
					this.frameIndex = 0;
				} else
				{
					--this.repeatCount;
					if (this.repeatCount > 0)
					{
						this.frameIndex = 0;
					}
				}
				// onFrameChanged fires only at the end of a pass, not on each step.
				if (this.listener != null)
				{
					this.listener.onFrameChanged(this);
				}
				if (this.repeatCount == 0)
				{
					if (this.listener != null)
					{
						this.listener.onAnimationEnd();
					}
					this.resume();
					return;
				}
			}
			// Loads the new frame's delay and restarts the countdown in the same start-then-pause
			// order that restart() uses.
			this.setDuration(this.frames[this.frameIndex].delay);
			super.start();
			if (!running)
			{
				this.pause();
			}
		}
	}

	/**
	 * (Re)starts playback from the current frame: start() resets the countdown and pause() lets it
	 * run, since a CountdownTimer counts down only while paused.
	 */
	public final void restart()
	{
		start();
		pause();
	}

	public final FrameData getFrame()
	{
		if (this.frames.length > 0)
		{
			return this.frames[this.frameIndex];
		}
		return null;
	}

	public final void setFrame(final int frameIndex)
	{
		// With an empty frames array every index is rejected.
		if (frameIndex < 0 || frameIndex >= this.frames.length)
		{
			throw new IllegalArgumentException();
		}
		if (this.frames.length > 0)
		{
			final boolean running = this.isRunning();
			this.frameIndex = frameIndex;
			this.setDuration(this.frames[this.frameIndex].delay);
			super.start();
			if (!running)
			{
				this.pause();
			}
		}
	}

	public final void draw(final Graphics g, final Image[] images, final int x, final int y, final int clipX, final int clipY,
			final int clipW, final int clipH, final ImageDrawer imageDrawer)
	{
		if (this.frames.length > 0)
		{
			this.frames[this.frameIndex].getBitmap().paint(g, images, this.frames[this.frameIndex].x + x,
					this.frames[this.frameIndex].y + y, clipX, clipY, clipW, clipH, this.frames[this.frameIndex].name,
					imageDrawer);
		}
	}

	@Override
	public final boolean equals(final Object o)
	{
		if (o instanceof Animation)
		{
			final Animation animation = (Animation) o;
			// Equality compares only layers and frames, element by element; tag, label, repeat
			// count and current frame are ignored.
			if (this.layers.length == animation.layers.length && this.frames.length == animation.frames.length)
			{
				for (int i = 0; i < this.layers.length; ++i)
				{
					if (!this.layers[i].equals(animation.layers[i]))
					{
						return false;
					}
				}
				for (int j = 0; j < this.frames.length; ++j)
				{
					if (!this.frames[j].equals(animation.frames[j]))
					{
						return false;
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	public final Animation copy()
	{
		final FrameData[] copies = new FrameData[this.frames.length];
		for (int i = 0; i < copies.length; ++i)
		{
			copies[i] = this.frames[i].copy();
		}
		// layers and listener are passed by reference, so the copy shares them, and its countdown
		// is reset to the current frame's delay.
		return new Animation(copies, this.tag, this.label, this.repeatCount, this.frameIndex, this.layers, this.listener);
	}
}
