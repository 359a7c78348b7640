/*
 * TypeToken subclass that captures the nullable String type for Gson.
 */
package app.networking.callbacks

import com.google.gson.reflect.TypeToken

class StringType: TypeToken<String?>()
