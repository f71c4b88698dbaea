/*
 * Reads photo and video rows from the device media store through the context's content resolver
 * and turns each usable row into a LocalMediaItem. List queries share one path: build an optional
 * selection, query with a fixed projection sorted by date and then title, skip rows whose file
 * path is empty or missing on disk, parse the rest, and close the cursor. The combined methods
 * merge a photo list with a video list and sort the merged list newest first. Single-item lookups
 * return null when no usable row is found, and the video thumbnail lookup asks the store to build
 * a missing thumbnail before reading its path again.
 */
package com.galdador.smartplug.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;

import com.galdador.smartplug.utils.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalMediaRepository {
    private static final String TAG = LocalMediaRepository.class.getSimpleName();

    /**
     * Column order here fixes the photo COL_IDX constants below, including width at 8, height at 9
     * and orientation at 10, so adding or reordering a column means updating those constants or
     * positional reads such as isPhotoExist(Cursor) will read the wrong column.
     */
    public static final String[] PROJECTION_LOCAL_PHOTO = new String[] {
        Images.ImageColumns.BUCKET_DISPLAY_NAME,
        Images.ImageColumns._ID,
        Images.ImageColumns.TITLE,
        Images.ImageColumns.DISPLAY_NAME,
        Images.ImageColumns.DATA,
        Images.ImageColumns.SIZE,
        Images.ImageColumns.DATE_TAKEN,
        Images.ImageColumns.BUCKET_ID,
        Images.ImageColumns.WIDTH,
        Images.ImageColumns.HEIGHT,
        Images.ImageColumns.ORIENTATION
    };

    /**
     * The same rule holds for videos: DATA is at 4, MIME_TYPE at 6, DATE_TAKEN at 7, BUCKET_ID at
     * 8 and DURATION at 9, and getVideo(Uri) reads the id from position 1.
     */
    public static final String[] PROJECTION_LOCAL_VIDEO = new String[] {
        Video.VideoColumns.BUCKET_DISPLAY_NAME, Video.VideoColumns._ID, Video.VideoColumns.TITLE,
        Video.VideoColumns.DISPLAY_NAME, Video.VideoColumns.DATA, Video.VideoColumns.SIZE,
        Video.VideoColumns.MIME_TYPE, Video.VideoColumns.DATE_TAKEN, Video.VideoColumns.BUCKET_ID,
        Video.VideoColumns.DURATION
    };

    /**
     * Index 8 is BUCKET_ID in the video projection, while in the photo projection position 8 is
     * WIDTH and the bucket id sits at 7.
     */
    public static final int COL_IDX_LOCAL_BUCKET_ID = 8;
    public static final int COL_IDX_LOCAL_PHOTO_BUCKET_ID = 7;
    public static final int COL_IDX_LOCAL_PHOTO_BUCKET_DISPLAY_NAME = 0;
    public static final int COL_IDX_LOCAL_PHOTO_ID = 1;
    public static final int COL_IDX_LOCAL_PHOTO_TITLE = 2;
    public static final int COL_IDX_LOCAL_PHOTO_DISPLAY_NAME = 3;
    public static final int COL_IDX_LOCAL_PHOTO_DATA = 4;
    public static final int COL_IDX_LOCAL_PHOTO_SIZE = 5;
    public static final int COL_IDX_LOCAL_PHOTO_DATE_TAKEN = 6;
    public static final int COL_IDX_LOCAL_WIDTH = 8;
    public static final int COL_IDX_LOCAL_HEIGHT = 9;
    public static final int COL_IDX_LOCAL_ORIENTATION = 10;

    public static final int COL_IDX_LOCAL_VIDEO_BUCKET_DISPLAY_NAME = 0;
    public static final int COL_IDX_LOCAL_VIDEO_ID = 1;
    public static final int COL_IDX_LOCAL_VIDEO_TITLE = 2;
    public static final int COL_IDX_LOCAL_VIDEO_DISPLAY_NAME = 3;
    public static final int COL_IDX_LOCAL_VIDEO_DATA = 4;
    public static final int COL_IDX_LOCAL_VIDEO_SIZE = 5;
    public static final int COL_IDX_LOCAL_VIDEO_MIME_TYPE = 6;
    public static final int COL_IDX_LOCAL_VIDEO_DATE_TAKEN = 7;
    public static final int COL_IDX_LOCAL_DURATION = 9;

    /**
     * Appended to the camera selection so that rows with a null or empty path are dropped by the
     * provider before the on-disk existence check runs.
     */
    private static final String SELECTION_LOCAL_SKIP_INVALID_DATA = Images.ImageColumns.DATA + " IS NOT null AND " + Images.ImageColumns.DATA + " <> ''";
    /**
     * Newest DATE_TAKEN comes first, and rows with equal dates are ordered by lowercased title, so
     * "apple" comes before "Banana".
     */
    private static final String ORDER_BY_LOCAL_DATE_DESC = Images.ImageColumns.DATE_TAKEN + " DESC, LOWER(" + Images.ImageColumns.TITLE + ") ASC";
    private static final String ORDER_BY_LOCAL_DATE_DESC_VIDEO = Video.VideoColumns.DATE_TAKEN + " DESC, LOWER(" + Video.VideoColumns.TITLE + ") ASC";

    /**
     * Supplies the content resolver for every query.
     */
    private Context mContext;

    public LocalMediaRepository(Context context) {
        mContext = context;
    }

    public List<LocalMediaItem> getCameraPhotosAndVideos() {
        List<LocalMediaItem> result = new ArrayList<>();

        List<LocalMediaItem> localPictures = getCameraPhotos();
        if ( (localPictures != null) && !localPictures.isEmpty()) {
            result.addAll(localPictures);
        }
        List<LocalMediaItem> localVideos = getCameraVideos();
        if ( (localVideos != null) && !localVideos.isEmpty()) {
            result.addAll(localVideos);
        }

        // Negating compareTo puts larger timestamps first, and Collections.sort is stable, so a
        // photo and a video with equal timestamps keep the photo-first order of the merge.
        // Example: photo 100, video 300 and video 100 sort to 300, photo 100, video 100.
        Collections.sort(result, new Comparator<LocalMediaItem>() {
            @Override
            public int compare(LocalMediaItem lhs, LocalMediaItem rhs) {
                return -(Long.valueOf(lhs.timestamp).compareTo(Long.valueOf(rhs.timestamp)));
            }
        });

        return result;
    }

    /**
     * Same merge and newest-first sort as the camera variant, but over every external photo and
     * video with no bucket filter.
     */
    public List<LocalMediaItem> getPhotosAndVideos() {
        List<LocalMediaItem> result = new ArrayList<>();

        List<LocalMediaItem> localPictures = getPhotos();
        if ( (localPictures != null) && !localPictures.isEmpty()) {
            result.addAll(localPictures);
        }
        List<LocalMediaItem> localVideos = getVideos();
        if ( (localVideos != null) && !localVideos.isEmpty()) {
            result.addAll(localVideos);
        }

        Collections.sort(result, new Comparator<LocalMediaItem>() {
            @Override
            public int compare(LocalMediaItem lhs, LocalMediaItem rhs) {
                return -(Long.valueOf(lhs.timestamp).compareTo(Long.valueOf(rhs.timestamp)));
            }
        });

        return result;
    }

    /**
     * Both no-argument overloads pass a null list, so the query has no selection and returns every
     * external photo or video.
     */
    public List<LocalMediaItem> getPhotos() {
        return getPhotos((ArrayList<Long>)null);
    }

    public List<LocalMediaItem> getVideos() {
        return getVideos((ArrayList<Long>)null);
    }

    public List<LocalMediaItem> getPhotos(ArrayList<Long> deviceIds) {
        List<LocalMediaItem> result = new ArrayList<>();

        String selection = null;
        // Joins the ids with commas and no trailing comma, so [3, 7, 9] becomes "_id IN (3,7,9)".
        // A null or empty list leaves the selection null, which returns all photos rather than
        // none.
        if ( (deviceIds != null) && (deviceIds.size() > 0) ) {
            selection = Images.ImageColumns._ID + " IN (";
            for (int i=0; i<deviceIds.size(); i++) {
                long id = deviceIds.get(i);
                if (i==0) {
                    selection += String.valueOf(id);
                } else {
                    selection += "," + String.valueOf(id);
                }
            }
            selection += ")";
        }
        // The query can return a null cursor, and then the empty list is returned.
        Cursor c = mContext.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_PHOTO, selection, null, ORDER_BY_LOCAL_DATE_DESC);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Rows whose file is gone from disk are dropped, so the result can hold fewer
                    // items than the ids asked for.
                    if ( isPhotoExist(c) ) {
                        LocalMediaItem pi = new LocalMediaItem();
                        pi.parseLocalPhoto(c);
                        result.add(pi);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    public List<LocalMediaItem> getCameraPhotos() {
        List<LocalMediaItem> result = new ArrayList<>();

        Cursor c = mContext.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_PHOTO, getCameraSelection(), null, ORDER_BY_LOCAL_DATE_DESC);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if ( isPhotoExist(c) ) {
                        LocalMediaItem pi = new LocalMediaItem();
                        pi.parseLocalPhoto(c);
                        result.add(pi);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    public List<LocalMediaItem> getCameraVideos() {
        List<LocalMediaItem> result = new ArrayList<>();

        // Reuses the photo bucket selection, which works because both the image and video tables
        // name the column bucket_id.
        Cursor c = mContext.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_VIDEO, getCameraSelection(), null, ORDER_BY_LOCAL_DATE_DESC_VIDEO);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if ( isVideoExist(c) ) {
                        LocalMediaItem pi = new LocalMediaItem();
                        pi.parseLocalVideo(c);
                        result.add(pi);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    public List<LocalMediaItem> getVideos(ArrayList<Long> deviceIds) {
        List<LocalMediaItem> result = new ArrayList<>();

        String selection = null;
        // Builds the same IN clause as getPhotos, since both tables share the _id column name, and
        // a null or empty list returns every video.
        if ( (deviceIds != null) && (deviceIds.size() > 0) ) {
            selection = Images.ImageColumns._ID + " IN (";
            for (int i=0; i<deviceIds.size(); i++) {
                long id = deviceIds.get(i);
                if (i==0) {
                    selection += String.valueOf(id);
                } else {
                    selection += "," + String.valueOf(id);
                }
            }
            selection += ")";
        }
        Cursor c = mContext.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_VIDEO, selection, null, ORDER_BY_LOCAL_DATE_DESC_VIDEO);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if ( isVideoExist(c) ) {
                        LocalMediaItem pi = new LocalMediaItem();
                        pi.parseLocalVideo(c);
                        result.add(pi);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    public LocalMediaItem getPhoto(long photoId) {
        LocalMediaItem result = null;

        // Only the first matching row is parsed, and null comes back if no row matches or its file
        // is missing.
        String selection = Images.ImageColumns._ID + "=" + photoId;
        Cursor c = mContext.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_PHOTO, selection, null, ORDER_BY_LOCAL_DATE_DESC);
        if (c != null) {
            if (c.moveToFirst()) {
                if ( isPhotoExist(c) ) {
                    result = new LocalMediaItem();
                    result.parseLocalPhoto(c);
                }
            }
            c.close();
        }

        return result;
    }

    public LocalMediaItem getPhoto(Uri uri) {
        LocalMediaItem result = null;

        // The uri itself picks the row, so no selection is passed. Null is returned when the
        // cursor is null, has no rows, or points to a missing file.
        Cursor c = mContext.getContentResolver().query(uri, PROJECTION_LOCAL_PHOTO, null, null, ORDER_BY_LOCAL_DATE_DESC);
        if (c != null) {
            if (c.moveToFirst()) {
                if ( isPhotoExist(c) ) {
                    result = new LocalMediaItem();
                    result.parseLocalPhoto(c);
                }
            }
            c.close();
        }

        return result;
    }

    public LocalMediaItem getVideo(long videoId) {
        LocalMediaItem result = null;

        String selection = Video.VideoColumns._ID + "=" + videoId;
        Cursor c = mContext.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_VIDEO, selection, null, ORDER_BY_LOCAL_DATE_DESC_VIDEO);
        if (c != null) {
            if (c.moveToFirst()) {
                if ( isVideoExist(c) ) {
                    result = new LocalMediaItem();
                    result.parseLocalVideo(c);
                }
            }
            c.close();
        }

        return result;
    }

    public LocalMediaItem getVideo(Uri uri) {
        LocalMediaItem result = null;

        Cursor c = mContext.getContentResolver().query(uri, PROJECTION_LOCAL_VIDEO, null, null, ORDER_BY_LOCAL_DATE_DESC_VIDEO);
        if (c != null) {
            if (c.moveToFirst()) {
                if ( isVideoExist(c) ) {
                    result = new LocalMediaItem();
                    // makes sure the video thumbnail has been generated
                    getVideoThumbnailPath(c.getLong(1));
                    result.parseLocalVideo(c);
                }
            }
            c.close();
        }

        return result;
    }

    /**
     * Returns true only when the id is non-zero, the path is non-empty, the file exists on disk,
     * and the store still has a row with that same id and path. A row whose path changed gives
     * false.
     */
    public boolean isPhotoExist(LocalMediaItem localPhoto) {
        boolean exists = false;
        long id = localPhoto.id;
        String data = localPhoto.path;
        if ( (id != 0) && !TextUtils.isEmpty(data) ) {
            File file = new File(data);
            if ( file.exists() ) {
                // The path is passed as the bound argument for the ?, so quotes in file names need
                // no escaping; the numeric id is concatenated.
                String selection = Images.ImageColumns._ID + "=" + id + " AND " + Images.ImageColumns.DATA + "=?";
                Cursor c = mContext.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_LOCAL_PHOTO, selection, new String[] {data}, ORDER_BY_LOCAL_DATE_DESC);
                if (c != null) {
                    if (c.moveToFirst()) {
                        exists = true;
                    }
                    c.close();
                }
            }
        }
        return exists;
    }

    /**
     * Checks the DATA column of the cursor's current row, and every photo query uses it to skip
     * rows with an empty path or no file on disk.
     */
    private boolean isPhotoExist(Cursor c) {
        String data = c.getString(COL_IDX_LOCAL_PHOTO_DATA);
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        File file = new File(data);
        return file.exists();
    }

    private boolean isVideoExist(Cursor c) {
        String data = c.getString(COL_IDX_LOCAL_VIDEO_DATA);
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        File file = new File(data);
        return file.exists();
    }

    /**
     * Returns the mini thumbnail's file path for an image, or null if the store has none. Unlike
     * the video version, it does not ask the store to generate one.
     */
    public String getThumbnailPath(long imageId) {
        String thumbName = null;
        final Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(mContext.getContentResolver(), imageId,
                Images.Thumbnails.MINI_KIND, null);
        if (thumbCursor != null) {
            if (thumbCursor.getCount() > 0) {
                thumbCursor.moveToFirst();
                // getColumnIndexOrThrow throws if the cursor has no "_data" column, rather than
                // returning -1.
                thumbName = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow("_data"));
            }

            thumbCursor.close();
        }

        return thumbName;
    }

    /**
     * If the first lookup finds no path, this calls getThumbnail so the store generates a micro
     * thumbnail, discards the returned bitmap, and looks the path up again. The result can still
     * be null.
     */
    public String getVideoThumbnailPath(long videoId) {
        ContentResolver cr = mContext.getContentResolver();
        String thumbName = getVideoThumbnailPath(cr, videoId);
        if ( TextUtils.isEmpty(thumbName) ) {
            MediaStore.Video.Thumbnails.getThumbnail(cr, videoId, Video.Thumbnails.MICRO_KIND, null);
            thumbName = getVideoThumbnailPath(cr, videoId);
        }

        return thumbName;
    }

    /**
     * Reads only the first thumbnail row for the video id. Position 0 is DATA because it is the
     * only projected column.
     */
    private String getVideoThumbnailPath(ContentResolver cr, long videoId) {
        String thumbName = null;
        String[] projection = new String[]{MediaStore.Video.Thumbnails.DATA};
        Cursor cursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId,
                null,
                null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                thumbName = cursor.getString(0);
            }

            cursor.close();
        }

        return thumbName;
    }

    /**
     * Joins the default camera album id and any extra ids from Product into a bucket filter,
     * followed by the non-empty-path clause. Example: id 42 with no extra ids gives "bucket_id IN
     * ('42') AND _data IS NOT null AND _data <> ''". The extra-id string is inserted verbatim, so
     * it must already be a valid comma-separated SQL list.
     */
    private String getCameraSelection() {
        int cameraBucketId = Product.getDefaultCameraAlbumId();
        String extCameraBucketIdStr = Product.getDefaultExtCameraAlbumIds(mContext);
        String selection = null;

        if (extCameraBucketIdStr != null) {
            selection = Images.ImageColumns.BUCKET_ID + " IN ('" + cameraBucketId + "', " + extCameraBucketIdStr+")"
                    + " AND " + SELECTION_LOCAL_SKIP_INVALID_DATA;
        } else {
            selection = Images.ImageColumns.BUCKET_ID + " IN ('" + cameraBucketId + "')"
                    + " AND " + SELECTION_LOCAL_SKIP_INVALID_DATA;
        }

        return selection;
    }
}
