/*
 * Bounded map that evicts its least recently accessed entry once a put grows it past the size
 * limit, counting each eviction in a stats object.
 */
package oracle.eclipse.tools.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	protected final int _cacheSize;

	protected final CacheStats _cacheStats;

	public LRUCache(int cacheSize, CacheStats cacheStats) {
		// Access order (true) makes each get or put move the entry to the end; with cacheSize 2,
		// put a, put b, get a, put c evicts b.
		super(cacheSize + 1, 1.0f, true);
		_cacheSize = cacheSize;
		_cacheStats = cacheStats;
	}

	public LRUCache(int cacheSize) {
		this(cacheSize, new NullCacheStats());
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		final boolean shouldRemove = size() > this._cacheSize;
		if (shouldRemove)
			_cacheStats.incNumRemovals();
		return shouldRemove;
	}

	public void dumpStats() {
		System.out
				.printf("Max Cache Size: %d, Cache Size: %d, Removals: %d, Misses: %d%n",
						_cacheSize, size(), _cacheStats.numRemovals,
						_cacheStats.numMisses);
	}

	public static class CacheStats {
		protected int numRemovals = 0;

		protected int numMisses = 0;

		public void incNumRemovals() {
			numRemovals++;
		}

		public void incNumMisses() {
			numMisses++;
		}

		public int getNumRemovals() {
			return numRemovals;
		}

		public int getNumMisses() {
			return numMisses;
		}
	}

	/**
	 * Ignores increments and reports -999 for both counts, so dumpStats shows -999 when no stats
	 * object was passed.
	 */
	public static class NullCacheStats extends CacheStats {
		public NullCacheStats() {
			numRemovals = -999;
			numMisses = -999;
		}

		@Override
		public void incNumRemovals() {
			// no-op
		}

		@Override
		public void incNumMisses() {
			// no-op
		}
	}
}
