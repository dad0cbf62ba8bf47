/*
 * Pulses a remote element on and then off with two SOAP 1.1 calls via ksoap2. doInBackground
 * builds a service-runonelement request for payload 1 and one for payload 0 with otherwise
 * identical parameters, sends the ON call synchronously on the background thread, then uses a
 * main-thread Handler to wait duration milliseconds and hands the OFF call to AsyncTask's thread
 * pool over the same transport.
 */
package eu.evmenia.ipcamviewer.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AsyncKNXActionOld extends AsyncTask<Void, Void, Void> {

    /**
     * The namespace and the SOAP action header share one value.
     */
    private static String NAMESPACE         = "urn:xmethods-dpadws";
    private static String METHOD_NAME       = "service-runonelement";
    private static String SOAP_ACTION       = "urn:xmethods-dpadws";

    private static String OPERATION         = "SETVALUE";
    private static String DEFAULT_OPT       = "NO-OPTIONALS";
    private static String HASHCODE          = "NO-HASHCODE";
    private static String CALLSOURCE        = "REMOTE";
    /**
     * Sent unchanged as the waittime string property of both requests.
     */
    private static String WAIT_TIME         = "5";

    private String ip;
    private String id;

    private int duration;

    public AsyncKNXActionOld(String ip, String id, int duration) {
        this.ip = ip;
        this.id = id;

        this.duration = duration;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Without both an address and an element ID nothing is sent.
        if(ip != null && ip.length() != 0 && id != null && id.length() != 0){

            // Request instance - ON.
            final SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            // Request instance - OFF.
            final SoapObject requestOff = new SoapObject(NAMESPACE, METHOD_NAME);

            // Parameters setup.
            request.addProperty("idobject", id);
            request.addProperty("operation", OPERATION);
            // Payload is the only property that differs between the ON and OFF requests.
            request.addProperty("payload", "1");
            request.addProperty("optionals", DEFAULT_OPT);
            request.addProperty("hashcode", HASHCODE);
            request.addProperty("callsource", CALLSOURCE);
            request.addProperty("waittime", WAIT_TIME);

            requestOff.addProperty("idobject", id);
            requestOff.addProperty("operation", OPERATION);
            requestOff.addProperty("payload", "0");
            requestOff.addProperty("optionals", DEFAULT_OPT);
            requestOff.addProperty("hashcode", HASHCODE);
            requestOff.addProperty("callsource", CALLSOURCE);
            requestOff.addProperty("waittime", WAIT_TIME);

            // Envelope instance - ON.
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // Envelope instance - OFF.
            final SoapSerializationEnvelope envelopeOff = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            // ON
            envelope.setOutputSoapObject(request);

            // OFF
            envelopeOff.setOutputSoapObject(requestOff);

            // Adding the HTTP prefix if missing.
            String url = ip + "/cgi-bin/dpadws";
            if(!URLUtil.isValidUrl(url)) {
                url = "http://" + url;
            }

            final HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
            // With debug set, ksoap2 keeps the raw request and response text on the transport.
            androidHttpTransport.debug = true;

            // The ON call blocks this background thread until it returns; if it throws, the catch
            // below skips scheduling the OFF call, so the element is not switched back.
            try {
                // Request to be sent.
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Dispatch the Request which will be delayed, off the main thread as it goes to the network.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The same transport and URL serve both calls; errors in the OFF call are
                        // only printed.
                        THREAD_POOL_EXECUTOR.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    androidHttpTransport.call(SOAP_ACTION, envelopeOff);
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                    }

                }, duration);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

}
