/*
 * Drives four digital input ports and four output ports on supported panel hardware. init picks
 * one of three back ends once: a GpioManager system service, a GpioController, or an IGpioService
 * bound from another package. It records the board kind in gpioType and sets each pin's mode. The
 * read and set methods then map a port number 0–3 to that board's pin and call the matching back
 * end. All state is static and shared, so init must run first; until then gpioType stays NO_GPIO
 * and reads return false.
 */
package eu.evmenia.ipcamviewer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.GpioManager;
import android.os.IBinder;

import com.gpio.lib.GpioController;
import com.tools.android10.gpio.IGpioService;

public class GPIO {
	
	private static final String GPIO_SERVICE_A9 = "gpio";

	/**
	 * Board kinds stored in gpioType. NO_GPIO means no back end was chosen, so every port call
	 * does nothing.
	 */
	public static final int NO_GPIO = -1;
	public static final int GPIO_A9 = 1;
	public static final int GPIO_TZA53 = 2;
	public static final int GPIO_CTP08A53 = 3;
	public static final int GPIO_KIQ08A53 = 4;
	public static final int GPIO_TZA72 = 5;
	
	/**
	 * Mode values passed to the set-mode calls in init: 1 for input pins and 0 for output pins,
	 * the same on every board.
	 */
	private static final int GPIO_INPUT_CONFIG_A9 =  1;
	private static final int GPIO_OUTPUT_CONFIG_A9 = 0;
	private static final int GPIO_INPUT_CONFIG_A53 =  1;
	private static final int GPIO_OUTPUT_CONFIG_A53 = 0;
	private static final int GPIO_INPUT_CONFIG_A72 =  1;
	private static final int GPIO_OUTPUT_CONFIG_A72 = 0;

	public	static final int GPIO_VALUE_INPUT_OFF_A9 = 1;  // Pozor: v podstate je to rovnako ako GPIO_VALUE_OUTPUT_ON,
	public 	static final int GPIO_VALUE_INPUT_ON_A9  = 0;  // ale musi znamenat ze to vrati zapnuty senzor a teda 0
	public 	static final int GPIO_VALUE_OUTPUT_ON_A9  = 1;
	public 	static final int GPIO_VALUE_OUTPUT_OFF_A9 = 0;

	/**
	 * On the A53 and A72 boards a value of 1 means on for both inputs and outputs, unlike the
	 * inverted A9 inputs.
	 */
	public 	static final int GPIO_VALUE_ON_A53  = 1;
	public 	static final int GPIO_VALUE_OFF_A53 = 0;

	public 	static final int GPIO_VALUE_ON_A72  = 1;
	public 	static final int GPIO_VALUE_OFF_A72 = 0;
	
	/**
	 * Pin tables are indexed by port number, so port 2 on a TZA53 board reads pin 16 and drives
	 * pin 107. The CTP08A53 and KIQ08A53 boards have one pin each and so serve only port 0.
	 */
	private static final int[] GPIO_INPUT_A9  = { 4, 5, 6, 7 };
	private static final int[] GPIO_OUTPUT_A9 = { 8, 9, 204, 205 }; 
	private static final int[] GPIO_INPUT_TZA53  = { 24, 23, 16, 15 };
	private static final int[] GPIO_OUTPUT_TZA53 = { 119, 117, 107, 18 };
	private static final int[] GPIO_INPUT_TZA72  = { 131, 133, 134, 135 };
	private static final int[] GPIO_OUTPUT_TZA72 = { 54, 56, 35, 36 };
	private static final int GPIO_INPUT_CTP08A53  = 24;
	private static final int GPIO_OUTPUT_CTP08A53 = 119;
	private static final int GPIO_INPUT_KIQ08A53  = 24;
	private static final int GPIO_OUTPUT_KIQ08A53 = 119;
	
	/**
	 * After init at most one of these is set, and that field together with gpioType decides which
	 * back end each call uses.
	 */
	private static GpioManager gpioServiceA9 = null;
	private static GpioController gpioServiceA53_A72 = null;
	
	private static int gpioType = NO_GPIO;
	
	private static final String TOOLS_A53_ANDROID10_PACKAGE = "com.tools.android10";
	/**
	 * Filled asynchronously by the service connection once the bind in init succeeds, and cleared
	 * on disconnect. Port calls made before that return false or do nothing.
	 */
	private static IGpioService gpioA53Android10Service = null;
	
