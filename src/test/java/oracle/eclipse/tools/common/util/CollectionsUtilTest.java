/*
 * Checks the set and list factory helpers, an inverting comparator that sorts in descending order,
 * and how LRUCache evicts entries and counts removals.
 */
package oracle.eclipse.tools.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Small collection helpers and the LRU cache. */
@RunWith(PlatformTestRunner.class)
public class CollectionsUtilTest
{
    @Test
    public void setsListsReverseOrderAndLeastRecentlyUsedEviction()
    {
        // A set collapses duplicate arguments, while list keeps both duplicates and order.
        assertEquals(1, CollectionsUtil.set("a", "a").size());
        assertEquals(0, CollectionsUtil.set().size());
        assertEquals(List.of("b", "a", "b"), CollectionsUtil.list("b", "a", "b"));
        List<Integer> numbers = new ArrayList<>(List.of(1, 3, 2));
        Collections.sort(numbers, CollectionsUtil.<Integer>getInvertingComparator());
        assertEquals(List.of(3, 2, 1), numbers);

        LRUCache.CacheStats stats = new LRUCache.CacheStats();
        // With capacity 2, a and b are put, and reading a makes b the least recently used. Putting
        // c then evicts b, which leaves the keys in use order a, c and records one removal.
        LRUCache<String, Integer> cache = new LRUCache<>(2, stats);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertNull(cache.get("b"));
        assertEquals(List.of("a", "c"), new ArrayList<>(cache.keySet()));
        assertEquals(1, stats.getNumRemovals());
    }
}
