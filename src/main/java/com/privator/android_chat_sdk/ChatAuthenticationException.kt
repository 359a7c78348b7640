/*
 * Throwable subclass that carries only a message string, with no cause.
 */
package com.privator.android_chat_sdk

class ChatAuthenticationException(message:String): Throwable(message)
