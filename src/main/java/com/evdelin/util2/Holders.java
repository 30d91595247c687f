package com.evdelin.util2;

public class Holders {
  /**
   * Mutable holder for an untyped value.
   */
  public static class ObjectHolder {
    public Object value;
  }

  /**
   * Typed holder with synchronized accessors.
   **/
  public static class Holder<T> {
    public T value;

    public synchronized T getValue() {
      return value;
    }

    public synchronized void setValue(T value) {
      this.value = value;
    }
  }
}
