/*
 * Small static helpers: a comparator that reverses natural ordering, and varargs factories for
 * sets and lists.
 */
package oracle.eclipse.tools.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CollectionsUtil {
    
    private CollectionsUtil() {
        // This constructor is only present to reduce the visibility of the default constructor.
    }
    
    /**
     * Swaps the operands, so sorting 1, 3, 2 with it yields 3, 2, 1; one shared instance serves
     * every element type through the unchecked cast in getInvertingComparator.
     */
    @SuppressWarnings("rawtypes")
    private static final Comparator<Comparable<? super Comparable>> INVERTING_COMPARATOR = new Comparator<Comparable<? super Comparable>>() {
        
        public int compare(final Comparable<? super Comparable> obj1, final Comparable<? super Comparable> obj2) {
            return obj2.compareTo(obj1);
        }
        
    };
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T extends Comparable> Comparator<T> getInvertingComparator() {
        return (Comparator<T>) (Comparator) INVERTING_COMPARATOR;
    }
    
    public static <T> Set<T> set( final T... entries )
    {
        // Zero or one entry yields an immutable collection from Collections, while two or more
        // yield a new mutable HashSet, so callers cannot count on being able to modify the result.
        switch( entries.length )
        {
            case 0:
            {
                return Collections.emptySet();
            }
            case 1:
            {
                return Collections.singleton( entries[0] );
            }
            default:
            {
                // Duplicates collapse, so set("a", "a") returns a mutable HashSet of size 1, and
                // iteration follows the HashSet rather than the argument order.
                final Set<T> result = new HashSet<T>();
                
                for( final T entry : entries )
                {
                    result.add( entry );
                }
                
                return result;
            }
        }
    }
    
    public static <T> List<T> list( final T... entries )
    {
        // Same split as set: immutable for zero or one entry, a new ArrayList keeping argument
        // order and duplicates for more.
        switch( entries.length )
        {
            case 0:
            {
                return Collections.emptyList();
            }
            case 1:
            {
                return Collections.singletonList( entries[0] );
            }
            default:
            {
                final List<T> result = new ArrayList<T>();
                
                for( final T entry : entries )
                {
                    result.add( entry );
                }
                
                return result;
            }
        }
    }
    
}
