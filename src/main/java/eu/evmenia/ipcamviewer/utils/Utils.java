/*
 * Collects static helpers for the app: reading the kernel build string, building the configurable
 * action dialog, mapping URIs to file paths, running shell commands, and resolving hostnames over
 * mDNS. A click on a row of the dialog from generateActionDialog reads that action's stored
 * preferences and dispatches by type. The KNX branch hands off to a pool thread that turns a
 * heartbeat hostname into an address via replaceHostnameWithIP. sendKnxCommand then probes the
 * server's product versions and starts either the new or the old KNX action task. All settings
 * live in the default SharedPreferences, keyed per action slot one to six, and the class keeps no
 * mutable state of its own.
 */
package eu.evmenia.ipcamviewer.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import eu.evmenia.ipcamviewer.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.minidev.json.JSONValue;
import net.posick.mDNS.Lookup;
import net.posick.mDNS.ServiceInstance;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds only static members, so every method works purely from its arguments, the stored
 * preferences and the system it queries.
 */
public class Utils {
    /**
     * Name of the ffmpeg executable, exposed as a public constant for other classes.
     */
    public final static String FFMPEG_EXECUTABLE = "ffmpeg";
    /**
     * Appended to a KIQ device name in resolveKIQHostnameToIP to form the mDNS instance name that
     * is looked up.
     */
    public static final String KIQ_VISION_SERVICE_TYPE = "_VISION._tcp";
    /**
     * Only hosts whose name begins with this prefix are sent through the mDNS lookup in
     * parseAddress; all other hosts pass through unchanged.
     */
    public final static String HEARTBEAT_HOSTNAME_PREFIX = "dhb-";
    /**
     * Appended to heartbeat hostnames to form the full instance name; unlike
     * KIQ_VISION_SERVICE_TYPE it ends with a dot.
     */
    public final static String HEARTBEAT_INFO_SERVICE_TYPE = "_device-info._tcp.local.";
    /**
     * Appended to the KNX host to build the URL of the page that sendKnxCommand parses for product
     * versions.
     */
    private static final String KNX_SERVER_URL_SUFFIX = "/www/modules/system/dpadaction.php?op=engagementRules";
    /**
     * XML element whose first child is text holding a JSON object keyed by product name.
     */
    private static final String KNX_SERVER_SWPRODUCTS_TAG = "oSWProducts";
    /**
     * JSON keys of the three products whose versions are checked; each maps to an object that
     * carries KNX_SERVER_VERSION_LABEL.
     */
    private static final String EVMENIA_KNX_SERVER = "AKNXserver";
    private static final String EVMENIA_DPLUS_SERVER = "DPlus";
    private static final String DLABS_IKON_SERVER = "iKon";
    private static final String KNX_SERVER_VERSION_LABEL = "version_label";
    /**
     * Threshold major.minor for AKNXserver: version 2.8 and above gets the new action.
     */
    private static final int EVMENIA_KNX_SERVER_NEW_MAJOR = 2;
    private static final int EVMENIA_KNX_SERVER_NEW_MINOR = 8;
    /**
     * Threshold major.minor for iKon: version 2.7 and above gets the new action.
     */
    private static final int DLABS_IKON_SERVER_NEW_MAJOR = 2;
    private static final int DLABS_IKON_SERVER_NEW_MINOR = 7;

    /**
     * Reads the first line of /proc/version and returns capture group 2 of the pattern below. It
     * returns "Unavailable" when the file cannot be read or the line does not match.
     */
    public static String getFormattedKernelVersion() {
        String procVersionStr;

        try {
            // The inner finally closes the reader even when readLine throws; that IOException then
            // reaches the outer catch.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            // The whole line must match, and the compiler section must contain an inner
            // parenthesised part, as in "(gcc version 4.2.1 (prerelease))". A compiler section
            // without one makes matches() fail.
            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                            "\\(.*?(?:\\(.*?\\)).*?\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #26 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            // matches() requires the pattern to cover the entire line, not just a prefix of it.
            if (!m.matches()) {
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                return "Unavailable";
            } else {
                return m.group(2);
            }
        } catch (IOException e) {
            return "Unavailable";
        }
    }

    /**
     * True when at least one of the six action enable flags is set. Missing keys count as false,
     * so preferences never written give false.
     */
    public static boolean existEnabledActions(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return (sharedPreferences.getBoolean("action1EnableCheckBoxPreference", false) ||
                sharedPreferences.getBoolean("action2EnableCheckBoxPreference", false) ||
                sharedPreferences.getBoolean("action3EnableCheckBoxPreference", false) ||
                sharedPreferences.getBoolean("action4EnableCheckBoxPreference", false) ||
                sharedPreferences.getBoolean("action5EnableCheckBoxPreference", false) ||
                sharedPreferences.getBoolean("action6EnableCheckBoxPreference", false));
    }

