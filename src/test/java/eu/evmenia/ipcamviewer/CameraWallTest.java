package eu.evmenia.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evmenia.ipcamviewer.camera.Archiver;
import eu.evmenia.ipcamviewer.camera.CameraViewSingleImage;
import eu.evmenia.ipcamviewer.db.CameraUnitDB;
import eu.evmenia.ipcamviewer.db.DatabaseHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import standins.IpCamera;

/** Camera wall, swipes, tap, single-image playback through ffmpeg, screenshots and the archive. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land", shadows = CameraWallTest.LiveSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraWallTest {

	/** A surface that is ready: the holder lends a canvas of the view's size and records where frames go. */
	@Implements(SurfaceView.class)
	public static class LiveSurface extends ShadowSurfaceView {
		static final List<Rect> drawn = new ArrayList<>();
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				if (realView.getWidth() == 0) return null;
				return new Canvas(Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888)) {
					@Override
					public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
						drawn.add(new Rect(dst));
					}
				};
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> started = new ArrayList<>();
	private final File folder = new File(Archiver.FOLDER_PATH);
	private int port;
	private IpCamera camera;

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a selection is reported once, on layout, as on a device
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("deviceSupported", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Archiver.deleteFolder();
		folder.getParentFile().mkdirs(); // the device's Pictures folder
		LiveSurface.drawn.clear();
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		camera = new IpCamera("Gate", port, "/snap.jpg", "admin", "secret").start();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : started) controller.pause();
		camera.stop();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void wallShowsTheChosenLayoutPagesAndRemembersIt() {
		addCameras(5, 0);
		MainActivity activity = start(MainActivity.class, null);
		assertEquals("1 / 5", text(activity, R.id.mainPageTextView));
		((Spinner) activity.findViewById(R.id.cameraLayoutSpinner)).setSelection(3);
		idle();
		assertEquals("1 / 2", text(activity, R.id.mainPageTextView));
		assertEquals(List.of("Cam 1", "Cam 2", "Cam 3", "Cam 4"), names(activity));

		MainActivity again = start(MainActivity.class, null);
		assertEquals(3, ((Spinner) again.findViewById(R.id.cameraLayoutSpinner)).getSelectedItemPosition());
		assertEquals("1 / 2", text(again, R.id.mainPageTextView));
	}

	@Test
	public void swipesTurnPagesWithinBoundsAndLeaveEmptySlots() throws Exception {
		addCameras(5, 0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MainActivity.CAMERA_LAYOUT_INDEX, 3).commit();
		MainActivity activity = start(MainActivity.class, null);
		swipe(activity, R.id.cameraGestureOverlay, true);
		swipe(activity, R.id.cameraGestureOverlay, true);
		assertEquals("2 / 2", text(activity, R.id.mainPageTextView));
		assertEquals(List.of("Cam 5"), names(activity));
		assertEquals(4, all(activity, R.id.cameraScreenshotButton).size());
		assertEquals(1, visible(activity, R.id.cameraScreenshotButton));

		swipe(activity, R.id.cameraGestureOverlay, false);
		swipe(activity, R.id.cameraGestureOverlay, false);
		assertEquals("1 / 2", text(activity, R.id.mainPageTextView));
	}

	@Test
	public void tapOnAMultiCameraPageShowsThatCameraAlone() {
		addCameras(5, 0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MainActivity.CAMERA_LAYOUT_INDEX, 3).commit();
		MainActivity activity = start(MainActivity.class, null);
		for (View name : all(activity, R.id.cameraNameTextView)) {
			if (((TextView) name).getText().toString().equals("Cam 3")) ((View) name.getParent().getParent()).performClick();
		}
		idle();
		assertEquals(0, ((Spinner) activity.findViewById(R.id.cameraLayoutSpinner)).getSelectedItemPosition());
		assertEquals("3 / 5", text(activity, R.id.mainPageTextView));
		assertEquals(List.of("Cam 3"), names(activity));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt(MainActivity.CAMERA_LAYOUT_INDEX, -1));
	}

	@Test
	public void singleImageCameraFetchesThroughFfmpegAndShowsConnectionErrors() throws Exception {
		addCameras(1, CameraUnitDB.CAMERA_OVERLAY_ZOOM);
		MainActivity activity = start(MainActivity.class, null);
		CameraViewSingleImage view = (CameraViewSingleImage) all(activity, -1).get(0);
		waitFor(() -> camera.frames() >= 2 && LiveSurface.drawn.size() >= 2); // the next frame after the frame delay
		Rect fit = view.calculateBestFitRect(320, 240, view.getWidth(), view.getHeight());
		assertEquals(fit.width() + 2 * (int) (fit.width() * 0.38), LiveSurface.drawn.get(0).width());

		camera.stop();
		waitFor(() -> visible(activity, R.id.cameraConnectionErrorImageView) == 1);
		assertEquals(0, visible(activity, R.id.cameraScreenshotButton));
		camera.start();
		waitFor(() -> visible(activity, R.id.cameraConnectionErrorImageView) == 0);
		assertEquals(1, visible(activity, R.id.cameraScreenshotButton));
	}

	@Test
	public void credentialsWithReservedCharactersReachTheCamera() throws Exception {
		camera.stop();
		camera = new IpCamera("Gate", port, "/snap.jpg", "admin", "p@ss w/rd").start();
		new DatabaseHandler(app).addCameraUnit("Cam 1", "127.0.0.1", port, "/snap.jpg", "admin", "p@ss w/rd", 0, 0, false, 1, 100, 0);
		start(MainActivity.class, null);
		waitFor(() -> camera.frames() >= 1);
	}

	@Test
	public void screenshotOfAFetchedFrameShowsInTheArchive() {
		addCameras(1, 0);
		MainActivity activity = start(MainActivity.class, null);
		all(activity, R.id.cameraScreenshotButton).get(0).performClick();
		waitFor(() -> folder.list() != null && folder.list().length == 1);
		assertTrue(folder.list()[0], folder.list()[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d_Cam_1\\.jpg"));
		idle();
		assertEquals(app.getString(R.string.screenshotSuccess), ShadowToast.getTextOfLatestToast());

		((ListView) activity.findViewById(R.id.drawerListView)).performItemClick(null, 2, 2);
		ArchiveActivity archive = start(ArchiveActivity.class, shadowOf(activity).getNextStartedActivity());
		assertEquals("1 / 1", text(archive, R.id.archivePageTextView));
		ImageView image = archive.findViewById(R.id.archiveImageView);
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void archivePagesSwipesAndDeletes() throws Exception {
		for (String name : new String[] {"A", "B", "C"}) Archiver.saveScreenshot(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), name, true);
		ArchiveActivity archive = start(ArchiveActivity.class, null);
		assertEquals("1 / 3", text(archive, R.id.archivePageTextView));
		swipe(archive, R.id.archiveGestureOverlay, true);
		swipe(archive, R.id.archiveGestureOverlay, true);
		swipe(archive, R.id.archiveGestureOverlay, true);
		assertEquals("3 / 3", text(archive, R.id.archivePageTextView));
		swipe(archive, R.id.archiveGestureOverlay, false);
		assertEquals("2 / 3", text(archive, R.id.archivePageTextView));

		for (int i = 0; i < 3; i++) archive.findViewById(R.id.archiveDeleteButton).performClick();
		assertEquals(app.getString(R.string.archiveScreenshotDeleted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, folder.list().length);
		assertEquals(View.VISIBLE, archive.findViewById(R.id.archiveEmptyTextView).getVisibility());
		assertEquals(View.INVISIBLE, archive.findViewById(R.id.archiveImageView).getVisibility());
	}

	@Test
	public void connectionErrorShowsOnTheThirdFailedFetchAfterAFrame() throws Exception {
		addCameras(1, CameraUnitDB.CAMERA_OVERLAY_FISHEYE);
		MainActivity activity = start(MainActivity.class, null);
		CameraViewSingleImage view = (CameraViewSingleImage) all(activity, -1).get(0);
		view.stopPlayback();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		LiveSurface.drawn.clear();
		view.drawFrameAndRequestNext(new ByteArrayInputStream(jpeg.toByteArray()));
		Rect fit = view.calculateBestFitRect(320, 240, view.getWidth(), view.getHeight());
		assertEquals(fit.width() + 2 * (int) (fit.width() * 0.18), LiveSurface.drawn.get(0).width());

		view.drawFrameAndRequestNext(null);
		view.drawFrameAndRequestNext(null);
		assertEquals(0, visible(activity, R.id.cameraConnectionErrorImageView));
		view.layout(0, 0, 0, 0); // the surface lends no canvas now
		view.drawFrameAndRequestNext(null);
		assertEquals(1, visible(activity, R.id.cameraConnectionErrorImageView));
		assertEquals(0, visible(activity, R.id.cameraScreenshotButton));
	}

	@Test
	public void restartDropsTheFetchThatWasPending() throws Exception {
		new DatabaseHandler(app).addCameraUnit("Cam 1", "127.0.0.1", port, "/snap.jpg", "admin", "secret", 0, 0, false, 1, 60000, 0);
		MainActivity activity = start(MainActivity.class, null);
		waitFor(() -> LiveSurface.drawn.size() == 1); // the next fetch is a minute away
		CameraViewSingleImage view = (CameraViewSingleImage) all(activity, -1).get(0);
		view.stopPlayback();
		view.startPlayback();
		waitFor(() -> LiveSurface.drawn.size() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitFor(() -> LiveSurface.drawn.size() >= 3);
		Thread.sleep(2000); // time for a fetch of the chain that stopPlayback ended
		idle();
		assertEquals(3, LiveSurface.drawn.size());
	}

	@Test
	public void archiverKeepsTwentyDroppingTheOldest() throws Exception {
		folder.mkdir();
		for (int i = 1; i <= 20; i++) new File(folder, String.format("2020-01-%02d_10:00:00_Cam.jpg", i)).createNewFile();
		assertTrue(Archiver.saveScreenshot(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), "Cam", true));
		assertEquals(20, folder.list().length);
		assertFalse(new File(folder, "2020-01-01_10:00:00_Cam.jpg").exists());

		File undeletable = new File(folder, "2019-01-01_10:00:00_Old"); // the oldest entry, a folder that is not empty
		undeletable.mkdir();
		new File(undeletable, "kept.jpg").createNewFile();
		assertFalse(Archiver.saveScreenshot(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888), "Cam", true));
		assertEquals(21, folder.list().length);
	}

	/** Single-image cameras "Cam 1".. at the camera stand-in, with its credentials, a frame every 100 ms. */
	private void addCameras(int count, int overlay) {
		DatabaseHandler db = new DatabaseHandler(app);
		for (int i = 1; i <= count; i++) db.addCameraUnit("Cam " + i, "127.0.0.1", port, "/snap.jpg", "admin", "secret", 0, 0, false, i, 100, overlay);
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real background work (ffmpeg) go on, advancing the main looper 100 ms at a time. */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Delivers a horizontal stroke (left: from right to left) to the overlay's gesture listeners. */
	private static void swipe(Activity activity, int overlayId, boolean left) throws Exception {
		GestureOverlayView overlay = activity.findViewById(overlayId);
		ArrayList<GesturePoint> points = new ArrayList<>();
		for (int i = 0; i <= 10; i++) points.add(new GesturePoint(left ? 500 - 30 * i : 200 + 30 * i, 300, i * 20L));
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		Field listeners = GestureOverlayView.class.getDeclaredField("mOnGesturePerformedListeners");
		listeners.setAccessible(true);
		for (Object listener : new ArrayList<>((List<?>) listeners.get(overlay))) {
			((GestureOverlayView.OnGesturePerformedListener) listener).onGesturePerformed(overlay, gesture);
		}
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Views with that id on the page; id -1 gives the camera views. */
	private static List<View> all(Activity activity, int id) {
		List<View> found = new ArrayList<>();
		collect(activity.findViewById(R.id.cameraGestureOverlay), id, found);
		return found;
	}

	private static void collect(View view, int id, List<View> found) {
		if (id == -1 ? view instanceof SurfaceView : view.getId() == id) found.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
		}
	}

	private static int visible(Activity activity, int id) {
		int count = 0;
		for (View view : all(activity, id)) count += view.getVisibility() == View.VISIBLE ? 1 : 0;
		return count;
	}

	/** Names shown on the page's frames, empty slots left out. */
	private static List<String> names(Activity activity) {
		List<String> names = new ArrayList<>();
		for (View view : all(activity, R.id.cameraNameTextView)) {
			if (((View) view.getParent()).getVisibility() == View.VISIBLE) names.add(((TextView) view).getText().toString());
		}
		return names;
	}
}
