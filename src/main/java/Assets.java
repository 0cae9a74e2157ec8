import java.util.Hashtable;

/**
 * The sprite cache: sprite data by id, kept until flush.
 */
public final class Assets {
	private static Assets instance;

	private Hashtable cache = new Hashtable();

	public static final Assets get() {
		if (instance == null) {
			instance = new Assets();
		}
		return instance;
	}

	/** A new sprite over the cached data, so each caller has its own frame and timer. */
	public final Sprite getSprite(int id) {
		Integer key = new Integer(id);
		short[][] data = (short[][]) cache.get(key);
		if (data == null) {
			data = ResourceLoader.loadSprite(id, true);
			cache.put(key, data);
		}
		return new Sprite(data, true);
	}

	public final void flush() {
		cache.clear();
	}
}
