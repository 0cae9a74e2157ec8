import javax.microedition.lcdui.Graphics;

/**
 * One thing on the board: food, a hazard, a bonus, the player's creature, the shot or a slot's
 * reward.
 */
public final class BoardItem {
	// The kind in the record table (-1 for a reward) and its model: 0 food, 1 hazard, 2 bonus, 3
	// creature, 4 shot.
	final int kind;
	final int model;
	final Sprite sprite;
	int x;
	int y;
	// The score change when the shot takes the item.
	int worth;
	// Food, hazards and bonuses: the life left in ms; the item withers at 0. The creature: the
	// shots left. A reward: its item id.
	public int value;

	BoardItem(int kind, int model, Sprite sprite, int x, int y, int value) {
		this.kind = kind;
		this.model = model;
		this.sprite = sprite;
		this.x = x;
		this.y = y;
		this.value = value;
	}

	public final Sprite getSprite() { return sprite; }

	public final int getX() { return x; }

	public final int getY() { return y; }

	final void paint(Graphics g) { sprite.paint(g, x, y); }
}
