import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The play field of screen 25. The player's creature sits at the bottom; each use of the current
 * ability (trigger with its score cost) gives one shot: aim with left/right or a touch, hold fire
 * to charge, release to launch, steer while it flies. The shot bounces off the walls and slows
 * down. It eats food (score up, 5 points dropped), takes bonuses (10 points) and is hurt by
 * hazards (score down); a hazard and a shot that takes nothing are losses. Items wither when
 * their life runs out.
 *
 * A round starts with the layout's items, 100 score and 7 shots. It ends in the ready phase when
 * no food is left, the shots are used up or the score cannot pay another use: a win with the
 * score, capped at 1000. A hazard that takes the score to 0 or less is a loss, which the screen
 * ends with the failure result (in the tutorials it only shows a message, and a round that runs
 * out with no score starts again).
 */
public final class GameBoard {
	// Phases. update returns the phase, so 4 (ready for a use) and 11 (round over) are the values
	// EvolutionScreen acts on.
	private static final int AIM = 0, CHARGE = 1, READY = 4, ENDING = 9, OVER = 11, FLIGHT = 17,
			REWARD = 18;
	// item models (the record table's); kinds 0..4 are the creatures of the five abilities
	private static final int FOOD = 0, HAZARD = 1, BONUS = 2, SHOT_KIND = 5, MAX_KINDS = 112;
	// medal frames: gold, silver, bronze
	private static final int MEDAL = 786432;
	private static final int REWARD_TIME = 3000, ENDING_TIME = 1500, CHARGE_TIME = 1200;
	// a touch in flight turns the shot by at most this much
	private static final int STEER = 32;
	private static final int[] FIELD_COLOURS = { 0x385828, 0x284878, 0x6a5a30, 0x18406a,
			0x302850 };

	private EvolutionScreen listener;
	private int width, height, top, bottom;

	// record-table entries by kind (sprite data id, model) and the kinds' sprite data
	private int[][] kinds = new int[MAX_KINDS][];
	private short[][][] kindData = new short[MAX_KINDS][][];

	// the loaded layout: kind, x and y in percent of the field, life in seconds
	private int[][] layout = new int[0][];
	private int level, startScore, startShots;

	private Vector items = new Vector();
	private BoardItem creature, shot, reward;
	private boolean rewardNew, rewardPending;
	private int rewardNumber;

	private int phase, phaseTime, score, bonusId;
	private Sprite medal;
	private boolean won, started, startPending, aborted, testMode;

	// failed rounds in a row; from two on the next rounds show the full aim path
	private int failures;
	private boolean assist;

	private int aim, turn, power;
	// the shot: place in 1/256 px, heading, speed in px/s, whether it took anything
	private int shotX, shotY, heading, speed;
	private boolean took;

	private Font font = DChocMIDlet.BAR_FONT;

	public final void setSize(int w, int h) {
		// items keep their place relative to the screen when its size changes
		if (width > 0 && (w != width || h != height)) {
			for (int i = items.size(); --i >= 0;)
				scale((BoardItem) items.elementAt(i), w, h);
			if (creature != null)
				scale(creature, w, h);
			if (reward != null)
				scale(reward, w, h);
			shotX = (int) ((long) shotX * w / width);
			shotY = (int) ((long) shotY * h / height);
		}
		width = w;
		height = h;
		top = EvolutionGauge.getHeight();
		bottom = h - Platform.getSoftKeyHeight();
	}

	private void scale(BoardItem item, int w, int h) {
		item.x = item.x * w / width;
		item.y = item.y * h / height;
	}

	public final void setListener(EvolutionScreen listener) { this.listener = listener; }

	// Step 0 also builds FixedMath's tables; step i loads kind i of the record table.
	public final void loadStep(int step) {
		if (step == 0)
			FixedMath.initTables();
		kinds[step] = Platform.getEntry(step);
		if (kinds[step] != null)
			kindData[step] = ResourceLoader.loadSprite(kinds[step][0], true);
	}

