/*
 * Wraps one smart-plug record from the device-management SDK and adds the app's own per-device
 * settings, readings and firmware state. Cloud data comes in through parse, which turns the string
 * attributeList into typed fields; generateAttributes turns them back before sending. The local
 * table is read by column position in parseDbData and written by column name in getContentValues,
 * so the two must match the same schema. The two equals overloads detect change: one against fresh
 * cloud data, one against another local copy.
 */
package com.galdador.smartplug.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.smartplug.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Appliance type, brand, model and photo travel inside the base class's attributeList. The
 * remaining added fields live only in this object and the local table.
 */
public class DeviceInfo extends AopIotBeingManagementApi.DeviceInfo {
    public static final String FIRMWARE_VERSION_PREFIX = "Acer-SmartPlug-";

    /**
     * The TYPE_* values are stored as the dotType attribute and the dot_type column, so
     * renumbering one changes how records already saved are read. Values outside 0..19 fall to the
     * "other" icon and title.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_LIGHT = 1;
    public static final int TYPE_TV = 2;
    public static final int TYPE_PLAYER = 3;
    public static final int TYPE_COMPUTER = 4;
    public static final int TYPE_AIR_CONDITIONING = 5;
    public static final int TYPE_AIR_PURIFIER = 6;
    public static final int TYPE_DEHUMIDIFIER = 7;
    public static final int TYPE_FAN = 8;
    public static final int TYPE_HEATER = 9;
    public static final int TYPE_WATER_BOILER = 10;
    public static final int TYPE_DISHWASHER = 11;
    public static final int TYPE_REFRIGERATOR = 12;
    public static final int TYPE_OVEN = 13;
    public static final int TYPE_MICROWAVE_OVEN = 14;
    public static final int TYPE_WASHING_MACHINE = 15;
    public static final int TYPE_VACUUM_CLEANER = 16;
    public static final int TYPE_CLOTHES_DRYER = 17;
    public static final int TYPE_HAIR_DRYER = 18;
    public static final int TYPE_CLOTHES_IRON = 19;

    /**
     * The state codes are not in numeric order: OFF is 0, ON is 1 and STANDBY is 2. UNKNOWN (-1)
     * is set on every parse until a reading replaces it.
     */
    public static final int DEVICE_STATE_UNKNOWN = -1;
    public static final int DEVICE_STATE_STANDBY = 2;
    public static final int DEVICE_STATE_OFF = 0;
    public static final int DEVICE_STATE_ON = 1;

    public static final int FIRMWARE_STATUS_NO_UPDATE = 0;
    public static final int FIRMWARE_STATUS_OPTIONAL_UPDATE = 1;
    public static final int FIRMWARE_STATUS_NORMAL_UPDATE = 2;
    public static final int FIRMWARE_STATUS_CRITICAL_UPDATE = 3;

    /**
     * Stays -1 until an attribute or database value sets it. getContentValues writes it even when
     * it is -1.
     */
    public int monthlyUsageTarget = -1;
    public int dotType = TYPE_DEFAULT;
    public String dotBrand = "";
    public String dotModel = "";
    /**
     * Base64 text of a JPEG, written by setPhoto and decoded by getPhoto. Sent as the
     * "devicePicture" attribute.
     */
    public String photoRawData = "";

    public String SSID = "";
    public String APSSID = "";

    public float standbyThreshold = 2.0f;
    public boolean notificationPowerOn = false;
    public boolean notificationPowerOff = false;
    public int notificationMaxDuration = 0;

    public int state = DEVICE_STATE_UNKNOWN;
    public int aplStatus = -1;
    public int power = -1;
    public int current = -1;

    public String productSerialNumber = "";
    public String macAddress = "";
    public String firmwareVersion = "";
    public boolean isFirmwareChecked = false;
    public boolean isFirmwareUpdating = false;
    public boolean isMyDevice = false;

    public String newFirmwareVersion = "";
    public int newFirmwareStatus = FIRMWARE_STATUS_NO_UPDATE;

    public boolean isOnline = false;

