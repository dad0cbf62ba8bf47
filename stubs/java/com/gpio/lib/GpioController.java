// Stand-in for the vendor GPIO library of A53/A72 panels (a device).
// It keeps each pin's mode and value in memory, so a value set is the value read. Called members only.
package com.gpio.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GpioController {

	private final Map<Integer, Integer> modes = new HashMap<>();
	private final Map<Integer, Integer> values = new HashMap<>();

	public GpioController(Context context) {
	}

	public synchronized void setGpioMode(int pin, int mode) {
		modes.put(pin, mode);
	}

	public synchronized int getGpioValue(int pin) {
		Integer value = values.get(pin);
		return value == null ? 0 : value;
	}

	public synchronized void setGpioValue(int pin, int value) {
		values.put(pin, value);
	}
}
