package com.evdelin;

/**
 * Wraps another throwable as a checked exception, keeping it as the cause.
 */
public class AppException extends Exception {

  public AppException(Throwable throwable) {
    super(throwable);
  }
}
