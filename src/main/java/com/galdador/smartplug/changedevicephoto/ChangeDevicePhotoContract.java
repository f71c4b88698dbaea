package com.galdador.smartplug.changedevicephoto;

import android.graphics.Bitmap;

import com.galdador.smartplug.data.LocalMediaItem;

import java.util.List;

/**
 * MVP contract. The activity implements View, and the presenter implements ActionsListener and
 * calls View back on the main thread.
 */
public class ChangeDevicePhotoContract {

    interface View {
        /**
         * Called once the new photo has been saved; the activity simply finishes.
         */
        void showDeviceDetail();

        /**
         * Show or hide the progress indicator
         */
        void setProgressIndicator(boolean active);

        /**
         * Show the local photos
         */
        void showPhotos(List<LocalMediaItem> photos);
    }

    interface ActionsListener {
        /**
         * Set the ID of device which's photo to be set
         */
        void setDeviceId(String deviceId);

        /**
         * Load the local photos
         */
        void loadPhotos();

        /**
         * Set the local photo
         */
        void onSetLocalPhoto(LocalMediaItem photo);

        /**
         * Set the photo which is captured by Camera
         */
        void onSetCameraPhoto(Bitmap bitmap);
    }
}
