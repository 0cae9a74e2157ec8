import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The five abilities. Each use of an ability costs its score cost on the board and its required
 * points from EvoPoints (not in free play); each has its own board layout and start soft key.
 */
public final class LevelData {
	// Costs stay off 6..10, which GameBoard.trigger takes as end effects.
	private static final int[] COST = { 15, 20, 25, 35, 50 };
	private static final int[] REQUIRED = { 0, 10, 30, 50, 80 };
	private static final int[] COMMAND = { 40, 41, 42, 43, 44 };

	private static int current;
	// Bit per ability.
	private static int unlocked = 1;

	public static final int getCost(int level) { return COST[level]; }

	public static final int getRequiredPoints(int level) { return REQUIRED[level]; }

	// Layouts are the byte data of file 64, index = ability.
	public static final int getLayout(int level) { return (64 << 16) | level; }

	public static final int getStartCommand(int level) { return COMMAND[level]; }

	public static final boolean isUnlocked(int level) { return (unlocked & 1 << level) != 0; }

	static final void unlock(int level) { unlocked |= 1 << level; }

	public static final int getCurrentLevel() { return current; }

	public static final void setCurrentLevel(int level) { current = level; }

	public static final void load(DataInputStream is) throws IOException {
		current = is.readInt();
		unlocked = is.readInt();
		BonusCheck.pending = is.readInt();
	}

	public static final void save(DataOutputStream os) throws IOException {
		os.writeInt(current);
		os.writeInt(unlocked);
		os.writeInt(BonusCheck.pending);
	}

	public static final void reset() {
		current = 0;
		unlocked = 1;
		BonusCheck.pending = 0;
	}
}
