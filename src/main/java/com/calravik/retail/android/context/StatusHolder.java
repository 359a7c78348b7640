/*
 * Holds a mutable status string that starts as "OK" on construction.
 */
package com.calravik.retail.android.context;

public class StatusHolder {
    public String status;

    public StatusHolder() {
        this.status = "OK";
    }
}
