/*
 * A builder whose single Helper class serves as cleaner, full builder and incremental builder.
 * Each file visit appends an event to the static EVENTS list and sets an error marker when the
 * file text contains "problem". A clean records the project name and clears those markers. Tests
 * set failOn to make a visit throw, or noCleaner to leave the builder without a cleaner. Its
 * preferences and state do nothing, and saving them reports success.
 */
package oracle.eclipse.tools.common.builder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * The calling plug-in's builder, declared in fragment.xml: its helpers record what reaches them
 * ("full a.txt", "incremental a.txt", "clean project"), and a file whose text holds "problem" gets a
 * marker of type BUILDER_PROBLEM.
 */
public class RecordingBuilder extends AbstractBuilder
{
    public static final String ID = "oracle.eclipse.tools.common.recordingBuilder";
    /**
     * Static, so tests can read events recorded by builder instances the platform creates; the
     * copy-on-write list accepts appends while it is being read.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /** A file of this name fails its visit with a CoreException. */
    public static volatile String failOn;
    /** When set, createCleaner returns null. */
    public static volatile boolean noCleaner;

    protected IBuilderPrefs createBuilderPrefs()
    {
        return new IBuilderPrefs()
        {
            public boolean save() { return true; }
            public void load() { }
            public void cachePrefs() { }
        };
    }

    protected IBuilderState createBuilderState() { return new IBuilderState() { }; }
    /**
     * A null cleaner lets tests exercise a builder that has none.
     */
    protected ICleaner createCleaner() { return noCleaner ? null : new Helper(); }
    protected IIncrementalBuilder createIncrementalBuilder() { return new Helper(); }
    protected IFullBuilder createFullBuilder() { return new Helper(); }

    /** Serves as cleaner, full and incremental builder. */
    private class Helper implements ICleaner, IFullBuilder, IIncrementalBuilder
    {
        public String getBeginResource() { return "building"; }
        public int getProgressSize() { return 1; }
        public void preTraversal(IProgressMonitor monitor) { }
        public void postTraversal() { }

        public void clean(IProgressMonitor monitor) throws CoreException
        {
            EVENTS.add("clean " + getProject().getName());
            // Clears every recording marker in the project, so a clean undoes all earlier visits.
            getProject().deleteMarkers(BUILDER_PROBLEM, true, IResource.DEPTH_INFINITE);
        }

        public boolean visit(IResourceDelta delta) throws CoreException
        {
            return visit(delta.getResource(), "incremental");
        }

        public boolean visit(IResource resource) throws CoreException
        {
            return visit(resource, "full");
        }

        private boolean visit(IResource resource, String kind) throws CoreException
        {
            // Skips folders and any path starting with ".", such as .project or files under
            // .settings; returning true keeps the traversal going.
            if (resource.getType() != IResource.FILE || resource.getProjectRelativePath().toString().startsWith("."))
                return true;
            // Recorded before the failOn check, so a failing file still shows up in EVENTS.
            EVENTS.add(kind + " " + resource.getName());
            if (resource.getName().equals(failOn))
                throw new CoreException(new Status(IStatus.ERROR, "test", "cannot build " + failOn));
            // The old marker goes first, so a file that no longer says "problem" ends up without
            // one.
            resource.deleteMarkers(BUILDER_PROBLEM, false, IResource.DEPTH_ZERO);
            try
            {
                // The text is decoded with the default charset and only a plain substring test is
                // made.
                if (new String(((IFile) resource).getContents(true).readAllBytes()).contains("problem"))
                {
                    IMarker marker = resource.createMarker(BUILDER_PROBLEM);
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                }
            }
            catch (java.io.IOException e)
            {
                // Read errors surface as CoreException, like other build failures.
                throw new CoreException(new Status(IStatus.ERROR, "test", e.getMessage(), e));
            }
            return true;
        }
    }
}
