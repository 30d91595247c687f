/*
 * Checked exception that only wraps an underlying throwable as its cause.
 */
package com.evdelin;

public class FindHdException extends Exception {

  public FindHdException(Throwable throwable) {
    super(throwable);
  }
}
