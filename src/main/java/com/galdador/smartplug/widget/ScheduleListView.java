/*
 * Shows a device's schedules as a vertical list, with one extra trailing row for creating a new
 * schedule. setList replaces the shared schedule list, time zone and highlight id, then asks the
 * inner adapter to rebind, and the adapter reads those fields while binding each row. Each
 * schedule row formats its start and end times in the device time zone, marks its repeat weekdays,
 * and forwards clicks and switch toggles to the listeners registered through the setters. The
 * create row reports whether the list has reached its cap.
 */
package com.galdador.smartplug.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galdador.smartplug.R;
import com.galdador.smartplug.data.ScheduleInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 *  Customized RecyclerView for schedule list items.
 */
public class ScheduleListView extends RecyclerView {
    /**
     * Holds the rows in display order; the adapter reads it for the count, the view types and
     * binding, and setList refills it in place.
     */
    private List<ScheduleInfo> mScheduleList;
    /**
     * Length of the highlight background transition, in milliseconds.
     */
    private final int EFFECT_DURATION = 3000;
    /**
     * Cap on schedules; once the list holds this many, the create row reports full size.
     */
    private final int MAX_SIZE = 15;
    /**
     * "hh" gives a 12-hour clock, so the AM/PM label is filled separately from the calendar field;
     * the time zone is set again on every bind.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("hh:mm");
    private ScheduleAdapter mAdapter;
    private Typeface mIconFont;
    private Context mContext;
    private Resources mRes;
    /**
     * Defaults to this phone's zone until setList supplies the device's zone.
     */
    private String mDeviceTimeZoneId = TimeZone.getDefault().getID();
    /**
     * Id of the schedule whose row is highlighted once; it goes back to NO_EFFECT after that row
     * is first bound.
     */
    private int mEffectId = NO_EFFECT;
    public static final int NO_EFFECT = -1;
    private OnScheduleClickListener mScheduleClickListener;
    private OnNewItemClickListener mNewItemClickListener;
    private OnCheckedChangeListener mCheckedChangeListener;

    /**
     * Creates the list before the adapter, so the first count query sees an empty list and returns
     * one, which shows only the create row. It also loads the icon font used for each row's state
     * glyph.
     */
    public ScheduleListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mScheduleList = Collections.synchronizedList(new ArrayList<ScheduleInfo>());
        mContext = context;
        mAdapter = new ScheduleAdapter();
        mIconFont = Typeface.createFromAsset(context.getAssets(), "smartplug.ttf");
        mRes = context.getResources();

