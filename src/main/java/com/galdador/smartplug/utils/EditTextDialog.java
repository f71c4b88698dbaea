/*
 * Shows a one-field text input dialog and reports the result through OnClickListener. Callers
 * configure it with the setters, then call show(), which reads those fields once to inflate and
 * fill the layout. A TextWatcher keeps the positive button enabled only for acceptable text: a
 * valid email address in email mode, or non-empty text unless empty input is allowed. mPosButton
 * is assigned only after the dialog is shown, so the watcher leaves the button alone while show()
 * pre-fills the default text.
 */
package com.galdador.smartplug.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.smartplug.R;

public class EditTextDialog {
    /**
     * afterTextChanged compares the input type for exact equality, so email validation applies
     * only when setInputType receives exactly this combination.
     */
    public static final int INPUT_TYPE_EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

    private LayoutInflater mInflater = null;
    private EditText mEditor;
    /**
     * -1 means no title is set; show() then leaves the builder without one.
     */
    private int mTitleResId  = -1;
    private String mDefaultText = null;
    private String mUnitText = null;
    private String mHintText = null;
    /**
     * -1 keeps whatever input type the dialog layout declares for the editor.
     */
    private int mInputType = -1;
    /**
     * Stays null until show() has called builder.show(), because AlertDialog creates its buttons
     * only then.
     */
    private Button mPosButton = null;
    private boolean mAllowEmpty = false;

    private final Context mContext;
    private final OnClickListener mListener;

    public EditTextDialog(@NonNull Context context, @NonNull OnClickListener listener) {
        mContext = context;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    public void setTitle(int resId) {
        mTitleResId = resId;
    }

    public void setDefaultText(String text) {
        mDefaultText = text;
    }

    public void setUnitText(String text) {
        mUnitText = text;
    }

    public void setInputType(int type) {
        mInputType = type;
    }

    public void setHintText(String hintTxt)
    {
        mHintText = hintTxt;
    }

    public void allowEmpty(boolean allow) {
        mAllowEmpty = allow;
    }

    public void show() {
        final View view = mInflater.inflate(R.layout.dialog_edit_text, null);
        mEditor = (EditText) view.findViewById(R.id.editor);
        mEditor.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The null check skips the setText call that show() makes before the dialog
                // exists.
                if(mPosButton != null) {
                    String text = s.toString();
                    if(mInputType == INPUT_TYPE_EMAIL){
                        if(Patterns.EMAIL_ADDRESS.matcher(text).matches()){
                            // In email mode, a matching address is never empty, so this enables
                            // the button whenever the pattern matches.
                            mPosButton.setEnabled(mAllowEmpty || !TextUtils.isEmpty(text));
                        }else{
                            mPosButton.setEnabled(false);
                        }
                    }else{
                        mPosButton.setEnabled(mAllowEmpty || !TextUtils.isEmpty(text));
                    }
                }
            }

        });

        if (mInputType != -1) {
            mEditor.setInputType(mInputType);
        }

        if (!TextUtils.isEmpty(mDefaultText)) {
            mEditor.setText(mDefaultText);
            // Puts the cursor after the pre-filled text so typing appends to it.
            mEditor.setSelection(mDefaultText.length());
        }

        if((!TextUtils.isEmpty(mHintText)))
        {
            mEditor.setHint(mHintText);
        }

        TextView unit = (TextView) view.findViewById(R.id.text);
        if (!TextUtils.isEmpty(mUnitText)) {
            unit.setText(mUnitText);
        } else {
            // Without unit text the label is removed from the layout instead of showing blank.
            unit.setVisibility(View.GONE);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (mTitleResId != -1) {
            builder.setTitle(mTitleResId);
        }

        builder.setView(view);

        // The title resource doubles as a mode switch: the electricity pricing title gets a "set"
        // label, and every other title gets the platform OK label.
        builder.setPositiveButton(mTitleResId == R.string.electricity_pricing ? R.string.set : android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming an empty field copies the hint into the editor, so with a hint set
                // the listener receives the hint text rather than an empty string.
                if(mEditor.getText().toString().isEmpty() == true){
                    //after clearing edit text
                    mEditor.setText(mEditor.getHint());
                }
                mListener.onConfirmed(mEditor.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onCanceled();
            }
        });

        // Back-press or outside-touch cancellation reaches the same onCanceled callback as the
        // Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onCanceled();
            }
        });

        final AlertDialog dialog = builder.show();
        mPosButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The initial state checks only mAllowEmpty and the default text. The email pattern is not
        // applied until the first edit.
        mPosButton.setEnabled(mAllowEmpty || !TextUtils.isEmpty(mDefaultText));
    }

    public interface OnClickListener {
        void onConfirmed(String text);
        void onCanceled();
    }
}
