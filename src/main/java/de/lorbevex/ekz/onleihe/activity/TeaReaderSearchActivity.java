/*
 * Shows the reader's search screen full screen, without a title bar and with screenshots blocked
 * like the reader; the whole UI comes from the activity_tea_search layout through data binding,
 * with nothing bound to it here.
 */
package de.lorbevex.ekz.onleihe.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import de.lorbevex.ekz.onleihe.R;

public class TeaReaderSearchActivity extends TabBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        DataBindingUtil.setContentView(this, R.layout.activity_tea_search);

    }

}
