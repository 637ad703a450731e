/*
 * Draws a clipped region of an image to the screen with a transform and anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface ImageDrawer {
	public void drawImage(Graphics g, Image img, int imgX, int imgY, int clipW,
		int clipH, int transform, int screenX, int screenY, int anchor);
}
