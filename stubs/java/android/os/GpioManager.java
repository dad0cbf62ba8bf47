// Stand-in for the vendor GPIO service of A9 panels (a device; the framework's "gpio" system service).
// It keeps each pin's mode and value in memory, so a value set is the value read. Called members only.
package android.os;

import java.util.HashMap;
import java.util.Map;

public class GpioManager {

	private final Map<Integer, Integer> modes = new HashMap<>();
	private final Map<Integer, Integer> values = new HashMap<>();

	public synchronized void GpioSetMode(int pin, int mode) {
		modes.put(pin, mode);
	}

	public synchronized int GpioGetValue(int pin) {
		Integer value = values.get(pin);
		return value == null ? 0 : value;
	}

	public synchronized void GpioSetValue(int pin, int value) {
		values.put(pin, value);
	}
}
