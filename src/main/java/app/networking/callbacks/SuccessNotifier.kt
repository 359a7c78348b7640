/*
 * No-argument function that delivers its stored message to owner.onSuccess.
 */
package app.networking.callbacks

class SuccessNotifier(private val message: String, private val owner: StringResponseCallback) :
    () -> Unit {
    override fun invoke() {
        owner.onSuccess(message)
    }

}
