/*
 * Pulses a remote element on and then off through an HTTP GET endpoint using Volley.
 * doInBackground builds one base URL with credentials and element ID, derives ON and OFF URLs that
 * differ only in the payload parameter, queues the ON request at once and, via a main-thread
 * Handler, queues the OFF request on the same queue after duration milliseconds.
 */
package eu.evmenia.ipcamviewer.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class AsyncKNXActionNew extends AsyncTask<Void, Void, Void> {

    private static final String URL_PREFIX_HTTPS = "https://";
    private static final String URL_SUFFIX_BASE = "/ikon/modules/system/soapwrapper.php?format=json";
    private static final String URL_SUFFIX_USERNAME = "&username=";
    private static final String URL_SUFFIX_PASSWORD = "&password=";
    private static final String URL_SUFFIX_FUNCTION_ACTION = "&function=runonelement&action=SETVALUE";
    private static final String URL_SUFFIX_ID = "&id=";
    private static final String URL_SUFFIX_PAYLOAD = "&payload=";
    private static final String URL_PAYLOAD_ON  = "1";
    private static final String URL_PAYLOAD_OFF = "0";

    private Context context;

    private String ip;
    private String id;

    private int duration;

    private String username;
    private String password;

    /**
     * The ip argument may carry its own scheme; when it does not, https is added in
     * doInBackground.
     */
    public AsyncKNXActionNew(Context context, String ip, String id, int duration, String username, String password) {
        this.context = context;

        this.ip = ip;
        this.id = id;

        this.duration = duration;

        this.username = username;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // All four inputs must be non-null and non-empty; if any is missing, no request is built
        // and the task does nothing.
        if(ip != null && ip.length() != 0 && id != null && id.length() != 0 &&
                username != null && username.length() != 0 && password != null && password.length() != 0) {

            // Instantiate the RequestQueue.
            final RequestQueue queue = Volley.newRequestQueue(context);

            // Endpoint for the request sent as GET.
            String url =    ip + URL_SUFFIX_BASE +
                            URL_SUFFIX_USERNAME + Uri.encode(username) +
                            URL_SUFFIX_PASSWORD + Uri.encode(password) +
                            URL_SUFFIX_FUNCTION_ACTION +
                            URL_SUFFIX_ID + id;

            if(!URLUtil.isValidUrl(url)) {
                url = URL_PREFIX_HTTPS + url;
            }

            // Both URLs share the base, so the only difference between ON and OFF is payload=1
            // versus payload=0.
            final String urlOn  = url + URL_SUFFIX_PAYLOAD + URL_PAYLOAD_ON;
            final String urlOff = url + URL_SUFFIX_PAYLOAD + URL_PAYLOAD_OFF;

            // Request instance - ON.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, urlOn,
                    new Response.Listener<String>() {
                        // Responses and errors are ignored, so the task gives no feedback on
                        // whether the element changed.
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Request instance - OFF.
            final StringRequest stringRequestOff = new StringRequest(Request.Method.GET, urlOff,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // If queuing the ON request throws, the OFF request is never scheduled.
            try {
                // Add first Request to the RequestQueue.
                queue.add(stringRequest);

                // Dispatch the other Request to the RequestQueue which will be delayed.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                    // Runs on the main thread after the delay and adds the OFF request to the same
                    // queue created above, which this Runnable keeps referenced.
                    @Override
                    public void run() {
                        try {
                            queue.add(stringRequestOff);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
