/*
 * Contract for tracking which adapter positions are checked, saving and restoring them through a
 * Bundle, and walking each checked position through a Visitor.
 */
package de.norsavex.sl.adapter;

import android.os.Bundle;

public interface ChoiceMode {

    void setChecked(int position, boolean checked);
    boolean isChecked(int position);
    int getCheckedCount();
    void clearChecks();

    void onSaveInstanceState(Bundle bundle);
    void onRestoreInstanceState(Bundle bundle);

    void visitChecks(Visitor visitor);

    interface Visitor {
        void onCheckedPosition(int position);
    }
}
