package org.aw.locker.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picture callback that writes the JPEG to the app cache under SELFIE, then calls onPictureSaved.
 * onPictureSaved is not called if writing fails; the camera is released instead.
 */
public abstract class PhotoSaver implements Camera.PictureCallback {

    private final Context context;

    public PhotoSaver(Context context) {
        this.context = context;
        // The folder is created when the callback is constructed, before any picture arrives. The
        // mkdirs result is ignored here.
        ensureDirectory(context, "SELFIE");
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        String directory = getSelfieDirectory(context, "SELFIE");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = dateFormat.format(new Date());
        String fileName = "Picture_" + timestamp + ".jpg";
        String absolutePath = directory + File.separator + fileName;
        File file = new File(absolutePath);
        try {
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
            }
            // Asks the media scanner to index the new file. With no callback, the result is not
            // observed.
            MediaScannerConnection.scanFile(context, new String[]{absolutePath}, null, null);
            onPictureSaved();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("=============", "File" + absolutePath + "not saved: " + e.getMessage());
            // onPictureSaved, which releases the camera, won't run, so release it here.
            camera.release();
        }
    }

    boolean ensureDirectory(Context context, String folder) {
        boolean directoryCreateOk = true;
        // Files sit in the app's cache directory, so they are private to the app and the system
        // may delete them when storage runs low.
        File folderPath = new File(context.getCacheDir() + File.separator + folder);
        if (!folderPath.exists()) {
            directoryCreateOk = folderPath.mkdirs();
        }
        return directoryCreateOk;
    }

    protected String getSelfieDirectory(Context context, String folder) {
        return context.getCacheDir() + File.separator + folder;
    }
    public abstract void onPictureSaved();
}
