/*
 * Provides a base for incremental project builders that hand each kind of work to five helper
 * objects. Each helper is built lazily by an abstract factory method and cached in a field until
 * clearHelpers drops it. The platform's build call first checks through isAccessible that every
 * helper exists and the project is open. It then runs a full build for FULL_BUILD requests or when
 * no resource delta is available, and otherwise an incremental build over the delta. Both kinds
 * run the helper's preTraversal, a visit, then postTraversal, while cleaning goes through the
 * cleaner under a progress task.
 */
package oracle.eclipse.tools.common.builder;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractBuilder
    extends IncrementalProjectBuilder
{
    /**
     * Marker ID for this builder plugin problem markers.
     */
    public static final String BUILDER_PROBLEM = "oracle.eclipse.tools.common.builder.problem";

    /**
     * Holder of persisted builder property data.
     */
    private IBuilderPrefs prefs;

    /**
     * Holder of specific in memory builder state
     */
    private IBuilderState state;

    /**
     * The cleaner delegate
     */
    private ICleaner cleaner;

    /**
     * The full build delegate
     */
    private IFullBuilder fullBuilder;

    /**
     * The Incremental builder delegate
     */
    private IIncrementalBuilder incrementalBuilder;

    /**
     * Each factory is called by its getter only while the cached field is null, so it runs again
     * after clearHelpers or after it returned null; a BuilderInitException thrown here escapes the
     * getter and every caller, including build.
     */
    protected abstract IBuilderPrefs createBuilderPrefs()
        throws BuilderInitException;

    protected abstract IBuilderState createBuilderState()
        throws BuilderInitException;

    protected abstract ICleaner createCleaner()
        throws BuilderInitException;

    protected abstract IIncrementalBuilder createIncrementalBuilder()
        throws BuilderInitException;

    protected abstract IFullBuilder createFullBuilder()
        throws BuilderInitException;

    /**
     * Returns false, so no work is done, when any helper is missing or the project is null or
     * closed; calling it also creates any helper not yet created.
     */
    protected boolean isAccessible(IProject project)
    {
        if (!checkHelpers())
            return false;

        if (project == null || !project.isAccessible())
            return false;

        return true;
    }

    protected boolean checkHelpers()
    {
        // Uses the lazy getters, so a helper whose factory returns null is retried on every check.
        if (getFullBuilder() == null ||
            getIncrementalBuilder() == null ||
            getCleaner() == null ||
            getState() == null ||
            getPrefs() == null)
            return false;

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.resources.IncrementalProjectBuilder #startupOnInitialize()
     */
    @Override
    protected void startupOnInitialize()
    {
        super.startupOnInitialize();
        // Calling each getter here creates the helpers when the platform initializes the builder,
        // rather than on the first build.
        getPrefs();
        getState();
        getFullBuilder();
        getIncrementalBuilder();
        getCleaner();
    }

    /**
     * Drops every cached helper so the next getter call, or the next build's isAccessible check,
     * rebuilds it from the factories.
     */
    public void clearHelpers()
    {
        prefs = null;
        state = null;
        fullBuilder = null;
        incrementalBuilder = null;
        cleaner = null;
    }

    /**
     * Override the IncrementalProjectBuilder build method
     *
     * @param kind the partciular build
     * @param args the arguments for the build
     * @param monitor the progress monitor
     * @return the list of projects involved in the build
     * @throws CoreException
     */
    @SuppressWarnings({"rawtypes", "deprecation"})
    @Override
    protected IProject[] build(int kind,
                               Map args,
                               IProgressMonitor monitor)
        throws CoreException
    {
        // A closed project or a missing helper ends the build without work, but dependent projects
        // are still reported.
        if (!isAccessible(getProject()))
        {
            return getDependentProjects();
        }

        if (kind == IncrementalProjectBuilder.FULL_BUILD)
        {
            fullBuild(monitor);
        }
        else
        {
            IResourceDelta delta = getDelta(getProject());

            // getDelta yields null when the platform holds no prior built state for this builder,
            // for example on its first run or after forgetLastBuiltState, so the whole project
            // must be visited.
            if (delta == null)
            {
                fullBuild(monitor);
            }
            else
            {
                incrementalBuild(delta, monitor);
            }
        }

        return getDependentProjects();
    }

    /**
     * Return a list of dependent projects
     *
     * @return list of dependent projects
     */
    protected IProject[] getDependentProjects()
    {
        // Null asks for no deltas of other projects; subclasses override this to name projects
        // whose changes should feed this builder.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.resources.IncrementalProjectBuilder #clean(org.eclipse.core.runtime.IProgressMonitor)
     */
    protected void clean(IProgressMonitor monitor)
        throws CoreException
    {
        ICleaner c = getCleaner();

        // Cleaning is skipped when no cleaner can be created or the project is inaccessible; the
        // monitor is used without a null check here, so callers must pass one.
        if (c == null || !isAccessible(getProject()))
            return;

        monitor.beginTask(c.getBeginResource(), c.getProgressSize());

        c.clean(monitor);

        monitor.done();
    }

    /**
     * Execute a full build
     *
     * @param monitor
     * @throws CoreException
     */
    public void fullBuild(IProgressMonitor monitor)
        throws CoreException
    {
        IFullBuilder fb = getFullBuilder();

        if (monitor != null)
            monitor.beginTask(fb.getBeginResource(), fb.getProgressSize());

        try
        {
            fb.preTraversal(monitor);

            // The full builder acts as a resource visitor and is handed the project and then its
            // members.
            getProject().accept(fb);

            fb.postTraversal();
        }
        catch (CoreException ce)
        {
            // Discarding the saved state makes the next build's getDelta return null, so a failed
            // full build is followed by another full build rather than an incremental one.
            forgetLastBuiltState();
            throw ce;
        }

        if (monitor != null)
            monitor.done();
    }

    /**
     * Execute an incremental build
     *
     * @param delta
     * @param monitor
     * @throws CoreException
     */
    public void incrementalBuild(IResourceDelta delta,
                                 IProgressMonitor monitor)
        throws CoreException
    {
        IIncrementalBuilder ib = getIncrementalBuilder();

        if (monitor != null)
            monitor.beginTask(ib.getBeginResource(), ib.getProgressSize());

        ib.preTraversal(monitor);

        // The incremental builder acts as a delta visitor and sees only the resources recorded in
        // the delta.
        delta.accept(ib);

        ib.postTraversal();

        if (monitor != null)
            monitor.done();
    }

    /**
     * Return the builder specific state
     *
     * @return the state
     */
    public IBuilderState getState()
    {
        // State, like every helper, is created on first use and kept until clearHelpers; a null
        // from the factory is not cached.
        if (state == null)
            state = createBuilderState();

        return state;
    }

    /**
     * Return the user preference state
     *
     * @return the preferences
     */
    public IBuilderPrefs getPrefs()
    {
        if (prefs == null)
            prefs = createBuilderPrefs();

        return prefs;
    }

    protected IFullBuilder getFullBuilder()
    {
        if (fullBuilder == null)
            fullBuilder = createFullBuilder();

        return fullBuilder;
    }

    protected IIncrementalBuilder getIncrementalBuilder()
    {
        if (incrementalBuilder == null)
            incrementalBuilder = createIncrementalBuilder();

        return incrementalBuilder;
    }

    protected ICleaner getCleaner()
    {
        if (cleaner == null)
            cleaner = createCleaner();

        return cleaner;
    }

    /**
     * Being unchecked, it passes through the getters, isAccessible and build without being
     * declared, and nothing in this class catches it.
     */
    public static final class BuilderInitException
        extends RuntimeException
    {
        public static final long serialVersionUID = 1L;

        public BuilderInitException()
        {
            super();
        }

        public BuilderInitException(String msg)
        {
            super(msg);
        }

        public BuilderInitException(String msg, Throwable cause)
        {
            super(msg, cause);
        }

        public BuilderInitException(Throwable cause)
        {
            super(cause);
        }
    }
}
