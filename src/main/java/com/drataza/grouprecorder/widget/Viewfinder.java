/*
 * Manages one preview tile inside a caller-supplied container layout. It looks up the tile's child
 * views by id, adds a TextureView for the live preview, and attaches either a pinch-zoom or a
 * plain zoom renderer to a render overlay. Callers store a placement with setViewInfo and call
 * resizeScreen to size the container, preview, item layer and overlay. They then drive connection
 * state through updateStatus, which switches the progress and status icons and fades the preview
 * in or out. Zoom, focus and scale calls are forwarded to whichever renderer exists, and a private
 * lock guards reads and replacement of the TextureView field.
 */
package com.drataza.grouprecorder.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drataza.grouprecorder.R;
import com.drataza.grouprecorder.util.Utils;
import com.drataza.grouprecorder.util.ViewInfo;

import java.util.List;

public class Viewfinder {
    private final String TAG = "Viewfinder";

    private final Context mContext;
    private final RelativeLayout mContainerLayout;
    /**
     * Placement and size last given to setViewInfo; resizeScreen does nothing while this is null.
     */
    private ViewInfo mScreenInfo = null;
    private RelativeLayout mParentPreviewLayout = null;
    /**
     * Created only in the two texture modes. cleanupPreview swaps in a new instance, so a
     * reference obtained earlier from getTextureView or getPreview then points at a view no longer
     * in the layout.
     */
    private TextureView mTextureView = null;
    /**
     * Set only through setSurfaceTexture, never read back from the TextureView; getPreviewSurface
     * uses the view's own texture instead.
     */
    private SurfaceTexture mSurfaceTexture = null;
    private RelativeLayout mItemsLayout = null;
    private ImageView mStatusImageView = null;
    private ImageView mConnectionProgressBar = null;
    private TextView mDeviceNameTextView = null;
    private View mDeviceNameShadowView = null;
    private RenderOverlay mRenderOverlay = null;
    /**
     * After initUIs at most one of the two renderers is non-null, and both stay null when no
     * render overlay is found. Every forwarding method tries the pinch renderer first.
     */
    private PinchZoomRenderer mPinchZoomRenderer = null;
    private ZoomRenderer mZoomRenderer = null;

    private String mDeviceName = null;
    /**
     * Zoom level and its bounds. Min and max start at 0, so setZoom(5) before the bounds are set
     * takes the mZoomMax < zoom branch and stores 0.
     */
    private int mZoom = 0;
    private int mZoomMin = 0;
    private int mZoomMax = 0;
    private List<Integer> mZoomRatios = null;
    /**
     * Opaque id supplied by the caller; cleared on DISCONNECTED and in destroy.
     */
    private String mCID = null;
    private Status mStatus = Status.NONE;
    /**
     * Container size from the last resizeScreen; getWidth and getHeight return 0 until then.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private final Object mTextureViewLock = new Object();

    /**
     * Default used by the three-argument constructor; initUIs reads it to decide whether to build
     * a TextureView.
     */
    private Mode mMode = Mode.TEXTURE_VIEW_ONLY;
    private OutlineTextView mFrameRateTextView = null;
    private ImageView mTrafficLightImageView = null;
    /**
     * Becomes true on the first non-null setSurfaceTexture and is not reset by cleanupPreview or
     * destroy. It gates both getSurfaceTexture and getPreviewSurface.
     */
    private boolean mIsSurfaceTextureAvailable = false;

    /**
     * updateStatus maps each of the last four values to icon visibility; NONE reaches the default
     * branch and changes no view.
     */
    public enum Status {
        NONE,
        INITIALIZED,
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Only the two texture modes create a TextureView, so in LVSURFACE_VIEW_ONLY the preview
     * getters return null or 0.
     */
    public enum Mode {
        TEXTURE_VIEW_ONLY,
        LVSURFACE_VIEW_ONLY,
        TEXTURE_LVSURFACE_VIEW_ALL
    }

    public Viewfinder(Context context, RelativeLayout container, boolean usePinchZoom) {
        mContext = context;
        mContainerLayout = container;
        initUIs(usePinchZoom);
    }

    /**
     * mMode must be assigned before initUIs runs, since initUIs reads it.
     */
    public Viewfinder(Context context, RelativeLayout container, Mode mode, boolean usePinchZoom) {
        mContext = context;
        mContainerLayout = container;
        mMode = mode;
        initUIs(usePinchZoom);
    }

