/**
 * Ids and awards that the play classes share.
 */
public final class Constants {
	// DialogScreen's speaker frames, one per chapter
	private static final int[] DIALOG_FRAMES = { 786450, 786451, 786452, 786453, 786454 };

	public static final int spriteId(int chapter) { return DIALOG_FRAMES[chapter]; }

	// Stage n (1..4) is complete. Its award, ability n and 50 * n points, waits in BonusCheck
	// until the round's result is entered.
	public static final void awardStage(int n) { BonusCheck.pending |= 1 << n; }
}
