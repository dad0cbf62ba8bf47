/*
 * Drives one configured KIQ element over MQTT for one of six numbered actions. The constructor
 * reads that action's host, credentials, element ID, function name and duration from the default
 * shared preferences, resolves the host and connects, all on the caller's thread. doInBackground
 * then either toggles the element, by requesting its current state and answering in
 * subscribeCallback, or pulses it on and, after the duration, off. Each path closes the connection
 * after its final publish, and a null client after a failed connect turns the task into a no-op.
 */
package eu.evmenia.ipcamviewer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import eu.evmenia.visionlibrary.mqttlibrary.Element;
import eu.evmenia.visionlibrary.mqttlibrary.Function;
import eu.evmenia.visionlibrary.mqttlibrary.FunctionStatus;
import eu.evmenia.visionlibrary.mqttlibrary.MqttLib;
import eu.evmenia.visionlibrary.mqttlibrary.SubscribeCallback;

import java.util.HashMap;

public class AsyncKIQAction extends AsyncTask<Void, Void, Void> implements SubscribeCallback {

    /**
     * Selects which numbered set of preferences the constructor reads; ACTION1 to ACTION6 map to
     * the action1 to action6 keys.
     */
    public enum ACTION {
        ACTION1,
        ACTION2,
        ACTION3,
        ACTION4,
        ACTION5,
        ACTION6
    }

    private Context context;
    private ACTION action;

    private static final String VALUE_ON  = "1";
    private static final String VALUE_OFF = "0";
    private static final String VALUE_TRUE  = "true";
    private static final String VALUE_FALSE = "false";

    /**
     * Stays null when construction or connect fails; doInBackground checks this before any
     * publish.
     */
    private MqttLib mqttLib = null;

    /**
     * Milliseconds the element stays on; zero selects toggle mode instead of a pulse.
     */
    private int duration = 0;
    private String kiqHost = "";
    private String kiqIP = "";
    private String ip = "";
    private int kiqPort = 0;
    private String kiqUsername = "";
    private String kiqPassword = "";
    private String kiqInstallationID = "";
    private int kiqElementID = 0;
    private String kiqElementFunction = "";

