/*
 * Stand-in for ksoap2 (not served by the registry): a SOAP fault read from a reply body.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultString;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultString = faultstring;
    }
}
