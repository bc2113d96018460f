package oracle.eclipse.tools.common.builder;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.ValidateEditUtil;

import org.eclipse.core.internal.resources.WorkManager;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * Needed for WorkManager and Workspace, which are internal resources classes. They are used only
 * to check whether this thread already holds the workspace lock.
 */
@SuppressWarnings("restriction")
public final class BuilderUtils
{
    private static final String CLASSPATH_ENTRY = "CLASSPATH_ENTRY"; // NOT
                                                                     // LOCALIZABLE
    private static final String INCLUDES_PATTERN = "INCLUDES_PATTERN"; // NOT
                                                                       // LOCALIZABLE
    private static final String EXCLUDES_PATTERN = "EXCLUDES_PATTERN"; // NOT
                                                                       // LOCALIZABLE
    private static final String OUTPUT_DIR = "OUPUT_DIR"; // NOT LOCALIZABLE

    /**
     * Returns the location of the project's preference scope.
     */
    public static IPath getStateFolder( final IProject project )
    {
        return new ProjectScope( project ).getLocation();
    }

    /**
     * Modify the list of classpath entries by removing the old entry and
     * possibly replacing it with the new entry. If the new path already exists
     * in the classpath, the old entry is removed and no new entry is added.
     * 
     * @param classpath - list of classpath entries (output parameter)
     * @param pathInfo - new path, old path, kind of entry and its options
     * @return whether the classpath changed
     */
    public static boolean modifyEntry(
        final List< IClasspathEntry > classpath,
        final BuildPathInfo pathInfo )
    {
        boolean modified = false;
        final ListIterator< IClasspathEntry > iterator = classpath.listIterator();
        boolean newPathAlreadyExists = false;

        // if old and new paths are equal (devices compared in upper case) don't remove anything
        if ( pathInfo._oldPath != null
             && changeDeviceToUpperCase( pathInfo._oldPath ).equals( changeDeviceToUpperCase( pathInfo._newPath ) ) )
        {
            // Equal old and new paths mean the entry is kept. Clearing the old path stops the loop
            // from removing what it would then re-add.
            pathInfo._oldPath = null;
        }

        // change to upper case to deal with the fact that Windows
        // is case insensitive on the device letter
        pathInfo._newPath = changeDeviceToUpperCase( pathInfo._newPath );
        // These assignments write back into pathInfo, so the caller's object comes out with
        // upper-case devices and possibly a null old path.
        pathInfo._oldPath = changeDeviceToUpperCase( pathInfo._oldPath );

        while ( iterator.hasNext() )
        {
            final IClasspathEntry entry = iterator.next();
            final IPath entryPath = changeDeviceToUpperCase( entry.getPath() );
            // Only entries of the same kind are compared, so a library and a source folder with
            // one path are distinct.
            if ( entry.getEntryKind() == pathInfo._kind)
            {
                // check if the new path is already referenced
                if ( pathInfo._newPath != null && entryPath.equals( pathInfo._newPath ) )
                {
                    newPathAlreadyExists = true;
                }

                // check if old path is there and if so remove it
                if ( pathInfo._oldPath != null && entryPath.equals( pathInfo._oldPath ) )
                {
                    // Removal goes through the iterator so the loop can continue. Every matching
                    // old entry is removed, not just the first.
                    iterator.remove();
                    modified = true;
                }
            }
        }

        // add new path if it doesn't already exist
        if( pathInfo._newPath != null && !newPathAlreadyExists )
	    {
            IClasspathEntry newEntry = null;
		    if ( pathInfo._kind == IClasspathEntry.CPE_LIBRARY )
            {
                newEntry = JavaCore.newLibraryEntry
			        (
				        pathInfo._newPath,
				        null,  //source path
				        null, //source root
				        pathInfo._exported
			        );
            }
            else if ( pathInfo._kind == IClasspathEntry.CPE_SOURCE )
            {
                // Source entries get no inclusion or exclusion patterns. A null output path means
                // the project's default output folder.
                newEntry = JavaCore.newSourceEntry
			        (
				        pathInfo._newPath,
				        new IPath[0],  //exclusion pattern
                          pathInfo._outputPath );  //specific output
            }
		    else if ( pathInfo._kind == IClasspathEntry.CPE_CONTAINER )
            {
                newEntry = JavaCore.newContainerEntry
			        (
				        pathInfo._newPath,
				        pathInfo._exported
			        );
            }
		    classpath.add( newEntry );
		    modified = true;
	    }
        // True when an old entry was removed or a new one added. A new path that is already
        // present, with no old match, leaves the list unchanged and returns false.
        return modified;
    }

