package standins;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Stand-in for a KIQ controller (a server that commands other machines): an MQTT client on the
 * broker that holds elements (id, name, type, functions with accepted spec and value) given at its
 * start and answers the requests a client publishes under local/api/v1/USERNAME/CLIENT_ID/request
 * on the matching topics under local/api/v1/USERNAME/CLIENT_ID/status:
 * - get/elements/objects_list/ID: {"data":{"name":..,"type":..,"functions":{F:{"accepted":..,"value":..}}}}
 * - get/elements/objects_list with {"filters":{"functions":[..]}} (or none):
 *   {"data":{ID:{..element..}}}, keeping only the listed functions and the elements that have one
 * - set/elements/objects_list/ID with {"data":{"functions":{F:value}}}: applies each value and
 *   answers {"data":{"functions":{F:"OK"}}} ("ERROR" for a function the element lacks).
 * It keeps each set it got (element, function, value, time) and reports them.
 */
public class KiqController {
	private static final String TOPIC_BASE = "local/api/v1/";
	private static final String OBJECTS_LIST = "elements/objects_list";

	/** One element of the installation. */
	public static final class Element {
		final String id;
		final String name;
		final int type;
		/** function id to {accepted, value} */
		final Map<String, String[]> functions = new LinkedHashMap<>();

		public Element(String id, String name, int type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}

		public Element function(String functionId, String accepted, String value) {
			functions.put(functionId, new String[] { accepted, value });
			return this;
		}
	}

	/** One set request as it came in. */
	public static final class Set {
		public final String element;
		public final String function;
		public final String value;
		public final long time;

		Set(String element, String function, String value) {
			this.element = element;
			this.function = function;
			this.value = value;
			this.time = System.currentTimeMillis();
		}

		@Override
		public String toString() {
			return element + "." + function + "=" + value;
		}
	}

	private final int brokerPort;
	private final String username;
	private final String password;
	private final Map<String, Element> elements = new LinkedHashMap<>();
	private final List<Set> sets = new ArrayList<>();
	private Mqtt5AsyncClient client;

	/** username and password are the pairing's: the topics are under that username. */
	public KiqController(int brokerPort, String username, String password, Element... elements) {
		this.brokerPort = brokerPort;
		this.username = username;
		this.password = password;
		for (Element element : elements)
			this.elements.put(element.id, element);
	}

	/** Connects to the broker on 127.0.0.1 and listens for requests. */
	public KiqController start() throws Exception {
		client = Mqtt5Client.builder().identifier("kiq-controller-" + UUID.randomUUID())
				.serverHost("127.0.0.1").serverPort(brokerPort).buildAsync();
		client.connectWith().simpleAuth().username(username).password(password.getBytes(StandardCharsets.UTF_8))
				.applySimpleAuth().send().get(10, TimeUnit.SECONDS);
		client.subscribeWith().topicFilter(TOPIC_BASE + username + "/+/request/#").qos(MqttQos.AT_LEAST_ONCE)
				.callback(this::request).send().get(10, TimeUnit.SECONDS);
		return this;
	}

	public void stop() throws Exception {
		if (client != null) {
			client.disconnect().get(10, TimeUnit.SECONDS);
			client = null;
		}
	}

	/** The current value of one function of one element, null if there is none. */
	public synchronized String value(String elementId, String functionId) {
		Element element = elements.get(elementId);
		String[] function = element == null ? null : element.functions.get(functionId);
		return function == null ? null : function[1];
	}

	public synchronized List<Set> sets() {
		return new ArrayList<>(sets);
	}

	private void request(Mqtt5Publish publish) {
		// local/api/v1/USERNAME/CLIENT_ID/request/(get|set)/elements/objects_list[/ID]
		String[] levels = publish.getTopic().toString().split("/");
		if (levels.length < 9 || levels.length > 10)
			return;
		String operation = levels[6];
		if (!OBJECTS_LIST.equals(levels[7] + "/" + levels[8]))
			return;
		String id = levels.length == 10 ? levels[9] : null;
		String status = TOPIC_BASE + username + "/" + levels[4] + "/status/" + operation + "/" + OBJECTS_LIST
				+ (id == null ? "" : "/" + id);
		Object payload = JSONValue.parse(new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8));
		JSONObject request = payload instanceof JSONObject ? (JSONObject) payload : new JSONObject();
		JSONObject answer;
		if ("get".equals(operation))
			answer = id == null ? getAll(request) : getOne(id);
		else if ("set".equals(operation) && id != null)
			answer = set(id, request);
		else
			return;
		if (answer != null) {
			client.publishWith().topic(status).qos(MqttQos.AT_LEAST_ONCE)
					.payload(answer.toJSONString().getBytes(StandardCharsets.UTF_8)).send();
		}
	}

	private synchronized JSONObject getOne(String id) {
		Element element = elements.get(id);
		return element == null ? null : data(toJson(element, null));
	}

	private synchronized JSONObject getAll(JSONObject request) {
		Collection<?> filter = null;
		if (request.get("filters") instanceof JSONObject && ((JSONObject) request.get("filters")).get("functions") instanceof JSONArray)
			filter = (JSONArray) ((JSONObject) request.get("filters")).get("functions");
		JSONObject all = new JSONObject();
		for (Element element : elements.values()) {
			JSONObject json = toJson(element, filter);
			if (!((JSONObject) json.get("functions")).isEmpty())
				all.put(element.id, json);
		}
		return data(all);
	}

	private synchronized JSONObject set(String id, JSONObject request) {
		Element element = elements.get(id);
		JSONObject results = new JSONObject();
		Object data = request.get("data");
		Object functions = data instanceof JSONObject ? ((JSONObject) data).get("functions") : null;
		if (!(functions instanceof JSONObject))
			return null;
		for (Map.Entry<String, Object> function : ((JSONObject) functions).entrySet()) {
			String value = String.valueOf(function.getValue());
			String[] current = element == null ? null : element.functions.get(function.getKey());
			sets.add(new Set(id, function.getKey(), value));
			if (current != null)
				current[1] = value;
			results.put(function.getKey(), current != null ? "OK" : "ERROR");
		}
		JSONObject answer = new JSONObject();
		answer.put("functions", results);
		return data(answer);
	}

	private static JSONObject toJson(Element element, Collection<?> filter) {
		JSONObject functions = new JSONObject();
		for (Map.Entry<String, String[]> function : element.functions.entrySet()) {
			if (filter != null && !filter.contains(function.getKey()))
				continue;
			JSONObject status = new JSONObject();
			status.put("accepted", function.getValue()[0]);
			status.put("value", function.getValue()[1]);
			functions.put(function.getKey(), status);
		}
		JSONObject json = new JSONObject();
		json.put("name", element.name);
		json.put("type", element.type);
		json.put("functions", functions);
		return json;
	}

	private static JSONObject data(Object data) {
		JSONObject answer = new JSONObject();
		answer.put("data", data);
		return answer;
	}
}
