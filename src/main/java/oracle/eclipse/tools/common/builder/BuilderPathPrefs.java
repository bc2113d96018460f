package oracle.eclipse.tools.common.builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.eclipse.tools.common.util.jdt.JavaUtil;
import oracle.eclipse.tools.common.util.logging.LoggingService;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.core.ClasspathEntry;
import org.eclipse.jdt.internal.core.util.Util;

/**
 * Base implementation for persistent builder store.  This can be tied only to a scope 
 * context (just the default scope) or to a project.
 * 
 */
public abstract class BuilderPathPrefs extends BuilderNodePrefs implements IEclipsePreferences.IPreferenceChangeListener
{
    // default path where we write output files
    public static final String DEFAULT_OUTPUT_PREF = "default_output";
    public static final String DEFAULT_OUTPUT = "build";

    // default path for custom source files
    public static final String DEFAULT_SRC = "src";
    // preference for whether to use locally configured search paths or relative paths
    // as configured in the Java builder
    public static final String USE_JAVA_SRC_PATHS_PREF = "use_java_src_paths";
    public static final boolean DEFAULT_USE_JAVA_SRC_PATHS = true;

    // internal source paths file
    public static final String SOURCE_PATHS_FILE = "SourcePaths";
    // preference to indicate if the source paths have been updated (in the event that
    // the change is to one of the paths files and not the prefs themselves)
    public static final String SOURCE_PATHS_MODIFIED_PREF = "source_paths_modified";

    /**
     * Null when built from a scope context alone; the methods that assert a non-null project then
     * work only on instances built with a project.
     */
    protected IProject fProject;  // containing project (null if prefs exist only in default scope)
    // paths to retrieve source files
    protected List<IClasspathEntry> fSourcePaths = new ArrayList<IClasspathEntry>();
    /**
     * Starts true so the first getSourcePaths call reads the source paths file.
     */
    protected boolean sourcePathsModified = true;

    /**
     * Leaves fProject null, so relative paths are never resolved against a project and the Java
     * build path is never consulted.
     */
    public BuilderPathPrefs(String storageId, IScopeContext scopeContext) {
        super(storageId, scopeContext);
    }

    public BuilderPathPrefs(IProject project, String storageId) {
        super(project, storageId);
        fProject = project;
    }

    // template method implemented by subclasses to persist any data not covered in this class
    protected boolean saveSubclassData() {
        return true;
    }

    // template method for subclass to load any data not included in this class
    protected void loadSubclassData() {
    }

    /**
     * Stops at the first failure, so super.save is reached only after the source paths and the
     * subclass data were both written.
     */
    public boolean save() {
        if (!saveSourcePaths()) {
            return false;
        }
        if (!saveSubclassData()) {
            return false;
        }
        return super.save();
    }

    /**
     * Save the source paths to a file
     *  
     * @return true if successful
     */
    protected boolean saveSourcePaths() {
        // These checks run only when assertions are enabled; otherwise a null field fails inside
        // the try or earlier.
        assert fPrefsNode != null : "Prefs node cannot be null";
        assert fSourcePaths != null : "Source paths cannot be null";
        assert fProject != null : "Project cannot be null";
        IFile sourcePathFile = getSourcePathsFile();
        // Flipping the stored value rather than setting it to true makes it differ from its
        // previous value on every save.
        try {
            // save the source paths to a text file in the configuration area
            BuilderUtils.writeClasspaths(fSourcePaths, sourcePathFile, fProject);
            // toggle the modified flag so that listeners reload the source paths
            fPrefsNode.putBoolean(SOURCE_PATHS_MODIFIED_PREF, !fPrefsNode.getBoolean(SOURCE_PATHS_MODIFIED_PREF,
                                                                                     false));
            return true;
        } catch (IOException ioe) {
            LoggingService.logException(BuilderPlugin.getDefault(), ioe,
                                        BuilderPlugin.getString("error-saving-file", sourcePathFile.getFullPath()));
        } catch (CoreException ce) {
            LoggingService.logException(BuilderPlugin.getDefault(), ce,
                                        BuilderPlugin.getString("error-saving-file", sourcePathFile.getFullPath()));
        } catch (IllegalStateException ise) {
            LoggingService.logException(BuilderPlugin.getDefault(), ise,
                                        BuilderPlugin.getString("error-saving-file", sourcePathFile.getFullPath()));
        }
        // Reached after any logged IO, core or preferences-state failure.
        return false;
    }

