/*
 * Picks one entry from an ImageResources list by pixel width and loads its URL into an ImageView
 * with Picasso. The caller's placeholder is shown when there is nothing to load. Every public
 * method funnels through selectImageResource. A null or empty list cancels any pending load and
 * shows the placeholder.
 */
package de.lorbevex.ekz.onleihe.binding;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.lorbevex.ekz.onleihe.model.ImageResource;
import de.lorbevex.ekz.onleihe.model.ImageResources;
import de.lorbevex.ekz.onleihe.util.CropBottomTransformation;

import java.util.Collections;
import java.util.List;

public class ImageResourceBindings {

    public static void loadImage(ImageView view, ImageResources resources, Drawable placeHolder, float maxWidth) {
        loadImageScaled(view, resources, placeHolder, maxWidth, 0f);
    }

    public static void loadImageScaled(ImageView view, ImageResources resources, Drawable placeHolder, float width, float height) {
        Picasso picasso = Picasso.with(view.getContext());
        // A null resources object is treated like an empty list.
        List<ImageResource> allResources = resources == null ? Collections.emptyList() : resources.images;
        // The float width is truncated, so 120.9 becomes 120 and is used both for selection and
        // for the resize.
        final int widthRes = (int) width;
        ImageResource resource = selectImageResource(allResources, widthRes, true);
        if (resource == null) {
            picasso.cancelRequest(view);
            view.setImageDrawable(placeHolder);
        } else {
            RequestCreator req = picasso.load(resource.url);
            // A height of 0 means unscaled mode: the image is fitted inside the view.
            if (height == 0f) {
                req.centerInside().fit().placeholder(placeHolder).into(view);
            } else {
                // A width with height 0 asks Picasso to keep the aspect ratio. The result then
                // goes to CropBottomTransformation with the requested height.
                req.resize(widthRes, 0)
                        .transform(new CropBottomTransformation((int) height))
                        .placeholder(placeHolder)
                        .into(view);
            }
        }
    }

    public static void loadLargestImage(ImageView view, ImageResources resources, Drawable placeHolder) {
        Picasso picasso = Picasso.with(view.getContext());
        List<ImageResource> allResources = resources == null ? Collections.emptyList() : resources.images;
        // Integer.MAX_VALUE leaves every width below the target, so the widest entry wins. It is
        // then centre-cropped to fill the view.
        ImageResource resource = selectImageResource(allResources, Integer.MAX_VALUE, true);
        if (resource == null) {
            picasso.cancelRequest(view);
            view.setImageDrawable(placeHolder);
        } else {
            picasso.load(resource.url)
                    .centerCrop().fit()
                    .placeholder(placeHolder)
                    .into(view);
        }
    }

    public static void loadBestImage(ImageView view, ImageResources resources, Drawable placeHolder) {
        // Float.MAX_VALUE truncates to Integer.MAX_VALUE, so this picks the widest entry too, but
        // fits it inside the view instead of cropping.
        loadImageScaled(view, resources, placeHolder, Float.MAX_VALUE, 0f);
    }

    // Picks the smallest image reaching the given size, or else the largest one below it.
    private static ImageResource selectImageResource(List<ImageResource> allResources, int maxWidth, boolean byWidth) {
        // Missing widths count as 0. The scan only ever replaces the best entry. Example with
        // target 250 and widths 100, 300, 200: 300 replaces 100 because it reaches the target; 200
        // is below it while 300 is not, so 300 is kept.
        int count = allResources.size();
        if (count == 0) {
            return null;
        }
        ImageResource bestResult = allResources.get(0);
        for (int i = 1; i < count; i++) {
            ImageResource current = allResources.get(i);
            int w1 = (byWidth ? bestResult.width : bestResult.height) == null ? 0 : (byWidth ? bestResult.width : bestResult.height);
            int w2 = (byWidth ? current.width : current.height) == null ? 0 : (byWidth ? current.width : current.height);
            boolean w2Maller = w2 < maxWidth;
            boolean w1Maller = w1 < maxWidth;
            boolean w2MoreLarge = w1 < w2;
            // The first clause trades up while both are below the target. The second takes an
            // entry reaching the target if the best is still below it or is no narrower. Equal
            // widths therefore let the later entry win.
            if ((w2Maller && w1Maller && w2MoreLarge) ||
                    (!w2Maller && (w1Maller || !w2MoreLarge))) {
                bestResult = current;
            }
        }
        return bestResult;
    }

}
