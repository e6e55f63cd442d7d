package de.lorbevex.ekz.onleihe.reader.reader.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.lorbevex.ekz.onleihe.reader.R;

/**
 * Base for dialogs without a title bar. Subclasses inflate their layout, then onCreate fills the
 * title, wires the OK button and calls onContentReady, in that order.
 */
public abstract class BaseDialog extends Dialog implements android.view.View.OnClickListener {

    protected Button okButton;
    protected int okButtonText = R.string.STRING_OK;
    protected CharSequence title = "";
    protected CharSequence message = "";

    protected View.OnClickListener okClickListener = null;

    BaseDialog(Context context) {
        super(context);
        // Must be requested before any content is set, which is why it happens in the constructor,
        // ahead of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation has to come first, because the title and button lookups below search the
        // inflated layout.
        inflateContent();
        setTextView(title, R.id.rmsdk__dialog_title);
        setupOkButton();

        onContentReady();
    }

    /**
     * Set the text of a text view that will be retrieved from the current
     * layout contained in this dialog.
     *
     * @param text   the desired text
     * @param viewId id of the text view to which to apply the text
     */
    protected void setTextView(CharSequence text, int viewId) {
        TextView rv = (TextView) findViewById(viewId);
        // Layouts without this view are tolerated; the text is simply not shown.
        if (rv != null) {
            rv.setText(text);
        }
    }


    /**
     * Inflate the content (must call {@link #setContentView(int)}
     * on the dialog at least
     * to inflate the actual view that will be shown when this dialog
     * would appear.
     * <p/>
     * After this method has been called, the dialog is searched for a
     * few specific layout element which might be used if available.
     * To manually initialize certain UI elements (such as views etc), override
     * {@link #onContentReady()}.
     */
    protected abstract void inflateContent();

    protected void onContentReady() {
    }

    @Override
    public void setTitle(int titleId) {
        // Stored as well, so a title set before onCreate is applied once the view exists.
        this.title = getContext().getResources().getString(titleId);
        setTextView(title, R.id.rmsdk__dialog_title);
    }


    protected void setupOkButton() {
        okButton = (Button) findViewById(R.id.rmsdk__okButton);
        // The layout must contain rmsdk__okButton. The label is read here, so changing
        // okButtonText after onCreate has no effect.
        okButton.setText(okButtonText);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.rmsdk__okButton) {
            // The dialog is dismissed before the OK listener runs.
            dismiss();
            if (okClickListener != null) {
                okClickListener.onClick(view);
            }

        }

        dismiss();
    }


}
