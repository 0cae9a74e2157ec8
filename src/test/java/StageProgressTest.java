import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * StageProgress.updateStars: stars of a score, the unlock rules of slots, subs and stages, the record.
 * The limited game's test runs first, as the game starts; it ends by buying the full game, through
 * the game's billing with the stand-in set to paid, for the tests after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageProgressTest {
	@Before
	public void freshProgress() {
		StageProgress.reset();
		// action 0 builds the arrays of a new game: slot 0 visible, nothing unlocked
		StageProgress.loadStep(0);
		StageProgress.setMode(0);
		StageProgress.clearText();
		StageProgress.advancePending = false;
		StageProgress.lastInRow = false;
		BonusCheck.pending = 0;
	}

	/** Rates every slot of the sub with the score, as the rounds of that sub do. */
	private static void play(int stage, int sub, int score) {
		StageProgress.setStage(stage, sub);
		int first = StageProgress.getSlotOffset(stage, sub);
		for (int i = 0; i < StageProgress.getSlotCount(stage, sub); i++) {
			StageProgress.updateStars(first + i, score);
		}
	}

	@Test
	public void starsFollowTheScoreAndOnlyANewBestIsStored() {
		// higher scores give fewer stars
		int[] scores = { 1000, 666, 665, 333, 332, 1, 0, -5 };
		int[] counts = { 1, 1, 2, 2, 3, 3, 0, 0 };
		for (int i = 0; i < scores.length; i++) {
			assertEquals("score " + scores[i], counts[i], StageProgress.updateStars(50 + i, scores[i]));
		}
		assertEquals(1, StageProgress.getStars(50));
		// 0 and below are no new best over the initial 0: nothing is stored
		assertEquals(0, StageProgress.getStars(56));

		assertEquals(2, StageProgress.updateStars(0, 400));
		// a lower score still reports its count but keeps the stored stars
		assertEquals(3, StageProgress.updateStars(0, 100));
		assertEquals(2, StageProgress.getStars(0));
		assertEquals(1, StageProgress.updateStars(0, 900));
		assertEquals(1, StageProgress.getStars(0));
	}

	@Test
	public void aRatedScoreRevealsTheNextSlotOfTheSubOnly() {
		StageProgress.setStage(1, 0);
		StageProgress.reveal(3);
		assertFalse(StageProgress.isRevealed(4));
		StageProgress.updateStars(3, 200);
		assertTrue(StageProgress.isRevealed(4));
		assertFalse(StageProgress.isRevealed(5));

		// the last slot of a sub opens nothing past it, not even the next sub's first slot
		StageProgress.setStage(1, 0);
		StageProgress.updateStars(12, 200);
		assertFalse(StageProgress.isRevealed(13));
		assertFalse(StageProgress.isUnlocked(1, 1));
	}

	@Test
	public void clearingEverySlotOfASubUnlocksTheNextSub() {
		StageProgress.setStage(1, 0);
		for (int slot = 3; slot < 12; slot++) {
			StageProgress.updateStars(slot, 700);
		}
		// the last slot at 3 stars keeps the sub from counting as cleared
		StageProgress.updateStars(12, 100);
		assertFalse(StageProgress.isUnlocked(1, 1));
		assertFalse(StageProgress.isRevealed(13));
		// a better score takes it to 1 star: the sub is cleared and the next one opens
		StageProgress.updateStars(12, 700);
		assertTrue(StageProgress.isUnlocked(1, 1));
		assertTrue(StageProgress.isRevealed(13));
		assertEquals(1, StageProgress.getCurrentSub());
		// not the last sub of the stage: no stage text, no advance
		assertNull(StageProgress.getText());
		assertFalse(StageProgress.advancePending);
	}

	@Test
	public void clearingTheLastSubOfAStageOpensTheNextStage() {
		play(1, 2, 500);
		assertTrue(StageProgress.isUnlocked(2, 0));
		assertTrue(StageProgress.isRevealed(StageProgress.getSlotOffset(2, 0)));
		// unlocking moved the current place onto the new stage
		assertEquals(2, StageProgress.getCurrentStage());
		assertEquals(0, StageProgress.getCurrentSub());
		assertEquals("The ocean is yours. The shore awaits.", StageProgress.getText());
		assertTrue(StageProgress.lastInRow);
		assertTrue(StageProgress.advancePending);
		// stage 1's award waits for the round's result
		assertEquals(1 << 1, BonusCheck.pending);
		// the pending advance names the chapter just cleared, once
		assertEquals(1, StageProgress.getNextIndex());
		assertFalse(StageProgress.advancePending);
		assertEquals(2, StageProgress.getNextIndex());
	}

	@Test
	public void aLimitedGameKeepsStagesAbove0Locked() throws Exception {
		StageProgress.unlock(0, 0);
		play(0, 0, 700);
		assertFalse(StageProgress.isUnlocked(1, 0));
		assertFalse(StageProgress.isRevealed(3));
		// the stage stays, so nothing advances: the message names stage 0's chapter
		assertFalse(StageProgress.advancePending);
		assertEquals(0, StageProgress.getNextIndex());
		StageProgress.unlock(2, 1);
		assertFalse(StageProgress.isUnlocked(2, 1));

		Emulator.start("");
		Emulator.toMainMenu(true);
		Emulator.buyFullGame();
		freshProgress();
		play(0, 0, 700);
		assertTrue(StageProgress.isUnlocked(1, 0));
		assertTrue(StageProgress.isRevealed(3));
	}

	@Test
	public void slot99IsRevealedOnlyAfterTheVeryLastSub() {
		for (int stage = 0; stage < 5; stage++) {
			for (int sub = 0; sub < StageProgress.getSubCount(stage); sub++) {
				assertFalse(StageProgress.isRevealed(99));
				play(stage, sub, 700);
			}
		}
		assertTrue(StageProgress.isUnlocked(4, 2));
		assertTrue(StageProgress.isRevealed(99));
		// all four stage awards are pending
		assertEquals(0x1e, BonusCheck.pending);
	}

	@Test
	public void mode99RatesWithoutProgress() {
		StageProgress.setMode(99);
		play(0, 0, 700);
		assertEquals(1, StageProgress.getStars(2));
		assertFalse(StageProgress.isUnlocked(1, 0));
		assertFalse(StageProgress.advancePending);
	}

	@Test
	public void saveAndLoadKeepTheProgress() throws Exception {
		play(0, 0, 700);
		StageProgress.updateStars(3, 100);
		StageProgress.setFlag(3, true);
		StageProgress.markDone(3);
		StageProgress.setStage(1, 0);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		StageProgress.save(new DataOutputStream(saved));

		StageProgress.reset();
		StageProgress.save(new DataOutputStream(new ByteArrayOutputStream()));
		assertFalse(StageProgress.isUnlocked(1, 0));
		assertFalse(StageProgress.isRevealed(3));

		StageProgress.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
		assertTrue(StageProgress.isUnlocked(1, 0));
		assertTrue(StageProgress.isRevealed(4));
		assertEquals(1, StageProgress.getStars(0));
		assertEquals(3, StageProgress.getStars(3));
		assertTrue(StageProgress.isFlagged(3));
		assertTrue(StageProgress.isDone(3));
		assertEquals(1, StageProgress.getCurrentStage());
		// the best scores came back too: a lower score stores nothing
		StageProgress.updateStars(3, 50);
		assertEquals(3, StageProgress.getStars(3));
		// and the record written again is the same
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		StageProgress.save(new DataOutputStream(again));
		assertArrayEquals(saved.toByteArray(), again.toByteArray());
	}
}
