/*
 * Shows a single-choice radio list of time zones labelled by city and GMT offset. Two parallel
 * string-array resources supply the zone IDs and city names, matched by index. The list is built
 * with one entry per distinct ID, marks the entry that matches the default ID, and sorts by raw
 * offset. Radio changes update each item's selected flag and the shared mSelectedIdx. OK passes
 * the chosen TimeZone to the listener only if some entry is selected. Cancel, back or an outside
 * touch report onCanceled.
 */
package com.galdador.smartplug.devicedetail;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdador.smartplug.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class TimezoneListDialog {
    private final Context mContext;
    private final OnClickListener mListener;
    private LayoutInflater mLayoutInflater;
    /**
     * Zone ID for each city, index-aligned with mCities; getView finds a city name by locating the
     * zone ID here.
     */
    private ArrayList<String> mCitiesMap;
    private ArrayList<String> mCities;
    private ListAdapter mListAdapter;
    private class ListItem {
        TimeZone timezone;
        boolean selected;
        ListItem(TimeZone zone, boolean isSelected) {
            selected = false;
            timezone = zone;
            selected = isSelected;
        }

        /**
         * Equality and hash use only the zone ID, so contains() and indexOf() match an entry
         * whatever its selected flag.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj instanceof ListItem) {
                ListItem compare = (ListItem) obj;
                result = compare.timezone.getID().equals(this.timezone.getID());
            }
            return result;
        }

        @Override
        public int hashCode() {
            return timezone.getID().hashCode();
        }
    }
    private ArrayList<ListItem> mItems;

    /**
     * Index into the sorted mItems of the checked entry, or -1 when none is checked.
     */
    private int mSelectedIdx;

    private ListView mListView;
    private String mDefaultTimezoneId;


    TimezoneListDialog(@NonNull Context context, @NonNull OnClickListener listener, String defaultTimezoneId) {
        mSelectedIdx = -1;
        mItems = new ArrayList<>();
        mContext = context;
        mListener = listener;
        mDefaultTimezoneId = defaultTimezoneId;
        // A null default becomes a non-null string, so the equals call in setupListItems can run.
        if (mDefaultTimezoneId == null) {
            mDefaultTimezoneId = "";
        }
        mLayoutInflater = LayoutInflater.from(mContext);
        String[] cityTimezoneIds = context.getResources().getStringArray(R.array.cities_tz);
        mCitiesMap = new ArrayList<String>(Arrays.asList(cityTimezoneIds));
        String[] cityNames = context.getResources().getStringArray(R.array.cities_names);
        mCities = new ArrayList<String>(Arrays.asList(cityNames));
    }

    private void setupListItems() {
        ListItem select = null;
        for (int i = 0; i < mCitiesMap.size(); i++) {
            String timezoneId = mCitiesMap.get(i);
            TimeZone tz = TimeZone.getTimeZone(timezoneId);
            // Duplicate IDs keep only their first occurrence, so that occurrence alone decides
            // whether the default is marked.
            if (mItems.contains(new ListItem(tz, false)))
            {
                continue;
            }
            else {
                if (mDefaultTimezoneId.equals(timezoneId)) {
                    select = new ListItem(tz, true);
                    mItems.add(select);
                }
                else {
                    mItems.add(new ListItem(tz, false));
                }
            }
        }

        // list sort by timezone
        Collections.sort(mItems, new Comparator<ListItem>() {
            public int compare(ListItem o1, ListItem o2) {
                return o1.timezone.getRawOffset() - o2.timezone.getRawOffset();
            }
        });

        // Looked up after sorting because sorting moves the selected entry; indexOf matches by ID.
        if (select != null) {
            mSelectedIdx = mItems.indexOf(select);
        }
    }

    void show() {
        setupListItems();

        mListView = new ListView(mContext);
        mListView.setDivider(null);
        mListView.setSelector(R.drawable.sel_list_item_bg_color);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_timezone);
        builder.setView(mListView);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing chosen yet when no default timezone was matched
                        if (mSelectedIdx > -1) {
                            mListener.onSelected(mItems.get(mSelectedIdx).timezone);
                        }
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCanceled();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mListener.onCanceled();
            }
        });

        builder.show();

        mListView.setSelection(mSelectedIdx);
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

        /**
         * One listener serves every row; the position stored in the radio's tag tells it which row
         * changed.
         */
        private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener
                = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecked events are ignored; only a newly checked radio moves the selection.
                if (isChecked) {
                    int selectedIdx = (int) compoundButton.getTag();
                    if (mSelectedIdx > -1 && mSelectedIdx != selectedIdx) {
                        // Clears the model flag first so a recycled row bound later is drawn
                        // unchecked.
                        mItems.get(mSelectedIdx).selected = false;
                        // Only visible rows have child views, e.g. first visible 10 with 8
                        // children covers rows 10 to 17, so an old selection at 12 is child 2.
                        int firstListItemPosition = mListView.getFirstVisiblePosition();
                        int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;
                        if (mSelectedIdx >= firstListItemPosition && mSelectedIdx <= lastListItemPosition) {
                            int childIndex = mSelectedIdx - firstListItemPosition;
                            RadioButton radioButton = (RadioButton) mListView.getChildAt(childIndex).findViewById(R.id.radioBtn);
                            // Unchecking fires this listener again with isChecked false, which the
                            // check above ignores.
                            radioButton.setChecked(false);
                            radioButton.invalidate();
                        }
                    }
                    mItems.get(selectedIdx).selected = true;
                    mSelectedIdx = selectedIdx;
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = mLayoutInflater.inflate(R.layout.device_timezone_item, null);
                holder = new ViewHolder();
                holder.radioBtn = (RadioButton) view.findViewById(R.id.radioBtn);
                holder.text = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            ListItem item = mItems.get(position);
            // The tag is set before setChecked, so any callback fired by setChecked on a recycled
            // radio refers to this row's position.
            holder.radioBtn.setTag(position);
            holder.radioBtn.setChecked(item.selected);
            holder.radioBtn.setOnCheckedChangeListener(mOnCheckedChangeListener);
            // toHours truncates toward zero, e.g. +5:30 gives 5h and 330−300=30 min, and −3:30
            // gives −3h and −210+180=−30 min, made 30 by abs, which prints "GMT -03:30".
            long hours = TimeUnit.MILLISECONDS.toHours(item.timezone.getRawOffset());
            long minutes = TimeUnit.MILLISECONDS.toMinutes(item.timezone.getRawOffset()) -
                    TimeUnit.HOURS.toMinutes(hours);
            minutes = Math.abs(minutes);
            // Uses the first index of the ID, so a duplicated ID always shows the first city's
            // name.
            String sCity = mCities.get(mCitiesMap.indexOf(item.timezone.getID()));
            String sGmt = sCity + "- ";

            if (hours > 0) {
                sGmt += String.format("GMT +%02d:%02d", hours, minutes);
            } else {
                sGmt += String.format("GMT -%02d:%02d", -hours, minutes);
            }

            holder.text.setText(sGmt);


            return view;
        }

        class ViewHolder {
            RadioButton radioBtn;
            TextView text;
        }
    }

    /**
     * onSelected receives the chosen TimeZone object rather than its list index.
     */
    interface OnClickListener {
        void onSelected(TimeZone timezone);
        void onCanceled();
    }
}
