/*
 * Builds the rows of a navigation drawer from two parallel arrays, one of names and one of icon
 * resources, indexed by position. Row 0 is a logo header, and every other row shows an optional
 * icon and name whose styling depends on whether that slot holds an icon resource. For the header,
 * getView calls loadLogo, which stores the image view, application and library in fields, builds a
 * density-specific logo URL and starts a LinkChecker task. The task probes that URL on a
 * background thread, then shows either the density logo or the plain library logo in the stored
 * view. These fields hold the most recent loadLogo call's values, and a running task reads them
 * when it finishes.
 */
package de.lorbevex.ekz.onleihe.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.OnleiheApplication;
import de.lorbevex.ekz.onleihe.common.Util;
import de.lorbevex.ekz.onleihe.model.Library;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;

/**
 * Adapter for loading logo image in drawer.
 */
public class DrawerItemAdapter extends BaseAdapter {
    public final static String TAG = "DrawerItemAdapter";

    private Context context;
    private String[] itemNames;
    private TypedArray itemIcons;

    /**
     * Set by loadLogo and read again by LinkChecker.onPostExecute to reach the library when
     * falling back to the plain logo.
     */
    OnleiheApplication app = null;
    private Library mLibrary = null;

    /**
     * The header image view and probed URL are stored here because the background task only
     * receives the URL and must find both again when it finishes.
     */
    private ImageView ivNavLogo = null;
    private String logoUrlDensity = null;
    /**
     * Captured from the name view each time a new row is inflated, so icon rows can get back the
     * layout's own typeface after a recycled row had Typeface.DEFAULT.
     */
    private Typeface defaultNameTypeface = null;

    public DrawerItemAdapter(Context context, String[] itemNames,
                             TypedArray itemIcons) {
        this.context = context;
        this.itemNames = itemNames;
        this.itemIcons = itemIcons;
    }

    @Override
    public int getCount() {
        return itemNames.length;
    }

    @Override
    public Object getItem(int position) {
        return itemNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;
        // Only new rows are inflated; a recycled row keeps the visibility and background it had,
        // which is why the branches below set visibility explicitly every time.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = inflater.inflate(R.layout.custom_nav_drawer_item, parent, false);
            defaultNameTypeface = ((TextView) item.findViewById(R.id.nav_drawer_item_name)).getTypeface();
        }

        // In the header row the logo container is shown only when an icon array exists, and the
        // navpoint container is hidden either way.
        if (position == 0) {
            if (itemIcons != null) {
                item.findViewById(R.id.nav_drawer_item_logo).setVisibility(View.VISIBLE);
                ImageView itemIcon = (ImageView) item.findViewById(R.id.nav_drawer_item_logo_image);
                // The bundled resource is shown at once; loadLogo may later replace it with an
                // image loaded from the network into the same view.
                itemIcon.setImageResource(itemIcons.getResourceId(position, -1));
                // --- Load high resolution logo
                loadLogo(itemIcon);
                item.setBackgroundColor(Color.WHITE);
            } else {
                item.findViewById(R.id.nav_drawer_item_logo).setVisibility(View.GONE);
            }
            item.findViewById(R.id.nav_drawer_item_navpoint).setVisibility(View.GONE);
        } else {
            item.findViewById(R.id.nav_drawer_item_logo).setVisibility(View.GONE);
            item.findViewById(R.id.nav_drawer_item_navpoint).setVisibility(View.VISIBLE);
            if (itemIcons != null) {
                // getResourceId returns the -1 default when the slot holds no resource; such rows
                // hide the icon, use the R.color.background colour, and below get Typeface.DEFAULT
                // for their name.
                if (itemIcons.getResourceId(position, -1) == -1) {
                    item.findViewById(R.id.nav_drawer_item_icon).setVisibility(View.GONE);
                    item.setBackgroundColor(item.getResources().getColor(R.color.background));
                } else {
                    ImageView itemIcon = (ImageView) item.findViewById(R.id.nav_drawer_item_icon);
                    itemIcon.setVisibility(View.VISIBLE);
                    itemIcon.setImageResource(itemIcons.getResourceId(position, -1));
                    item.setBackgroundColor(item.getResources().getColor(R.color.white));
                }
            } else {
                item.findViewById(R.id.nav_drawer_item_icon).setVisibility(View.GONE);
            }

            if (itemNames != null) {
                TextView itemName = (TextView) item.findViewById(R.id.nav_drawer_item_name);
                // An empty name hides the text view instead of showing a blank line.
                if (itemNames[position].isEmpty()) {
                    itemName.setVisibility(View.GONE);
                } else {
                    itemName.setVisibility(View.VISIBLE);
                    itemName.setText(itemNames[position]);
                }
                // If there is no icon array, the row keeps the captured typeface even though its
                // icon is hidden.
                if(itemIcons != null && itemIcons.getResourceId(position, -1) == -1) {
                    itemName.setTypeface(Typeface.DEFAULT);
                } else {
                    itemName.setTypeface(defaultNameTypeface);
                }

            } else {
                item.findViewById(R.id.nav_drawer_item_name).setVisibility(View.GONE);
            }

        }

