package oracle.eclipse.tools.common.operations;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * This class allows a <code>ICompoundOperation</code> configurator that's been defined
 * using the <tt>oracle.eclipse.tools.common.compoundOperationConfigurator</tt> extension point to
 * be loaded in additional code.
 */
public class OperationConfiguratorLoader
{
    protected static final String EXTENSION_POINT_NAMESPACE = "oracle.eclipse.tools.common";

    protected static final String EXTENSION_POINT_ID =
                                        "compoundOperationConfigurator";

    protected static final String EXTENSION_POINT_CONFIG_ELEMENT_NAME =
                                        "configurator";

    protected static final String EXTENSION_POINT_CONFIG_ELEMENT_ATTR_NAME =
                                        "class";

    private final String extensionId;

    /**
     * extensionID is compared against each extension's unique identifier, so it must be the full
     * id declared by the contributing plug-in.
     */
    public OperationConfiguratorLoader( final String extensionID )
    {
        this.extensionId = extensionID;
    }

    /**
     * Retrieves the object implementing the <code>
     * {@link ICompoundOperationConfigurator}</code> configured on this loader
     * using the {@link IConfigurationElement}
     * <code>createExecutableExtension</code> method.
     * <p>
     * Load failures are passed to <code>handleLoadFailure</code>, which
     * subclasses may override.
     *
     * @return
     *      <code>ICompoundOperationConfigurator</code> implementation that
     *      was configured using the
     *      <code>oracle.eclipse.tools.common.compoundOperationConfigurator
     *      </code> extension, or <code>null</code> if none could be loaded.
     */
    public ICompoundOperationConfigurator getConfiguratorObject()
    {
        final IExtensionRegistry registry = Platform
                .getExtensionRegistry();

        final IExtensionPoint point =
            registry
                .getExtensionPoint(
                    EXTENSION_POINT_NAMESPACE,
                    EXTENSION_POINT_ID
                    );

        // No plug-in declares the extension point; this is logged and null is returned.
        if( point == null )
        {
            final String errMsg =
                "No extension-points found for id \""
                    + EXTENSION_POINT_NAMESPACE + EXTENSION_POINT_ID + "\"" ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

            LoggingService.logError(
                    EXTENSION_POINT_NAMESPACE,
                    errMsg
                );

            return null;
        }

        for( final IExtension extension : point.getExtensions() )
        {
            // Only the one extension whose unique identifier matches is considered; all others,
            // including extensions declared without an id, are skipped.
            if( extension.getUniqueIdentifier() != null
                    && extension.getUniqueIdentifier().equals( extensionId ))
            {
                for( final IConfigurationElement element :
                            extension.getConfigurationElements() )
                {
                    // Only "configurator" elements are tried, in declaration order; the first one
                    // that instantiates is returned and any later ones are ignored.
                    if( element.getName().equals(
                            EXTENSION_POINT_CONFIG_ELEMENT_NAME ))
                    {
                        element.getAttribute(
                                EXTENSION_POINT_CONFIG_ELEMENT_ATTR_NAME );

                        try
                        {
                            // createExecutableExtension instantiates the class named by the
                            // "class" attribute. The cast is unchecked, so a class of another type
                            // reaches the caller as a ClassCastException.
                            final Object obj =
                                element.createExecutableExtension(
                                        EXTENSION_POINT_CONFIG_ELEMENT_ATTR_NAME );

                            return (ICompoundOperationConfigurator) obj;
                        }
                        catch( final CoreException e )
                        {
                            // A failed element does not end the search; the loop goes on to the
                            // next configurator element.
                            handleLoadFailure( e );
                        }
                    }
                }
            }
        }

        // Reached when nothing matched, when no configurator element exists, or when every element
        // failed. In the last case each failure was already logged by handleLoadFailure, so this
        // adds one more entry.
        final String errMsg =
            "Unable to load configurator object for extension ID \"" //$NON-NLS-1$
            + this.extensionId + "\""; //$NON-NLS-1$

        LoggingService.logError(
            EXTENSION_POINT_NAMESPACE,
            errMsg);

        return null;
    }

    /**
     * The default only logs the extension id. Subclasses override it to handle failures
     * differently; returning normally lets the search continue.
     */
    protected void handleLoadFailure( final CoreException e )
    {
        final String errMsg =
            "Unable to load configurator object for extension ID \"" //$NON-NLS-1$
            + this.extensionId + "\""; //$NON-NLS-1$

        LoggingService.logError(
            EXTENSION_POINT_NAMESPACE,
            errMsg);
    }
}
