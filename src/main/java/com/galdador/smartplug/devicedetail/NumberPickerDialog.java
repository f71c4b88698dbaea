/*
 * Shows a dialog with a NumberPicker that scrolls through caller-supplied strings and returns the
 * chosen index. The caller first configures it with setters: an optional title, the strings with a
 * starting index, an optional unit label, and an optional position at which that label is hidden.
 * show reads these values once, so later setter calls do not change a dialog already on screen.
 * setNumberList must come before show, because show reads the array's length. OK reports the
 * picker's index to the listener. Cancel, back or an outside touch report onCanceled.
 */
package com.galdador.smartplug.devicedetail;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galdador.smartplug.R;

class NumberPickerDialog {
    private final Context mContext;
    private final OnClickListener mListener;
    private LayoutInflater mInflater;
    private NumberPicker mNumPicker;

    // Properties
    private int mTitleResId;
    private String[] mDisplayValues;
    /**
     * Index into mDisplayValues shown when the dialog opens.
     */
    private int mDefauleValueIdx;
    /**
     * Picker index at which the unit label is hidden; -1 means the label is never hidden.
     */
    private int mDisableItemPos;
    private String mUnitText;

    NumberPickerDialog(@NonNull Context context, @NonNull OnClickListener listener) {
        mInflater = null;
        // -1 means no title is set, and show then skips setTitle.
        mTitleResId = -1;
        mDisplayValues = null;
        mDefauleValueIdx = 0;
        mUnitText = null;
        mNumPicker = null;
        mDisableItemPos = -1;
        mContext = context;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    void setTitle(int titleResId) {
        mTitleResId = titleResId;
    }

    /**
     * defaultIdx is a position in displayValues, not the number the string shows.
     */
    void setNumberList(String[] displayValues, int defaultIdx) {
        mDisplayValues = displayValues;
        mDefauleValueIdx = defaultIdx;
    }

    void setUnitText(String text) {
        mUnitText = text;
    }

    void setDisableItemPosition(int pos) {
        mDisableItemPos = pos;
    }

    void show() {
        View view = mInflater.inflate(R.layout.dialog_number_picker, null);
        mNumPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        // The minimum stays at NumberPicker's default of 0, so picker values are array indexes,
        // e.g. five strings give the range 0 to 4.
        mNumPicker.setMaxValue(mDisplayValues.length - 1);
        mNumPicker.setDisplayedValues(mDisplayValues);
        mNumPicker.setValue(mDefauleValueIdx);
        final TextView unit = (TextView) view.findViewById(R.id.text);
        // The unit label and the hide-at-position rule both need unit text; without it the label
        // is GONE and takes no space.
        if (!TextUtils.isEmpty(mUnitText)) {
            unit.setText(mUnitText);
            if (mDisableItemPos > -1 && mDisableItemPos <= mDisplayValues.length) {
                mNumPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        // Example: with strings {"Off","10","20"} and disable position 0,
                        // scrolling to index 0 hides the unit; INVISIBLE keeps its space so the
                        // picker does not shift.
                        if (newVal == mDisableItemPos) {
                            unit.setVisibility(View.INVISIBLE);
                        }
                        else {
                            unit.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // The change listener fires only on scrolling, so the starting state is checked
                // here.
                if (mDisableItemPos == mDefauleValueIdx) {
                    unit.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            unit.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        if (mTitleResId != -1) {
            builder.setTitle(mTitleResId);
        }
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the index, so the caller maps it back to its own value.
                        mListener.onConfirmed(mNumPicker.getValue());
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCanceled();
                    }
                });
        // Back or outside dismissal also reports onCanceled, matching the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onCanceled();
            }
        });

        builder.show();
    }

    interface OnClickListener {
        void onConfirmed(int position);
        void onCanceled();
    }
}
