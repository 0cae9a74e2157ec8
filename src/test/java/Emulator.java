import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DCEvolution in MicroEmulator's headless device with DCEvolution.jad, as README's start
 * does, and plays it through the device's keys and pointer. Records go to files under a home of
 * the test's own, so they outlive a restart of the MIDlet.
 */
final class Emulator {
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the MIDlet with DCEvolution.jad plus the given property lines. */
	static DCEvolution start(String extraProperties) throws Exception {
		if (System.getProperty("emulator.home") == null) {
			File home = File.createTempFile("home", "");
			home.delete();
			home.mkdirs();
			System.setProperty("emulator.home", home.getPath());
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.awt.headless", "true");
		}
		File jad = new File(System.getProperty("emulator.home"), "test.jad");
		FileWriter out = new FileWriter(jad);
		out.write(new String(java.nio.file.Files.readAllBytes(new File("DCEvolution.jad").toPath()), "UTF-8"));
		out.write(extraProperties);
		out.close();
		final DChocMIDlet old = DChocMIDlet.getInstance();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "DCEvolution",
				"--propertiesjad", jad.getPath() });
		waitFor(new Condition() {
			public boolean holds() {
				return DChocMIDlet.getInstance() != old && DChocMIDlet.screenID == 17;
			}
		});
		return (DCEvolution) DChocMIDlet.getInstance();
	}

	/** Ends the MIDlet as the exit action does and waits until its loop has stopped. */
	static void stop() throws Exception {
		DChocMIDlet.getInstance().pauseRequested = true;
		ticks(5);
		DChocMIDlet.screenID = -1;
	}

	/** Through the splashes, the first-run language (English) and hint pages to the main menu. */
	static void toMainMenu(boolean firstRun) throws Exception {
		waitForScreen(17);
		press(FIRE);
		waitForScreen(18);
		press(FIRE);
		if (firstRun) {
			waitForScreen(7);
			press(FIRE);
			waitForScreen(6);
			select(1);
			press(FIRE);
		}
		waitForScreen(0);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(DChocMIDlet.getInstance()).getDisplayAccess();
	}

	/** Presses and releases the key, then waits until the game's loop has taken both. */
	static void press(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return ((Integer) get(DChocMIDlet.getInstance(), "eventCount")).intValue() == 0;
			}
		});
		ticks(3);
	}

	static void ticks(int n) throws InterruptedException {
		Thread.sleep(n * 45L);
	}

	static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on screen " + DChocMIDlet.screenID);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the flow shows the screen and has drawn it. */
	static void waitForScreen(final int id) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return DChocMIDlet.screenID == id && ((Integer) get(flow(), "currentPage")).intValue() == id
						&& ((Integer) get(flow(), "pendingPage")).intValue() == -1;
			}
		});
		ticks(3);
	}

	static Object get(Object o, String name) throws Exception {
		Class c = o.getClass();
		while (c.getSuperclass() != Object.class && !hasField(c, name)) {
			c = c.getSuperclass();
		}
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static boolean hasField(Class c, String name) {
		try {
			c.getDeclaredField(name);
			return true;
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	static LevelController flow() throws Exception {
		return (LevelController) get(DChocMIDlet.getInstance(), "mainFlow");
	}

	static EvolutionScreen screen() throws Exception {
		return (EvolutionScreen) get(flow(), "engine");
	}

	/** The widget of the page shown. */
	static GradientPainter view() throws Exception {
		return (GradientPainter) get(flow(), "currentView");
	}

	/** Moves the menu's cursor down onto the item. */
	static void select(int item) throws Exception {
		for (int i = 0; i < 20 && view().getResult() != item; i++) {
			press(DOWN);
		}
	}

	/** Picks the item of the page shown and waits for the screen it leads to. */
	static void pick(int item, int screen) throws Exception {
		select(item);
		press(FIRE);
		waitForScreen(screen);
	}

	/** Buys the full game from the main menu's entry, with the billing stand-in set to paid. */
	static void buyFullGame() throws Exception {
		Billing.paid = true;
		select(13);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return !DChocMIDlet.isLimitedGame;
			}
		});
		waitForScreen(0);
	}

	/** Level select from the main menu: Play, then its first entry. */
	static void toLevelSelect() throws Exception {
		pick(2, 13);
		pick(0, 30);
	}

	/** Back from level select's slot list to the main menu: the grid, Play's page, the main menu. */
	static void slotListToMainMenu() throws Exception {
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		waitForScreen(13);
		press(RIGHT_SOFT);
		waitForScreen(0);
	}

	/** Confirms whatever play asks until the round is over and the flow has left screen 25. */
	static void playToEnd() throws Exception {
		for (int i = 0; i < 400 && DChocMIDlet.screenID == 25; i++) {
			press(FIRE);
		}
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return DChocMIDlet.screenID != 25 && ((Integer) get(flow(), "pendingPage")).intValue() == -1;
			}
		});
	}

	static int gameState() throws Exception {
		return ((Integer) get(screen(), "evo_gameState")).intValue();
	}

	static GameBoard board() throws Exception {
		return (GameBoard) get(screen(), "evo_board");
	}

	/** Confirms play's messages until the state machine of screen 25 is in the state. */
	static void confirmUntil(final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				if (gameState() != state) {
					press(FIRE);
				}
				return gameState() == state;
			}
		});
	}

	static void waitForState(final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return gameState() == state;
			}
		});
	}
}