    public RelativeLayout getContainer() {
        return mContainerLayout;
    }

    public void setCID(String cid) {
        mCID = cid;
    }

    public String getCID() {
        return mCID;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Each child is found by id inside the container, and a missing id leaves its field null. Most
     * later methods check for null and skip that view. The renderer kind chosen here is fixed for
     * the object's lifetime.
     */
    private void initUIs(boolean usePinchZoom) {

        if (mContainerLayout != null) {

            // create preview texture view
            mParentPreviewLayout = (RelativeLayout) mContainerLayout.findViewById(R.id.preview_layout);
            if (mParentPreviewLayout != null) {
                // Copying the parent's params gives the new TextureView the parent's width and
                // height until resizeScreen sets its own size.
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mParentPreviewLayout.getLayoutParams());//for surface layout
                if (mMode == Mode.LVSURFACE_VIEW_ONLY || mMode == Mode.TEXTURE_LVSURFACE_VIEW_ALL) {
                }

                if (mMode == Mode.TEXTURE_VIEW_ONLY || mMode == Mode.TEXTURE_LVSURFACE_VIEW_ALL) {
                    synchronized(mTextureViewLock) {
                        mTextureView = new TextureView(mContext);
                        if (mTextureView != null) {
                            mParentPreviewLayout.addView(mTextureView, param);
                        }
                    }
                }
            }

            // create items layout
            mItemsLayout = (RelativeLayout) mContainerLayout.findViewById(R.id.viewfinder_items);
            if (mItemsLayout != null) {
                // status imageview
                mStatusImageView = (ImageView) mItemsLayout.findViewById(R.id.status_imageview);

                // connection progressbar
                mConnectionProgressBar = (ImageView) mItemsLayout.findViewById(R.id.connection_progressbar);

                // device name
                mDeviceNameTextView = (TextView) mItemsLayout.findViewById(R.id.device_name_text);
                mDeviceNameShadowView = mItemsLayout.findViewById(R.id.device_name_shadow);

                // frame rate
                mFrameRateTextView = (OutlineTextView) mItemsLayout.findViewById(R.id.fps_textview);

                // traffic light
                mTrafficLightImageView = (ImageView) mItemsLayout.findViewById(R.id.trafic_light_imageview);
            }

            // create render overlay
            mRenderOverlay = (RenderOverlay) mContainerLayout.findViewById(R.id.render_overlay);
            if (mRenderOverlay != null) {
                // True installs the pinch renderer, whose scale calls receive the MotionEvent;
                // false installs the plain renderer, which gets no event.
                if (usePinchZoom) {
                    mPinchZoomRenderer = new PinchZoomRenderer(mContext);
                    mRenderOverlay.addRenderer(mPinchZoomRenderer);
                } else {
                    mZoomRenderer = new ZoomRenderer(mContext);
                    mRenderOverlay.addRenderer(mZoomRenderer);
                }
            }
        }
    }

    /**
     * Returns the renderer's result, or false when neither renderer exists.
     */
    public boolean scaleZoom(MotionEvent event) {
        if (mPinchZoomRenderer != null) {
            return mPinchZoomRenderer.onScale(event);
        } else if (mZoomRenderer != null) {
            return mZoomRenderer.onScale();
        }

        return false;
    }

    public boolean scaleBeginZoom(MotionEvent event) {
        if (mPinchZoomRenderer != null) {
            return mPinchZoomRenderer.onScaleBegin(event);
        } else if (mZoomRenderer != null) {
            return mZoomRenderer.onScaleBegin();
        }

        return false;
    }

    /**
     * Ends the gesture on whichever renderer exists; does nothing without one.
     */
    public void scaleEndZoom(MotionEvent event) {
        if (mPinchZoomRenderer != null) {
            mPinchZoomRenderer.onScaleEnd(event);
        } else if (mZoomRenderer != null) {
            mZoomRenderer.onScaleEnd();
        }
    }

    /**
     * Typed as Object, the listener is ignored unless it is a TextureView.SurfaceTextureListener
     * and a TextureView exists.
     */
    public void setPreviewSurfaceListener(Object listener) {
        if ((listener instanceof TextureView.SurfaceTextureListener) && mTextureView != null) {
            synchronized (mTextureViewLock) {
                mTextureView.setSurfaceTextureListener((TextureView.SurfaceTextureListener)listener);
            }
        }
    }

