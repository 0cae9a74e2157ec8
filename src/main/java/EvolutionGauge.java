import javax.microedition.lcdui.Graphics;

/**
 * The band at the top of the play screen: a bar for the round's score (0..1024), the rank icon
 * (1..4) at the right and, left of it, the icon of the bonus taken. The bar's colour follows the
 * evolution era of the slot's reward.
 */
public final class EvolutionGauge {
	private static final int HEIGHT = 18;
	private static final int RANK_SPRITE = 786440;
	// era 0 (no reward) and the six eras of the reward ids
	private static final int[] ERA_COLOURS = { 0x808080, 0x3080ff, 0x20b0a0, 0x40b040,
			0xc0a020, 0xe06020, 0xc040c0 };

	private static Sprite rankSprite;
	private static Sprite bonusSprite;
	private static int bonusId = -9999;
	private static int colour = ERA_COLOURS[0];

	public static final void init() { rankSprite = Assets.get().getSprite(RANK_SPRITE); }

	public static final void release() {
		rankSprite = null;
		bonusSprite = null;
		bonusId = -9999;
	}

	public static final void setEvolution(int era) { colour = ERA_COLOURS[era]; }

	public static final int getHeight() { return HEIGHT; }

	// bonus is the sprite data id of the bonus icon; -9999 means none.
	public static final void draw(Graphics g, int value, int rank, int bonus) {
		int w = Platform.getScreenWidth();
		g.setColor(0x202020);
		g.fillRect(0, 0, w, HEIGHT);

		rankSprite.setFrame(rank - 1);
		int right = w - 2 - rankSprite.getWidth();
		rankSprite.paint(g, right + rankSprite.getAnchorX(), 2 + rankSprite.getAnchorY());

		if (bonus != -9999) {
			if (bonus != bonusId) {
				bonusId = bonus;
				bonusSprite = Assets.get().getSprite(bonus);
			}
			right -= bonusSprite.getWidth() + 2;
			bonusSprite.paint(g, right + bonusSprite.getAnchorX(), 2 + bonusSprite.getAnchorY());
		}

		int barWidth = right - 6;
		g.setColor(0xffffff);
		g.drawRect(2, 3, barWidth + 1, HEIGHT - 7);
		g.setColor(colour);
		g.fillRect(3, 4, barWidth * value >> 10, HEIGHT - 8);
	}
}
