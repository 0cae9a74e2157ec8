/*
 * Drives level select through the emulator in one MIDlet session that all four tests share, run in
 * name order because each starts where the one before left off: a ends on Play's page 13, b on the
 * slot list of screen 30, and c on the main menu after a restart, from which d resets. Progress
 * lives in StageProgress and in the record evolutiondata, which b writes, c reads back after a
 * restart and d deletes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level select, the saved progress and its reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelSelectTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("");
		// The first run's language and hint pages show only once, so later starts pass false.
		Emulator.toMainMenu(true);
	}

	@Test
	public void a_gridOpensTheSlotListAndBackLeaves() throws Exception {
		Emulator.toLevelSelect();
		assertEquals(0, MenuScreens.state);
		assertTrue(StageProgress.isUnlocked(0, 0));
		// the limited game keeps stage 1 locked: its cell is not picked
		assertFalse(StageProgress.isUnlocked(1, 0));
		// RIGHT moves onto stage 1's locked cell, so FIRE leaves state 0; LEFT and FIRE on stage 0
		// then open its slot list, state 1.
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, MenuScreens.state);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		assertEquals(1, MenuScreens.state);
		assertTrue(StageProgress.isRevealed(0));
		assertFalse(StageProgress.isRevealed(1));
		Emulator.press(Emulator.RIGHT_SOFT);
		assertEquals(0, MenuScreens.state);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(13);
	}

	@Test
	public void b_aFinishedRoundGivesStarsAndOpensTheNextSlot() throws Exception {
		Emulator.pick(0, 30);
		// FIRE on stage 0's cell and then on the list's first slot starts play.
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(25);
		assertEquals(0, StageProgress.getMode());
		Emulator.playToEnd();
		assertEquals(30, DChocMIDlet.screenID);
		// back on the slot list, with the played slot rated and the next one open
		assertEquals(1, MenuScreens.state);
		assertTrue(StageProgress.getStars(0) > 0);
		assertTrue(StageProgress.isRevealed(1));
		assertNotNull(Platform.loadRecord("evolutiondata"));
	}

	@Test
	public void c_progressIsReadAtTheNextStart() throws Exception {
		short stars = StageProgress.getStars(0);
		Emulator.stop();
		// Cleared between stop and start so the asserts prove the values come back from the
		// record.
		StageProgress.reset();
		Emulator.start("");
		Emulator.toMainMenu(false);
		assertEquals(stars, StageProgress.getStars(0));
		assertTrue(StageProgress.isRevealed(1));
	}

	@Test
	public void d_resetClearsTheProgressAndItsRecord() throws Exception {
		Emulator.pick(2, 13);
		Emulator.pick(2, 14);
		Emulator.pick(1, 13);
		assertNull(Platform.loadRecord("evolutiondata"));
		Emulator.pick(0, 30);
		Emulator.press(Emulator.FIRE);
		assertEquals(0, StageProgress.getStars(0));
		assertFalse(StageProgress.isRevealed(1));
	}
}
