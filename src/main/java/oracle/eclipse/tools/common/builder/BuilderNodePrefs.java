package oracle.eclipse.tools.common.builder;

import java.io.IOException;

import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Holder of persisted builder state data.
 * 
 */
public abstract class BuilderNodePrefs
    implements IBuilderPrefs
{
    /**
     * The id of the preference store
     */
    protected final String fStorageId;

    /**
     * The preference store scope context
     */
    protected final IScopeContext fScopeContext;

    /**
     * The preference store
     */
    protected final ScopedPreferenceStore fPrefsStore;

    /**
     * The node used for the current preference store
     */
    protected IEclipsePreferences fPrefsNode;

    /**
     * Create node prefs
     * 
     * @param storageId
     * @param scopeContext
     */
    public BuilderNodePrefs(final String storageId,
                            IScopeContext scopeContext)
    {
        // The store and the node come from the same scope and storage id, so they describe the
        // same preference data.
        fStorageId = storageId;
        fScopeContext = scopeContext;
        fPrefsStore = new ScopedPreferenceStore(fScopeContext, fStorageId);
        fPrefsNode = scopeContext.getNode(storageId);
    }

    /**
     * Create node prefs
     * 
     * @param project the current project
     * @param storageId the storage id
     */
    public BuilderNodePrefs(IProject project,
                            final String storageId)
    {
        this(storageId, new ProjectScope(project));
    }

    /* (non-Javadoc)
     * @see oracle.eclipse.tools.common.builder.IBuilderPrefs#save()
     */
    @Override
    public boolean save()
    {
      // Returns false when writing fails. The IOException is logged rather than rethrown.
      try
      {
          fPrefsStore.save();
          return true;
      }
      catch (IOException ioe)
      {
          LoggingService.logException(BuilderPlugin.getDefault(), ioe);
          return false;
      }
    }

    /**
     * @return the node used for the current preference store
     */
    public IEclipsePreferences getPrefsNode()
    {
        // This node can be replaced by ensurePrefsNode, so callers should not keep the returned
        // reference across removals.
        return fPrefsNode;
    }

    /**
     * @return the preference store
     */
    public IPreferenceStore getPrefsStore()
    {
        return fPrefsStore;
    }

    /**
     * Re-fetch the preference node if it no longer exists.
     */
    public void ensurePrefsNode()
    {
        try
        {
            // nodeExists with an empty path asks whether this node itself still exists. A removed
            // node is fetched again from the same scope.
            if (!fPrefsNode.nodeExists(""))
                fPrefsNode = fScopeContext.getNode(fStorageId);
        }
        catch (BackingStoreException bse)
        {
            LoggingService.logException(BuilderPlugin.getDefault(), bse);
        }
        catch (IllegalStateException ise)
        {
            LoggingService.logException(BuilderPlugin.getDefault(), ise);
        }
    }
}
