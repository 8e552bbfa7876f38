/*
 * Uses accelerometer events only as a trigger to sample the display's current rotation, and
 * reports each change to a RotationListener. The constructor looks up the window and sensor
 * services, startMonitor registers the sensor listener and stopMonitor unregisters it. Repeated
 * samples with an unchanged rotation are not reported.
 */
package com.hpplay.sdk.source.usb;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.hpplay.sdk.source.log.SourceLog;

public class ScreenRotationMonitor {
    public interface RotationListener {
        void onRotation(int rotation);
    }

    private Context context;
    private static final String TAG = "ScreenRotationMonitor";
    /**
     * Starts at -1, outside the display rotation range 0 to 3, so the first sensor event always
     * reports.
     */
    private int lastRotation = -1; // 记录上次的屏幕方向
    private WindowManager windowManager;   // - 用于获取屏幕方向
    private RotationListener rotationListener;

    private SensorManager sensorManager;
    /**
     * Set only when the window service was found; otherwise sensorManager stays null and both
     * startMonitor and stopMonitor do nothing.
     */
    private int sensorType;

    public void stopMonitor() {
        SourceLog.i(TAG, "stopMonitor...");
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorListener = null;
        }
    }

    public void startMonitor() {
        SourceLog.i(TAG, "startMonitor...");
        if (sensorManager != null) {
            sensorManager.registerListener(
                    sensorListener,
                    sensorManager.getDefaultSensor(sensorType),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    public ScreenRotationMonitor(Context context, RotationListener rotationListener) {
        this.context = context;
        SourceLog.i(TAG, "============initRotationSensor");
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
            sensorType = Sensor.TYPE_ACCELEROMETER;
        }
        this.rotationListener = rotationListener;
    }

    SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The sensor values are not read; each event only prompts a fresh read of the
                // display rotation, which is reported and remembered only when it differs from
                // lastRotation.
                int currentRotation = windowManager.getDefaultDisplay().getRotation();
                if (rotationListener != null && lastRotation != currentRotation) {
                    rotationListener.onRotation(currentRotation);
                    lastRotation = currentRotation;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
