/*
 * Builds the action dialog for up to six configurable action slots stored in default shared
 * preferences, and holds the helpers those actions and the rest of the viewer use. When a slot is
 * tapped, a digital-output slot starts a DigitalOutputTask. A KNX slot first has its host
 * rewritten, going from resolveUrlHost through getHostFromUrl and resolveDhbHost to an mDNS lookup
 * in resolveAddress, and then checkEngagementRules asks the device for its product versions. From
 * the answer it picks KnxTask or LegacyKnxTask. The only shared state is the static Volley queue,
 * created on the first KNX check and reused. Separate helpers turn content or document URIs into
 * file paths, read build info from /proc/version and run a command for its first output line.
 */
package ipcam.action;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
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

import net.posick.mDNS.Lookup;
import net.posick.mDNS.ServiceInstance;

import eu.evmenia.ipcamviewer.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class ActionUtils
{
    // One queue for all KNX action taps, so each tap does not start its own threads.
    private static RequestQueue queue = null;

    /**
     * Runs cmd as a process, waits for it to exit, and returns only the first line of its standard
     * output. Returns null if it printed nothing or if any step threw.
     */
    public static String runCommand(String cmd)
    {
        String result = null;
        Process p = null;
        BufferedReader stdInput = null;
        try
        {
            // Runtime.exec(String) splits the command on whitespace and starts it directly,
            // without a shell, so quoting, pipes and redirects are not interpreted.
            p = Runtime.getRuntime().exec(cmd);
            // The wait comes before any read, so output is only collected after the process has
            // ended.
            p.waitFor();
            stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

            // Any further lines are discarded. readLine yields null when the process wrote
            // nothing.
            result = stdInput.readLine();
        }
        catch (Exception e)
        {
            // Failures are only logged, and result stays null so the caller sees the same value as
            // for empty output.
            e.printStackTrace();
        }
        finally
        {
            // Each cleanup step has its own try. If exec threw, p and stdInput are still null, and
            // the NullPointerException from one step must not stop the remaining closes and the
            // destroy.
            try
            {
                stdInput.close();
            }
            catch (Exception e)
            {

            }
            try
            {
                p.getErrorStream().close();
            }
            catch (Exception e)
            {

            }
            try
            {
                p.getInputStream().close();
            }
            catch (Exception e)
            {

            }
            try
            {
                p.getOutputStream().close();
            }
            catch (Exception e)
            {

            }
            try
            {
                // Ends the process and releases its resources, which the stream closes alone don't
                // do.
                p.destroy();
            }
            catch (Exception e)
            {

            }
        }

        return result;
    }

    /**
     * True when at least one of the six slots has its enable flag set. A key that was never
     * written counts as disabled because every lookup defaults to false.
     */
    public static boolean isAnyActionEnabled(Context con)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);

        return prefs.getBoolean("action1EnableCheckBoxPreference", false)
                || prefs.getBoolean("action2EnableCheckBoxPreference", false)
                || prefs.getBoolean("action3EnableCheckBoxPreference", false)
                || prefs.getBoolean("action4EnableCheckBoxPreference", false)
                || prefs.getBoolean("action5EnableCheckBoxPreference", false)
                || prefs.getBoolean("action6EnableCheckBoxPreference", false);
    }

    /**
     * Builds the dialog in two passes over the six slots. The first pass fills in and shows the
     * rows of enabled slots. The dialog is then created, because the second pass attaches click
     * listeners that must close it. Enable flags are read once here, so toggling a slot later
     * needs a new dialog. The type, duration and target of a slot are read again on every tap.
     */
    public static Dialog createActionDialog(final Context con)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(con);
        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.action_dialog, null);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(con);
        // Slot 1 row: only enabled slots are made visible here, and disabled rows keep the
        // visibility the layout gives them.
        if (prefs.getBoolean("action1EnableCheckBoxPreference", false))
        {
            LinearLayout action1LinearLayout = (LinearLayout) dialogLayout.findViewById(R.id.action1LinearLayout);

            // The icon preference holds a drawable name, not an id. The string resource
            // actionIconValueDefault is used when nothing is stored.
            String iconname = prefs.getString("action1IconListPreference", con.getString(R.string.actionIconValueDefault));
            // Turns the stored name into a drawable id in this package, so the name must match a
            // drawable exactly.
            int resourceId = con.getResources().getIdentifier(iconname, "drawable", con.getPackageName());

            ImageView imageView = (ImageView) action1LinearLayout.findViewById(R.id.action1IconImageView);
            imageView.setImageResource(resourceId);

            // An unset name shows an empty label next to the icon.
            String text = prefs.getString("action1NameEditTextPreference", "");

            TextView textView = (TextView) action1LinearLayout.findViewById(R.id.action1NameTextView);
            textView.setText(text);

            action1LinearLayout.setVisibility(View.VISIBLE);
        }
        // Slot 2 follows the same steps as slot 1, using its own action2 keys and views.
        if (prefs.getBoolean("action2EnableCheckBoxPreference", false))
        {
            LinearLayout action2LinearLayout = (LinearLayout) dialogLayout.findViewById(R.id.action2LinearLayout);

            String iconname = prefs.getString("action2IconListPreference", con.getString(R.string.actionIconValueDefault));
            int resourceId = con.getResources().getIdentifier(iconname, "drawable", con.getPackageName());

            ImageView imageView = (ImageView) action2LinearLayout.findViewById(R.id.action2IconImageView);
            imageView.setImageResource(resourceId);

            String text = prefs.getString("action2NameEditTextPreference", "");

            TextView textView = (TextView) action2LinearLayout.findViewById(R.id.action2NameTextView);
            textView.setText(text);

            action2LinearLayout.setVisibility(View.VISIBLE);
        }
        // Slot 3: the same steps, with action3 keys.
        if (prefs.getBoolean("action3EnableCheckBoxPreference", false))
        {
            LinearLayout action3LinearLayout = (LinearLayout) dialogLayout.findViewById(R.id.action3LinearLayout);

            String iconname = prefs.getString("action3IconListPreference", con.getString(R.string.actionIconValueDefault));
            int resourceId = con.getResources().getIdentifier(iconname, "drawable", con.getPackageName());

            ImageView imageView = (ImageView) action3LinearLayout.findViewById(R.id.action3IconImageView);
            imageView.setImageResource(resourceId);

            String text = prefs.getString("action3NameEditTextPreference", "");

            TextView textView = (TextView) action3LinearLayout.findViewById(R.id.action3NameTextView);
            textView.setText(text);

            action3LinearLayout.setVisibility(View.VISIBLE);
        }
        // Slot 4: the same steps, with action4 keys.
        if (prefs.getBoolean("action4EnableCheckBoxPreference", false))
        {
            LinearLayout action4LinearLayout = (LinearLayout) dialogLayout.findViewById(R.id.action4LinearLayout);

            String iconname = prefs.getString("action4IconListPreference", con.getString(R.string.actionIconValueDefault));
            int resourceId = con.getResources().getIdentifier(iconname, "drawable", con.getPackageName());

            ImageView imageView = (ImageView) action4LinearLayout.findViewById(R.id.action4IconImageView);
            imageView.setImageResource(resourceId);

            String text = prefs.getString("action4NameEditTextPreference", "");

            TextView textView = (TextView) action4LinearLayout.findViewById(R.id.action4NameTextView);
            textView.setText(text);

            action4LinearLayout.setVisibility(View.VISIBLE);
        }
        // Slot 5: the same steps, with action5 keys.
        if (prefs.getBoolean("action5EnableCheckBoxPreference", false))
        {
            LinearLayout action5LinearLayout = (LinearLayout) dialogLayout.findViewById(R.id.action5LinearLayout);

            String iconname = prefs.getString("action5IconListPreference", con.getString(R.string.actionIconValueDefault));
            int resourceId = con.getResources().getIdentifier(iconname, "drawable", con.getPackageName());

            ImageView imageView = (ImageView) action5LinearLayout.findViewById(R.id.action5IconImageView);
            imageView.setImageResource(resourceId);

            String text = prefs.getString("action5NameEditTextPreference", "");

            TextView textView = (TextView) action5LinearLayout.findViewById(R.id.action5NameTextView);
            textView.setText(text);

            action5LinearLayout.setVisibility(View.VISIBLE);
        }
        // Slot 6: the same steps, with action6 keys.
        if (prefs.getBoolean("action6EnableCheckBoxPreference", false))
        {
            LinearLayout action6LinearLayout = (LinearLayout) dialogLayout.findViewById(R.id.action6LinearLayout);

            String iconname = prefs.getString("action6IconListPreference", con.getString(R.string.actionIconValueDefault));
            int resourceId = con.getResources().getIdentifier(iconname, "drawable", con.getPackageName());

            ImageView imageView = (ImageView) action6LinearLayout.findViewById(R.id.action6IconImageView);
            imageView.setImageResource(resourceId);

            String text = prefs.getString("action6NameEditTextPreference", "");

            TextView textView = (TextView) action6LinearLayout.findViewById(R.id.action6NameTextView);
            textView.setText(text);

            action6LinearLayout.setVisibility(View.VISIBLE);
        }

        // Action dialog
        dialogBuilder.setTitle(R.string.actionDialogTitle);
        // The inflated layout, with the rows just prepared, becomes the whole dialog body.
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setCancelable(true);
        // Cancel only closes the dialog and triggers no action. Cancelable also lets back or an
        // outside tap close it.
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        // Created before the listeners below, because each listener captures actionDialog to close
        // it after its action has started.
        final Dialog actionDialog = dialogBuilder.create();

        // Second pass: only enabled rows get a click handler, and the check matches the first pass
        // so hidden rows stay inert.
        if (prefs.getBoolean("action1EnableCheckBoxPreference", false))
        {
            LinearLayout action1 = (LinearLayout) dialogLayout.findViewById(R.id.action1LinearLayout);
            action1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Read at tap time, so a changed duration takes effect without rebuilding the
                    // dialog.
                    String duration = prefs.getString("action1DurationEditTextPreference", con.getString(R.string.actionDurationDefault));
                    // A null or empty preference falls back to actionDurationDefault. For example,
                    // "" uses the default and "5" gives 5. Any other value must be an integer
                    // string for parseInt.
                    int durationValue = Integer.parseInt(duration != null && duration.length() != 0 ? duration : con.getString(R.string.actionDurationDefault));

                    String def = con.getString(R.string.actionTypeValueDefault);
                    String knx = con.getString(R.string.actionTypeValueKNX);
                    String digi = con.getString(R.string.actionTypeValueDigitalOutput);
                    // The type decides the branch. A KNX type sends a KNX action, a digital-output
                    // type starts a DigitalOutputTask, and any other value, including the default
                    // when it matches neither, does nothing beyond closing the dialog.
                    String value = prefs.getString("action1TypeListPreference", def);
                    if (value.contentEquals(knx))
                    {
                        String url = prefs.getString("action1KNXIPEditTextPreference", "");
                        String id = prefs.getString("action1KNXIDEditTextPreference", "");
                        String username = prefs.getString("action1KNXUsernameEditTextPreference", "");
                        String password = prefs.getString("action1KNXPasswordEditTextPreference", "");

                        // Replaces a host whose name starts with "dhb-" by its mDNS-resolved
                        // address. This is a blocking network lookup run on the click thread.
                        url = resolveUrlHost(url);

                        // Picks between the full KNX task with credentials and the legacy one,
                        // based on what the device reports. The result arrives later through
                        // Volley callbacks.
                        checkEngagementRules(con, url, id, durationValue, username, password);
                    }
                    else if (value.contentEquals(digi))
                    {
                        String def1 = con.getString(R.string.digitalOutputValueDefault);
                        // The stored digital-output selection must be an integer string, and
                        // digitalOutputValueDefault is used when it is unset.
                        int valueDig = Integer.parseInt(prefs.getString("action1DigitalOutputListPreference", def1));

                        DigitalOutputTask task = new DigitalOutputTask(con, valueDig, durationValue);
                        task.execute();
                    }

                    // Runs for every type, so the dialog closes as soon as the action has been
                    // started, whether or not it succeeds.
                    actionDialog.dismiss();
                }
            });
        }
        // Slot 2 handler: the same logic as slot 1, reading action2 keys.
        if (prefs.getBoolean("action2EnableCheckBoxPreference", false))
        {
            LinearLayout action2 = (LinearLayout) dialogLayout.findViewById(R.id.action2LinearLayout);
            action2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String duration = prefs.getString("action2DurationEditTextPreference", con.getString(R.string.actionDurationDefault));
                    int durationValue = Integer.parseInt(duration != null && duration.length() != 0 ? duration : con.getString(R.string.actionDurationDefault));

                    String def = con.getString(R.string.actionTypeValueDefault);
                    String knx = con.getString(R.string.actionTypeValueKNX);
                    String digi = con.getString(R.string.actionTypeValueDigitalOutput);
                    String value = prefs.getString("action2TypeListPreference", def);
                    if (value.contentEquals(knx))
                    {
                        String url = prefs.getString("action2KNXIPEditTextPreference", "");
                        String id = prefs.getString("action2KNXIDEditTextPreference", "");
                        String username = prefs.getString("action2KNXUsernameEditTextPreference", "");
                        String password = prefs.getString("action2KNXPasswordEditTextPreference", "");

                        url = resolveUrlHost(url);

                        checkEngagementRules(con, url, id, durationValue, username, password);
                    }
                    else if (value.contentEquals(digi))
                    {
                        String def1 = con.getString(R.string.digitalOutputValueDefault);
                        int valueDig = Integer.parseInt(prefs.getString("action2DigitalOutputListPreference", def1));

                        DigitalOutputTask task = new DigitalOutputTask(con, valueDig, durationValue);
                        task.execute();
                    }

                    actionDialog.dismiss();
                }
            });
        }
        // Slot 3 handler: the same logic, reading action3 keys.
        if (prefs.getBoolean("action3EnableCheckBoxPreference", false))
        {
            LinearLayout action3 = (LinearLayout) dialogLayout.findViewById(R.id.action3LinearLayout);
            action3.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String duration = prefs.getString("action3DurationEditTextPreference", con.getString(R.string.actionDurationDefault));
                    int durationValue = Integer.parseInt(duration != null && duration.length() != 0 ? duration : con.getString(R.string.actionDurationDefault));

                    String def = con.getString(R.string.actionTypeValueDefault);
                    String knx = con.getString(R.string.actionTypeValueKNX);
                    String digi = con.getString(R.string.actionTypeValueDigitalOutput);
                    String value = prefs.getString("action3TypeListPreference", def);
                    if (value.contentEquals(knx))
                    {
                        String url = prefs.getString("action3KNXIPEditTextPreference", "");
                        String id = prefs.getString("action3KNXIDEditTextPreference", "");
                        String username = prefs.getString("action3KNXUsernameEditTextPreference", "");
                        String password = prefs.getString("action3KNXPasswordEditTextPreference", "");

                        url = resolveUrlHost(url);

                        checkEngagementRules(con, url, id, durationValue, username, password);
                    }
                    else if (value.contentEquals(digi))
                    {
                        String def1 = con.getString(R.string.digitalOutputValueDefault);
                        int valueDig = Integer.parseInt(prefs.getString("action3DigitalOutputListPreference", def1));

                        DigitalOutputTask task = new DigitalOutputTask(con, valueDig, durationValue);
                        task.execute();
                    }

                    actionDialog.dismiss();
                }
            });
        }
        // Slot 4 handler: the same logic, reading action4 keys.
        if (prefs.getBoolean("action4EnableCheckBoxPreference", false))
        {
            LinearLayout action4 = (LinearLayout) dialogLayout.findViewById(R.id.action4LinearLayout);
            action4.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String duration = prefs.getString("action4DurationEditTextPreference", con.getString(R.string.actionDurationDefault));
                    int durationValue = Integer.parseInt(duration != null && duration.length() != 0 ? duration : con.getString(R.string.actionDurationDefault));

                    String def = con.getString(R.string.actionTypeValueDefault);
                    String knx = con.getString(R.string.actionTypeValueKNX);
                    String digi = con.getString(R.string.actionTypeValueDigitalOutput);
                    String value = prefs.getString("action4TypeListPreference", def);
                    if (value.contentEquals(knx))
                    {
                        String url = prefs.getString("action4KNXIPEditTextPreference", "");
                        String id = prefs.getString("action4KNXIDEditTextPreference", "");
                        String username = prefs.getString("action4KNXUsernameEditTextPreference", "");
                        String password = prefs.getString("action4KNXPasswordEditTextPreference", "");

                        url = resolveUrlHost(url);

                        checkEngagementRules(con, url, id, durationValue, username, password);
                    }
                    else if (value.contentEquals(digi))
                    {
                        String def1 = con.getString(R.string.digitalOutputValueDefault);
                        int valueDig = Integer.parseInt(prefs.getString("action4DigitalOutputListPreference", def1));

                        DigitalOutputTask task = new DigitalOutputTask(con, valueDig, durationValue);
                        task.execute();
                    }

                    actionDialog.dismiss();
                }
            });
        }
        // Slot 5 handler: the same logic, reading action5 keys.
        if (prefs.getBoolean("action5EnableCheckBoxPreference", false))
        {
            LinearLayout action5 = (LinearLayout) dialogLayout.findViewById(R.id.action5LinearLayout);
            action5.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String duration = prefs.getString("action5DurationEditTextPreference", con.getString(R.string.actionDurationDefault));
                    int durationValue = Integer.parseInt(duration != null && duration.length() != 0 ? duration : con.getString(R.string.actionDurationDefault));

                    String def = con.getString(R.string.actionTypeValueDefault);
                    String knx = con.getString(R.string.actionTypeValueKNX);
                    String digi = con.getString(R.string.actionTypeValueDigitalOutput);
                    String value = prefs.getString("action5TypeListPreference", def);
                    if (value.contentEquals(knx))
                    {
                        String url = prefs.getString("action5KNXIPEditTextPreference", "");
                        String id = prefs.getString("action5KNXIDEditTextPreference", "");
                        String username = prefs.getString("action5KNXUsernameEditTextPreference", "");
                        String password = prefs.getString("action5KNXPasswordEditTextPreference", "");

                        url = resolveUrlHost(url);

                        checkEngagementRules(con, url, id, durationValue, username, password);
                    }
                    else if (value.contentEquals(digi))
                    {
                        String def1 = con.getString(R.string.digitalOutputValueDefault);
                        int valueDig = Integer.parseInt(prefs.getString("action5DigitalOutputListPreference", def1));

                        DigitalOutputTask task = new DigitalOutputTask(con, valueDig, durationValue);
                        task.execute();
                    }

                    actionDialog.dismiss();
                }
            });
        }
        // Slot 6 handler: the same logic, reading action6 keys.
        if (prefs.getBoolean("action6EnableCheckBoxPreference", false))
        {
            LinearLayout action6 = (LinearLayout) dialogLayout.findViewById(R.id.action6LinearLayout);
            action6.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String duration = prefs.getString("action6DurationEditTextPreference", con.getString(R.string.actionDurationDefault));
                    int durationValue = Integer.parseInt(duration != null && duration.length() != 0 ? duration : con.getString(R.string.actionDurationDefault));

                    String def = con.getString(R.string.actionTypeValueDefault);
                    String knx = con.getString(R.string.actionTypeValueKNX);
                    String digi = con.getString(R.string.actionTypeValueDigitalOutput);
                    String value = prefs.getString("action6TypeListPreference", def);
                    if (value.contentEquals(knx))
                    {
                        String url = prefs.getString("action6KNXIPEditTextPreference", "");
                        String id = prefs.getString("action6KNXIDEditTextPreference", "");
                        String username = prefs.getString("action6KNXUsernameEditTextPreference", "");
                        String password = prefs.getString("action6KNXPasswordEditTextPreference", "");

                        url = resolveUrlHost(url);

                        checkEngagementRules(con, url, id, durationValue, username, password);
                    }
                    else if (value.contentEquals(digi))
                    {
                        String def1 = con.getString(R.string.digitalOutputValueDefault);
                        int valueDig = Integer.parseInt(prefs.getString("action6DigitalOutputListPreference", def1));

                        DigitalOutputTask task = new DigitalOutputTask(con, valueDig, durationValue);
                        task.execute();
                    }

                    actionDialog.dismiss();
                }
            });
        }

        return actionDialog;
    }

    /**
     * Maps a URI to a file system path. Document URIs from three known providers are decoded by
     * their document id, and other content URIs are looked up through their _data column. File
     * URIs give their path directly. Every other case returns null, including other document
     * providers and non-primary storage volumes.
     */
    public static String getPathFromUri(Context con, Uri uri)
    {
        String path = null;

        // Document URIs only exist from KitKat onward, so older devices always take the plain
        // content and file branches below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(con, uri))
        {
            // External storage ids look like "primary:DCIM/a.jpg", giving the type "primary" and
            // the relative path "DCIM/a.jpg".
            if (uri.getAuthority().contentEquals("com.android.externalstorage.documents"))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                if ("primary".equalsIgnoreCase(type))
                {
                    // For example, "primary:DCIM/a.jpg" becomes the external storage directory
                    // followed by "/DCIM/a.jpg".
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }
            else if (uri.getAuthority().contentEquals("com.android.providers.downloads.documents"))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                path = getDataColumn(con, uri, null, null);
            }
            else if (uri.getAuthority().contentEquals("com.android.providers.media.documents"))
            {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] split = docId.split(":");
                String type = split[0];

                // Cleared so that an unknown media type leaves no collection URI and reaches
                // getDataColumn as null.
                uri = null;
                if (type.contentEquals("image"))
                {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if (type.contentEquals("video"))
                {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if (type.contentEquals("audio"))
                {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                // Media ids look like "image:17". The part after the colon is the row id within
                // the chosen collection, bound as a selection argument.
                String selection = "_id=?";
                String[] selectionArgs = new String[]{split[1]};

                path = getDataColumn(con, uri, selection, selectionArgs);
            }
        }
        else if (uri.getScheme().equalsIgnoreCase("content"))
        {
            // A non-document content URI is queried directly for its _data column.
            path = getDataColumn(con, uri, null, null);
        }
        else if (uri.getScheme().equalsIgnoreCase("file"))
        {
            // A file URI already carries the path.
            path = uri.getPath();
        }

        // Null when no branch produced a path.
        return path;
    }

    /**
     * Queries the single _data column of uri and returns its value from the first row. Any
     * failure, such as a null cursor or an empty result, is caught and yields null.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        String path = null;
        Cursor cursor = null;

        try
        {
            // _data is the only column asked for, so projection[0] names it below.
            String[] projection = {MediaStore.Files.FileColumns.DATA};
            ContentResolver cr = context.getContentResolver();

            cursor = cr.query(uri, projection, selection, selectionArgs, null);
            // The result of the move is not checked, so an empty cursor fails on getString and
            // ends in the catch with path still null.
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(projection[0]);
            path = cursor.getString(columnIndex);
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, so callers only see null.
            e.printStackTrace();
        }
        finally
        {
            // Closed in finally so the cursor is released on both the success and the failure
            // path.
            if (cursor != null)
                cursor.close();
        }

        return path;
    }

    /**
     * Returns a token from the first line of /proc/version, namely capture group 2, or
     * "Unavailable" when the line doesn't fit the pattern or the file can't be read.
     */
    public static String getKernelVersion()
    {
        String procVersionStr;

        try
        {
            // One short line is expected, hence the small buffer.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try
            {
                procVersionStr = reader.readLine();
            }
            finally
            {
                // Closed in its own finally so the reader is released even if readLine throws.
                reader.close();
            }

            final String PROC_VERSION_REGEX = "\\w+\\s+\\w+\\s+([^\\s]+)\\s+\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+\\(.*?(?:\\(.*?\\)).*?\\)\\s+([^\\s]+)\\s+(?:PREEMPT\\s+)?(.+)";

            // matches() needs the whole line to fit, so extra or missing parts give "Unavailable".
            Matcher m = Pattern.compile(PROC_VERSION_REGEX).matcher(procVersionStr);
            if (!m.matches())
            {
                return "Unavailable";
            }
            else if (m.groupCount() < 4)
            {
                return "Unavailable";
            }
            else
            {
                // Group 2 is the builder text from the first parentheses, cut at whitespace or at
                // the first dot after "@", as in "builder@host" above.
                return (m.group(2));
            }
        }
        catch (IOException e)
        {
            // Only read failures are turned into "Unavailable" here.
            return "Unavailable";
        }
    }

    /**
     * Leaves host unchanged unless it starts with "dhb-". In that case it is looked up as a
     * device-info mDNS service and replaced by the found address, when there is one.
     */
    public static String resolveDhbHost(String host)
    {
        if (host.startsWith("dhb-"))
        {
            String address = resolveMdnsHost(host, "_device-info._tcp.local.");

            // An empty lookup result keeps the original name, so the caller still has something to
            // connect to.
            if (address != null && address.length() != 0)
            {
                host = address;
            }
        }

        return host;
    }

    /**
     * Extracts the host from a URL string. When java.net.URI can't give one, it falls back to the
     * text before the first colon. Returns null only for a null url.
     */
    public static String getHostFromUrl(String url)
    {
        String host = null;
        try
        {
            URI uri = new URI(url);
            host = uri.getHost();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(url != null && (host == null || host.length() == 0))
        {
            host = url.split(":")[0];
        }

        return host;
    }

    public static String resolveUrlHost(String url)
    {
        String host = getHostFromUrl(url);

        if(host != null)
        {
            // String.replace swaps every occurrence of the host text, not only the host part of
            // the URL.
            url = url.replace(host, resolveDhbHost(host));
        }

        return url;
    }

    /**
     * Performs an mDNS lookup of hostname and returns the first address of the first service
     * found, or "" when nothing is found. When retry is true, an empty result is tried once more
     * with retry false, so there are at most two lookups.
     */
    public static String resolveAddress(String hostname, boolean retry)
    {
        String address = "";
        try
        {
            // record type ANY (255), class IN (1)
            Lookup dns = new Lookup(hostname, 255, 1);
            try
            {
                // Only services[0] is used. Any further matches are ignored.
                ServiceInstance services[] = dns.lookupServices();

                if (services != null && services.length != 0)
                {
                    // An empty address array throws on index 0, which the outer catch turns into
                    // an empty result.
                    if (services[0].getAddresses() != null)
                        address = services[0].getAddresses()[0].getHostAddress();
                }
            }
            finally
            {
                // Closed in finally so the lookup's resources are released even when
                // lookupServices throws.
                dns.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The condition reduces to "address is empty and retry is true". The recursive call passes
        // false, which ends the recursion after the second attempt.
        if ((address == null || address != null && address.length() == 0) && retry && (!retry || retry))
        {
            return resolveAddress(hostname, false);
        }
        else
        {
            return address;
        }
    }

    public static String resolveMdnsHost(String name, String type)
    {
        // Joins the instance name and the service type into the full mDNS name, with a single dot
        // between them, and allows one retry.
        return resolveAddress(name + "." + type, true);
    }

    /**
     * Fetches the device's engagement-rules page asynchronously and decides which KNX task to run.
     * KnxTask, with credentials, runs when a reported product is new enough. Otherwise, and on any
     * network or parse failure, LegacyKnxTask runs with host, id and duration only.
     */
    public static void checkEngagementRules(final Context con, final String host, final String id, final int durationValue, final String username, final String password)
    {
        // host may be a bare address or a full URL, and the fixed path is appended to it either
        // way.
        String engagementRulesUrl = host + "/www/modules/system/dpadaction.php?op=engagementRules";
        if (!URLUtil.isValidUrl(engagementRulesUrl))
        {
            engagementRulesUrl = "https://" + engagementRulesUrl;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.GET, engagementRulesUrl, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    // The response must be XML. Parsing it through its UTF-8 bytes keeps non-ASCII
                    // text intact.
                    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes("UTF-8")));
                    // The text inside the first oSWProducts element is itself JSON, mapping
                    // product names to objects. A missing element throws here and leads to the
                    // legacy task.
                    String serializedVP = doc.getElementsByTagName("oSWProducts").item(0).getFirstChild().getNodeValue().toString();
                    // The cast fails unless the top-level JSON is an object, and that failure also
                    // falls to the catch at the end.
                    HashMap oSWProducts = (JSONObject) JSONValue.parse(serializedVP);

                    // Retrieve the products
                    HashMap knxServerVP = null;
                    try
                    {
                        // A missing product gives null rather than an exception, and the null map
                        // then fails only when its version is read below.
                        knxServerVP = (JSONObject) oSWProducts.get("AKNXserver");
                    }
                    catch (Exception e)
                    {
                        // Could not find AKNXserver
                    }

                    HashMap dPlusVP = null;
                    try
                    {
                        dPlusVP = (JSONObject) oSWProducts.get("DPlus");
                    }
                    catch (Exception e)
                    {
                        // Could not find DPlus
                    }

                    HashMap ikonVP = null;
                    try
                    {
                        ikonVP = (JSONObject) oSWProducts.get("iKon");
                    }
                    catch (Exception e)
                    {
                        // Could not find iKon
                    }

                    // Checking product versions
                    String knxServerVersion = null;
                    try
                    {
                        // A null product map throws here, and the catch leaves the version null so
                        // that product counts as absent.
                        knxServerVersion = knxServerVP.get("version_label").toString();
                    }
                    catch (Exception e)
                    {
                        // Could not parse knxServerVersion
                    }

                    String dPlusVersion = null;
                    try
                    {
                        dPlusVersion = dPlusVP.get("version_label").toString();
                    }
                    catch (Exception e)
                    {
                        // Could not parse dPlusVersion
                    }

                    String ikonVersion = null;
                    try
                    {
                        ikonVersion = ikonVP.get("version_label").toString();
                    }
                    catch (Exception e)
                    {
                        // Could not parse ikonVersion
                    }

                    boolean goodKnx = false;
                    boolean goodDplus = false;
                    boolean goodIkon = false;

                    // Check if it is a good KNX version: 2.8 or greater
                    // (a malformed version falls back to the legacy task)
                    if (knxServerVersion != null && knxServerVersion.length() != 0)
                    {
                        String[] versionTmp = knxServerVersion.split("\\.");
                        int mainVersion = Integer.valueOf(versionTmp[0]);

                        // The first two dot-separated numbers are compared. "2.10" gives 2 and 10
                        // >= 8, so it passes. "3" passes on the major number without reading a
                        // minor. "2" has no minor, so the index error sends control to the outer
                        // catch.
                        goodKnx = mainVersion > 2 || (mainVersion == 2 && Integer.valueOf(versionTmp[1]) >= 8);
                    }

                    // Check if it is a good DPLUS version: *all are good*
                    if (dPlusVersion != null && dPlusVersion.length() != 0)
                        goodDplus = true;

                    // Check if it is a good IKON version: 2.7 or greater
                    // (only checked when the KNX server is not already good enough)
                    if (!goodKnx && ikonVersion != null && ikonVersion.length() != 0)
                    {
                        String[] versionTmp = ikonVersion.split("\\.");
                        int mainVersion = Integer.valueOf(versionTmp[0]);

                        // The same rule with a threshold of 2.7. For example, "2.7.1" passes,
                        // while "2.6" does not.
                        goodIkon = mainVersion > 2 || (mainVersion == 2 && Integer.valueOf(versionTmp[1]) >= 7);
                    }

                    // One of the 3 products found is new enough to support engagement rules
                    if (goodKnx || goodIkon || goodDplus)
                    {
                        // This is the only path that passes the username and password on.
                        KnxTask task = new KnxTask(con, host, id, durationValue, username, password);
                        task.execute();
                    }
                    else
                    {
                        // No product qualified, so the task without credentials is used.
                        LegacyKnxTask task = new LegacyKnxTask(host, id, durationValue);
                        task.execute();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any parse or format failure above also ends in the legacy task, so a tap
                    // always sends something.
                    LegacyKnxTask task = new LegacyKnxTask(host, id, durationValue);
                    task.execute();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A network or HTTP error from Volley takes the same legacy path as an unqualified
                // device.
                LegacyKnxTask task = new LegacyKnxTask(host, id, durationValue);
                task.execute();
            }
        });

        // Created lazily from the first caller's context and then kept for all later checks.
        if (queue == null)
            queue = Volley.newRequestQueue(con);
        queue.add(stringRequest);
    }
}
