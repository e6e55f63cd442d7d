/*
 * A FrameLayout that hosts the video render view inside an inner contentFrame, sizing that frame
 * to the video aspect ratio and scaling mode. It creates a SurfaceView or TextureView on demand
 * and passes the resulting Surface to the current OfflineKeyStore controller. Whenever the surface
 * appears or goes away, the controller is told. When a controller is set, the view registers
 * itself, the ad helper, a video-size listener and the plugin components with it. Video size
 * events update aspectRatio, which triggers a relayout. contentFrame's onMeasure then calls
 * computeScaledSize.
 */
package com.branovex.android.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branovex.android.PlayerSDK;
import com.branovex.android.ads.AdView;
import com.branovex.sdk.R;

import java.util.Map;

public class PlayerView extends FrameLayout implements PlayerComponent {
    /**
     * The current output Surface; it is handed to the controller on creation and again whenever a
     * controller is set while it is valid.
     */
    protected Surface surface;
    protected View renderView;
    protected OfflineKeyStore playerController;
    private float aspectRatio;
    private PlayerViewComponentProxy pluginComponents;
    private AdView viewHelper;
    private ViewLifecycleDelegate lifecycleDelegate;
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surface = holder.getSurface();
            if (playerController != null) {
                playerController.setSurface(holder.getSurface());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (playerController != null) {
                playerController.setSurface(null);
            }
        }
    };
    private TextureView.SurfaceTextureListener textureCallback = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A new Surface wraps the texture; it is released again in onSurfaceTextureDestroyed.
            PlayerView.this.surface = new Surface(surface);
            if (PlayerView.this.playerController != null) {
                PlayerView.this.playerController.setSurface(PlayerView.this.surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (playerController != null) {
                playerController.setSurface(null);
            }
            if (PlayerView.this.surface != null) {
                PlayerView.this.surface.release();
                PlayerView.this.surface = null;
            }
            // Returning true tells TextureView to release the SurfaceTexture itself once this
            // callback ends.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    /**
     * Read by computeScaledSize: 2 keeps the offered size, 1 enlarges the fitted size until it
     * covers, and any other value fits inside.
     */
    private int scalingMode = 0;
    /**
     * 1 selects a TextureView and any other value a SurfaceView; it is set from the XML surface
     * attribute with default 0, or through setSurfaceType.
     */
    private int surfaceType = 0;
    private final PlayerEventAdapter videoSizeListener = new PlayerEventAdapter() {
        @Override
        public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
            // A 1920x1080 video with square pixels gives 1.777…; a zero height falls back to 1 to
            // avoid dividing by zero.
            setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
        }
    };
    protected FrameLayout contentFrame;
    private boolean secureSurface;
    private boolean surfaceHidden;

    /**
     * The three-argument constructor leaves helper and plugins unset, so they are created here;
     * secureSurface stays false on this path.
     */
    public PlayerView(Context context) {
        this(context, null, 0);
        if (!isInEditMode()) {
            initViewHelper();
            initViewPlugins();
        }
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        readAttributes(context, attrs);
        contentFrame = new FrameLayout(context, null, 0) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                Pair<Integer, Integer> computed = computeScaledSize(width, height);
                // The frame is measured a second time with EXACTLY specs only when the fitted size
                // differs, so a matching size costs one pass.
                if (width != computed.first || height != computed.second) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(computed.first, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(computed.second, MeasureSpec.EXACTLY));
                }
            }
        };
        // Index 0 keeps the video frame beneath any other children added to this view.
        addView(contentFrame, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyle, boolean createViewHelper, boolean disableSecureSurface) {
        this(context, attrs, defStyle);
        // Only this constructor can enable secureSurface, which is forwarded to each controller in
        // setPlayerController.
        this.secureSurface = !disableSecureSurface;
        if (!isInEditMode()) {
            if (createViewHelper) {
                initViewHelper();
            }
            initViewPlugins();
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerView, 0, 0);
        try {
            surfaceType = a.getInt(R.styleable.PlayerView_surface, 0);
        } finally {
            a.recycle();
        }
    }

    void initViewPlugins() {
        if (pluginComponents == null) {
            pluginComponents = PlayerViewComponentProxy.loadPlugins();
        }
    }

    void initViewHelper() {
        if (viewHelper == null) {
            viewHelper = new AdView(this);
        }
    }

    private void addTextureView() {
        TextureView view = new TextureView(getContext(), null);
        view.setSurfaceTextureListener(textureCallback);
        contentFrame.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        renderView = view;
    }

    private void addSurfaceView() {
        SurfaceView view = new SurfaceView(getContext());
        view.getHolder().addCallback(surfaceCallback);
        contentFrame.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The render view is marked secure unless offline mode is enabled; this needs API 17 and
        // is skipped in the layout editor.
        if (!isInEditMode() && Build.VERSION.SDK_INT >= 17) {
            view.setSecure(!PlayerSDK.offlineEnabled);
        }
        renderView = view;
        // Taken at once, but the surface may not be valid yet; setPlayerController checks isValid,
        // and surfaceCreated delivers it later.
        surface = view.getHolder().getSurface();
    }

    private void setAspectRatio(final float ratio) {
        // Relayout only on a real change; requestLayout on renderView reaches contentFrame, which
        // re-runs computeScaledSize.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            if (renderView != null) {
                renderView.requestLayout();
            }
        }
    }

    /**
     * Fits the given size to the video aspect ratio. Scaling mode 2 keeps the given size,
     * scaling mode 1 enlarges the fitted size until it covers the given size.
     */
    public Pair<Integer, Integer> computeScaledSize(final int width, final int height) {
        // A hidden surface measures as 0x0, so the frame collapses while the render view is kept.
        if (surfaceHidden) {
            return new Pair<>(0, 0);
        }
        if (aspectRatio == 0 || scalingMode == 2) {
            return new Pair<>(width, height);
        }
        // Relative gap between the video ratio and the offered ratio. With ratio 1.778 in a
        // 1000x1000 box the gap is about 0.78. The result is then width 1000 and height
        // (int)(1000/1.778) = 562, with scale 1000/562-1 ≈ 0.78. Gaps within 1% keep the size
        // unchanged.
        final float aspectDeformation = aspectRatio / ((float) width / height) - 1;
        if (Math.abs(aspectDeformation) <= 0.01F) {
            return new Pair<>(width, height);
        }
        int newWidth;
        int newHeight;
        float scale;
        if (aspectDeformation > 0) {
            newHeight = (int) (width / aspectRatio);
            scale = (float) height / newHeight - 1;
            newWidth = width;
        } else {
            newWidth = (int) (height * aspectRatio);
            scale = (float) width / newWidth - 1;
            newHeight = height;
        }
        // Mode 1 grows both sides by the leftover factor; in the example above this gives roughly
        // 1779x1000, which covers the box.
        if (scalingMode == 1) {
            newWidth += newWidth * scale;
            newHeight += newHeight * scale;
        }
        return new Pair<>(newWidth, newHeight);
    }

    @Override
    public OfflineKeyStore getPlayerController() {
        if (playerController == null) {
            // A controller is created lazily on first access and wired up through
            // setPlayerController.
            setPlayerController(new OfflineKeyStore(getContext()));
        }
        return playerController;
    }

    public void setPlayerController(OfflineKeyStore playerController) {
        // A different old controller is fully unhooked first: listener, component, ads and
        // plugins. Without this it would keep drawing to this view.
        if (this.playerController != null && playerController != this.playerController) {
            this.playerController.removePlayerListener(videoSizeListener);
            this.playerController.setPlayerComponent(null);
            this.playerController.setAdsPlugin((AdView) null);
            if(pluginComponents != null) {
                pluginComponents.detachView(this);
            }
        }
        this.playerController = playerController;
        if (this.playerController != null) {
            this.playerController.setPlayerComponent(this);
            this.playerController.setAdsPlugin(viewHelper);
            this.playerController.addPlayerListener(videoSizeListener);
            this.playerController.setSecureSurface(secureSurface);
            // Passed now only if already valid; otherwise the surface callbacks supply it once it
            // is created.
            if (surface != null && surface.isValid()) {
                this.playerController.setSurface(surface);
            }
            if(pluginComponents != null) {
                pluginComponents.attachView(this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewHelper != null) {
            viewHelper.release();
        }
    }

    public ViewLifecycleDelegate getLifecycleDelegate() {
        if (lifecycleDelegate == null) {
            lifecycleDelegate = new ViewLifecycleDelegate(this);
        }
        return lifecycleDelegate;
    }

    public int getScalingMode() {
        return scalingMode;
    }

    public void setScalingMode(int scalingMode) {
        if (this.scalingMode != scalingMode) {
            this.scalingMode = scalingMode;
            if (renderView != null) {
                renderView.requestLayout();
            }
        }
    }

    /**
     * Takes effect only at the next createRenderView; an existing render view must be released
     * first.
     */
    public void setSurfaceType(int surfaceType) {
        if (surfaceType != 0 && surfaceType != 1) {
            throw new IllegalArgumentException(surfaceType + " is not a valid surface type!");
        }
        this.surfaceType = surfaceType;
    }

    protected void createRenderView() {
        // Idempotent: an existing render view is kept whatever the current surfaceType is.
        if (renderView != null) {
            return;
        }
        if (surfaceType == 1) {
            addTextureView();
        } else {
            addSurfaceView();
        }
    }

    @Override
    public void releaseRenderView() {
        if (renderView != null) {
            // The controller is detached before the surface is released, so it never renders to a
            // released surface.
            if (surface != null) {
                if (playerController != null) {
                    playerController.setSurface(null);
                }
                surface.release();
                surface = null;
            }
            // Removes the callbacks so the detached view no longer updates this view's surface or
            // controller.
            if (renderView instanceof SurfaceView) {
                ((SurfaceView) renderView).getHolder().removeCallback(surfaceCallback);
            } else if (renderView instanceof TextureView) {
                ((TextureView) renderView).setSurfaceTextureListener(null);
            }
            contentFrame.removeView(renderView);
            renderView = null;
        }
    }

    public void setSurfaceVisibility(boolean visible) {
        surfaceHidden = !visible;
        if (renderView != null) {
            renderView.requestLayout();
        }
    }

    @Override
    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void prepareRenderView() {
        createRenderView();
    }

    @Override
    public ViewGroup getVideoView() {
        return contentFrame;
    }

    /**
     * A linear search for the first component whose getComponentClass equals clazz; it returns
     * null when no plugins were loaded, which happens after the three-argument constructor alone.
     */
    public <T> T findPluginComponent(final Class<T> clazz) {
        if (pluginComponents == null) {
            return null;
        }
        final Map<Class, PlayerViewPlugin.PlayerViewComponent> components = pluginComponents.getComponents();
        for (Map.Entry<Class, PlayerViewPlugin.PlayerViewComponent> entry : components.entrySet()) {
            Class componentClass = entry.getValue().getComponentClass();
            if (componentClass != null && componentClass.equals(clazz)) {
                return (T) entry.getValue();
            }
        }
        return null;
    }
    @Override
    public ViewGroup getRootView() {
        return this;
    }
}
