/*
 * Empty interface with no methods; HttpClient implements it.
 */
package com.calravik.retail.android.http;

public interface HttpExecutor {
}