	private static ServiceConnection gpioA53Android10ServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			gpioA53Android10Service = IGpioService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			gpioA53Android10Service = null;
		}
	};

	public static void init(Context context) {
		// Clearing all state first makes a repeated init start from no board instead of keeping
		// the back end from an earlier call.
		gpioServiceA9 = null;
		gpioServiceA53_A72 = null;
		gpioType = NO_GPIO;
		
		if (MainActivity.isEvmeniaTouchPanel()) {
			
			Object gpioServiceA9Object = (GpioManager) context.getSystemService(GPIO_SERVICE_A9);
			Object gpioServiceA53_A72Object = new GpioController(context);
			
			// The branches are tried in order and the first match wins. LOLLIPOP with the gpio
			// system service picks A9; M picks an A53 variant by isTZ, isCTP08A53 or isKIQ; P
			// picks TZA72. Otherwise isCTP08A53Android10 picks CTP08A53 with no local controller.
			if (gpioServiceA9Object != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
				gpioServiceA9 = (GpioManager) gpioServiceA9Object;
				gpioType = GPIO_A9;
				
				for (int index = 0; index < GPIO_INPUT_A9.length; index++) {
					gpioServiceA9.GpioSetMode(GPIO_INPUT_A9[index], GPIO_INPUT_CONFIG_A9);
				}
				
				for (int index = 0; index < GPIO_OUTPUT_A9.length; index++) {
					gpioServiceA9.GpioSetMode(GPIO_OUTPUT_A9[index], GPIO_OUTPUT_CONFIG_A9);
				}
			}
			else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
				// On M the controller is kept, but gpioType stays NO_GPIO if none of the three
				// model checks matches.
				gpioServiceA53_A72 = (GpioController) gpioServiceA53_A72Object;
				
				if (MainActivity.isTZ()) {
					gpioType = GPIO_TZA53;
					
					for (int index = 0; index < GPIO_INPUT_TZA53.length; index++) {
						gpioServiceA53_A72.setGpioMode(GPIO_INPUT_TZA53[index], GPIO_INPUT_CONFIG_A53);
					}
					
					for (int index = 0; index < GPIO_OUTPUT_TZA53.length; index++) {
						gpioServiceA53_A72.setGpioMode(GPIO_OUTPUT_TZA53[index], GPIO_OUTPUT_CONFIG_A53);
					}
				}
				else if (MainActivity.isCTP08A53()) {
					gpioType = GPIO_CTP08A53;
					
					gpioServiceA53_A72.setGpioMode(GPIO_INPUT_CTP08A53, GPIO_INPUT_CONFIG_A53);
					gpioServiceA53_A72.setGpioMode(GPIO_OUTPUT_CTP08A53, GPIO_OUTPUT_CONFIG_A53);
				}
				else if (MainActivity.isKIQ()) {
					gpioType = GPIO_KIQ08A53;
					
					// GPIO nastavenia sa prevadzaju rovnako ako v CTP08A53, je mozne pouzit rovnaky kod
					gpioServiceA53_A72.setGpioMode(GPIO_INPUT_KIQ08A53, GPIO_INPUT_CONFIG_A53);
					gpioServiceA53_A72.setGpioMode(GPIO_OUTPUT_KIQ08A53, GPIO_OUTPUT_CONFIG_A53);
				}
			}
			else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
				gpioServiceA53_A72 = (GpioController) gpioServiceA53_A72Object;
				gpioType = GPIO_TZA72;
				
				for (int index = 0; index < GPIO_INPUT_TZA72.length; index++) {
					gpioServiceA53_A72.setGpioMode(GPIO_INPUT_TZA72[index], GPIO_INPUT_CONFIG_A72);
				}
				
				for (int index = 0; index < GPIO_OUTPUT_TZA53.length; index++) {
					gpioServiceA53_A72.setGpioMode(GPIO_OUTPUT_TZA72[index], GPIO_OUTPUT_CONFIG_A72);
				}
			}
			else if (MainActivity.isCTP08A53Android10()) {
				// This board leaves gpioServiceA53_A72 null, which sends the CTP08A53 port calls
				// to the bound IGpioService instead.
				gpioType = GPIO_CTP08A53;
			}
			
			// The bind is requested on every supported panel, whichever branch ran. Only the
			// CTP08A53 path uses it, and only when no local controller was set.
			Intent intent = new Intent(IGpioService.class.getName());
			intent.setPackage(TOOLS_A53_ANDROID10_PACKAGE);
			context.bindService(intent, gpioA53Android10ServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public static boolean readGpioInput(int port) {
		boolean result = false;
		
		// Ports outside 0–3, and board kinds that match no branch, return false without touching
		// the hardware.
		if (port >= 0 && port < 4) {
			if (gpioType == GPIO_A9) {
				// A9 inputs read 0 when on, so the value is compared with GPIO_VALUE_INPUT_ON_A9
				// rather than with 1.
				if (gpioServiceA9.GpioGetValue(GPIO_INPUT_A9[port]) == GPIO_VALUE_INPUT_ON_A9) {
					result = true;
				}
			}
			else if (gpioType == GPIO_TZA53) {
				if (gpioServiceA53_A72.getGpioValue(GPIO_INPUT_TZA53[port]) == GPIO_VALUE_ON_A53) {
					result = true;
				}
			}
			else if (port == 0 && gpioType == GPIO_CTP08A53) {
				// CTP08A53 has a single input, so only port 0 is served. It reads through the
				// local controller when one exists, and through the bound service otherwise.
				if (gpioServiceA53_A72 != null) {
					if (gpioServiceA53_A72.getGpioValue(GPIO_INPUT_CTP08A53) == GPIO_VALUE_ON_A53) {
						result = true;
					}
				}
				else if (gpioA53Android10Service != null) {
					// Any exception from the remote call is swallowed, and the result stays false.
					try {
						if (gpioA53Android10Service.readGpioInput() == true) {
							result = true;
						}
					}
					catch (Exception exception) {
					}
				}
			}
			else if (port == 0 && gpioType == GPIO_KIQ08A53) {
				if (gpioServiceA53_A72.getGpioValue(GPIO_INPUT_KIQ08A53) == GPIO_VALUE_ON_A53) {
					result = true;
				}
			}
			else if (gpioType == GPIO_TZA72) {
				if (gpioServiceA53_A72.getGpioValue(GPIO_INPUT_TZA72[port]) == GPIO_VALUE_ON_A72) {
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Reads back an output pin's level using the same board and port rules as readGpioInput. It
	 * uses the output tables and treats 1 as on for every board.
	 */
	public static boolean readGpioOutput(int port) {
		boolean result = false;
		
		if (port >= 0 && port < 4) {
			if (gpioType == GPIO_A9) {
				if (gpioServiceA9.GpioGetValue(GPIO_OUTPUT_A9[port]) == GPIO_VALUE_OUTPUT_ON_A9) {
					result = true;
				}
			}
			else if (gpioType == GPIO_TZA53) {
				if (gpioServiceA53_A72.getGpioValue(GPIO_OUTPUT_TZA53[port]) == GPIO_VALUE_ON_A53) {
					result = true;
				}
			}
			else if (port == 0 && gpioType == GPIO_CTP08A53) {
				if (gpioServiceA53_A72 != null) {
					if (gpioServiceA53_A72.getGpioValue(GPIO_OUTPUT_CTP08A53) == GPIO_VALUE_ON_A53) {
						result = true;
					}					
				}
				else if (gpioA53Android10Service != null) {
					try {
						if (gpioA53Android10Service.readGpioOutput() == true) {
							result = true;
						}
					}
					catch (Exception exception) {
					}
				}
			}
			else if (port == 0 && gpioType == GPIO_KIQ08A53) {
				if (gpioServiceA53_A72.getGpioValue(GPIO_OUTPUT_KIQ08A53) == GPIO_VALUE_ON_A53) {
					result = true;
				}
			}
			else if (gpioType == GPIO_TZA72) {
				if (gpioServiceA53_A72.getGpioValue(GPIO_OUTPUT_TZA72[port]) == GPIO_VALUE_ON_A72) {
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Sets the port's output pin to the board's on value, which is 1 everywhere. Out-of-range
	 * ports, and ports other than 0 on the single-pin boards, are ignored.
	 */
	public static void setGpioOutputOn(int port) {
		if (port >= 0 && port < 4) {
			if (gpioType == GPIO_A9) {
				gpioServiceA9.GpioSetValue(GPIO_OUTPUT_A9[port], GPIO_VALUE_OUTPUT_ON_A9);
			}
			else if (gpioType == GPIO_TZA53) {
				gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_TZA53[port], GPIO_VALUE_ON_A53);
			}
			else if (port == 0 && gpioType == GPIO_CTP08A53) {
				if (gpioServiceA53_A72 != null) {
					gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_CTP08A53, GPIO_VALUE_ON_A53);
				}
				else if (gpioA53Android10Service != null) {
					// Exceptions from the remote call are swallowed, so the caller gets no sign
					// that the call failed.
					try {
						gpioA53Android10Service.setGpioOutputOn();
					}
					catch (Exception exception) {
					}
				}
			}
			else if (port == 0 && gpioType == GPIO_KIQ08A53) {
				gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_KIQ08A53, GPIO_VALUE_ON_A53);
			}
			else if (gpioType == GPIO_TZA72) {
				gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_TZA72[port], GPIO_VALUE_ON_A72);
			}
		}
	}

	/**
	 * Mirrors setGpioOutputOn but writes the off value, which is 0 on every board.
	 */
	public static void setGpioOutputOff(int port) {
		if (port >= 0 && port < 4) {
			if (gpioType == GPIO_A9) {
				gpioServiceA9.GpioSetValue(GPIO_OUTPUT_A9[port], GPIO_VALUE_OUTPUT_OFF_A9);
			}
			else if (gpioType == GPIO_TZA53) {
				gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_TZA53[port], GPIO_VALUE_OFF_A53);
			}
			else if (port == 0 && gpioType == GPIO_CTP08A53) {
				if (gpioServiceA53_A72 != null) {
					gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_CTP08A53, GPIO_VALUE_OFF_A53);
				}
				else if (gpioA53Android10Service != null) {
					try {
						gpioA53Android10Service.setGpioOutputOff();
					}
					catch (Exception exception) {
					}
				}
			}
			else if (port == 0 && gpioType == GPIO_KIQ08A53) {
				gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_KIQ08A53, GPIO_VALUE_OFF_A53);
			}
			else if (gpioType == GPIO_TZA72) {
				gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_TZA72[port], GPIO_VALUE_OFF_A72);
			}
		}
	}
	
	/**
	 * True once init has matched a board, even if the bound service for CTP08A53 has not connected
	 * yet.
	 */
	public static boolean gpioPresent() {
		return gpioType != NO_GPIO;
	}
	
	public static int getGpioType() {
		return gpioType;
	}
}
