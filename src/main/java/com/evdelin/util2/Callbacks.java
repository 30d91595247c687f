/*
 * Nested listener interfaces through which asynchronous operations report results, failures,
 * completion codes and progress back to their callers; none of them holds state.
 */
package com.evdelin.util2;

public interface Callbacks {
  interface ResultCallback<T> {
    void onResult(T result);
    void onError(int errorType);
  }

  interface ErrorCallback {
    void onFailure(int errCode, String reason);
  }

  interface CompletionCallback {
    void onComplete(int code);
  }

  interface ProgressListener<T> {
    void onStart();
    void onProgress(int progress, int max, T data);
    void onMessage(String msg);
  }
}
