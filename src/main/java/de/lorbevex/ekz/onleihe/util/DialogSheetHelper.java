/*
 * Once a dialog is shown, sets the peek height of the bottom sheet and of the content view's
 * parent to the sheet's laid-out height, so the sheet shows at its full height; if any argument is
 * null, it does nothing.
 */
package de.lorbevex.ekz.onleihe.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

public class DialogSheetHelper {

    public static void setupBottomSheetOnShow(Dialog dialog, View contentView, View bottomSheet) {
        if (dialog == null || contentView == null || bottomSheet == null) {
            return;
        }

        dialog.setOnShowListener(dialogInterface -> adjustBottomSheetHeight(bottomSheet, contentView, dialogInterface));
    }

    private static void adjustBottomSheetHeight(View bottomSheet, View contentView, DialogInterface dialogInterface) {
        // This runs in the show listener because the height is known only after layout;
        // BottomSheetBehavior.from throws if a view has no such behavior.
        BottomSheetBehavior.from(bottomSheet).setPeekHeight(bottomSheet.getHeight());
        BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(bottomSheet.getHeight());
    }

}
