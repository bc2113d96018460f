package oracle.eclipse.tools.common.util;

/**
 * Two values handed back together, e.g. a classpath containment and the source path it was found
 * under. Either value may be null.
 */
public class Pair<F, S>
{
    private final F _first;
    private final S _second;

    public Pair( final F first, final S second )
    {
        _first = first;
        _second = second;
    }

    public F getFirst()
    {
        return _first;
    }

    public S getSecond()
    {
        return _second;
    }
}
