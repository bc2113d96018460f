package oracle.eclipse.tools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

// Utility class to make a String look like a stream 

public class StringInputStream extends InputStream {

	private int _size;

	private int _index;

	private byte[] _buf;

	public StringInputStream(String buffer) {
		super();
		_buf = buffer.getBytes(StandardCharsets.UTF_8);
		_size = _buf.length;
		_index = 0;
	}

	/**
	 * Returns each byte of the string's UTF-8 form in order (0 to 255), then -1 at the end.
	 */
	@Override
	public int read() throws IOException {
		if (_index < _size)
			return _buf[_index++] & 0xFF;
		else
			return -1;
	}
}
