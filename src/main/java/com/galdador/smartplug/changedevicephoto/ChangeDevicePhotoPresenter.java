/*
 * Loads the target device and the local photo list, then turns the user's chosen photo into a
 * bitmap of at most 500 by 500 and saves it on the device. Slow work runs on new threads, and
 * results return to the main thread through mHandler before the view is called. loadPhotos must
 * run after setDeviceId, because only its device callback fills mDeviceInfo. A picked file is
 * decoded with downsampling and then passes through onSetCameraPhoto, the same path a camera
 * thumbnail takes, which resizes it, updates the repository and closes the screen.
 */
package com.galdador.smartplug.changedevicephoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.galdador.smartplug.data.DeviceInfo;
import com.galdador.smartplug.data.DeviceRepository;
import com.galdador.smartplug.data.LocalMediaItem;
import com.galdador.smartplug.data.LocalMediaRepository;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

class ChangeDevicePhotoPresenter implements ChangeDevicePhotoContract.ActionsListener {
    /**
     * Size limits used both to choose the decode sample size and as the exact size a larger bitmap
     * is scaled to.
     */
    private static final int MAX_IMAGE_WIDTH = 500;
    private static final int MAX_IMAGE_HEIGHT = 500;

    private DeviceRepository mDeviceRepository = null;
    private LocalMediaRepository mLocalMediaRepository = null;
    private ChangeDevicePhotoContract.View mView = null;
    private String mDeviceId = null;
    private DeviceInfo mDeviceInfo = null;
    /**
     * Created on the constructing thread, which is the activity's main thread in onCreate, so
     * posted runnables reach the view there.
     */
    private Handler mHandler = new Handler();

    ChangeDevicePhotoPresenter(@NonNull DeviceRepository deviceRepository, @NonNull LocalMediaRepository localMediaRepository,
                               @NonNull ChangeDevicePhotoContract.View view) {
        mDeviceRepository = deviceRepository;
        mLocalMediaRepository = localMediaRepository;
        mView = view;
    }

    @Override
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    private void loadLocalPhotos() {
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread; the result goes back through mHandler, which hides the
                // progress indicator and shows the photos.
                final List<LocalMediaItem> items = mLocalMediaRepository.getPhotos();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.setProgressIndicator(false);
                        mView.showPhotos(items);
                    }
                });
            }
        }.start();
    }

    @Override
    public void loadPhotos() {
        mView.setProgressIndicator(true);

        // With a device id, the photos are loaded only after the device arrives, so mDeviceInfo is
        // set by the time a photo can be chosen. Without one, mDeviceInfo stays null.
        if (mDeviceId != null) {
            mDeviceRepository.getDevice(mDeviceId, new DeviceRepository.GetDeviceCallback() {
                @Override
                public void onDeviceLoaded(DeviceInfo deviceInfo) {
                    mDeviceInfo = deviceInfo;

                    loadLocalPhotos();
                }
            });
        }
        else {
            loadLocalPhotos();
        }
    }

    private int computeSampleSize(int originalWidth, int originalHeight) {
        // Integer division by each limit, taking the smaller factor. Example: 2000 by 1500 gives
        // min(4, 3) = 3; 800 by 600 gives 1, and any result at or below 1 becomes 1.
        int result = Math.min(originalWidth / MAX_IMAGE_WIDTH, originalHeight / MAX_IMAGE_HEIGHT);
        if (result <= 1) {
            result = 1;
        }
        return result;
    }

    @Override
    public void onSetLocalPhoto(LocalMediaItem photo) {
        mView.setProgressIndicator(true);

        final String filePath = photo.path;

        new Thread() {
            @Override
            public void run() {
                super.run();

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(filePath);
                    FileDescriptor fd = fis.getFD();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // The first decode only reads the image size into outWidth and outHeight,
                    // without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd, null, options);

                    // The sample size is based on those bounds, and then full decoding is turned
                    // back on for the second pass.
                    options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight);
                    options.inJustDecodeBounds = false;

                    final Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Handed back to the main thread so the decoded bitmap follows the
                            // same resize-and-save path as a camera thumbnail.
                            onSetCameraPhoto(bitmap);
                        }
                    });
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // On a read error no bitmap is produced, so only the progress indicator is
                    // hidden and the screen stays open.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mView.setProgressIndicator(false);
                        }
                    });
                }
                finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public void onSetCameraPhoto(Bitmap bitmap) {
        // Nothing happens when there is no bitmap or no device was loaded.
        if (bitmap == null || mDeviceInfo == null) {
            return;
        }
        mView.setProgressIndicator(true);

        new Thread() {
            @Override
            public void run() {
                super.run();

                Bitmap result = bitmap;
                // Only bitmaps wider or taller than 500 are scaled, and both sides become exactly
                // 500. Example: 1000 by 600 becomes 500 by 500, while 400 by 300 is kept as it is.
                if (bitmap.getWidth() > MAX_IMAGE_WIDTH || bitmap.getHeight() > MAX_IMAGE_HEIGHT) {
                    result = Bitmap.createScaledBitmap(bitmap, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, true);
                }
                mDeviceInfo.setPhoto(result);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The repository update starts on the main thread; its callback hides the
                        // indicator and asks the view to return to the device details.
                        mDeviceRepository.updateDevice(mDeviceInfo, new DeviceRepository.UpdateDeviceCallback() {
                            @Override
                            public void onDeviceUpdated(boolean result) {
                                mView.setProgressIndicator(false);
                                mView.showDeviceDetail();
                            }
                        });
                    }
                });
            }
        }.start();
    }
}
