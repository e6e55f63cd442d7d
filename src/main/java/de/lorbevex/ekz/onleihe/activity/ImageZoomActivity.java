package de.lorbevex.ekz.onleihe.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonSyntaxException;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.backend.Serialization;
import de.lorbevex.ekz.onleihe.binding2.EntryItemBinding;
import de.lorbevex.ekz.onleihe.model.MobileSearchEntry;

/**
 * Shows a search entry's cover full screen; tapping the image acts as back.
 */
public class ImageZoomActivity extends TabBarActivity {

    public static void start(Activity activity, MobileSearchEntry mobileSearchEntry, View sharedView) {
        Intent intent = new Intent(activity, ImageZoomActivity.class);
        // The entry travels as a Gson JSON string in the extras.
        intent.putExtra("mobileSearchEntry", Serialization.getGson().toJson(mobileSearchEntry));
        // The drawing cache supplies the thumbnail for the scale-up animation. Clearing the
        // pressed state first keeps the press highlight out of it.
        sharedView.setDrawingCacheEnabled(true);
        sharedView.setPressed(false);
        sharedView.refreshDrawableState();
        ActivityOptions options = ActivityOptions.makeThumbnailScaleUpAnimation(sharedView, sharedView.getDrawingCache(), 0, 0);
        activity.startActivity(intent, options.toBundle());
    }

    private MobileSearchEntry mobileSearchEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EntryItemBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_image_zoom);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String entryJson = extras.getString("mobileSearchEntry");
            // Missing or malformed JSON leaves the entry null, and the activity then finishes at
            // once.
            if (entryJson != null) {
                try {
                    mobileSearchEntry = Serialization.getGson().fromJson(entryJson, MobileSearchEntry.class);
                } catch (JsonSyntaxException e) {
                    // ignore
                }
            }
        }
        if (mobileSearchEntry != null) {
            binding.setEntry(mobileSearchEntry);
            binding.coverImage.setOnClickListener(v -> onImageClicked(v));
        } else {
            finish();
        }
    }

    private void onImageClicked(View v) {
        onBackPressed();
    }
}
