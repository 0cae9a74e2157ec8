import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts DCEvolution in MicroEmulator's headless device, as README's start does, and plays it
 * through the device's keys and pointer.
 */
final class Emulator {
	static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet with DCEvolution.jad plus the given property lines. */
	static DCEvolution start(String extraProperties) throws Exception {
		File jad = File.createTempFile("test", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write(new String(java.nio.file.Files.readAllBytes(new File("DCEvolution.jad").toPath()), "UTF-8"));
		out.write(extraProperties);
		out.close();
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "DCEvolution",
				"--propertiesjad", jad.getPath() });
		waitFor(new Condition() {
			public boolean holds() {
				return DChocMIDlet.getInstance() != null;
			}
		});
		return (DCEvolution) DChocMIDlet.getInstance();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(DChocMIDlet.getInstance()).getDisplayAccess();
	}

	static void press(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		ticks(3);
	}

	static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		ticks(3);
	}

	static void ticks(int n) throws InterruptedException {
		Thread.sleep(n * 45L);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the flow shows the screen. */
	static void waitForScreen(final int id) throws InterruptedException {
		waitFor(new Condition() {
			public boolean holds() {
				return DChocMIDlet.screenID == id;
			}
		});
		ticks(4);
	}
}
