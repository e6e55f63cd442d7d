/*
 * Decides whether playback may go on when more than one display is involved and keeps the player
 * told of display changes. A RouteCallback from createRouteCallback, passed to
 * registerRouteCallback, listens to the system MediaRouter, builds a DisplayInfo from the selected
 * route and the displays with a non-zero size, and calls onDisplayChanged on the OfflineKeyStore
 * only when that info differs from the last one. isDisplayAllowed judges such an info against a
 * bit-flag setting and the presence of a DRM configuration. Unregistering must pass the same
 * callback instance that was registered.
 */
package com.branovex.android.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaRouter;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import com.branovex.analytics.Analytics;
import com.branovex.android.drm.DrmConfiguration;

import java.util.ArrayList;
import java.util.List;

class DisplayHelper {
    static void registerRouteCallback(Context context, RouteCallback callback) {
        // A null callback makes both register and unregister do nothing.
        if (callback == null) {
            return;
        }

        final MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // updateRoute queries the selected route with the same type mask. Calling it at once
        // pushes the current display state to the player without waiting for a router event;
        // lastInfo is still null, so this first update always notifies.
        router.addCallback(8388615, callback);
        callback.updateRoute(null);
    }

    static void unregisterRouteCallback(Context context, RouteCallback callback) {
        if (callback == null) {
            return;
        }

        final MediaRouter router = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        router.removeCallback(callback);
    }

    static RouteCallback createRouteCallback(Context c, OfflineKeyStore p) {
        return new RouteCallback(c, p);
    }

    static boolean isDisplayAllowed(DisplayInfo displayInfo, int setting, DrmConfiguration info) {
        // Inputs are recorded before any decision, so Analytics sees them for allowed and refused
        // displays alike.
        Analytics.set("CL-Display-Setting", setting);
        Analytics.set("CL-Display-Count", displayInfo.displayCount);
        Analytics.setFlag("CL-Display-Remote", displayInfo.remote);
        Analytics.setFlag("CL-Display-Secure", displayInfo.secure);

        // Exactly one valid display always passes; a count of 0, where every display was dropped
        // for a zero size, falls through to the setting bits.
        if (displayInfo.displayCount == 1) {
            return true;
        }

        // The remaining checks run in order and the first that passes allows: bit 8 alone, bit 2
        // when no DRM configuration is given, bit 4 when the info is secure. Example: setting 6
        // with two displays, a DRM configuration and secure false fails bit 8, skips bit 2 because
        // a configuration exists, and fails bit 4 on secure, so it returns false.
        if ((setting & 8) > 0) {
            return true;
        }

        if (info == null && ((setting & 2) > 0)) {
            return true;
        }

        if (((setting & 4) > 0) && displayInfo.secure) {
            return true;
        }

        final String message = "Secondary display usage not permitted!"
                + " SDK-Setting: " + setting
                + " Number of displays: " + displayInfo.displayCount
                + " DRM-Configuration: " + (info == null ? false : true)
                + " Display marked as secure: " + displayInfo.secure
                ;

        Log.w("DisplayHelper", message);
        Analytics.log("DisplayHelper", message);

        return false;
    }

    /**
     * Keeps only displays with a non-zero size; from API 17 the real size is checked, before that
     * the rect size, and either side being 0 drops the display. The list size becomes
     * DisplayInfo.displayCount.
     */
    private static List<Display> listValidDisplays(android.support.v4.hardware.display.DisplayManagerCompat displayManager) {
        final List<Display> displays = new ArrayList<>();

        final Point size = new Point();
        final Rect rectSize = new Rect();

        for (Display display : displayManager.getDisplays()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
                if (size.x == 0 || size.y == 0) {
                    Log.i("DisplayHelper", "Exclude Display '"
                            + display.getName()
                            + "' from check cause the real display size is reported as 0x0");
                    continue;
                }
            } else {
                display.getRectSize(rectSize);
                if (rectSize.width() == 0 || rectSize.height() == 0) {
                    Log.i("DisplayHelper", "Exclude Display from check cause the display rect size is reported as " + rectSize);
                    continue;
                }
            }

            displays.add(display);
        }

        return displays;
    }

    static class RouteCallback extends MediaRouter.SimpleCallback {
        private final Context context;
        private final OfflineKeyStore player;
        /**
         * The info last seen, or null before the first update; used to suppress notifications that
         * repeat the same state.
         */
        private DisplayInfo lastInfo;

        public RouteCallback(Context context, OfflineKeyStore player) {
            this.context = context;
            this.player = player;
            lastInfo = null;
        }

        private void updateRoute(MediaRouter.RouteInfo i) {
            MediaRouter.RouteInfo routeInfo = i;

            // A null route means querying the route selected now; onRouteChanged relies on this
            // because the changed route need not be the selected one.
            if (routeInfo == null) {
                MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
                routeInfo = mediaRouter.getSelectedRoute(8388615);
            }
            DisplayInfo info = buildDisplayInfo(routeInfo);
            // only notify on a change
            if (lastInfo == null || !lastInfo.equals(info)) {
                if (player != null) {
                    player.onDisplayChanged(info);
                }
            }

            lastInfo = info;
        }

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo selectedRouteInfo) {
            updateRoute(selectedRouteInfo);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo routeInfo) {
            updateRoute(null);
        }

        private DisplayInfo buildDisplayInfo(MediaRouter.RouteInfo selectedRouteInfo) {
            if (selectedRouteInfo == null) {
                // With no route the info reads as one local, non-secure display, which
                // isDisplayAllowed always accepts.
                return new DisplayInfo(false, false, 1);
            }

            boolean remote, secure;

            // The display count comes from the size-filtered list, not from the route.
            List<Display> allDisplays = listValidDisplays(android.support.v4.hardware.display.DisplayManagerCompat.getInstance(context));

            // Check if the route plays remotely
            remote = (selectedRouteInfo.getPlaybackType() & MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) != 0;
            // Display flags are only available from API 17 on
            secure = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? allDisplaysPresentable(allDisplays) : false;

            // Below API 17 secure is always false, so there only bit 8, or bit 2 without DRM, can
            // allow several displays.
            return new DisplayInfo(remote, secure, allDisplays.size());
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private boolean allDisplaysPresentable(List<Display> allDisplays) {
            // An empty list counts as presentable, so secure is true when no display passed the
            // size filter; every listed display needs both the secure flag and protected-buffer
            // support.
            for (Display d : allDisplays) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final int flags = d.getFlags();

                    final boolean secureDisplay = (flags & Display.FLAG_SECURE) != 0;
                    final boolean protectedBuffers = (flags & Display.FLAG_SUPPORTS_PROTECTED_BUFFERS) != 0;

                    if (!secureDisplay || !protectedBuffers) {
                        return false;
                    }
                }
            }

            return true;
        }
    }
}
