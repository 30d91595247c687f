/*
 * Shows one image full screen, loaded from a URL in the launching intent, optionally animating in
 * as a shared element from the calling screen. start packs the URL and transition name into the
 * intent, and onCreate loads the image with Glide while holding the enter transition until the
 * load ends. setControlsHidden swaps the image's tap listener, so taps alternate between showing
 * and hiding the translucent action bar, while enterImmersiveMode and exitImmersiveMode drive the
 * system bars through the decor view. Delayed posts to the main handler sequence these changes,
 * and each delayed step checks that the activity is still alive.
 */
package com.evdelin.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evdelin.app.radio.R;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThemeUtils;
import com.evdelin.util2.ThreadUtils;

public class FullScreenImageActivity extends AppCompatActivity {
    private static final String LOG_TAG = Logger2.tagFor(FullScreenImageActivity.class);

    private ImageView imageView;

    private View decorView;
    private String transitionName;

    /**
     * The shared-element animation is used only when both a transition name and a source view are
     * given; otherwise the default animation runs and onCreate does not postpone its enter
     * transition.
     */
    public static void start(FragmentActivity activity, String imageUrl, View imageView, String transitionName) {
        Intent intent = new Intent(activity, FullScreenImageActivity.class);
        intent.putExtra("image-url", imageUrl);

        if (transitionName != null && imageView != null) {
            intent.putExtra("transition-name", transitionName);
            ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    imageView, transitionName);
            activity.startActivity(intent, activityOptions.toBundle());
        } else {
            activity.startActivity(intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, and the
        // transition features exist only from API 21; the theme is set first too so it applies to
        // the inflated layout.
        if (Build.VERSION.SDK_INT >= 21) {
            supportRequestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            supportRequestWindowFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        setTheme(ThemeUtils.getMainTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);

        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A cleared FULLSCREEN bit means the system bars are visible, for example
                        // after an edge swipe in immersive mode, and the action bar is hidden;
                        // when the bit is set again, exitFullScreen(false) shows the action bar
                        // and re-applies immersive mode after its delay.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            setControlsHidden(true);
                        } else {
                            exitFullScreen(false);
                        }
                    }
                });
        enterImmersiveMode();

        String imageUrl = getIntent().getStringExtra("image-url");
        imageView = (ImageView) findViewById(R.id.full_screen_image_activity_imageview);

        transitionName = getIntent().getStringExtra("transition-name");
        if (imageUrl != null) {
            if (transitionName != null) {
                // Holds the shared-element animation until the image is in place.
                supportPostponeEnterTransition();
            }

            Glide.with(this)
                    .load(Uri.parse(imageUrl))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<Uri, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                         boolean isFirstResource) {
                            Logger2.error(LOG_TAG, "ImageLoad failed: " + ((e == null) ? "null" : e.toString()));
                            // Resumes the transition on failure as well, so a postponed enter
                            // transition is never left waiting; returning false keeps Glide's
                            // default handling.
                            startPostponedTransition();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                                         boolean isFromMemoryCache, boolean isFirstResource) {
                            startPostponedTransition();
                            return false;
                        }
                    })
                    .into(imageView);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            int colorPrimary = AndroidUtils.getThemeColorWithDefault(this, R.attr.colorPrimary);
            // Alpha 128 of 255 makes the bar about half transparent over the image, in the theme's
            // primary color or the default from getThemeColorWithDefault.
            int colorTransparent = android.support.v4.graphics.ColorUtils.setAlphaComponent(colorPrimary, 128);
            actionBar.setBackgroundDrawable(new ColorDrawable(colorTransparent));
            actionBar.show();
        }
        setTitle("");
        // Starts in the shown state, which also installs the first tap listener on the image.
        setControlsHidden(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            exitFullScreen(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startPostponedTransition() {
        if (transitionName != null) {
            supportStartPostponedEnterTransition();
        }
    }

    /**
     * Toggles the action bar and swaps the image's tap listener to the opposite action; it does
     * nothing without an action bar or once the activity is finishing or destroyed.
     */
    private void setControlsHidden(boolean hidden) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (isDestroyed() || isFinishing()) {
            return;
        }

        if (hidden) {
            actionBar.hide();
            // The new listener is installed 200 ms later, so a tap in that interval still runs the
            // previous listener.
            ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitFullScreen(false);
                        }
                    });
                }
            }, 200L);
        } else {
            actionBar.show();
            // While controls show, a tap reveals the system bars through exitImmersiveMode and
            // hides the action bar.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitImmersiveMode();
                    setControlsHidden(true);
                }
            });
        }
    }

    /**
     * Shows the action bar at once, re-enters immersive mode 200 ms later, and when navigateUp is
     * true finishes with the reverse transition 100 ms after that, 300 ms after the call in total.
     */
    private void exitFullScreen(final boolean navigateUp) {
        setControlsHidden(false);
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enterImmersiveMode();
                if (navigateUp) {
                    ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The activity may have been closed during those delays, in which case
                            // finishing is skipped.
                            if (isDestroyed() || isFinishing()) {
                                return;
                            }
                            android.support.v4.app.ActivityCompat.finishAfterTransition(FullScreenImageActivity.this);
                        }
                    }, 100L);
                }
            }
        }, 200L);
    }

    /**
     * With SYSTEM_UI_FLAG_IMMERSIVE the bars stay hidden through touches on the content and
     * reappear only on an edge swipe, which clears FULLSCREEN and reaches the decor view listener
     * set in onCreate.
     */
    private void enterImmersiveMode() {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide nav bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Keeps the same layout flags as enterImmersiveMode so the content does not move, dropping
     * only the flags that hide the bars.
     */
    private void exitImmersiveMode() {
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // Show nav bar & status bar
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Layout behind nav bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        // Layout behind status bar
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }
}
