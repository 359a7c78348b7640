package com.privator.android_sdk.call

/**
 * The call screen in a task of its own (launch mode singleInstance), the one the intents open from Android 5 on
 */
class PrivatorCallSingleInstanceActivity : PrivatorCallActivity()
