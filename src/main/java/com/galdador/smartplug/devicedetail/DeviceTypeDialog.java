/*
 * Shows a dialog for picking an appliance type from a fixed list of twenty rows, each with an icon
 * glyph in a custom font and a label. The current pick is held in mType. A tap on a row updates
 * mType and redraws the list, so the highlighted background moves to that row. OK passes mType to
 * the caller's listener. Cancel, the back key or a touch outside the dialog report onCanceled
 * instead. The adapter reads mItems and mType directly, so show fills the list before the adapter
 * is attached.
 */
package com.galdador.smartplug.devicedetail;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.smartplug.R;

import java.util.ArrayList;

/**
 * Each instance builds and shows one dialog through show(); the caller gets the result only
 * through the OnClickListener passed in.
 */
class DeviceTypeDialog {
    private final Context mContext;
    private final OnClickListener mListener;
    private LayoutInflater mLayoutInflater;
    private ListAdapter mListAdapter;
    /**
     * Font loaded from the assets so the icon strings render as glyphs rather than plain text.
     */
    private Typeface mIconFont;
    private AlertDialog mDialog;
    /**
     * Links a numeric type code to an icon string and a label string; the code, not the row
     * position, is what the dialog reports.
     */
    private class ListItem {
        int dotType;
        int iconResId;
        int textResId;
        ListItem(int type, int icon, int text) {
            dotType = type;
            iconResId = icon;
            textResId = text;
        }
    }
    private ArrayList<ListItem> mItems = new ArrayList<>();

    /**
     * Type code currently highlighted; it starts at the constructor default and is the value OK
     * delivers.
     */
    private int mType;

    private ListView mListView;


    DeviceTypeDialog(@NonNull Context context, @NonNull OnClickListener listener,
                     int defaultType) {
        mDialog = null;
        mContext = context;
        mListener = listener;
        mType =defaultType;
        mLayoutInflater = LayoutInflater.from(mContext);
        // Typeface.createFromAsset throws if the asset cannot be loaded, so construction fails in
        // that case.
        mIconFont = Typeface.createFromAsset(mContext.getAssets(), "smartplug.ttf");
    }

    /**
     * Codes 1 to 19 come first in order and code 0 comes last, so position and code differ:
     * position 0 holds code 1 and position 19 holds code 0.
     */
    void setupListItems() {
        mItems.add(new ListItem(1, R.string.icon_light, R.string.light));
        mItems.add(new ListItem(2, R.string.icon_tv, R.string.tv));
        mItems.add(new ListItem(3, R.string.icon_player, R.string.player));
        mItems.add(new ListItem(4, R.string.icon_pc, R.string.computer));
        mItems.add(new ListItem(5, R.string.icon_ac, R.string.air_conditioning));
        mItems.add(new ListItem(6, R.string.icon_aur_purifier, R.string.air_purifier));
        mItems.add(new ListItem(7, R.string.icon_dehumidifier, R.string.dehumidifier));
        mItems.add(new ListItem(8, R.string.icon_fan, R.string.fan));
        mItems.add(new ListItem(9, R.string.icon_heater, R.string.heater));
        mItems.add(new ListItem(10, R.string.icon_water_boiler, R.string.water_boiler));
        mItems.add(new ListItem(11, R.string.icon_dishwasher, R.string.dishwasher));
        mItems.add(new ListItem(12, R.string.icon_fefrigerator, R.string.refrigerator));
        mItems.add(new ListItem(13, R.string.icon_oven, R.string.oven));
        mItems.add(new ListItem(14, R.string.icon_microwave, R.string.microwave_oven));
        mItems.add(new ListItem(15, R.string.icon_washing_machine,
                R.string.washing_machine));
        mItems.add(new ListItem(16, R.string.icon_vacuum_cleaner, R.string.vacuum_cleaner));
        mItems.add(new ListItem(17, R.string.icon_clothes_dryer, R.string.clothes_dryer));
        mItems.add(new ListItem(18, R.string.icon_hair_dryer, R.string.hair_dryer));
        mItems.add(new ListItem(19, R.string.icon_clothes_iron, R.string.clothes_iron));
        mItems.add(new ListItem(0, R.string.icon_other, R.string.other_default));
    }

    void show() {
        setupListItems();

        mListView = new ListView(mContext);
        mListView.setDivider(null);
        mListView.setSelector(R.drawable.sel_list_item_bg_color);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps position to code through mItems, e.g. tapping position 3 sets mType to 4
                // (computer); invalidateViews makes getView run again so every row repaints its
                // background against the new mType.
                mType = mItems.get(position).dotType;
                mListView.invalidateViews();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.type);
        builder.setView(mListView);

        // If the user taps no row, OK still reports the default type given to the constructor.
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onSelected(mType);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCanceled();
                    }
                });
        // The back key or a touch outside dismisses without pressing either button; this listener
        // makes that case report onCanceled too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onCanceled();
            }
        });

        builder.show();

        // Finds the row holding the default code, e.g. default 5 gives index 4; a code not in the
        // list leaves index 0, while mType keeps the unmatched code, so no row is highlighted.
        int selectedIdx = 0;
        for (int i = 0; i < mItems.size(); i++) {
            if (mType == mItems.get(i).dotType) {
                selectedIdx = i;
                break;
            }
        }
        // Runs after the dialog is shown so the list scrolls to bring the default row into view.
        mListView.setSelection(selectedIdx);
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // Rows are recycled: a row is inflated and given the icon font only once, and later
            // bindings reuse its ViewHolder from the tag.
            if (convertView == null) {
                view = mLayoutInflater.inflate(R.layout.device_type_item, null);
                holder = new ViewHolder();
                holder.icon = (TextView) view.findViewById(R.id.icon);
                holder.icon.setTypeface(mIconFont);
                holder.text = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            ListItem item = mItems.get(position);
            holder.icon.setText(item.iconResId);
            holder.text.setText(item.textResId);
            // Both branches set a background because a recycled row keeps its old one; without the
            // else branch a reused row could stay highlighted after the pick moves.
            if (mType == item.dotType) {
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.list_item_bg_pressed));
            }
            else {
                view.setBackgroundResource(R.drawable.sel_list_item_bg_color);
            }

            return view;
        }

        class ViewHolder {
            TextView icon;
            TextView text;
        }
    }

    /**
     * onSelected receives a type code from 0 to 19, not a list position.
     */
    interface OnClickListener {
        void onSelected(int type);
        void onCanceled();
    }
}
