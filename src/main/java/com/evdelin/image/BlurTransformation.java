/*
 * Glide bitmap transformation that blurs an image with RenderScript's intrinsic blur at a fixed
 * radius. create builds it around a RenderScript from RenderScriptHolder and rethrows an
 * ExceptionInInitializerError as a checked Exception. transform copies the source into a mutable
 * ARGB_8888 bitmap, blurs it through an input and an output allocation, and writes the result back
 * into that copy.
 */
package com.evdelin.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.evdelin.util.RenderScriptHolder;

public class BlurTransformation extends BitmapTransformation {

  private RenderScript renderScript;
  private float radius;


  public static BlurTransformation create(Context context, float radius) throws Exception {
    try {
      return new BlurTransformation(context, radius);
    } catch (ExceptionInInitializerError e) {
      throw new Exception(e.getMessage(), e.getCause());
    }
  }


  private BlurTransformation(Context context, float radius) throws Exception {
    super(context);
    renderScript = RenderScriptHolder.getScript(context);
    this.radius = radius;
  }


  @Override
  protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
    // The source bitmap is left untouched. outWidth and outHeight are not used, so the copy keeps
    // the source's size.
    Bitmap blurredBitmap = toTransform.copy(Bitmap.Config.ARGB_8888, true);

    Allocation input = Allocation.createFromBitmap(renderScript, blurredBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED);
    Allocation output = Allocation.createTyped(renderScript, input.getType());

    // Do the blur
    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
    theIntrinsic.setInput(input);
    // ScriptIntrinsicBlur accepts radii greater than 0 and up to 25.
    theIntrinsic.setRadius(radius);
    theIntrinsic.forEach(output);

    output.copyTo(blurredBitmap);

    input.destroy();
    output.destroy();
    // The allocations and the script are released on each call, while the RenderScript itself is
    // kept for reuse.
    theIntrinsic.destroy();

    return blurredBitmap;
  }


  @Override
  public String getId() {
    // Glide uses this id to tell transformations apart in its caches.
    return "com.evdelin.image.GlideBlurTransformation";
  }
}
