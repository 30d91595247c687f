/*
 * Builds a filter row from a preference schema. It fills up to two spinners from single-select
 * list definitions, each showing the stored choice. A later user selection is written to the
 * preference store and reloads the container, but only when the store accepts it. The close button
 * turns off the store, clears the container's pending filter and reloads.
 */
package com.evdelin.medialibraryui.container.viewholder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.evdelin.medialibraryui.R;
import com.evdelin.app.BaseApplication;
import com.evdelin.browse.PreferenceSchema;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.medialibraryui.container.MediaLibraryContainerFragment;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.TintUtil;

import java.util.List;
import java.util.Map;

public class FilterViewHolder extends SectionViewHolder {

    public static final String TAG = Logger2.tagFor(FilterViewHolder.class);

    /**
     * The close button is tinted before bind() runs.
     */
    public static FilterViewHolder create(ViewGroup parent) {
        FilterViewHolder holder = new FilterViewHolder(inflate2(parent, R.layout.rv_mymusic_container_filter));
        holder.bindViews();
        return holder;
    }

    private FilterViewHolder(View itemView) {
        super(itemView);
    }

    private void bindViews() {
        ImageButton closeButton = (ImageButton) itemView.findViewById(R.id.rv_mymusic_filter_close);
        TintUtil.tintViewFromResource(closeButton, android.R.attr.textColorSecondary, R.drawable.ic_close_black_24dp);
    }

    /**
     * A null prefs or schema counts as an assertion failure, and the row is left unbound.
     */
    public void bind(final MediaLibraryContainerFragment container, final PreferenceStore prefs, PreferenceSchema schema) {
        if (prefs == null || schema == null) {
            BaseApplication.assertFail();
            return;
        }

        // With a null context no spinner can be built, so every entry falls to the assertion
        // branch.
        Context context = container.getContext();
        View v = itemView;
        // Only two spinner slots exist; further list filters are skipped.
        int[] spinners = new int[]{
                R.id.rv_mymusic_filter_spinner1,
                R.id.rv_mymusic_filter_spinner2
        };

        // Counts the spinner slots filled so far; it is also the index of the next slot.
        int resultCount = 0;
        for (Map.Entry<String, PreferenceSchema.PreferenceDefinition> entryDef : schema.getEntries()) {
            final PreferenceSchema.PreferenceDefinition definition = entryDef.getValue();
            // Only single-select list definitions get a spinner; any other type is reported as an
            // assertion failure and skipped.
            if (definition.type == PreferenceSchema.PreferenceType.SINGLE_SELECT_LIST && context != null) {
                final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                List<String> spinnerLabels = definition.labels;
                spinnerAdapter.addAll(spinnerLabels);

                // The adapter has already been filled, so a third list filter builds an adapter
                // that is then thrown away.
                if (resultCount >= spinners.length) {
                    BaseApplication.assertFail();
                    continue;
                }

                final String key = entryDef.getKey();
                // The first list entry takes spinner1 (index 0) and the second takes spinner2
                // (index 1).
                int resultIdx = resultCount++;

                final Spinner spinner = (Spinner) v.findViewById(spinners[resultIdx]);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Spinner reports the initial selection after the adapter and the stored
                    // position are applied. That first callback is dropped so restoring state
                    // neither writes a preference nor reloads.
                    boolean ignoreFirst = true;

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long
                            l) {
                        String displayValue = adapterView.getSelectedItem() == null ? null :
                                adapterView.getSelectedItem().toString();
                        if (ignoreFirst) {
                            ignoreFirst = false;
                            return;
                        }

                        if (displayValue != null) {
                            // Reloads only when selectOption reports that the label was accepted.
                            boolean selected = prefs.selectOption(key, displayValue);
                            if (selected) {
                                container.requestReload(true);
                            }
                        } else {
                            BaseApplication.assertFail();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // The listener is attached before the adapter and selection, which is why
                // ignoreFirst is needed.
                spinner.setAdapter(spinnerAdapter);
                spinner.setVisibility(View.VISIBLE);
                // The stored display value is matched against the labels. If it is not found,
                // indexOf gives -1 and the spinner keeps its default first item.
                int positionIndex = spinnerLabels.indexOf(prefs.getDisplayValue(key));
                if (positionIndex >= 0) {
                    spinner.setSelection(positionIndex);
                }
            } else {
                BaseApplication.assertFail();
            }
        }
        View closeBtn = v.findViewById(R.id.rv_mymusic_filter_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling prefs and clearing mPendingFilter before reloading means the reload
                // runs with no filter.
                prefs.disable();
                container.mPendingFilter = null;
                container.requestReload(true);
            }
        });
    }
}
