import static org.junit.Assert.*;

import org.junit.Test;

/** Test mode, switched on by the key code on the main menu while setting 16 is set. */
public class TestModeTest {
	static boolean flag(String name) throws Exception {
		return ((Boolean) Emulator.get(Emulator.screen(), name)).booleanValue();
	}

	@Test
	public void keyCodeSwitchesTestModeOnAndNothingIsSaved() throws Exception {
		Emulator.start("Setting-16: 1\n");
		Emulator.toMainMenu(true);
		String code = "7863224328";
		for (int i = 0; i < code.length(); i++) {
			assertFalse(flag("canTest"));
			Emulator.press(code.charAt(i));
		}
		assertTrue(flag("canTest"));
		assertNotNull(Emulator.get(Emulator.screen(), "hintLayout"));
		Emulator.ticks(50);
		assertNull(Emulator.get(Emulator.screen(), "hintLayout"));
		// key 1 completes the selected slot of level select
		Emulator.toLevelSelect();
		Emulator.press(Emulator.FIRE);
		Emulator.press('1');
		assertEquals(1, StageProgress.getStars(0));
		assertTrue(StageProgress.isRevealed(1));
		// in play key 1 adds points and key 0 starts the key replay; the list selects the slot
		// revealed, so slot 0 is to its left
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(25);
		Emulator.confirmUntil(2);
		int points = EvoPoints.getPoints();
		Emulator.press('1');
		assertEquals(points + 5, EvoPoints.getPoints());
		Emulator.press('0');
		assertTrue(flag("autoKeyActive"));
		assertNull(Platform.loadRecord("evolutiondata"));
	}
}
