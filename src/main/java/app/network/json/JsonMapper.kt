/*
 * Converts between Android JsonReader/JsonWriter streams and plain Kotlin maps, lists and scalars.
 * Reading recurses through readObject and readValue, which keep key order and turn every number
 * into a Double. Writing recurses through writeObject and writeValue, which map nulls, numbers,
 * booleans, lists, maps and arrays to JSON and write anything else as text. The instance method
 * write applies its leniency and indentation settings before it hands off to the shared codec,
 * while toJson always writes leniently and without indentation.
 */
package app.network.json

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.IOException
import java.io.StringWriter
import java.io.Writer
import java.lang.reflect.Array

/**
 * App-wide entry JsonMapper
 * @param isLenient Sets whether this JsonMapper violates strict JSON syntax.
 * @param prettyPrint Sets whether the output is indented.
 */
class JsonMapper(private val isLenient: Boolean, private val prettyPrint: Boolean) {

    /**
     * Write a Map to JSON via given Writer
     * @param map the Map to write
     * @param writer the writer used to write the output
     */
    fun write(map: Map<String, Any>, writer: Writer) {
        // Closing the JsonWriter at the end of use also closes the writer that was passed in, so
        // the caller cannot write to it afterwards.
        JsonWriter(writer).use { jsonWriter ->
            jsonWriter.isLenient = this.isLenient

            if (this.prettyPrint) {
                // Indents with two spaces; without setIndent the output stays compact on a single
                // line.
                jsonWriter.setIndent("  ")
            }

            JsonCodec.writeObject(map, jsonWriter)
        }
    }

    /**
     * Custom minimalistic JSON codec.
     */
    companion object JsonCodec {
        @Throws(IOException::class)
        fun readObject(reader: JsonReader): Map<String, Any?> {
            // LinkedHashMap keeps keys in the order they appear in the document.
            val map = LinkedHashMap<String, Any?>()

            // Precondition: the reader must be positioned at the start of an object, or
            // beginObject throws.
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                val value = readValue(reader)
                map[key] = value
            }
            reader.endObject()
            return map
        }

        @Throws(IOException::class)
        fun readValue(reader: JsonReader): Any? {
            // Peek does not consume the token, so each branch reads exactly one whole value,
            // including any nested values.
            val token = reader.peek()
            return when (token) {
                JsonToken.BEGIN_OBJECT -> readObject(reader)
                JsonToken.BEGIN_ARRAY -> {
                    val list = ArrayList<Any?>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(readValue(reader))
                    }
                    reader.endArray()
                    list
                }
                JsonToken.BOOLEAN -> reader.nextBoolean()
                JsonToken.NULL -> {
                    reader.nextNull()
                    null
                }
                // Every number becomes a Double, so 3 reads back as 3.0, and integers above 2^53
                // lose precision.
                JsonToken.NUMBER -> reader.nextDouble()
                JsonToken.STRING -> reader.nextString()
                else -> throw IllegalStateException("Invalid token " + token)
            }
        }

        @Throws(IOException::class)
        fun writeObject(map: Map<String, Any?>, writer: JsonWriter) {
            writer.beginObject()
            // Output keys follow the map's own iteration order.
            for ((key, value) in map) {
                writer.name(key)
                writeValue(value, writer)
            }
            writer.endObject()
        }

        @Throws(IOException::class)
        fun writeValue(value: Any?, writer: JsonWriter) {
            when (value) {
                null -> writer.nullValue()
                is Number -> writer.value(value)
                is Boolean -> writer.value(value)
                is List<*> -> {
                    writer.beginArray()
                    // Each element recurses through writeValue, so nested lists and maps are
                    // written in full.
                    value.forEach { writeValue(it, writer) }
                    writer.endArray()
                }
                is Map<*, *> -> writeObject(value as Map<String, Any?>, writer)
                else -> {
                    // Object and primitive arrays are walked by reflection, which boxes each
                    // element; an IntArray of 1 and 2 is written as [1,2].
                    if (value.javaClass.isArray) {
                        writer.beginArray()
                        val length = Array.getLength(value)
                        for (i in 0 until length) {
                            writeValue(Array.get(value, i), writer)
                        }
                        writer.endArray()
                    } else {
                        // Anything else, such as a String or an enum, is written as a quoted
                        // string of its toString().
                        writer.value(value.toString())
                    }
                }
            }
        }

        /**
         * Converts a generic String Map to JSON string
         * @param map to be converted
         * @return JSON formatted string
         */
        fun toJson(map: Map<String, String>): String {
            val writer = StringWriter()
            JsonWriter(writer).use { jsonWriter ->
                jsonWriter.isLenient = true
                // Ignores any instance's prettyPrint and isLenient settings and always writes
                // leniently with no indentation.
                writeObject(map, jsonWriter)
            }
            // Read only after use has closed the JsonWriter, so all output has been flushed to the
            // StringWriter.
            return writer.toString()
        }
    }
}
