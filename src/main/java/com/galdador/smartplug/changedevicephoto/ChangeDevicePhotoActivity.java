/*
 * Shows a three-column grid of local photos, with an optional camera tile first, and lets the user
 * choose one as the device's picture. The presenter loads the photos and calls showPhotos, which
 * rebuilds mMediaList and refreshes the adapter. Taps on the grid go to onItemClick, which either
 * starts the camera-permission and capture flow or moves the single selection and enables the OK
 * button. OK hands the chosen item to the presenter, a captured thumbnail arrives through
 * onActivityResult, and the presenter finishes the screen through showDeviceDetail once the device
 * is updated.
 */
package com.galdador.smartplug.changedevicephoto;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galdador.smartplug.BaseActivity;
import com.galdador.smartplug.R;
import com.galdador.smartplug.data.LocalMediaItem;
import com.galdador.smartplug.data.LocalMediaRepository;
import com.galdador.smartplug.utils.DialogUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ChangeDevicePhotoActivity extends BaseActivity implements ChangeDevicePhotoContract.View {
    private static final String TAG = ChangeDevicePhotoActivity.class.getSimpleName();
    /**
     * Request codes matched again in onRequestPermissionsResult and onActivityResult, so they must
     * stay distinct.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final int GRID_COLUMN_NUMBER = 3;
    public static final String EXTRA_DEVICE_ID = "extra_device_id";

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.recycler_view) RecyclerView mRecyclerView;
    @BindView(R.id.button_ok) Button mSetOk;

    private ChangeDevicePhotoContract.ActionsListener mActionsListener = null;
    private MediaAdapter mMediaAdapter = null;
    /**
     * Backing list for the adapter; created in onCreate before the first load, so the adapter and
     * showPhotos can rely on it.
     */
    private ArrayList<MediaItem> mMediaList = null;
    /**
     * Current selection and its adapter position; the position is kept so the old cell can be
     * redrawn when another item is picked.
     */
    private MediaItem mSelectedItem = null;
    private int mSelectedItemPos = -1;

    /**
     * Called by the presenter on the main thread, through its Handler, to show or hide the shared
     * waiting dialog.
     */
    @Override
    public void setProgressIndicator(boolean active) {
        if (active) {
            DialogUtils.showWaitingDialog(this);
        }
        else {
            DialogUtils.dismissWaitingDialog();
        }
    }

    @Override
    public void showPhotos(List<LocalMediaItem> items) {
        Log.i(TAG, "media count: " + mMediaList.size());

        // Old entries are dropped before rebuilding, so a reload replaces the grid instead of
        // appending to it.
        mMediaList.clear();

        for (LocalMediaItem item: items) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.info = item;
            mediaItem.selected = false;
            mMediaList.add(mediaItem);
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera tile is added only when some app can handle the capture intent, so on a
        // device without one the grid holds only photos and position 0 is a photo.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            // Add the Camera icon to the first grid item
            // Create item info of Camera
            MediaItem mediaItem = new MediaItem();
            mediaItem.info = new LocalMediaItem();
            mediaItem.info.type = LocalMediaItem.TYPE_CAMERA;
            mMediaList.add(0, mediaItem);
        }
        // A full refresh is used because both the contents and the count may have changed.
        mMediaAdapter.notifyDataSetChanged();
    }

    /**
     * The presenter calls this after the device update completes, so finishing the activity
     * returns to the previous screen.
     */
    @Override
    public void showDeviceDetail() {
        finish();
    }

    @OnClick(R.id.button_ok)
    public void onClick() {
        // The selected flag is checked as well because tapping the current item again clears its
        // flag but leaves mSelectedItem pointing at it.
        if (mSelectedItem != null && mSelectedItem.selected) {
            mActionsListener.onSetLocalPhoto(mSelectedItem.info);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_photo);

        ButterKnife.bind(this);

        mToolbar.setTitle(R.string.choose_photo);
        setSupportActionBar(mToolbar);

        // The presenter gets this activity as its view, so its callbacks come back to showPhotos,
        // setProgressIndicator and showDeviceDetail.
        mActionsListener = new ChangeDevicePhotoPresenter(
                getDeviceRepository(),
                new LocalMediaRepository(getApplicationContext()),
                this);
        // The id may be absent; the presenter then skips loading the device, and it will not store
        // a chosen photo later.
        String deviceBeingId = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        mActionsListener.setDeviceId(deviceBeingId);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, GRID_COLUMN_NUMBER));
        mMediaList = new ArrayList<>();
        mMediaAdapter = new MediaAdapter();
        mRecyclerView.setAdapter(mMediaAdapter);

        // Must run after mMediaList and the adapter exist, because the presenter's result goes to
        // showPhotos, which uses both.
        mActionsListener.loadPhotos();

        // Nothing is selected yet, so this leaves the OK button disabled.
        setupBtn();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture started with REQUEST_IMAGE_CAPTURE is handled; a cancelled
        // camera does nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // Thumbnail returned in data extra.
            Bitmap imageBitmap = (Bitmap) extras.get("data");

            mActionsListener.onSetCameraPhoto(imageBitmap);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Granted: the capture is started now, continuing the tap that asked for the
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                }
                else {
                    // User chose not to be asked again, so point to the app settings instead
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // Denied with no rationale to show means the system will not ask again, so
                        // the dialog offers the app's settings page, where the permission can
                        // still be turned on.
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.need_permission_camera_in_settings)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                }
                break;
        }
    }

    /**
     * Keeps the OK button in step with the selection; it is called after every selection change.
     */
    private void setupBtn() {
        if (mSelectedItem != null && mSelectedItem.selected) {
            mSetOk.setEnabled(true);
        }
        else {
            mSetOk.setEnabled(false);
        }
    }

    /**
     * Position comes from getAdapterPosition and can be -1 while the layout is changing; the range
     * check then ignores the tap.
     */
    private void onItemClick(View v, int position) {
        if (mMediaList != null && position >= 0 && position < mMediaList.size()) {
            MediaItem item = mMediaList.get(position);
            // The camera tile never becomes selected; it checks the CAMERA permission and either
            // asks for it, showing an explanation first when the system advises one, or starts the
            // capture directly.
            if (item.info.type == LocalMediaItem.TYPE_CAMERA) {
                // Check runtime permissions
                if (ContextCompat.checkSelfPermission(ChangeDevicePhotoActivity.this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        // Show an explanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        new AlertDialog.Builder(this)
                                .setMessage(R.string.need_permission_camera)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ActivityCompat.requestPermissions(ChangeDevicePhotoActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_CAMERA_PERMISSION);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                    else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                    }
                }
                else {
                    // Permission has already been granted
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
            else {
                // Example: with item 1 selected, tapping item 3 sets item 3, clears item 1,
                // redraws both and records position 3. Tapping item 3 again only clears its own
                // flag, so the OK button turns off.
                item.selected = !item.selected;
                if (item != mSelectedItem) {
                    if (mSelectedItem != null) {
                        mSelectedItem.selected = false;
                        // The old cell is redrawn from its saved position so its selection mark
                        // disappears.
                        mMediaAdapter.notifyItemChanged(mSelectedItemPos);
                    }

                    mSelectedItem = item;
                    mSelectedItemPos = position;
                }
                mMediaAdapter.notifyItemChanged(position);
                setupBtn();
            }
        }
    }

    private class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {
        /**
         * The icon font is loaded from assets once per adapter and shared by every holder's camera
         * label.
         */
        private Typeface mIconFont = Typeface.createFromAsset(getAssets(), "smartplug.ttf");

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView cameraIcon;
            View itemSelected;

            public ViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                itemSelected = itemView.findViewById(R.id.item_selected);
                cameraIcon = (TextView) itemView.findViewById(R.id.camera_icon);
                cameraIcon.setTypeface(mIconFont);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the holder's current adapter position at click time rather than the
                        // one it was bound with, since positions shift as items change.
                        onItemClick(view, getAdapterPosition());
                    }
                });
            }
        }

        MediaAdapter() {
        }

        @Override
        public MediaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.grid_local_media_item, null);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Guards against a position outside the list, leaving the cell as it was instead of
            // throwing.
            if (mMediaList != null && position >= 0 && position < mMediaList.size()) {
                MediaItem photo = mMediaList.get(position);

                if (photo.info.type == LocalMediaItem.TYPE_CAMERA) {
                    holder.cameraIcon.setVisibility(View.VISIBLE);
                    // A null model replaces any earlier request and leaves the recycled cell empty.
                    Glide.with(ChangeDevicePhotoActivity.this).load((String) null).into(holder.icon);
                }
                else {
                    holder.cameraIcon.setVisibility(View.GONE);
                    Glide.with(ChangeDevicePhotoActivity.this).load(photo.info.path).into(holder.icon);
                }

                // Set on every bind because holders are reused, so a recycled cell could still
                // show the mark of an earlier selected item.
                holder.itemSelected.setVisibility((photo.selected ? View.VISIBLE : View.GONE));
            }
        }

        @Override
        public int getItemCount() {
            // Reports zero while the list does not exist, so nothing is drawn before onCreate sets
            // it up.
            return mMediaList == null ? 0 : mMediaList.size();
        }
    }

    /**
     * Pairs a repository item with the grid's own selection flag; the camera tile uses an empty
     * item whose type is TYPE_CAMERA.
     */
    private class MediaItem {
        LocalMediaItem info = null;
        boolean selected = false;
    }
}
