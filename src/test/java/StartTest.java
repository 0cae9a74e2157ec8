import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsSplashesThenLanguagePage() throws Exception {
		Emulator.start("");
		Emulator.waitForScreen(17);
		Emulator.waitForScreen(18);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(7);
	}
}
