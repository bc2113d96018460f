package oracle.eclipse.tools.common.operations;

/**
 * @param <T>  The object type that this predicate can be applied to
 */
public interface Predicate< T >
{
    /**
     * Returns true to keep the object; filter calls it once for each list item.
     */
    boolean applies( T object );
}
