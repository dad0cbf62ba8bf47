package standins;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.tools.android10.gpio.IGpioService;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPIO service of the com.tools.android10 tools app (another app on CTP08 panels
 * with Android 10): a bound Service whose binder implements IGpioService. It keeps the output's
 * state (and an input that stays off) and reports each switch it got (on or off, with the uptime).
 */
public class GpioToolsService extends Service {

	/** One switch of the output. */
	public static final class Switch {
		public final boolean on;
		public final long uptime;

		Switch(boolean on) {
			this.on = on;
			this.uptime = SystemClock.uptimeMillis();
		}

		@Override
		public String toString() {
			return on ? "on" : "off";
		}
	}

	private final List<Switch> switches = new ArrayList<>();
	private boolean output;

	private final IGpioService.Stub binder = new IGpioService.Stub() {
		@Override
		public boolean readGpioInput() {
			return false;
		}

		@Override
		public boolean readGpioOutput() {
			synchronized (GpioToolsService.this) {
				return output;
			}
		}

		@Override
		public void setGpioOutputOn() {
			set(true);
		}

		@Override
		public void setGpioOutputOff() {
			set(false);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private synchronized void set(boolean on) {
		output = on;
		switches.add(new Switch(on));
	}

	public synchronized boolean output() {
		return output;
	}

	public synchronized List<Switch> switches() {
		return new ArrayList<>(switches);
	}
}