    public TextureView getTextureView() {
        return mTextureView;
    }

    /**
     * Ignores null and the surface-view-only mode, so a null texture cannot clear a stored one.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if ((mMode == Mode.TEXTURE_VIEW_ONLY || mMode == Mode.TEXTURE_LVSURFACE_VIEW_ALL) && surfaceTexture != null) {
            mIsSurfaceTextureAvailable = true;
            mSurfaceTexture = surfaceTexture;
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        if ((mMode == Mode.TEXTURE_VIEW_ONLY || mMode == Mode.TEXTURE_LVSURFACE_VIEW_ALL) && mIsSurfaceTextureAvailable) {
            return mSurfaceTexture;
        }
        return null;
    }

    /**
     * Each successful call wraps a new Surface around the TextureView's current texture. The
     * result is null until setSurfaceTexture has run and the view actually holds a texture.
     */
    public Surface getPreviewSurface() {
        Surface surface = null;

        if (mMode == Mode.TEXTURE_VIEW_ONLY || mMode == Mode.TEXTURE_LVSURFACE_VIEW_ALL) {
            synchronized(mTextureViewLock) {
                if (mIsSurfaceTextureAvailable && (mTextureView != null && mTextureView.getSurfaceTexture() != null)) {
                    surface = new Surface(mTextureView.getSurfaceTexture());
                }
            }
        } else if (mMode == Mode.LVSURFACE_VIEW_ONLY) {
        }

        return surface;
    }

    public void setViewInfo(ViewInfo info) {
        mScreenInfo = info;
    }

    public ViewInfo getViewInfo() {
        return mScreenInfo;}

