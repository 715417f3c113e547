/*
 * Toggle button group that can force one text colour onto its buttons after the base class has
 * styled each one for its selected or unselected state.
 */
package com.draberel.antiradarbasemodule.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import org.honorato.multistatetogglebutton.MultiStateToggleButton;

public class CustomMultiStateToggleButton extends MultiStateToggleButton {

    /**
     * Null means no override, which leaves whatever colours the base class applies.
     */
    private Integer textColor;

    public CustomMultiStateToggleButton(Context context) {
        super(context);
    }

    public CustomMultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextColor(Integer color) {
        textColor = color;
    }

    @Override
    public void setButtonState(View button, boolean selected) {
        super.setButtonState(button, selected);
        // Runs after super so it wins over the state colour. Only Button children change, and
        // buttons are repainted only on their next setButtonState call.
        if (textColor != null) {
            if (button instanceof Button) {
                Button b = (Button) button;
                b.setTextColor(textColor);
            }
        }
    }
}
