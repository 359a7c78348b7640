/*
 * Returns a new ChatClientObservable on each invocation.
 */
package com.privator.android_chat_sdk

internal object ChatClientObservableFactory : () -> ChatClientObservable {
    override fun invoke(): ChatClientObservable {
        return ChatClientObservable()
    }
}