	// Reads a layout, text lines of "kind x y life", and starts a round on it for the current
	// ability.
	public final void loadLevel(int layoutId, int startScore, int shots) {
		byte[] data = Platform.loadBytes(layoutId);
		Vector rows = new Vector();
		int[] row = new int[4];
		int n = 0;
		int v = -1;
		boolean comment = false;
		for (int i = 0; i <= data.length; i++) {
			int c = i < data.length ? data[i] : '\n';
			if (c == '#')
				comment = true;
			if (c >= '0' && c <= '9' && !comment)
				v = (v < 0 ? 0 : v * 10) + c - '0';
			else {
				if (v >= 0 && n < 4)
					row[n++] = v;
				v = -1;
				if (c == '\n') {
					if (n == 4)
						rows.addElement(row);
					row = new int[4];
					n = 0;
					comment = false;
				}
			}
		}
		layout = new int[rows.size()][];
		rows.copyInto(layout);

		level = LevelData.getCurrentLevel();
		this.startScore = startScore;
		startShots = shots;
		newRound();
	}

	// A new round on the loaded layout; the slot's reward is shown first again.
	public final void restart() {
		rewardPending = reward != null;
		newRound();
	}

	private void newRound() {
		int fieldHeight = bottom - top;
		items.removeAllElements();
		for (int i = 0; i < layout.length; i++) {
			int[] row = layout[i];
			items.addElement(newItem(row[0], row[1] * width / 100, top + row[2] * fieldHeight
					/ 100, row[3] * 1000));
		}
		// a quarter of the field up, clear of the control panel
		creature = newItem(level, width >> 1, bottom - (fieldHeight >> 2), startShots);
		if (reward != null) {
			reward.x = width >> 1;
			reward.y = top + (fieldHeight >> 1);
		}
		shot = null;
		score = startScore;
		bonusId = -9999;
		medal = null;
		started = false;
		startPending = false;
		aborted = false;
		assist = failures >= 2;
		aim = 768;
		turn = 0;
		setPhase(rewardPending ? REWARD : READY);
	}

	private BoardItem newItem(int kind, int x, int y, int value) {
		short[][] data = kindData[kind];
		BoardItem item = new BoardItem(kind, kinds[kind][1], new Sprite(data), x, y, value);
		// the first extra short of the kind's sprite data is its worth
		if (data[0].length > 6)
			item.worth = data[0][6];
		return item;
	}

	public final void showReward(int itemId, boolean isNew, int number) {
		reward = new BoardItem(-1, -1, Assets.get().getSprite(itemId), 0, 0, itemId);
		rewardNew = isNew;
		rewardNumber = number;
	}

	// The era of the reward, the file part of its id (1..6), or 0 without a reward.
	public final int getEvolution() { return reward == null ? 0 : reward.value >> 16; }

	private void setPhase(int p) {
		phase = p;
		phaseTime = 0;
	}

	public final int getPhase() { return phase; }

	public final boolean isReady() { return phase == READY; }

	// 6, 7 and 8 put up the bronze, silver and gold medal; 9 ends the round as cleared and 10 as
	// not cleared. Any other value is a use of the ability costing that much score: it starts a
	// shot, and the first use starts the round.
	public final void trigger(int n) {
		switch (n) {
		case 6:
		case 7:
		case 8:
			medal = Assets.get().getSprite(MEDAL);
			medal.setFrame(8 - n);
			return;
		case 9:
		case 10:
			won = n == 9;
			failures = won ? 0 : failures + 1;
			shot = null;
			setPhase(ENDING);
			return;
		default:
			score -= n;
			creature.value--;
			if (!started) {
				started = true;
				startPending = true;
			}
			setPhase(AIM);
			return;
		}
	}

	// Giving up: the next update reports it, so the round ends while the board runs.
	public final void abort() { aborted = true; }

