/*
 * Static wrappers around Glide that load a Uri or a drawable resource into an ImageView, and that
 * clear Glide's caches. Loads can optionally use a disk cache strategy, fitCenter, or a single
 * bitmap transformation. Each loader does nothing when the ImageView is null. The WithTransform
 * variants fall back to the plain loader when the transform is null.
 */
package com.evdelin.image;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class ImageLoader {


  public static void loadImage(Context context, Uri uri, ImageView imageView, DiskCacheStrategy diskCacheStrategy) {
    if (imageView != null) {
      Glide
          .with(context)
          .load(uri)
          .diskCacheStrategy(diskCacheStrategy)
          .into(imageView);
    }
  }


  public static void loadImageWithTransform(Context context, Uri uri, ImageView imageView, DiskCacheStrategy diskCacheStrategy,
                                            BitmapTransformation transform) {
    if (imageView != null) {
      if (transform == null) {
        loadImage(context, uri, imageView, diskCacheStrategy);
      } else {
        Glide
            .with(context)
            .load(uri)
            .diskCacheStrategy(diskCacheStrategy)
            .transform(new BitmapTransformation[]{transform})
            .into(imageView);
      }
    }
  }


  public static void loadImageBasic(Context context, Uri uri, ImageView imageView) {
    // Unlike loadImage, this also skips the load when the context is null.
    if (imageView != null && context != null) {
      Glide
          .with(context)
          .load(uri)
          .fitCenter()
          .into(imageView);
    }
  }


  public static void loadImageFromFragment(FragmentActivity activity, Uri uri, ImageView imageView) {
    if (imageView != null && activity != null) {
      Glide
          .with(activity)
          .load(uri)
          .into(imageView);
    }
  }


  public static void loadResourceImage(Context context, int resource, ImageView imageView) {
    if (imageView != null) {
      Glide
          .with(context)
          .load(resource)
          .into(imageView);
    }
  }


  public static void loadResourceImageWithTransform(Context context, int resource, ImageView imageView,
                                                    BitmapTransformation transform) {
    if (imageView != null) {
      if (transform == null) {
        loadResourceImage(context, resource, imageView);
      } else {
        Glide
            .with(context)
            .load(resource)
            .transform(new BitmapTransformation[]{transform})
            .into(imageView);
      }
    }
  }


  public static void clearCache(final Context context) {
    // Synchronous call
    Glide.get(context).clearMemory();

    // Glide requires clearDiskCache to run off the main thread, so it gets its own thread. This
    // method returns before the disk cache is actually cleared.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Asynchronous call
        Glide.get(context).clearDiskCache();
      }
    }).start();
  }
}