    /**
     * Container, TextureView, item layer and overlay all take the ViewInfo size. With isMain true
     * the status and progress icons are shrunk to zero and the device name is hidden. Otherwise
     * they get a size derived from the tile.
     */
    public void resizeScreen(boolean isMain) {
        if (mScreenInfo != null && mContainerLayout != null) {
            final int transmitWidth = mScreenInfo.getWidth();
            final int transmitHeight = mScreenInfo.getHeight();

            // Positions the container at the ViewInfo coordinates within its parent.
            mContainerLayout.setX(mScreenInfo.getX());
            mContainerLayout.setY(mScreenInfo.getY());
            ViewGroup.LayoutParams containerParams = mContainerLayout.getLayoutParams();
            containerParams.width = mScreenInfo.getWidth();
            containerParams.height = mScreenInfo.getHeight();
            mWidth = containerParams.width;
            mHeight = containerParams.height;
            mContainerLayout.setLayoutParams(containerParams);

            synchronized(mTextureViewLock) {
                if (mTextureView != null) {
                    RelativeLayout.LayoutParams surfaceParams = (RelativeLayout.LayoutParams)mTextureView.getLayoutParams();
                    surfaceParams.width = transmitWidth;
                    surfaceParams.height = transmitHeight;
                    // Centers the preview inside its parent layout.
                    surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mTextureView.setLayoutParams(surfaceParams);
                }
            }

            if (mItemsLayout != null) {
                RelativeLayout.LayoutParams itemParams = (RelativeLayout.LayoutParams)mItemsLayout.getLayoutParams();
                itemParams.width = mWidth;
                itemParams.height = mHeight;
                itemParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mItemsLayout.setLayoutParams(itemParams);
                // The overlay gets the same params object as the items layout, so both track one
                // size.
                if (mRenderOverlay != null) {
                    mRenderOverlay.setLayoutParams(itemParams);
                }
            }
            if (mStatusImageView != null) {
                // resize imageview
                Point indeterminateDefaultSize = Utils.getProgressIndeterminatePixelSize(mScreenInfo.getWidth(), mScreenInfo.getHeight());
                ViewGroup.LayoutParams imgParams = mStatusImageView.getLayoutParams();
                // A zero size hides the icon on the main tile without touching the visibility that
                // updateStatus controls.
                imgParams.width = isMain ? 0 : indeterminateDefaultSize.x;
                imgParams.height = isMain ? 0 : indeterminateDefaultSize.y;
                mStatusImageView.setLayoutParams(imgParams);
            }
            if (mConnectionProgressBar != null) {
                // resize progressbar
                Point indeterminateDefaultSize = Utils.getProgressIndeterminatePixelSize(mScreenInfo.getWidth(), mScreenInfo.getHeight());
                ViewGroup.LayoutParams progressParams = mConnectionProgressBar.getLayoutParams();
                progressParams.width = isMain ? 0 : indeterminateDefaultSize.x;
                progressParams.height = isMain ? 0 : indeterminateDefaultSize.y;
                mConnectionProgressBar.setLayoutParams(progressParams);
                // The progress bar's background must be an AnimationDrawable or null, or this cast
                // throws.
                AnimationDrawable frameAnimation = (AnimationDrawable) mConnectionProgressBar.getBackground();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
            }
            if (mDeviceNameTextView != null) {

                // show device name
                if (isMain) {
                    mDeviceNameTextView.setVisibility(View.INVISIBLE);
                } else {
                    mDeviceNameTextView.setVisibility(View.VISIBLE);
                }
            }
            if (mDeviceNameShadowView != null) {

                // show device name shadow
                if (!isMain && (mDeviceName != null && !mDeviceName.isEmpty())) {
                    mDeviceNameShadowView.setVisibility(View.VISIBLE);
                } else {
                    mDeviceNameShadowView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The status is stored before any view is touched. The four handled states use the status
     * image and progress bar without null checks, so both must have been found and destroy must
     * not have run.
     */
    public void updateStatus(Status status) {
        mStatus = status;
        switch(status) {
            case INITIALIZED:
                mStatusImageView.setVisibility(View.GONE);
                mConnectionProgressBar.setVisibility(View.GONE);
                break;
            case CONNECTING:
                mStatusImageView.setVisibility(View.GONE);
                mConnectionProgressBar.setVisibility(View.VISIBLE);
                break;
            case CONNECTED:
                mStatusImageView.setVisibility(View.GONE);
                mConnectionProgressBar.setVisibility(View.GONE);
                // Alpha 1 shows the preview again, including a replacement from cleanupPreview,
                // which starts at alpha 0.
                if (getPreview() != null) {
                    getPreview().setAlpha(1.0f);
                }
                break;
            case DISCONNECTED:
                mStatusImageView.setVisibility(View.VISIBLE);
                mConnectionProgressBar.setVisibility(View.GONE);
                if (getPreview() != null) {
                    // Alpha 0 hides the preview's content while it keeps its place in the layout.
                    getPreview().setAlpha(0f);
                }
                mCID = null;
                break;
            default:
                break;
        }
    }

    /**
     * Clamps the value to the stored bounds, then passes it to the renderer. With min 0 and max
     * 10, 15 becomes 10 and -2 becomes 0. The min test runs first, so if min exceeds max, values
     * below min become min.
     */
    public void setZoom(int zoom) {
        if (mZoomMin > zoom) {
            mZoom = mZoomMin;
        } else if (mZoomMax < zoom) {
            mZoom = mZoomMax;
        } else {
            mZoom = zoom;
        }
        if (mPinchZoomRenderer != null) {
            mPinchZoomRenderer.setZoom(mZoom);
        } else if (mZoomRenderer != null) {
            mZoomRenderer.setZoom(mZoom);
        }
    }

    /**
     * Forwards the bound to the renderer but does not re-clamp the current mZoom.
     */
    public void setZoomMax(int zoomMax) {
        mZoomMax = zoomMax;
        if (mPinchZoomRenderer != null) {
            mPinchZoomRenderer.setZoomMax(zoomMax);
        } else if (mZoomRenderer != null) {
            mZoomRenderer.setZoomMax(zoomMax);
        }
    }

    /**
     * Stored only for setZoom's clamping; it is not forwarded to either renderer.
     */
    public void setZoomMin(int zoomMin) {
        mZoomMin = zoomMin;
    }

    /**
     * Passes the value straight to the renderer without clamping it and without updating mZoom.
     */
    public void setZoomRendererValue(int value) {
        if (mPinchZoomRenderer != null) {
            mPinchZoomRenderer.setZoomValue(value);
        } else if (mZoomRenderer != null) {
            mZoomRenderer.setZoomValue(value);
        }
    }

    /**
     * The list is kept as given, not copied.
     */
    public void setZoomRatios(List<Integer> zoomRatios) {
        mZoomRatios = zoomRatios;
    }

    public List<Integer> getZoomRatios() {
        return mZoomRatios;
    }

    public int getZoom() {
        return mZoom;
    }

    public int getZoomMax() {
        return mZoomMax;
    }

    public int getZoomMin() {
        return mZoomMin;
    }

    /**
     * Only the pinch renderer takes a listener; with the plain renderer the call has no effect.
     */
    public void setOnZoomRendererChangeListener(PinchZoomRenderer.OnZoomChangedListener onZoomChangedListener) {
        if (mPinchZoomRenderer != null) {
            mPinchZoomRenderer.setOnZoomChangeListener(onZoomChangedListener);
        }
    }

    public void hideRenderer() {
        if (mPinchZoomRenderer != null) {
            mPinchZoomRenderer.hideRenderer();
        } else if (mZoomRenderer != null) {
            mZoomRenderer.hideRenderer();
        }
    }
    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * -1 clears the background; any other value is used as a drawable resource id.
     */
    public void setBackgroudImage(int resId) {
        if (resId == -1) {
            mContainerLayout.setBackground(null);

        } else {
            mContainerLayout.setBackgroundResource(resId);
        }
    }

    /**
     * The name is stored only when the text view exists. Shadow visibility depends on the text
     * view's current visibility, so the outcome depends on whether resizeScreen or
     * hideDeviceNameArea ran first. Here a hidden shadow becomes GONE, not INVISIBLE.
     */
    public void setDeviceName(String deviceName) {
        if (mDeviceNameTextView != null) {
            mDeviceName = deviceName;
            mDeviceNameTextView.setText(deviceName);
            if (mDeviceNameShadowView != null) {
                if (mDeviceNameTextView.getVisibility() == View.VISIBLE &&
                    deviceName != null && !deviceName.isEmpty()) {
                    mDeviceNameShadowView.setVisibility(View.VISIBLE);
                } else {
                    mDeviceNameShadowView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null for both a null and an empty name.
     */
    public String getDeviceName() {
        if (mDeviceName == null || mDeviceName.isEmpty()) {
            return null;
        }
        return mDeviceName;
    }

    /**
     * Reports the view's laid-out width, which stays 0 until the first layout pass.
     */
    public int getPreviewWidth() {
        if (mMode == Mode.TEXTURE_VIEW_ONLY || mMode == Mode.TEXTURE_LVSURFACE_VIEW_ALL) {
            if (mTextureView != null) {
                return mTextureView.getWidth();
            }
        } else if (mMode == Mode.LVSURFACE_VIEW_ONLY) {
        }
        return 0;
    }

    public int getPreviewHeight() {
        if (mMode == Mode.TEXTURE_VIEW_ONLY || mMode == Mode.TEXTURE_LVSURFACE_VIEW_ALL) {
            if (mTextureView != null) {
                synchronized(mTextureViewLock) {
                    return mTextureView.getHeight();
                }
            }
        } else if (mMode == Mode.LVSURFACE_VIEW_ONLY) {
        }
        return 0;
    }

    /**
     * Returns null in surface-view-only mode; updateStatus uses this to set the preview's alpha.
     */
    public View getPreview() {
        if (mMode == Mode.TEXTURE_VIEW_ONLY || mMode == Mode.TEXTURE_LVSURFACE_VIEW_ALL) {
            synchronized(mTextureViewLock) {
                return mTextureView;
            }
        } else if (mMode == Mode.LVSURFACE_VIEW_ONLY) {
        }
        return null;
    }

    /**
     * Uses GONE, so neither view keeps its space; a later resizeScreen makes the name visible
     * again on a non-main tile.
     */
    public void hideDeviceNameArea() {
        if (mDeviceNameTextView != null) {
            mDeviceNameTextView.setVisibility(View.GONE);
        }
        if (mDeviceNameShadowView != null) {
            mDeviceNameShadowView.setVisibility(View.GONE);
        }
    }

    public void setDeviceNameSize(float size) {
        if (mDeviceNameTextView != null) {
            mDeviceNameTextView.setTextSize(size);
        }
    }

    /**
     * Ignored while the counter is hidden, so text set while disabled never appears. For example,
     * 30 shows as "30 fps".
     */
    public void updateFrameRate(int fps) {
        if (mFrameRateTextView != null && mFrameRateTextView.getVisibility() == View.VISIBLE) {
            mFrameRateTextView.setText(fps + " fps");
        }
    }

    public void setFrameRateEnable(boolean enable) {
        if (mFrameRateTextView != null) {
            if (enable) {
                mFrameRateTextView.setVisibility(View.VISIBLE);
            } else {
                mFrameRateTextView.setVisibility(View.GONE);
                mFrameRateTextView.setText("");    //for clean-up text;
            }
        }
    }

    public void setTrafficLightEnable(boolean enable) {
        // traffic light is disabled
    }

    public void setTouchFocus(int x, int y) {
        if (mPinchZoomRenderer != null) {
            mPinchZoomRenderer.setTouchFocus(x, y);
        } else if (mZoomRenderer != null) {
            mZoomRenderer.setTouchFocus(x, y);
        }
    }

    public void setAutoFocusResult(boolean result) {
        if (mPinchZoomRenderer != null) {
            mPinchZoomRenderer.setAutoFocusResult(result);
        } else if (mZoomRenderer != null) {
            mZoomRenderer.setAutoFocusResult(result);
        }
    }

    /**
     * Returns 0 when no renderer exists.
     */
    public int getFocusWidth() {
        int width = 0;
        if (mPinchZoomRenderer != null) {
            width = mPinchZoomRenderer.getFocusWidth();
        } else if (mZoomRenderer != null) {
            width = mZoomRenderer.getFocusWidth();
        }
        return width;
    }

    /**
     * Returns 0 when no renderer exists.
     */
    public int getFocusHeight() {
        int height = 0;
        if (mPinchZoomRenderer != null) {
            height = mPinchZoomRenderer.getFocusHeight();
        } else if (mZoomRenderer != null) {
            height = mZoomRenderer.getFocusHeight();
        }
        return height;
    }

    /**
     * Replaces the TextureView with a fresh one of the same laid-out size and the same listener,
     * then hides it at alpha 0 until updateStatus(CONNECTED). Returns false and changes nothing
     * when the parent layout or view is missing.
     */
    public boolean cleanupPreview() {
        synchronized(mTextureViewLock) {
            if (mParentPreviewLayout != null && mTextureView != null) {
                // The old size is read before removal so the new view can copy it. If the old view
                // was never laid out, both values are 0 and the new view stays 0x0 until
                // resizeScreen.
                final int previewWidth = mTextureView.getWidth();
                final int previewHeight = mTextureView.getHeight();
                TextureView.SurfaceTextureListener sListener = mTextureView.getSurfaceTextureListener();
                mParentPreviewLayout.removeView(mTextureView);
                // The removed view's texture is dropped, so getSurfaceTexture returns null until
                // setSurfaceTexture reports the new view's texture.
                mSurfaceTexture = null;
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(mParentPreviewLayout.getLayoutParams());
                mTextureView = new TextureView(mContext);
                if (mTextureView != null) {
                    mParentPreviewLayout.addView(mTextureView, param);
                    RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams)mTextureView.getLayoutParams();
                    previewParams.width = previewWidth;
                    previewParams.height = previewHeight;
                    previewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    mTextureView.setLayoutParams(previewParams);
                    mTextureView.setAlpha(0f);
                    // Moving the old listener over means the new view's texture callbacks reach
                    // the same handler.
                    mTextureView.setSurfaceTextureListener(sListener);
                }
                // Forces the parent to lay out again with the new child.
                mParentPreviewLayout.requestLayout();
                return true;
            }
            return false;
        }
    }

    /**
     * Renderers are detached from the overlay before it is released. Every view and state
     * reference is then dropped, except the final context and container.
     */
    public void destroy() {
        if (mRenderOverlay != null) {
            if (mPinchZoomRenderer != null) {
                mRenderOverlay.remove(mPinchZoomRenderer);
            }
            if (mZoomRenderer != null) {
                mRenderOverlay.remove(mZoomRenderer);
            }
            mRenderOverlay.release();
        }
        mRenderOverlay = null;
        mPinchZoomRenderer = null;
        mZoomRenderer = null;
        mScreenInfo = null;
        mParentPreviewLayout = null;
        mTextureView = null;
        if (mSurfaceTexture != null) {
            // Detaching the frame listener stops callbacks from reaching a destroyed tile.
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture = null;
        }
        mItemsLayout = null;
        if (mStatusImageView != null) {
            // Dropping the bitmap and drawing cache frees image memory held by the status view.
            mStatusImageView.setImageBitmap(null);
            mStatusImageView.destroyDrawingCache();
            mStatusImageView = null;
        }
        mConnectionProgressBar = null;
        mDeviceNameTextView = null;
        mDeviceNameShadowView = null;
        mDeviceName = null;
        mZoomRatios = null;
        mCID = null;
    }
}
