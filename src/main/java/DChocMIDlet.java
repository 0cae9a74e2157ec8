import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: a full-screen canvas and a game loop. Each tick hands the elapsed milliseconds
 * to logicUpdate and paints through doDraw, then draws the soft-key bar. Key, pointer and app
 * events are queued by the canvas and handed on in the loop, between ticks. A soft key arrives as
 * type 3 with the command shown in its slot.
 */
public abstract class DChocMIDlet extends MIDlet implements Runnable {
	static final Font BAR_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final int TICK = 40;
	private static final int LEFT_SOFT_KEY = -6;
	private static final int RIGHT_SOFT_KEY = -7;

	/** The purchase check: only a paid answer of the billing service clears it. */
	public static boolean isLimitedGame = true;
	/** Set while the billing service runs. */
	public static boolean isEnterlip;
	public static boolean m_vibrate;
	public static String str_Version;
	public static int screenID;
	public static boolean mUpdateMusic;
	public static boolean Loading_again;
	public static boolean begin_loading_again;
	public static boolean back_to_main_menu;

	private static DChocMIDlet instance;
	private static boolean skipTime;
	private static long billingTime;

	public boolean pauseRequested;
	final Canvas canvas = new GameCanvas();
	private final int[] events = new int[64];
	private int eventCount;
	private long lastTick;
	private boolean running;

	public DChocMIDlet() {
		instance = this;
	}

	public static final DChocMIDlet getInstance() {
		return instance;
	}

	public abstract void logicUpdate(int gameTick);

	public abstract void doDraw(Graphics g);

	public abstract void drawLetterBox(Graphics g, int x, int y, int width);

	public abstract void keyEventOccurred(int keyCode, int eventType);

	public abstract void pointerEventOccurred(int eventType, int x, int y);

	public abstract void appEventOccurred(int event);

	public abstract String[][] getHighscoreTables();

	public abstract String getFormattedScore(int tableIndex, int entryIndex, int score);

	/** The next tick counts its time from now. */
	public final void resetTimer() {
		lastTick = System.currentTimeMillis();
	}

	/** The time this tick takes is not handed to the next one. */
	public static final void skipTimer() {
		skipTime = true;
	}

	/** A long step (a load or a save) runs in this tick; its time is not handed to the next one. */
	public static final void skipManualPause() {
		skipTime = true;
	}

	/** Starts the purchase; the loop shows it and asks the billing service for the answer. */
	public static final void billingStart() {
		isEnterlip = true;
		billingTime = System.currentTimeMillis();
		Platform.stopMusic();
	}

	/** Opens the page of application property "Show-N" (the extra entries of the limited game). */
	public static final void show(int page) {
		String url = instance.getAppProperty("Show-" + page);
		try {
			if (url != null) {
				instance.platformRequest(url);
			}
		} catch (Exception e) {
		}
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		if (!running) {
			running = true;
			str_Version = getAppProperty("MIDlet-Version");
			m_vibrate = Display.getDisplay(this).vibrate(0);
			canvas.setFullScreenMode(true);
			resetTimer();
			new Thread(this).start();
		}
	}

	/** The canvas's hideNotify reports the pause to the game. */
	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		Platform.stopMusic();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			int[] queued;
			int count;
			synchronized (events) {
				queued = new int[eventCount];
				System.arraycopy(events, 0, queued, 0, eventCount);
				count = eventCount;
				eventCount = 0;
			}
			for (int i = 0; i < count; i += 4) {
				if (queued[i] == 0) {
					keyEventOccurred(queued[i + 1], queued[i + 2]);
				} else if (queued[i] == 1) {
					pointerEventOccurred(queued[i + 1], queued[i + 2], queued[i + 3]);
				} else {
					if (queued[i + 1] == 1) {
						Platform.stopMusic();
					}
					appEventOccurred(queued[i + 1]);
				}
			}
			if (isEnterlip && start - billingTime > 1000) {
				answerBilling(Billing.purchase());
			}
			int dt = (int) (start - lastTick);
			lastTick = start;
			skipTime = false;
			logicUpdate(dt);
			canvas.repaint();
			canvas.serviceRepaints();
			if (pauseRequested) {
				destroyApp(true);
				notifyDestroyed();
				return;
			}
			if (skipTime) {
				lastTick = System.currentTimeMillis();
			}
			long left = TICK - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 0 ? left : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Unpaid, play goes back to the main menu; paid, the limited entries drop. */
	private static void answerBilling(boolean paid) {
		isEnterlip = false;
		mUpdateMusic = true;
		if (paid) {
			isLimitedGame = false;
			Loading_again = true;
			begin_loading_again = true;
		} else {
			back_to_main_menu = true;
		}
	}

	private void queue(int kind, int a, int b, int c) {
		synchronized (events) {
			if (eventCount + 4 <= events.length) {
				events[eventCount++] = kind;
				events[eventCount++] = a;
				events[eventCount++] = b;
				events[eventCount++] = c;
			}
		}
	}

	private final class GameCanvas extends Canvas {
		protected void paint(Graphics g) {
			int w = getWidth();
			int h = getHeight();
			g.setClip(0, 0, w, h);
			doDraw(g);
			g.setClip(0, 0, w, h);
			if (isEnterlip) {
				g.setColor(0);
				g.fillRect(0, 0, w, h);
				g.setColor(0xffffff);
				g.setFont(BAR_FONT);
				g.drawString(Platform.getString(50), w >> 1, h >> 1, Graphics.HCENTER | Graphics.BASELINE);
				return;
			}
			String left = Platform.getSoftKeyText(0);
			String right = Platform.getSoftKeyText(1);
			if (left != null || right != null) {
				int top = h - Platform.getSoftKeyHeight();
				drawLetterBox(g, 0, top, w);
				g.setColor(0);
				g.fillRect(0, top, w, h - top);
				g.setColor(0xffffff);
				g.setFont(BAR_FONT);
				if (left != null) {
					g.drawString(left, 2, h - 2, Graphics.LEFT | Graphics.BOTTOM);
				}
				if (right != null) {
					g.drawString(right, w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
		}

		protected void keyPressed(int keyCode) {
			key(keyCode, 0);
		}

		protected void keyReleased(int keyCode) {
			key(keyCode, 1);
		}

		private void key(int keyCode, int type) {
			int slot = keyCode == LEFT_SOFT_KEY ? 0 : keyCode == RIGHT_SOFT_KEY ? 1 : -1;
			if (slot == -1) {
				queue(0, keyCode, type, 0);
			} else if (type == 0 && Platform.getSoftKey(slot) != -1) {
				queue(0, Platform.getSoftKey(slot), 3, 0);
			}
		}

		/** A tap on the soft-key bar presses the soft key of that half. */
		protected void pointerPressed(int x, int y) {
			if (y >= getHeight() - Platform.getSoftKeyHeight() && Platform.getSoftKeyText(x < getWidth() >> 1 ? 0 : 1) != null) {
				key(x < getWidth() >> 1 ? LEFT_SOFT_KEY : RIGHT_SOFT_KEY, 0);
				return;
			}
			queue(1, 0, x, y);
		}

		protected void pointerReleased(int x, int y) {
			queue(1, 1, x, y);
		}

		protected void pointerDragged(int x, int y) {
			queue(1, 2, x, y);
		}

		protected void hideNotify() {
			queue(2, 1, 0, 0);
		}

		protected void showNotify() {
			queue(2, 5, 0, 0);
		}

		protected void sizeChanged(int w, int h) {
			queue(2, 4, 0, 0);
		}
	}
}