    public boolean isFirmwareUpgradeScheduled = false;
    /**
     * Stays -1 until set. Saved as firmware_schedule_time, with isFirmwareUpgradeScheduled saved
     * alongside as 1 or 0.
     */
    public long firmwareUpgradeScheduleTime = -1;

    /**
     * Copies the SDK record's fields into this object and returns this, so it can be chained after
     * new DeviceInfo(). Of the SDK's string fields, only timezone is normalised: null becomes "".
     */
    public DeviceInfo parse(AopIotBeingManagementApi.DeviceInfo deviceInfo) {
        beingName = deviceInfo.beingName;
        deviceBeingId = deviceInfo.deviceBeingId;
        partnerId = deviceInfo.partnerId;
        createTime = deviceInfo.createTime;
        versionTime = deviceInfo.versionTime;
        country = deviceInfo.country;
        displayName = deviceInfo.displayName;
        secureDeviceClass = deviceInfo.secureDeviceClass;
        manufacturerCode = deviceInfo.manufacturerCode;
        modelCode = deviceInfo.modelCode;
        serialNumber = deviceInfo.serialNumber;
        deviceLocation = deviceInfo.deviceLocation;
        provisioningUrl = deviceInfo.provisioningUrl;
        provisioningToken = deviceInfo.provisioningToken;
        ipAddr = deviceInfo.ipAddr;
        port = deviceInfo.port;
        timezone = deviceInfo.timezone;
        if (timezone == null) timezone = "";
        timezoneInfo = deviceInfo.timezoneInfo;
        attributeList = deviceInfo.attributeList;

        // When attributeList is present, a key that is missing leaves the field at its current
        // value. Integer.valueOf throws NumberFormatException for non-numeric text, and a
        // non-String value throws ClassCastException. Example: {"dotType":"5"} sets dotType to
        // TYPE_AIR_CONDITIONING and leaves dotBrand unchanged.
        if (attributeList != null) {
            if (attributeList.containsKey("monthlyUsageTarget")) {
                monthlyUsageTarget = Integer.valueOf((String) attributeList.get("monthlyUsageTarget"));
            }
            if (attributeList.containsKey("dotType")) {
                dotType = Integer.valueOf((String) attributeList.get("dotType"));
            }
            if (attributeList.containsKey("dotBrand")) {
                dotBrand = (String) attributeList.get("dotBrand");
            }
            if (attributeList.containsKey("dotModel")) {
                dotModel = (String) attributeList.get("dotModel");
            }
            if (attributeList.containsKey("devicePicture")) {
                photoRawData = (String) attributeList.get("devicePicture");
            }
        } else {
            monthlyUsageTarget = -1;
            dotType = TYPE_DEFAULT;
            dotBrand = "";
            dotModel = "";
            photoRawData = "";
        }

        // Cloud data carries no live state, so each parse marks state and aplStatus unknown.
        state = DEVICE_STATE_UNKNOWN;
        aplStatus = -1;

        return this;
    }

