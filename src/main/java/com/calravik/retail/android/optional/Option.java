package com.calravik.retail.android.optional;

/**
 * Value-oriented type, which represents the offer of the value which may not be present.
 *
 * <p>Use {@code Option} object when underlying value may be missed without throwing an error. Use
 * {@link #isPresent()} to detect whether value is present. To access value use {@link #get()}.
 * Ensure that call is valid by {@link #isPresent()} method.
 *
 * @param <T> The type of underlying value.
 */
public interface Option<T> {

  /**
   * Check the presence of the underlying value.
   *
   * @return true if value is present, otherwise false
   */
  boolean isPresent();

  /**
   * Check the absence of the underlying value.
   *
   * @return true if value is absent, otherwise - false
   */
  boolean isEmpty();

  /**
   * Gets the underlying value. Ensure that invocation is valid by {@link #isPresent()} method.
   *
   * @return Underlying value.
   */
  T get();

  /**
   * Gets the underlying value or custom default value, if object is empty.
   *
   * @param defValue The default value
   * @return the underlying value, or {@code defValue} if object is empty
   */
  T orElse(T defValue);

  /**
   * Returns present instance or provided option if current object is empty.
   *
   * @param option alternative option.
   */
  Option<T> or(Option<T> option);
}
