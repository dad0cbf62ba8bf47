/*
 * Holds the current state of one function: an id, an accepted string and a value string. The
 * accepted string is split on "@", and the part after the separator becomes acceptedRange.
 * Instances are built from JSON such as {"accepted":..,"value":..} or from the fields directly.
 * toJsonString writes one instance; toFunctionsObject writes a whole map as id to value only, so
 * accepted never reaches a payload built that way.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionStatus implements Function {
    public static final String ACCEPTED_SEPARATOR = "@";
    private static final String JSON_ID = "id";
    private static final String JSON_ACCEPTED = "accepted";
    private static final String JSON_VALUE = "value";
    private static final String JSON_FUNCTIONS = "functions";

    public enum DATATYPE {
        INTEGER,
        DECIMAL,
        STRING
    }

    private String id = null;
    /**
     * Expected form is "<datatype>@<range>", the same form setAccepted(DATATYPE, String) builds.
     */
    private String accepted = null;
    private String value = null;

    /**
     * Set only by setAccepted(DATATYPE, String); parsing an accepted string leaves it unchanged.
     */
    private DATATYPE acceptedDatatype = null;
    private String acceptedRange = null;

    public FunctionStatus(String id, String jsonString) {
        this.id = id;
        if (jsonString != null && jsonString.length() != 0) {
            try {
                JSONObject rootObject = new JSONObject (jsonString);

                // getString gives non-string JSON values, such as numbers, as their text.
                if (rootObject.has(JSON_ACCEPTED)) {
                    this.accepted = rootObject.getString(JSON_ACCEPTED);
                    parseAccepted();
                }

                if (rootObject.has(JSON_VALUE))
                    this.value = rootObject.getString(JSON_VALUE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public FunctionStatus(String id, String accepted, String value) {
        this.id = id;
        this.accepted = accepted;
        this.value = value;
        parseAccepted();
    }

    /**
     * split takes a regex, and "@" matches itself. "INTEGER@0-100" gives range "0-100". "INTEGER",
     * "INTEGER@" (the trailing empty part is dropped) and "a@b@c" all leave the previous range
     * untouched instead of clearing it.
     */
    private void parseAccepted() {
        if (accepted != null) {
            String[] acceptedParts = this.accepted.split(ACCEPTED_SEPARATOR);
            if (acceptedParts.length == 2) {
                this.acceptedRange = acceptedParts[1];
            }
        }
    }

    @Override
    public FUNCTION_TYPE getFunctionType() {
        return FUNCTION_TYPE.STATUS;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccepted() {
        return accepted;
    }

    public void setAccepted(String accepted) {
        this.accepted = accepted;
        parseAccepted();
    }

    public void setAccepted(DATATYPE dataType, String acceptedRange) {
        this.accepted = dataType + ACCEPTED_SEPARATOR + acceptedRange;
        this.acceptedDatatype = dataType;
        this.acceptedRange = acceptedRange;
    }

    public DATATYPE getAcceptedDatatype() {
        return acceptedDatatype;
    }

    public String getAcceptedRange() {
        return acceptedRange;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Null fields are left out of the object; a JSON failure returns null.
     */
    public String toJsonString() {
        String jsonString = null;
        try {
            JSONObject jsonObject = new JSONObject();

            if (this.id != null)
                jsonObject.put(JSON_ID, this.id);

            if (this.accepted != null)
                jsonObject.put(JSON_ACCEPTED, this.accepted);

            if (this.value != null)
                jsonObject.put(JSON_VALUE, this.value);

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Only FunctionStatus entries are written, as {"functions":{id:value}}; FunctionResult entries
     * are skipped.
     */
    public static JSONObject toFunctionsObject(HashMap<String, Function> functions) {
        JSONObject functionsObject = null;
        try {
            if (functions != null && !functions.isEmpty()) {
                JSONObject functionStatusObject = new JSONObject();
                for (Function function : functions.values()) {
                    if (function instanceof FunctionStatus) {
                        FunctionStatus functionStatus = (FunctionStatus) function;
                        functionStatusObject.put(functionStatus.getId(), functionStatus.getValue());
                    }
                }
                // The wrapper is built only when at least one key was written, so a null map, an
                // empty map or a results-only map all return null.
                if (functionStatusObject.keys().hasNext()) {
                    functionsObject = new JSONObject();
                    functionsObject.put(JSON_FUNCTIONS, functionStatusObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return functionsObject;
    }
}
