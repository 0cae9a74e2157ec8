import javax.microedition.lcdui.Graphics;

/**
 * The ribbon behind ScoreScreen's assist hint: it opens from the centre to the full width over
 * half a second and pulses through its frames. It keeps its own clock, as ScoreScreen only paints
 * it.
 */
public final class Overlay {
	private static final int RIBBON = 786445;
	private static final int OPEN_TIME = 500;

	private static Sprite ribbon;
	private static long startTime;
	private static long lastTime;

	public static final void init() { ribbon = Assets.get().getSprite(RIBBON); }

	public static final void release() { ribbon = null; }

	public static final void start() {
		startTime = lastTime = System.currentTimeMillis();
		ribbon.setFrame(0);
	}

	public static final void paint(Graphics g) {
		long now = System.currentTimeMillis();
		ribbon.update((int) (now - lastTime));
		lastTime = now;

		int w = Platform.getScreenWidth();
		int open = (int) Math.min(now - startTime, OPEN_TIME);
		int width = w * open / OPEN_TIME;
		// ScoreScreen puts its hint about two thirds down the screen
		int y = Platform.getScreenHeight() * 2 / 3 - ribbon.getHeight();
		ribbon.draw(g, null, ribbon.getFrame(), w - width >> 1, y, 0, 0,
				(width << 10) / Math.max(ribbon.getWidth(), 1), 1024);
	}
}
