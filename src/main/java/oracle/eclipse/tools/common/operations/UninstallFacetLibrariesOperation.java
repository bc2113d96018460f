/*
 * Runs the library uninstall delegate held by a facet uninstall config as an operation, reporting
 * one unit of progress. The label is built at construction from a localized message bound to the
 * facet id, with messages loaded by the nested NLS class.
 */
package oracle.eclipse.tools.common.operations;

import oracle.eclipse.tools.common.util.ProgressMonitorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.common.project.facet.core.libprov.LibraryFacetUninstallConfig;
import org.eclipse.osgi.util.NLS;

public class UninstallFacetLibrariesOperation extends AbstractBasicOperation
{
  private final LibraryFacetUninstallConfig config;

  public UninstallFacetLibrariesOperation(final LibraryFacetUninstallConfig config) {
    // The facet id is read here to build the label, so the config and its facet version must be
    // non-null when the operation is created.
    super(NLS.bind(Strings.uninstallFacetLibrariesOperationLabel, config.getProjectFacetVersion().getProjectFacet().getId()));
    this.config = config;
  }

  @Override
  public IStatus execute(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException
  {
    ProgressMonitorUtil.beginTask(monitor, 1);

    try {
      // A CoreException from the delegate is rethrown as an ExecutionException with the original
      // as cause.
      this.config.getLibraryUninstallDelegate().execute(ProgressMonitorUtil.submon(monitor, 1));
    } catch (final CoreException e) {
      throw new ExecutionException("Failed to uninstall facet libraries", e);
    } finally {
      // Runs in finally so the monitor is finished whether the delegate succeeds or throws.
      ProgressMonitorUtil.done(monitor);
    }

    return Status.OK_STATUS;
  }

  private static final class Strings extends NLS
  {
    public static String uninstallFacetLibrariesOperationLabel;

    static {
      // Messages are loaded from a bundle named after the outer class's fully qualified name into
      // the static fields here.
      initializeMessages(UninstallFacetLibrariesOperation.class.getName(), Strings.class);
    }
  }
}
