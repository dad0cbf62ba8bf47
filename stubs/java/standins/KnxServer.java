package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import net.minidev.json.JSONObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for a KNX server (a server that commands other machines): an HTTP server on 127.0.0.1
 * that serves
 * - the engagement rules (GET /www/modules/system/dpadaction.php?op=engagementRules): an XML
 *   document whose oSWProducts element holds JSON {product: {"version_label": version}} for the
 *   products given at its start,
 * - the JSON API (GET /ikon/modules/system/soapwrapper.php?format=json&username=..&password=..
 *   &function=runonelement&action=SETVALUE&id=..&payload=..), with the username and password given
 *   at its start,
 * - the legacy SOAP 1.1 call service-runonelement (POST /cgi-bin/dpadws, SOAPAction
 *   urn:xmethods-dpadws).
 * It keeps each command it got (element, value, time, which API) and reports them.
 */
public class KnxServer {
	public static final String API_JSON = "json";
	public static final String API_SOAP = "soap";

	private static final String SOAP_NAMESPACE = "urn:xmethods-dpadws";

	/** One SETVALUE command: element id, value, the time it came in and the API it came over. */
	public static final class Command {
		public final String element;
		public final String value;
		public final long time;
		public final String api;

		Command(String element, String value, String api) {
			this.element = element;
			this.value = value;
			this.time = System.currentTimeMillis();
			this.api = api;
		}

		@Override
		public String toString() {
			return api + ":" + element + "=" + value;
		}
	}

	private final String username;
	private final String password;
	private final Map<String, String> products;
	private final List<Command> commands = new ArrayList<>();
	private int rulesRequests;
	private HttpServer server;

	/** products: product name (e.g. "AKNXserver", "iKon", "DPlus") to its version label (e.g. "2.8.1"). */
	public KnxServer(String username, String password, Map<String, String> products) {
		this.username = username;
		this.password = password;
		this.products = new LinkedHashMap<>(products);
	}

	/** Listens on a free loopback port. */
	public KnxServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/www/modules/system/dpadaction.php", this::engagementRules);
		server.createContext("/ikon/modules/system/soapwrapper.php", this::jsonApi);
		server.createContext("/cgi-bin/dpadws", this::soap);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The address the app's KNX IP setting takes. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized List<Command> commands() {
		return new ArrayList<>(commands);
	}

	public synchronized int rulesRequests() {
		return rulesRequests;
	}

	private void engagementRules(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		if (!"GET".equals(exchange.getRequestMethod()) || !"engagementRules".equals(query.get("op"))) {
			answer(exchange, 404, "text/plain", "not found");
			return;
		}
		synchronized (this) {
			rulesRequests++;
		}
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> product : products.entrySet()) {
			JSONObject version = new JSONObject();
			version.put("version_label", product.getValue());
			json.put(product.getKey(), version);
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<engagementRules><oSWProducts>"
				+ escape(json.toJSONString()) + "</oSWProducts></engagementRules>";
		answer(exchange, 200, "text/xml; charset=utf-8", xml);
	}

	private void jsonApi(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		if (!"json".equals(query.get("format")) || !"runonelement".equals(query.get("function"))
				|| !"SETVALUE".equals(query.get("action")) || query.get("id") == null || query.get("payload") == null) {
			answer(exchange, 400, "application/json", "{\"result\":\"ERROR\",\"message\":\"bad request\"}");
			return;
		}
		if (!username.equals(query.get("username")) || !password.equals(query.get("password"))) {
			answer(exchange, 401, "application/json", "{\"result\":\"ERROR\",\"message\":\"authentication failed\"}");
			return;
		}
		record(query.get("id"), query.get("payload"), API_JSON);
		answer(exchange, 200, "application/json", "{\"result\":\"OK\"}");
	}

	private void soap(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String action = exchange.getRequestHeaders().getFirst("SOAPAction");
		String element = null;
		String operation = null;
		String payload = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			NodeList calls = document.getElementsByTagNameNS(SOAP_NAMESPACE, "service-runonelement");
			if (calls.getLength() == 1) {
				Element call = (Element) calls.item(0);
				element = child(call, "idobject");
				operation = child(call, "operation");
				payload = child(call, "payload");
			}
		} catch (Exception e) {
			// answered as a fault below
		}
		if (!"POST".equals(exchange.getRequestMethod()) || action == null || !action.contains(SOAP_NAMESPACE)
				|| element == null || !"SETVALUE".equals(operation) || payload == null) {
			answer(exchange, 500, "text/xml; charset=utf-8", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode>"
					+ "<faultstring>bad service-runonelement call</faultstring></SOAP-ENV:Fault>"));
			return;
		}
		record(element, payload, API_SOAP);
		answer(exchange, 200, "text/xml; charset=utf-8", envelope("<ns:service-runonelementResponse xmlns:ns=\""
				+ SOAP_NAMESPACE + "\"><result>OK</result></ns:service-runonelementResponse>"));
	}

	private synchronized void record(String element, String value, String api) {
		commands.add(new Command(element, value, api));
	}

	private static String child(Element parent, String name) {
		NodeList children = parent.getElementsByTagName(name);
		return children.getLength() == 0 ? null : children.item(0).getTextContent();
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope "
				+ "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>" + body
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
