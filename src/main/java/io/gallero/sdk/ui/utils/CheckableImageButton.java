/*
 * Adds a checked flag to ImageButton and applies an optional colour state list as a tint. Whenever
 * the drawable state changes, the tint is resolved to the single colour matching the current
 * states.
 */
package io.gallero.sdk.ui.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An ImageButton with a checked state; a colour filter given as a state list follows its states.
 */
public class CheckableImageButton extends ImageButton implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean checked;
    private ColorStateList colorFilter;

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorFilter(ColorStateList colorFilter) {
        this.colorFilter = colorFilter;
        // Applies the new list immediately instead of waiting for the next state change.
        drawableStateChanged();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The field is still null if the superclass constructor triggers a state change, and it
        // stays null until a list is set.
        if (colorFilter != null) {
            // This calls the int overload of setColorFilter, not the ColorStateList one above, so
            // it does not recurse. States with no matching entry fall back to the default colour.
            setColorFilter(colorFilter.getColorForState(getDrawableState(), colorFilter.getDefaultColor()));
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // This goes through drawableStateChanged, which updates the tint for the new checked
        // state.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so that state_checked can be merged in.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return checked ? mergeDrawableStates(state, CHECKED_STATE) : state;
    }
}
