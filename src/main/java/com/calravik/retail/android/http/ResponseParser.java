package com.calravik.retail.android.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Converts the input stream of an HTTP response
 * to an actual representation of this response.
 */
public interface ResponseParser<T> {

	T parse(InputStream is) throws IOException;

	/**
	 * Shared parser that reads the whole body as UTF-8 text.
	 */
	ResponseParser<String> STRING_PARSER = StringResponseParser.INSTANCE;

}
