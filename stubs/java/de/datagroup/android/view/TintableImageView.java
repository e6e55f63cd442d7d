// Stand-in for the view library de.datagroup.android.view (TintableImageView), which no registry serves.
// An image view whose image follows a tint colour list through its states (AppCompat's app:tint).
package de.datagroup.android.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TintableImageView extends AppCompatImageView {

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