	public final int update(int dt) {
		phaseTime += dt;
		if (startPending) {
			startPending = false;
			listener.onActionResult(1, creature);
		}
		if (aborted && phase != ENDING && phase != OVER) {
			aborted = false;
			listener.onActionResult(6, creature);
			return phase;
		}
		creature.sprite.update(dt);

		switch (phase) {
		case REWARD:
			if (phaseTime >= REWARD_TIME)
				endReward();
			break;
		case READY:
			age(dt);
			checkEnd();
			break;
		case AIM:
			age(dt);
			aim = clampAim(aim + turn * dt / 4);
			break;
		case CHARGE:
			age(dt);
			// power runs up and down until fire is released
			int t = phaseTime % (CHARGE_TIME << 1);
			power = (t < CHARGE_TIME ? t : (CHARGE_TIME << 1) - t) * 1024 / CHARGE_TIME;
			break;
		case FLIGHT:
			age(dt);
			fly(dt);
			break;
		case ENDING:
			if (phaseTime >= ENDING_TIME)
				setPhase(OVER);
			break;
		}
		return phase;
	}

	// The round ends when no food is left, the shots are used up or the score cannot pay another use.
	private void checkEnd() {
		if (foodLeft() == 0 || creature.value == 0 || score <= LevelData.getCost(level)) {
			if (score > 0)
				listener.onActionResult(4, creature);
			else
				// a loss the screen let pass (tutorials): the round starts again
				newRound();
		}
	}

	private void endReward() {
		rewardPending = false;
		setPhase(READY);
	}

	// Items wither when their life runs out; withered food is a notice for the screen.
	private void age(int dt) {
		for (int i = items.size(); --i >= 0;) {
			BoardItem item = (BoardItem) items.elementAt(i);
			item.sprite.update(dt);
			if ((item.value -= dt) <= 0) {
				items.removeElementAt(i);
				if (item.model == FOOD)
					listener.onActionResult(2, item);
			}
		}
	}

	private int foodLeft() {
		int n = 0;
		for (int i = items.size(); --i >= 0;) {
			if (((BoardItem) items.elementAt(i)).model == FOOD)
				n++;
		}
		return n;
	}

	// Aims stay in the upper half, clear of the horizontal.
	private static int clampAim(int a) {
		a &= 1023;
		if (a < 256)
			return 992;
		return a < 544 ? 544 : a > 992 ? 992 : a;
	}

	// The side walls mirror a heading left-right, the top and bottom walls up-down.
	private int bounce(int x, int y, int a) {
		int dx = FixedMath.cosine(a);
		int dy = FixedMath.sine(a);
		if (x < 0 && dx < 0 || x > width << 8 && dx > 0)
			a = 512 - a;
		if (y < top << 8 && dy < 0 || y > bottom << 8 && dy > 0)
			a = -a;
		return a & 1023;
	}

	// The top speed carries a shot twice the screen height; it slows by one height per second.
	private void launch() {
		shot = newItem(SHOT_KIND, creature.x, creature.y, 0);
		shotX = creature.x << 8;
		shotY = creature.y << 8;
		heading = aim;
		speed = (height << 1) * power >> 10;
		took = false;
		setPhase(FLIGHT);
	}

	private void fly(int dt) {
		heading = (heading + turn * dt / 4) & 1023;
		// FixedMath's 1023 amplitude over 4000 gives 1/256 px per px/s per ms
		shotX += FixedMath.cosine(heading) * speed * dt / 4000;
		shotY += FixedMath.sine(heading) * speed * dt / 4000;
		heading = bounce(shotX, shotY, heading);
		shot.x = shotX >> 8;
		shot.y = shotY >> 8;
		shot.sprite.update(dt);

		for (int i = items.size(); --i >= 0 && phase == FLIGHT;) {
			BoardItem item = (BoardItem) items.elementAt(i);
			int dx = item.x - shot.x;
			int dy = item.y - shot.y;
			int reach = item.sprite.getWidth() + shot.sprite.getWidth() >> 1;
			if (dx * dx + dy * dy < reach * reach)
				take(item);
		}

		if (phase == FLIGHT && (speed -= height * dt / 1000) <= height >> 4) {
			setPhase(READY);
			// a shot that took nothing is a miss, a loss too
			if (!took)
				listener.onActionResult(3, shot);
			shot = null;
			if (phase == READY)
				checkEnd();
		}
	}

