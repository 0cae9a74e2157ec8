import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board of screen 25, driven as EvolutionScreen drives it: the screen's own board, loaded by
 * the screen's load steps and answered by the screen's onActionResult. The screen itself stays on
 * its start pages (splash, language), so only these calls move the board. Slot modes from 3 on
 * (no tutorial mode) keep the screen's tutorial messages out.
 */
public class GameBoardTest {
	private static GameBoard board;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start("");
		EvolutionScreen screen = Emulator.screen();
		// screen 30's first step builds the progress of a new game
		StageProgress.loadStep(0);
		// setup steps, then board steps 0..111 and the restart
		for (int step = 0; step < 117; step++) {
			screen.loadScreenStep(25, step);
		}
		board = (GameBoard) Emulator.get(screen, "evo_board");
		board.setTestMode(true);
	}

	@Before
	public void newRound() {
		round(5, 100, 7);
	}

	private static void round(int mode, int score, int shots) {
		StageProgress.setMode(mode);
		LevelData.setCurrentLevel(0);
		board.loadLevel(LevelData.getLayout(0), score, shots);
		EvoPoints.reset();
	}

	private static int fly() {
		int phase = 17;
		for (int i = 0; i < 500 && phase == 17; i++) {
			phase = board.update(20);
		}
		return phase;
	}

	/** A use of ability 0 whose shot barely leaves the creature: a miss. */
	private static int miss() {
		board.trigger(LevelData.getCost(0));
		board.handleKey(0, Emulator.FIRE);
		board.update(20);
		board.handleKey(1, Emulator.FIRE);
		return fly();
	}

	/** A use of ability 0 aimed at the hazard of layout 0 with the power to reach it. */
	private static int shootTheHazard() {
		int width = Platform.getScreenWidth();
		int height = Platform.getScreenHeight();
		int top = EvolutionGauge.getHeight();
		int field = height - Platform.getSoftKeyHeight() - top;
		// the layout's hazard: "8 25 55 60"
		int x = 25 * width / 100;
		int y = top + 55 * field / 100;
		BoardItem creature = board.getSelectedItem();
		int dx = x - creature.getX();
		int dy = y - creature.getY();
		board.trigger(LevelData.getCost(0));
		board.handlePointer(x, y, 0);
		board.handleKey(0, Emulator.FIRE);
		int v = FixedMath.isqrt(2 * height * (FixedMath.isqrt(dx * dx + dy * dy) + 8));
		board.update(((v << 10) / (height << 1)) * 1200 / 1024);
		board.handleKey(1, Emulator.FIRE);
		return fly();
	}

	/** The score the result screen was started with. */
	private static int resultScore() throws Exception {
		Field f = ScoreScreen.class.getDeclaredField("maxValue");
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void aUseGoesFromReadyThroughAimChargeAndFlightBackToReady() {
		// a slot of its own, so no other test has played it
		round(9, 100, 7);
		for (int i = 0; i < 5; i++) {
			assertEquals(4, board.update(100));
		}
		assertTrue(board.isReady());
		board.trigger(LevelData.getCost(0));
		assertEquals(0, board.getPhase());
		assertEquals(85, board.getScore());
		// the first use starts the round (action 1): the slot counts as played
		assertFalse(StageProgress.isDone(9));
		assertEquals(0, board.update(20));
		assertTrue(StageProgress.isDone(9));
		board.handleKey(0, Emulator.FIRE);
		assertEquals(1, board.update(200));
		board.handleKey(1, Emulator.FIRE);
		assertEquals(17, board.getPhase());
		// a shot that takes nothing is lost, but the round goes on with score left
		assertEquals(4, fly());
		assertEquals(4, board.update(20));
		assertEquals(85, board.getScore());
	}

	@Test
	public void anglesRunFromTheXAxisAsSineAndCosineRead() {
		// a point straight below lies a quarter turn on
		assertEquals(256, FixedMath.angleOf(0, 10));
		assertEquals(1023, FixedMath.sine(256));
		assertEquals(0, FixedMath.sine(0));
		assertEquals(1023, FixedMath.cosine(0));
	}

	@Test
	public void aFoodHitGivesPointsAndScore() {
		board.trigger(LevelData.getCost(0));
		// test mode's '#' shoots at the nearest food
		board.handleKey(0, '#');
		assertEquals(17, board.getPhase());
		assertEquals(4, fly());
		// the screen drops 5 points where the food was (action 0); the small food is worth 120
		assertEquals(5, EvoPoints.getPoints());
		assertEquals(100 - 15 + 120, board.getScore());
	}

	@Test
	public void aRoundThatEndsWithScoreLeftIsAWin() throws Exception {
		// all food withered
		assertEquals(9, board.update(46000));
		assertEquals(100, resultScore());
		assertEquals(3, StageProgress.getStars(5));
		assertEquals(9, board.update(1499));
		assertEquals(11, board.update(1));

		// the shots used up
		round(6, 100, 1);
		assertEquals(9, miss());
		assertEquals(85, resultScore());
		assertEquals(3, StageProgress.getStars(6));

		// the score cannot pay another use
		round(7, 30, 7);
		assertEquals(9, miss());
		assertEquals(15, resultScore());

		// food takes the score to at most 1000
		round(8, 990, 7);
		board.trigger(LevelData.getCost(0));
		board.handleKey(0, '#');
		assertEquals(4, fly());
		assertEquals(1000, board.getScore());
		assertTrue(board.isMaxRank());
		assertEquals(9, board.update(46000));
		assertEquals(1000, resultScore());
		assertEquals(1, StageProgress.getStars(8));
		assertEquals(11, board.update(1500));
	}

	@Test
	public void aScoreOf0OrLessIsALoss() {
		// the hazard takes the score below 0: the screen ends the round with the failure result
		assertEquals(9, shootTheHazard());
		assertTrue(board.getScore() <= 0);
		assertEquals(11, board.update(1500));
		assertEquals(0, StageProgress.getStars(5));

		// in a tutorial the hazard only shows a message and the round without score starts again
		round(0, 100, 7);
		assertEquals(4, shootTheHazard());
		assertEquals(100, board.getScore());
		assertEquals(4, board.update(20));
		assertEquals(0, StageProgress.getStars(0));
	}

	@Test
	public void abortEndsTheRoundOnTheNextUpdate() {
		board.trigger(LevelData.getCost(0));
		board.abort();
		assertEquals(0, board.getPhase());
		// action 6: the screen ends the round as not cleared
		assertEquals(9, board.update(20));
		assertEquals(11, board.update(1500));
		assertEquals(0, StageProgress.getStars(5));
	}

	@Test
	public void theRewardShowsFirstAndEndsOnAReleaseOrAfterItsTime() {
		board.showReward(65537, true, 1);
		assertEquals(1, board.getEvolution());
		board.restart();
		assertEquals(18, board.getPhase());
		assertEquals(65537, board.getSelectedItem().value);
		board.handleKey(0, Emulator.UP);
		assertEquals(18, board.update(2999));
		board.handleKey(1, Emulator.UP);
		assertTrue(board.isReady());

		// every restart shows it again, until its time is up
		board.restart();
		assertEquals(18, board.update(2999));
		assertEquals(4, board.update(1));
	}

	@Test
	public void abilitiesCostScoreAndOpenWithTheStageAwards() throws Exception {
		for (int level = 0; level < 5; level++) {
			// a cost in 6..10 would be taken by trigger as an end effect
			int cost = LevelData.getCost(level);
			LevelData.setCurrentLevel(level);
			board.loadLevel(LevelData.getLayout(level), 100, 7);
			board.trigger(cost);
			assertEquals(0, board.getPhase());
			assertEquals(100 - cost, board.getScore());
		}
		// only ability 0 is open and free from the start
		assertEquals(0, LevelData.getRequiredPoints(0));
		assertTrue(LevelData.isUnlocked(0));
		assertFalse(LevelData.isUnlocked(2));
		Constants.awardStage(2);
		BonusCheck.run();
		assertTrue(LevelData.isUnlocked(2));
		assertEquals(100, EvoPoints.getPoints());

		// the record keeps the level, the open abilities and an award not yet handed out
		LevelData.setCurrentLevel(2);
		Constants.awardStage(3);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		LevelData.save(new DataOutputStream(saved));
		LevelData.reset();
		assertFalse(LevelData.isUnlocked(2));
		LevelData.load(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
		assertEquals(2, LevelData.getCurrentLevel());
		assertTrue(LevelData.isUnlocked(2));
		assertFalse(LevelData.isUnlocked(3));
		BonusCheck.run();
		assertTrue(LevelData.isUnlocked(3));
		assertEquals(250, EvoPoints.getPoints());
		LevelData.reset();
	}
}
