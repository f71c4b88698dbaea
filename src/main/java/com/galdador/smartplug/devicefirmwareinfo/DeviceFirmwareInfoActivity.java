/*
 * Shows one device's firmware details as a RecyclerView list and passes user actions to a
 * presenter through the contract interfaces. onCreate reads the device identifiers from intent
 * extras, creates the presenter, asks it to load the device, and shows a placeholder list built
 * from null info. showDeviceInfo later rebuilds every row from real data. Row clicks and switch
 * toggles travel from ViewHolder to mItemClickListener, which checks connectivity before asking
 * the presenter to update firmware or schedule the automatic upgrade. mDeviceInfo and mStartTime
 * are shared state: showDeviceInfo and the time picker write them, and the dialogs and switch
 * handler read them.
 */
package com.galdador.smartplug.devicefirmwareinfo;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.utils.AopIotCheckUpdateApiHelperImpl;
import com.galdador.smartplug.utils.AopIotRcmdNGApiHelperImpl;
import com.galdador.smartplug.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements the contract's View so the presenter can drive progress, device data and command
 * results on this screen.
 */
public class DeviceFirmwareInfoActivity
  extends BaseActivity
  implements DeviceFirmwareInfoContract.View
{
  public static final String DEFAULT_FIRMWARE_UPGRADE_START_TIME = "2:00";
  /**
   * Intent extra keys; onCreate reads the same key strings as literals, so a renamed key must be
   * changed in both places.
   */
  public static final String EXTRA_DEVICE_FIRMWARE_VERSION = "extra_device_firmware_version";
  public static final String EXTRA_DEVICE_ID = "extra_device_id";
  public static final String EXTRA_DEVICE_SERIAL_NUMBER = "extra_device_serial_number";
  public static final String EXTRA_DEVICE_WIFI_MAC = "extra_device_wifi_mac";
  private static final String TAG = DeviceFirmwareInfoActivity.class.getSimpleName();
  /**
   * Bound by ButterKnife.bind in onCreate, so it is null before that call.
   */
  @BindView(R.id.list_view)
  RecyclerView mListView;
  /**
   * Created in onCreate; every click handler calls into it.
   */
  private DeviceFirmwareInfoContract.ActionsListener mActionsListener = null;
  private DeviceFirmwareInfoActivity.ItemsAdapter mItemsAdapter = null;
  /**
   * Routes the holder callbacks to dialogs, the time picker or presenter commands, using the
   * current mDeviceInfo and mStartTime.
   */
  DeviceFirmwareInfoActivity.ItemClickListener mItemClickListener = new DeviceFirmwareInfoActivity.ItemClickListener()
  {
    public void onExitClick()
    {
      DeviceFirmwareInfoActivity.this.finish();
    }
    
    public void onItemClick(DeviceFirmwareInfoActivity.ListItem item)
    {
      // The firmware row reacts only once device info has arrived and reports an update; otherwise
      // the else-if below also fails for this row, so the click does nothing.
      if ((item.keyTextResId == R.string.firmware_version) && (DeviceFirmwareInfoActivity.this.mDeviceInfo != null) && (DeviceFirmwareInfoActivity.this.mDeviceInfo.newFirmwareStatus != DeviceInfo.FIRMWARE_STATUS_NO_UPDATE))
      {
        if (DeviceFirmwareInfoActivity.this.mActionsListener.isActiveNetworkConnected())
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(DeviceFirmwareInfoActivity.this).setTitle(R.string.new_firmware_version).setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              DeviceFirmwareInfoActivity.this.mActionsListener.onFirmwareUpdate();
            }
          });
          // For a non-critical update the negative button only dismisses the dialog.
          if (DeviceFirmwareInfoActivity.this.mDeviceInfo.newFirmwareStatus != DeviceInfo.FIRMWARE_STATUS_CRITICAL_UPDATE)
          {
            builder.setMessage(DeviceFirmwareInfoActivity.this.getString(R.string.firmware_update_description, new Object[] { DeviceFirmwareInfoActivity.this.mDeviceInfo.displayName })).setNegativeButton(R.string.cancel, null);
          }
          else
          {
            // Critical update: "later" schedules the automatic upgrade if none is scheduled yet
            builder.setMessage(DeviceFirmwareInfoActivity.this.getString(R.string.critical_firmware_version_available_description)).setNegativeButton(R.string.later, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                if (!DeviceFirmwareInfoActivity.this.mDeviceInfo.isFirmwareUpgradeScheduled) {
                  // mStartTime here is the device's stored schedule time, or a time picked in this
                  // session.
                  DeviceFirmwareInfoActivity.this.mActionsListener.onFirmwareUpgradeSchedule(true, DeviceFirmwareInfoActivity.this.mStartTime);
                }
              }
            });
          }
          builder.show();
        }
        else
        {
          DeviceFirmwareInfoActivity.this.showNoWifiConnectionError();
        }
      }
      else if (item.keyTextResId == R.string.auto_firmware_upgrade)
      {
        // The auto-upgrade row opens the time picker; picking a time both enables and reschedules
        // the upgrade.
        if (DeviceFirmwareInfoActivity.this.mActionsListener.isActiveNetworkConnected())
        {
          // The picker exists only after initScheduleTime has built the auto-upgrade row, and the
          // isShowing check keeps a second tap from reopening it.
          if ((DeviceFirmwareInfoActivity.this.mStartTimePickerDialog != null) && (!DeviceFirmwareInfoActivity.this.mStartTimePickerDialog.isShowing())) {
            DeviceFirmwareInfoActivity.this.mStartTimePickerDialog.show();
          }
        }
        else
        {
          DeviceFirmwareInfoActivity.this.showNoWifiConnectionError();
        }
      }
    }
    
    public void onSwitchClick(DeviceFirmwareInfoActivity.ListItem item, boolean value)
    {
      if (DeviceFirmwareInfoActivity.this.mActionsListener.isActiveNetworkConnected())
      {
        // Returning here skips the redraw, leaving the switch in the user's new position until the
        // presenter reports back.
        DeviceFirmwareInfoActivity.this.mActionsListener.onFirmwareUpgradeSchedule(value, DeviceFirmwareInfoActivity.this.mStartTime);
        return;
      }
      DeviceFirmwareInfoActivity.this.showNoWifiConnectionError();
      // Redraw the list so the switch returns to its previous state
      DeviceFirmwareInfoActivity.this.showDeviceInfo(DeviceFirmwareInfoActivity.this.mDeviceInfo);
    }
  };
  /**
   * Null until showDeviceInfo runs; the firmware dialog is guarded against this.
   */
  private DeviceInfo mDeviceInfo = null;
  /**
   * Epoch milliseconds of the upgrade start; -1 until showDeviceInfo or the time picker sets it.
   */
  private long mStartTime = -1L;
  /**
   * Replaced every time initScheduleTime runs, which happens on each list rebuild that includes
   * the auto-upgrade row.
   */
  private TimePickerDialog mStartTimePickerDialog;
  
  /**
   * Builds the 12-hour label for the schedule row and, as a side effect, recreates the time picker
   * preset to that time. With null
   * info the label is "2:00" plus the AM string and the picker starts at 0:00. For example, a
   * schedule time of 14:05 gives "02:05" plus the PM string.
   */
  private String initScheduleTime(DeviceInfo deviceInfo)
  {
    String startTime = "2:00 " + getString(R.string.am_clock);
    // "hh" is the 12-hour hour with a leading zero, so 00:30 is formatted as "12:30" and the AM
    // string is appended.
    SimpleDateFormat df = new SimpleDateFormat("hh:mm", Locale.getDefault());
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    if (deviceInfo != null)
    {
      // This overwrites the date and time set above, so the zeroing only matters when info is
      // null.
      calendar.setTimeInMillis(deviceInfo.firmwareUpgradeScheduleTime);
      String time = df.format(calendar.getTime());
      String amPm;
      if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
        amPm = getString(R.string.am_clock);
      } else {
        amPm = getString(R.string.pm_clock);
      }
      startTime = time + " " + amPm;
    }
    this.mStartTimePickerDialog = new TimePickerDialog(this, R.style.ScheduleTimerPickerTheme, new TimePickerDialog.OnTimeSetListener()
    {
      public void onTimeSet(TimePicker timePicker, int hour, int minute)
      {
        // Today's date with the picked hour and minute; seconds and milliseconds keep their
        // current values, so mStartTime is not on a whole minute.
        Calendar cr = Calendar.getInstance();
        cr.set(Calendar.HOUR_OF_DAY, hour);
        cr.set(Calendar.MINUTE, minute);
        DeviceFirmwareInfoActivity.this.mStartTime = cr.getTimeInMillis();
        DeviceFirmwareInfoActivity.this.mActionsListener.onFirmwareUpgradeSchedule(true, DeviceFirmwareInfoActivity.this.mStartTime);
      }
    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
    return startTime;
  }
  
  /**
   * Builds the rows in a fixed order: action bar, firmware version, optional auto-upgrade switch,
   * a spacer, serial number and Wi-Fi MAC. With null info every value is empty and the switch row
   * is left out.
   */
  private ArrayList<ListItem> setupListItems(DeviceInfo deviceInfo)
  {
    ArrayList<ListItem> items = new ArrayList<ListItem>();
    items.add(new ListItem(ListItem.TYPE_ACTIONBAR, R.string.about, null, null));
    String firmwareVersion;
    if (deviceInfo == null) {
      firmwareVersion = "";
    } else {
      firmwareVersion = deviceInfo.firmwareVersion;
    }
    // Only the three update statuses set the sub-text; any other status leaves it empty, so
    // onBindViewHolder hides it.
    String newFirmwareStatus = "";
    if (deviceInfo != null) {
      switch (deviceInfo.newFirmwareStatus)
      {
      case DeviceInfo.FIRMWARE_STATUS_OPTIONAL_UPDATE: 
      case DeviceInfo.FIRMWARE_STATUS_NORMAL_UPDATE: 
      case DeviceInfo.FIRMWARE_STATUS_CRITICAL_UPDATE: 
        newFirmwareStatus = getString(R.string.new_firmware_version);
        break;
      default: 
        break;
      }
    }
    // Strips the fixed model prefix so that only the dotted version number remains for display and
    // parsing.
    firmwareVersion = firmwareVersion.replace("Acer-SmartPlug-", "");
    items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.firmware_version, firmwareVersion, newFirmwareStatus));
    // For example "1.2.3" splits into 1, 2 and 3, both checks pass and the switch row is added;
    // "0.9" fails the first check. An empty version splits into one element, so the placeholder
    // list has no switch row.
    String[] fwVersionArray = firmwareVersion.split("\\.");
    // The auto upgrade row is shown only when both major and minor version are at least 1
    if ((fwVersionArray.length > 1) && (Integer.valueOf(fwVersionArray[0]).intValue() >= 1) && (Integer.valueOf(fwVersionArray[1]).intValue() >= 1))
    {
      // The switch state is stored as the text "true" or "false"; onBindViewHolder parses it back
      // with Boolean.valueOf.
      String scheduled = deviceInfo == null ? Boolean.toString(false) : Boolean.toString(deviceInfo.isFirmwareUpgradeScheduled);
      items.add(new ListItem(ListItem.TYPE_TEXT_SWITCH, R.string.auto_firmware_upgrade, scheduled, initScheduleTime(deviceInfo), getString(R.string.auto_firmware_upgrade_hint)));
    }
    // A spacer row: key -1 tells onBindViewHolder to set no text.
    items.add(new ListItem(ListItem.TYPE_TITLE, -1, null, null));
    items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.acer_sn, deviceInfo == null ? "" : deviceInfo.productSerialNumber, null));
    items.add(new ListItem(ListItem.TYPE_TEXT_TEXT, R.string.wifi_mac, deviceInfo == null ? "" : deviceInfo.macAddress, null));
    return items;
  }
  
  /**
   * The order matters: views are bound before mListView is used, and the presenter exists before
   * loadDevice is called.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_firmware_info);
    ButterKnife.bind(this);
    this.mActionsListener = new DeviceFirmwareInfoPresenter(getDeviceRepository(), this, getApplicationContext(), new AopIotRcmdNGApiHelperImpl(), new AopIotCheckUpdateApiHelperImpl());
    Intent intent = getIntent();
    String deviceId = intent.getStringExtra("extra_device_id");
    String deviceSN = intent.getStringExtra("extra_device_serial_number");
    String deviceWifiMac = intent.getStringExtra("extra_device_wifi_mac");
    String deviceFirmwareVersion = intent.getStringExtra("extra_device_firmware_version");
    this.mActionsListener.loadDevice(deviceId, deviceSN, deviceWifiMac, deviceFirmwareVersion);
    this.mListView.setLayoutManager(new LinearLayoutManager(this));
    this.mItemsAdapter = new ItemsAdapter(this.mItemClickListener);
    // Placeholder rows with empty values keep the screen populated until showDeviceInfo supplies
    // real data.
    ArrayList<ListItem> items = setupListItems(null);
    this.mItemsAdapter.setItems(items);
    this.mListView.setAdapter(this.mItemsAdapter);
  }
  
  protected void onStart()
  {
    super.onStart();
    // Runs on every onStart, including each return to this screen.
    this.mActionsListener.initRcmd();
  }
  
  public void setProgressIndicator(boolean active)
  {
    if (active)
    {
      DialogUtils.showWaitingDialog(this);
      return;
    }
    DialogUtils.dismissWaitingDialog();
  }
  
  /**
   * Replaces the cached device and rebuilds all rows; setItems alone does not redraw, hence
   * notifyDataSetChanged.
   */
  public void showDeviceInfo(DeviceInfo device)
  {
    this.mDeviceInfo = device;
    // Resets the start time to the device's stored schedule, so a picked time is kept only once
    // the device data reflects it.
    this.mStartTime = device.firmwareUpgradeScheduleTime;
    ArrayList<ListItem> items = setupListItems(device);
    this.mItemsAdapter.setItems(items);
    this.mItemsAdapter.notifyDataSetChanged();
  }
  
  public void showFirmwareUpdateCommandFailed()
  {
    Toast.makeText(this, R.string.error_install_firmware_udpate, Toast.LENGTH_SHORT).show();
  }
  
  public void showFirmwareUpdateCommandSuccess()
  {
    // RESULT_OK tells the caller the update command was accepted.
    setResult(RESULT_OK);
    // Closes the screen after the update command succeeds.
    finish();
  }
  
  public void showFirmwareUpgradeScheduleCommandFail()
  {
    Toast.makeText(this, getString(R.string.operation_failed), Toast.LENGTH_SHORT).show();
  }
  
  public void showLoadDeviceFailed()
  {
    Toast.makeText(this, R.string.error_check_firmware_udpate, Toast.LENGTH_SHORT).show();
  }
  
  public void showNoWifiConnectionError()
  {
    Toast.makeText(this, R.string.no_network_desc, Toast.LENGTH_SHORT).show();
  }
  
  /**
   * Adapts the ListItem rows to RecyclerView, using each item's type as its view type to choose
   * the layout and which views the holder looks up.
   */
  class ItemsAdapter
    extends RecyclerView.Adapter<DeviceFirmwareInfoActivity.ItemsAdapter.ViewHolder>
  {
    private List<DeviceFirmwareInfoActivity.ListItem> mItems;
    private DeviceFirmwareInfoActivity.ItemClickListener mItemClickListener;
    private Typeface mIconFont;
    
    ItemsAdapter(DeviceFirmwareInfoActivity.ItemClickListener listener)
    {
      this.mItemClickListener = listener;
      // Loads the icon font once per adapter; action-bar holders apply it to their icons.
      this.mIconFont = Typeface.createFromAsset(DeviceFirmwareInfoActivity.this.getAssets(), "smartplug.ttf");
    }
    
    public int getItemCount()
    {
      // Before setItems the list is null, and it counts as empty.
      if (this.mItems == null) {
        return 0;
      }
      return this.mItems.size();
    }
    
    /**
     * Returning ListItem.type lets onCreateViewHolder and the ViewHolder switch on the same
     * constants.
     */
    public int getItemViewType(int position)
    {
      return this.mItems.get(position).type;
    }
    
    public DeviceFirmwareInfoActivity.ItemsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      Context context = parent.getContext();
      LayoutInflater inflater = LayoutInflater.from(context);
      // An unknown view type falls back to this layout, and the holder then looks up no views.
      int layoutResId = R.layout.device_setting_item;
      switch (viewType)
      {
      case ListItem.TYPE_ACTIONBAR: 
        layoutResId = R.layout.custom_about_actionbar;
        break;
      case ListItem.TYPE_TITLE: 
        layoutResId = R.layout.device_setting_title;
        break;
      case ListItem.TYPE_TEXT_TEXT: 
        layoutResId = R.layout.device_about_item;
        break;
      case ListItem.TYPE_TEXT_SWITCH: 
        layoutResId = R.layout.device_about_item_switch;
        break;
      default: 
        break;
      }
      View view = inflater.inflate(layoutResId, parent, false);
      // The type is passed on so the holder looks up only the views present in that layout; the
      // other fields stay null.
      return new ViewHolder(view, this.mItemClickListener, viewType);
    }
    
    public void onBindViewHolder(ViewHolder holder, int position)
    {
      DeviceFirmwareInfoActivity.ListItem item = this.mItems.get(position);
      // Action-bar rows need no binding because their views are wired in the holder constructor.
      if (item.type == ListItem.TYPE_TEXT_TEXT)
      {
        holder.keyText.setText(item.keyTextResId);
        holder.valueText.setText(item.valueText);
        if (!TextUtils.isEmpty(item.subText))
        {
          holder.subText.setText(item.subText);
          // Both branches set visibility because holders are recycled between rows.
          holder.subText.setVisibility(View.VISIBLE);
        }
        else
        {
          holder.subText.setVisibility(View.GONE);
        }
        // Only the firmware version row is clickable
        if (item.keyTextResId == R.string.firmware_version)
        {
          holder.itemView.setOnClickListener(holder);
          holder.itemView.setEnabled(true);
        }
        else
        {
          holder.itemView.setOnClickListener(null);
          holder.itemView.setEnabled(false);
        }
      }
      else if (item.type == ListItem.TYPE_TITLE)
      {
        if (item.keyTextResId != -1) {
          holder.keyText.setText(item.keyTextResId);
        }
      }
      else if (item.type == ListItem.TYPE_TEXT_SWITCH)
      {
        // Tapping anywhere on the switch row goes to onItemClick, which opens the time picker.
        holder.itemView.setOnClickListener(holder);
        holder.keyText.setText(item.keyTextResId);
        holder.subText.setText(item.subText);
        holder.hintText.setText(item.hintText);
        // When a recycled holder is rebound, setChecked can fire its existing listener, but the
        // value comes from the device's schedule flag, so onCheckedChanged sees no change and
        // sends nothing.
        holder.switchBtn.setChecked(Boolean.valueOf(item.valueText).booleanValue());
        holder.switchBtn.setOnCheckedChangeListener(holder);
      }
    }
    
    /**
     * Does not notify; onCreate calls it before setAdapter, and showDeviceInfo notifies right
     * after calling it.
     */
    void setItems(List<DeviceFirmwareInfoActivity.ListItem> items)
    {
      this.mItems = items;
    }
    
    /**
     * One holder class serves every row type and also acts as the click and check listener for its
     * own views.
     */
    class ViewHolder
      extends RecyclerView.ViewHolder
      implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
    {
      private DeviceFirmwareInfoActivity.ItemClickListener mItemClickListener;
      TextView hintText;
      TextView keyText;
      Switch switchBtn;
      TextView subText;
      TextView valueText;
      
      ViewHolder(View itemView, DeviceFirmwareInfoActivity.ItemClickListener listener, int type)
      {
        super(itemView);
        this.mItemClickListener = listener;
        // An action-bar holder only applies the icon font and wires the exit icon; its text fields
        // stay null, and onBindViewHolder never reads them for this type.
        if (type == ListItem.TYPE_ACTIONBAR)
        {
          ((TextView)itemView.findViewById(R.id.icon)).setTypeface(DeviceFirmwareInfoActivity.ItemsAdapter.this.mIconFont);
          TextView exitIcon = (TextView)itemView.findViewById(R.id.icon_exit);
          exitIcon.setTypeface(DeviceFirmwareInfoActivity.ItemsAdapter.this.mIconFont);
          exitIcon.setOnClickListener(this);
          return;
        }
        if (type == ListItem.TYPE_TEXT_TEXT)
        {
          this.valueText = ((TextView)itemView.findViewById(R.id.text_value));
          this.keyText = ((TextView)itemView.findViewById(R.id.text_key));
          this.subText = ((TextView)itemView.findViewById(R.id.sub_text_value));
          return;
        }
        if (type == ListItem.TYPE_TITLE)
        {
          this.keyText = ((TextView)itemView.findViewById(R.id.text_key));
          return;
        }
        if (type == ListItem.TYPE_TEXT_SWITCH)
        {
          this.keyText = ((TextView)itemView.findViewById(R.id.text_key));
          this.switchBtn = ((Switch)itemView.findViewById(R.id.switch_btn));
          this.subText = ((TextView)itemView.findViewById(R.id.sub_text_value));
          this.hintText = ((TextView)itemView.findViewById(R.id.sub_text_hint));
        }
      }
      
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        // Only a state that differs from the device's current flag is forwarded, so programmatic
        // sets matching that flag are ignored.
        if (isChecked != DeviceFirmwareInfoActivity.this.mDeviceInfo.isFirmwareUpgradeScheduled)
        {
          int position = getAdapterPosition();
          // NO_POSITION means the holder is detached or its layout is pending, so the event is
          // dropped.
          if (position == RecyclerView.NO_POSITION) {
            return;
          }
          DeviceFirmwareInfoActivity.ListItem item = DeviceFirmwareInfoActivity.ItemsAdapter.this.mItems.get(position);
          this.mItemClickListener.onSwitchClick(item, isChecked);
        }
      }
      
      public void onClick(View view)
      {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
          return;
        }
        DeviceFirmwareInfoActivity.ListItem item = DeviceFirmwareInfoActivity.ItemsAdapter.this.mItems.get(position);
        // The exit icon has its own id; any other view is the row itself and counts as an item
        // click.
        switch (view.getId())
        {
        case R.id.icon_exit: 
          this.mItemClickListener.onExitClick();
          return;
        default: 
          this.mItemClickListener.onItemClick(item);
          return;
        }
      }
    }
  }
  
  /**
   * Callbacks from the view holders back to the activity: exit, row tap and switch toggle.
   */
  private static abstract interface ItemClickListener
  {
    public abstract void onExitClick();
    
    public abstract void onItemClick(DeviceFirmwareInfoActivity.ListItem item);
    
    public abstract void onSwitchClick(DeviceFirmwareInfoActivity.ListItem item, boolean value);
  }
  
  /**
   * Row model. type selects the layout; valueText holds the shown value, or the boolean text for a
   * switch row; subText holds the update label or the formatted schedule time.
   */
  private class ListItem
  {
    /**
     * Also used directly as RecyclerView view types, so the values must stay distinct.
     */
    static final int TYPE_ACTIONBAR = 1;
    static final int TYPE_TEXT_SWITCH = 4;
    static final int TYPE_TEXT_TEXT = 3;
    static final int TYPE_TITLE = 2;
    int keyTextResId;
    String subText;
    int type;
    String valueText;
    
    ListItem(int type, int key, String value, String subText)
    {
      this(type, key, value, subText, "");
    }
    
    ListItem(int type, int key, String value, String subText, String hintText)
    {
      this.type = type;
      this.keyTextResId = key;
      this.valueText = value;
      this.subText = subText;
      this.hintText = hintText;
    }
    
    /**
     * Only switch rows display it; the four-argument constructor sets it to an empty string.
     */
    String hintText;
  }
}
