/*
 * Pulses a GPIO digital output from a background task: the constructor initialises GPIO and stores
 * a zero-based output index, doInBackground switches the output on only if GPIO hardware is
 * present, and a main-thread Handler switches the same index off after duration milliseconds.
 */
package eu.evmenia.ipcamviewer.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import eu.evmenia.ipcamviewer.GPIO;

public class AsyncDigitalOutputAction extends AsyncTask<Void, Void, Void> {

    private Context context = null;

    private int digitalOutput = 0;
    private int duration = 0;

    public AsyncDigitalOutputAction(Context context, int digitalOutput, int duration) {
        GPIO.init(context);

        this.context = context;

        // Callers number outputs from 1, so output 1 becomes index 0 here.
        this.digitalOutput = digitalOutput - 1;
        this.duration = duration;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (GPIO.gpioPresent()) switchDigitalOutput();

        return null;
    }

    private void switchDigitalOutput() {
        try {
            GPIO.setGpioOutputOn(digitalOutput);

            // Switch the output off again once the duration has elapsed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    GPIO.setGpioOutputOff(digitalOutput);
                }

            }, duration);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
