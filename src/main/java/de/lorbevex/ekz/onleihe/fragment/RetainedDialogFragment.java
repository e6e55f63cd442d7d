/*
 * Dismisses a recreated dialog whenever its retained helper did not survive. A first creation adds
 * a retained RetainerFragment with dismissPending cleared. A child fragment recreated by the
 * framework instead starts with the field's default of true.
 */
package de.lorbevex.ekz.onleihe.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class RetainedDialogFragment extends DialogFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For example, the tag "progress" gives "progress$Data"; without a tag, the class name
        // takes its place.
        String dataTag = (getTag() != null ? getTag() : getClass().getName()) + "$Data";
        if (savedInstanceState == null) {
            RetainerFragment data = (RetainerFragment) Fragment.instantiate(getContext(), RetainerFragment.class.getName());
            data.setRetainInstance(true);
            // Only this path clears the flag, so a surviving retained holder reads false on
            // recreation.
            data.dismissPending = false;
            getChildFragmentManager().beginTransaction().add(
                    data,
                    dataTag).commit();
        } else {
            RetainerFragment data = (RetainerFragment) getChildFragmentManager().findFragmentByTag(dataTag);
            // a freshly created (not retained) holder means the dialog state was lost
            if (data != null && data.dismissPending) {
                dismiss();
            }
        }
    }

    public static class RetainerFragment extends Fragment {
        private boolean dismissPending = true;
    }
}
