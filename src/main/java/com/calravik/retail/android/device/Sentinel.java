/*
 * Declares no members; DeviceIdProvider receives one as its options.
 */
package com.calravik.retail.android.device;

public final class Sentinel {

}
