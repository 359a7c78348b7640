/*
 * Reads a whole response stream into a UTF-8 string through one shared instance.
 */
package com.calravik.retail.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringResponseParser implements ResponseParser {

	public static final ResponseParser<String> INSTANCE = new StringResponseParser();

	@Override
	public Object parse(InputStream is) throws IOException {
		if (is != null) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];

			int count;
			try {
				// Reads 1 KB chunks until read returns -1, decoding only at the end so multibyte
				// characters are never split.
				while ((count = is.read(data)) >= 0) {
					buffer.write(data, 0, count);
				}

				String body = buffer.toString("UTF-8");
				return body;
			} finally {
				is.close();
			}
		}
		// A null stream yields an empty string.
		return "";
	}
}
