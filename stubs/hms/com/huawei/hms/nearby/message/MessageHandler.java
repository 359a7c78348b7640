/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.nearby.message;

public abstract class MessageHandler {
}
