/*
 * Holds one local photo or video entry read from a cursor by fixed column indexes and turns its
 * date and file size into display strings. parseLocalPhoto and parseLocalVideo fill the public
 * fields and set type, after which getDefaultDateString and getSizeString read timestamp and
 * fileSize.
 */
package com.galdador.smartplug.data;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalMediaItem {

    private final static String DATETIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

    public static int TYPE_UNKNOWN = -1;
    public static int TYPE_PHOTO = 0;
    public static int TYPE_VIDEO = 1;
    public static int TYPE_CAMERA = 2;

    /**
     * Size units are binary multiples: 1024 bytes per KB, 1024 KB per MB, 1024 MB per GB.
     */
    private final long KILOBYTES = 1024;
    private final long MEGABYTES = 1024 * KILOBYTES;
    private final long GIGABYTES = 1024 * MEGABYTES;

    public long id = 0;
    public String title = null;
    public String path = null;
    public long timestamp;
    public long fileSize;
    public int type = TYPE_UNKNOWN;

    public void parseLocalPhoto(Cursor cursor) {

        // A null cursor leaves every field as it was, including type.
        if (cursor != null) {
            // columns used: 1 id, 3 title, 4 path, 5 size, 6 date
            id = cursor.getLong(1);
            title = cursor.getString(3);
            fileSize = cursor.getLong(5);
            path = cursor.getString(4);
            timestamp = cursor.getLong(6);

            type = TYPE_PHOTO;
        }
    }

    public void parseLocalVideo(Cursor cursor) {

        if (cursor != null) {
            // columns used: 1 id, 3 title, 4 path, 5 size, 7 date
            id = cursor.getLong(1);
            title = cursor.getString(3);
            fileSize = cursor.getLong(5);
            path = cursor.getString(4);
            // Videos take their date from column 7, while photos use column 6.
            timestamp = cursor.getLong(7);

            type = TYPE_VIDEO;
        }
    }

    public String getDefaultDateString() {

        // timestamp is treated as epoch milliseconds and shown in the default time zone.
        SimpleDateFormat sdFormat = new SimpleDateFormat(DATETIME_FORMAT, Locale.getDefault());

        return sdFormat.format(new Date(timestamp));
    }

    public String getSizeString() {
        String sizeString = "";

        // For example, 1 gives "1 byte", 1000 gives "1000 bytes" and 1536 gives "1.50 KB"; a
        // negative size matches no branch and returns an empty string, and the decimal separator
        // follows the default locale.
        if (fileSize == 1) {
            sizeString = String.format("%d %s", fileSize, "byte");

        } else if (fileSize == 0 || (fileSize > 1 && fileSize < KILOBYTES)) {
            sizeString = String.format("%d %s", fileSize, "bytes");

        } else if (fileSize >= KILOBYTES && fileSize < MEGABYTES) {
            sizeString = String.format("%.2f %s", fileSize / (float) KILOBYTES, "KB");

        } else if (fileSize >= MEGABYTES && fileSize < GIGABYTES) {
            sizeString = String.format("%.2f %s", fileSize / (float) MEGABYTES, "MB");

        } else if (fileSize >= GIGABYTES) {
            sizeString = String.format("%.2f %s", fileSize / (float) GIGABYTES, "GB");
        }

        return sizeString;
    }
}
