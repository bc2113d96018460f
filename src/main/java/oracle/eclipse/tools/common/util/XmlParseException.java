/*
 * Unchecked exception that wraps another exception as its cause, so it can propagate without
 * throws clauses.
 */
package oracle.eclipse.tools.common.util;

public final class XmlParseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    public XmlParseException( final Exception cause )
    {
        super( cause );
    }
    
}
