import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the client of the maker's online service, whose server cannot be had here. It takes
 * every request but the saved continue, shows the MIDlet's high-score tables with no entries
 * (offline), and closes its screen on a key or a tap.
 */
public final class BackStage {
	private final DChocMIDlet midlet;
	private int requested;
	private boolean closing;
	private String[] lines;

	public BackStage(DChocMIDlet midlet) {
		this.midlet = midlet;
	}

	/** 2 asks for a saved continue, which an offline service never has. */
	public final boolean request(int type) {
		requested = type;
		closing = false;
		return type != 2;
	}

	public final int getState() {
		return requested;
	}

	public final String getStatusText() {
		return Platform.getString(262144);
	}

	/** The tables, each with its formatted best score of 0, wrapped to the screen. */
	public final void refresh() {
		String[][] tables = midlet.getHighscoreTables();
		StringBuffer text = new StringBuffer(Platform.getString(262145));
		for (int t = 0; t < tables.length; t++) {
			text.append('\n').append(tables[t][0] == null ? "-" : tables[t][0]).append(": ")
					.append(midlet.getFormattedScore(t, 0, 0));
		}
		lines = GradientPainter.wrapText(text.toString(), EvolutionScreen.staticFont, Platform.getScreenWidth() - 8);
	}

	/** 1 once a key or a tap closed the screen, else 0. */
	public final int update(int dt) {
		if (lines == null) {
			refresh();
		}
		return closing ? 1 : 0;
	}

	public final void handleKey(int key, int type) {
		closing |= type == 0 || type == 3;
	}

	public final void handlePointer(int x, int y, int type) {
		closing |= type == 1;
	}

	public final void paint(Graphics g) {
		for (int i = 0; lines != null && i < lines.length; i++) {
			EvolutionScreen.staticFont.drawString(g, lines[i], 4, 4 + i * EvolutionScreen.staticFont.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
	}
}
