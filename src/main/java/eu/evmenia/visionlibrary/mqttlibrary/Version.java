/*
 * Gives the library a fixed version number, read through one static method that always returns 9.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

public class Version {
    public static long getVersion() {
        return 9;
    }
}
