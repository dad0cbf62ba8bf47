// Stand-in for the ksoap2 library's SoapEnvelope (no registry serves ksoap2): a SOAP 1.1 envelope
// whose text is the request document HttpTransportSE posts. Called members only.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	protected final int version;
	protected Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The request document: Envelope and Body around the body object's XML. */
	@Override
	public String toString() {
		// ksoap2's envelope doesn't override toString; its serializer writes the XML.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header />"
				+ "<v:Body>" + (bodyOut == null ? "" : bodyOut) + "</v:Body></v:Envelope>";
	}
}
