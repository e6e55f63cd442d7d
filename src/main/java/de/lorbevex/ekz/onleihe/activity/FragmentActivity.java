package de.lorbevex.ekz.onleihe.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.binding2.TabLayoutBinding;
import de.lorbevex.ekz.onleihe.fragment.BaseTabFragment;
import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;

/**
 * Hosts a single BaseTabFragment, whose class comes from the "extraClass" extra and whose
 * arguments come from "extraArgs".
 */
public class FragmentActivity extends TabBarActivity {

    private TabLayoutBinding binding;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_fragment);
        binding.setViewModel(ThemeViewModel.getInstance(this));
        
        Bundle bundle = getIntent().getExtras();
        // The toolbar shows unless "extraShowToolbar" is explicitly false; no extras at all also
        // shows it.
        if(bundle != null && !bundle.getBoolean("extraShowToolbar", true)){
            hideActionBar();
        } else {
            showActionBar();
        }
        // On recreation the fragment manager restores the fragment, so it is only added on first
        // creation.
        if(savedInstanceState == null) {
            BaseTabFragment fragment = null;
            Class<?> clazz = null;
            Bundle args = null;
            if(bundle != null) {
                clazz = (Class<?>)bundle.getSerializable("extraClass");
                args = bundle.getParcelable("extraArgs");
                if(clazz != null) {
                    try {
                        // The class needs an accessible no-argument constructor. Failures are
                        // logged, and they leave the screen empty, as does a class that is not a
                        // BaseTabFragment.
                        Object imstance = clazz.newInstance();
                        if(imstance instanceof BaseTabFragment) {
                            fragment = (BaseTabFragment) imstance;
                        }
                    } catch (InstantiationException ex) {
                        Log.e("FragmentActivity", "Could not instantiate class " + clazz, ex);
                    } catch (IllegalAccessException ex) {
                        Log.e("FragmentActivity", "Could not access class " + clazz, ex);
                    }
                }
            }
            if(fragment != null) {
                fragment.setArguments(args);
                FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                tx.add(R.id.contentFrame, fragment);
                tx.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // A true result from canGoBack means the fragment handled back itself, and the activity
        // does nothing more.
        if(topFragment instanceof BaseTabFragment && ((BaseTabFragment)topFragment).canGoBack()) {
            return;
        }
        super.onBackPressed();
    }
}
