/*
 * Posts SOAP 1.2 XML to a recharge web service through the shared HttpClient and returns the
 * response body as a string; sendRecharge wraps a line number in a Recarga envelope.
 */
package app.recharge;

import android.text.TextUtils;

import org.apache.http.client.methods.HttpPost;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;

import app.util.ServiceHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import brisabex.darc.ATRecargaApp;

import org.apache.http.client.HttpClient;

import org.apache.http.util.EntityUtils;

public class SoapClient {
    public String endpoint;
    public int timeoutMillis = 30000;

    public SoapClient() {
        // Throws NullPointerException if the application instance is not yet available.
        Objects.requireNonNull(ATRecargaApp.getInstance());
        // The base address is empty, so the endpoint is a relative path.
        endpoint = "/RecargaWS/Post";
    }

    private String postXml(String body) throws IOException {
        HttpClient httpClient = ServiceHolder.getService();
        HttpPost request = new HttpPost(endpoint);
        AbstractHttpEntity requestBody = new StringEntity(body, StandardCharsets.UTF_8);
        // The body is encoded as UTF-8 and labelled text/xml.
        requestBody.setContentType("text/xml");
        request.setEntity(requestBody);
        // Any IOException from executing the request or reading the body propagates to the caller.
        return EntityUtils.toString(httpClient.execute(request).getEntity());
    }

    public String sendRecharge(String lineNo) throws IOException {
        // The number is HTML-escaped so characters such as < or & cannot break the XML;
        // String.valueOf turns a null argument into the text null.
        return postXml(
            "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:rec=\"http://topup.example/\">" +
            "<soap:Header/>" +
            "<soap:Body>" +
            "<rec:Recarga><rec:numero>" + TextUtils.htmlEncode(String.valueOf(lineNo)) + "</rec:numero></rec:Recarga>" +
            "</soap:Body>" +
            "</soap:Envelope>");
    }
}
