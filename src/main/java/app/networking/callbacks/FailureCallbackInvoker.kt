/*
 * No-argument function that delivers its stored message to owner.onFailure.
 */
package app.networking.callbacks

class FailureCallbackInvoker(
    private val message: String,
    private val owner: StringResponseCallback
) : () -> Unit {
    override fun invoke() {
        owner.onFailure(message)
    }

}
