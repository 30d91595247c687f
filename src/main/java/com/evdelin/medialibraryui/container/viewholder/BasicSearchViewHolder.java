/*
 * Shows a search row with a text field and a go button inside a container list. The query is read
 * from and written to one preference key in the given store, whose default value also supplies the
 * hint. Pressing Done, clicking go, or moving focus onto go all save the trimmed text and ask the
 * container to reload.
 */
package com.evdelin.medialibraryui.container.viewholder;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdelin.medialibraryui.R;
import com.evdelin.browse.PreferenceSchema;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.medialibraryui.container.MediaLibraryContainerFragment;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;
import com.evdelin.util2.TintUtil;

public class BasicSearchViewHolder extends SectionViewHolder {

    public static final String TAG = Logger2.tagFor(BasicSearchViewHolder.class);

    private EditText searchTerm;

    private ImageButton goButton;

    /**
     * Views are looked up and tinted before the holder is returned, so bind() can use the fields
     * right away.
     */
    public static BasicSearchViewHolder create(ViewGroup parent) {
        BasicSearchViewHolder holder = new BasicSearchViewHolder(inflate2(parent, R.layout.rv_mymusic_container_basic_search));
        holder.bindViews();
        return holder;
    }

    private BasicSearchViewHolder(View itemView) {
        super(itemView);
    }

    private void bindViews() {
        searchTerm = ((EditText)itemView.findViewById(R.id.rv_mymusic_basic_search_term));
        goButton = ((ImageButton)itemView.findViewById(R.id.rv_mymusic_basic_search_go));
        TintUtil.tintViewFromResource(goButton, android.R.attr.textColorSecondary, R.drawable.ic_search_white_24dp);
    }

    /**
     * If prefs or toggleSchema is null it returns with no listeners set; toggleSchema is not used
     * otherwise.
     */
    public void bind(final MediaLibraryContainerFragment container, final PreferenceStore prefs, PreferenceSchema toggleSchema) {
        if (prefs == null || toggleSchema == null) {
            return;
        }
        String hint = prefs.getDefaultValue("bsfo0");
        // The hint is set only when the default is non-empty, so the layout's own hint stays
        // otherwise.
        if (!Strings.isNullOrEmpty(hint)) {
            searchTerm.setHint(hint);
        }

        searchTerm.setText(prefs.getValue("bsfo0"));
        searchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    runSearch(container, prefs);
                }
                // Returning false leaves the action unconsumed, so the editor still runs its
                // default Done handling after the search.
                return false;
            }
        });
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSearch(container, prefs);
            }
        });
        // Focus reaching the button, for example by keyboard or D-pad navigation, counts as a
        // search request; the keyboard is hidden first.
        goButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    AndroidUtils.hideKeyboard(searchTerm);
                    runSearch(container, prefs);
                }
            }
        });
    }

    /**
     * Saves the trimmed text, so "  jazz " is stored as "jazz", then reloads the container.
     * Putting focus back on the field lets the go button's focus listener fire again the next time
     * focus moves to it.
     */
    private void runSearch(MediaLibraryContainerFragment container, PreferenceStore prefs) {
        prefs.setValue("bsfo0", searchTerm.getText().toString().trim());
        container.requestReload(true);
        if (searchTerm!= null) {
            AndroidUtils.hideKeyboard(searchTerm);
            searchTerm.requestFocus();
        }
    }

}
