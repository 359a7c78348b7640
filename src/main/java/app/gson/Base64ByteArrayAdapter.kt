/*
 * Gson adapter for byte arrays: write Base64-decodes the bytes and emits the result as a JSON
 * string, and read Base64-encodes the string's bytes with default flags.
 */
package app.gson

import android.util.Base64
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class Base64ByteArrayAdapter : TypeAdapter<ByteArray>() {
    override fun write(out: JsonWriter?, value: ByteArray?) {
        String(Base64.decode(value, 0)).let { out?.value(it) }
    }

    override fun read(`in`: JsonReader?): ByteArray {
        return `in`?.nextString()?.toByteArray().let {
            Base64.encode(it, 0)
        }
    }
}
