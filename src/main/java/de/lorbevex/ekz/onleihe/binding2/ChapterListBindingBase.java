/*
 * Holds the view references and bound variables for a layout with three title-style text views, a
 * seek bar, two time text views, a list, five image buttons and a frame layout. It also carries
 * two bound variables, a theme model and a presenter. The constructor passes the binding
 * component, root view and local field count to ViewDataBinding, then stores each view as a final
 * public field. The setters for both variables are left to a subclass, which decides how a new
 * value is observed and rebound.
 */
package de.lorbevex.ekz.onleihe.binding2;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.viewmodel.ThemeViewModel;
import de.lorbevex.ekz.onleihe.audioplayer.AudioPlayerPresenter;

public abstract class ChapterListBindingBase extends ViewDataBinding  {

    // variables
    protected ThemeViewModel appearance;

    /**
     * Set only through the subclass's setListViewModel, which this base declares but does not
     * implement.
     */
    protected AudioPlayerPresenter listViewModel;

    // views
    public final TextView headerText;

    public final TextView subtitleText;

    public final TextView authorText;

    public final SeekBar progressBar;

    public final TextView timeText;

    public final TextView durationText;

    public final ListView chapterList;

    public final ImageButton playButton;

    public final ImageButton pauseButton;

    public final ImageButton nextButton;

    public final ImageButton previousButton;

    public final ImageButton stopButton;

    public final FrameLayout coverContainer;

    public abstract void setAppearance(ThemeViewModel appearance);

    public abstract void setListViewModel(AudioPlayerPresenter listViewModel);

    /**
     * localFieldCount is passed unchanged to ViewDataBinding. The thirteen views are stored
     * exactly as given, with no null checks or casts of their own.
     */
    protected ChapterListBindingBase(Object bindingComponent, View root,
            int localFieldCount, TextView headerText, TextView subtitleText,
            TextView authorText, SeekBar progressBar, TextView timeText,
            TextView durationText, ListView chapterList,
            ImageButton playButton, ImageButton pauseButton,
            ImageButton nextButton, ImageButton previousButton,
            ImageButton stopButton, FrameLayout coverContainer) {
        super(bindingComponent, root, localFieldCount);
        this.headerText = headerText;
        this.subtitleText = subtitleText;
        this.authorText = authorText;
        this.progressBar = progressBar;
        this.timeText = timeText;
        this.durationText = durationText;
        this.chapterList = chapterList;
        this.playButton = playButton;
        this.pauseButton = pauseButton;
        this.nextButton = nextButton;
        this.previousButton = previousButton;
        this.stopButton = stopButton;
        this.coverContainer = coverContainer;
    }

}
