/*
 * Names the ResponseCallback type for replies whose body is a String.
 */
package com.calravik.retail.android.http;

public interface StringResponseCallback extends ResponseCallback<String> {
}