	private void take(BoardItem item) {
		items.removeElement(item);
		took = true;
		score = Math.min(score + item.worth, 1000);
		switch (item.model) {
		case FOOD:
			listener.onActionResult(0, item);
			break;
		case HAZARD:
			listener.onActionResult(3, item);
			break;
		case BONUS:
			bonusId = kinds[item.kind][0];
			listener.onActionResult(5, item);
			break;
		}
	}

	// Test mode: '#' shoots at the nearest food with just the power to reach it.
	private void autoShot() {
		BoardItem target = null;
		int best = Integer.MAX_VALUE;
		for (int i = items.size(); --i >= 0;) {
			BoardItem item = (BoardItem) items.elementAt(i);
			int dx = item.x - creature.x;
			int dy = item.y - creature.y;
			if (item.model == FOOD && dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				target = item;
			}
		}
		if (target == null)
			return;
		aim = clampAim(FixedMath.angleOf(target.x - creature.x, target.y - creature.y));
		// a shot at speed v slowing by one height per second runs v * v / (2 * height)
		int v = FixedMath.isqrt(2 * height * (FixedMath.isqrt(best) + 8));
		power = Math.min((v << 10) / (height << 1), 1024);
		launch();
	}

	public final void handleKey(int keyType, int key) {
		// soft keys are the screen's
		if (keyType == 3)
			return;

		switch (phase) {
		case REWARD:
			// a release, so the press of up or down cannot also switch the ability
			if (keyType == 1)
				endReward();
			return;
		case AIM:
			if (keyType == 0 && key == 53) {
				setPhase(CHARGE);
				return;
			}
			if (testMode && keyType == 0 && key == 35) {
				autoShot();
				return;
			}
			steer(keyType, key);
			return;
		case FLIGHT:
			steer(keyType, key);
			return;
		case CHARGE:
			if (keyType == 1 && key == 53)
				launch();
			return;
		default:
			return;
		}
	}

	// left and right turn while held
	private void steer(int keyType, int key) {
		if (key == 52 || key == 54)
			turn = keyType == 0 ? key - 53 : 0;
	}

	// While aiming the creature turns to the touched point; in flight each touch turns the shot a
	// step toward it.
	public final void handlePointer(int x, int y, int type) {
		if (phase == AIM)
			aim = clampAim(FixedMath.angleOf(x - creature.x, y - creature.y));
		else if (phase == FLIGHT) {
			int d = ((FixedMath.angleOf(x - shot.x, y - shot.y) - heading + 512) & 1023) - 512;
			heading = (heading + Math.max(-STEER, Math.min(STEER, d))) & 1023;
		}
	}

	// Drops held steering, so a key held when a message opened does not keep turning.
	public final void clearSelection() { turn = 0; }

	// The item a tap switches the ability on: the creature, or the reward while it is shown.
	public final BoardItem getSelectedItem() { return phase == REWARD ? reward : creature; }

	public final int getScore() { return score; }

	public final int getBonusId() { return bonusId; }

	public final boolean isMaxRank() { return score >= 1000; }

	// 1 when the round shows the full aim path, after two failed rounds in a row.
	public final int getAssistMode() { return assist ? 1 : 0; }

	public final void setTestMode(boolean on) { testMode = on; }

	public final void release() {
		items.removeAllElements();
		shot = null;
		kinds = new int[MAX_KINDS][];
		kindData = new short[MAX_KINDS][][];
	}