    /**
     * Tells whether cloud data matches this object, checking identity fields first and then the
     * attribute-backed fields. The argument's string fields are dereferenced directly, so any null
     * one throws NullPointerException. An empty displayName in the argument always gives false.
     */
    public boolean equals(@NonNull AopIotBeingManagementApi.DeviceInfo data){
        boolean result = false;
       
        do{
            if(!(data.beingName.equals(this.beingName) &&
                data.deviceBeingId.equals(this.deviceBeingId) &&
                data.partnerId.equals(this.partnerId) &&
                data.createTime == this.createTime && 
                data.versionTime == this.versionTime &&
                data.country.equals(this.country) && 
                !TextUtils.isEmpty(data.displayName) && 
                data.displayName.equals(this.displayName) && 
                data.secureDeviceClass.equals(this.secureDeviceClass) &&
                data.manufacturerCode.equals(manufacturerCode) &&
                data.modelCode.equals(modelCode) && 
                data.serialNumber.equals(serialNumber) && 
                data.port == port)){
                break;
            }

            // The incoming record is parsed into a scratch object so its attribute strings become
            // typed fields comparable to this one's.
            DeviceInfo tempDevice = new DeviceInfo();

            tempDevice.parse(data);

            // Each group of three clauses means "both null, or both non-null and equal". Because
            // parse turns a null timezone into "", a null this.timezone never matches. Example:
            // this.timezone "UTC+8" and incoming "UTC+8" pass; this.timezone null and incoming
            // null fail, since the scratch copy holds "".
            if(!((tempDevice.timezone != null ||  this.timezone == null) &&
                (tempDevice.timezone == null || this.timezone != null) &&
                (tempDevice.timezone == null || tempDevice.timezone.equals(this.timezone)) &&
                this.monthlyUsageTarget == tempDevice.monthlyUsageTarget &&
                this.dotType == tempDevice.dotType &&
                (tempDevice.dotBrand != null ||  this.dotBrand == null) &&
                (tempDevice.dotBrand == null || this.dotBrand != null) &&
                (tempDevice.dotBrand == null || tempDevice.dotBrand.equals(this.dotBrand)) &&
                (tempDevice.dotModel != null ||  this.dotModel == null) &&
                (tempDevice.dotModel == null || this.dotModel != null) &&
                (tempDevice.dotModel == null || tempDevice.dotModel.equals(this.dotModel)) &&
                (tempDevice.photoRawData != null ||  this.photoRawData == null) &&
                (tempDevice.photoRawData == null || this.photoRawData != null) &&
                (tempDevice.photoRawData == null || tempDevice.photoRawData.equals(this.photoRawData)))){
                break;
            }

            result = true;
        }while(false);

        return  result;
    }

    /**
     * Compares the user-editable settings and firmware state of two local copies. Identity fields,
     * live readings (state, power, current), SSID and isOnline are not compared.
     * deviceInfo.displayName and this.firmwareVersion must be non-null or a NullPointerException
     * follows.
     */
    public boolean equals(@NonNull DeviceInfo deviceInfo){
        boolean equal = false;

        do{
            if(!(deviceInfo.displayName.equals(this.displayName) &&
                 deviceInfo.monthlyUsageTarget == this.monthlyUsageTarget &&
                 (deviceInfo.timezone != null ||  this.timezone == null) &&
                 (deviceInfo.timezone == null || this.timezone != null) &&
                 (deviceInfo.timezone == null || deviceInfo.timezone.equals(this.timezone)) &&
                 deviceInfo.standbyThreshold == this.standbyThreshold &&
                 deviceInfo.notificationPowerOn == this.notificationPowerOn &&
                 deviceInfo.notificationPowerOff == this.notificationPowerOff &&
                 deviceInfo.notificationMaxDuration == this.notificationMaxDuration &&
                 deviceInfo.dotType == this.dotType &&
                 (deviceInfo.dotBrand != null ||  this.dotBrand == null) &&
                 (deviceInfo.dotBrand == null || this.dotBrand != null) &&
                 (deviceInfo.dotBrand == null || deviceInfo.dotBrand.equals(this.dotBrand)) &&
                 (deviceInfo.dotModel != null ||  this.dotModel == null) &&
                 (deviceInfo.dotModel == null || this.dotModel != null) &&
                 (deviceInfo.dotModel == null || deviceInfo.dotModel.equals(this.dotModel)) &&
                 (deviceInfo.photoRawData != null ||  this.photoRawData == null) &&
                 (deviceInfo.photoRawData == null || this.photoRawData != null) &&
                 (deviceInfo.photoRawData == null || deviceInfo.photoRawData.equals(this.photoRawData)) &&
                 this.firmwareVersion.equals(deviceInfo.firmwareVersion) &&
                 this.newFirmwareStatus == deviceInfo.newFirmwareStatus &&
                 this.isFirmwareUpdating == deviceInfo.isFirmwareUpdating &&
                 this.isFirmwareUpgradeScheduled == deviceInfo.isFirmwareUpgradeScheduled &&
                 this.firmwareUpgradeScheduleTime == deviceInfo.firmwareUpgradeScheduleTime)){
                break;
            }

            equal = true;
        }while(false);

        return equal;
    }

