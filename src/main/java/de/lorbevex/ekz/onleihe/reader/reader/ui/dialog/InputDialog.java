/*
 * A text-entry dialog built on BaseDialog: callers set the hint, text, height, numeric input and
 * button labels and listeners, which are stored in fields and applied during onCreate. The base
 * onCreate inflates the layout and runs the overridden setupOkButton, so button settings must
 * already be in place. Then the input field is looked up and given its hint, input type, size and
 * any stored text. getInputText reads the live field.
 */
package de.lorbevex.ekz.onleihe.reader.reader.ui.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import de.lorbevex.ekz.onleihe.interfaces.utils.BrandTheme;
import de.lorbevex.ekz.onleihe.reader.R;
import de.lorbevex.ekz.onleihe.reader.ReaderMainActivity;

public class InputDialog extends BaseDialog {


    protected Button cancelButton;
    protected int cancelButtonText = R.string.STRING_CANCEL;

    public static enum InputType {
        NUMERICAL, STRING, EMAIL, WEBSITE
    }

    private View.OnClickListener cancelClickListener;

    String text = "";
    private CharSequence hint = "";
    private InputType inputType = InputType.STRING;
    private EditText inputField = null;
    private float height = 0;
    private float width = 0;

    public InputDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupInputField();
        applyInputType();
        applySize();
        // Text stored before creation is applied here once the field exists; empty text leaves the
        // field as the layout defines it.
        if (!text.isEmpty()) {
            setTextView(text, R.id.rmsdk__editTextDialogUserInput);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        onContentReady();
    }

    @Override
    protected void inflateContent() {
        setContentView(R.layout.rmsdk__input_dialog);
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
    }

    private void applyInputType() {
        // Only NUMERICAL changes the field; every other type keeps the layout's input type.
        switch (inputType) {
            case NUMERICAL:
                setNumericalInput();
                break;
        }
    }

    private void setupInputField() {
        inputField = (EditText) findViewById(R.id.rmsdk__editTextDialogUserInput);
        inputField.setHint(hint);
    }

    public void setNumericalInput() {
        inputType = InputType.NUMERICAL;
        inputField = (EditText) findViewById(R.id.rmsdk__editTextDialogUserInput);
        if (inputField != null) {
            // The null check lets this run before the layout exists, when only the stored type
            // changes and onCreate applies it later through applyInputType.
            inputField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            inputField.setRawInputType(Configuration.KEYBOARD_12KEY);
        }
    }


    public void setHint(int resId) {
        // Only stored here and read by setupInputField during onCreate, so a call after creation
        // leaves the shown field unchanged.
        this.hint = getContext().getResources().getString(resId);
    }

    private void applySize() {
        if (height > 0f) {
            inputField = (EditText) findViewById(R.id.rmsdk__editTextDialogUserInput);
            // Sizes are given in dp and converted to pixels; the default of 0 keeps the layout's
            // size.
            inputField.setHeight(ReaderMainActivity.dpToPx(height));
        }

        if (width > 0f) {
            inputField = (EditText) findViewById(R.id.rmsdk__editTextDialogUserInput);
            inputField.setWidth(ReaderMainActivity.dpToPx(width));
        }
    }

    public void setHeight(int dp) {
        this.height = dp;
    }

    public String getInputText() {
        // Reads the field directly, so the layout must already have been inflated by onCreate.
        EditText txt = ((EditText) InputDialog.this.findViewById(R.id.rmsdk__editTextDialogUserInput));
        return txt.getText().toString();
    }

    public void clearText() {
        setText("");
    }

    public void setText(String text) {
        this.text = text;
        setTextView(this.text, R.id.rmsdk__editTextDialogUserInput);
    }


    public static enum ButtonType {
        OK, CANCEL
    }

    /**
     * Set the action and click handler for different buttons on the
     * dialog.
     *
     * @param type         the button type
     * @param textId       the string resource id to apply as button label
     * @param actionHandle the click listener
     */
    public void setButtonAction(ButtonType type, int textId, View.OnClickListener actionHandle) {
        // Must be called before the dialog is created, because setupOkButton reads these fields at
        // that point.
        switch (type) {
            case OK:
                okClickListener = actionHandle;
                okButtonText = textId;
                break;
            case CANCEL:
                cancelClickListener = actionHandle;
                cancelButtonText = textId;
                break;
        }
    }


    @Override
    protected void setupOkButton() {
        super.setupOkButton();
        ReaderMainActivity rma = ((ReaderMainActivity) ReaderMainActivity.getCurrentActivity());
        BrandTheme theme = null;
        if (rma != null) {
            theme = rma.getPopupTheme();
        }

        // A custom OK listener replaces this dialog as the handler, so the click goes straight to
        // it and nothing in this class dismisses the dialog; without one, onClick below closes it.
        okButton.setOnClickListener(okClickListener != null ? okClickListener : this);

        cancelButton = (Button) findViewById(R.id.rmsdk__cancelButton);
        cancelButton.setText(cancelButtonText);
        cancelButton.setOnClickListener(cancelClickListener == null ? this : cancelClickListener);
        if (theme != null) {
            // Theme colours apply only when a current activity exists: OK gets the normal colours
            // and cancel the pressed colours, each only when non-null.
            if (rma.getPopupTheme().getNormalColors() != null) {
                okButton.setTextColor(theme.getNormalColors());
            }
            if (theme.getPressedColors() != null) {
                cancelButton.setTextColor(theme.getPressedColors());
            }
        }

    }



    @Override
    public void onClick(View view) {
        // Every click that reaches this dialog only closes it, unlike BaseDialog.onClick, which
        // would also call okClickListener; setupOkButton wires that listener to the button
        // instead.
        dismiss();
    }

}
