import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite built from parts of sprite data, one part a frame: width, height, anchor x and y, a
 * 12-bit 0xRGB colour, the frame time in ms, then extra shorts from getDataOffset. The art is not
 * shipped, so a frame paints as a plain rectangle of its colour (colour 0 paints nothing).
 */
public final class Sprite {
	private static final int[] EMPTY = { 0, 0, 0, 0, 0, 0 };

	private short[][] parts;
	private boolean loop;
	private int frame;
	private int frameTimer;

	public Sprite(short[][] parts) {
		this(parts, true);
	}

	public Sprite(short[][] parts, boolean loop) {
		this.parts = parts;
		this.loop = loop;
	}

	private int value(int index) {
		if (parts.length == 0 || parts[frame].length < 6) {
			return EMPTY[index];
		}
		return parts[frame][index];
	}

	public final int getWidth() { return value(0); }

	public final int getHeight() { return value(1); }

	public final int getAnchorX() { return value(2); }

	public final int getAnchorY() { return value(3); }

	public final int getFrame() { return frame; }

	public final int getFrameCount() { return parts.length; }

	public final void setFrame(int frame) {
		this.frame = frame;
		frameTimer = 0;
	}

	public final void setLoop(boolean loop) { this.loop = loop; }

	public final short[] getData() { return parts[frame]; }

	public final int getDataOffset() { return 6; }

	/**
	 * Moves on a frame each time the current frame's time has passed. Without loop the last frame
	 * stays; a frame time of 0 keeps the frame.
	 */
	public final void update(int dt) {
		int time = value(5);
		if (time <= 0) {
			return;
		}
		frameTimer += dt;
		while (frameTimer >= time) {
			frameTimer -= time;
			if (frame + 1 < parts.length) {
				frame++;
			} else if (loop) {
				frame = 0;
			} else {
				frameTimer = 0;
				return;
			}
			time = value(5);
		}
	}

	public final void paint(Graphics g, int x, int y) {
		fill(g, x - getAnchorX(), y - getAnchorY(), getWidth(), getHeight(), value(4));
	}

	public final void draw(Graphics g, int x, int y) {
		paint(g, x, y);
	}

	/**
	 * Draws the given frame scaled by scaleX / 1024 and scaleY / 1024 with its top-left corner at
	 * (x, y). A given image is drawn in its place; otherwise the colour, when not 0, replaces the
	 * frame's own.
	 */
	public final void draw(Graphics g, Image image, int frame, int x, int y, int colour, int flags,
			int scaleX, int scaleY) {
		int old = this.frame;
		this.frame = frame < parts.length ? frame : 0;
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			int rgb = colour != 0 ? colour & 0xffffff : expand(value(4));
			g.setColor(rgb);
			g.fillRect(x, y, getWidth() * scaleX >> 10, getHeight() * scaleY >> 10);
		}
		this.frame = old;
	}

	private static void fill(Graphics g, int x, int y, int w, int h, int rgb12) {
		if (rgb12 == 0 || w <= 0 || h <= 0) {
			return;
		}
		g.setColor(expand(rgb12));
		g.fillRect(x, y, w, h);
	}

	/** 0xRGB to 0xRRGGBB. */
	private static int expand(int rgb12) {
		int r = (rgb12 >> 8) & 15;
		int gr = (rgb12 >> 4) & 15;
		int b = rgb12 & 15;
		return (r * 17) << 16 | (gr * 17) << 8 | b * 17;
	}
}