    /**
     * The inverse of parse: it replaces attributeList with a new map holding only these five keys.
     * Any other keys the previous map held are dropped. Integers are written as decimal strings so
     * parse's Integer.valueOf reads them back; for example dotType 5 becomes "5".
     */
    public void generateAttributes() {
        attributeList = new HashMap<>();
        attributeList.put("monthlyUsageTarget", String.valueOf(monthlyUsageTarget));
        attributeList.put("dotType", String.valueOf(dotType));
        attributeList.put("dotBrand", dotBrand);
        attributeList.put("dotModel", dotModel);
        attributeList.put("devicePicture", photoRawData);
    }

    /**
     * Maps dotType to a string resource used as the type's icon. TYPE_DEFAULT and unknown values
     * get icon_other.
     */
    public int getTypeIconResId() {
        int iconId;

        switch (dotType) {
            case TYPE_LIGHT:
                iconId = R.string.icon_light;
                break;
            case TYPE_TV:
                iconId = R.string.icon_tv;
                break;
            case TYPE_PLAYER:
                iconId = R.string.icon_player;
                break;
            case TYPE_COMPUTER:
                iconId = R.string.icon_pc;
                break;
            case TYPE_AIR_CONDITIONING:
                iconId = R.string.icon_ac;
                break;
            case TYPE_AIR_PURIFIER:
                iconId = R.string.icon_aur_purifier;
                break;
            case TYPE_DEHUMIDIFIER:
                iconId = R.string.icon_dehumidifier;
                break;
            case TYPE_FAN:
                iconId = R.string.icon_fan;
                break;
            case TYPE_HEATER:
                iconId = R.string.icon_heater;
                break;
            case TYPE_WATER_BOILER:
                iconId = R.string.icon_water_boiler;
                break;
            case TYPE_DISHWASHER:
                iconId = R.string.icon_dishwasher;
                break;
            case TYPE_REFRIGERATOR:
                iconId = R.string.icon_fefrigerator;
                break;
            case TYPE_OVEN:
                iconId = R.string.icon_oven;
                break;
            case TYPE_MICROWAVE_OVEN:
                iconId = R.string.icon_microwave;
                break;
            case TYPE_WASHING_MACHINE:
                iconId = R.string.icon_washing_machine;
                break;
            case TYPE_VACUUM_CLEANER:
                iconId = R.string.icon_vacuum_cleaner;
                break;
            case TYPE_CLOTHES_DRYER:
                iconId = R.string.icon_clothes_dryer;
                break;
            case TYPE_HAIR_DRYER:
                iconId = R.string.icon_hair_dryer;
                break;
            case TYPE_CLOTHES_IRON:
                iconId = R.string.icon_clothes_iron;
                break;
            default:
                iconId  = R.string.icon_other;
                break;
        }

        return iconId;
    }

    /**
     * Same mapping as getTypeIconResId, but returns the display-name string. Default and unknown
     * types get other_default.
     */
    public int getTypeTitleReaId() {
        int stringId;

        switch (dotType) {
            case TYPE_LIGHT:
                stringId = R.string.light;
                break;
            case TYPE_TV:
                stringId = R.string.tv;
                break;
            case TYPE_PLAYER:
                stringId = R.string.player;
                break;
            case TYPE_COMPUTER:
                stringId = R.string.computer;
                break;
            case TYPE_AIR_CONDITIONING:
                stringId = R.string.air_conditioning;
                break;
            case TYPE_AIR_PURIFIER:
                stringId = R.string.air_purifier;
                break;
            case TYPE_DEHUMIDIFIER:
                stringId = R.string.dehumidifier;
                break;
            case TYPE_FAN:
                stringId = R.string.fan;
                break;
            case TYPE_HEATER:
                stringId = R.string.heater;
                break;
            case TYPE_WATER_BOILER:
                stringId = R.string.water_boiler;
                break;
            case TYPE_DISHWASHER:
                stringId = R.string.dishwasher;
                break;
            case TYPE_REFRIGERATOR:
                stringId = R.string.refrigerator;
                break;
            case TYPE_OVEN:
                stringId = R.string.oven;
                break;
            case TYPE_MICROWAVE_OVEN:
                stringId = R.string.microwave_oven;
                break;
            case TYPE_WASHING_MACHINE:
                stringId = R.string.washing_machine;
                break;
            case TYPE_VACUUM_CLEANER:
                stringId = R.string.vacuum_cleaner;
                break;
            case TYPE_CLOTHES_DRYER:
                stringId = R.string.clothes_dryer;
                break;
            case TYPE_HAIR_DRYER:
                stringId = R.string.hair_dryer;
                break;
            case TYPE_CLOTHES_IRON:
                stringId = R.string.clothes_iron;
                break;
            default:
                stringId = R.string.other_default;
                break;
        }

        return stringId;
    }

