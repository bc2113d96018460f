package oracle.eclipse.tools.common.util;

/**
 * Interface for a utility to check if a certain condition is met against an
 * arbitrary object.
 * 
 */
public interface IFilter<T> {
    /**
     * Returns true when obj meets this filter's condition.
     */
    boolean check(T obj);
}
