/*
 * Tints drawables and image views by wrapping each drawable with DrawableCompat, mutating it, and
 * setting one color on it. The entry points differ only in how that color is obtained: an
 * already-resolved color, a color resource resolved through ContextCompat, or a value passed to
 * AndroidUtils.getThemeColorWithDefault.
 */
package com.evdelin.util2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TintUtil {

  public static void tintView(ImageView view, int color) {
    Drawable drawable = view.getDrawable();
    if (drawable == null) {
      return;
    }
    // Here color is an already-resolved ARGB value, not a resource id.
    view.setImageDrawable(applyTint(drawable, color));
  }

  public static void tintViewWithContext(ImageView view, int color) {
    Drawable drawable = view.getDrawable();
    if (drawable == null) {
      return;
    }
    view.setImageDrawable(tintDrawable(view.getContext(), drawable, color));
  }

  public static void tintViewCompat(ImageView view, int color) {
    Drawable drawable = view.getDrawable();
    if (drawable == null) {
      return;
    }
    view.setImageDrawable(tintDrawableCompat(view.getContext(), drawable, color));
  }

  public static Drawable tintDrawable(Context context, Drawable drawable, int color) {
    return applyTint(drawable, android.support.v4.content.ContextCompat.getColor(context, color));
  }

  public static Drawable tintDrawableCompat(Context context, Drawable drawable, int color) {
    return applyTint(drawable, AndroidUtils.getThemeColorWithDefault(context, color));
  }

  public static Drawable applyTint(Drawable drawable, int color) {
    if (drawable == null) {
      return null;
    }
    // Wrapping lets setTint take effect on releases whose drawables lack native tint support.
    drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
    // mutate() gives this drawable its own state, so the tint doesn't change other drawables
    // loaded from the same resource.
    drawable = drawable.mutate();
    android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, color);
    return drawable;
  }

  public static void tintViewFromResource(ImageView view, int resourceId, int colorRes) {
    if (view == null) {
      return;
    }
    Context context = view.getContext();
    // resourceId selects the color, not the image. A view without a drawable gets null back and is
    // left as is.
    Drawable drawable = tintDrawableFromResource(context, view.getDrawable(), resourceId, colorRes);
    if (drawable != null) {
      view.setImageDrawable(drawable);
    }
  }

  public static Drawable tintDrawableFromResource(Context context, Drawable drawable, int resId, int fallback) {
    return applyTintDirect(context, drawable, AndroidUtils.getThemeColorWithDefault(context, resId), fallback);
  }

  public static Drawable applyTintDirect(Context context, Drawable drawable, int color, int fallback) {
    return applyTint(drawable, color);
  }
}
