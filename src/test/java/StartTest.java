import static org.junit.Assert.*;

import org.junit.Test;

/** The loading bar, then the timed splash screens, which a confirm ends early. */
public class StartTest {
	@Test
	public void splashesRunOnTheirOwnAndConfirmEndsThem() throws Exception {
		Emulator.start("");
		// start returns once the six loading steps are done and the splash 17 shows
		assertEquals(6, ((Integer) Emulator.get(DChocMIDlet.getInstance(), "loadStep")).intValue());
		Emulator.waitForScreen(18);
		long shown = System.currentTimeMillis();
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(7);
		assertTrue(System.currentTimeMillis() - shown < 4000);
	}
}
