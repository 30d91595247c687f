/*
 * Static conversions from lists to int arrays, plus a naive byte-array search and a big-endian
 * integer reader.
 */
package com.evdelin.util2;

import com.evdelin.app.BaseApplication;

import java.util.List;

public class ListUtils {
    public interface IntMapper<I> {
        int map(I source);
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] intArray = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            intArray[i] = list.get(i);
        }
        return intArray;
    }

    public static <I> int[] mapToIntArray(List<I> list, IntMapper<I> mapper) {
        int[] intArray = new int[list.size()];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = mapper.map(list.get(i));
        }
        return intArray;
    }

    public static int indexOfBytes(byte[] array, byte[] target) {
        // Tries each start position where target still fits. An empty target matches at 0; a
        // target longer than array skips the loop and gives -1.
        for (int i = 0; i < array.length - target.length + 1; i++) {
            boolean found = true;
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    found = false;
                    break;
                }
            }
            if (found) return i;
        }
        return -1;
    }

    public static long readBigEndianLong(byte[] array, int offset, int length) {
        long result = 0L;

        if (array.length < (offset + length)) {
            BaseApplication.assertFail();
            return 0L;
        }

        // The first byte gets the highest shift, so bytes {0x01, 0x02} with length 2 give 0x0102 =
        // 258. Masking with 0xFF stops negative bytes from sign-extending.
        int scale = (length - 1) * 8;
        for (int idx = 0; idx < length; idx++)
        {
            result |= ((long) ((int) array[offset + idx] & 0xFF) << scale);
            scale -= 8;
        }

        return result;
    }
}
