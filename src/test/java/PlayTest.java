import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on screen 25, its pause menu, and the reward of a picked slot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("");
		Emulator.toMainMenu(true);
	}

	@Test
	public void a_pickedSlotShowsItsRewardThenTheIntroMessages() throws Exception {
		Emulator.toLevelSelect();
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(25);
		assertEquals(18, Emulator.board().getPhase());
		assertEquals(0x00010001, Emulator.board().getSelectedItem().value);
		// the tutorial's two messages follow the intro fade
		Emulator.waitForState(7);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(8);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(2);
		// the story hint of slot 9, with hints on
		assertEquals("Life spreads along the sea floor.", HintTable.loadLabel(9));
	}

	@Test
	public void b_abilityAndPauseMenu() throws Exception {
		// once the board is ready the ability's soft key is offered and uses it
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.board().isReady() && Platform.getSoftKey(1) == LevelData.getStartCommand(0);
			}
		});
		Emulator.press(Emulator.RIGHT_SOFT);
		int score = Emulator.board().getScore();
		assertEquals(100 - LevelData.getCost(0), score);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForScreen(9);
		Emulator.pick(0, 25);
		assertEquals(2, Emulator.gameState());
		assertEquals(score, Emulator.board().getScore());
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForScreen(9);
		Emulator.pick(1, 9);
		assertEquals(0, Platform.getSoundMode());
		Emulator.pick(3, 25);
		assertEquals(100, Emulator.board().getScore());
		// a restart begins the round again with its messages
		Emulator.waitForState(7);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(2);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitForScreen(9);
		// quitting gives the round up: the result screen asks, and exit leaves for level select
		Emulator.pick(4, 25);
		Emulator.confirmUntil(5);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Platform.getSoftKey(1) == 7;
			}
		});
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitForScreen(30);
	}

	@Test
	public void c_aScoredRoundCountsUpItsResult() throws Exception {
		// a slot of stage 1: the purchase opens it, bought from a billing service set to paid
		Emulator.slotListToMainMenu();
		Emulator.buyFullGame();
		Emulator.toLevelSelect();
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(25);
		assertEquals(3, StageProgress.getMode());
		// stage 2's award, earned before, is handed out with its message after the round
		Constants.awardStage(2);
		Emulator.confirmUntil(4);
		Field text = DialogScreen.class.getDeclaredField("text");
		text.setAccessible(true);
		assertEquals("Leap is open: you get 100 points!", text.get(null));
		assertTrue(LevelData.isUnlocked(2));
		Emulator.confirmUntil(5);
		assertTrue(Emulator.board().getScore() > 0);
		// the count-up offers its confirm key
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Platform.getSoftKey(0) == 15;
			}
		});
		Emulator.playToEnd();
		assertEquals(30, DChocMIDlet.screenID);
		assertTrue(StageProgress.getStars(3) > 0);
	}

	@Test
	public void d_freePlaySwitchesAbilitiesWithUpAndDown() throws Exception {
		StageProgress.reveal(1);
		// from the slot list back to the grid, whose first cell is stage 0; its list opens on the
		// slot just revealed
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.waitForScreen(25);
		assertEquals(1, StageProgress.getMode());
		Emulator.confirmUntil(12);
		Emulator.press(Emulator.UP);
		// the first visit of ability 1 explains it
		assertEquals(1, LevelData.getCurrentLevel());
		Emulator.waitForState(14);
		Emulator.confirmUntil(12);
		Emulator.press(Emulator.DOWN);
		assertEquals(0, LevelData.getCurrentLevel());
		// confirming away from ability 1 explains that free play uses it
		Emulator.press(Emulator.FIRE);
		Emulator.waitForState(13);
	}
}
