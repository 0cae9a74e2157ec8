import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one menu / list / text-box widget, plus the gradient fill and word wrap the screens
 * share.
 *
 * init flags (from the menu data): bit 0 (1) centres each item's content in its cell, bit 1 (2)
 * shows the title band. Styles 4 and 5 are a framed box (EvolutionScreen.layoutMenu centres them
 * at their preferred size); every other style is a frameless list over the caller's backdrop.
 * Insets: the margin inside the bounds, the gap between rows, and the gap between a graphic and
 * its text (and between grid cells).
 *
 * Moves and selection happen when the input arrives, so callers can read getResult() at once;
 * the outcome of a pick or a soft key is handed out by the next update.
 */
public final class GradientPainter {
	private static Sprite barBg, barFill;
	private static ImageFont defTitle, defText, defHigh;

	private ImageFont titleFont = defTitle, textFont = defText, highFont = defHigh;
	private int kind, flags, style, scrollMode, columns = 1;
	private int pad = 4, gap = 2, space = 4;
	private int bx, by, bw, bh;
	private String titleText;
	private Sprite titleSprite;
	private Image[] titleImages;
	private int titleFlags;
	private int[] keys = { -1, -1 };
	private int count, selected, scroll;
	private Item[] items = new Item[0];
	// content rectangle on screen, the height of everything in it and of the title band
	private int cx, cy, cw, ch, contentH, titleH;
	private boolean dirty = true;
	private int[] result;
	// pointer: press inside the content, moved past the tap slack, item and y at the press
	private boolean held, dragged;
	private int pressItem, pressY, lastY;
	// the clip paint found, restored after each sub-clip
	private int ox, oy, ow, oh;

	private static final class Item {
		int column, value, locked, flag;
		String text;
		Image[] images;
		Sprite sprite;
		String[] options;
		Image[] optionImages;
		Sprite optionSprite;
		String[] lines;
		// cell relative to the top-left of the content
		int x, y, w, h;
	}

	/** Vertical gradient in `steps` bands, the first in colourTop and the last in colourBottom. */
	static void fill(Graphics g, int x, int y, int w, int h, int colourTop, int colourBottom, int steps) {
		for (int i = 0; i < steps; i++) {
			int top = y + h * i / steps;
			g.setColor(steps > 1 ? FixedMath.blendColor(colourTop, colourBottom, steps - 1, i) : colourTop);
			g.fillRect(x, top, w, y + h * (i + 1) / steps - top);
		}
	}

