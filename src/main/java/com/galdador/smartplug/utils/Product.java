/*
 * Finds where camera photos live on this device and produces hashed ids for those album folders.
 * getDefaultCameraAlbumName picks a folder name by manufacturer and model, and falls back to
 * "Camera" when that folder is missing under primary external storage. getExternalMounts finds
 * secondary storage roots from the SECONDARY_STORAGE variable or by parsing `mount` output in
 * filterMountCommand. getExtCameraFolder, getDefaultExtCameraAlbumPath and
 * getDefaultExtCameraAlbumIds build on one another: each appends a path part to those roots or
 * converts the result. The last one hashes each album path the same way getDefaultCameraAlbumId
 * does, so primary and external ids are computed alike.
 */
package com.galdador.smartplug.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public final class Product {
    private static final String TAG = "Product";
    public static final String CAMERA_ALB_DEFAULT_NAME = "Camera";
    public static final String CAMERA_ALB_DEFAULT_NAME_SONY = "100ANDRO";
    public static final String CAMERA_ALB_DEFAULT_NAME_HTC = "100MEDIA";
    public static final String CAMERA_ALB_DEFAULT_NAME_LG = "100LGDSC";
    public static final String CAMERA_ALB_DEFAULT_NAME_NIKON = "100NIKON";
    public static final String BRAND_NAME_SONY = "Sony";
    public static final String BRAND_NAME_HTC = "HTC";
    public static final String BRAND_NAME_LG = "LGE";
    public static final String BRAND_NAME_NIKON = "NIKON";
    public static final String BRAND_NAME_LENOVO = "Lenovo";
    public static final String BRAND_NAME_ACER = "Acer";
    public static final String SCREEN_SHOT_CAPTURE_PATH = "/capture";
    public static final String SCREEN_SHOT_PICTURES_PATH = "/Pictures";
    public static final String SCREEN_SHOT_DCIM_PATH = "/DCIM/Screenshots";
    public static final String SCREEN_SHOT_PICTURES_SCREENSHOTS_PATH = SCREEN_SHOT_PICTURES_PATH + "/Screenshots";
    public static final String SCREEN_SHOT_SCREENCAPTURE_PATH = "/ScreenCapture";

    private static final String MODEL_LENOVO_IDEAPAD_K1 = "K1";
    private static final String MODEL_SONY_SGPT12 = "SGPT12";
    private static final String MODEL_SONY_R800i = "R800i";
    public static final String MODEL_NAME_C6 = "E320";
    public static final String MODEL_NAME_A5 = "S300";
    public static final String ACER_C8_CHINA_SKU_MODEL = "AK330";
    public static final String SKU_NAME_CUS3 = "custom3";
    public static final String ACER_MANUFACTURER = "Acer";

    /**
     * True on API level 14 and later.
     */
    public static boolean isICSAbove() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static String getDefaultCameraAlbumName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String cameraAlbum = CAMERA_ALB_DEFAULT_NAME;
        // Brand tests are case-sensitive substring matches on the manufacturer, tried in order,
        // and the first hit wins.
        if (manufacturer.contains(BRAND_NAME_SONY)) {
            String model = android.os.Build.MODEL.toString();
            if (model != null) {
                // Sony SGPT12 on ICS or later and R800i keep "Camera". Every other Sony model uses
                // "100ANDRO".
                if (model.equalsIgnoreCase(MODEL_SONY_SGPT12) && isICSAbove()) {
                    cameraAlbum = CAMERA_ALB_DEFAULT_NAME;
                }else if (model.equalsIgnoreCase(MODEL_SONY_R800i)) {
                    cameraAlbum = CAMERA_ALB_DEFAULT_NAME;
                } else{
                    cameraAlbum = CAMERA_ALB_DEFAULT_NAME_SONY;
                }
            }else{
                cameraAlbum = CAMERA_ALB_DEFAULT_NAME_SONY;
            }
        } else if (manufacturer.contains(BRAND_NAME_HTC)) {
            cameraAlbum = CAMERA_ALB_DEFAULT_NAME_HTC;
        } else if (manufacturer.contains(BRAND_NAME_LG)) {
            cameraAlbum = CAMERA_ALB_DEFAULT_NAME_LG;
        }else if (manufacturer.contains(BRAND_NAME_NIKON)) {
            cameraAlbum = CAMERA_ALB_DEFAULT_NAME_NIKON;
        }

        //Check if the photos folder exist?
        if (cameraAlbum != CAMERA_ALB_DEFAULT_NAME) {
            File photos = new File(Environment.getExternalStorageDirectory().toString() +
                    "/DCIM/" + cameraAlbum);
            if (!photos.exists()) {
                Log.w(TAG, "the camera album name: " + cameraAlbum + " not exist, use default instead");
                cameraAlbum = CAMERA_ALB_DEFAULT_NAME;
            }
        }

        return cameraAlbum;
    }


    public static String getDefaultCameraAlbumPath() {
        return Environment.getExternalStorageDirectory().toString() + "/DCIM/" + getDefaultCameraAlbumName();
    }

    public static int getDefaultCameraAlbumId(){
        return delTailSlash(getDefaultCameraAlbumPath()).toLowerCase().hashCode();
    }

    private static final String MOUNT_SERVICE_VOLD = "vold";
    private static final String MOUNT_SERVICE_FUSE = "fuse";

    private static HashSet<String> filterMountCommand(String filterType) {
        HashSet<String> out = new HashSet<>();
        String storagePath = Environment.getExternalStorageDirectory().toString();
        // For "vold" this yields (?i).*vold.*(vfat|ntfs|exfat|fat32).*rw.*; for "fuse", "|fuse" is
        // added to the filesystem group. So a case-insensitive line must contain the filter word,
        // then a filesystem name, then "rw".
        String strRegex =
                "(?i).*"
                        + filterType
                        + ".*(vfat|ntfs|exfat|fat32"
                        + (MOUNT_SERVICE_FUSE.equals(filterType) ? "|" + filterType : "")
                        + ").*rw.*";

        String str = "";
        try {
            ProcessBuilder pb = new ProcessBuilder();
            // Runs the shell mount command with stderr merged into stdout. Any failure is printed
            // and leaves str empty, which makes the method return an empty set.
            Process process = pb.command("mount").redirectErrorStream(true).start();
            process.waitFor();
            InputStream is = process.getInputStream();
            int c;
            byte[] buf = new byte[1024];
            while ((c = is.read(buf)) != -1) {
                // Output is read in 1024-byte chunks, and each chunk is decoded with the default
                // charset.
                str = str + new String(buf, 0, c);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] result = str.split("\n");
        for (String cmdLine : result) {
            // Lines mentioning asec or staging are skipped before the regex is applied.
            if (!cmdLine.toLowerCase(Locale.US).contains("asec")
                    && !cmdLine.toLowerCase(Locale.US).contains("staging")) {
                if (cmdLine.matches(strRegex)) {
                    // Tokens are split on single spaces. Only the first qualifying token starting
                    // with "/" is taken from each line.
                    String[] lines = cmdLine.split(" ");
                    for (String line : lines) {
                        if (line.startsWith("/")) {
                            if (MOUNT_SERVICE_FUSE.equals(filterType)) {
                                // In fuse mode the device token (for example /dev/fuse) contains
                                // "fuse" and is passed over, so the mount point that follows is
                                // the one collected.
                                if (!line.toLowerCase(Locale.US).contains("fuse")) {
                                    //add the fuse mounted path
                                    out.add(line);
                                    break;
                                }
                            } else {
                                // In vold mode, block-device tokens containing "vold" are skipped,
                                // and so is the primary storage path itself, so only other mount
                                // points are collected.
                                if (!line.toLowerCase(Locale.US).contains("vold")&&!storagePath.equalsIgnoreCase(line)) {
                                    out.add(line);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return out;
    }

    public static HashSet<String> getExternalMounts(Context context) {
        HashSet<String> out = new HashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            File[] externalDirCacheDirs = context.getExternalCacheDirs();
            // Index 0 of getExternalCacheDirs is primary storage. A length of one or less means no
            // secondary volume, so the result is empty.
            if (externalDirCacheDirs == null || externalDirCacheDirs.length <= 1) {
                return out;
            }

            String[] mountInfoArray = null;
            if (!TextUtils.isEmpty(secondaryStorage)) {
                // SECONDARY_STORAGE holds a colon-separated list of paths.
                mountInfoArray = secondaryStorage.split(":");
            } else {
                HashSet<String> secondaryStorageSet = filterMountCommand(MOUNT_SERVICE_FUSE);
                if (secondaryStorageSet.size() == 0) {
                    return out;
                }

                mountInfoArray = secondaryStorageSet.toArray(new String[secondaryStorageSet.size()]);
            }

            //keep only the storage paths that contain one of the external cache dirs
            if(externalDirCacheDirs.length > 1 && mountInfoArray.length > 0 ) {
                int len = mountInfoArray.length;
                for (int i = 0; i < len; i++) {
                    String externalStoragePath = mountInfoArray[i];
                    // k starts at 1 to skip the primary volume. A candidate such as
                    // /storage/sdcard1 is kept when a secondary cache dir like
                    // /storage/sdcard1/Android/data/... begins with it. The HashSet drops repeated
                    // hits.
                    for(int k = 1; k < externalDirCacheDirs.length; k++) {
                        //check null to avoid crash
                        if (externalDirCacheDirs[k] == null) {
                            Log.e(TAG, "externalDirCacheDirs[" + k + "] is null.");
                        }else {
                            String absolutePath = externalDirCacheDirs[k].getAbsolutePath();
                            if (absolutePath.indexOf(externalStoragePath) == 0) {
                                out.add(externalStoragePath);
                            }
                        }
                    }
                }
            }
        } else {
            // Before KitKat, the mount table is the only source, filtered on vold entries.
            out = filterMountCommand(MOUNT_SERVICE_VOLD);
        }

        Log.i(TAG, "result out : " + out);
        return out;
    }

    public static boolean isAcerDevice() {
        // Unlike the substring brand checks, this one needs the whole manufacturer string to equal
        // "Acer", ignoring case.
        return android.os.Build.MANUFACTURER.equalsIgnoreCase(Product.BRAND_NAME_ACER);
    }

    public static ArrayList<String> getExtCameraFolder(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        long startTime = System.currentTimeMillis();
        HashSet<String> extStorage = getExternalMounts(context);

        // The iteration order of the HashSet is unspecified, so the order of the result list is
        // too.
        Iterator<String> iterator = extStorage.iterator();
        while (iterator.hasNext()) {
            String storagePath = iterator.next();
            // The Acer AK330 keeps camera photos under Photo; every other device uses DCIM.
            if (isAcerDevice() && Build.MODEL.equalsIgnoreCase(ACER_C8_CHINA_SKU_MODEL)) {
                //this model keeps camera photos under Photo
                storagePath += "/Photo";
            } else {
                storagePath += "/DCIM";
            }
            result.add(storagePath);
        }

        long endTime = System.currentTimeMillis();
        long totalTime = (endTime - startTime);
        Log.i(TAG, "getExtCameraFolder() end, total time = " + totalTime + " ms" + ", result = " + result);
        return result;
    }

    public static ArrayList<String>  getDefaultExtCameraAlbumPath(Context context){
        ArrayList<String> pathList = getExtCameraFolder(context);
        if(pathList != null && pathList.size() > 0){
            int size = pathList.size();
            for(int i=0;i<size;i++){
                String path = pathList.get(i);
                if(path != null){
                    // The album name is the one chosen for primary storage, so an external path
                    // becomes, for example, <root>/DCIM/Camera.
                    path += "/" + getDefaultCameraAlbumName();
                    pathList.set(i,path);
                }
            }
        }
        Log.i(TAG, "getDefaultExtCameraAlbumPath() = " + pathList);
        return pathList;
    }

    public static String getDefaultExtCameraAlbumIds(Context context){
        // "'0'" is returned when no external album paths exist.
        String result="'0'";
        ArrayList<String> pathList = getDefaultExtCameraAlbumPath(context);
        if(pathList.size() > 0){
            final StringBuilder albumPathsBuilder = new StringBuilder("");
            for (String path:pathList) {
                albumPathsBuilder.append("'");
                // Each path becomes a quoted hash followed by a comma. For example, two paths give
                // "'h1','h2',", and the trailing comma is then removed.
                albumPathsBuilder.append(delTailSlash(path).toLowerCase().hashCode());
                albumPathsBuilder.append("'");
                albumPathsBuilder.append(",");
            }
            if (albumPathsBuilder.length() > 0) {
                try {
                    // At least one path was appended, so the builder ends in a comma and this only
                    // removes that comma.
                    albumPathsBuilder.deleteCharAt(albumPathsBuilder.length() - 1);
                    result = albumPathsBuilder.toString();
                }catch (StringIndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }

        }

        Log.i(TAG, "result = " + result);
        return result;
    }

    private static String delTailSlash(String str) {
        // Only a single trailing slash is removed, and null passes through unchanged.
        if (str != null && str.endsWith("/")) {
            return str.substring(0, str.length() - 1);
        }
        return str;
    }
}
