/*
 * Holds the outcome of one function after a set request: an id and OK or NOK. Text is matched
 * exactly against each constant's value; anything else, including null, becomes NOK.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

public class FunctionResult implements Function {
    public enum RESULT {
        OK ("OK"),
        NOK ("NOK");

        private String value;
        RESULT(String value) { this.value = value; }
        public String getValue() { return this.value; }
    }

    private String id = null;
    /**
     * Defaults to NOK, so the id-only constructor reports failure until setResult is called.
     */
    private RESULT result = RESULT.NOK;

    public FunctionResult(String id) {
        this.id = id;
    }

    public FunctionResult(String id, RESULT result) {
        this.id = id;
        this.result = result;
    }

    public FunctionResult(String id, String resultString) {
        this.id = id;
        this.result = valueToResult(resultString);
    }

    private RESULT valueToResult (String resultString){
        RESULT result = RESULT.NOK;
        if (resultString != null) {
            for (RESULT functionResult : RESULT.values()) {
                // contentEquals is case-sensitive, so "ok" maps to NOK.
                if (functionResult.getValue().contentEquals(resultString)) {
                    result = functionResult;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public FUNCTION_TYPE getFunctionType() {
        return FUNCTION_TYPE.RESULT;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public RESULT getResult() {
        return result;
    }

    public void setResult(RESULT result) {
        this.result = result;
    }
}
