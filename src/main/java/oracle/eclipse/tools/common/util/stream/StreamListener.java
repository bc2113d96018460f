package oracle.eclipse.tools.common.util.stream;

import java.io.IOException;

/**
 * Implementing classes should provide processing implementations for
 * data written to a stream. Processing may take any form. For instance,
 * search for a particular output string, copy the data as it is being 
 * streamed, etc.
 *
 * Implementing classes must provide for internal exception handling. Any
 * exceptions that are passed back to the StreamCaptureService interface 
 * will stop further writes to the listener.
 *
 * @see oracle.eclipse.tools.common.util.stream.StreamCaptureService
 */
public interface StreamListener
{
	/**
	 * Called for each write that occurs for a read stream. This method 
	 * will be called as data is available through the InputStream, but 
	 * no more than a buffer-size.
	 */
	public void write( char ch[], int offset, int length ) throws IOException;
	
	/**
	 * Called to write a string of stream data.
	 */
	public void write( String data ) throws IOException;
	
	/**
	 * Called after an entire stream has been read. This is a chance
	 * to cleanup resources, flush, etc.
	 */
	public void cleanup() throws IOException;
}
