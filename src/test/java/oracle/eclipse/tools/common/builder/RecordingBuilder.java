package oracle.eclipse.tools.common.builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
 * The calling plug-in's builder, declared in fragment.xml: its helpers record what reaches them,
 * and a file whose text holds "problem" gets a marker of type BUILDER_PROBLEM.
 */
public class RecordingBuilder extends AbstractBuilder
{
    public static final String ID = "oracle.eclipse.tools.common.recordingBuilder";

    /** "full a.txt", "incremental a.txt", "clean p", in order. */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** A file of this name fails its visit with a CoreException. */
    public static volatile String failOn;

    /** When set, createCleaner returns null. */
    public static volatile boolean noCleaner;

    @Override
    protected IBuilderPrefs createBuilderPrefs()
    {
        return new IBuilderPrefs()
        {
            public boolean save() { return true; }
            public void load() { }
            public void cachePrefs() { }
        };
    }

    @Override
    protected IBuilderState createBuilderState()
    {
        return new IBuilderState() { };
    }

    @Override
    protected ICleaner createCleaner()
    {
        if (noCleaner)
            return null;
        return new Helper()
        {
            public void clean(IProgressMonitor monitor) throws CoreException
            {
                EVENTS.add("clean " + getProject().getName());
                getProject().deleteMarkers(BUILDER_PROBLEM, true, IResource.DEPTH_INFINITE);
            }
        };
    }

    @Override
    protected IIncrementalBuilder createIncrementalBuilder()
    {
        return new Helper()
        {
            public boolean visit(IResourceDelta delta) throws CoreException
            {
                return check(delta.getResource(), "incremental");
            }
        };
    }

    @Override
    protected IFullBuilder createFullBuilder()
    {
        return new Helper()
        {
            public boolean visit(IResource resource) throws CoreException
            {
                return check(resource, "full");
            }
        };
    }

    private static boolean check(IResource resource, String kind) throws CoreException
    {
        if (resource.getType() != IResource.FILE || resource.getProjectRelativePath().toString().startsWith("."))
            return true;
        EVENTS.add(kind + " " + resource.getName());
        if (resource.getName().equals(failOn))
            throw new CoreException(new Status(IStatus.ERROR, "test", "cannot build " + failOn));
        IFile file = (IFile) resource;
        file.deleteMarkers(BUILDER_PROBLEM, false, IResource.DEPTH_ZERO);
        if (!file.exists())
            return true;
        try (InputStream in = file.getContents(true))
        {
            if (new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("problem"))
            {
                IMarker marker = file.createMarker(BUILDER_PROBLEM);
                marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                marker.setAttribute(IMarker.MESSAGE, "a problem in " + file.getName());
            }
        }
        catch (IOException e)
        {
            throw new CoreException(new Status(IStatus.ERROR, "test", e.getMessage(), e));
        }
        return true;
    }

    /** One object serves as cleaner, full and incremental builder; each factory overrides its part. */
    private abstract static class Helper implements ICleaner, IFullBuilder, IIncrementalBuilder
    {
        public String getBeginResource() { return "building"; }
        public int getProgressSize() { return 1; }
        public void preTraversal(IProgressMonitor monitor) { }
        public void postTraversal() { }
        public void clean(IProgressMonitor monitor) throws CoreException { }
        public boolean visit(IResource resource) throws CoreException { return false; }
        public boolean visit(IResourceDelta delta) throws CoreException { return false; }
    }
}
