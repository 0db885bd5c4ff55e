/*
 * Detects sharp taps along the watch's X axis and posts WHAT_TAP messages carrying the pulse sign
 * to an optional handler. Sensor callbacks keep the latest gravity and gravity-free acceleration
 * and count accelerometer samples in tapInterval. Once at least MIN_TAP_INTERVAL samples have
 * passed and no check is pending, they interrupt a thread that otherwise sleeps. Each interrupt
 * classifies accel[0], keeps the last three states, and reports a tap when a pulse is followed by
 * a quiet reading, then resets the counter. onResume and onPause register and unregister the
 * sensors; onDestroy ends the thread.
 */
package com.lorraren.wear;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;

public class TapDetector implements SensorEventListener {
    private static String TAG;
    protected static final boolean DOLOG = WearApp.DOLOG.value;

    private SensorManager mSensorManager;
    private Sensor accelSensor, gravitySensor;
    /**
     * Set by the sensor callback before interrupting and cleared at the end of processEvent, so at
     * most one check is pending; volatile because two threads use it.
     */
    private volatile boolean running;
    private boolean shutdownRequested;
    /**
     * Latest gravity vector and latest accelerometer reading minus it; the event thread reads
     * accel without a lock.
     */
    private float gravity[], accel[];

    /**
     * Passed to registerListener as a sampling period in microseconds: 4000 µs asks for about 250
     * samples per second, a rate the system may not honour.
     */
    private static final int SENSOR_DELAY = 4000;

//    onResume() registers the accelerometer for listening 
//    the events
    
    public static final int POSITIVE_PULSE = 1;
    /**
     * The pulse values double as msg.arg1 of the posted message.
     */
    public static final int NEGATIVE_PULSE = -1;
    public static final int NON_ACTIVE = 0;
    public static final int WHAT_TAP = 1;

    /**
     * Set by the caller; while null, taps are still detected but not reported.
     */
    public Handler handler;
    
    private static final int MAX_QUEUE_LENGTH = 3;
    /**
     * Newest state first, at most MAX_QUEUE_LENGTH entries.
     */
    LinkedList<Integer> tapXStateQueue;
    /**
     * Counted in accelerometer samples: at the requested 4000 µs, 25 samples is about 100 ms.
     */
    private static final int MIN_TAP_INTERVAL = 25;
    private static double DELTA_THRESHOLD = 12;
    /**
     * Accelerometer samples since start or since the last reported tap; incremented and reset
     * under the TapDetector lock.
     */
    private int tapInterval;

    
   public TapDetector (Context context) {
       tapXStateQueue = new LinkedList<Integer>();
       gravity = new float[3]; accel = new float[3];
       running = false;
       shutdownRequested = false;
       handler = null;
       TAG = getClass().getSimpleName();
       if (DOLOG) Log.d(TAG, "constructor");
       
       mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
       accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
       gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
       
       // The thread runs from construction until onDestroy.
       eventThread.start();
   }
   
