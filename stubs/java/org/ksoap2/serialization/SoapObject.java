// Stand-in for the ksoap2 library's SoapObject (no registry serves ksoap2): a SOAP method call with
// its properties; its text is the method element of the request Body. Called members only.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;
	private final String name;
	private final List<String[]> properties = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.add(new String[] { name, value == null ? "" : value.toString() });
		return this;
	}

	/** The method element, each property a child element with its value XML-escaped. */
	@Override
	public String toString() {
		// ksoap2's SoapObject.toString gives a name{property=value; } summary, not XML; here it is
		// the element that gets posted.
		StringBuilder xml = new StringBuilder("<n:").append(name)
				.append(" xmlns:n=\"").append(escape(namespace)).append("\">");
		for (String[] property : properties) {
			xml.append('<').append(property[0]).append('>').append(escape(property[1]))
					.append("</").append(property[0]).append('>');
		}
		return xml.append("</n:").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
