package com.evdelin.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.evdelin.util2.ThemeUtils;

/**
 * Base of the app's screens: applies the theme that the look-and-feel settings choose, before the
 * content is created.
 */
public class ThemedActivity extends AppCompatActivity {

    /**
     * The theme applied at creation; compared with resolveTheme() to see whether the setting changed.
     */
    protected int themeRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyTheme();
        super.onCreate(savedInstanceState);
    }

    /**
     * Called from a subclass's onCreate in place of super.onCreate: applies the theme, sets the
     * layout, makes the toolbar the action bar and gives it the title. Only a top-level screen goes
     * without the up button.
     */
    protected void setUpLayout(Bundle savedInstanceState, int layoutRes, int toolbarId, int titleRes,
                               boolean topLevel) {
        applyTheme();
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
        setSupportActionBar((Toolbar) findViewById(toolbarId));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!topLevel);
            actionBar.setTitle(titleRes);
        }
    }

    public int getThemeRes() {
        return themeRes;
    }

    protected int resolveTheme() {
        return ThemeUtils.getCurrentTheme(this);
    }

    private void applyTheme() {
        themeRes = resolveTheme();
        setTheme(themeRes);
    }
}