    /**
     * An object containing an old classpath path to remove and a new path to
     * add along with the kind of classpath entry to do this for (a lib, a
     * source folder or a container).
     */
    public static class BuildPathInfo
    {
        /**
         * Defaults are not exported and no specific output folder.
         */
        public BuildPathInfo( final IPath newPath, final IPath oldPath,
                              final int kind )
        {
            this( newPath, oldPath, kind, false );
        }

        public BuildPathInfo( final IPath newPath, final IPath oldPath,
                              final int kind, final boolean exported )
        {
            this( newPath, oldPath, kind, null, exported );
        }

        public BuildPathInfo( final IPath newPath, final IPath oldPath,
                              final int kind, final IPath outputPath )
        {
            this( newPath, oldPath, kind, outputPath, false );
        }

        private BuildPathInfo( final IPath newPath, final IPath oldPath,
                               final int kind, final IPath outputPath,
                               final boolean exported )
        {
            _newPath = newPath;
            _oldPath = oldPath;
            _kind = kind;
            _exported = exported;
            _outputPath = outputPath;
        }

        /**
         * Not final because modifyEntry rewrites both paths in place.
         */
        IPath _newPath;
        IPath _oldPath;
        final IPath _outputPath;
        final boolean _exported;
        final int _kind;
    }

    /**
     * if the given path has a device, return a new path in which device has
     * been changed to upper case
     * 
     * @param path
     * @return possibly a path with an upper case device
     */
    private static IPath changeDeviceToUpperCase( final IPath path )
    {
        if ( path != null && path.getDevice() != null )
        {
            // Only the device changes, e.g. c:/lib/a.jar becomes C:/lib/a.jar. Paths without a
            // device come back as given.
            return path.setDevice(path.getDevice().toUpperCase());
        }
        return path;
    }

