/*
 * Holds the app_name resource id constant; the private constructor blocks instantiation.
 */
package com.dravivik.firecrasher;

public final class R$string {
  public static final int app_name = 2131886116;
  private R$string() {}
}
