/*
 * Saves camera frames as JPEG files in one folder on external storage and keeps that folder at no
 * more than MAX_SCREENSHOT_COUNT entries. saveScreenshot checks that storage is mounted and
 * creates the folder if needed. It then deletes the entry with the earliest name-encoded time
 * until there is room, and names the new file after the current time and the camera. When asked,
 * it stamps the date and camera name onto a mutable copy of the frame before it compresses and
 * writes the file. deleteFolder removes the folder with everything in it. All methods are static
 * and share only the folder path.
 */
package eu.evmenia.ipcamviewer.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Archiver {

    /**
     * Built once when the class loads, from the external storage root, and ends with a slash so a
     * file name can be appended directly.
     */
    public static final String FOLDER_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/IPCamViewer_screenshots/";
    /**
     * listFiles counts every entry in the folder, so files not written by saveScreenshot also
     * count against this cap.
     */
    public static final int MAX_SCREENSHOT_COUNT = 20;

    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
     */
    private static boolean externalStorageIsWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        else
            return false;
    }

    public static boolean existsFolder() {
        File folder = new File(FOLDER_PATH);

        // Returns true when anything exists at the path, whether or not it is a directory.
        if (folder.exists() || folder.isDirectory())
            return true;
        else
            return false;
    }

    private static boolean createFolder() {
        File folder = new File(FOLDER_PATH);

        // mkdir creates only the last path element, so it returns false when the parent Pictures
        // folder does not exist.
        if (Archiver.existsFolder() || folder.mkdir())
            return true;
        else
            return false;
    }

    /**
     * Picks the file whose name-encoded timestamp is earliest and deletes it. Returns whether it
     * was deleted; an empty folder deletes nothing.
     */
    private static boolean deleteOldestScreenshot() {
        File folder = new File(FOLDER_PATH);
        File[] files = folder.listFiles();
        File oldestFile = null;
        long oldestFileCreationTimestamp = 0;
        for (File file : files) {
            long timestamp;

            try {
                // Rebuilds the date and time from the first two underscore-separated parts of the
                // name. A name without an underscore throws ArrayIndexOutOfBoundsException, and
                // the catch below handles it.
                String datetime = file.getName().split("_")[0] + "_" + file.getName().split("_")[1];
                // The pattern is the one saveScreenshot uses for file names, so names it wrote
                // parse back to their save time, to the second.
                timestamp = (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).parse(datetime).getTime();

            } catch (Exception e) {
                // Names that don't parse are ranked by their modification time, so foreign files
                // can still be chosen for deletion.
                timestamp = file.lastModified();
            }

            // The first file seeds the minimum. The later comparison is strict, so on a tie the
            // file listed first is kept as the oldest.
            if (oldestFile == null) {
                oldestFileCreationTimestamp = timestamp;
                oldestFile = file;

            } else {
                if (timestamp < oldestFileCreationTimestamp) {
                    oldestFileCreationTimestamp = timestamp;
                    oldestFile = file;
                }
            }
        }
        // An empty folder leaves oldestFile null, and the short-circuit returns false without
        // deleting anything.
        return oldestFile != null && oldestFile.delete();
    }

    public static boolean deleteFolder() {
        return deleteRecursive(new File(FOLDER_PATH));
    }

    private static boolean deleteRecursive(File file) {
        // Starts true so that a plain file or an empty directory succeeds or fails only on its own
        // delete.
        boolean result = true;

        if (file.isDirectory()) {
            // stops deleting children after the first failure
            for (File child : file.listFiles()) {
                if (result == true)
                    result = deleteRecursive(child);
            }
        }

        // file.delete() runs before result is checked, so the directory delete is still attempted
        // after a child has failed. The method returns true only when both succeed.
        return file.delete() && result ? true : false;
    }

    public static boolean saveScreenshot(Bitmap bitmap, String cameraUnitName, boolean extendBitmap) {
        boolean result = false;

        try {

            if (null != bitmap && Archiver.externalStorageIsWritable()) {
                // The result of createFolder is ignored. If the folder is missing, the file write
                // below throws, and the catch turns that into a false return.
                if (!Archiver.existsFolder()) Archiver.createFolder();

                File fileFolder = new File(FOLDER_PATH);
                // listFiles returns null when the path is not a readable directory, and pruning is
                // then skipped.
                if (fileFolder.listFiles() != null)
                    while (fileFolder.listFiles().length >= MAX_SCREENSHOT_COUNT) {
                        // An oldest entry that can't be deleted ends the save, as the count would
                        // never drop.
                        if (!Archiver.deleteOldestScreenshot())
                            return false;
                    }

                // Each file name starts with this date_time pattern, which is what
                // deleteOldestScreenshot parses back.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
                Date resultdate = new Date(System.currentTimeMillis());
                // Names have a resolution of one second. A second save by the same camera within
                // that second gets the same path and replaces the earlier file.
                String filePath = FOLDER_PATH + sdf.format(resultdate);

                // Slashes are removed so that the camera name cannot add a subdirectory to the
                // path.
                if (cameraUnitName != null && cameraUnitName.length() > 0)
                    filePath = filePath + "_" + cameraUnitName.replaceAll("/", "");

                filePath = filePath + ".jpg";

                // replace single whitespaces with underscore
                filePath = filePath.replaceAll(" ", "_");

                int bitmapHeight = bitmap.getHeight();

                if (extendBitmap) {

                    // Text height is one twentieth of the frame height. For a frame 480 px high,
                    // the text is 24 px and is drawn at x = 24 with its baseline at y = 456.
                    int textSize = bitmapHeight / 20;

                    // The stamped text puts a space between date and time. With a null camera name
                    // it ends in a trailing space.
                    String textToWrite = sdf.format(resultdate).replaceAll("_", " ") + " " + (cameraUnitName != null ? cameraUnitName : "");

                    Bitmap.Config bitmapConfig = bitmap.getConfig();
                    // fall back to ARGB_8888 if the config is unknown
                    if (bitmapConfig == null) {
                        bitmapConfig = Bitmap.Config.ARGB_8888;
                    }
                    // resource bitmaps are imutable,
                    // so we need to convert it to mutable one
                    bitmap = bitmap.copy(bitmapConfig, true);
                    // The canvas draws on the copy, so the caller's bitmap is left unchanged.
                    Canvas canvas = new Canvas(bitmap);
                    // new antialised Paint
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // text color
                    paint.setColor(Color.rgb(10, 201, 43));
                    // text size in pixels
                    paint.setTextSize(textSize);

                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                    Rect bounds = new Rect();
                    paint.getTextBounds(textToWrite, 0, textToWrite.length(), bounds);

                    // draw date and camera name near the bottom left corner
                    canvas.drawText(textToWrite, textSize, bitmapHeight - textSize, paint);
                }


                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole JPEG at quality 100 is held in memory before anything is written to
                // disk.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                // write the bytes in file
                File f = new File(filePath);

                // The return value is ignored. If the file already exists, FileOutputStream
                // truncates and overwrites it.
                f.createNewFile();
                FileOutputStream fo = new FileOutputStream(f);
                try {
                    fo.write(out.toByteArray());
                } finally {
                    // close the file output
                    fo.close();
                }

                // Set only after the bytes are written and the stream is closed. Any exception
                // before this point leaves the result false.
                result = true;

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