    /**
     * Gets the file into which settings are saved and from which they are restored, if the
     * file exists.
     * 
     * @return a representation of the source paths file
     */
    public IFile getSourcePathsFile() {
        // The file name is the storage id followed by "SourcePaths", e.g. id "x" gives
        // "xSourcePaths" in the scope's location.
        assert fProject != null : "Project cannot be null";
        // prefs file in state location
        IPath sourcePathsFilePath = fScopeContext.getLocation();
        // get the location of the settings file
        sourcePathsFilePath = sourcePathsFilePath.append(fStorageId + SOURCE_PATHS_FILE);
        // getFileForLocation returns null when the location does not map into the workspace.
        return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(sourcePathsFilePath);
    }

    // template method for initializing store data after creation
    public void load() {
        // Source paths are loaded before subclass data, so subclasses can read them.
        loadSourcePaths();
        loadSubclassData();
    }

    public void trackSourcePathUpdates() {
        // Needed for preferenceChange to mark the source paths stale when another instance saves
        // them.
        fPrefsNode.addPreferenceChangeListener(this);
    }

    protected String getOutputDefault() {
        return DEFAULT_OUTPUT;
    }

    /**
     * On an IOException the previous list is kept and the flag is still cleared, so no retry
     * happens until the next change event.
     */
    private synchronized void loadSourcePaths() {
        assert fProject != null : "Project cannot be null";
        IFile sourcePathFile = getSourcePathsFile();
        try {
            fSourcePaths = BuilderUtils.readClasspaths(sourcePathFile, fProject);
        } catch (IOException ioe) {
            LoggingService.logException(BuilderPlugin.getDefault(), ioe,
                                        BuilderPlugin.getString("error-reading-file",
                                                                sourcePathFile.getFullPath()));
        }
        sourcePathsModified = false;
    }

    public abstract IPath getDefaultCustomSrcPath();

    /**
     * This will return true for paths on the classpath configured for the builder
     * in the Java builder paths, or if the paths indicated for source files are used.
     * 
     * @param resource the resource being tested
     * @return true if the resource is indicated on the paths that hold source files
     *         intended for the compiler
     */
    public boolean isOnSourcePath(IResource resource) {
        try {
            // Without a project the local source paths are used even when the preference asks for
            // the Java paths.
            if (useJavaSrcPaths() && fProject != null) {
                return isOnJavaBuildPath(resource);
            }
            IPath path = resource.getFullPath();
            // test for folder path in the event that the folder is excluded
            boolean isFolderPath = resource.getType() == IResource.FOLDER;
            List<IClasspathEntry> srcPaths = getSourcePaths();
            for (IClasspathEntry entry : srcPaths) {
                if (isOnClasspath(entry, path, isFolderPath)) {
                    return true;
                }
            }
        } catch (IllegalStateException ise) {
            // log the exception and simply return false
            LoggingService.logException(BuilderPlugin.getDefault(), ise);
        }
        // False when nothing matched or the preferences node was no longer available.
        return false;
    }

    /**
     * Returns true if the resource is on the classpath of the Java project.
     * 
     * @param resource the resource being tested
     * @return true if the resource is on the Java project's classpath
     */
    protected boolean isOnJavaBuildPath(IResource resource) {
        return getJavaProject().isOnClasspath(resource);
    }

    /**
     * Test if provided path is equal to or a descendant of the provided classpath
     * entry.  If entry matches a filter, return false.  That is, if the entry is 
     * "a/b" and the path is "a/b/c", will return true for pathToTest as "a/b" and
     * pathToTest as "a/b/c".  Resources in entries that match filters as provided in 
     * the inclusion (by default, <code>**&#47;*</code>) or exclusion (by default, an 
     * empty set) patterns will be flagged as not on the classpath
     * 
     * @param entry the Java classpath entry that is being tested
     * @param pathToTest the path that is being tested against the classpath entry
     * @param isFolder if true, pathToTest represents a folder resource
     * @return true if pathToTest is contained in entry
     */
    public static boolean isOnClasspath(IClasspathEntry entry, IPath pathToTest, boolean isFolder) {
        // The entry must be JDT's internal ClasspathEntry, as it is cast below. Example: entry
        // /p/src matches /p/src/a/B.java unless an inclusion or exclusion pattern filters it.
        IPath entryPath = entry.getPath();
        // An exact match counts even if the entry's own patterns would exclude it.
        if (entryPath.equals(pathToTest)) {
            return true;
        }
        if (entryPath.isPrefixOf(pathToTest) &&
            !Util.isExcluded(pathToTest, ((ClasspathEntry)entry).fullInclusionPatternChars(),
                             ((ClasspathEntry)entry).fullExclusionPatternChars(), isFolder)) {
            return true;
        }
        return false;
    }

    /**
     * Test if <code>pathToTest</code> is path equals to or a descendant of path.
     * 
     * @param path the path to test against
     * @param pathToTest the path that is being tested 
     * @return true if pathToTest is contained in path
     */
    public static boolean isOnPath(IPath path, IPath pathToTest) {
        // Example: /p/src contains /p/src and /p/src/a, but not /p/srcx, since matching is by
        // whole segments.
        if (path.equals(pathToTest)) {
            return true;
        }
        if (path.isPrefixOf(pathToTest)) {
            return true;
        }
        return false;
    }

