/*
 * Loads the list of carriers from every platform's SOAP service on a background thread and stores
 * it on the application singleton, where findById searches it. loadOperators caches the singleton
 * in a static field. The loader's constructor then clears the selected phone and the carrier list
 * on the calling thread before the thread starts. The thread posts one GetOperators envelope per
 * platform and reads each reply with a pull parser, which records a bolsa value as a side effect
 * and builds an Operator from each Operator element. Finally it publishes the merged list and
 * decrements the shared count of pending catalog loads.
 */
package brisabex.darc;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

import android.util.Log;
import android.util.Xml;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;

import app.util.ServiceHolder;
import app.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Operator {

    /**
     * A null namespace makes every require call below check only the event type and tag name.
     */
    private static final String namespace = null;
    /**
     * Set by loadOperators and read while parsing; parsing before loadOperators has run throws on
     * the bolsa branch.
     */
    private static ATRecargaApp app;
    public int id;
    public String name;
    public String accountName;
    public String accountRegex;
    public String amount;

    /**
     * Linear search of the singleton's carrier list by id. Returns null when no carrier matches,
     * and also while the list is null, as during loading, because the resulting exception is
     * swallowed.
     */
    public static Operator findById(int operatorId) {
        try {
            ATRecargaApp app = ATRecargaApp.getInstance();
            for (Operator operator : (List<Operator>) app.getCarriers()) {
                if (operator.id == operatorId) {
                    return operator;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static void loadOperators() {
        app = ATRecargaApp.getInstance();
        try {
            // Returns at once; the list appears on the singleton only when the thread finishes,
            // and it is null until then because the loader's constructor runs here on the calling
            // thread.
            new Thread(new OperatorLoader()).start();
        } catch (Exception ignored) {
        }
    }

    private static class OperatorLoader implements Runnable {

        public OperatorLoader() {
            ATRecargaApp app = ATRecargaApp.getInstance();
            app.selectedPhone = "";
            app.setCarriers(null);
        }

        /**
         * Returns null, not an empty list, on any failure: the two logged exception types, a parse
         * error, or anything thrown while building the request.
         */
        private List fetchOperators(ATRecargaApp.Platform platform) {
            try {
                ATRecargaApp app = ATRecargaApp.getInstance();
                String serviceUrl = app.getWsUrl(platform);
                HttpClient client = ServiceHolder.getService();
                HttpPost request = new HttpPost(serviceUrl);
                try {
                    AbstractHttpEntity requestBody = new StringEntity(
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                                    + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                                    + "<soap12:Body>"
                                    + "<GetOperators xmlns=\"http://recharge.example/\">"
                                    + "<req>"
                                    + "<AuthenticationId>" + Utils.escapeXml(app.username) + "</AuthenticationId>"
                                    + "<AuthenticationPassword>" + Utils.escapeXml(app.password) + "</AuthenticationPassword>"
                                    + "</req>"
                                    + "</GetOperators>"
                                    + "</soap12:Body>"
                                    + "</soap12:Envelope>",
                            StandardCharsets.UTF_8);
                    requestBody.setContentType("application/soap+xml");
                    request.setEntity(requestBody);
                    return parseOperators(EntityUtils.toString(client.execute(request).getEntity()));
                } catch (ClientProtocolException e) {
                    Log.d("ATRecargas", "ATRecargas.Operator() " + e.getMessage());
                    return null;
                } catch (IOException e) {
                    Log.d("ATRecargas", "ATRecargas.Operator() " + e.getMessage());
                    return null;
                }
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        public void run() {
            try {
                List operators = new ArrayList();
                // A failed platform yields null, which makes addAll throw; that throw is caught
                // here, so the platform adds nothing and the loop moves on to the next one.
                for (ATRecargaApp.Platform platform : ATRecargaApp.Platform.values()) {
                    try {
                        operators.addAll(fetchOperators(platform));
                    } catch (Exception ignored) {
                    }
                }
                // Publishes the list even if every platform failed, in which case it is empty
                // rather than null, then counts this load as done.
                ATRecargaApp.getInstance().setCarriers(operators);
                ATRecargaApp.pendingCatalogLoads--;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * With namespace processing off, tags are matched by their full names. The loop examines start
     * tags at any depth, so it walks through the SOAP wrapper elements without naming them. It
     * returns as soon as operators is reached; a bolsa element seen before that replaces the
     * selected phone. A reply without operators, such as a fault, gives an empty list.
     */
    private static List parseOperatorsStream(InputStream stream) throws IOException, XmlPullParserException {
        List operators = new ArrayList();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(stream, null);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.next() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("bolsa")) {
                        app.selectedPhone = readNamedText(parser, "bolsa");
                    } else if (name.equals("operators")) {
                        return readOperators(parser);
                    }
                }
            }
            return operators;
        } finally {
            stream.close();
        }
    }

    protected static List parseOperators(String xml) throws IOException, XmlPullParserException {
        InputStream input = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        return parseOperatorsStream(input);
    }

    private static String readNamedText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tagName);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tagName);
        return text;
    }

    /**
     * Stops at the closing operators tag: each child is consumed through its own end tag by
     * readOperator or skipElement, so the next END_TAG seen at this level belongs to the parent.
     */
    private static List readOperators(XmlPullParser parser) throws IOException, XmlPullParserException {
        List operators = new ArrayList();
        parser.require(XmlPullParser.START_TAG, namespace, "operators");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("Operator")) {
                operators.add(readOperator(parser));
            } else {
                skipElement(parser);
            }
        }
        return operators;
    }

    /**
     * Fields missing from the element keep their defaults, id 0 and null strings. An empty or
     * non-numeric operator_id makes parseInt throw, which ends the whole parse and makes
     * fetchOperators drop that platform's list.
     */
    private static Operator readOperator(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Operator");
        Operator operator = new Operator();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("operator_id")) {
                operator.id = Integer.parseInt(readNamedText(parser, "operator_id"));
            } else if (name.equals("name")) {
                operator.name = readNamedText(parser, "name");
            } else if (name.equals("accountName")) {
                operator.accountName = readNamedText(parser, "accountName");
            } else if (name.equals("accountRegex")) {
                operator.accountRegex = readNamedText(parser, "accountRegex");
            } else if (name.equals("amount")) {
                operator.amount = readNamedText(parser, "amount");
            } else {
                skipElement(parser);
            }
        }
        return operator;
    }

    /**
     * On return the parser sits on the end tag. For a name element holding abc, the TEXT event
     * gives abc and nextTag moves to the closing tag. For an empty element, next already returns
     * END_TAG and the result is an empty string, so the caller's end-tag check passes either way.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        return text;
    }

    // Skips the current element together with all of its nested elements.
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts open elements: for x containing an empty y, depth goes 1, then 2 on y, 1 on y's
        // end and 0 on x's end, leaving the parser on x's end tag as the callers' loops expect.
        int depth = 1;
        while (depth != 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
