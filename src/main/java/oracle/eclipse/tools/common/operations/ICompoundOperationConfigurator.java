package oracle.eclipse.tools.common.operations;

/**
 * An extension point for <code>ICompoundOperation</code>.
 * Implement this interface to supply <code>ICompoundOperation</code>
 * objects with a client-specific configuration.
 */
public interface ICompoundOperationConfigurator
{
    /**
     * Configure the <code>ICompoundOperation</code> to suite client-specific needs.
     * @param configureThis <code>ICompoundOperation</code> implementation.
     * @return <code>configureThis</code> with client-specific config applied.
     */
    ICompoundOperation configure( ICompoundOperation configureThis );
}
