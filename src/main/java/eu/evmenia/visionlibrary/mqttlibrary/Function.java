/*
 * Marks each function entry of an Element as either a status reading or a result.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

public interface Function {
    public enum FUNCTION_TYPE {
        STATUS,
        RESULT
    }
    public FUNCTION_TYPE getFunctionType();
}
