package com.galdador.smartplug.changedevicephoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galdador.aopiot.sdk.AopIotBeingManagementApi;
import com.galdador.smartplug.R;
import com.galdador.smartplug.StandIn;
import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.devicedetail.Devices;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 18: a photo from the media store or the camera becomes the plug's devicePicture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeDevicePhotoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void photoFromTheMediaStoreOrTheCameraIsStoredOnTheDevice() throws Exception {
        // A signed-in client can read and write the plug's record in the cloud. The screen and the
        // checks below rely on it.
        AopIotBeingManagementApi api = StandIn.signIn(app);
        File file = new File(app.getExternalFilesDir(null), "plug.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 800 by 600 JPEG written to the app's external files directory. It is the only
            // image row whose file exists.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers MediaStoreHost under the media store's authority, so the app's MediaStore
        // queries reach it.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        addPhoto(file.getPath());
        // This row names a file that does not exist. The grid is expected to show two tiles, the
        // camera and one photo, so this row must be left out.
        addPhoto(file.getPath() + ".deleted");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        // Robolectric's package manager now resolves ACTION_IMAGE_CAPTURE to this activity, so a
        // query for a camera app finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Robolectric reports CAMERA as granted, so a permission check passes without a request
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Fetched before any change, so the finally block can restore the plug's original record
        // even after a failed assertion.
        AopIotBeingManagementApi.DeviceInfo record = api.aopIotCloudGetDeviceInfo(StandIn.PLUG);
        try {
            ActivityController<ChangeDevicePhotoActivity> screen = open();
            View ok = screen.get().findViewById(R.id.button_ok);
            // OK stays disabled until a tile is chosen.
            assertFalse(ok.isEnabled());
            // Position 1 is the photo from the media store, and selecting it enables OK.
            tap(screen, 1); // the camera tile comes first
            assertTrue(ok.isEnabled());
            ok.performClick();
            // The upload runs on another thread. waitFor runs the main looper every 50 ms until
            // the screen finishes, failing after 30 seconds.
            StandIn.waitFor("the photo stored", 30000, () -> screen.get().isFinishing());
            // The 800 by 600 source comes back as 500 by 500.
            assertPicture(api, 500, 500); // scaled down

            ActivityController<ChangeDevicePhotoActivity> again = open();
            // Tapping the camera tile starts the capture intent for a result instead of selecting
            // a photo.
            tap(again, 0);
            Intent capture = shadowOf(again.get()).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            // With no output URI, a capture result carries a small bitmap in the "data" extra,
            // which this result imitates.
            Intent thumbnail = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
            // Robolectric passes the result to the screen's onActivityResult as the camera app
            // would.
            shadowOf(again.get()).receiveResult(capture, Activity.RESULT_OK, thumbnail);
            StandIn.waitFor("the thumbnail stored", 30000, () -> again.get().isFinishing());
            // The thumbnail is kept at 160 by 120, not resized as the 800 by 600 photo was.
            assertPicture(api, 160, 120);
        } finally {
            Devices.restore(api, record);
        }
    }

    /**
     * Inserts one image row through the content resolver, which sends it to MediaStoreHost. DATA
     * holds the file path the screen reads, and DATE_TAKEN is the current time.
     */
    private void addPhoto(String path) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, path);
        row.put(MediaStore.Images.ImageColumns.TITLE, new File(path).getName());
        row.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** The host's media store, as far as the app reads it: one table of images. */
    public static class MediaStoreHost extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path opens an in-memory database, so its rows disappear with the provider.
            db = SQLiteDatabase.create(null);
            // Only _id has a type. SQLite stores any value in the other columns, and _id INTEGER
            // PRIMARY KEY is the rowid that insert returns.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_display_name, title, _display_name,"
                    + " _data, _size, datetaken, bucket_id, width, height, orientation)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored, and every query reads the one table. Projection, selection,
            // arguments and order pass straight to SQLite.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new rowid, or -1 if the insert fails, and that number is
            // appended to the URI as the row's id.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The photo screen as the plug's settings open it. */
    private ActivityController<ChangeDevicePhotoActivity> open() {
        // Starts from the plug's settings and follows the row titled "Background photo" to the
        // intent the photo screen is opened with.
        Intent intent = Devices.open(Devices.openSettings(app, StandIn.PLUG, -1), "Background photo");
        return Robolectric.buildActivity(ChangeDevicePhotoActivity.class, intent).setup();
    }

    /** Taps a tile of the grid once it shows the camera and the one photo still on the device. */
    private static void tap(ActivityController<ChangeDevicePhotoActivity> screen, int position) {
        RecyclerView grid = screen.get().findViewById(R.id.recycler_view);
        // The grid fills in the background and should end with the camera tile plus the one
        // existing photo.
        StandIn.waitFor("the photo grid", 20000, () -> grid.getAdapter().getItemCount() == 2);
        // Lays out every item, so a view holder exists for the tapped position.
        Devices.layOutAll(grid);
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        holder.itemView.performClick();
    }

    private static void assertPicture(AopIotBeingManagementApi api, int width, int height) {
        // Reads the record fresh from the cloud and parses it with the app's DeviceInfo, so the
        // check sees what was stored and not what the screen holds.
        DeviceInfo stored = new DeviceInfo().parse(api.aopIotCloudGetDeviceInfo(StandIn.PLUG));
        Bitmap photo = stored.getPhoto();
        assertNotNull(photo);
        assertEquals(width, photo.getWidth());
        assertEquals(height, photo.getHeight());
    }
}
