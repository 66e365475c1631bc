package org.aw.locker.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import org.aw.locker.util.PrefUtils;

@SuppressLint("NewApi")
public class IntruderCamera {
    private final Context context;
    public static IntruderCamera instance;
    private Camera camera;
    private int cameraId = 0;
    /**
     * Lazily created singleton. The first caller's Context is kept for the process lifetime, so an
     * application context avoids holding an activity.
     */
    public static IntruderCamera getInstance(Context context){
        if(instance == null){
          instance = new IntruderCamera(context);
        }
        return instance;
    }
    public IntruderCamera(Context context){
        this.context = context;
    }
    void releaseCamera(){
        if (camera != null){
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns the index of the first front-facing camera, or -1 if none exists.
     */
    private int findFrontCamera() {
        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                Log.d("===========","Camera found");
                break;
            }
        }
        return cameraId;
    }

    public void captureIntruder(){
        try {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(context, "No camera on this device", Toast.LENGTH_LONG).show();
            } else {
                cameraId = findFrontCamera();
                if (cameraId < 0) {
                    Toast.makeText(context, "No front facing camera found.",Toast.LENGTH_LONG).show();
                } else {
                    camera = Camera.open(cameraId);
                }
            }
            Camera.Parameters param = camera.getParameters();
            // 270 degrees is written into the JPEG orientation metadata only. Preview frames are
            // not rotated.
            param.setRotation(270);
            camera.setParameters(param);
            // The legacy Camera API needs a preview target before takePicture. An offscreen
            // SurfaceTexture provides one without any view on screen.
            SurfaceTexture dummy = new SurfaceTexture(0);
            camera.setPreviewTexture(dummy);
            camera.startPreview();
            camera.takePicture(null, null, new PhotoSaver(context.getApplicationContext()) {
                @Override
                public void onPictureSaved() {
                    // Counter kept under this preference key, incremented once per saved picture.
                    // It starts at 0 when absent.
                    int value = PrefUtils.getInstance(context).getInt("38xx18012018", 0);
                    PrefUtils.getInstance(context).putInt("38xx18012018",(value+1));
                    // The camera is released only after the file is written. Releasing earlier
                    // could stop the callback from being delivered.
                    releaseCamera();
                    sendIntruderBroadcast();
                }
            });
        }catch(Exception e){
            // The camera is released on any failure, so the next capture can open it again.
            releaseCamera();
           e.printStackTrace();
        }
    }
    private void sendIntruderBroadcast() {
        // Sent through LocalBroadcastManager, so only receivers in this process registered for
        // this action get it.
        Intent intent = new Intent("com.app.locker.intruder.manager");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
