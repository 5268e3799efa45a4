/* Stand-in for ksoap2, which no registry here serves: a small SOAP 1.1 client, only the members that the app calls. */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public String env = "http://schemas.xmlsoap.org/soap/envelope/";
    public String encodingStyle;
    public Object bodyOut;
    public Object bodyIn;

    /**
     * The version is ignored here. ksoap2 picks the envelope namespace from it.
     */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
