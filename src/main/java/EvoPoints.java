import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The points that pay for abilities, kept across rounds. Each pickup adds its points at once and
 * shows a "+5" that rises from where it was dropped.
 */
public final class EvoPoints {
	private static final int PICKUP = 5;
	private static final int RISE_TIME = 800;

	private static int points;
	// int[] { x, y, age }
	private static Vector pickups = new Vector();

	public static final int getPoints() { return points; }

	public static final void spend(int n) { points -= n; }

	public static final void add(int n) { points += n; }

	public static final void spawnAt(int x, int y) {
		points += PICKUP;
		pickups.addElement(new int[] { x, y, 0 });
	}

	public static final void update(int dt) {
		for (int i = pickups.size(); --i >= 0;) {
			int[] p = (int[]) pickups.elementAt(i);
			if ((p[2] += dt) >= RISE_TIME)
				pickups.removeElementAt(i);
		}
	}

	public static final void paint(Graphics g) {
		g.setFont(DChocMIDlet.BAR_FONT);
		g.setColor(0xffff40);
		for (int i = pickups.size(); --i >= 0;) {
			int[] p = (int[]) pickups.elementAt(i);
			// rises 30 px over its time
			g.drawString("+" + PICKUP, p[0], p[1] - p[2] * 30 / RISE_TIME, Graphics.HCENTER
					| Graphics.BOTTOM);
		}
	}

	public static final void load(DataInputStream is) throws IOException { points = is.readInt(); }

	public static final void save(DataOutputStream os) throws IOException { os.writeInt(points); }

	public static final void reset() {
		points = 0;
		pickups.removeAllElements();
	}
}
