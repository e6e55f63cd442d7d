package de.lorbevex.ekz.onleihe.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.fragment.SplashFragment;

public class SplashScreenActivity extends TabBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Added only on first creation; on recreation the fragment manager restores the splash
        // fragment.
        if(savedInstanceState == null) {
            FragmentTransaction tx =  getSupportFragmentManager().beginTransaction();
            tx.add(R.id.contentFrame, new SplashFragment());
            tx.commitAllowingStateLoss();

        }
    }

}
