/*
 * Builds MainActivity through create, start and resume under Robolectric, then inspects the last
 * dialog shown. It must be visible, not cancelable, and carry the device-not-supported title and
 * message from the string resources. Typing 1234 into the dialog's password field, clicking its
 * positive button and then draining the main looper must leave the activity finishing.
 */
package eu.evmenia.ipcamviewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1, the start: MainActivity created, started and resumed; prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsDeviceNotSupportedDialog() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(dialog).getTitle().toString();
		String message = ((TextView) dialog.findViewById(R.id.deviceNotSupportedTextView)).getText().toString();
		System.out.println("MainActivity shows: [" + title + "] " + message);

		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.deviceNotSupportedTitle), title);
		assertEquals(activity.getString(R.string.deviceNotSupportedMessage), message);
		assertFalse(shadowOf(dialog).isCancelable());

		((EditText) dialog.findViewById(R.id.deviceNotSupportedPasswordEditText)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper; without this, work done there would not
		// have happened before isFinishing is read.
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