    /**
     * Write the paths of the classPaths to the given file.
     * 
     * @param classpaths
     * @param file
     * @param project
     * @throws CoreException
     * @throws IOException
     */
    public static void writeClasspaths(
        final List< IClasspathEntry > classpaths,
        final IFile file, final IProject project )
        throws IOException, CoreException
    {
    	// Creates the file empty, or passes a read-only file through validateEdit, then overwrites
    	// it through java.io at its raw location. That leaves the workspace resource out of sync,
    	// which readClasspaths handles with refreshLocal.
    	IWorkspaceRunnable runnable = new IWorkspaceRunnable()
    	{
			public void run(IProgressMonitor monitor) throws CoreException 
			{
				if ( !file.exists() )
                {
                    createParents( file.getParent() );
                    file.create( new ByteArrayInputStream( new byte[] {} ), true,
                                 null );
                }
                else if ( file.isReadOnly() )
                {
                    // A refusal from validateEdit aborts with that status and nothing is written.
                    IStatus status = ValidateEditUtil.validateEdit(new IFile[] { file });
                    if ( !status.isOK() )
                    {
                        throw new CoreException( status );
                    }
                }

                try ( Writer writer = new OutputStreamWriter
                                              (
                                                  new FileOutputStream( file.getRawLocation().toFile() ),
                                                  StandardCharsets.UTF_8 /* writer charset*/
                                              ) )
                {
                    // One key=value line each: CLASSPATH_ENTRYn, then INCLUDES_PATTERNnm,
                    // EXCLUDES_PATTERNnm and OUPUT_DIRn for the same entry n. E.g. entry 0 at
                    // /proj/src writes CLASSPATH_ENTRY0=src.
                    int entryIndex = 0;
                    for ( final IClasspathEntry entry : classpaths )
                    {
                        // write out classpath entry
                        writePath( writer, entry.getPath(), CLASSPATH_ENTRY + entryIndex + "=", project ); //$NON-NLS-1$
                        // write out all inclusion paths for this classpath entry
                        int includeIndex = 0;
                        IPath[] inclusionPatterns = entry.getInclusionPatterns();
                        for ( final IPath path : inclusionPatterns )
                        {
                            writePath( writer, path, INCLUDES_PATTERN + entryIndex + ( includeIndex++ ) + "=", project ); //$NON-NLS-1$
                        }
                        // write out all exclusion paths for this classpath entry
                        // note that we reuse includeIndex count, which is okay because they are
                        // distinguished by the key
                        includeIndex = 0;
                        IPath[] exclusionPatterns = entry.getExclusionPatterns();
                        for ( final IPath path : exclusionPatterns )
                        {
                            writePath( writer, path, EXCLUDES_PATTERN + entryIndex + ( includeIndex++ ) + "=", project ); //$NON-NLS-1$
                        }

                        // write out output dir
                        if ( entry.getOutputLocation() != null )
                        {
                            writePath( writer, entry.getOutputLocation(), OUTPUT_DIR + entryIndex + "=", project ); //$NON-NLS-1$
                        }
                        entryIndex++;
                    }
                    writer.flush();
                }
                catch ( final IOException ioe )
                {
                    // I/O errors are rethrown as CoreException, the only checked exception the
                    // runnable may throw.
                    throw new CoreException
			    			(
			    					new Status
			    							(
			    									IStatus.ERROR,
			    									"oracle.eclipse.tools.common.builder",
			    									0,
			    									ioe.getLocalizedMessage(),
			    									ioe
			    							)
			    			);
				}
			}
    	};

        try
        {
		    // Lock the resource being modified
		    IWorkspace ws = project.getWorkspace();
		    IResourceRuleFactory ruleFactory = ws.getRuleFactory();
		    final WorkManager wm = ((Workspace) ws).getWorkManager();
		    // If this thread already holds the workspace lock, the runnable runs inline instead of
		    // through ws.run with a scheduling rule.
		    if (wm.isLockAlreadyAcquired())
		    {
			    runnable.run(null);
		    } 
		    else 
		    {
			    // The rule covers creating the file and its missing folders in its project, and
			    // modifying the file itself.
			    final ISchedulingRule lockScheduleRule =
				   MultiRule.combine(ruleFactory.modifyRule(file.getProject()),
						   ruleFactory.modifyRule(file));
			    ws.run(runnable, lockScheduleRule, 0, null);
		    }
        }
        catch (final OperationCanceledException e)
        {
    		// Cancellation reaches callers as an error status, not as OperationCanceledException.
    		throw new CoreException
		    			(
		    					new Status
		    							(
		    									IStatus.ERROR,
		    									"oracle.eclipse.tools.common.builder",
		    									0,
		    									e.getLocalizedMessage(),
		    									e
		    							)
		    			);
        }
    }

    /**
     * Only folders can be created here. A missing container that is not a folder, such as a
     * project, ends in a CoreException.
     */
    private static void createParents( final IContainer parent ) throws CoreException
    {
        if ( !parent.exists() )
        {
            if ( parent instanceof IFolder )
            {
                createParents( parent.getParent() );
                ( (IFolder) parent ).create( true, true, null );
            }
            else
            {
                throw new CoreException
			    			(
			    					new Status
			    							(
			    									IStatus.ERROR,
			    									"oracle.eclipse.tools.common.builder",
			    									0,
			    									BuilderPlugin.getResourceString("not-a-folder"),
			    									null
			    							)
			    			);
            }
        }
    }

