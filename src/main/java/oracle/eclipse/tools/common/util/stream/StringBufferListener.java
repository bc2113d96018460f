package oracle.eclipse.tools.common.util.stream;

import java.io.IOException;
import java.io.StringWriter;

/**
 * A listener implementation that retrieves the output of a process stream
 * and makes it accessible through an accessor method.
 *
 * @see oracle.eclipse.tools.common.util.stream.StreamListener
 */
public class StringBufferListener
implements StreamListener
{
	@Override
  public void write(char ch[], int offset, int length) throws IOException
  {
		writer.write(ch, offset, length);
  }

	@Override
  public void write(String data) throws IOException
  {
		writer.write(data);
  }

	@Override
  public void cleanup() throws IOException
  {
		// Closing a StringWriter has no effect, so getOutput() still works after cleanup() and
		// later writes still succeed.
		writer.close();
  }

	/**
	 * Returns the output currently recorded.
	 * 
	 * @return String output captured
	 */
	public String getOutput()
	{
		// Returns everything written so far, so it can be called before the stream is finished.
		return writer.toString();
	}

	/**
	 * The string writer backing the capture.
	 */
	private StringWriter writer = new StringWriter();
}