    public AsyncKIQAction(Context context, ACTION action) {
        this.context = context;
        this.action = action;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        String durationString = null;

        // Every branch reads the same keys, differing only in the actionN prefix, so ACTION3 reads
        // action3DurationEditTextPreference and so on; a null action matches no branch and leaves
        // every field at its default.
        if(this.action == ACTION.ACTION1) {
            durationString = settings.getString("action1DurationEditTextPreference", "0");
            kiqHost = settings.getString("action1KIQHostEditTextPreference", "");
            kiqIP = settings.getString("action1KIQIPEditTextPreference", "");
            kiqPort = settings.getInt("action1KIQPortEditTextPreference", 0);
            kiqUsername = settings.getString("action1KIQUsernameEditTextPreference", "");
            kiqPassword = settings.getString("action1KIQPasswordEditTextPreference", "");
            kiqInstallationID = settings.getString("action1KIQInstallationIDEditTextPreference", "");
            kiqElementID = settings.getInt("action1KIQElementIDEditTextPreference", 0);
            kiqElementFunction = settings.getString("action1KIQElementFunctionEditTextPreference", "");
        }
        else if(this.action == ACTION.ACTION2) {
            durationString = settings.getString("action2DurationEditTextPreference", "0");
            kiqHost = settings.getString("action2KIQHostEditTextPreference", "");
            kiqIP = settings.getString("action2KIQIPEditTextPreference", "");
            kiqPort = settings.getInt("action2KIQPortEditTextPreference", 0);
            kiqUsername = settings.getString("action2KIQUsernameEditTextPreference", "");
            kiqPassword = settings.getString("action2KIQPasswordEditTextPreference", "");
            kiqInstallationID = settings.getString("action2KIQInstallationIDEditTextPreference", "");
            kiqElementID = settings.getInt("action2KIQElementIDEditTextPreference", 0);
            kiqElementFunction = settings.getString("action2KIQElementFunctionEditTextPreference", "");
        }
        else if(this.action == ACTION.ACTION3) {
            durationString = settings.getString("action3DurationEditTextPreference", "0");
            kiqHost = settings.getString("action3KIQHostEditTextPreference", "");
            kiqIP = settings.getString("action3KIQIPEditTextPreference", "");
            kiqPort = settings.getInt("action3KIQPortEditTextPreference", 0);
            kiqUsername = settings.getString("action3KIQUsernameEditTextPreference", "");
            kiqPassword = settings.getString("action3KIQPasswordEditTextPreference", "");
            kiqInstallationID = settings.getString("action3KIQInstallationIDEditTextPreference", "");
            kiqElementID = settings.getInt("action3KIQElementIDEditTextPreference", 0);
            kiqElementFunction = settings.getString("action3KIQElementFunctionEditTextPreference", "");
        }
        else if(this.action == ACTION.ACTION4) {
            durationString = settings.getString("action4DurationEditTextPreference", "0");
            kiqHost = settings.getString("action4KIQHostEditTextPreference", "");
            kiqIP = settings.getString("action4KIQIPEditTextPreference", "");
            kiqPort = settings.getInt("action4KIQPortEditTextPreference", 0);
            kiqUsername = settings.getString("action4KIQUsernameEditTextPreference", "");
            kiqPassword = settings.getString("action4KIQPasswordEditTextPreference", "");
            kiqInstallationID = settings.getString("action4KIQInstallationIDEditTextPreference", "");
            kiqElementID = settings.getInt("action4KIQElementIDEditTextPreference", 0);
            kiqElementFunction = settings.getString("action4KIQElementFunctionEditTextPreference", "");
        }
        else if(this.action == ACTION.ACTION5) {
            durationString = settings.getString("action5DurationEditTextPreference", "0");
            kiqHost = settings.getString("action5KIQHostEditTextPreference", "");
            kiqIP = settings.getString("action5KIQIPEditTextPreference", "");
            kiqPort = settings.getInt("action5KIQPortEditTextPreference", 0);
            kiqUsername = settings.getString("action5KIQUsernameEditTextPreference", "");
            kiqPassword = settings.getString("action5KIQPasswordEditTextPreference", "");
            kiqInstallationID = settings.getString("action5KIQInstallationIDEditTextPreference", "");
            kiqElementID = settings.getInt("action5KIQElementIDEditTextPreference", 0);
            kiqElementFunction = settings.getString("action5KIQElementFunctionEditTextPreference", "");
        }
        else if(this.action == ACTION.ACTION6) {
            durationString = settings.getString("action6DurationEditTextPreference", "0");
            kiqHost = settings.getString("action6KIQHostEditTextPreference", "");
            kiqIP = settings.getString("action6KIQIPEditTextPreference", "");
            kiqPort = settings.getInt("action6KIQPortEditTextPreference", 0);
            kiqUsername = settings.getString("action6KIQUsernameEditTextPreference", "");
            kiqPassword = settings.getString("action6KIQPasswordEditTextPreference", "");
            kiqInstallationID = settings.getString("action6KIQInstallationIDEditTextPreference", "");
            kiqElementID = settings.getInt("action6KIQElementIDEditTextPreference", 0);
            kiqElementFunction = settings.getString("action6KIQElementFunctionEditTextPreference", "");
        }

        // The duration is stored as text; an empty string keeps the 0 default, while non-numeric
        // text makes Integer.parseInt throw NumberFormatException out of the constructor.
        if(durationString != null && durationString.length() != 0) {
            duration = Integer.parseInt(durationString);
        }

        // The configured hostname is resolved first; when that yields null or an empty string, the
        // separately configured IP preference is used instead.
        ip = Utils.resolveKIQHostnameToIP(kiqHost);
        if(ip == null || ip.length() == 0) ip = kiqIP;

        // MQTT initialization
        MqttLib.setLogging(true);
        // connect() runs here on the caller's thread rather than in doInBackground; any exception
        // leaves mqttLib null so the task does nothing.
        try {
            mqttLib = new MqttLib(Utils.getDeviceIdForKIQ(), ip, kiqPort, kiqUsername, kiqPassword, kiqInstallationID);
            mqttLib.connect();
        } catch (Exception e) {
            e.printStackTrace();
            mqttLib = null;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(mqttLib != null) {
            // Zero duration means toggle; the subscription is registered before the get request is
            // published so the reply is delivered to subscribeCallback, which also disconnects.
            if(duration == 0) {
                // Toggle: the current value is read first and processed in subscribeCallback().
                mqttLib.subscribeGetElement(String.valueOf(kiqElementID), this);
                mqttLib.publishGetElement(String.valueOf(kiqElementID));
            }
            else {
                // Pulse mode: ON is published immediately from the background thread, and the OFF
                // publish plus disconnect run later on the main thread via the Handler, reusing
                // the same client.
                Element elementOn = generateElementForPublishing(VALUE_ON);
                mqttLib.publishSetElement(elementOn);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Element elementOff = generateElementForPublishing(VALUE_OFF);
                        mqttLib.publishSetElement(elementOff);

                        // Disconnect happens only after the OFF publish; errors while
                        // disconnecting are dropped.
                        try {
                            mqttLib.disconnect();
                        } catch (Exception ignored) {}
                    }

                }, duration);
            }
        }

        return null;
    }

    /**
     * Handles the reply to the get request from doInBackground. It reads the configured function's
     * current value from the first parsed element and publishes its opposite: "0" or "false" in
     * any letter case gives "1", anything else, such as "1" or "TRUE", gives "0".
     */
    @Override
    public void subscribeCallback(Mqtt5Publish publish, String topic, String payload) {
        Element element = null;

        // Only the first element from the payload is consulted; if it has no function under the
        // configured name the lookup yields null and nothing is published.
        FunctionStatus function = (FunctionStatus) Element.parseJsonPayload(topic, payload).get(0).getFunctions().get(kiqElementFunction);

        if(function != null) {
            if(function.getValue().contentEquals(VALUE_OFF) || function.getValue().toLowerCase().contentEquals(VALUE_FALSE)) {
                element = generateElementForPublishing(VALUE_ON);
            }
            else {
                element = generateElementForPublishing(VALUE_OFF);
            }
        }

        // The topic is unsubscribed before publishing so later messages on it do not reach this
        // callback and flip the element again.
        if(element != null) {
            mqttLib.unsubscribe(topic);
            mqttLib.publishSetElement(element);
        }

        // The client is disconnected even when nothing was published, so each task uses its
        // connection once.
        try {
            mqttLib.disconnect();
        } catch (Exception ignored) {}
    }

    /**
     * Builds a set request carrying only the configured function with the given value, used both
     * for the pulse and for the toggle reply; value "1" for element 12 gives element "12" with one
     * function entry set to "1".
     */
    private Element generateElementForPublishing(String value) {
        FunctionStatus functionStatus = new FunctionStatus(kiqElementFunction, null, value);
        HashMap<String, Function> functions = new HashMap<String, Function>();
        functions.put(kiqElementFunction, functionStatus);

        return new Element(String.valueOf(kiqElementID), null, null, functions);
    }

}