	public final void paint(Graphics g) {
		g.setColor(FIELD_COLOURS[level]);
		g.fillRect(0, top, width, bottom - top);
		for (int i = items.size(); --i >= 0;)
			((BoardItem) items.elementAt(i)).paint(g);
		if (phase == AIM || phase == CHARGE)
			paintAim(g);
		if (shot != null)
			shot.paint(g);
		creature.paint(g);
		if (phase == CHARGE) {
			// the charge bar right of the creature
			int x = creature.x + creature.sprite.getWidth();
			g.setColor(0x000000);
			g.fillRect(x, creature.y - 20, 5, 40);
			g.setColor(0xffc000);
			g.fillRect(x, creature.y + 20 - power * 40 / 1024, 5, power * 40 / 1024);
		}
		EvoPoints.paint(g);

		g.setFont(font);
		g.setColor(0xffffff);
		String[] args = { String.valueOf(EvoPoints.getPoints()) };
		g.drawString(Platform.format(Platform.getString(393221), args), 2, top + 1, Graphics.LEFT
				| Graphics.TOP);
		args[0] = String.valueOf(creature.value);
		g.drawString(Platform.format(Platform.getString(393222), args), width - 2, top + 1,
				Graphics.RIGHT | Graphics.TOP);
		// the ability's name is its start soft key's label
		String name = Platform.getString((3 << 16) | LevelData.getStartCommand(level));
		String need = String.valueOf(LevelData.getRequiredPoints(level));
		g.drawString(Platform.format(Platform.getString(393223), new String[] { name, need }), 2,
				top + 1 + font.getHeight(), Graphics.LEFT | Graphics.TOP);

		if (phase == REWARD)
			paintReward(g);
		else if (phase == ENDING || phase == OVER)
			paintEnding(g);
	}

	// the full path with its bounces under the assist, a short pointer otherwise
	private void paintAim(Graphics g) {
		int x = creature.x << 8;
		int y = creature.y << 8;
		int a = aim;
		g.setColor(0xffffff);
		for (int i = assist ? 30 : 4; --i >= 0;) {
			// about 12 px a dot
			x += FixedMath.cosine(a) * 3;
			y += FixedMath.sine(a) * 3;
			a = bounce(x, y, a);
			g.fillRect((x >> 8) - 1, (y >> 8) - 1, 3, 3);
		}
	}

	// A reward not yet won shows as a silhouette.
	private void paintReward(Graphics g) {
		Sprite s = reward.sprite;
		int x = reward.x - s.getAnchorX();
		int y = reward.y - s.getAnchorY();
		g.setColor(0x000000);
		g.fillRect(x - 8, y - 8, s.getWidth() + 16, s.getHeight() + 16 + font.getHeight() * 2);
		if (rewardNew)
			s.draw(g, null, s.getFrame(), x, y, 0x404040, 0, 1024, 1024);
		else
			reward.paint(g);
		g.setColor(0xffffff);
		y += s.getHeight() + 4;
		g.drawString(Platform.format(Platform.getString(393224), new String[] { String
				.valueOf(rewardNumber) }), reward.x, y, Graphics.HCENTER | Graphics.TOP);
		if (rewardNew)
			g.drawString(Platform.getString(393225), reward.x, y + font.getHeight(),
					Graphics.HCENTER | Graphics.TOP);
	}

	// A cleared round grows the reward to twice its size; one not cleared greys the field.
	private void paintEnding(Graphics g) {
		if (won && reward != null) {
			Sprite s = reward.sprite;
			int scale = 1024 + Math.min(phaseTime, ENDING_TIME) * 1024 / ENDING_TIME;
			s.draw(g, null, s.getFrame(), reward.x - (s.getWidth() * scale >> 11), reward.y
					- (s.getHeight() * scale >> 11), 0, 0, scale, scale);
			g.setColor(0xffffff);
			g.drawString(Platform.getString(393226), reward.x, reward.y + s.getHeight() + 4,
					Graphics.HCENTER | Graphics.TOP);
		} else if (!won) {
			g.setColor(0x000000);
			for (int y = top; y < bottom; y += 2)
				g.drawLine(0, y, width, y);
		}
		if (medal != null)
			medal.paint(g, width >> 1, top + medal.getAnchorY() + 4);
	}
}
