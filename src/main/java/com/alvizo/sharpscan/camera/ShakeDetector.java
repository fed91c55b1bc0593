/*
 * Reports how hard the device is moving, from accelerometer readings. Once start registers for
 * events, each reading updates a low-pass average per axis. The distance of the reading from that
 * average goes to the listener as the shake amplitude. stop unregisters and clears the average, so
 * the next start begins afresh.
 */
package com.alvizo.sharpscan.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * A sensor detector for camera shake
 */
public class ShakeDetector implements SensorEventListener {

    public interface Listener {
        void onMotionChanged(ShakeDetector detector, double shakeAmplitude);
    }

    private SensorManager sensorManager;
    private Sensor accelerometer;

    Listener listener;
    private float[] smoothed, delta;

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void start() {
        // A device without an accelerometer gets no events, so the listener is never called.
        if(accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        if(accelerometer != null)
            sensorManager.unregisterListener(this, accelerometer);
        smoothed = null;
        delta = null;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first reading only seeds the average and reports nothing.
        if(smoothed == null) {
            smoothed = new float[3];
            delta = new float[3];
            for(int i = 0; i < 3; ++i)
                smoothed[i] = event.values[i];
            for(int i = 0; i < 3; ++i)
                delta[i] = 0;
            return;
        }

        double length = 0;
        for(int i = 0; i < 3; ++i) {
            // The average moves 10% toward each reading. For example, a jump from 0 to 1 on one
            // axis gives smoothed 0.1, delta 0.9 and amplitude 0.9. A steady reading lets delta
            // decay toward 0.
            smoothed[i] = (float) (event.values[i] * 0.1 + smoothed[i] * 0.9);
            delta[i] = event.values[i] - smoothed[i];
            length += delta[i] * delta[i];
        }
        length = Math.sqrt(length);

        if(listener != null)
            listener.onMotionChanged(this, length);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
