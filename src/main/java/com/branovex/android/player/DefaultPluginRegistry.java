/*
 * Registers the SDK's built-in plugins with PlayerSDK each time this plugin is registered: three
 * renderer plugins plus a subtitle renderer plugin, one player-view plugin, an EmptySubtitleOutput
 * and four player plugins. The nested classes make up the view plugin: the factory returns a new
 * holder per call, and each holder builds its SubtitleView lazily from the context of the player
 * view it is attached to.
 */
package com.branovex.android.player;

import android.util.Log;
import android.view.View;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.subtitle.EmptySubtitleOutput;
import com.branovex.android.view.PlayerViewHolder;
import com.google.android.exoplayer2.ui.SubtitleView;

public final class DefaultPluginRegistry extends Plugin {

    @Override
    protected void onRegister() {
        PlayerSDK.registerRendererPlugin(new DefaultBuilderFactory());
        PlayerSDK.registerRendererPlugin(new WidevineBuilderFactory());
        PlayerSDK.registerRendererPlugin(new PlayReadyCapabilitiesFactory());

        // Subtitles
        PlayerSDK.registerRendererPlugin(new SubtitleRendererProvider());
        PlayerSDK.registerPlayerViewPlugin(new DefaultSubtitleComponentFactory());
        // Assigns the static field directly, replacing any subtitle output set before.
        PlayerSDK.subtitleOutput = new EmptySubtitleOutput();

        // LicenseLoader2.findPlugin takes the first plugin from PlayerSDK.getPlayerPlugins whose
        // isSupported accepts, so when several accept the same content type the order of that list
        // decides.
        PlayerSDK.registerPlayerPlugin(new DashPlaybackPlugin());
        PlayerSDK.registerPlayerPlugin(new AdaptivePlugin());
        PlayerSDK.registerPlayerPlugin(new SsRendererFactory());
        PlayerSDK.registerPlayerPlugin(new ExtractorPlugin());
    }

    private static class DefaultSubtitleComponentFactory implements PlayerViewPlugin {
        @Override
        public PlayerViewComponent createComponent() {
            // A new holder per call, so each player view gets its own SubtitleView.
            return new SubtitleViewComponent();
        }

        @Override
        public String toString() {
            return "DefaultSubtitlesViewComponent";
        }
    }

    private static class SubtitleViewComponent implements PlayerViewHolder {

        private PlayerComponent playerView;
        private SubtitleView subtitleView;

        @Override
        public void attachView(PlayerComponent view) {
            this.playerView = view;
        }

        @Override
        public void detachView(PlayerComponent view) {
            // The argument is not compared with the attached view; any detach clears the
            // reference, but a SubtitleView already built is kept and returned by later getView
            // calls.
            playerView = null;
        }

        @Override
        public View getView() {
            // The view is created once, from the attached player's root-view context; before any
            // attach, with no view built earlier, this logs and returns null.
            if (playerView != null && subtitleView == null) {
                subtitleView = new SubtitleView(playerView.getRootView().getContext());
            } else if (subtitleView == null) {
                Log.w("SubtitlesPlugin", "Unable to create view component! No PlayerView available!");
            }

            return subtitleView;
        }

        @Override
        public Class getComponentClass() {
            // Reports the interface type, not the concrete holder class.
            return PlayerViewHolder.class;
        }
    }
}
