package de.lorbevex.ekz.onleihe.reader.reader;

import de.lorbevex.ekz.onleihe.reader.loan.ContentRecord;
import de.lorbevex.ekz.onleihe.reader.rmsdk.Types;
import de.lorbevex.ekz.onleihe.reader.utils.Matrix;

import java.lang.ref.WeakReference;

/**
 *
 * Responsible for :
 *
 * - restore and save readers state to/from a content record
 * - mode of page sizing
 * - handle mode of text size
 *
 *
 */
public abstract class ReaderState {

    private int lastPage = -1;

    private Types.PAGING_MODE pagingMode = Types.PAGING_MODE.PM_HARD_PAGES;

    public enum ZoomMode {ACTUAL_SIZE,ONE_POINT_FIVE,TWO,FOUR,PAGE,WIDTH,PINCH_ZOOM}

    public enum FitMode {FIT_PAGE,FIT_WIDTH, FIT_ZOOM}

    /**
     * Reference to the reader this state belongs to
     */
    protected final WeakReference<ReaderBase> readerRef;

    private final ViewSettings pageSettings = new ViewSettings(ZoomMode.PAGE,FitMode.FIT_PAGE);
    private final ViewSettings widthSettings = new ViewSettings(ZoomMode.WIDTH,FitMode.FIT_WIDTH);
    private final ViewSettings currentSettings = new ViewSettings();
    /**
     * Matrix for environment changes
     */
    private final Matrix mEnvironmentMatrix = new Matrix();

    /**
     * Matrix for view transformations
     */
    private final Matrix mNavigationMatrix = new Matrix();

    /**
     * Current margin size
     */
    protected ContentRecord.MarginSize textSize = ContentRecord.MarginSize.M_SMALL;

    /**
     * Current font size
     */
    protected int mFontSize;


    /**
     * Calls applySettings during construction, so the reader must already be reachable and
     * subclass fields are not yet initialized.
     */
    public ReaderState(ReaderBase base) {
        readerRef = new WeakReference<ReaderBase>(base);
        //create default setting
        currentSettings.zoom = 0;
        // zoom was set to 0 above, so it differs from pageSettings' zoom of 1. The matrix and
        // viewport are therefore pushed to the reader once here.
        applySettings(pageSettings);
    }

    /**
     * Sets the margin size that is saved with the state
     *
     * @param textSize to apply
     */
    public void setTextSize(ContentRecord.MarginSize textSize) {
        this.textSize = textSize;
    }

    /**
     * Sets the font size that is saved with the state
     * @param size font size
     */
    public void setFontSize2(int size) {
        mFontSize = size;
    }

    public abstract void save(ContentRecord record);
    public abstract void restore(ContentRecord record);

    /**
     * Applies new settings to the view
     * @param settings settings to apply
     */
    public void applySettings(ViewSettings settings) {

        currentSettings.zoomMode = settings.zoomMode;

        boolean fitModeChanged = false;
        if(currentSettings.fitMode != settings.fitMode) {
            currentSettings.fitMode = settings.fitMode;
            fitModeChanged = true;
        }

        // The matrix is updated only on a zoom change. The viewport is updated on a zoom or fit
        // mode change, such as page to width (both zoom 1).
        if(currentSettings.zoom != settings.zoom) {
            currentSettings.zoom = settings.zoom;

            //scale up
            mEnvironmentMatrix.mData[0] = currentSettings.zoom;
            mEnvironmentMatrix.mData[3] = currentSettings.zoom;

            //reflecting changes in layout
            readerRef.get().setEnvironmentMatrix(mEnvironmentMatrix);
            //notify document about possible dimension changes
            readerRef.get().updateViewport(currentSettings);
        } else if(fitModeChanged) {
            //notify document about the new fit mode
            readerRef.get().updateViewport(currentSettings);
        }

    }

    public static class ViewSettings {
        ZoomMode zoomMode;
        FitMode fitMode;
        /**
         * Both preset settings keep this default of 1.
         */
        double zoom = 1;

        public FitMode getFitMode() {
            return fitMode;
        }

        public ViewSettings() {

        }

        public double getZoom() {
            return zoom;
        }

        public ViewSettings(ZoomMode mode, FitMode fitMode) {
            zoomMode = mode;
            this.fitMode = fitMode;
        }
    }

}
