package oracle.eclipse.tools.common.util;

import java.io.IOException;
import java.io.InputStream;

// Utility class to make a String look like a stream 

public class StringInputStream extends InputStream {

	private int _size;

	private int _index;

	private String _buf;

	public StringInputStream(String buffer) {
		super();
		_size = buffer.length();
		_index = 0;
		_buf = buffer;
	}

	/**
	 * Returns each char of the string in order, then -1 at the end.
	 */
	@Override
	public int read() throws IOException {
		if (_index < _size)
			return (int) _buf.charAt(_index++);
		else
			return -1;
	}
}
