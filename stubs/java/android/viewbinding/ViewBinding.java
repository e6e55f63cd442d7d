// Stand-in for com.android.databinding:viewbinding (android.viewbinding.ViewBinding), which the registry
// does not serve; the served android.databinding.ViewDataBinding 9.5.0 implements it.
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
