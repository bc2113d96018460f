package oracle.eclipse.tools.common.util.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import oracle.eclipse.tools.common.util.system.AbstractServiceRunnable;

/**
 * A stream capture service for capturing and scanning streams opened
 * from an associated process. 
 */
public class StreamCaptureService 
extends AbstractServiceRunnable
{
  /**
   * Default read/write buffer size for stream reading. Used 
   * if a subclass does not elect to override the default.
   */
  public static final int DEFAULT_BUFFER_SIZE = 512; 

  /**
   * StreamCaptureService constructor. Pass in a name for the stream reader, the
   * InputStream associated with the process.
   */
	public StreamCaptureService( String name, InputStream input )
	{
		this( name, input, null );
	}

  /**
   * StreamCaptureService constructor. Pass in a name for the stream reader, the
   * InputStream associated with the process, and a listener.
   */
	public StreamCaptureService( String name, InputStream input, StreamListener listener )
	{
		super( name );
		this.input = input;
		if ( listener == null ) {
			// The listener is never null after construction, so runLocal() can write without
			// checking.
			listener = new NullListener();
		}
		this.listener = listener;	
	}
	
	/**
	 * Returns the inner-listener. The listener processes the stream data as
	 * it is read.
	 */
	public StreamListener getListener()
	{
	  return listener;
	}
	
	/**
	 * Reads the stream as UTF-8 and passes the data to the listener.
	 */
	@Override
  protected void runLocal()
  {
	  final int size = getBufferSize();
	  BufferedReader reader = null;
	  
	  try {
	    reader = new BufferedReader( new InputStreamReader( input, StandardCharsets.UTF_8 ) );
	    char[] buf = new char[ size ];
	    int cnt = -2;
	    
      // The loop ends only at end of stream (-1). The same buffer is reused for every read, so a
      // listener must copy any data it keeps before write() returns.
      while( ( cnt = reader.read( buf, 0, size ) ) > -1 ) {
        // The listener has thrown an exception processing the stream data;
        // keep draining the stream without passing data on.
      	if ( listenerFailed == true ) {
      		continue;
      	}
      	
        // Only cnt characters are valid; the tail of buf may still hold data from an earlier read.
        write( buf, 0, cnt );
      }
	  }
	  catch ( IOException ioe ) {
	    addException( new RuntimeException( "exception encountered reading stream( " + getName() + " )"
	    		+ ", exception( " + ioe.getMessage() + " )", ioe ) );
	  }
	  finally {
	  	try {
	  	  // Listener cleanup runs before the reader is closed, even if the listener or the read
	  	  // failed. Closing the reader also closes the input stream.
	  	  cleanup();
	  	}
	  	catch ( IOException e ) {
	  		addException( new RuntimeException( "failed to cleanup listener( " + listener + " )"
	  				+ ", exception( " + e.getMessage() + " )", e ) );
	  	}
	  	
	    if ( reader != null ) {
	      try {
	        reader.close();
	      }
	      catch( IOException e ) {
		      addException( new RuntimeException( "failed to close stream reader( " + getName() + " )"
		      		+ ", exception( " + e.getMessage() + " )", e ) );	        
	      }
	    }
	    // The outcome is set only if no exception was recorded while reading, cleaning up or
	    // closing.
	    if ( getExceptionCount() == 0 ) {
	      setOutcome();
	    }
    }
  }
	
	private void write( char[] buf, int offset, int len )
  {
    // After the first listener failure, all further data is dropped, so only one exception is
    // recorded for it.
    if ( listenerFailed ) return;
    
    try {
    	listener.write( buf, offset, len );
    }
    catch ( Exception e ) {
    	listenerFailed = true;
    	addException( new RuntimeException( "exception encountered writing to listener( " + listener + " )"
    			+ ", in stream service( " + getName() + " )"
    			+ ", exception( " + e.getMessage() + " )", e ) );
    }
  }	
	
	public void cleanup()
	throws IOException
	{
	  if ( listener != null ) {
	    listener.cleanup();
	  }
	}	

	/**
	 * Returns the read/write buffer size for stream reading.
	 * Subclasses can override.
	 */
	protected int getBufferSize()
	{
	  // Must be positive. With a size of 0, read returns 0 without consuming anything, and the
	  // loop never ends.
	  return DEFAULT_BUFFER_SIZE;
	}
	
	/**
	 * A listener that discards all data, used when no
	 * listener is given.
	 *
	 * @see StreamCaptureService
	 * @see StreamListener
	 */
	public static class NullListener
  implements StreamListener
	{
		public void write( char ch[], int offset, int length ) {}
		public void write( String data ) {}
		public void cleanup() {}
	}

	/**
	 * The stream being monitored for input.
	 */
	private final InputStream input;

	/**
	 * A listener to interact with as the stream is read.
	 */
	private final StreamListener listener;
	
	private boolean listenerFailed = false;
}
