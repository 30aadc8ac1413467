/*
 * Keeps checked list positions in a SparseBooleanArray that holds only checked ones, so its size
 * is the checked count and its sorted keys are the positions. The checks can be saved into a
 * Bundle as an int array and restored from it.
 */
package de.norsavex.sl.adapter;

import android.os.Bundle;
import android.util.SparseBooleanArray;

/**
 * Any number of positions may be checked at once.
 */
public class MultiChoiceMode implements ChoiceMode {

    private static final String STATE_CHECKED = "de.norsavex.sl.adapter.MultiChoiceMode.checked";

    private SparseBooleanArray mChecked = new SparseBooleanArray();

    @Override
    public void setChecked(int position, boolean checked) {
        if (checked) {
            mChecked.put(position, true);
        } else {
            // Removing the key instead of storing false keeps size() equal to the checked count:
            // checking 2 and 5, then unchecking 2, leaves size 1.
            mChecked.delete(position);
        }
    }

    @Override
    public boolean isChecked(int position) {
        return mChecked.get(position, false);
    }

    @Override
    public int getCheckedCount() {
        return mChecked.size();
    }

    @Override
    public void clearChecks() {
        mChecked.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        int[] positions = new int[mChecked.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = mChecked.keyAt(i);
        }
        bundle.putIntArray(STATE_CHECKED, positions);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        // Clearing first makes the restored set replace the current one; a bundle without the
        // array leaves nothing checked.
        mChecked.clear();
        int[] positions = bundle.getIntArray(STATE_CHECKED);
        if (positions != null) {
            for (int position : positions) {
                mChecked.put(position, true);
            }
        }
    }

    /**
     * Positions come in ascending order. The visitor must not change the checks.
     */
    @Override
    public void visitChecks(Visitor visitor) {
        for (int i = 0; i < mChecked.size(); i++) {
            visitor.onCheckedPosition(mChecked.keyAt(i));
        }
    }
}
