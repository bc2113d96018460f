/*
 * Stand-in for the J2EE tools (org.eclipse.jst.*): only the members the plug-in calls; the data
 * model runs on the served wst.common.frameworks.
 */
package org.eclipse.jst.j2ee.application.internal.operations;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jst.common.internal.modulecore.util.ArchiveManifestImpl;
import org.eclipse.wst.common.componentcore.internal.resources.ComponentSettings;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelOperation;
import org.eclipse.wst.common.frameworks.datamodel.AbstractDataModelProvider;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelOperation;

/**
 * Writes the Class-Path of a project's MANIFEST.MF: with MERGE, the listed entries are added to
 * those there; without it, they replace them. A missing manifest is created.
 */
public class UpdateManifestDataModelProvider extends AbstractDataModelProvider
{
    public static final String PROJECT_NAME = "UpdateManifestDataModel.PROJECT_NAME";
    public static final String MERGE = "UpdateManifestDataModel.MERGE";
    public static final String MANIFEST_FILE = "UpdateManifestDataModel.MANIFEST_FILE";
    public static final String CLASSPATH_LIST = "UpdateManifestDataModel.CLASSPATH_LIST";

    @Override
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public Set getPropertyNames()
    {
        final Set names = super.getPropertyNames();
        names.add( PROJECT_NAME );
        names.add( MERGE );
        names.add( MANIFEST_FILE );
        names.add( CLASSPATH_LIST );
        return names;
    }

    @Override
    public Object getDefaultProperty( final String name )
    {
        if( MERGE.equals( name ) )
        {
            return Boolean.TRUE;
        }
        return super.getDefaultProperty( name );
    }

    @Override
    public IDataModelOperation getDefaultOperation()
    {
        return new AbstractDataModelOperation( this.model )
        {
            @Override
            public IStatus execute( final IProgressMonitor monitor, final IAdaptable info ) throws ExecutionException
            {
                final IFile file = (IFile) this.model.getProperty( MANIFEST_FILE );
                try
                {
                    final Manifest manifest = new Manifest();
                    if( file.exists() )
                    {
                        try( InputStream in = file.getContents( true ) )
                        {
                            manifest.read( in );
                        }
                    }
                    final Attributes main = manifest.getMainAttributes();
                    main.putIfAbsent( Attributes.Name.MANIFEST_VERSION, "1.0" );
                    final Set<String> cp = new LinkedHashSet<String>();
                    if( this.model.getBooleanProperty( MERGE ) )
                    {
                        cp.addAll( java.util.Arrays.asList( new ArchiveManifestImpl( manifest ).getClassPathTokenized() ) );
                    }
                    for( final Object entry : (List<?>) this.model.getProperty( CLASSPATH_LIST ) )
                    {
                        cp.add( entry.toString() );
                    }
                    if( cp.isEmpty() )
                    {
                        main.remove( Attributes.Name.CLASS_PATH );
                    }
                    else
                    {
                        main.put( Attributes.Name.CLASS_PATH, String.join( " ", cp ) );
                    }
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    manifest.write( out );
                    ComponentSettings.write( file, out.toByteArray() );
                    return OK_STATUS;
                }
                catch( final CoreException | IOException e )
                {
                    throw new ExecutionException( e.getMessage(), e );
                }
            }
        };
    }
}