    Thread eventThread = new Thread (new Runnable () {
        @Override
        public void run() { 
            while (!shutdownRequested) {
                try {
                    // Sleeps for Integer.MAX_VALUE ms; only an interrupt wakes it, and each
                    // interrupt runs one processEvent.
                    Thread.sleep(Integer.MAX_VALUE);
                } catch (InterruptedException e) {
                    processEvent();
                }
            }
        }
        
        private void processEvent() {
//      Keep the last three pulse states, newest first
        if (tapXStateQueue.size() >= MAX_QUEUE_LENGTH)
            tapXStateQueue.removeLast();
        tapXStateQueue.addFirst( detectPulse( accel[0] ) );
        
        // Entries are the X states read at the last three checks; a check runs at every sample
        // while no tap has been reported, and 25 samples after one.
        if (tapXStateQueue.size() == MAX_QUEUE_LENGTH && tapInterval >= MIN_TAP_INTERVAL)
            if (tapXStateQueue.get(0).equals(NON_ACTIVE)) {
                // Example: newest-first queue [NON_ACTIVE, NEGATIVE_PULSE, POSITIVE_PULSE] means a
                // positive, then a negative, then quiet, and reports NEGATIVE_PULSE.
                if (tapXStateQueue.get(1).equals(NEGATIVE_PULSE) &&
                        (tapXStateQueue.get(2).equals(NON_ACTIVE) ||
                                tapXStateQueue.get(2).equals(POSITIVE_PULSE))) {
                    if (DOLOG) Log.d(TAG, "eventThread NEGATIVE_PULSE");
                    if (handler != null) {
                        Message msg = Message.obtain(handler);
                        msg.what = WHAT_TAP;
                        msg.arg1 = NEGATIVE_PULSE;
                        msg.sendToTarget();
                    }

                    // Resetting under the same lock as the increment makes the next check wait for
                    // 25 more samples.
                    synchronized (TapDetector.this) { tapInterval = 0; }
                } else if (tapXStateQueue.get(1).equals(POSITIVE_PULSE) &&
                        (tapXStateQueue.get(2).equals(NON_ACTIVE) ||
                                tapXStateQueue.get(2).equals(NEGATIVE_PULSE))) {
                    if (DOLOG) Log.d(TAG, "eventThread POSITIVE_PULSE");
                    if (handler != null) {
                        Message msg = Message.obtain(handler);
                        msg.what = WHAT_TAP;
                        msg.arg1 = POSITIVE_PULSE;
                        msg.sendToTarget();
                    }

                    synchronized (TapDetector.this) { tapInterval = 0; }
                }
            }

        // Cleared whether or not a tap was found, so the next accelerometer sample can start
        // another check.
        running = false;            
        }
    });
    
    /**
     * Classifies an acceleration value as a positive pulse, a negative pulse,
     * or no pulse, depending on whether it exceeds the threshold.
     */
    public int detectPulse( double m_vec )
    {
        int currTapState;
    
        /* detect pulse value */
        if( Math.abs(m_vec) < DELTA_THRESHOLD )
        {
            currTapState = NON_ACTIVE;
        }
        else
        {
            if (DOLOG) Log.d( TAG, Math.signum(m_vec) + " " + tapInterval + " " + m_vec );
            // The quiet test is strict, so |m_vec| exactly 12 counts as a pulse; m_vec −13 gives
            // NEGATIVE_PULSE, 5 gives NON_ACTIVE.
            currTapState = m_vec > 0 ? POSITIVE_PULSE : NEGATIVE_PULSE;
        }
    
        return currTapState;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Gravity events only update the gravity vector; all other events are taken as
        // accelerometer readings. Before the first gravity event, gravity is zero and accel equals
        // the raw reading.
        if (event.sensor.equals(gravitySensor)) {
            gravity[0] = event.values[0]; 
            gravity[1] = event.values[1];
            gravity[2] = event.values[2];
        } else {
            accel[0] = event.values[0] - gravity[0]; 
            accel[1] = event.values[1] - gravity[1];
            accel[2] = event.values[2] - gravity[2];

            synchronized (this) { tapInterval++; }

            // Only a sample past the interval with no pending check wakes the thread.
            if (tapInterval >= MIN_TAP_INTERVAL && !running) {
                running = true;
                eventThread.interrupt();
            }
        }
    }

    public void onResume() {
        if (DOLOG) Log.d(TAG, "onResume");
        mSensorManager.registerListener(this,
                accelSensor, SENSOR_DELAY);
        // Both sensors share this listener; onSensorChanged tells them apart by sensor.
        mSensorManager.registerListener(this,
                gravitySensor, SENSOR_DELAY);
    }
    
    public void onPause() {
        if (DOLOG) Log.d(TAG, "onPause");
        // Unregisters every sensor for this listener; the event thread keeps sleeping.
        mSensorManager.unregisterListener(this);
    }
    
    public void onDestroy() {
        if (DOLOG) Log.d(TAG, "onDestroy");
        // The flag is set first so the loop exits after the interrupt-triggered processEvent.
        shutdownRequested = true;
        eventThread.interrupt();
    }
}