    public String getTypeTitle(Context context) {
        return context.getString(getTypeTitleReaId());
    }

    /**
     * Encodes at JPEG quality 100, so large bitmaps give long strings that go both into the
     * photo_raw_data column and into the devicePicture attribute. Base64.DEFAULT inserts line
     * breaks, and getPhoto decodes with the same flag.
     */
    public void setPhoto(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        photoRawData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Returns null for an empty photo. BitmapFactory also returns null when the decoded bytes are
     * not an image, so callers must handle null either way.
     */
    public Bitmap getPhoto() {
        Bitmap bitmap;
        if (TextUtils.isEmpty(photoRawData)) {
            bitmap = null;
        }
        else {
            // Base64.decode throws IllegalArgumentException if photoRawData is not valid Base64.
            byte[] decodedString = Base64.decode(photoRawData, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        return bitmap;
    }

    /**
     * Reads the current cursor row by fixed column index, so the indices must follow the table's
     * column order. A null cursor leaves the object unchanged. Column 0 and column 24 are not
     * read. Integer flags count as true only when exactly 1.
     */
    public void parseDbData(Cursor record) {
        if (record != null) {
            beingName = record.getString(1);
            deviceBeingId = record.getString(2);
            partnerId = record.getString(3);
            createTime = record.getLong(4);
            versionTime = record.getLong(5);
            country = record.getString(6);
            displayName = record.getString(7);
            secureDeviceClass = record.getString(8);
            manufacturerCode = record.getString(9);
            modelCode = record.getString(10);
            serialNumber = record.getString(11);
            deviceLocation = record.getString(12);
            ipAddr = record.getString(13);
            port = record.getInt(14);
            timezone = record.getString(15);
            beingInfoLink = record.getString(16);
            homeDatacenterPrefix = record.getString(17);
            homeMqttPrefix = record.getString(18);
            SSID = record.getString(19);
            monthlyUsageTarget = record.getInt(20);
            standbyThreshold = record.getFloat(21);
            notificationPowerOn = record.getInt(22) == 1;
            notificationPowerOff = record.getInt(23) == 1;
            notificationMaxDuration = record.getInt(25);
            state = record.getInt(26);
            // aplStatus lives at index 38, after the columns read below, so this read is out of
            // index order.
            aplStatus = record.getInt(38);
            productSerialNumber = record.getString(27);
            macAddress = record.getString(28);
            firmwareVersion = record.getString(29);
            newFirmwareStatus = record.getInt(30);
            isFirmwareUpdating = record.getInt(31) == 1;
            dotType = record.getInt(32);
            dotBrand = record.getString(33);
            dotModel = record.getString(34);
            photoRawData = record.getString(35);
            // A null photo becomes "" so getPhoto and the equals overloads see an empty string
            // rather than null.
            if (photoRawData == null) photoRawData = "";
            isMyDevice = record.getInt(36) == 1;
            APSSID = record.getString(37);
            // Index 40 holds the schedule flag and index 39 the schedule time, the reverse of
            // their field order.
            isFirmwareUpgradeScheduled = record.getInt(40) == 1;
            firmwareUpgradeScheduleTime = record.getLong(39);
        }
    }

    /**
     * Builds the row for insert or update. Identity strings are added only when non-empty, and
     * times and port only when positive, so an update leaves those stored columns as they were
     * instead of clearing them. Example: with createTime 0, create_time is absent from the values.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        if (!TextUtils.isEmpty(beingName)) {
            cv.put("being_name", beingName);
        }
        if (!TextUtils.isEmpty(deviceBeingId)) {
            cv.put("device_being_id", deviceBeingId);
        }
        if (!TextUtils.isEmpty(partnerId)) {
            cv.put("partner_id", partnerId);
        }
        if (createTime > 0) {
            cv.put("create_time", createTime);
        }
        if (versionTime > 0) {
            cv.put("version_time", versionTime);
        }
        if (!TextUtils.isEmpty(country)) {
            cv.put("country", country);
        }
        if (!TextUtils.isEmpty(displayName)) {
            cv.put("display_name", displayName);
        }
        if (!TextUtils.isEmpty(secureDeviceClass)) {
            cv.put("secure_device_class", secureDeviceClass);
        }
        if (!TextUtils.isEmpty(manufacturerCode)) {
            cv.put("manufacturer_code", manufacturerCode);
        }
        if (!TextUtils.isEmpty(modelCode)) {
            cv.put("model_code", modelCode);
        }
        if (!TextUtils.isEmpty(serialNumber)) {
            cv.put("serial_number", serialNumber);
        }
        if (!TextUtils.isEmpty(deviceLocation)) {
            cv.put("device_location", deviceLocation);
        }
        if (!TextUtils.isEmpty(ipAddr)) {
            cv.put("ip_addr", ipAddr);
        }
        if (port > 0) {
            cv.put("port", port);
        }
        if (!TextUtils.isEmpty(timezone)) {
            cv.put("timezone", timezone);
        }
        if (!TextUtils.isEmpty(beingInfoLink)) {
            cv.put("being_info_link", beingInfoLink);
        }
        if (!TextUtils.isEmpty(homeDatacenterPrefix)) {
            cv.put("home_datacenter_prefix", homeDatacenterPrefix);
        }
        if (!TextUtils.isEmpty(homeMqttPrefix)) {
            cv.put("home_mqtt_prefix", homeMqttPrefix);
        }

        if (!TextUtils.isEmpty(SSID)) {
            cv.put("ssid", SSID);
        }

        // Written unconditionally, so an unset target of -1 overwrites a stored one.
        cv.put("monthly_usage_target", monthlyUsageTarget);

        // A negative threshold is skipped, which keeps the stored value. The field's default of
        // 2.0 is written.
        if(standbyThreshold>=0){
            cv.put("standby_threshold", standbyThreshold);
        }

        cv.put("notification_power_on", notificationPowerOn?1:0);
        cv.put("notification_power_off", notificationPowerOff?1:0);

        if(notificationMaxDuration>= 0) {
            cv.put("notification_max_duration", notificationMaxDuration);
        }

        // state is always written, so a freshly parsed object stores DEVICE_STATE_UNKNOWN.
        cv.put("state", state);

        if (!TextUtils.isEmpty(productSerialNumber)) {
            cv.put("product_serial_number", productSerialNumber);
        }

        if (!TextUtils.isEmpty(macAddress)) {
            cv.put("mac_address", macAddress);
        }

        if (!TextUtils.isEmpty(firmwareVersion)) {
            cv.put("firmware_version", firmwareVersion);
        }

        cv.put("new_firmware_status", newFirmwareStatus);
        cv.put("update_firmware_status", isFirmwareUpdating?1:0);

        cv.put("dot_type", dotType);

        // Unlike the identity strings, these are skipped only when null, so an empty brand, model
        // or photo does overwrite and clear the stored value.
        if (dotBrand != null) {
            cv.put("dot_brand", dotBrand);
        }
        if (dotModel != null) {
            cv.put("dot_model", dotModel);
        }
        if (photoRawData != null) {
            cv.put("photo_raw_data", photoRawData);
        }
        cv.put("is_my_device", isMyDevice?1:0);

        if (!TextUtils.isEmpty(APSSID)) {
            cv.put("ap_ssid", APSSID);
        }

        // aplStatus is always written, including the -1 that parse sets.
        cv.put("apl_status", aplStatus);

        // Written even when no upgrade is scheduled, so the stored time becomes -1 along with
        // status 0.
        cv.put("firmware_schedule_time", firmwareUpgradeScheduleTime);
        cv.put("firmware_schedule_status", isFirmwareUpgradeScheduled?1:0);
 
        return cv;
    }
}