	/**
	 * Greedy word wrap at spaces, also breaking at '\n'. A single word wider than width gets a
	 * line of its own.
	 */
	static String[] wrapText(String s, ImageFont font, int width) {
		Vector lines = new Vector();
		int len = s.length();
		int start = 0;
		// last space of the current line that still fits; below start when there is none
		int end = -1;
		for (int i = 0; i <= len; i++) {
			char c = i < len ? s.charAt(i) : '\n';
			if (c != ' ' && c != '\n')
				continue;
			if (end >= start && font.stringWidth(s.substring(start, i)) > width) {
				lines.addElement(s.substring(start, end));
				start = end + 1;
			}
			if (c == '\n') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
				end = -1;
			} else {
				end = i;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	/** Each sprite has three frames: top cap, middle (tiled), bottom cap. */
	static void setBarSprites(Sprite background, Sprite fill) {
		barBg = background;
		barFill = fill;
	}

	static void setDefaultFonts(ImageFont title, ImageFont text, ImageFont highlight) {
		defTitle = title;
		defText = text;
		defHigh = highlight;
	}

	/** kind 0 = list of items, kind 1 = text box. Style, fonts and soft keys are kept. */
	public void init(int kind, int itemCount, int flags) {
		this.kind = kind;
		this.flags = flags;
		count = itemCount;
		items = new Item[itemCount];
		selected = 0;
		scroll = 0;
		dirty = true;
	}

	public void setItem(int index, int column, String text, Image[] images, int value) {
		put(index, text, images, null, value).column = column;
	}

	public void setItem(int index, int column, String text, Sprite sprite, int value) {
		put(index, text, null, sprite, value).column = column;
	}

	public void setOptionItem(int index, String text, Sprite sprite, String[] options, Sprite optionSprite, int value) {
		Item it = put(index, text, null, sprite, value);
		it.options = options;
		it.optionSprite = optionSprite;
	}

	public void setOptionItem(int index, String text, Image[] images, String[] options, Image[] optionImages, int value) {
		Item it = put(index, text, images, null, value);
		it.options = options;
		it.optionImages = optionImages;
	}

	// Items may be added past the count given to init (DialogScreen never calls init).
	private Item put(int index, String text, Image[] images, Sprite sprite, int value) {
		if (index >= items.length) {
			Item[] grown = new Item[index + 1];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		if (index >= count)
			count = index + 1;
		Item it = new Item();
		it.text = text;
		it.images = images;
		it.sprite = sprite;
		it.value = value;
		items[index] = it;
		dirty = true;
		return it;
	}

	public int getFlag(int index) {
		return items[index].flag;
	}

	public void setFlag(int index, int flag) {
		// the menu data may leave out an item (e.g. vibration) whose flag is still written
		if (items[index] != null)
			items[index].flag = flag;
	}

	public void setItemLocked(int index, int locked) {
		items[index].locked = locked;
	}

	/** flags bit 0 (1) centres the title. */
	public void setTitle(String text, Sprite sprite, int flags) {
		title(text, sprite, null, flags);
	}

	public void setTitle(String text, Image image, int flags) {
		title(text, null, image == null ? null : new Image[] { image }, flags);
	}

	private void title(String text, Sprite sprite, Image[] images, int flags) {
		titleText = text;
		titleSprite = sprite;
		titleImages = images;
		titleFlags = flags;
		dirty = true;
	}

	/** The soft-key command for slot 0 (left) or 1 (right); -1 leaves the slot empty. */
	public void setProperty(int commandValue, int slot) {
		keys[slot] = commandValue;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getType() {
		return style;
	}

	public void setInsets(int margin, int rowGap, int graphicGap) {
		pad = margin;
		gap = rowGap;
		space = graphicGap;
		dirty = true;
	}

	/** Mode 2: up/down and drags scroll the content, with no selection shown. */
	public void setScroll(int mode) {
		scrollMode = mode;
	}

	public void setColumns(int n) {
		columns = n;
		dirty = true;
	}

	public void setFonts(ImageFont title, ImageFont text, ImageFont highlight) {
		if (title != null)
			titleFont = title;
		if (text != null)
			textFont = text;
		if (highlight != null)
			highFont = highlight;
		dirty = true;
	}

	public void setBounds(int x, int y, int w, int h) {
		bx = x;
		by = y;
		bw = w;
		bh = h;
		dirty = true;
	}

	public void layout() {
		doLayout();
		reveal();
		publish();
	}

	public int getPreferredWidth(int areaWidth) {
		int cols = cols(), w = 0, cell = 0;
		for (int i = 0; i < count; i++) {
			Item it = items[i];
			if (it == null)
				continue;
			if (it.column == 1)
				w = Math.max(w, it.text == null ? 0 : textFont.stringWidth(it.text));
			else
				cell = Math.max(cell, cellWidth(it, highFont));
		}
		w = Math.max(w, cols * cell + (cols - 1) * space);
		if ((flags & 2) != 0)
			w = Math.max(w, titleWidth());
		return Math.min(areaWidth, w + pad + pad);
	}

	public int getPreferredHeight(int width, int areaHeight) {
		int h = titleHeight() + measure(width - pad - pad) + pad + pad;
		// measure moved the cells; the next paint lays out for the real bounds
		dirty = true;
		return Math.min(areaHeight, h);
	}

	public void paint(Graphics g) {
		if (dirty)
			doLayout();
		ox = g.getClipX();
		oy = g.getClipY();
		ow = g.getClipWidth();
		oh = g.getClipHeight();
		if (style == 4 || style == 5) {
			g.setColor(0xffffff);
			g.fillRect(bx, by, bw, bh);
			g.setColor(0);
			g.drawRect(bx, by, bw - 1, bh - 1);
		}
		if (titleH > 0) {
			int x = (titleFlags & 1) != 0 ? bx + (bw - titleWidth()) / 2 : bx + pad;
			drawLabel(g, titleSprite, titleImages, -1, titleText, titleFont, x, by + pad, titleH - gap);
		}
		g.clipRect(cx, cy, cw, ch);
		for (int i = 0; i < count; i++) {
			Item it = items[i];
			if (it != null && it.y - scroll < ch && it.y + it.h > scroll)
				drawItem(g, it, i, cx + it.x, cy + it.y - scroll);
		}
		g.setClip(ox, oy, ow, oh);
		if (contentH > ch && barBg != null) {
			barBg.setFrame(1);
			int x = bx + bw - pad - barBg.getWidth();
			drawBar(g, barBg, x, cy, ch);
			drawBar(g, barFill, x, cy + scroll * ch / contentH, ch * ch / contentH);
		}
	}

	/** type 0 press, 1 release, 3 soft key (key = command value). */
	public void pressAt(int key, int type) {
		if (type == 3) {
			// Command 0 is "select": it picks the selected item as fire does.
			if (key == 0 && kind == 0 && (keys[0] == 0 || keys[1] == 0))
				pick(selected);
			else if (key != -1 && (key == keys[0] || key == keys[1]))
				result = new int[] { 0, key };
			return;
		}
		if (type != 0)
			return;
		int action = Platform.getGameAction(key);
		if (kind == 1 || scrollMode == 2) {
			if (action == 50 || action == 56)
				scrollBy(action == 50 ? -textFont.getHeight() : textFont.getHeight());
			return;
		}
		int cols = cols();
		if (action == 53)
			pick(selected);
		else if (action == 50)
			move(-cols);
		else if (action == 56)
			move(cols);
		else if (cols > 1 && action == 52)
			move(-1);
		else if (cols > 1 && action == 54)
			move(1);
	}

	/** type 0 press, 1 release, 2 drag. */
	public void dragAt(int x, int y, int type) {
		if (dirty)
			doLayout();
		boolean list = kind == 0 && scrollMode != 2;
		if (type == 0) {
			held = x >= cx && x < cx + cw && y >= cy && y < cy + ch;
			dragged = false;
			pressItem = itemAt(x, y);
			pressY = y;
			lastY = y;
			if (list && pressItem >= 0)
				selected = pressItem;
		} else if (type == 2 && held) {
			// a small wobble still counts as a tap
			if (Math.abs(y - pressY) > textFont.getHeight() >> 1)
				dragged = true;
			if (dragged)
				scrollBy(lastY - y);
			lastY = y;
		} else if (type == 1 && held) {
			if (list && !dragged && pressItem >= 0 && itemAt(x, y) == pressItem)
				pick(pressItem);
			held = false;
		}
	}

	/** Returns {0, command} for one of this widget's soft keys, {1, value} for a pick, or null. */
	public int[] update(int dt) {
		if (titleSprite != null)
			titleSprite.update(dt);
		int[] r = result;
		result = null;
		return r;
	}

	public int getResult() {
		return selected;
	}

	public void setFrame(int index) {
		selected = index;
		reveal();
		publish();
	}

	public int getFrameCount() {
		return count;
	}

	public void setStart(int n) {
		count = n;
		if (selected >= n)
			selected = n - 1;
		dirty = true;
	}

	public void release() {
		items = new Item[0];
		count = 0;
		titleSprite = null;
		titleImages = null;
		result = null;
	}

	private int cols() {
		return kind == 0 && columns > 1 ? columns : 1;
	}

	private void publish() {
		Platform.setSoftKey(keys[0], 0);
		Platform.setSoftKey(keys[1], 1);
	}

	private void doLayout() {
		dirty = false;
		titleH = titleHeight();
		cx = bx + pad;
		cy = by + pad + titleH;
		cw = bw - pad - pad;
		ch = bh - pad - pad - titleH;
		contentH = measure(cw);
		if (contentH > ch && barBg != null) {
			// make room for the scroll bar and wrap again
			barBg.setFrame(1);
			cw -= barBg.getWidth() + space;
			contentH = measure(cw);
		}
		scrollBy(0);
	}

	/** Places the items in a content width w and returns the content height. */
	private int measure(int w) {
		int fh = textFont.getHeight();
		int cols = cols();
		int cellW = (w - (cols - 1) * space) / cols;
		int y = 0, col = 0, rowH = 0;
		for (int i = 0; i < count; i++) {
			Item it = items[i];
			if (it == null)
				continue;
			if (it.column == 1) {
				// a paragraph takes a row of its own: graphic above, wrapped text below
				if (col > 0) {
					y += rowH + gap;
					rowH = 0;
				}
				it.lines = it.text == null ? new String[0] : wrapText(it.text, textFont, w);
				it.x = 0;
				it.w = w;
				it.h = size(it.sprite, it.images, true) + it.lines.length * fh;
				col = cols - 1;
			} else {
				it.x = col * (cellW + space);
				it.w = cellW;
				it.h = Math.max(Math.max(fh, highFont.getHeight()), Math.max(size(it.sprite, it.images, true),
						size(it.optionSprite, it.optionImages, true))) + space;
			}
			it.y = y;
			rowH = Math.max(rowH, it.h);
			if (++col == cols) {
				y += rowH + gap;
				col = 0;
				rowH = 0;
			}
		}
		return y + rowH;
	}

	private int titleHeight() {
		return (flags & 2) == 0 || titleWidth() == 0 ? 0 : Math.max(titleFont.getHeight(), size(titleSprite, titleImages, true)) + gap;
	}

	private int titleWidth() {
		int gw = size(titleSprite, titleImages, false);
		return gw + (titleText == null ? 0 : (gw > 0 ? space : 0) + titleFont.stringWidth(titleText));
	}

	private static String label(Item it) {
		if (it.options == null)
			return it.text;
		return it.text == null ? it.options[it.flag] : it.text + " " + it.options[it.flag];
	}

	private int cellWidth(Item it, ImageFont f) {
		int gw = size(it.sprite, it.images, false);
		String s = label(it);
		return gw + (s == null ? 0 : (gw > 0 ? space : 0) + f.stringWidth(s))
				+ size(it.optionSprite, it.optionImages, false) + space;
	}

	private void drawItem(Graphics g, Item it, int index, int x, int y) {
		boolean sel = index == selected && kind == 0 && scrollMode != 2;
		ImageFont f = sel ? highFont : textFont;
		// graphic frame: 0 normal, 1 selected, 2 locked
		int state = it.locked != 0 ? 2 : sel ? 1 : 0;
		boolean centre = (flags & 1) != 0;
		if (sel) {
			g.setColor(0x3060c0);
			g.fillRect(x, y, it.w, it.h);
		}
		if (it.column == 1) {
			int gh = size(it.sprite, it.images, true);
			int gw = size(it.sprite, it.images, false);
			drawGraphic(g, it.sprite, it.images, state, centre ? x + (it.w - gw) / 2 : x, y);
			for (int l = 0; l < it.lines.length; l++)
				f.drawString(g, it.lines[l], centre ? x + (it.w >> 1) : x, y + gh + l * f.getHeight(),
						centre ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
		} else {
			int optW = size(it.optionSprite, it.optionImages, false);
			int lx = centre ? x + (it.w - cellWidth(it, f)) / 2 : x;
			drawLabel(g, it.sprite, it.images, state, label(it), f, lx + (space >> 1), y, it.h);
			if (it.options != null)
				drawGraphic(g, it.optionSprite, it.optionImages, it.flag, x + it.w - optW - (space >> 1),
						y + (it.h - size(it.optionSprite, it.optionImages, true)) / 2);
		}
		if (it.locked != 0) {
			// locked items are crossed out in grey
			g.setColor(0x808080);
			g.drawRect(x, y, it.w - 1, it.h - 1);
			g.drawLine(x, y + (it.h >> 1), x + it.w - 1, y + (it.h >> 1));
		}
	}

	/** Graphic then text, both centred vertically in a band of height h. */
	private void drawLabel(Graphics g, Sprite s, Image[] imgs, int state, String text, ImageFont f, int x, int y,
			int h) {
		int gw = size(s, imgs, false);
		drawGraphic(g, s, imgs, state, x, y + (h - size(s, imgs, true)) / 2);
		if (text != null)
			f.drawString(g, text, x + gw + (gw > 0 ? space : 0), y + (h - f.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws frame / image `index` (clamped to the last one) with its top-left at (x, y). Index -1
	 * keeps the sprite's own frame, so the animated title runs.
	 */
	private static void drawGraphic(Graphics g, Sprite s, Image[] imgs, int index, int x, int y) {
		if (s != null) {
			if (index >= 0)
				s.setFrame(Math.min(index, s.getFrameCount() - 1));
			s.paint(g, x + s.getAnchorX(), y + s.getAnchorY());
		} else if (imgs != null) {
			Image im = imgs[Math.max(0, Math.min(index, imgs.length - 1))];
			if (im == null)
				im = imgs[0];
			if (im != null)
				g.drawImage(im, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	private static int size(Sprite s, Image[] imgs, boolean height) {
		if (s != null)
			return height ? s.getHeight() : s.getWidth();
		Image im = imgs == null ? null : imgs[0];
		return im == null ? 0 : height ? im.getHeight() : im.getWidth();
	}

	/** A vertical bar of height h: top cap, tiled middle, bottom cap. */
	private void drawBar(Graphics g, Sprite s, int x, int y, int h) {
		s.setFrame(0);
		int top = s.getHeight();
		s.paint(g, x + s.getAnchorX(), y + s.getAnchorY());
		s.setFrame(2);
		int bottom = s.getHeight();
		s.paint(g, x + s.getAnchorX(), y + h - bottom + s.getAnchorY());
		s.setFrame(1);
		int step = s.getHeight();
		if (step > 0) {
			g.clipRect(x, y + top, s.getWidth(), h - top - bottom);
			for (int ty = y + top; ty < y + h - bottom; ty += step)
				s.paint(g, x + s.getAnchorX(), ty + s.getAnchorY());
			g.setClip(ox, oy, ow, oh);
		}
	}

	private void scrollBy(int d) {
		scroll = Math.max(0, Math.min(contentH - ch, scroll + d));
	}

	/** Scrolls the selected item into view, its top first when it is taller than the view. */
	private void reveal() {
		if (dirty)
			doLayout();
		Item it = selected >= 0 && selected < count ? items[selected] : null;
		if (it == null)
			return;
		if (it.y + it.h > scroll + ch)
			scroll = it.y + it.h - ch;
		if (it.y < scroll)
			scroll = it.y;
	}

	/**
	 * Moves the selection by d, stepping over left-out items. Past either end it stops at the
	 * first / last item, and from there wraps round.
	 */
	private void move(int d) {
		int s = selected;
		for (int k = 0; k < count; k++) {
			s += d;
			if (s < 0)
				s = s - d == 0 ? count - 1 : 0;
			else if (s >= count)
				s = s - d == count - 1 ? 0 : count - 1;
			if (items[s] != null) {
				selected = s;
				break;
			}
		}
		reveal();
	}

	/** Locked and left-out items are not picked; an option item advances to its next option. */
	private void pick(int index) {
		Item it = index >= 0 && index < count ? items[index] : null;
		if (it == null || it.locked != 0)
			return;
		if (it.options != null)
			it.flag = (it.flag + 1) % it.options.length;
		if (it.value != -1)
			result = new int[] { 1, it.value };
	}

	private int itemAt(int x, int y) {
		if (x < cx || x >= cx + cw || y < cy || y >= cy + ch)
			return -1;
		x -= cx;
		y += scroll - cy;
		for (int i = 0; i < count; i++) {
			Item it = items[i];
			if (it != null && x >= it.x && x < it.x + it.w && y >= it.y && y < it.y + it.h)
				return i;
		}
		return -1;
	}
}
