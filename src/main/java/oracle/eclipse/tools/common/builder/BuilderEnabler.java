package oracle.eclipse.tools.common.builder;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Adds, updates and removes one builder in a project's build spec, with subclass hooks for
 * directories and add/remove callbacks.
 */
public abstract class BuilderEnabler
{
    /**
     * Return the builder id
     *
     * @return - the builder id
     */
    protected abstract String getBuilderID();

    /**
     * Create any directories required by the builder
     *
     * @param project - the current project
     * @param prefs - the builder preferences
     * @return True - if we created directories
     * @throws CoreException
     */
    protected abstract boolean createDirs(IProject project,
                                          IBuilderPrefs prefs)
        throws CoreException;

    /**
     * Called when a builder is removed
     *
     * @param project - the current project
     * @param prefs - the builders preferences
     * @throws CoreException
     */
    protected abstract void builderRemoved(IProject project,
                                           IBuilderPrefs prefs)
        throws CoreException;

    /**
     * Called when a builder is added
     *
     * @param project - the current project
     * @param prefs - the builders preferences
     * @throws CoreException
     */
    protected abstract void builderAdded(IProject project,
                                         IBuilderPrefs prefs)
        throws CoreException;

    /**
     * Clean up any old build data
     *
     * @param prefs - the builders preferences
     * @param monitor -progress monitor
     * @throws CoreException
     */
    public abstract void cleanOldData(IBuilderPrefs prefs,
                                      IProgressMonitor monitor)
        throws CoreException;

    /**
     * Add a new builder to the given project.
     *
     * @param project - the current project
     * @param newPrefs - the builder prefs
     * @param monitor - the progress monitor
     * @throws CoreException
     */
    public void addBuilder(IProject project,
                           IBuilderPrefs newPrefs,
                           IProgressMonitor monitor)
        throws CoreException
    {
        // Adding is an update with no old preferences.
        updateBuilder(project, null, newPrefs, monitor);
    }

    /**
     * Update all required data for the builder. Create any required directories. Update the build spec.
     *
     * @param project - the current project
     * @param oldPrefs - the old builder prefs
     * @param newPrefs - the new builder prefs
     * @param monitor - the progress monitor
     * @throws CoreException
     */
    public void updateBuilder(IProject project,
                              IBuilderPrefs oldPrefs,
                              IBuilderPrefs newPrefs,
                              IProgressMonitor monitor)
        throws CoreException
    {
        // Directories are created before the builder joins the build spec, so they already exist
        // when it first runs. The boolean result is ignored.
        createDirs(project, newPrefs);

        addToBuildSpec(project, newPrefs);

        // Reports a single unit of work. Callers size the monitor's task to match.
        if (monitor != null)
            monitor.worked(1);
    }

    /**
     * Add the builder to the buildspec for the current project
     *
     * @param project - the current project
     * @param newPrefs - the builder prefs
     * @throws CoreException
     */
    protected void addToBuildSpec(IProject project,
                                  IBuilderPrefs newPrefs)
        throws CoreException
    {
        boolean addedBuilder = false;

        addedBuilder = BuilderUtils.augmentBuildSpec(project, getBuilderID(),
                                                     null, null);

        // builderAdded runs only when augmentBuildSpec returns true, and never otherwise.
        if (addedBuilder)
            builderAdded(project, newPrefs);
    }

    /**
     * Remove the builder from all of the necessary data in the project
     *
     * @param project - the current project
     * @param prefs - the builder prefs
     * @param monitor - the progress monitor
     * @throws CoreException
     */
    public void removeBuilder(IProject project,
                              IBuilderPrefs prefs,
                              IProgressMonitor monitor)
        throws CoreException
    {
        // The clean must run while the builder is still in the build spec. Once it is removed, the
        // build by id has no builder to clean.
        project.build(IncrementalProjectBuilder.CLEAN_BUILD, getBuilderID(),
                      null, monitor);
        BuilderUtils.removeFromBuildSpec(project, getBuilderID());
        // Runs last, after the builder has been cleaned and removed from the spec.
        builderRemoved(project, prefs);
    }
}
