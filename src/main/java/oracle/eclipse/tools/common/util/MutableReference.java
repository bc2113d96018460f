package oracle.eclipse.tools.common.util;

/**
 * A holder of one value that can be read and replaced, e.g. by an anonymous class.
 */
public final class MutableReference<T>
{
    private T value;
    
    public T get()
    {
        return this.value;
    }
    
    public void set( final T value )
    {
        this.value = value;
    }
}
