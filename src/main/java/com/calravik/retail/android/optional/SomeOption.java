/*
 * Present-value case of Option: holds one value that get and orElse always return, while or always
 * returns this instance.
 */
package com.calravik.retail.android.optional;

import com.calravik.retail.android.internal.bootstrap.PlotUtils;

/** Implementation of {@link Option} representing existence of value */
public final class SomeOption<T> implements Option<T> {

  public final T value;

  public SomeOption(T v) {
    // equals, hashCode and toString use value directly and rely on this check.
    PlotUtils.checkNotNull(v);
    this.value = v;
  }

  @Override
  public T orElse(T defValue) {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality needs the exact SomeOption class and equal values, so Some(1) equals Some(1) but
    // never equals the empty option.
    return obj != null
            && obj.getClass().equals(SomeOption.class)
            && this.value.equals(((SomeOption) obj).get());
  }

  @Override
  public boolean isPresent() {
    return true;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public T get() {
    return this.value;
  }

  @Override
  public Option<T> or(Option<T> option) {
    return this;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return "Some{" + value + '}';
  }
}
