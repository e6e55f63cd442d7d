package de.lorbevex.ekz.onleihe.binding;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ImageTintUtils {

    /**
     * Places the icon in its parent by the given gravity (CENTER for a selected row, TOP
     * otherwise).
     */
    public static void setImageTintRes(ImageView view, int gravity) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        } else {
            return;
        }
        view.setLayoutParams(params);
    }
}