        return item;
    }

    /**
     * Checks application, library and if logo exists
     * Sets high resolution logo with density corresponding to screen of the device.
     * Checks that URL actually exists via {@link LinkChecker} class.
     * @param view ImageView of nav_drawer_item_logo_image
     */
    public void loadLogo(View view) {
        ivNavLogo = (ImageView) view;
        app = (OnleiheApplication) view.getContext().getApplicationContext();

        if (app != null) {
            if (ivNavLogo != null) {
                mLibrary = app.getLibrary();
                if (mLibrary != null) {
                    // The return value of getData is not used here.
                    app.getData("logo");
                    logoUrlDensity = addDensityToUrl(mLibrary.logoUrl, "_" + Util.getDensityName(context));
                    new LinkChecker().execute(logoUrlDensity);
                }
            }
        }
    }

    /**
     * Check if link with particular density actually exists
     */
    public class LinkChecker extends AsyncTask<String, Integer, Boolean> {
        public final static String TAG = "LinkChecker";

        public LinkChecker() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Using HTTP GET request.
         *
         * @param params Checked URL
         * @return true if returned 200
         * implies what logo exists in high resolution.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Starts as false. A malformed URL or an I/O error leaves responseCode at 0, which
            // maps to false below.
            Boolean isLinkExisting = false;
            if (params == null) {
                return isLinkExisting;
            }

            URL u = null;
            HttpURLConnection huc = null;
            int responseCode = 0;
            if (params[0] != null) {
                try {
                    u = new URL(params[0]);
                } catch (MalformedURLException e) {
                    Log.e(TAG, "LinkChecker URL = " + params[0]);
                    ACRA.getErrorReporter().putCustomData("LinkChecker URL", params[0]);
                    e.printStackTrace();
                }
                if (u != null) {
                    try {
                        huc = (HttpURLConnection) u.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (huc != null) {
                        try {
                            huc.setRequestMethod("GET");
                        } catch (ProtocolException e) {
                            e.printStackTrace();
                        }
                        try {
                            huc.connect();
                            responseCode = huc.getResponseCode();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Only exactly 200 counts as existing. Any other code, or 0 after a
                        // failure, makes onPostExecute fall back to the plain logo URL.
                        switch (responseCode) {
                            case HttpURLConnection.HTTP_OK:
                                isLinkExisting = true;
                                break;
                            default:
                                isLinkExisting = false;
                        }
                        // Reached even when connect failed, because each exception is caught
                        // above.
                        huc.disconnect();
                    }
                }
            } else {
                Log.e(TAG, "LinkChecker URL = " + params[0]);
                ACRA.getErrorReporter().putCustomData("LinkChecker URL", params[0]);
            }
            return isLinkExisting;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Display image from corresponding URL
         * or if link does'nt exist than display standard logo URL.
         * @param aBoolean URL exists or not
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // This runs on the main thread, so the image view can be updated here. It uses the
            // fields as they stand now, not as they were when the task started.
            if (aBoolean) {
                ImageLoader.getInstance().displayImage(logoUrlDensity, ivNavLogo);
            } else if (app != null) { // --- желательно на этот момент приложение бы обновилось
                // The library is fetched again if it was missing, and the plain logo is shown only
                // when the library, its logoUrl and the view are all present.
                if (mLibrary == null) {
                    mLibrary = app.getLibrary();
                }
                if (mLibrary != null && mLibrary.logoUrl != null && ivNavLogo != null) {
                    ImageLoader.getInstance().displayImage(mLibrary.logoUrl, ivNavLogo);
                }
            }
        }
    }

    /**
     * Return another StringUrl that includes density.
     *
     * @param logoUrl checked URL
     * @param density string density
     * @return StringUrl that includes density.
     */
    private String addDensityToUrl(String logoUrl, String density) {
        String logoUrlDensity = null;
        if (logoUrl != null && logoUrl.contains(".")) {
            String[] logoUrlParts = logoUrl.split("\\.");
            if (logoUrlParts.length > 0) {
                logoUrlParts[logoUrlParts.length - 2] += density;
                logoUrlDensity = StringUtils.join(logoUrlParts, ".");
            } else {
                // split drops trailing empty strings, so a string made only of dots yields an
                // empty array and takes this branch.
                logoUrlDensity = logoUrl.replace(".", density + ".");
            }
        }
        // Null when logoUrl is null or contains no dot.
        return logoUrlDensity;
    }

}
