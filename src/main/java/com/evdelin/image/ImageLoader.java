package com.evdelin.image;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.b.b_2;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Every loader does nothing when imageView is null.
 */
public class ImageLoader {


  public static void loadImage(Context context, Uri uri, ImageView imageView, b_2 diskCacheStrategy) {
    if (imageView != null) {
      Glide
          .b(context)
          .a(uri)
          .a(diskCacheStrategy)
          .a(imageView);
    }
  }


  /**
   * A null transform falls back to loadImage with no transformation.
   */
  public static void loadImageWithTransform(Context context, Uri uri, ImageView imageView, b_2 diskCacheStrategy,
                                            BitmapTransformation transform) {
    if (imageView != null) {
      if (transform == null) {
        loadImage(context, uri, imageView, diskCacheStrategy);
      } else {
        Glide
            .b(context)
            .a(uri)
            .a(diskCacheStrategy)
            .a(new BitmapTransformation[]{transform})
            .a(imageView);
      }
    }
  }


  /**
   * Also does nothing when context is null.
   */
  public static void loadImageBasic(Context context, Uri uri, ImageView imageView) {
    if (imageView != null && context != null) {
      Glide
          .b(context)
          .a(uri)
          .b()
          .a(imageView);
    }
  }


  /**
   * Does nothing when activity or imageView is null.
   */
  public static void loadImageFromFragment(FragmentActivity activity, Uri uri, ImageView imageView) {
    if (imageView != null && activity != null) {
      Glide
          .a(activity)
          .a(uri)
          .a(imageView);
    }
  }


  public static void loadResourceImage(Context context, int resource, ImageView imageView) {
    if (imageView != null) {
      Glide
          .b(context)
          .a(resource)
          .a(imageView);
    }
  }


  /**
   * A null transform falls back to loadResourceImage.
   */
  public static void loadResourceImageWithTransform(Context context, int resource, ImageView imageView,
                                                    BitmapTransformation transform) {
    if (imageView != null) {
      if (transform == null) {
        loadResourceImage(context, resource, imageView);
      } else {
        Glide
            .b(context)
            .a(resource)
            .a(new BitmapTransformation[]{transform})
            .a(imageView);
      }
    }
  }


  public static void clearCache(final Context context) {
    // Synchronous call
    Glide.a(context).i();

    // Runs on a new thread, so this part may still be in progress when clearCache returns.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Asynchronous call
        Glide.a(context).j();
      }
    }).start();
  }
}
