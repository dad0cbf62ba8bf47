/*
 * Runs CameraViewLibVLC in a 1024x600dp landscape setting against a loopback port that refuses
 * connections until a test starts an IpCamera there. idleFor moves the main looper's clock and
 * runs the tasks that fall due without waiting, while settle adds real sleeps for background
 * connection work; the timing asserts depend on both. The tests cover when the error image shows
 * and clears, the overlay layouts, stopPlayback cancelling a retry, and the screenshot failure
 * toast.
 */
package eu.evmenia.ipcamviewer.camera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import eu.evmenia.ipcamviewer.MainActivity;
import eu.evmenia.ipcamviewer.R;
import eu.evmenia.ipcamviewer.db.CameraUnitDB;
import eu.evmenia.ipcamviewer.db.DatabaseHandler;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standins.IpCamera;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class CameraViewLibVLCTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private int port;

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("deviceSupported", true).commit();
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();  // closed again: nothing answers there until a test starts a camera
		}
	}

	/** Short real waits for the stand-in's connection thread; the main looper's clock only moves on by a frame or two. */
	private static void settle() throws InterruptedException {
		// Ten rounds of 30 ms give about 300 ms of real time, and idling after each sleep runs
		// whatever a background thread posted meanwhile.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(getMainLooper()).idle();
		}
	}

	private static void idleFor(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private CameraUnitDB camera(int overlay) {
		return new CameraUnitDB("Gate", "127.0.0.1", port, "/video", "", "", CameraUnitDB.CAMERA_TRANSPORT_PROTOCOL_HTTP,
				CameraUnitDB.CAMERA_VIDEO_PROTOCOL_STREAMING, false, 0, 0, overlay);
	}

	/** A view in a frame laid out at 300x200, as the wall's layout pass would leave it. */
	private CameraViewLibVLC inFrame(CameraUnitDB unit) {
		CameraViewLibVLC view = new CameraViewLibVLC(context);
		view.setCameraUnit(unit);
		RelativeLayout frame = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.cameraframe, null);
		frame.layout(0, 0, 300, 200);
		view.setCameraFrame(frame);
		return view;
	}

	@Test
	public void unreachableStreamingCameraShowsItsErrorAndPlaysOnceItAnswers() throws Exception {
		new DatabaseHandler(context).addCameraUnit(camera(0));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();  // layout, then the refused connection reaches the listener
		View error = activity.findViewById(R.id.cameraConnectionErrorImageView);
		View button = activity.findViewById(R.id.cameraScreenshotButton);
		// Relies on the hierarchy order, the first child of the frame layout's first child;
		// reordering the camera frame layout breaks this lookup.
		View video = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.cameraFrameLayout)).getChildAt(0)).getChildAt(0);  // the TextureView

		// The image is still hidden at 1900 ms of looper time and shown by 2100 ms, so a refused
		// connection shows its error about two seconds in.
		idleFor(1900);
		assertEquals(View.INVISIBLE, error.getVisibility());
		idleFor(200);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertEquals(View.INVISIBLE, button.getVisibility());

		IpCamera ipCamera = new IpCamera("Gate", port, "/video", null, null).start();
		try {
			// 1900 + 200 + 2700 puts the looper at 4800 ms, just before the retry; the camera
			// listens from here on, so the retry is what can reach it.
			idleFor(2700);
			settle();
			assertEquals(View.VISIBLE, error.getVisibility());  // no restart before 5 s
			// 300 ms more passes 5100 ms, so the retry runs, and settle then gives its connection
			// real time to succeed.
			idleFor(300);
			settle();  // restarted: the camera answers now
			assertEquals(View.INVISIBLE, error.getVisibility());
			assertEquals(View.VISIBLE, video.getVisibility());
			assertEquals(View.VISIBLE, button.getVisibility());
		} finally {
			ipCamera.stop();
		}
	}

	@Test
	public void overlayOneAddsTheFisheyeMaskAndOverlayTwoZooms() {
		CameraUnitDB unit = camera(1);
		CameraViewLibVLC view = inFrame(unit);
		RelativeLayout layout = view.getCameraRelativeLayout();
		assertEquals(2, layout.getChildCount());
		// Both sizes are 1.66 times the 300x200 frame: 300 x 1.66 = 498 and 200 x 1.66 = 332.
		assertEquals(498, layout.getChildAt(0).getLayoutParams().width);
		assertEquals(332, layout.getChildAt(1).getLayoutParams().height);

		unit.setOverlay(2);
		// Setting the unit again re-applies the overlay on the same layout; the count falling from
		// 2 to 1 shows the mask is removed, not left behind.
		view.setCameraUnit(unit);
		assertEquals(1, layout.getChildCount());
		// 600x400 is the 300x200 frame doubled.
		assertEquals(600, layout.getChildAt(0).getLayoutParams().width);
		assertEquals(400, layout.getChildAt(0).getLayoutParams().height);
	}

	@Test
	public void stopPlaybackDropsThePendingRestart() throws Exception {
		CameraViewLibVLC view = inFrame(camera(0));
		view.startPlayback();
		settle();  // refused: restart pending
		// Stopped while the retry is pending; the camera starts only after this, so a retry still
		// scheduled would connect during the 5000 ms idle.
		view.stopPlayback();
		IpCamera ipCamera = new IpCamera("Gate", port, "/video", null, null).start();
		try {
			idleFor(5000);
			settle();
			// a restart would reach Playing and hide the error image again
			assertEquals(View.VISIBLE, view.getCameraFrame().findViewById(R.id.cameraConnectionErrorImageView).getVisibility());
		} finally {
			ipCamera.stop();
		}
	}

	@Test
	public void stopPlaybackBeforeAnyPlaybackStarted() {
		inFrame(camera(0)).stopPlayback();
	}

	@Test
	public void screenshotWithoutBitmapShowsTheFailureToast() {
		CameraViewLibVLC view = inFrame(camera(0));
		// Nothing has been played, so there is no bitmap to save, and the click must end in the
		// screenshotFailed toast.
		view.getCameraFrame().findViewById(R.id.cameraScreenshotButton).performClick();
		assertEquals(context.getString(R.string.screenshotFailed), ShadowToast.getTextOfLatestToast());
	}
}
