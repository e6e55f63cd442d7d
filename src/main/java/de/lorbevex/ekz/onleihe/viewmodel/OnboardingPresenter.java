/*
 * Tracks which onboarding page is shown, clamped to pages 0 to 3, and logs every read and write of
 * it.
 */
package de.lorbevex.ekz.onleihe.viewmodel;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import de.lorbevex.ekz.onleihe.BR;

public class OnboardingPresenter extends BaseViewModel {

    private static final String TAG = "de.lorbevex.ekz.onleihe.i.ad";

    private int mCurrentPage = 0;


    public OnboardingPresenter(Context context) {
        super(context);
    }

    public int getCurrentPage() {
        Log.i(TAG, "mCurrentPage: " + mCurrentPage);
        return mCurrentPage;
    }

    public void setCurrentPage(int currentPage) {

        // Out-of-range values are clamped, not rejected: 7 becomes 3 and -2 becomes 0.
        // BR.currentPage is notified even when the page does not change.
        if (currentPage >= 4) {
            currentPage = 3;
        } else if (currentPage < 0) {
            currentPage = 0;
        }
        mCurrentPage = currentPage;

        Log.i(TAG, "new mCurrentPage: " + mCurrentPage);

        notifyPropertyChanged(BR.currentPage);
    }

    @Override
    public void restoreState(Bundle state) {
        state.putInt("current_ob_page", mCurrentPage);
    }

    @Override
    public void saveState(Bundle state) {
        mCurrentPage = state.getInt("current_ob_page");
        notifyChange();
    }
}
