// Stand-in for the ksoap2 library's SoapSerializationEnvelope (no registry serves ksoap2): carries
// the SoapObject to send. Called members only.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
