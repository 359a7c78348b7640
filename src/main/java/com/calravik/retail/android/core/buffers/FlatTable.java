/*
 * Reads values from a byte buffer laid out with relative 32-bit offsets. indirect and getString
 * follow an int stored at a position to reach their target, and fieldOffset looks up a 16-bit
 * entry in a table found through vtableOffset. The vector methods locate a length-prefixed run
 * relative to vtableOffset. Callers set buffer and vtableOffset before calling any method.
 */
package com.calravik.retail.android.core.buffers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class FlatTable {
    
    public ByteBuffer buffer;
    public int vtableOffset;

    /**
     * Adds the int stored at offset to offset itself, so a stored 12 at position 40 gives 52.
     */
    public int indirect(int offset) {
        return offset + buffer.getInt(offset);
    }

    /**
     * Subtracts the int at vtableOffset to reach the table, whose first short bounds id; an id at
     * or past that bound gives 0 (bound 8, id 10 gives 0). id is used as a byte offset.
     */
    public int fieldOffset(int id) {
        int ofsRef = vtableOffset - buffer.getInt(vtableOffset);
        return id < buffer.getShort(ofsRef) ? buffer.getShort(ofsRef + id) : 0;
    }

    /**
     * One decoder per thread, because a CharsetDecoder keeps state between calls.
     */
    public static final ThreadLocal<CharsetDecoder> DECODER = new ThreadLocal<CharsetDecoder>() {
        @Override
        public CharsetDecoder initialValue() {
            return Charset.forName("UTF-8").newDecoder();
        }
    };

    private static final ThreadLocal<Charset> CHARSET = new ThreadLocal<Charset>() {
        @Override
        public Charset initialValue() {
            return Charset.forName("UTF-8");
        }
    };

    /**
     * Per-thread output buffer, created lazily and replaced only when a longer string needs more
     * room.
     */
    public static final ThreadLocal<CharBuffer> CHAR_BUFFER = new ThreadLocal<>();

    public String getString(int offset) {
        int bytesLength;
        final CharsetDecoder decoder = DECODER.get();
        // Clears state left by this thread's previous decode.
        decoder.reset();
        offset += buffer.getInt(offset);
        // The duplicate has its own position and limit, so setting them below leaves the shared
        // buffer untouched.
        ByteBuffer tmpBuffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        bytesLength = tmpBuffer.getInt(offset);
        // skip the length prefix
        offset += 4;
        ((Buffer) tmpBuffer).position(offset);
        ((Buffer) tmpBuffer).limit(offset + bytesLength);

        // Worst-case output size is the byte length times the decoder's maximum chars per byte, so
        // at 1.0 a 12-byte string needs 12 chars.
        int callbackLength = (int) (bytesLength * decoder.maxCharsPerByte());
        CharBuffer dst = CHAR_BUFFER.get();
        if (dst == null || dst.capacity() < callbackLength) {
            dst = CharBuffer.allocate(callbackLength);
            CHAR_BUFFER.set(dst);
        }
        ((Buffer) dst).clear();
        try {
            CoderResult cr = decoder.decode(tmpBuffer, dst, true);
            if (!cr.isUnderflow()) {
                cr.throwException();
            }
        } catch (CharacterCodingException x) {
            // Malformed or unmappable bytes surface as an unchecked Error wrapping the coding
            // exception.
            throw new Error(x);
        }
        // toString copies the decoded chars, so reusing dst on the next call leaves this string
        // unchanged.
        return ((Buffer) dst).flip().toString();
    }

    /**
     * Adds the int found at vtableOffset plus offset to that position, then 4 more to step past
     * the length prefix.
     */
    public int vectorData(int offset) {
        offset += vtableOffset;
        return offset + buffer.getInt(offset) + 4;
    }

    /**
     * Makes the same jump as vectorData but returns the int found there, the length prefix.
     */
    public int vectorLength(int offset) {
        offset += vtableOffset;
        offset += buffer.getInt(offset);
        return buffer.getInt(offset);
    }
}
