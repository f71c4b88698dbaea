/*
 * Runs a password-change dialog with old, new and confirm fields, checks them, and hands the
 * result to a caller-supplied listener. show() inflates the layout, attaches one shared
 * TextWatcher and a focus listener to each field, and takes the Save button only after the dialog
 * is on screen. The watcher enables Save only while all three trimmed entries fall within the
 * length bounds from resources. Leaving a field runs checkPasswordValid or
 * checkConfirmPasswordValid, which set inline errors on the TextInputLayouts, and entering a field
 * clears its error. Save calls onSaved only when the confirmation check passes and does not close
 * the dialog, so the caller must call dismiss().
 */
package com.galdador.smartplug.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdador.smartplug.R;

/**
 * The view fields are null until show() runs and are rebound on every show(), which is why the
 * listeners null-check them.
 */
class ChangePasswordDialog {
    /**
     * Cancel is reported through both the negative button and the dialog's cancel path, so
     * onCanceled can come from either one.
     */
    interface OnClickListener {
        void onCanceled();
        void onSaved(String oldPassword, String newPassword);
    }

    private final OnClickListener mListener;
    private final Context mContext;
    private AlertDialog mDialog;
    private EditText mEditOldPassword;
    private EditText mEditNewPassword;
    private EditText mEditConfirmPassword;
    private TextInputLayout mTextInputOldPassword;
    private TextInputLayout mTextInputNewPassword;
    private TextInputLayout mTextInputConfirmPassword;
    private Button mSaveButton;
    /**
     * Leaving the field validates it and entering it clears the error, so no stale message is
     * shown while the user types.
     */
    private View.OnFocusChangeListener mOldPasswordFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (mEditOldPassword != null) {
                if (!hasFocus) {
                    checkPasswordValid(mEditOldPassword, mTextInputOldPassword);
                } else {
                    mTextInputOldPassword.setError(null);
                }
            }
        }
    };
    /**
     * When a valid new password is left, the confirm field is checked again only if it already has
     * text, so a match or mismatch caused by editing the new password shows up at once. Entering
     * the field clears both errors, since the confirm error depends on this value.
     */
    private View.OnFocusChangeListener mNewPasswordFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (mEditNewPassword != null) {
                if (!hasFocus) {
                    boolean result = checkPasswordValid(mEditNewPassword, mTextInputNewPassword);
                    if (result) {
                        String confirmPassword = mEditConfirmPassword.getText().toString().trim();
                        int lenConfirm = confirmPassword.length();
                        if (lenConfirm > 0) {
                            mTextInputConfirmPassword.setError(null);
                            checkConfirmPasswordValid();
                        }
                    }
                } else {
                    mTextInputConfirmPassword.setError(null);
                    mTextInputNewPassword.setError(null);
                }
            }
        }
    };
    private View.OnFocusChangeListener mConfirmPasswordFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (mEditConfirmPassword != null) {
                if (!hasFocus) {
                    checkConfirmPasswordValid();
                } else {
                    mTextInputConfirmPassword.setError(null);
                }
            }
        }
    };

    /**
     * The three fields share this watcher, and it runs on every edit to any of them to decide
     * whether Save is enabled. It checks length only; matching is left to
     * checkConfirmPasswordValid.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Resources resources = mContext.getResources();
            int maxLenPwd = resources.getInteger(R.integer.ccm_maximum_password_length);
            int minLenPwd = resources.getInteger(R.integer.ccm_minimum_password_length);
            // A field that is absent counts as empty, which fails the length test whenever the
            // minimum is above zero.
            String oldPassword = (mEditOldPassword == null) ? "" :
                    mEditOldPassword.getText().toString().trim();
            String newPassword = (mEditNewPassword == null) ? "" :
                    mEditNewPassword.getText().toString().trim();
            String confirmPassword = (mEditConfirmPassword == null) ? "" :
                    mEditConfirmPassword.getText().toString().trim();

            boolean enabled = true;
            // For example, with a minimum of 6 and a maximum of 20, lengths 6, 12 and 20 enable
            // Save, but a length of 5 or 21 in any one field disables it.
            if ((oldPassword.length() < minLenPwd) || (oldPassword.length() > maxLenPwd)
                || (newPassword.length() < minLenPwd) || (newPassword.length() > maxLenPwd)
                || (confirmPassword.length() < minLenPwd) || (confirmPassword.length() > maxLenPwd)) {
                enabled = false;
            }

            // mSaveButton is set in show() before any edit can reach this watcher.
            mSaveButton.setEnabled(enabled);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Only stores the arguments. Views are built in show().
     */
    ChangePasswordDialog(@NonNull Context context, @NonNull OnClickListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * A dialog that is already showing is left alone. Otherwise a fresh view is inflated and all
     * view fields are replaced.
     */
    public void show() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.dialog_change_password, null);

        mEditOldPassword = (EditText) view.findViewById(R.id.edit_old_password);
        mEditOldPassword.addTextChangedListener(mTextWatcher);
        mEditOldPassword.setOnFocusChangeListener(mOldPasswordFocusChangeListener);
        mTextInputOldPassword = (TextInputLayout) view.findViewById(R.id.text_input_layout_old_password);

        mEditNewPassword = (EditText) view.findViewById(R.id.edit_new_password);
        mEditNewPassword.addTextChangedListener(mTextWatcher);
        mEditNewPassword.setOnFocusChangeListener(mNewPasswordFocusChangeListener);
        mTextInputNewPassword = (TextInputLayout) view.findViewById(R.id.text_input_layout_new_password);

        mEditConfirmPassword = (EditText) view.findViewById(R.id.edit_confirm_password);
        mEditConfirmPassword.addTextChangedListener(mTextWatcher);
        mEditConfirmPassword.setOnFocusChangeListener(mConfirmPasswordFocusChangeListener);
        mTextInputConfirmPassword = (TextInputLayout) view.findViewById(R.id.text_input_layout_confirm_password);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.change_password);
        builder.setView(view);
        // The null listener is replaced below by a listener on the button itself, so a failed
        // check leaves the dialog open.
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onCanceled();
            }
        });
        // Covers back-press and outside-touch cancels. The negative button handler above reports
        // its own clicks.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onCanceled();
            }
        });

        mDialog = builder.show();
        // getButton only returns the button once the dialog has been shown, so it has to come
        // after builder.show().
        mSaveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Save starts disabled until the watcher sees lengths within bounds in all three fields.
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The match is checked again here because focus may still be in the confirm field,
                // in which case its focus-loss check has not run yet. The texts are passed
                // untrimmed, although the checks measured trimmed text.
                if (checkConfirmPasswordValid()) {
                    mListener.onSaved(mEditOldPassword.getText().toString(), mEditNewPassword.getText().toString());
                }
            }
        });
    }

    /**
     * mDialog is cleared only after a real dismiss. Either way, the next show() builds a new
     * dialog.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Returns true only when the trimmed length is between min and max, inclusive, and sets or
     * clears the layout's error to match. With a minimum of 6, "abc" gets the minimum-length
     * message, and blank input gets the empty message first.
     */
    private boolean checkPasswordValid(EditText editText, TextInputLayout textInputLayout) {
        boolean result = false;
        if (editText == null) {
            return result;
        }

        Resources resources = mContext.getResources();
        String password = editText.getText().toString().trim();

        int lenPassword = password.length();
        int maxLen = resources.getInteger(R.integer.ccm_maximum_password_length);
        int minLen = resources.getInteger(R.integer.ccm_minimum_password_length);

        if (lenPassword <= 0) {
            textInputLayout.setError(mContext.getString(R.string.ccm_message_password_empty));
        } else if (lenPassword < minLen) {
            textInputLayout.setError(mContext.getString(R.string.ccm_signup_label_min_pw_char, minLen));
        } else if (lenPassword > maxLen) {
            textInputLayout.setError(mContext.getString(R.string.ccm_message_pw_length_not_enough, minLen, maxLen));
        } else {
            textInputLayout.setError(null);
            result = true;
        }

        return result;
    }

    /**
     * Returns true only when both trimmed entries are non-empty and equal. The result is shown as
     * an error on the confirm layout only.
     */
    private boolean checkConfirmPasswordValid() {
        boolean result = false;
        if (mEditConfirmPassword == null || mEditNewPassword == null) {
            return result;
        }

        String password = mEditNewPassword.getText().toString().trim();
        int lenPassword = password.length();
        String confirmPassword = mEditConfirmPassword.getText().toString().trim();
        int lenConfirm = confirmPassword.length();

        Resources resources = mContext.getResources();
        int maxLen = resources.getInteger(R.integer.ccm_maximum_password_length);
        int minLen = resources.getInteger(R.integer.ccm_minimum_password_length);

        if (lenPassword <= 0 || lenConfirm <= 0) {
            mTextInputConfirmPassword.setError(mContext.getString(R.string.ccm_message_password_empty));
        } else if (lenPassword < minLen && lenConfirm < minLen) {
            mTextInputConfirmPassword.setError(mContext.getString(R.string.ccm_signup_label_min_pw_char, minLen));
        } else if (lenPassword > maxLen && lenConfirm > maxLen) {
            mTextInputConfirmPassword.setError(mContext.getString(R.string.ccm_message_pw_length_not_enough, minLen, maxLen));
        } else if (!confirmPassword.equals(password)) {
            mTextInputConfirmPassword.setError(mContext.getString(R.string.ccm_message_confirm_password_invalid));
        } else {
            result = true;
            mTextInputConfirmPassword.setError(null);
        }

        return result;
    }
}