    /**
     * Paths inside the project are written relative to it: with project /proj, /proj/src/a becomes
     * src/a. Other paths keep their full portable form.
     */
    private static void writePath( final Writer writer, final IPath path,
                                   final String prefix, final IProject project )
        throws IOException
    {
        writer.write( prefix );
        if ( project.getFullPath().isPrefixOf( path ) )
        {
            writer.write( path.removeFirstSegments( 1 ).toPortableString() );
        }
        else
        {
            writer.write( path.toPortableString() );
        }

        // A newline ends each record, because readClasspaths reads line by line.
        writer.write( "\n" );
    }

    /**
     * Reads the paths in the given file and return a list of classpaths
     * 
     * @param file
     * @param project
     * @return a list of classpaths read from file
     * @throws IOException
     */
    public static List< IClasspathEntry > readClasspaths( final IFile file,
                                                          final IProject project )
        throws IOException
    {
        // A missing file yields an empty list and leaves existing markers in place.
        final List< IClasspathEntry > classpaths = new ArrayList< IClasspathEntry >();
        if(!file.exists())
            return classpaths;
        LineNumberReader reader = null;
        
        // clean-up first, so we can repopulate
        try
        {
            // Markers from the previous read are cleared first, so each call leaves markers only
            // for the lines it rejects. A failure here is ignored.
            file.deleteMarkers( "oracle.eclipse.tools.common.builder.problem",
                                true, IResource.DEPTH_ZERO );
        }
        catch ( final CoreException ce ) {} // nothing to do
        
        try
        {
            try 
            {   //make sure file is in sync with file system
                // The file is written outside the workspace API, so it is refreshed before
                // getContents to avoid an out-of-sync failure.
                file.refreshLocal( IResource.DEPTH_ZERO, null );
                // read the content of the file as UTF-8
                reader = new LineNumberReader( new InputStreamReader( file.getContents(), StandardCharsets.UTF_8 ) );
			} 
            catch (final CoreException ce) 
            {
                LoggingService.logException(BuilderPlugin.getDefault(), ce);
				// Read failures are logged and yield an empty list rather than an exception.
				return classpaths;
			}

			String classpath = null;
			final List< String > includes = new ArrayList< String >();
			final List< String > excludes = new ArrayList< String >();
			String outputDirPath = null;
			String line;
			// Lines are grouped by position. Each CLASSPATH_ENTRY line closes the entry collected
			// so far and starts a new one, and the numbers in the keys are never parsed.
			while ( ( line = reader.readLine() ) != null )
			{
			    if ( line.startsWith( CLASSPATH_ENTRY ) )
			    {
				createIClasspathEntry( classpaths, classpath, includes,
						       excludes, outputDirPath, project );
				classpath = null;
				includes.clear();
				excludes.clear();
				outputDirPath = null;
				// The value is everything after the first '='. With no '=' the whole line is used.
				classpath = line.substring( line.indexOf( '=' ) + 1 );
			    }
			    else if ( line.startsWith( INCLUDES_PATTERN ) )
			    {
				// Pattern lines before the first CLASSPATH_ENTRY are dropped, because
				// createIClasspathEntry then sees a null path.
				includes.add( line.substring( line.indexOf( '=' ) + 1 ) );
			    }
			    else if ( line.startsWith( EXCLUDES_PATTERN ) )
			    {
				excludes.add( line.substring( line.indexOf( '=' ) + 1 ) );
			    }
			    else if ( line.startsWith( OUTPUT_DIR ) )
			    {
				outputDirPath = line.substring( line.indexOf( '=' ) + 1 );
			    }
			    else
			    {
				//problem marker
				try
				{
				    // Any other line, blank ones included, gets a warning marker and is otherwise
				    // skipped.
				    final IMarker marker = file.createMarker( "oracle.eclipse.tools.common.builder.problem" );
				    marker.setAttribute( IMarker.SEVERITY,
							 IMarker.SEVERITY_WARNING );
				    marker.setAttribute( IMarker.MESSAGE,
							 BuilderPlugin.getString("invalid-entry-in-src-paths-file",
									 line, file.getFullPath()));
				}
				catch ( final CoreException ce )
				{
				    //nothing to do
				}
			    }
			}
			// Flushes the last entry, which no following CLASSPATH_ENTRY line closes.
			createIClasspathEntry( classpaths, classpath, includes, excludes,
					       outputDirPath, project );
			return classpaths;
        }
        finally
        {
			if ( reader != null)
			    reader.close();
        }
    }

