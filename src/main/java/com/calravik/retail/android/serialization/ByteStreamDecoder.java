/*
 * Reads a whole input stream into memory, passes the bytes to PlotUtils.readBufferRoot and returns
 * the resulting Schedule as the parse result; an empty stream raises IllegalStateException.
 */
package com.calravik.retail.android.serialization;

import com.calravik.retail.android.http.ResponseParser;
import com.calravik.retail.android.internal.bootstrap.PlotUtils;
import com.calravik.retail.android.core.tables.Schedule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ByteStreamDecoder implements ResponseParser {

    /**
     * Holds no state, so one shared instance can serve every caller.
     */
    public static final ByteStreamDecoder INSTANCE = new ByteStreamDecoder();

    @Override
    public Object parse(InputStream in) throws IOException {
        // available() only sizes the first allocation; the output stream grows as more chunks are
        // written.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(in.available());
        byte[] buffer = new byte[5120];
        int read;
        do {
            read = in.read(buffer);
            // A negative count marks end of stream and is the loop's only exit.
            if (read < 0) {
                break;
            } else {
                bout.write(buffer, 0, read);
            }
        } while (true);

        if (bout.size() <= 0) throw new IllegalStateException("stream is empty");

        Schedule root = PlotUtils.readBufferRoot(ByteBuffer.wrap(bout.toByteArray()));
        root.buffer.capacity();

        return root;
    }
}
