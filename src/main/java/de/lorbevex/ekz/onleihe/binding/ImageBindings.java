/*
 * Image binding adapters for ImageView. They tint the current drawable, set or clear a resource
 * drawable, and load a remote image through Picasso with a fallback resource.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.content.res.ColorStateList;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.datagroup.android.util.DrawableTintUtils;

public class ImageBindings {

    public static void setImageTint(ImageView view, ColorStateList tint) {
        // With no drawable or no tint, the view is left exactly as it was.
        if (view.getDrawable() != null && tint != null) {
            view.setImageDrawable(DrawableTintUtils.tintDrawable(view.getDrawable(), tint));
        }
    }

    public static void setImageResourceId(ImageView view, int resId) {
        // A resource id of 0 clears the image instead of being passed to setImageResource.
        if (resId == 0) {
            view.setImageDrawable(null);
        } else {
            view.setImageResource(resId);
        }
    }

    public static void loadImageUrl(ImageView view, String imageUrl, int errorAndDefaultImage) {
        // A null URL shows the fallback resource directly. The URL branch passes the same resource
        // to placeholder(...).
        if (imageUrl == null) {
            // Cancelling first keeps an earlier, still-running Picasso load for this view from
            // replacing the fallback image when it completes.
            Picasso.with(view.getContext()).cancelRequest(view);
            view.setImageResource(errorAndDefaultImage);
        } else {
            // centerInside with fit scales the downloaded image to the view's bounds without
            // cropping.
            Picasso.with(view.getContext())
                    .load(imageUrl)
                    .centerInside()
                    .fit()
                    .placeholder(errorAndDefaultImage)
                    .into(view);
        }
    }
}
