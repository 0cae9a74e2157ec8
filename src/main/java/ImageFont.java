import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn with a system font in one colour, with an optional one-pixel outline. The glyph image
 * and metrics of a graphical font (USE_GRAPHICAL_FONT) are not shipped, so the system font draws.
 */
public final class ImageFont {
	private final Font font;
	private final int colour;
	private final int outline;

	public ImageFont(Image glyphs, byte[] metrics, Font font, int colour, int outline) throws IOException {
		this.font = font;
		this.colour = colour;
		this.outline = outline;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/** An outline colour of -1 draws no outline. */
	public final void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		g.setFont(font);
		if (outline != -1) {
			g.setColor(outline);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}
}
