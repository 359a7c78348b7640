/*
 * Subclassing TypeToken records the nullable Any type for Gson at runtime.
 */
package app.networking.callbacks

import com.google.gson.reflect.TypeToken

internal class ObjectTypeToken: TypeToken<Any?>()
