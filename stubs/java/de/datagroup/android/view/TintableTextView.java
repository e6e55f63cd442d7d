// Stand-in for the view library de.datagroup.android.view (TintableTextView), which no registry serves.
// A text view; the app sets its tint through its text colour list.
package de.datagroup.android.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TintableTextView extends AppCompatTextView {

    public TintableTextView(Context context) {
        super(context);
    }

    public TintableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
