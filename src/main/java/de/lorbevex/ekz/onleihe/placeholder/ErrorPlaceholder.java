/*
 * Turns a Throwable into placeholder content: ErrorHelper derives the title and message from the
 * error and context. A retry button is added only when a listener is passed. The icon starts as
 * the cloud drawable. The placeholder is always visible and never has a secondary button.
 */
package de.lorbevex.ekz.onleihe.placeholder;

import android.content.Context;
import android.databinding.BaseObservable;

import de.lorbevex.ekz.onleihe.R;
import de.lorbevex.ekz.onleihe.util.ErrorHelper;

import java.util.Map;

public class ErrorPlaceholder extends BaseObservable implements Placeholder {
    private int icon = R.drawable.ic_placeholder_cloud;
    private CharSequence title = null;
    private CharSequence subtitle = null;
    private PlaceholderButton primaryButton = null;

    public ErrorPlaceholder(Context context, Throwable error, BasePlaceholder.ClickListener retryClickListener) {
        // No extra map is passed, so the title and message come only from the error and context.
        ErrorHelper.ErrorContent errorContent = ErrorHelper.createErrorContent(context, error, (Map) null);
        this.title = errorContent.title;
        this.subtitle = errorContent.message;
        // With a null listener, primaryButton keeps its null default and the placeholder has no
        // button.
        if (retryClickListener != null) {
            this.primaryButton = new BasePlaceholder.SimpleButton(R.drawable.ic_refresh,
                    context.getText(R.string.placeholder_error_button_retry),
                    retryClickListener);
        }
    }

    @Override
    public int getIcon() {
        return icon;
    }

    /**
     * The field is changed without any notify call, so observers already bound are not told about
     * the new icon.
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitle;
    }

    @Override
    public PlaceholderButton getPrimaryButton() {
        return primaryButton;
    }

    @Override
    public PlaceholderButton getSecondaryButton() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

}
