/*
 * Adapts a (String) -> Unit callback into a no-argument function that passes it the stored value
 * when invoked.
 */
package app.networking.callbacks

internal class InvokeCallback(val value: String, val roomStreamController: RoomStreamController, private val callback: (String) -> Unit) : () -> Unit {

    fun invokeCallback() {
        callback.invoke(value)
    }

    /**
     * Invoke the callback method
     */
    override fun invoke() {
        invokeCallback()
    }
}