    /**
     * Builds the dialog but does not show it. It makes two passes over the same six preference
     * slots. The first pass fills in and reveals each enabled row. The second attaches click
     * handlers once the Dialog exists, because each handler must dismiss that dialog.
     */
    public static Dialog generateActionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root's XML layout parameters are not applied; the
        // builder hosts the view through setView below.
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.action_dialog, null);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // "Action 1" section
        if (sharedPreferences.getBoolean("action1EnableCheckBoxPreference", false)) {
            // The icon preference holds a drawable resource name, resolved at run time with
            // getIdentifier, which returns 0 for an unknown name. A row is made visible only here,
            // so rows of disabled actions keep whatever visibility the layout gives them.
            LinearLayout action1LinearLayout = (LinearLayout) layout.findViewById(R.id.action1LinearLayout);

            String preferenceIcon = sharedPreferences.getString("action1IconListPreference", context.getString(R.string.actionIconValueDefault));
            int id = context.getResources().getIdentifier(preferenceIcon, "drawable", context.getPackageName());
            ((ImageView) action1LinearLayout.findViewById(R.id.action1IconImageView)).setImageResource(id);

            String preferenceName = sharedPreferences.getString("action1NameEditTextPreference", "");
            ((TextView) action1LinearLayout.findViewById(R.id.action1NameTextView)).setText(preferenceName);

            action1LinearLayout.setVisibility(View.VISIBLE);
        }

        // "Action 2" section
        if (sharedPreferences.getBoolean("action2EnableCheckBoxPreference", false)) {
            // Same steps as action 1 but with the action2 keys and view ids; sections 3 to 6
            // follow the identical pattern.
            LinearLayout action2LinearLayout = (LinearLayout) layout.findViewById(R.id.action2LinearLayout);

            String preferenceIcon = sharedPreferences.getString("action2IconListPreference", context.getString(R.string.actionIconValueDefault));
            int id = context.getResources().getIdentifier(preferenceIcon, "drawable", context.getPackageName());
            ((ImageView) action2LinearLayout.findViewById(R.id.action2IconImageView)).setImageResource(id);

            String preferenceName = sharedPreferences.getString("action2NameEditTextPreference", "");
            ((TextView) action2LinearLayout.findViewById(R.id.action2NameTextView)).setText(preferenceName);

            action2LinearLayout.setVisibility(View.VISIBLE);
        }

        // "Action 3" section
        if (sharedPreferences.getBoolean("action3EnableCheckBoxPreference", false)) {
            LinearLayout action3LinearLayout = (LinearLayout) layout.findViewById(R.id.action3LinearLayout);

            String preferenceIcon = sharedPreferences.getString("action3IconListPreference", context.getString(R.string.actionIconValueDefault));
            int id = context.getResources().getIdentifier(preferenceIcon, "drawable", context.getPackageName());
            ((ImageView) action3LinearLayout.findViewById(R.id.action3IconImageView)).setImageResource(id);

            String preferenceName = sharedPreferences.getString("action3NameEditTextPreference", "");
            ((TextView) action3LinearLayout.findViewById(R.id.action3NameTextView)).setText(preferenceName);

            action3LinearLayout.setVisibility(View.VISIBLE);
        }

        // "Action 4" section
        if (sharedPreferences.getBoolean("action4EnableCheckBoxPreference", false)) {
            LinearLayout action4LinearLayout = (LinearLayout) layout.findViewById(R.id.action4LinearLayout);

            String preferenceIcon = sharedPreferences.getString("action4IconListPreference", context.getString(R.string.actionIconValueDefault));
            int id = context.getResources().getIdentifier(preferenceIcon, "drawable", context.getPackageName());
            ((ImageView) action4LinearLayout.findViewById(R.id.action4IconImageView)).setImageResource(id);

            String preferenceName = sharedPreferences.getString("action4NameEditTextPreference", "");
            ((TextView) action4LinearLayout.findViewById(R.id.action4NameTextView)).setText(preferenceName);

            action4LinearLayout.setVisibility(View.VISIBLE);
        }

        // "Action 5" section
        if (sharedPreferences.getBoolean("action5EnableCheckBoxPreference", false)) {
            LinearLayout action5LinearLayout = (LinearLayout) layout.findViewById(R.id.action5LinearLayout);

            String preferenceIcon = sharedPreferences.getString("action5IconListPreference", context.getString(R.string.actionIconValueDefault));
            int id = context.getResources().getIdentifier(preferenceIcon, "drawable", context.getPackageName());
            ((ImageView) action5LinearLayout.findViewById(R.id.action5IconImageView)).setImageResource(id);

            String preferenceName = sharedPreferences.getString("action5NameEditTextPreference", "");
            ((TextView) action5LinearLayout.findViewById(R.id.action5NameTextView)).setText(preferenceName);

            action5LinearLayout.setVisibility(View.VISIBLE);
        }

        // "Action 6" section
        if (sharedPreferences.getBoolean("action6EnableCheckBoxPreference", false)) {
            LinearLayout action6LinearLayout = (LinearLayout) layout.findViewById(R.id.action6LinearLayout);

            String preferenceIcon = sharedPreferences.getString("action6IconListPreference", context.getString(R.string.actionIconValueDefault));
            int id = context.getResources().getIdentifier(preferenceIcon, "drawable", context.getPackageName());
            ((ImageView) action6LinearLayout.findViewById(R.id.action6IconImageView)).setImageResource(id);

            String preferenceName = sharedPreferences.getString("action6NameEditTextPreference", "");
            ((TextView) action6LinearLayout.findViewById(R.id.action6NameTextView)).setText(preferenceName);

            action6LinearLayout.setVisibility(View.VISIBLE);
        }

        builder.setTitle(R.string.actionDialogTitle);
        builder.setView(layout);

        // The back key cancels the dialog, and the Cancel button only dismisses it, so neither
        // runs an action.
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Created before the click handlers so that each of them can capture this final dialog and
        // dismiss it after dispatching.
        final Dialog dialog = builder.create();

        // Only enabled rows get a handler; the flag is read again here rather than reusing the
        // result from the first pass.
        if (sharedPreferences.getBoolean("action1EnableCheckBoxPreference", false)) {
            LinearLayout action1LinearLayout = (LinearLayout) layout.findViewById(R.id.action1LinearLayout);
            action1LinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Duration and type are read at tap time, not when the dialog was built, so
                    // they reflect the preferences stored at the moment of the click.
                    String defaultDuration = context.getString(R.string.actionDurationDefault);
                    String durationStr = sharedPreferences.getString("action1DurationEditTextPreference", defaultDuration);
                    // An empty or null stored duration falls back to the default string before
                    // parsing, so "" parses as the actionDurationDefault value. parseInt accepts
                    // only a decimal integer string.
                    int duration = Integer.parseInt((durationStr == null || durationStr.length() == 0) ? defaultDuration : durationStr);

                    String defaultType = context.getString(R.string.actionTypeValueDefault);
                    String typeKNX = context.getString(R.string.actionTypeValueKNX);
                    String typeOutput = context.getString(R.string.actionTypeValueDigitalOutput);
                    String typeKIQ = context.getString(R.string.actionTypeValueKIQ);
                    // The stored type is compared with the three resource strings. A value
                    // matching none of them starts nothing, and the click only dismisses the
                    // dialog.
                    String type = sharedPreferences.getString("action1TypeListPreference", defaultType);
                    if (type.contentEquals(typeKNX)) {
                        String ip = sharedPreferences.getString("action1KNXIPEditTextPreference", "");
                        String id = sharedPreferences.getString("action1KNXIDEditTextPreference", "");
                        String username = sharedPreferences.getString("action1KNXUsernameEditTextPreference", "");
                        String password = sharedPreferences.getString("action1KNXPasswordEditTextPreference", "");

                        // Goes through the pool thread, because turning a heartbeat hostname into
                        // an address blocks on the mDNS lookup.
                        resolveHostAndSendKnxCommand(context, ip, id, duration, username, password);
                    } else if (type.contentEquals(typeOutput)) {
                        String defaultDigitalOutput = context.getString(R.string.digitalOutputValueDefault);
                        // The list preference stores the output number as a string, so it is
                        // parsed here; its default comes from digitalOutputValueDefault.
                        int digitalOutput = Integer.parseInt(sharedPreferences.getString("action1DigitalOutputListPreference", defaultDigitalOutput));

                        new AsyncDigitalOutputAction(context, digitalOutput, duration).execute();
                    } else if (type.contentEquals(typeKIQ)) {
                        // A KIQ action passes only its slot enum, not the duration or any other
                        // stored value.
                        new AsyncKIQAction(context, AsyncKIQAction.ACTION.ACTION1).execute();
                    }

                    // Dismissal does not wait for the started work; each branch above returns as
                    // soon as its task has been queued.
                    dialog.dismiss();
                }
            });
        }

        // Handlers for actions 2 to 6 repeat the action 1 handler with their own preference keys
        // and ACTION enum values.
        if (sharedPreferences.getBoolean("action2EnableCheckBoxPreference", false)) {
            LinearLayout action2LinearLayout = (LinearLayout) layout.findViewById(R.id.action2LinearLayout);
            action2LinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String defaultDuration = context.getString(R.string.actionDurationDefault);
                    String durationStr = sharedPreferences.getString("action2DurationEditTextPreference", defaultDuration);
                    int duration = Integer.parseInt((durationStr == null || durationStr.length() == 0) ? defaultDuration : durationStr);

                    String defaultType = context.getString(R.string.actionTypeValueDefault);
                    String typeKNX = context.getString(R.string.actionTypeValueKNX);
                    String typeOutput = context.getString(R.string.actionTypeValueDigitalOutput);
                    String typeKIQ = context.getString(R.string.actionTypeValueKIQ);
                    String type = sharedPreferences.getString("action2TypeListPreference", defaultType);
                    if (type.contentEquals(typeKNX)) {
                        String ip = sharedPreferences.getString("action2KNXIPEditTextPreference", "");
                        String id = sharedPreferences.getString("action2KNXIDEditTextPreference", "");
                        String username = sharedPreferences.getString("action2KNXUsernameEditTextPreference", "");
                        String password = sharedPreferences.getString("action2KNXPasswordEditTextPreference", "");

                        resolveHostAndSendKnxCommand(context, ip, id, duration, username, password);
                    } else if (type.contentEquals(typeOutput)) {
                        String defaultDigitalOutput = context.getString(R.string.digitalOutputValueDefault);
                        int digitalOutput = Integer.parseInt(sharedPreferences.getString("action2DigitalOutputListPreference", defaultDigitalOutput));

                        new AsyncDigitalOutputAction(context, digitalOutput, duration).execute();
                    } else if (type.contentEquals(typeKIQ)) {
                        new AsyncKIQAction(context, AsyncKIQAction.ACTION.ACTION2).execute();
                    }

                    dialog.dismiss();
                }
            });
        }

        if (sharedPreferences.getBoolean("action3EnableCheckBoxPreference", false)) {
            LinearLayout action3LinearLayout = (LinearLayout) layout.findViewById(R.id.action3LinearLayout);
            action3LinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String defaultDuration = context.getString(R.string.actionDurationDefault);
                    String durationStr = sharedPreferences.getString("action3DurationEditTextPreference", defaultDuration);
                    int duration = Integer.parseInt((durationStr == null || durationStr.length() == 0) ? defaultDuration : durationStr);

                    String defaultType = context.getString(R.string.actionTypeValueDefault);
                    String typeKNX = context.getString(R.string.actionTypeValueKNX);
                    String typeOutput = context.getString(R.string.actionTypeValueDigitalOutput);
                    String typeKIQ = context.getString(R.string.actionTypeValueKIQ);
                    String type = sharedPreferences.getString("action3TypeListPreference", defaultType);
                    if (type.contentEquals(typeKNX)) {
                        String ip = sharedPreferences.getString("action3KNXIPEditTextPreference", "");
                        String id = sharedPreferences.getString("action3KNXIDEditTextPreference", "");
                        String username = sharedPreferences.getString("action3KNXUsernameEditTextPreference", "");
                        String password = sharedPreferences.getString("action3KNXPasswordEditTextPreference", "");

                        resolveHostAndSendKnxCommand(context, ip, id, duration, username, password);
                    } else if (type.contentEquals(typeOutput)) {
                        String defaultDigitalOutput = context.getString(R.string.digitalOutputValueDefault);
                        int digitalOutput = Integer.parseInt(sharedPreferences.getString("action3DigitalOutputListPreference", defaultDigitalOutput));

                        new AsyncDigitalOutputAction(context, digitalOutput, duration).execute();
                    } else if (type.contentEquals(typeKIQ)) {
                        new AsyncKIQAction(context, AsyncKIQAction.ACTION.ACTION3).execute();
                    }

                    dialog.dismiss();
                }
            });
        }

        if (sharedPreferences.getBoolean("action4EnableCheckBoxPreference", false)) {
            LinearLayout action4LinearLayout = (LinearLayout) layout.findViewById(R.id.action4LinearLayout);
            action4LinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String defaultDuration = context.getString(R.string.actionDurationDefault);
                    String durationStr = sharedPreferences.getString("action4DurationEditTextPreference", defaultDuration);
                    int duration = Integer.parseInt((durationStr == null || durationStr.length() == 0) ? defaultDuration : durationStr);

                    String defaultType = context.getString(R.string.actionTypeValueDefault);
                    String typeKNX = context.getString(R.string.actionTypeValueKNX);
                    String typeOutput = context.getString(R.string.actionTypeValueDigitalOutput);
                    String typeKIQ = context.getString(R.string.actionTypeValueKIQ);
                    String type = sharedPreferences.getString("action4TypeListPreference", defaultType);
                    if (type.contentEquals(typeKNX)) {
                        String ip = sharedPreferences.getString("action4KNXIPEditTextPreference", "");
                        String id = sharedPreferences.getString("action4KNXIDEditTextPreference", "");
                        String username = sharedPreferences.getString("action4KNXUsernameEditTextPreference", "");
                        String password = sharedPreferences.getString("action4KNXPasswordEditTextPreference", "");

                        resolveHostAndSendKnxCommand(context, ip, id, duration, username, password);
                    } else if (type.contentEquals(typeOutput)) {
                        String defaultDigitalOutput = context.getString(R.string.digitalOutputValueDefault);
                        int digitalOutput = Integer.parseInt(sharedPreferences.getString("action4DigitalOutputListPreference", defaultDigitalOutput));

                        new AsyncDigitalOutputAction(context, digitalOutput, duration).execute();
                    } else if (type.contentEquals(typeKIQ)) {
                        new AsyncKIQAction(context, AsyncKIQAction.ACTION.ACTION4).execute();
                    }

                    dialog.dismiss();
                }
            });
        }

        if (sharedPreferences.getBoolean("action5EnableCheckBoxPreference", false)) {
            LinearLayout action5LinearLayout = (LinearLayout) layout.findViewById(R.id.action5LinearLayout);
            action5LinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String defaultDuration = context.getString(R.string.actionDurationDefault);
                    String durationStr = sharedPreferences.getString("action5DurationEditTextPreference", defaultDuration);
                    int duration = Integer.parseInt((durationStr == null || durationStr.length() == 0) ? defaultDuration : durationStr);

                    String defaultType = context.getString(R.string.actionTypeValueDefault);
                    String typeKNX = context.getString(R.string.actionTypeValueKNX);
                    String typeOutput = context.getString(R.string.actionTypeValueDigitalOutput);
                    String typeKIQ = context.getString(R.string.actionTypeValueKIQ);
                    String type = sharedPreferences.getString("action5TypeListPreference", defaultType);
                    if (type.contentEquals(typeKNX)) {
                        String ip = sharedPreferences.getString("action5KNXIPEditTextPreference", "");
                        String id = sharedPreferences.getString("action5KNXIDEditTextPreference", "");
                        String username = sharedPreferences.getString("action5KNXUsernameEditTextPreference", "");
                        String password = sharedPreferences.getString("action5KNXPasswordEditTextPreference", "");

                        resolveHostAndSendKnxCommand(context, ip, id, duration, username, password);
                    } else if (type.contentEquals(typeOutput)) {
                        String defaultDigitalOutput = context.getString(R.string.digitalOutputValueDefault);
                        int digitalOutput = Integer.parseInt(sharedPreferences.getString("action5DigitalOutputListPreference", defaultDigitalOutput));

                        new AsyncDigitalOutputAction(context, digitalOutput, duration).execute();
                    } else if (type.contentEquals(typeKIQ)) {
                        new AsyncKIQAction(context, AsyncKIQAction.ACTION.ACTION5).execute();
                    }

                    dialog.dismiss();
                }
            });
        }

        if (sharedPreferences.getBoolean("action6EnableCheckBoxPreference", false)) {
            LinearLayout action6LinearLayout = (LinearLayout) layout.findViewById(R.id.action6LinearLayout);
            action6LinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String defaultDuration = context.getString(R.string.actionDurationDefault);
                    String durationStr = sharedPreferences.getString("action6DurationEditTextPreference", defaultDuration);
                    int duration = Integer.parseInt((durationStr == null || durationStr.length() == 0) ? defaultDuration : durationStr);

                    String defaultType = context.getString(R.string.actionTypeValueDefault);
                    String typeKNX = context.getString(R.string.actionTypeValueKNX);
                    String typeOutput = context.getString(R.string.actionTypeValueDigitalOutput);
                    String typeKIQ = context.getString(R.string.actionTypeValueKIQ);
                    String type = sharedPreferences.getString("action6TypeListPreference", defaultType);
                    if (type.contentEquals(typeKNX)) {
                        String ip = sharedPreferences.getString("action6KNXIPEditTextPreference", "");
                        String id = sharedPreferences.getString("action6KNXIDEditTextPreference", "");
                        String username = sharedPreferences.getString("action6KNXUsernameEditTextPreference", "");
                        String password = sharedPreferences.getString("action6KNXPasswordEditTextPreference", "");

                        resolveHostAndSendKnxCommand(context, ip, id, duration, username, password);
                    } else if (type.contentEquals(typeOutput)) {
                        String defaultDigitalOutput = context.getString(R.string.digitalOutputValueDefault);
                        int digitalOutput = Integer.parseInt(sharedPreferences.getString("action6DigitalOutputListPreference", defaultDigitalOutput));

                        new AsyncDigitalOutputAction(context, digitalOutput, duration).execute();
                    } else if (type.contentEquals(typeKIQ)) {
                        new AsyncKIQAction(context, AsyncKIQAction.ACTION.ACTION6).execute();
                    }

                    dialog.dismiss();
                }
            });
        }

        return dialog;
    }

    /**
     * Looks up the named service instance over mDNS and returns the first address of the first
     * instance as text. It returns an empty string when nothing is found. With fallback true, a
     * failed or empty lookup is retried exactly once with fallback false, so there are at most two
     * lookups.
     */
    private static String resolveHeartbeatAddress(final String hostname, boolean fallback) {
        String address = "";
        Lookup lookup = null;

        try {
            lookup = new Lookup(hostname, 255, 1);
            // Only services[0] is used; any further instances returned by the lookup are ignored.
            ServiceInstance[] services = lookup.lookupServices();

            if (services != null && services.length != 0) {
                if (services[0].getAddresses() != null) {
                    address = services[0].getAddresses()[0].getHostAddress();
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the address stays empty and the retry below
            // can still run.
            e.printStackTrace();
        } finally {
            try {
                // close is attempted even when the constructor failed and left lookup null; any
                // exception raised here is ignored.
                lookup.close();
            } catch (Exception e) {
            }
        }

        // Empty covers both a lookup that found no instance and an instance that reported no
        // addresses.
        if (address == null || address.length() == 0) {
            if (fallback) {
                return resolveHeartbeatAddress(hostname, false);
            } else {
                return address;
            }
        } else {
            return address;
        }
    }

    /**
     * Forms the full instance name, so "dhb-cam1" with HEARTBEAT_INFO_SERVICE_TYPE becomes
     * "dhb-cam1._device-info._tcp.local.". One retry is always allowed.
     */
    private static String resolveHeartbeatHostname(String hostname, String serviceType) {
        boolean fallback = true;

        hostname += "." + serviceType;

        return resolveHeartbeatAddress(hostname, fallback);
    }

    /**
     * A heartbeat host that resolves to nothing is kept as is, so the caller's replace becomes a
     * no-op.
     */
    private static String parseAddress(String host) {
        if (host.startsWith(HEARTBEAT_HOSTNAME_PREFIX)) {
            String address = resolveHeartbeatHostname(host, HEARTBEAT_INFO_SERVICE_TYPE);
            if (address != null && address.length() != 0)
                host = address;
        }

        return host;
    }

    /**
     * Takes the host from a parsed URI and, when there is none, uses the text before the first
     * colon. For "dhb-cam1:8080/live", java.net.URI reads "dhb-cam1" as a scheme and reports no
     * host, so the fallback returns "dhb-cam1". A null url makes the URI constructor throw, and
     * null is returned.
     */
    private static String parseHostFromURL(String url) {
        String host = null;
        try {
            URI uri = new URI(url);
            host = uri.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (url != null && (host == null || host.length() == 0))
            host = url.split(":")[0];

        return host;
    }

    /**
     * Swaps a heartbeat hostname in a URL for its resolved address, leaving the scheme, port and
     * path as they were. String.replace swaps every occurrence of the host text, not only the one
     * in the authority. The lookup can block, which is why the KNX path calls this from a pool
     * thread.
     */
    public static String replaceHostnameWithIP(String url) {
        String host = parseHostFromURL(url);

        // host is null only when url itself is null, since the fallback split always yields a
        // string for non-null input.
        if (host == null) {
            return url;
        } else {
            String address = parseAddress(host);
            return url.replace(host, address);
        }
    }

    /**
     * Maps a content or file URI to a filesystem path. Document URIs are dispatched by authority
     * and other URIs by scheme. It returns null for any provider, volume or scheme not handled
     * below.
     */
    public static String getAbsolutePathOfURI(Context context, Uri uri) {
        String path = null;

        if (DocumentsContract.isDocumentUri(context, uri)) {
            // External storage document ids look like "primary:DCIM/a.jpg"; only the primary
            // volume is mapped, giving the external storage directory plus "/DCIM/a.jpg".
            if (uri.getAuthority().contentEquals("com.android.externalstorage.documents")) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] splittedDocumentId = documentId.split(":");
                if (splittedDocumentId[0].equalsIgnoreCase("primary"))
                    path = Environment.getExternalStorageDirectory() + "/" + splittedDocumentId[1];
            } else if (uri.getAuthority().contentEquals("com.android.providers.downloads.documents")) {
                String documentId = DocumentsContract.getDocumentId(uri);
                // Download document ids are parsed as a long row id and appended to the public
                // downloads URI; Long.valueOf throws NumberFormatException for a non-numeric id.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                path = getDataColumn(context, contentUri, null, null);
            } else if (uri.getAuthority().contentEquals("com.android.providers.media.documents")) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] splittedDocumentId = documentId.split(":");
                // Media ids look like "image:42": the prefix selects the MediaStore table and the
                // suffix becomes the _id selection argument.
                String type = splittedDocumentId[0];

                // Stays null for a prefix other than image, video or audio. That null then goes to
                // getDataColumn, whose catch turns the failed query into a null result.
                Uri contentUri = null;
                if (type.contentEquals("image"))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if (type.contentEquals("video"))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if (type.contentEquals("audio"))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                String selection = "_id=?";
                String[] selectionArgs = {splittedDocumentId[1]};

                path = getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if (uri.getScheme().equalsIgnoreCase("content")) {
            path = getDataColumn(context, uri, null, null);
        } else if (uri.getScheme().equalsIgnoreCase("file")) {
            // A file URI already carries the path, so no query is needed.
            path = uri.getPath();
        }

        return path;
    }

    /**
     * Queries the MediaStore DATA column and returns its value from the first row. Any failure
     * returns null, including a null cursor, an empty result or a missing column. The cursor is
     * closed in every case.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = null;

        try {
            String[] projection = {MediaStore.MediaColumns.DATA};
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // On an empty result moveToFirst returns false and the getString below throws, which
            // the catch turns into null.
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(projection[0]);
            path = cursor.getString(columnIndex);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return path;
    }

    // The host name lookup blocks, so it runs off the UI thread, and the command after it.
    private static void resolveHostAndSendKnxCommand(final Context context, final String knxHost, final String knxID, final int duration,
                                                     final String knxUsername, final String knxPassword) {
        // Runs on the shared AsyncTask pool, so both the blocking hostname step and the Volley
        // enqueue happen off the calling thread. Volley still delivers its callbacks on the main
        // thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sendKnxCommand(context, replaceHostnameWithIP(knxHost), knxID, duration, knxUsername, knxPassword);
            }
        });
    }

    /**
     * Probes the KNX server for its product versions, then starts AsyncKNXActionNew when a new
     * enough server is reported and AsyncKNXActionOld otherwise. Network errors, unparsable XML
     * and unexpected JSON all fall back to the old action, so a probe failure never blocks the
     * command itself.
     */
    public static void sendKnxCommand(final Context context, final String knxIP, final String knxID, final int duration,
                                      final String knxUsername, final String knxPassword) {
        String url = knxIP + KNX_SERVER_URL_SUFFIX;

        // A bare host such as "camhost:8080" fails URLUtil.isValidUrl and gets an https scheme; a
        // value that already starts with a recognised scheme is kept as given.
        if (!URLUtil.isValidUrl(url))
            url = "https://" + url;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                            // Keep external entities in the server response from being resolved
                            try {
                                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (ParserConfigurationException e) {
                            }
                            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

                            // The response string is re-encoded as UTF-8 bytes so the DOM parser
                            // can read it as a byte stream.
                            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));

                            Document document = documentBuilder.parse(byteArrayInputStream);

                            // The first oSWProducts element must have a text first child holding a
                            // JSON object. A missing element makes item(0) null, and the outer
                            // catch then chooses the old action.
                            Node oswProductsNode = document.getElementsByTagName(KNX_SERVER_SWPRODUCTS_TAG).item(0);
                            Node jsonNode = oswProductsNode.getFirstChild();
                            String jsonStr = jsonNode.getNodeValue().toString();
                            // A parsed value that is not a JSON object makes this cast throw, and
                            // the outer catch starts the old action.
                            net.minidev.json.JSONObject json = (net.minidev.json.JSONObject) JSONValue.parse(jsonStr);
                            net.minidev.json.JSONObject evmeniaKNXServer = null;
                            // Each product key is optional; a missing key, or a failure to read
                            // it, leaves its variable null without affecting the other two.
                            try {
                                evmeniaKNXServer = (net.minidev.json.JSONObject) json.get(EVMENIA_KNX_SERVER);
                            } catch (Exception e) {
                            }
                            net.minidev.json.JSONObject evmeniaDPlusServer = null;
                            try {
                                evmeniaDPlusServer = (net.minidev.json.JSONObject) json.get(EVMENIA_DPLUS_SERVER);
                            } catch (Exception e) {
                            }
                            net.minidev.json.JSONObject dlabsIkonServer = null;
                            try {
                                dlabsIkonServer = (net.minidev.json.JSONObject) json.get(DLABS_IKON_SERVER);
                            } catch (Exception e) {
                            }

                            // A null product object makes get throw here, which leaves that
                            // version null so it counts as absent in the test below.
                            String evmeniaKNXServerVersion = null;
                            try {
                                evmeniaKNXServerVersion = evmeniaKNXServer.get(KNX_SERVER_VERSION_LABEL).toString();
                            } catch (Exception e) {
                            }
                            String evmeniaDPlusServerVersion = null;
                            try {
                                evmeniaDPlusServerVersion = evmeniaDPlusServer.get(KNX_SERVER_VERSION_LABEL).toString();
                            } catch (Exception e) {
                            }
                            String dlabsIkonServerVersion = null;
                            try {
                                dlabsIkonServerVersion = dlabsIkonServer.get(KNX_SERVER_VERSION_LABEL).toString();
                            } catch (Exception e) {
                            }

                            // Chooses the new action when AKNXserver is at least 2.8, when iKon is
                            // at least 2.7, or when any DPlus version is present. Only the first
                            // two dot-separated parts count, so "2.8.1" and "3.0" qualify for
                            // AKNXserver while "2.7" does not, yet "2.7" qualifies for iKon. A
                            // label "2" with major equal to the threshold has no second part, so
                            // the index throws and the outer catch picks the old action.
                            if ((evmeniaKNXServerVersion != null && evmeniaKNXServerVersion.length() != 0 &&
                                    (Integer.valueOf(evmeniaKNXServerVersion.split("\\.")[0]) > EVMENIA_KNX_SERVER_NEW_MAJOR ||
                                            (Integer.valueOf(evmeniaKNXServerVersion.split("\\.")[0]) == EVMENIA_KNX_SERVER_NEW_MAJOR &&
                                                    Integer.valueOf(evmeniaKNXServerVersion.split("\\.")[1]) >= EVMENIA_KNX_SERVER_NEW_MINOR)))
                                    ||
                                    (dlabsIkonServerVersion != null && dlabsIkonServerVersion.length() != 0 &&
                                            (Integer.valueOf(dlabsIkonServerVersion.split("\\.")[0]) > DLABS_IKON_SERVER_NEW_MAJOR ||
                                                    (Integer.valueOf(dlabsIkonServerVersion.split("\\.")[0]) == DLABS_IKON_SERVER_NEW_MAJOR &&
                                                            Integer.valueOf(dlabsIkonServerVersion.split("\\.")[1]) >= DLABS_IKON_SERVER_NEW_MINOR)))
                                    ||
                                    (evmeniaDPlusServerVersion != null && evmeniaDPlusServerVersion.length() != 0)) {
                                // The new action also receives the context and the credentials;
                                // the old one takes only the address, id and duration.
                                new AsyncKNXActionNew(context, knxIP, knxID, duration, knxUsername, knxPassword).execute();
                            } else {
                                new AsyncKNXActionOld(knxIP, knxID, duration).execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            new AsyncKNXActionOld(knxIP, knxID, duration).execute();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error, such as a timeout, a refused connection or an error
                        // status, starts the old action with the same address, id and duration.
                        new AsyncKNXActionOld(knxIP, knxID, duration).execute();
                    }
                });

        // A new request queue is created from the given context on every call, and the request
        // starts once it is added.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(stringRequest);
    }

    /**
     * Runs the command, waits for it to exit, and returns the first line of its standard output.
     * It returns null when there is no output or anything throws. The finally block closes all
     * three process streams and destroys the process, ignoring errors from each step so one
     * failure does not skip the rest.
     */
    public static String executeShellCommandStringResult(String command) {
        String result = null;

        Process process = null;
        BufferedReader reader = null;
        try {
            // Runtime.exec splits the string on whitespace without shell parsing, so quotes, pipes
            // and redirections are passed through as literal arguments.
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is read; any further output is discarded when the streams are
            // closed.
            result = reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (process != null) {
                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                }
                try {
                    process.destroy();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Resolves a KIQ device name over mDNS to the first address of the first service instance
     * whose text matches Patterns.IP_ADDRESS, skipping forms such as IPv6 that do not match. It
     * returns null for a null or empty name, when nothing matches, or on any exception. It blocks
     * for the duration of the lookup.
     */
    public static String resolveKIQHostnameToIP(String hostname) {
        String address = null;

        if (hostname != null && hostname.length() != 0) {
            Lookup lookup = null;
            try {
                // Forms the instance name, so "cam1" becomes "cam1._VISION._tcp". Only the local
                // parameter is reassigned, and the caller's string is unchanged.
                hostname += "." + KIQ_VISION_SERVICE_TYPE;
                lookup = new Lookup(hostname, 255, 1);
                ServiceInstance[] services = lookup.lookupServices();

                if (services != null && services.length != 0) {
                    for (final InetAddress addr : services[0].getAddresses()) {
                        if (Patterns.IP_ADDRESS.matcher(addr.getHostAddress()).matches()) {
                            address = addr.getHostAddress();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing is wrapped so that a constructor failure, which leaves lookup null,
                    // does not raise a second exception from the finally block.
                    lookup.close();
                } catch (Exception e) {
                }
            }
        }

        return address;
    }

    /**
     * Returns the first line printed by "getprop net.hostname", or "unknown" if running or reading
     * it throws. No output at all gives null from readLine, not "unknown". The return value is
     * computed before the finally block closes the streams and destroys the process.
     */
    public static String getDeviceIdForKIQ() {
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop net.hostname");
            process.waitFor();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            return reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
            if (process != null) {
                try {
                    process.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    process.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    process.getOutputStream().close();
                } catch (Exception e) {
                }
                process.destroy();
            }
        }
    }
}
