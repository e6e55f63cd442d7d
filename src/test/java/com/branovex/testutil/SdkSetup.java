package com.branovex.testutil;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.sdk.downloader.DownloadBinder;
import com.branovex.sdk.downloader.DownloadNotification;
import com.branovex.sdk.downloader.DownloaderPlugin;
import com.branovex.stub.NativeParts;
import com.branovex.stub.RegistrationServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the player SDK once per test JVM the way the app does: with the downloader plug-in, a
 * licence loader and the registration URL pointing at the refusing stand-in on this machine.
 */
public final class SdkSetup {

    public static RegistrationServer registration;

    private SdkSetup() {
    }

    public static synchronized void init() throws Throwable {
        if (registration == null) {
            NativeParts.install();
            registration = RegistrationServer.start(0);
            PlayerSDK.registrationUrl = registration.url();
            PlayerSDK.registerPlugin(new DownloaderPlugin(new DownloadNotification(1) {
                @Override
                public Notification buildNotification(DownloadBinder binder, Context context) {
                    return new Notification.Builder(context, "downloads").setContentTitle("Downloads").build();
                }
            }, 2, 1));
            PlayerSDK.init(RuntimeEnvironment.getApplication(),
                    () -> "test-licence-key".getBytes(StandardCharsets.UTF_8));
        }
        installAudioDecoder();
        awaitInitialized();
    }

    /**
     * The device stand-in for playback: an AAC decoder in the device's codec list (Robolectric's
     * MediaCodec passes the data through; the sound itself is not the result here).
     */
    public static void installAudioDecoder() {
        // ExoPlayer keeps the device's decoder list across tests; it is read again for this one
        com.google.android.exoplayer2.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        android.media.MediaFormat format = new android.media.MediaFormat();
        format.setString(android.media.MediaFormat.KEY_MIME, "audio/mp4a-latm");
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("test.aac.decoder")
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).build())
                .build());
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("test.aac.decoder",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
    }

    /**
     * PlayerSDK finishes its start on the main looper; runs the looper until it has.
     */
    public static void awaitInitialized() throws Throwable {
        final Throwable[] failure = new Throwable[1];
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.ensureInitialized();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        waiter.start();
        while (waiter.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            waiter.join(10);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds (and no further) or the
     * time is up.
     */
    public static boolean runTasksUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // counted in 10 ms sleeps: the test's clock is Robolectric's and does not run by itself
        long rounds = timeoutMs / 10;
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (rounds-- <= 0) {
                return false;
            }
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        return true;
    }

    /**
     * Runs the main looper until the condition holds or the time is up.
     */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // counted in 10 ms sleeps: the test's clock is Robolectric's and does not run by itself
        for (long rounds = timeoutMs / 10; rounds > 0; rounds--) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
