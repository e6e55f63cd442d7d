/*
 * Supplies text renderers for subtitle tracks. The capabilities object it creates answers only for
 * TrackType.Subtitle. createRenderer takes a SubtitleView from the player view's PlayerViewHolder
 * plugin or builds a new one, applies the CaptionStyle defaults, and binds it to a TextRenderer
 * whose listener pushes cues into that view. All renderers share one decoder factory that maps a
 * sample MIME type to a decoder class loaded by name, so a MIME type with no mapping or a missing
 * class is reported as unsupported.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.subtitle.CaptionStyle;
import com.branovex.android.view.PlayerViewHolder;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.List;

/**
 * A {@link RendererCapabilitiesProvider} for subtitle formats that can be played
 * back using the {@link TextRenderer}.
 */
public class SubtitleRendererProvider implements RendererCapabilitiesProvider {

    /**
     * Shared by every TextRenderer built through any capabilities object from this provider.
     */
    private SubtitleDecoderFactory decoderFactory = new SubtitleDecoderFactory() {
        @Override
        public boolean supportsFormat(Format format) {
            // A format is supported exactly when a decoder class is found for its MIME type. A
            // null MIME type is unsupported.
            return findDecoderClass(format.sampleMimeType) != null;
        }

        @Override
        public SubtitleDecoder createDecoder(Format format) {
            try {
                Class<?> decoderClass = findDecoderClass(format.sampleMimeType);
                if (decoderClass == null) {
                    // This exception is caught by the catch below and rethrown wrapped in an
                    // IllegalStateException.
                    throw new IllegalArgumentException("Attempted to create decoder for unsupported format");
                }
                // The two CEA-608 MIME types need a three-argument constructor taking the MIME
                // type, the accessibility channel and a timeout. Every other mapped decoder uses
                // its no-argument constructor.
                if (!format.sampleMimeType.equals("application/cea-608") && !format.sampleMimeType.equals("application/x-mp4-cea-608")) {
                    return (SubtitleDecoder) decoderClass.asSubclass(SubtitleDecoder.class).getConstructor().newInstance();
                } else {
                    // 2.14.2's Cea608Decoder also takes the data channel timeout (its minimum, 16 s).
                    return (SubtitleDecoder) decoderClass.asSubclass(SubtitleDecoder.class).getConstructor(String.class,
                            int.class, long.class).newInstance(format.sampleMimeType, format.accessibilityChannel, 16000L);
                }
            } catch (Exception e) {
                // Any reflection failure, such as a missing constructor, becomes an unchecked
                // exception.
                throw new IllegalStateException("Unexpected error instantiating decoder", e);
            }
        }

        // Returns null for a null MIME type, an unmapped MIME type, or a class that cannot be
        // loaded.
        private Class<?> findDecoderClass(String mimeType) {
            if (mimeType == null) {
                return null;
            }
            try {
                switch (mimeType) {
                    case "text/vtt":
                        return Class.forName("com.google.android.exoplayer2.text.webvtt.WebvttDecoder");
                    case "application/ttml+xml":
                        return Class.forName("com.google.android.exoplayer2.text.ttml.TtmlDecoder");
                    case "application/x-mp4-vtt":
                        return  Class.forName("com.google.android.exoplayer2.text.webvtt.Mp4WebvttDecoder");
                    case "application/x-subrip":
                        return  Class.forName("com.google.android.exoplayer2.text.subrip.SubripDecoder");
                    case "application/x-quicktime-tx3g":
                        return  Class.forName("com.google.android.exoplayer2.text.tx3g.Tx3gDecoder");
                    // Both CEA-608 MIME types map to the same decoder class.
                    case "application/cea-608":
                    case "application/x-mp4-cea-608":
                        return  Class.forName("com.google.android.exoplayer2.text.cea.Cea608Decoder");
                }
            } catch (ClassNotFoundException e) {
                return null;
            }

            return null;
        }
    };

    @Override
    public RendererCapabilities createCapabilities() {
        // Each call returns a new capabilities object, but all of them share the provider's
        // decoderFactory.
        return new SubtitleRendererFactory();
    }

    /**
     * A {@link RendererCapabilities} which creates {@link TextRenderer}s.
     */
    class SubtitleRendererFactory implements RendererCapabilities {

        @Override
        public boolean supportsTrackType(TrackType type, DrmConfiguration drmConfiguration) {
            return type == TrackType.Subtitle;
        }

        @Override
        public boolean isDefault() {
            // Never reported as the default renderer provider.
            return false;
        }

        @Override
        public com.google.android.exoplayer2.Renderer buildRenderers(Context context, TrackType type, DrmConfiguration drmConfiguration) {
            if (supportsTrackType(type, drmConfiguration)) {
                // Built with no view, so the listener drops every cue, and with no output looper.
                return createTextRenderer(null, null);
            }
            return null;
        }

        @Override
        public RendererBinding createRenderer(final TrackType trackType, OfflineKeyStore offlineKeyStore, DrmConfiguration drmConfiguration) {
            if (supportsTrackType(trackType, drmConfiguration)) {
                SubtitleView view = null;
                // First try to find it in the view component
                final PlayerComponent component = offlineKeyStore.getPlayerComponent();
                // The view is looked up only when the player component is a PlayerView that has a
                // PlayerViewHolder plugin.
                if (component != null && component instanceof PlayerView) {
                    PlayerViewHolder playerViewHolder = ((PlayerView) component).findPluginComponent(PlayerViewHolder.class);
                    if (playerViewHolder != null) {
                        // The cast assumes the holder's view is a SubtitleView.
                        view = (SubtitleView) playerViewHolder.getView();
                    }
                }

                if (view == null) {
                    Log.w("DefaultSubtitles", "Unable to get Subtitles view from the player view component, manually creating the view now! " +
                            "You can not use the SubtitlesViewComponent to access it!");
                    // The fallback view is created with the key store's context. It is returned in
                    // the binding, so the caller can place it.
                    view = new SubtitleView(offlineKeyStore.getContext());
                }

                // Set the default style
                view.setStyle(
                        new CaptionStyleCompat(CaptionStyle.defaultForegroundColor, CaptionStyle.defaultBackgroundColor,
                                CaptionStyle.defaultWindowColor, CaptionStyle.defaultEdgeType, CaptionStyle.defaultEdgeColor,
                                CaptionStyle.defaultTypeface)
                );

                // Cues are delivered on the main handler's looper, so the SubtitleView is updated
                // on that thread.
                return new RendererBinding(createTextRenderer(view, offlineKeyStore.getMainHandler().getLooper()), view);
            }
            return null;
        }

        private TextRenderer createTextRenderer(SubtitleView view, Looper looper) {
            return new TextRenderer(new CuesListener(view), looper,
                    decoderFactory);
        }

        private class CuesListener implements com.google.android.exoplayer2.text.TextOutput {

            private final SubtitleView view;

            CuesListener(SubtitleView view) {
                this.view = view;
            }

            @Override
            public void onCues(List<Cue> cues) {
                // The view is null for renderers from buildRenderers; there, cues are ignored.
                if (view != null) {
                    view.setCues(cues);
                }
            }
        }
    }
}
