/*
 * Finds service providers the way META-INF/services files list them: every file of that name for
 * the interface on the class loader is read, and each listed class is loaded, checked to implement
 * the interface and created through its no-argument constructor. Failures go to an error handler
 * and the search goes on, so the result holds whatever instances could be made, in file and line
 * order. The one-argument form uses this class's own loader and a handler that prints stack
 * traces.
 */
package oracle.eclipse.tools.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

public final class ServiceProviderUtil {
    
    public interface IErrorHandler {
		
		void handleError( Throwable t );
		
	}
    
    public static final class DefaultErrorHandler implements IErrorHandler {
    	
    	public void handleError( final Throwable t ) {
    		t.printStackTrace();
    	}
    	
    }

    private ServiceProviderUtil() {
        // This constructor is only present to reduce the visibility of the default constructor.
    }
    
    public static <T> Collection<T> getServiceProviders( final Class<T> interfaze )
    {
    	final ClassLoader cl = ServiceProviderUtil.class.getClassLoader();
    	final IErrorHandler errorHandler = new DefaultErrorHandler();
    	
    	return getServiceProviders( interfaze, cl, errorHandler );
    }
    
    public static <T> Collection<T> getServiceProviders( final Class<T> interfaze, final ClassLoader cl, final IErrorHandler errorHandler )
    {
    	final Collection<T> result = new ArrayList<T>();
        final String path = "META-INF/services/" + interfaze.getName();
        final Enumeration<URL> serviceFiles;
        
        try
        {
            // If listing the files fails, the handler sees the error and an empty collection comes
            // back.
            serviceFiles = cl.getResources( path );
        }
        catch( final IOException e )
        {
        	errorHandler.handleError( e );
        	return result;
        }
        
        while( serviceFiles.hasMoreElements() )
        {
            final URL url = serviceFiles.nextElement();
            
            try
            {
                try( final BufferedReader in = new BufferedReader( new InputStreamReader( url.openStream(), StandardCharsets.UTF_8 ) ) )
                {
                    String line = in.readLine();
                    
                    while( line != null )
                    {
                        // Text from '#' on is a comment, and lines left blank after trimming are
                        // skipped.
                        final int iComment = line.indexOf( '#' );
                        
                        if( iComment >= 0 )
                        {
                            line = line.substring( 0, iComment );
                        }
                        
                        final String clname = line.trim();
                        
                        if( clname.length() > 0 )
                        {
                            try
                            {
                            	// asSubclass throws ClassCastException for a class that does not
                            	// implement the interface; a class listed twice yields two
                            	// separate instances.
                            	final Class<? extends T> providerClass = cl.loadClass( clname ).asSubclass( interfaze );
                                // Only the four caught exceptions reach the handler; anything else
                                // thrown while loading or constructing, such as a runtime
                                // exception from a constructor, leaves this method.
                                result.add( providerClass.newInstance() );
                            }
                            catch ( final ClassNotFoundException t )
                            {
                            	errorHandler.handleError( t );
                            }
                            catch ( final IllegalAccessException t )
                            {
                            	errorHandler.handleError( t );
                            }
                            catch ( final InstantiationException t )
                            {
                            	errorHandler.handleError( t );
                            }
                            catch ( final ClassCastException t )
                            {
                            	errorHandler.handleError( t );
                            }
                        }
                        
                        line = in.readLine();
                    }
                }
            }
            catch( final IOException e )
            {
            	// A read failure abandons the rest of that one file but keeps instances already
            	// made from it and moves on to the next file.
            	errorHandler.handleError( e );
            }
        }
        
        return result;
    }
}
