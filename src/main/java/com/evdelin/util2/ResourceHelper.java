package com.evdelin.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evdelin.app.radio.R;

/**
 * Resources scaled for the device.
 */
public class ResourceHelper {

    /**
     * The default art as a square bitmap of the given size in dp.
     */
    public static Bitmap getDefaultLargeIcon(Context context, int sizeDp) {
        int size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        Bitmap art = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_art);
        return art == null ? null : Bitmap.createScaledBitmap(art, size, size, true);
    }
}
