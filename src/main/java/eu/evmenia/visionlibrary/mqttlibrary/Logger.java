/*
 * Prints tagged messages to standard output, but only while the static logging flag is true; the
 * flag is false by default.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

class Logger {
    public static boolean logging = false;

    public static void log(String tag, String message) {
        if (Logger.logging) {
            System.out.println ("[" + tag + "]\t\t" + message);
        }
    }
}
