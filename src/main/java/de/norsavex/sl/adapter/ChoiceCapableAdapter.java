package de.norsavex.sl.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter whose checked positions are kept by a {@link ChoiceMode}.
 */
public abstract class ChoiceCapableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final ChoiceMode mChoiceMode;

    public ChoiceCapableAdapter(ChoiceMode choiceMode) {
        mChoiceMode = choiceMode;
    }

    /**
     * Records the state only; subclasses refresh their rows.
     */
    public void onChecked(int position, boolean checked) {
        mChoiceMode.setChecked(position, checked);
    }

    public boolean isChecked(int position) {
        return mChoiceMode.isChecked(position);
    }

    public int getCheckedCount() {
        return mChoiceMode.getCheckedCount();
    }

    public void clearChecks() {
        mChoiceMode.clearChecks();
    }

    public void visitChecks(ChoiceMode.Visitor visitor) {
        mChoiceMode.visitChecks(visitor);
    }
}
