/**
 * Hands out the stage awards when a round's result is entered.
 */
public final class BonusCheck {
	/**
	 * Bit n: the award of stage n is earned and not yet handed out. LevelData saves it, so an
	 * award earned just before the game was closed is handed out after the next round.
	 */
	static int pending;

	/**
	 * Stage n opens ability n (ability 0 is open from the start) and gives 50 * n points. Returns
	 * the message of the awards handed out, a line each, or null when none was pending.
	 */
	public static final String run() {
		String text = null;
		for (int n = 1; n < 5; n++) {
			if ((pending & 1 << n) != 0) {
				LevelData.unlock(n);
				EvoPoints.add(50 * n);
				String award = Platform.format(Platform.getString(131076), new String[] {
						Platform.getString((3 << 16) | LevelData.getStartCommand(n)), String.valueOf(50 * n) });
				text = text == null ? award : text + "\n" + award;
			}
		}
		pending = 0;
		return text;
	}
}