    /**
     * Every entry read back becomes a source entry, whatever kind was written. A null path means
     * nothing has been collected yet, so nothing is added.
     */
    private static void createIClasspathEntry(
	    final List< IClasspathEntry > classpaths, final String classpath,
	    final List< String > includesPatterns,
	    final List< String > excludesPatterns, final String outputDir,
	    final IProject project )
    {
	if ( classpath == null )
	    return;
	IPath outputPath = null;
	if ( outputDir != null )
	    outputPath = parsePath(outputDir, project);
	classpaths.add( JavaCore.newSourceEntry( parsePath(classpath, project), getPaths( includesPatterns ),
						 getPaths( excludesPatterns ),
						 outputPath ) );
    }

    /**
     * Relative paths resolve against the project, so src becomes /proj/src. Absolute paths are
     * kept as they are.
     */
    private static IPath parsePath( final String pathStr, final IProject project )
    {
	IPath path = Path.fromOSString(pathStr);
	if (!path.isAbsolute()) {
	    path = project.getFullPath().append(path);
	}
	return path;
    }

    /**
     * Patterns are taken as written, without the project prefix that parsePath adds.
     */
    private static IPath[] getPaths( final List< String > pathStrs )
    {
	final IPath[] paths = new IPath[pathStrs.size()];
	for ( int i = 0; i < pathStrs.size(); i++ )
	{
	    paths[i] = Path.fromOSString(pathStrs.get(i));
	}
	return paths;
    }

	/**
	 * A null project gives false, and builder names must match exactly.
	 */
	public static boolean hasBuilder(IProject project, String builderId) throws CoreException
	{
		if (project == null)
		{
			return false;
		}
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		for (ICommand command : commands)
		{
			if (command.getBuilderName().equals(builderId))
				return true;
		}
		return false;
	}

	/**
	 * Take the given buildCommand, and add it to the project if it does not
	 * already exist. If one of the postBuilder / preBuilder is specified, then
	 * the builder will be inserted after / before this builder.
	 * <p>
	 * If the builder is currently in the build spec then the builder will not
	 * be moved and false is returned.
	 * 
	 * 
	 * @param project
	 * @param builderToAdd
	 * @param postBuilder
	 * @param preBuilder
	 * @return true if new builderToAdd was successfully added to the build list.
	 * @throws CoreException
	 */
	public static boolean augmentBuildSpec(IProject project,
			String builderToAdd, String postBuilder, String preBuilder) throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		boolean hasPostBuilder = false;
                boolean hasPreBuilder = false;
                boolean addedBuilder = false;
		for (ICommand command : commands)
		{
			//If the builder already exists, then return, as we don't want
			//to put it after the post builder.
			if (command.getBuilderName().equals(builderToAdd))
				return false;
			// If both anchors appear, the later one in the spec decides, since each flag clears
			// the other.
			if (postBuilder != null && command.getBuilderName().equals(postBuilder))
                        {
        			hasPostBuilder = true;
        			hasPreBuilder = false;
                        }
                        else if (preBuilder != null && command.getBuilderName().equals(preBuilder))
                        {
                            hasPreBuilder = true;
                            hasPostBuilder = false;
                        }
                }
		ICommand builderCmd = desc.newCommand();
		builderCmd.setBuilderName(builderToAdd);

