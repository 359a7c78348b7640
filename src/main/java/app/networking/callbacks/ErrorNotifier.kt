/*
 * Binds a fixed message so onError can be run as a no-argument function.
 */
package app.networking.callbacks

class ErrorNotifier(
    private val message: String,
    private val controller: RoomStreamController,
    private val onError: (String?) -> Unit
) : () -> Unit {
    override fun invoke() {
        onError(message)
    }

}
