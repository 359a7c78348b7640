/*
 * An empty interface; ContextualPageService implements it without needing any methods.
 */
package com.calravik.retail.android.context;

public interface Bindable {

}
