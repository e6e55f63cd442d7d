// Stand-in for the view library de.datagroup.android.view (CustomFontEditText), which no registry serves.
// The app subclasses it only as a checkable text (OnleiheTintableCheckedTextView: setChecked, setCheckMarkDrawable), so it is a checked text view.
package de.datagroup.android.view;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

public class CustomFontEditText extends AppCompatCheckedTextView {

    public CustomFontEditText(Context context) {
        super(context);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
