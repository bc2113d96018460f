/*
 * Extends the builder enabler so that installing, updating or removing a builder also edits a Java
 * project's raw classpath. Subclasses supply library, container and source path changes as
 * BuildPathInfo arrays computed from old and new path preferences. They also decide whether the
 * builder goes before or after the Java builder in the build spec. Updating first runs the
 * inherited directory and build-spec steps, then adds paths; removal reuses the same classpath
 * pass with adding switched off.
 */
package oracle.eclipse.tools.common.builder;

import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.builder.BuilderUtils.BuildPathInfo;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public abstract class BuilderPathEnabler
    extends BuilderEnabler
{
    /**
     * Return an empty build paths array as a convenience
     */
    public static final BuildPathInfo[] EMPTY_BUILD_PATHS =
        new BuildPathInfo[] {};

    /**
     * Decides which argument position the Java builder's id takes in the augmentBuildSpec call
     * made by addToBuildSpec.
     */
    protected abstract boolean beforeJavaBuilder();

    /**
     * @param project the project
     * @param oldPrefs old preferences
     * @param newPrefs new preferences
     * @return an array of build path info objects
     */
    protected abstract BuildPathInfo[] getLibraryPaths(IProject project,
                                                       BuilderPathPrefs oldPrefs,
                                                       BuilderPathPrefs newPrefs);

    /**
     * @param project the project
     * @param oldPrefs old preferences
     * @param newPrefs new preferences
     * @return an array of build path info objects
     */
    protected abstract BuildPathInfo[] getContainerPaths(IProject project,
                                                         BuilderPathPrefs oldPrefs,
                                                         BuilderPathPrefs newPrefs);

    /**
     * @param project the project
     * @param oldPrefs old preferences
     * @param newPrefs new preferences
     * @return an array of build path info objects
     */
    protected abstract BuildPathInfo[] getSourcePaths(IProject project,
                                                      BuilderPathPrefs oldPrefs,
                                                      BuilderPathPrefs newPrefs);

    @Override
    public void updateBuilder(IProject project,
                              IBuilderPrefs oldPrefs,
                              IBuilderPrefs newPrefs,
                              IProgressMonitor monitor)
        throws CoreException
    {
        super.updateBuilder(project, oldPrefs, newPrefs, monitor);

        // addBuilder passes no old prefs, so the new prefs stand in for both and the path getters
        // see identical old and new values on first install.
        if (oldPrefs == null)
            oldPrefs = newPrefs;

        // Both prefs must be BuilderPathPrefs, otherwise these casts throw ClassCastException
        // after the build spec has already been updated.
        augmentClasspath(project, (BuilderPathPrefs) oldPrefs,
                         (BuilderPathPrefs) newPrefs, true);
    }

    @Override
    protected void addToBuildSpec(IProject project,
                                  IBuilderPrefs newPrefs)
        throws CoreException
    {
        boolean addedBuilder = false;

        if (beforeJavaBuilder())
            addedBuilder =
                BuilderUtils.augmentBuildSpec(project, getBuilderID(),
                                              "org.eclipse.jdt.core.javabuilder",
                                              null);
        else
            addedBuilder =
                BuilderUtils.augmentBuildSpec(project, getBuilderID(), null,
                                              "org.eclipse.jdt.core.javabuilder");

        // builderAdded runs only when augmentBuildSpec returns true for this call.
        if (addedBuilder)
            builderAdded(project, newPrefs);
    }

    @Override
    protected void builderRemoved(IProject project,
                                  IBuilderPrefs prefs)
        throws CoreException
    {
        // Reached from removeBuilder after the clean build and the build-spec removal; old prefs
        // are null and adding is off, so modifyClasspath turns each new path into an old one.
        augmentClasspath(project, null, (BuilderPathPrefs) prefs, false);
    }

    protected void augmentClasspath(IProject project,
                                    BuilderPathPrefs oldPrefs,
                                    BuilderPathPrefs newPrefs,
                                    boolean addPaths)
        throws CoreException
    {
        // Projects without the Java nature have no classpath to edit and are left unchanged.
        if (!project.hasNature(JavaCore.NATURE_ID))
            return;

        IJavaProject javaProject = JavaCore.create(project);

        if (javaProject == null)
            return;

        // Works on a mutable copy of the raw classpath so that the entries are written back once,
        // after all three groups are applied.
        List<IClasspathEntry> classpath = new ArrayList<IClasspathEntry>();

        for (IClasspathEntry entry : javaProject.getRawClasspath())
        {
            classpath.add(entry);
        }

        boolean modifiedClasspath =
            modifyClasspath(getLibraryPaths(project, oldPrefs, newPrefs),
                            classpath, addPaths);
        // The compound OR keeps evaluating each group; a short-circuit || would skip container and
        // source paths once library paths had changed the list.
        modifiedClasspath |=
            modifyClasspath(getContainerPaths(project, oldPrefs, newPrefs),
                            classpath, addPaths);
        modifiedClasspath |=
            modifyClasspath(getSourcePaths(project, oldPrefs, newPrefs),
                            classpath, addPaths);

        // Skipping setRawClasspath when nothing changed avoids rewriting the project's classpath;
        // null is passed as its progress monitor.
        if (modifiedClasspath)
        {
            javaProject.setRawClasspath(classpath.toArray(new IClasspathEntry[classpath.size()]),
                                        null);
        }
    }

    private boolean modifyClasspath(BuildPathInfo[] buildPaths,
                                    List<IClasspathEntry> classpath,
                                    boolean add)
    {
        boolean modifiedClasspath = false;

        for (BuildPathInfo path : buildPaths)
        {
            // For removal each path is rewritten in place: a path with new value lib/x.jar and no
            // old value becomes old value lib/x.jar with no new value, so modifyEntry receives it
            // as an entry with no replacement. These are the objects the getters returned, so any
            // holder of them sees the change.
            if (!add)
            {
                path._oldPath = path._newPath;
                path._newPath = null;
            }

            // One changed entry is enough to mark the whole group as modified.
            modifiedClasspath |= BuilderUtils.modifyEntry(classpath, path);
        }

        return modifiedClasspath;
    }
}
