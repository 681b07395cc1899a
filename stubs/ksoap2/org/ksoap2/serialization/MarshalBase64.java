/*
 * Stand-in for ksoap2 (not served by the registry): lets byte arrays travel as base64 text.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {
    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
