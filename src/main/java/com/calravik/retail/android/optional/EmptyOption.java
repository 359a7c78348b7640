package com.calravik.retail.android.optional;

/** Implementation of {@link Option} object that represents Nothing */
public final class EmptyOption<T> implements Option<T> {

  public static final EmptyOption<Object> NONE = new EmptyOption<>();

  /**
   * Returns {@code Empty Object} object Singleton.
   *
   * @param <T> Type of the wrapped object
   * @return Singleton NONE object.
   */
  public static <T> EmptyOption<T> empty() {
    // The unchecked cast holds because EmptyOption stores no value of type T, so one shared
    // instance can stand in for every type parameter.
    @SuppressWarnings("unchecked")
    EmptyOption<T> t = (EmptyOption<T>) NONE;
    return t;
  }

  @Override
  public boolean equals(Object obj) {
    // Every EmptyOption equals every other whatever its type parameter, and the constant hashCode
    // of 0 keeps that consistent.
    return obj != null && obj.getClass().equals(EmptyOption.class);
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public boolean isEmpty() {
    return true;
  }

  @Override
  public T orElse(T defValue) {
    return defValue;
  }

  @Override
  public Option<T> or(Option<T> option) {
    return option;
  }

  @Override
  public boolean isPresent() {
    return false;
  }

  @Override
  public T get() {
    // Callers must check isPresent first, because get on an empty option always throws.
    throw new IndexOutOfBoundsException("Option is empty");
  }

  @Override
  public String toString() {
    return "None";
  }
}
