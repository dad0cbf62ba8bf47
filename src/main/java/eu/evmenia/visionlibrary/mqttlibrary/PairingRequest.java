/*
 * Asks a separate app's service for pairings over Android Messenger IPC. The constructor binds to
 * the service by explicit package and class name. requestPairings sends a fixed request whose
 * replyTo is a local messenger. If the service is not yet bound, it only sets requestPending, and
 * onServiceConnected sends the request later. ResponseHandler reads the Bundle reply, parses it
 * with Pairing.parseJson and passes both forms to the callback.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;

public class PairingRequest {

    private static final String VISION_PACKAGE =
            "eu.evmenia.vision";
    private static final String VISION_SERVICE =
            "eu.evmenia.vision.utility.InterAppComService";
    /**
     * The what code carried by the request message.
     */
    private static final int VISION_PAIRING_REQUEST = 1;

    private static final String BUNDLE_REPLY = "reply";

    private PairingRequestCallback pairingRequestCallback;

    private Messenger requestMessenger = null;
    private Messenger responseMessenger = null;
    private Message requestMessage = null;
    private ServiceConnection connection = null;
    /**
     * Set when requestPairings runs before the binding completes, and read by onServiceConnected
     * to send the request then.
     */
    private boolean requestPending = false;

    public PairingRequest(PairingRequestCallback pairingRequestCallback){
        this.pairingRequestCallback = pairingRequestCallback;

        connection = new RemoteServiceConnection();
        responseMessenger = new Messenger(new ResponseHandler());
        requestMessage = Message.obtain(null, VISION_PAIRING_REQUEST);
        // replyTo makes the service send its answer to responseMessenger.
        requestMessage.replyTo = responseMessenger;

        Intent intent = new Intent();
        intent.setClassName(VISION_PACKAGE, VISION_SERVICE);
        // Binding is asynchronous, so requestMessenger stays null until onServiceConnected runs.
        Initializer.getInitializerContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void requestPairings(){
        try {
            // Before the service is connected the request waits for onServiceConnected
            requestPending = (requestMessenger == null);
            if (!requestPending)
                requestMessenger.send(requestMessage);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Call it only once, after construction. unbindService throws IllegalArgumentException for a
     * connection that is not bound.
     */
    public void unbind(){
        Initializer.getInitializerContext().unbindService(connection);
    }

    private class RemoteServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Requests to the vision service go through a messenger on its binder
            requestMessenger = new Messenger(service);
            if (requestPending)
                requestPairings();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // After this, the next requestPairings call becomes pending again and is sent when the
            // service reconnects.
            requestMessenger = null;
        }
    };

    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Expects msg.obj to be a Bundle; any other object fails this cast.
            Bundle bundle = (Bundle) msg.obj;
            String reply = bundle.getString(BUNDLE_REPLY);

            ArrayList<Pairing> pairings =
                    Pairing.parseJson(reply);

            PairingRequest.this.pairingRequestCallback.pairingRequestCallback(reply, pairings);
        }
    }

}
