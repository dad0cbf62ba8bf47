package standins;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the companion app's pairing service (another program), which PairingRequest binds.
 * Its Messenger answers message 1 with a Bundle whose "reply" is a JSON array of the pairings the
 * service was started with: extra "pairings", a list of Bundles with the keys host, ip, port (int),
 * username, password, installationID, name and type.
 */
public class PairingService extends Service {
	public static final String EXTRA_PAIRINGS = "pairings";

	private final JSONArray pairings = new JSONArray();

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message request) {
			if (request.what != 1 || request.replyTo == null)
				return;
			Bundle bundle = new Bundle();
			bundle.putString("reply", pairings.toString());
			Message reply = Message.obtain(null, 1);
			reply.obj = bundle;
			try {
				request.replyTo.send(reply);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ArrayList<Bundle> given = intent.getParcelableArrayListExtra(EXTRA_PAIRINGS);
		try {
			for (Bundle pairing : given) {
				JSONObject object = new JSONObject();
				for (String key : pairing.keySet())
					object.put(key, pairing.get(key));
				pairings.put(object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}
