/*
 * Fetches global news in the device's language and posts a notification once for each new global
 * news hash. run submits the request through TaskRunner. onDone compares the response hash with
 * the NewsHash stored under newsHash and saves the new hash. Only then, if the global body is not
 * empty, does it build a notification that opens DrawerActivity on InfoTabsFragment. The builder
 * is created once per instance, on the channel named by LaunchTarget.NEWS, and reused for each
 * notification.
 */
package de.lorbevex.ekz.onleihe.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.activity.DrawerActivity;
import de.lorbevex.ekz.onleihe.backend.api.AccountService;
import de.lorbevex.ekz.onleihe.backend.response.NewsResponse;
import de.lorbevex.ekz.onleihe.fragment.InfoTabsFragment;
import de.lorbevex.ekz.onleihe.media.LaunchTarget;
import de.lorbevex.ekz.onleihe.model.local.NewsHash;
import de.lorbevex.ekz.onleihe.util.background.BackgroundJob;

public class NewsNotifier implements Runnable {

    private final Context mContext;
    private final PreferenceStore mStorageUtil;
    private final AccountService apiClient;

    final NotificationCompat.Builder builder;

    public NewsNotifier(Context context, PreferenceStore storageUtil, AccountService apiClient) {
        this.mContext = context;
        this.mStorageUtil = storageUtil;
        this.apiClient = apiClient;
        builder = new NotificationCompat.Builder(mContext, LaunchTarget.NEWS.name());
    }

    @Override
    public void run() {
        String langCode = TaskRunner.getLanguageCode(mContext);
        TaskRunner.submit(apiClient.getNews(null, langCode)).done(new BackgroundJob<NewsResponse>() {

            @Override
            public void onDone(NewsResponse newsResponse) {
                showNewsNotification(newsResponse);
            }

            public void showNewsNotification(NewsResponse newsResponse) {
                NewsHash newsHash = mStorageUtil.getObject("newsHash", NewsHash.class);
                // A missing stored record counts as a change.
                if (newsHash == null || !AppUtils.equalsNullSafe(newsHash.hashGlobal, newsResponse.hashGlobal)) {
                    if (newsHash == null) {
                        newsHash = new NewsHash();
                    }
                    newsHash.hashGlobal = newsResponse.hashGlobal;
                    // The hash is saved before the body check, so news with an empty body is still
                    // marked as seen and will not notify later under the same hash.
                    mStorageUtil.putJsonable("newsHash", newsHash);
                    // new news has been loaded, show notification
                    if (!TextUtils.isEmpty(newsResponse.htmlGlobalBody)) {

                        builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon));
                        builder.setSmallIcon(R.drawable.ic_notification);
                        builder.setContentTitle(mContext.getString(R.string.news_global_notification_title));
                        builder.setContentText(mContext.getString(R.string.news_global_notification_text));
                        builder.setAutoCancel(true);

                        Intent notificationIntent = new Intent(mContext, DrawerActivity.class);
                        notificationIntent.putExtra("fragmentClassName", InfoTabsFragment.class.getName());
                        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent
                        // with the same request code.
                        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, R.id.request_code_about, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(pendingIntent);
                        NotificationManagerCompat nm = NotificationManagerCompat.from(mContext);
                        // Using R.id.news_notification as the fixed id replaces any earlier news
                        // notification instead of adding another.
                        nm.notify(R.id.news_notification, builder.build());
                    }
                }
            }
        });
    }
}
