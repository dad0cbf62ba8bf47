/*
 * Holds one device element: an id, a name, a numeric type and a map of functions keyed by function
 * id. It also converts element lists to and from JSON payloads on topics that contain
 * "/get/elements/objects_list" or "/set/elements/objects_list". parseJsonPayload reads the "data"
 * object, and the topic decides two things. First, whether functions parse as FunctionStatus (get)
 * or FunctionResult (set). Second, whether data holds many elements keyed by id, or one element
 * body whose id is the last topic segment. toPayload goes the other way and writes only
 * FunctionStatus values. Parse errors are printed and swallowed, so objects may be only partly
 * filled.
 */
package eu.evmenia.visionlibrary.mqttlibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Element {
    /**
     * Each constant carries the integer code used in the JSON "type" field; UNKNOWN (-1) stands in
     * for any code not listed.
     */
    public enum TYPE {
        UNKNOWN (-1),
        ONOFF (0),
        DIMMER (1),
        RGB (2),
        SHUTTER_UPDOWN (3),
        SHUTTER_PERCENT (4),
        THERMOSTAT (5),
        MUSIC (6),
        CUSTOM_SLIDER (7),
        SCENARIO (8),
        VENETIAN_BLINDS (9),
        WEATHER (10),
        ROOM (11),
        PAGE (12),
        COMMAND_BUTTON (13),
        PRESENCE_SIMULATION (14),
        ASTROCLOCK (15),
        SCENARIO_KNX (16),
        THERMO_LOGIC (17),
        PLACEHOLDER (18),
        SCHEDULER (19),
        TUNABLE_WHITE (20),
        TRI_STATE (21);

        private int value;
        TYPE(int value) { this.value = value; }
        public int getValue() { return this.value; }
    }

    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_TYPE = "type";
    private static final String JSON_DATA = "data";
    private static final String JSON_FUNCTIONS = "functions";

    private String id = null;
    private String name = null;
    /**
     * Stays UNKNOWN when the JSON has no "type" key or an unlisted code.
     */
    private TYPE type = TYPE.UNKNOWN;
    /**
     * Maps function id to Function; stays null unless it is passed in or the JSON has a
     * "functions" key.
     */
    private HashMap<String, Function> functions = null;

    // from fields: id, name, type, functions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public Element(String id, String name, TYPE type, HashMap<String, Function> functions) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.functions = functions;
    }

    // from JSON: id, json, functionType
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public Element(String id, String jsonString, Function.FUNCTION_TYPE functionType) {
        this.id = id;
        // A null or empty string leaves every field except id at its default. Otherwise the body
        // looks like {"name":..,"type":2,"functions":{..}}.
        if (jsonString != null && jsonString.length() != 0) {
            try {
                JSONObject rootJsonObject = new JSONObject(jsonString);

                if (rootJsonObject.has(JSON_NAME))
                    this.name = rootJsonObject.getString(JSON_NAME);

                if (rootJsonObject.has(JSON_TYPE))
                    this.type = valueToType(rootJsonObject.getInt(JSON_TYPE));

                if (rootJsonObject.has(JSON_FUNCTIONS)) {
                    this.functions = new HashMap<String, Function>();
                    JSONObject functionsJsonObject = rootJsonObject.getJSONObject(JSON_FUNCTIONS);
                    Iterator<String> functionsIterator = functionsJsonObject.keys();

                    // For STATUS, each function value must be an object; for RESULT, each must be
                    // a string such as "OK". A null functionType leaves functions as an empty map.
                    if (functionType == Function.FUNCTION_TYPE.STATUS) {
                        while (functionsIterator.hasNext()) {
                            String functionId = functionsIterator.next();
                            JSONObject functionJsonObject = functionsJsonObject.getJSONObject(functionId);
                            this.functions.put(functionId,  new FunctionStatus(functionId, functionJsonObject.toString()));
                        }
                    } else if (functionType == Function.FUNCTION_TYPE.RESULT) {
                        while (functionsIterator.hasNext()) {
                            String functionId = functionsIterator.next();
                            String result = functionsJsonObject.getString(functionId);

                            this.functions.put(functionId,  new FunctionResult(functionId, result));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A linear scan over the constants: 20 gives TUNABLE_WHITE, and 99 gives UNKNOWN.
     */
    private TYPE valueToType (int value){
        TYPE type = TYPE.UNKNOWN;
        for (TYPE elementType : TYPE.values()) {
            if (elementType.getValue() == value) {
                type = elementType;
                break;
            }
        }
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public HashMap<String, Function> getFunctions() {
        return functions;
    }

    /**
     * Returns null when there is no function map or the id is absent from it.
     */
    public Function getFunctionById(String functionId) {
        if (functions != null)
            return functions.get(functionId);
        else
            return null;
    }

    public void setFunctions(HashMap<String, Function> functions) {
        this.functions = functions;
    }

    /**
     * Writes only id, name and the type code, skipping null fields, for example
     * {"id":"e1","name":"Lamp","type":1}; functions are not included.
     */
    public String toJsonString() {
        String jsonString = null;
        try {
            JSONObject rootJsonObject = new JSONObject();

            if (this.id != null)
                rootJsonObject.put(JSON_ID, this.id);

            if (this.name != null)
                rootJsonObject.put(JSON_NAME, this.name);

            if (this.type != null)
                rootJsonObject.put(JSON_TYPE, this.type.getValue());

            jsonString = rootJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    private static Function.FUNCTION_TYPE topicToFunctionType(String topic) {
        // The contains test already covers endsWith. "get" is checked before "set", and a topic
        // with neither gives null.
        if (topic.endsWith("/get/elements/objects_list") || topic.contains("/get/elements/objects_list"))
            return Function.FUNCTION_TYPE.STATUS;
        else if (topic.endsWith("/set/elements/objects_list") || topic.contains("/set/elements/objects_list"))
            return Function.FUNCTION_TYPE.RESULT;
        return null;
    }

    /**
     * Produces {"data":{"functions":{functionId:value}}}. It gives null when the element has no
     * FunctionStatus entries, so callers can tell there is nothing to send.
     */
    public static String toPayload(Element element) {
        String payload = null;
        try {
            JSONObject functionsObject = FunctionStatus.toFunctionsObject(element.getFunctions());
            if (functionsObject != null) {
                JSONObject payloadObject = new JSONObject();
                payloadObject.put(JSON_DATA, functionsObject);
                payload = payloadObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Produces {"data":{elementId:{"functions":{..}}}}. Elements without status functions are left
     * out, and the result is null when none qualify.
     */
    public static String toPayload(ArrayList<Element> elements) {
        String payload = null;
        try {
            JSONObject dataObject = new JSONObject();

            for (Element element : elements) {
                JSONObject functionsObject = FunctionStatus.toFunctionsObject(element.getFunctions());
                if (functionsObject != null)
                    dataObject.put(element.getId(), functionsObject);
            }

            if (dataObject.keys().hasNext()) {
                JSONObject payloadObject = new JSONObject();
                payloadObject.put(JSON_DATA, dataObject);
                payload = payloadObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * The result is never null. A failure is printed and leaves only the elements added before it,
     * possibly none.
     */
    public static ArrayList<Element> parseJsonPayload(String topic, String payload) {
        ArrayList<Element> elements = new ArrayList<Element>();
        try {
            JSONObject payloadObject = new JSONObject(payload);
            JSONObject dataObject = payloadObject.getJSONObject(JSON_DATA);
            Iterator<String> iterator = dataObject.keys();

            // A topic ending in the list path carries one entry per element id, for example data
            // {"e1":{..},"e2":{..}} gives two Elements.
            if (topic.endsWith("/get/elements/objects_list") || topic.endsWith("/set/elements/objects_list")) {
                while (iterator.hasNext()) {
                    // Recomputed on each pass; the topic does not change, so the value is the same
                    // every time.
                    Function.FUNCTION_TYPE functionType = Element.topicToFunctionType(topic);
                    String elementId = iterator.next();
                    Element element = new Element(elementId, dataObject.get(elementId).toString(), functionType);
                    elements.add(element);
                }
            } else if (topic.contains("/get/elements/objects_list") || topic.contains("/set/elements/objects_list")) {
                Function.FUNCTION_TYPE functionType = Element.topicToFunctionType(topic);
                String[] topicParts = topic.split ("/");
                String elementId = topicParts [topicParts.length - 1];

                Element element = new Element(elementId, dataObject.toString(), functionType);
                elements.add(element);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return elements;
    }
}
