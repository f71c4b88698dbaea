/*
 * Binds the schedule edit layout to fields of a ScheduleEditFragment and routes taps on its views
 * to the fragment's handler methods. The constructor finds each view by id under the given root,
 * casts it to the expected type and stores it in the fragment. For each tappable view it attaches
 * a ButterKnife debouncing click listener and keeps a private reference to that view. unbind
 * undoes all of this and may be called only once, after construction.
 */
package com.galdador.smartplug.schedule;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdador.smartplug.R;

public class ScheduleEditFragment_ViewBinding<T extends ScheduleEditFragment> implements Unbinder {
  /**
   * Set in the constructor and cleared at the end of unbind, so null marks bindings already
   * released.
   */
  protected T target;

  /**
   * The tappable views are kept here so unbind can detach their listeners; the seven weekday views
   * are never stored on the fragment, so these fields are their only references.
   */
  private View viewClearButton;

  private View viewStartTime;

  private View viewEndTime;

  private View viewButtonSet;

  private View viewButtonDeleteSchedule;

  private View viewWeekMonday;

  private View viewWeekTuesday;

  private View viewWeekWednesday;

  private View viewWeekThursday;

  private View viewWeekFriday;

  private View viewWeekSaturday;

  private View viewWeekSunday;

  /**
   * source is the root to search under; each required lookup throws IllegalStateException, quoting
   * its description string, when the id is absent or the view has the wrong type, and fields
   * assigned before that point stay set.
   */
  @UiThread
  public ScheduleEditFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused as a temporary for every view that is both assigned to a field and given a click
    // handler.
    View view;
    // The description names both the field and the method because this one view serves both.
    view = Utils.findRequiredView(source, R.id.clear_button, "field 'mTvClear' and method 'clickClear'");
    target.mTvClear = Utils.castView(view, R.id.clear_button, "field 'mTvClear'", TextView.class);
    viewClearButton = view;
    // The anonymous listener captures the final constructor parameter target, which is why that
    // parameter is declared final.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickClear();
      }
    });
    // The title has no click handler, so it is looked up and cast in one call and no private
    // reference is kept.
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.top_bar_message, "field 'mTvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.start_time, "field 'mTvStartTime' and method 'clickTime'");
    target.mTvStartTime = Utils.castView(view, R.id.start_time, "field 'mTvStartTime'", TextView.class);
    viewStartTime = view;
    // The start and end time views both call clickTime with the tapped view, so the fragment must
    // tell them apart by that view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickTime(clickedView);
      }
    });
    target.mTvStartTimeAmPm = Utils.findRequiredViewAsType(source, R.id.am_pm_start, "field 'mTvStartTimeAmPm'", TextView.class);
    view = Utils.findRequiredView(source, R.id.end_time, "field 'mTvEndTime' and method 'clickTime'");
    target.mTvEndTime = Utils.castView(view, R.id.end_time, "field 'mTvEndTime'", TextView.class);
    viewEndTime = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickTime(clickedView);
      }
    });
    target.mTvEndTimeAmPm = Utils.findRequiredViewAsType(source, R.id.am_pm_end, "field 'mTvEndTimeAmPm'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_set, "field 'mTvSet' and method 'clickSet'");
    target.mTvSet = Utils.castView(view, R.id.button_set, "field 'mTvSet'", TextView.class);
    viewButtonSet = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickSet();
      }
    });
    target.mRadioGroup = Utils.findRequiredViewAsType(source, R.id.radiogroup, "field 'mRadioGroup'", RadioGroup.class);
    view = Utils.findRequiredView(source, R.id.button_delete_schedule, "field 'mTvDelete' and method 'clickDelete'");
    target.mTvDelete = Utils.castView(view, R.id.button_delete_schedule, "field 'mTvDelete'", TextView.class);
    viewButtonDeleteSchedule = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickDelete();
      }
    });
    // Only the weekday container goes on the fragment; each day view below is found just to attach
    // a listener.
    target.mLayoutWeekday = Utils.findRequiredViewAsType(source, R.id.week_date_item_container, "field 'mLayoutWeekday'", ViewGroup.class);
    // All seven day views call the same clickWeekday with the tapped view, so the handler must
    // work out the day from that view.
    view = Utils.findRequiredView(source, R.id.week_monday, "method 'clickWeekday'");
    viewWeekMonday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickWeekday(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.week_tuesday, "method 'clickWeekday'");
    viewWeekTuesday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickWeekday(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.week_wednesday, "method 'clickWeekday'");
    viewWeekWednesday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickWeekday(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.week_thursday, "method 'clickWeekday'");
    viewWeekThursday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickWeekday(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.week_friday, "method 'clickWeekday'");
    viewWeekFriday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickWeekday(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.week_saturday, "method 'clickWeekday'");
    viewWeekSaturday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickWeekday(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.week_sunday, "method 'clickWeekday'");
    viewWeekSunday = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickWeekday(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // The second call finds target already null and throws, because the last step below clears it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTvClear = null;
    target.mTvTitle = null;
    target.mTvStartTime = null;
    target.mTvStartTimeAmPm = null;
    target.mTvEndTime = null;
    target.mTvEndTimeAmPm = null;
    target.mTvSet = null;
    target.mRadioGroup = null;
    target.mTvDelete = null;
    target.mLayoutWeekday = null;

    // Each listener holds the fragment through target, so removing it keeps the views from keeping
    // the fragment reachable.
    viewClearButton.setOnClickListener(null);
    viewClearButton = null;
    viewStartTime.setOnClickListener(null);
    viewStartTime = null;
    viewEndTime.setOnClickListener(null);
    viewEndTime = null;
    viewButtonSet.setOnClickListener(null);
    viewButtonSet = null;
    viewButtonDeleteSchedule.setOnClickListener(null);
    viewButtonDeleteSchedule = null;
    viewWeekMonday.setOnClickListener(null);
    viewWeekMonday = null;
    viewWeekTuesday.setOnClickListener(null);
    viewWeekTuesday = null;
    viewWeekWednesday.setOnClickListener(null);
    viewWeekWednesday = null;
    viewWeekThursday.setOnClickListener(null);
    viewWeekThursday = null;
    viewWeekFriday.setOnClickListener(null);
    viewWeekFriday = null;
    viewWeekSaturday.setOnClickListener(null);
    viewWeekSaturday = null;
    viewWeekSunday.setOnClickListener(null);
    viewWeekSunday = null;

    this.target = null;
  }
}
