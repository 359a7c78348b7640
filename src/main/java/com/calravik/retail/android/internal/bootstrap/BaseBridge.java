/*
 * Abstract base type that declares no fields or methods.
 */
package com.calravik.retail.android.internal.bootstrap;

public abstract class BaseBridge {

}
