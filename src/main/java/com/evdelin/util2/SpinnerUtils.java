/*
 * Builds ArrayAdapters whose items pair an int value with a display label, and reads the value
 * back from a Spinner's current selection. ArrayAdapter displays each item's toString, which
 * SpinnerItem returns as its label, so the shown text and the stored value stay matched by
 * position.
 */
package com.evdelin.util2;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evdelin.app.BaseApplication;
import com.evdelin.util.Pair;

public class SpinnerUtils {

    public static class SpinnerItem extends Pair<Integer, String> {
        public SpinnerItem(Integer data, String label) {
            super(data, label);
        }

        @Override
        public String toString() {
            return getSecond();
        }
    }

    public static ArrayAdapter<SpinnerItem> createSpinnerAdapter(Context context, int[] values,
                                                                 String[] labels) {
        ArrayAdapter<SpinnerItem> typeAdapter = createSpinnerAdapter(context,
                android.R.layout.simple_spinner_item, values, labels);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return typeAdapter;
    }

    public static ArrayAdapter<SpinnerItem> createSpinnerAdapter(Context context,
                                                                 int spinnerLayoutId,
                                                                 int[] values,
                                                                 String[] labels) {
        // values and labels are paired by index. labels must be at least as long as values; any
        // extra labels are ignored.
        SpinnerItem[] valueSet = new SpinnerItem[values.length];
        for (int c = 0; c < valueSet.length; c++) {
            valueSet[c] = new SpinnerItem(values[c], labels[c]);
        }

        return new ArrayAdapter<>(context, spinnerLayoutId, valueSet);
    }

    public static int getSelectedValue(Spinner spinner, int defaultValue) {
        if (spinner == null) {
            return defaultValue;
        }
        //noinspection unchecked
        ArrayAdapter<SpinnerItem> adapter = (ArrayAdapter<SpinnerItem>) spinner.getAdapter();
        if (adapter == null) {
            BaseApplication.assertFail();
            return defaultValue;
        }
        int position = spinner.getSelectedItemPosition();
        // A position of -1 (nothing selected), or one beyond the adapter's count, is asserted
        // against and gives defaultValue.
        if (position < 0 || position >= adapter.getCount()) {
            BaseApplication.assertFail();
            return defaultValue;
        }
        SpinnerItem item = adapter.getItem(position);
        if (item == null) {
            BaseApplication.assertFail();
            return defaultValue;
        }
        return item.getFirst();
    }
}
