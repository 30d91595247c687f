/*
 * Shrinks lists in place from the back. truncate keeps the first size elements, and removeUpTo
 * deletes indices lastIndex down to 0, leaving the list unchanged when lastIndex is out of range.
 */
package com.evdelin.util2;

import java.util.List;

public class ListUtil {

  public static <T> void truncate(List<T> list, int size) {
    int start = list.size() - 1;
    for (int i = start; i < list.size() && i >= size && i >= 0; i--) {
      list.remove(i);
    }
  }

  public static <T> void removeUpTo(List<T> list, int lastIndex) {
    int i = lastIndex;
    while (i < list.size() && i >= 0) {
      list.remove(i);
      i--;
    }
  }

}
