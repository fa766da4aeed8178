package ru.belmelia.belmelia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/**
	 * Reads the stream to its end and closes it, returning the bytes as UTF-8 text.
	 */
	public static String convertToString(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int count;
		try {
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
		} finally {
			input.close();
		}
		return output.toString("UTF-8");
	}
}
