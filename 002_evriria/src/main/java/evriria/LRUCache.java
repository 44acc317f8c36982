package evriria;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of at most maxEntries entries. A put that goes past that drops the least recently used
 * entry (get and put count as use); getLastRemoved gives the value that the latest put dropped.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int maxEntries;
	private V lastRemoved = null;

	public LRUCache(int maxEntries) {
		// Access order, so get moves an entry to the end and the eldest entry is the least
		// recently used. 16 and 0.75 are the usual defaults.
		super(16, 0.75f, true);
		this.maxEntries = maxEntries;
	}

	public V put(K key, V value) {
		// Reset first, so a put that drops nothing, including one that replaces an existing key,
		// leaves null.
		lastRemoved = null;
		return super.put(key, value);
	}

	/**
	 * @return value dropped by the latest put, or null if it dropped none
	 */
	public V getLastRemoved() {
		return lastRemoved;
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each insert. With maxEntries 2, the third distinct key drops the eldest;
		// with 0, every new entry is dropped at once.
		if(size() > maxEntries) {
			lastRemoved = eldest.getValue();
			return true;
		}
		return false;
	}
}
