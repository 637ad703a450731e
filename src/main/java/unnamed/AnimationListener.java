/*
 * Callbacks that Animation.nextFrame fires at the end of each pass and when the repeats run out.
 */
package unnamed;

public interface AnimationListener
{
	void onFrameChanged(Animation animation);

	void onAnimationEnd();
}