    /**
     * Gets a path from an OS-independent string stored in eclipse 
     * preferences under the given key.
     */
    public IPath getPathFromPref(String prefName, String defaultValue) {
        // Example with project /p: stored "out" gives /p/out, a missing value with default "build"
        // gives /p/build, and a stored "/q/out" is kept as is.
        IPath path = null;
        String pathStr = null;
        try {
            pathStr = fPrefsNode.get(prefName, null);
        } catch (IllegalStateException ise) {
            LoggingService.logException(BuilderPlugin.getDefault(), ise);
        }
        if (pathStr == null) {
            if (fProject != null) {
                path = fProject.getFullPath().append(defaultValue);
            } else {
                path = Path.fromOSString(defaultValue);
            }
        } else {
            path = Path.fromOSString(pathStr);
            // if this is not an absolute workspace path and the preferences
            // exist at the project scope, configure based on the project
            if (!path.isAbsolute() && fProject != null) {
                path = fProject.getFullPath().append(path);
            }
        }
        return path;
    }

    /**
     * Set a preference to an OS-independent string
     * @param prefName preference key
     * @param path new value to set
     * @throws IllegalStateException if preferences have been removed
     */
    public void setPrefFromPath(String prefName, IPath path) throws IllegalStateException {
        // paths inside the project are stored relative to the project
        if (fProject != null && fProject.getFullPath().isPrefixOf(path)) {
            // Drops the project segment so the value round-trips through getPathFromPref, e.g.
            // /p/build is stored as "build".
            fPrefsNode.put(prefName, path.removeFirstSegments(1).toPortableString());
        } else {
            fPrefsNode.put(prefName, path.toPortableString());
        }
    }

    /**
     * Get a workspace folder handle from an absolute workspace path.  The folder may or may
     * not exist in the workspace.
     * 
     * @param path the absolute workspace path to use to retrieve handle
     * @return folder handle
     */
    public IContainer getContainerForPath(IPath path) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        return root.getFolder(path);
    }

    /**
     * @return the default output folder 
     */
    public IPath getDefaultOutput() {
        return getPathFromPref(DEFAULT_OUTPUT_PREF, getOutputDefault());
    }

    /**
     * Reports the configured source paths for files to be built or used by the
     * project.  Returns all Java classpath source paths if the configured builder
     * paths are configured to look at the Java classpath paths.
     * 
     * @return the source path entries in use
     * @throws IllegalStateException if the preferences service has been removed
     */
    public IClasspathEntry[] getPathsInUse() throws IllegalStateException {
        // The local source paths are read, reloading if stale, even when the Java paths end up
        // being returned.
        List<IClasspathEntry> paths = getSourcePaths();
        if (useJavaSrcPaths()) {
            paths = getJavaSourcePaths();
        }
        // A new array each call, so changing it leaves the stored list unchanged.
        return paths.toArray(new IClasspathEntry[0]);
    }

    public List<IClasspathEntry> getSourcePaths() throws IllegalStateException {
        // Reloads lazily after a change event or on first use.
        if (sourcePathsModified) {
            loadSourcePaths();
        }
        return fSourcePaths;
    }

    public List<IClasspathEntry> getJavaSourcePaths() {
        IJavaProject javaProject = getJavaProject();
        List<IClasspathEntry> javaSourcePaths = new ArrayList<IClasspathEntry>();
        try {
            for (IClasspathEntry entry : javaProject.getRawClasspath()) {
                if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                    javaSourcePaths.add(entry);
                }
            }
        } catch (CoreException ce) {
            // After a failure the list holds whatever entries were gathered so far and may be
            // empty.
            LoggingService.logException(BuilderPlugin.getDefault(), ce,
                                        BuilderPlugin.getResourceString("error-retrieving-java-classpath"));
        }
        return javaSourcePaths;
    }

    /**
     * 
     * @return true unless local src paths (indicated by the file 
     *         <settings-root>/SourcePaths) are used
     */
    public boolean useJavaSrcPaths() throws IllegalStateException {
        // True when the key was never set.
        return fPrefsNode.getBoolean(USE_JAVA_SRC_PATHS_PREF, DEFAULT_USE_JAVA_SRC_PATHS);
    }

    public IProject getProject() {
        return fProject;
    }

    public IJavaProject getJavaProject() {
        return JavaUtil.getJavaProject(fProject);
    }

    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
        // Other preference keys are ignored; only the toggle written by saveSourcePaths triggers a
        // reload.
        if (event.getKey().equals(SOURCE_PATHS_MODIFIED_PREF)) {
            sourcePathsModified = true;
        }
    }
}
