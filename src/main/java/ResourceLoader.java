import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Sprite data and queued images. Sprite data comes from /sprites.txt, a line a part: the id, then
 * the part's shorts (see Sprite); the lines of one id are its parts in order. Id -1 means no
 * resource and gives empty data.
 */
public final class ResourceLoader {
	private static final short[] NONE = new short[0];

	private static Hashtable sprites;
	private static Hashtable images = new Hashtable();
	private static Vector queue = new Vector();

	/** Reads the sprite data table. */
	public static final void initialize() {
		sprites = new Hashtable();
		Vector all = Platform.readLines("/sprites.txt");
		for (int i = 0; i < all.size(); i++) {
			String line = (String) all.elementAt(i);
			Vector values = new Vector();
			int start = 0;
			for (int j = 0; j <= line.length(); j++) {
				if (j == line.length() || line.charAt(j) == ' ') {
					if (j > start) {
						values.addElement(line.substring(start, j));
					}
					start = j + 1;
				}
			}
			short[] part = new short[values.size() - 1];
			for (int j = 0; j < part.length; j++) {
				String v = (String) values.elementAt(j + 1);
				part[j] = (short) (v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v));
			}
			Integer id = Integer.valueOf((String) values.elementAt(0));
			Vector parts = (Vector) sprites.get(id);
			if (parts == null) {
				sprites.put(id, parts = new Vector());
			}
			parts.addElement(part);
		}
	}

	/** All parts of one id. */
	public static final short[][] loadSprite(int id, boolean cache) {
		Vector parts = id == -1 ? null : (Vector) sprites.get(new Integer(id));
		if (parts == null) {
			return new short[][] { NONE };
		}
		short[][] data = new short[parts.size()][];
		parts.copyInto(data);
		return data;
	}

	/** The first part of one id. */
	public static final short[] loadData(int id, boolean cache) {
		return loadSprite(id, cache)[0];
	}

	/** The first part of each id, as the parts of one sprite. */
	public static final short[][] loadShortArrays(int[] ids) {
		short[][] data = new short[ids.length][];
		for (int i = 0; i < ids.length; i++) {
			data[i] = loadData(ids[i], true);
		}
		return data;
	}

	/**
	 * A loaded image at once; one whose file is bigger than maxSize bytes is queued and null is
	 * returned until loadNext has loaded it.
	 */
	public static final Image loadImage(int id, int frame, int maxSize) {
		Integer key = new Integer(id);
		Image image = (Image) images.get(key);
		if (image == null && id != -1) {
			byte[] bytes = Platform.readResource("/img/" + id + ".png");
			if (bytes != null && bytes.length > maxSize) {
				if (!queue.contains(key)) {
					queue.addElement(key);
				}
				return null;
			}
			image = Platform.loadImage(id);
			if (image != null) {
				images.put(key, image);
			}
		}
		return image;
	}

	public static final int getPendingCount() {
		return queue.size();
	}

	public static final void loadNext() {
		if (queue.size() > 0) {
			Integer key = (Integer) queue.elementAt(0);
			queue.removeElementAt(0);
			Image image = Platform.loadImage(key.intValue());
			if (image != null) {
				images.put(key, image);
			}
		}
	}
}