        // Tells the RecyclerView that changes to the adapter's contents do not change its own
        // size.
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(context));
        addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        setAdapter(mAdapter);
    }

    /**
     * Assign data to ScheduleAdapter
     * @param list Schedule info list
     * @param timezone Associated device time zone ID
     * @param effectId Last handled schedule id. (Highlighted schedule item)
     */
    public void setList(ArrayList<ScheduleInfo> list, String timezone, int effectId) {
        mDeviceTimeZoneId = timezone; // Must be set prior else.
        mEffectId = effectId;
        // Clears and refills the same list object rather than replacing it, so the adapter keeps
        // reading the instance it was built around.
        mScheduleList.clear();
        mScheduleList.addAll(list);
        // Full rebind; each visible row reads the time zone and highlight id assigned above.
        mAdapter.notifyDataSetChanged();
    }

    private class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {
        private final int TYPE_NEW = -1;
        private final int TYPE_SCHEDULE = 0;

        @Override
        public int getItemViewType(int position) {
            // The position one past the last schedule is the create row. With 3 schedules,
            // positions 0 to 2 are schedules and position 3 is TYPE_NEW.
            return position == mScheduleList.size() ? TYPE_NEW : TYPE_SCHEDULE;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view;
            ViewHolder holder;

            if (viewType == TYPE_NEW) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_create_new_item, parent, false);
                holder = new ViewHolder(view, TYPE_NEW);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_info_item, parent, false);
                holder = new ViewHolder(view, TYPE_SCHEDULE);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Create rows carry no per-position data; their click handler is installed once in the
            // ViewHolder constructor.
            if (holder.holderType != TYPE_NEW) {
                // For TYPE_SCHEDULE, assign info to the views.
                final ScheduleInfo info = mScheduleList.get(position);
                holder.tvState.setTypeface(mIconFont);
                holder.tvState.setText(R.string.icon_other);
                // The icon color shows the operation: the primary color for the on operation, the
                // switch_off color for anything else.
                holder.tvState.setTextColor(info.getOperation() == ScheduleInfo.VALUE_OPERATION_ON? mRes.getColor(R.color.colorPrimary): mRes.getColor(R.color.switch_off));
                TextView day;
                TimeZone timeZone = TimeZone.getTimeZone(mDeviceTimeZoneId);
                Calendar calendar = Calendar.getInstance();
                // The shared formatter and the calendar both take the device zone, so a start of
                // 14:05 in that zone shows "02:05" with the PM string.
                mFormat.setTimeZone(timeZone);
                calendar.setTimeZone(timeZone);
                calendar.setTimeInMillis(info.getActStartTimeMill());
                holder.tvStartTime.setText(mFormat.format(calendar.getTime()));
                holder.tvStartTimeAmPm.setText(calendar.get(Calendar.AM_PM) == Calendar.AM ? R.string.am_clock : R.string.pm_clock);

                // An end time of 0 is shown as a "--:--" placeholder with a blank AM/PM label.
                if (info.getActEndTimeMill() == 0) {
                    holder.tvEndTime.setText("--:--");
                    holder.tvEndTimeAmPm.setText("");
                } else {
                    calendar.setTimeInMillis(info.getActEndTimeMill());
                    holder.tvEndTime.setText(mFormat.format(calendar.getTime()));
                    holder.tvEndTimeAmPm.setText(calendar.get(Calendar.AM_PM) == Calendar.AM ? R.string.am_clock : R.string.pm_clock);
                }

                // repeatDate holds comma-separated flags matched by index to the weekday children,
                // and a flag of 1 selects that day, so "1,0,0,0,0,0,0" selects only the first
                // child. The string needs at least as many entries as there are children.
                String[] repeatDay = info.getRepeatDate().split(",");
                for (int i = 0; i < holder.layoutGroup.getChildCount(); i++) {
                    day = (TextView) holder.layoutGroup.getChildAt(i);
                    if (Integer.parseInt(repeatDay[i]) == 1) {
                        day.setTextColor(mRes.getColor(R.color.weekday_selected));
                        day.setBackgroundResource(R.drawable.schedule_week_day_selected_bg);
                    } else {
                        day.setTextColor(mRes.getColor(R.color.weekday_unselected));
                        day.setBackgroundResource(R.drawable.schedule_week_day_unselected_bg);
                    }
                }

                // Detach the listener of a recycled holder so it does not fire for its previous schedule.
                holder.swEnable.setOnCheckedChangeListener(null);
                // Restores the bound switch state while no listener is attached.
                holder.swEnable.setChecked(info.getEnableState() == ScheduleInfo.VALUE_STATE_ACTIVATED ? true: false);
                // Both the container and the weekday row report the schedule captured at bind
                // time, not one looked up by position at click time.
                holder.layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mScheduleClickListener != null) {
                            mScheduleClickListener.onItemClick(info);
                        }
                    }
                });
                holder.layoutGroup.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mScheduleClickListener != null) {
                            mScheduleClickListener.onItemClick(info);
                        }
                    }
                });
                // Passes the schedule bound to this holder together with the switch's new state.
                holder.swEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // This listener is attached only after setChecked during binding, so
                        // the bound state is not reported as a user toggle. Only a user change
                        // reaches the listener.
                        if (mCheckedChangeListener != null) {
                            mCheckedChangeListener.onCheckedChanged(info, buttonView.isChecked());
                        }
                    }
                });

                // Highlighted effect for last served schedule.
                if (info.getId() == mEffectId) {
                    // The highlight drawable must be a TransitionDrawable for the cast below.
                    // Resetting mEffectId right after means a later rebind of the same row does
                    // not replay the effect.
                    holder.itemView.setBackgroundResource(R.drawable.schedule_highlight);
                    ((TransitionDrawable) holder.itemView.getBackground()).startTransition(EFFECT_DURATION);
                    mEffectId = NO_EFFECT;
                }
            }
        }

        @Override
        public int getItemCount() {
            // One more than the schedule count for the trailing create row, so an empty list still
            // yields one row.
            return mScheduleList.size() + 1;
        }

        /**
         *  ViewHolder implementation for different layout usage.
         *  TYPE_SCHEDULE for schedule item.
         *  TYPE_NEW for a different layout used for create new schedule function.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Decides which view fields are set; create-row holders leave every view field null.
             */
            public int holderType;
            public RelativeLayout layout;
            public TextView tvState;
            public TextView tvStartTime;
            public TextView tvStartTimeAmPm;
            public TextView tvEndTime;
            public TextView tvEndTimeAmPm;
            public Switch swEnable;
            public ViewGroup layoutGroup;

            /**
             * ViewHolder Constructor
             * @param view View to be hold.
             * @param type Specify layout to use, TYPE_SCHEDULE or TYPE_NEW.
             */
            public ViewHolder(View view, int type) {
                super(view);
                holderType = 0;
                holderType = type;
                // The create row's listener reads the list size when clicked, so isFullSize
                // reflects the current count: with 15 schedules it passes true, with 14 it passes
                // false.
                if (type == TYPE_NEW) {
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mNewItemClickListener != null) {
                                mNewItemClickListener.onItemClick(mScheduleList.size() >= MAX_SIZE);
                            }
                        }
                    });
                } else {
                    layout = (RelativeLayout) view.findViewById(R.id.schedule_info_container);
                    tvState = (TextView) view.findViewById(R.id.state_view);
                    tvStartTime = (TextView) view.findViewById(R.id.item_time_start);
                    tvStartTimeAmPm = (TextView) view.findViewById(R.id.item_am_pm_start);
                    tvEndTime = (TextView) view.findViewById(R.id.item_time_end);
                    tvEndTimeAmPm = (TextView) view.findViewById(R.id.item_am_pm_end);
                    layoutGroup = (ViewGroup) view.findViewById(R.id.week_date_item_container);
                    swEnable = (Switch) view.findViewById(R.id.item_enabled);
                }
            }
        }
    }

    /**
     * OnClick listener for the special TYPE_NEW item, which is used for create new schedule function.
     */
    public interface OnNewItemClickListener {
        /**
         * isFullSize is true when the list already holds MAX_SIZE or more schedules.
         */
        void onItemClick(boolean isFullSize);
    }

    /**
     * Assign to handle create new schedule function.
     * @param listener instance which inherits OnNewItemClickListener
     */
    public void setOnNewItemClickListener(OnNewItemClickListener listener) {
        // Replaces any earlier listener; while it is null, clicks on the create row do nothing.
        mNewItemClickListener = listener;
    }

    /**
     * OnClick listener for TYPE_SCHEDULE item.
     */
    public interface OnScheduleClickListener {
        /**
         * Receives the schedule bound to the clicked row.
         */
        void onItemClick(ScheduleInfo scheduleInfo);
    }

    /**
     * Assign to handle edit function.
     * @param listener instance which inherits OnScheduleClickListener
     */
    public void setOnScheduleClickListener(OnScheduleClickListener listener) {
        // Replaces any earlier listener; while it is null, row clicks do nothing.
        mScheduleClickListener = listener;
    }

    /**
     * CheckChanged listener for TYPE_SCHEDULE item, which provide switch enable function.
     */
    public interface OnCheckedChangeListener {
        /**
         * Receives the bound schedule and the switch's state after the change.
         */
        void onCheckedChanged(ScheduleInfo scheduleInfo, boolean isChecked);
    }

    /**
     * Assign for handle switch enable.
     * @param listener instance which inherits OnCheckedChangeListener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Replaces any earlier listener; while it is null, switch changes are not reported.
        mCheckedChangeListener = listener;
    }
}