		// Exactly one slot is added. With postBuilder the new command goes just before that
		// builder, with preBuilder just after it. E.g. [A, B] with postBuilder B, or with
		// preBuilder A, gives [A, new, B].
		ICommand[] newCommands = new ICommand[commands.length + 1];
		if (hasPostBuilder || hasPreBuilder)
		{
			int index = 0;
			for (ICommand command : commands)
			{
				if (hasPostBuilder)
				{
					if (command.getBuilderName().equals(postBuilder))
					{
						newCommands[index++] = builderCmd;
						addedBuilder = true;
					}
					newCommands[index++] = command;
				}
				else
				{
					newCommands[index++] = command;
					if (command.getBuilderName().equals(preBuilder))
					{
						newCommands[index++]=builderCmd;
						addedBuilder = true;
					}
				}
			}
		}
		else
		{
			// add builder to the beginning of the spec
			System.arraycopy(commands, 0, newCommands, 1, commands.length);
			newCommands[0] = builderCmd;
			addedBuilder = true;
		}
		desc.setBuildSpec(newCommands);
		project.setDescription(desc, null);
                return addedBuilder;
	}

	public static void removeFromBuildSpec(IProject project, String builderId)
			throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		boolean hasBuilder = false;

		for (ICommand command : commands)
			if (command.getBuilderName().equals(builderId))
			{
				hasBuilder = true;
				break;
			}
		// The description is saved only when the builder was present, so an absent id leaves the
		// project untouched.
		if (hasBuilder)
		{
			ICommand[] newCommands = new ICommand[commands.length - 1];
			int index = 0;
			for (ICommand command : commands)
				if (!command.getBuilderName().equals(builderId))
					newCommands[index++] = command;
			desc.setBuildSpec(newCommands);
			project.setDescription(desc, null);
		}

	}

	/**
	 * Method to replace one builder with another, and making sure the new builder is at the same
	 * location as the old.
	 * @param project - the project to be modified
	 * @param oldBuilderId - the id of the builder to be replaced
	 * @param newBuilderId - the id of the builder that is to replace
	 * @throws CoreException
	 */
	public static void replaceBuilder
	(
		final IProject project,
		final String oldBuilderId,
		final String newBuilderId 
	) throws CoreException
	{
		IProjectDescription pdesc = project.getDescription();
		ICommand[] oldBuildSpec = pdesc.getBuildSpec();
		List< ICommand > newBuildSpec = new ArrayList< ICommand >();
		// This is the index in the old spec, and the new builder is inserted there in the filtered
		// list. E.g. [A, old, C] filters to [A, C], then becomes [A, new, C].
		int oldBuilderIndex = -1;
		boolean hasNewBuilder = false;
		for ( int i = 0; i < oldBuildSpec.length; i++ )
		{
			ICommand command = oldBuildSpec[i];
			if ( command.getBuilderName().equals( oldBuilderId ) )
			{
				oldBuilderIndex = i;
			}
			else
			{
				if ( command.getBuilderName().equals( newBuilderId ) )
				{
					hasNewBuilder = true;
				}
				newBuildSpec.add( command );
			}
		}
		// Nothing changes if the old builder is absent, even when the new one is missing too. If
		// the new builder already exists, the old one is simply dropped.
		if ( oldBuilderIndex >= 0 )
		{
			if ( !hasNewBuilder )
			{
				ICommand builderCmd = pdesc.newCommand();
				builderCmd.setBuilderName( newBuilderId );
				newBuildSpec.add( oldBuilderIndex, builderCmd );
			}
			pdesc.setBuildSpec(newBuildSpec.toArray( new ICommand[newBuildSpec.size()]));
			project.setDescription( pdesc, null );
		}
	}

}
