// Stand-in for org.honorato.multistatetogglebutton.MultiStateToggleButton (the library is not
// served): a row of buttons, one per element, of which the one at the value is selected. The
// elements come from the layout's android:entries (a string array) or from setElements.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class MultiStateToggleButton extends ToggleButton {
    private static final int SELECTED_COLOR = 0xff3f51b5;
    private static final int UNSELECTED_COLOR = 0xff757575;

    private final List<Button> buttons = new ArrayList<>();

    public MultiStateToggleButton(Context context) {
        this(context, null);
    }

    public MultiStateToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            setElements(entries);
        }
    }

    public void setElements(CharSequence[] texts) {
        removeAllViews();
        buttons.clear();
        for (int i = 0; i < texts.length; i++) {
            final int position = i;
            Button button = new Button(getContext());
            button.setText(texts[i]);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setValue(position);
                }
            });
            addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            buttons.add(button);
        }
        updateButtonStates();
    }

    @Override
    public void setValue(int value) {
        super.setValue(value);
        updateButtonStates();
    }

    private void updateButtonStates() {
        for (int i = 0; i < buttons.size(); i++) {
            setButtonState(buttons.get(i), i == getValue());
        }
    }

    /**
     * The selected and unselected colours here are fixed, unlike the library, where they come from
     * the layout's colour attributes or from setColors.
     */
    public void setButtonState(View button, boolean selected) {
        button.setSelected(selected);
        button.setBackgroundColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
        if (button instanceof Button) {
            ((Button) button).setTextColor(Color.WHITE);
        }
    }
}
