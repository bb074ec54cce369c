package com.weldatec.picomail;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that displays images which may be too large to fit onto
 * the device screen. Arrow keys and number keys scroll the image.
 * Call getPrevious() to return to the previous screen when necessary.
 */
public final class ImageCanvas
extends Canvas
{
	private Displayable previous;
	private byte[] imageData;
	private Image image;
	private int offsetX;
	private int offsetY;
	private boolean loaded;
	private String name;

	/**
	 * Constructs a new ImageCanvas object from the specified image data.
	 * @param previous Screen to switch back to
	 * @param imageData Image data
	 * @param name Image name
	 */
	public ImageCanvas(Displayable previous,
		byte[] imageData,
		String name)
	{
		this.previous = previous;
		this.name = name;
		this.imageData = imageData;
		this.image = null;
		this.offsetX = 0;
		this.offsetY = 0;
		// Starts as true and drops to false only when decoding fails, so isLoaded() reports the
		// decode result.
		this.loaded = true;
		try {
			// Image data that can't be decoded leaves the canvas empty

			this.image = Image.createImage(imageData, 0, imageData.length);
		}
		catch (Exception e) {
			this.loaded = false;
		}
	}

	/**
	 * Finds out whether the image was loaded successfully or not
	 * @return Loaded status
	 */

	public final boolean isLoaded() {
		return (this.loaded);
	}

	/**
	 * Returns Displayable object previously set with constructor.
	 */
	public final Displayable getPrevious()
	{
		return (this.previous);
	}

	/**
	 * Draws the canvas on the device screen. This method fills the
	 * screen background with black so that all the image artifacts
	 * are wiped out and then draws the image in its new position.
	 */
	public final void paint(Graphics g)
	{
		// Nothing is drawn when decoding failed, so an empty canvas keeps whatever the screen held
		// before.
		if (this.image != null) {
			g.setColor(0x00);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(this.image, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Reads the key entered by the user and translates it into a
	 * movement of the image. Both game actions and the number keys
	 * 2, 4, 6 and 8 are supported.
	 */
	public final void keyPressed(int code)
	{
		// An image that failed to decode leaves nothing to scroll.
		if (this.image == null)
			return;
		int action = getGameAction(code);
		if ((action == Canvas.UP) || (code == Canvas.KEY_NUM2)) {
			// Offsets are zero or negative; scrolling up or left stops once the image edge reaches
			// the top-left corner.
			if (this.offsetY < 0)
				this.offsetY += 3;
		}
		else if ((action == Canvas.LEFT) || (code == Canvas.KEY_NUM4)) {
			if (this.offsetX < 0)
				this.offsetX += 3;
		}
		else if ((action == Canvas.RIGHT) || (code == Canvas.KEY_NUM6)) {
			// Scrolls right only while the image still extends past the screen edge, so a narrow
			// image never moves left.
			if ((this.image.getWidth() + this.offsetX) > getWidth())
				this.offsetX -= 3;
		}
		else if ((action == Canvas.DOWN) || (code == Canvas.KEY_NUM8)) {
			if ((this.image.getHeight() + this.offsetY) > getHeight())
				this.offsetY -= 3;
		}
		// serviceRepaints() forces the paint to finish before returning, so held keys redraw at
		// each step.
		repaint();
		serviceRepaints();
	}

	/**
	 * Called when the user continues to hold down a key. Key-repeats
	 * are interpreted as other key presses.
	 */
	public final void keyRepeated(int keyCode)
	{
		// Each repeat moves the image another 3 pixels, the same as a fresh press.
		keyPressed(keyCode);
	}
	
	public final byte[] getImageData()
	{
		return this.imageData;
	}

	public final String getName()
	{
		return this.name;
	}
}
