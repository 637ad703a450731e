/*
 * Runs the game's frame loop on its own thread. Each pass restarts the canvas frame timer, fires
 * key repeat and updates the scene. It repaints while paused or in a transition, and otherwise
 * sleeps out the rest of the frame. stop ends the loop after its current pass.
 */
package unnamed;

final class MainLoop implements Runnable
{
	private GameCanvas canvas;
	private boolean running;

	MainLoop(final GameCanvas canvas)
	{
		this.canvas = canvas;
		this.running = true;
	}

	public final void run()
	{
		GameCanvas.setPaintDepth(this.canvas, GameCanvas.getPaintDepth(this.canvas) + 1);
		while (this.running)
		{
			GameCanvas.getFrameTimer(this.canvas).start();
			GameCanvas.getFrameTimer(this.canvas).pause();
			GameCanvas.fireKeyRepeat(this.canvas);
			GameCanvas.updateScene(this.canvas);
			if (this.canvas.isPausedState() || GameCanvas.isInTransition(this.canvas))
			{
				this.canvas.repaint();
			}
			if (!GameCanvas.isInTransition(this.canvas))
			{
				try
				{
					Thread.sleep(GameCanvas.getFrameTimer(this.canvas).getRemaining());
				} catch (InterruptedException ex)
				{
					this.canvas.reportError(ex,
							"FrameCanvas.MainThread.sleep(" + GameCanvas.getFrameTimer(this.canvas).getRemaining() + ")");
				}
			}
		}
		GameCanvas.setPaintDepth(this.canvas, GameCanvas.getPaintDepth(this.canvas) - 1);
		// The depth raised on entry must drop back to zero before a pending exit destroys the
		// MIDlet.
		if (GameCanvas.isExitPending(this.canvas) && GameCanvas.getPaintDepth(this.canvas) == 0)
		{
			GameCanvas.clearExitPending(this.canvas, false);
			this.canvas.midlet.notifyDestroyed();
		}
	}

	static void stop(final MainLoop mainLoop)
	{
		mainLoop.running = false;
	}

}
