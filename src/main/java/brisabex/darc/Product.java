/*
 * Fetches the sellable products of every platform on a background thread and stores the merged
 * list on the application singleton. For each platform, fetchProducts sends a GetSkuList call
 * carrying the singleton's username and password to the platform's product URL, turns the reply
 * into text and parses it. The XML must have a root element whose product children are read field
 * by field into Product objects. A platform that fails contributes nothing. The list is published,
 * and the shared count of pending catalog loads decremented, once all platforms have been tried.
 */
package brisabex.darc;

import android.util.Log;
import android.util.Xml;

import app.util.ServiceHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Product {
    private static final String namespace = null;
    public float amount;             // monto
    public String info;              // Información adicional
    public String name;              // name
    public int operatorId;          // ID de operador
    public String sku;               // SKU
    public int productType;
    public float cost;               // costo
    /**
     * Default pattern of ten digits; the constructor always overwrites it, and readProduct passes
     * the same pattern when a product has no regex element.
     */
    public String accountRegex = "^[0-9]{10}$";        // expresión regular


    /**
     * amount arrives as text and is parsed here. A null value, from a product with no monto
     * element, throws NullPointerException, and an empty one throws NumberFormatException; either
     * aborts the parse of the whole list.
     */
    public Product(String name, String sku, String amount, String info, int operatorId, String accountRegex, float cost, int productType) {
        this.name = name;
        this.sku = sku;
        this.amount = Float.parseFloat(amount);
        this.info = info;
        this.operatorId = operatorId;
        this.accountRegex = accountRegex;
        this.cost = cost;
        this.productType = productType;
    }

    /*
    Obtener lista de productos
    */
    private static List fetchProducts(ATRecargaApp.Platform platform) {
        // Any exception, including the failure of a single product, is logged and turned into
        // null, so that platform contributes no products at all.
        try {
            final ATRecargaApp app = ATRecargaApp.getInstance();

            final String url = app.getWsUrl(platform);

            SoapObject rpc = new SoapObject("http://tempuri.org/", "GetSkuList");

            // Add the requestData parameters
            rpc.addProperty("username", app.username);
            rpc.addProperty("password", app.password);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(rpc);

            ServiceHolder.reset();
            HttpTransportSE aht = new HttpTransportSE(url);
            final String soapAction = "http://tempuri.org/GetSkuList";
            aht.call(soapAction, envelope);

            // The reply object is turned into a string and parsed as product XML; readProductList
            // sets the shape it must have.
            return parseProducts(envelope.getResponse().toString());
        } catch (Exception e) {
            Log.d("Products", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /**
     * Load SKUs
     */
    public static void loadProducts() {

        // Returns at once; unlike Operator.loadOperators, the previous SKU list stays on the
        // singleton until this thread replaces it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    List products = new ArrayList();

                    for (ATRecargaApp.Platform platform : ATRecargaApp.Platform.values()) {
                        List items = fetchProducts(platform);
                        // Null marks a failed platform; skipping it keeps the products of the
                        // others.
                        if (items != null) {
                            products.addAll(items);
                        }
                    }

                    ATRecargaApp app = ATRecargaApp.getInstance();
                    // The list may be empty if every platform failed; it is still published and
                    // this load counted as done.
                    app.setSkus(products);
                    ATRecargaApp.pendingCatalogLoads--;
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * nextTag moves to the first start tag, which readProductList requires to be root; namespace
     * processing is off, so a prefixed root would not match. The stream is closed on every path.
     */
    private static List readProducts(InputStream stream) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();
            return readProductList(parser);
        } finally {
            stream.close();
        }
    }

    private static List parseProducts(String xml) throws IOException, XmlPullParserException {
        InputStream input = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        return readProducts(input);
    }

    private static float readCost(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "costo");
        float cost = Float.parseFloat(readText(parser));
        parser.require(XmlPullParser.END_TAG, namespace, "costo");
        return cost;
    }

    private static String readInfo(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "info");
        String info = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "info");
        return info;
    }

    private static String readAmount(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "monto");
        String amount = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "monto");
        return amount;
    }

    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "name");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "name");
        return name;
    }

    /**
     * Unlike stype and costo, a bad or empty opid is tolerated and read as 0 instead of failing
     * the whole list.
     */
    private static int readOperatorId(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "opid");
        int operatorId = 0;
        try {
            operatorId = Integer.parseInt(readText(parser));
        } catch (NumberFormatException ignored) {
        }
        parser.require(XmlPullParser.END_TAG, namespace, "opid");
        return operatorId;
    }

    /**
     * Each field starts at a default and is overwritten by the matching child element; a repeated
     * element keeps its last value, and unknown ones are skipped. For a product holding only name
     * A and monto 20, the result has amount 20.0, cost 0, operatorId 0, productType 0, null sku
     * and info, and the ten-digit pattern.
     */
    private static Product readProduct(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "product");
        String name = null;
        String sku = null;
        String amountStr = null;
        String info = null;
        int operatorId = 0;
        String regex = "^[0-9]{10}$";
        float cost = 0F;
        int productType = 0;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("name")) {
                name = readName(parser);
            } else if (tagName.equals("sku")) {
                sku = readSku(parser);
            } else if (tagName.equals("monto")) {
                amountStr = readAmount(parser);
            } else if (tagName.equals("info")) {
                info = readInfo(parser);
            } else if (tagName.equals("costo")) {
                cost = readCost(parser);
            } else if (tagName.equals("regex")) {
                regex = readRegex(parser);
            } else if (tagName.equals("stype")) {
                productType = readProductType(parser);
            } else if (tagName.equals("opid")) {
                operatorId = readOperatorId(parser);
            } else {
                skipElement(parser);
            }
        }
        return new Product(name, sku, amountStr, info, operatorId, regex, cost, productType);
    }

    private static String readRegex(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "regex");
        String regex = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "regex");
        return regex;
    }

    /**
     * The loop ends at root's own end tag because each product and each skipped element is
     * consumed through its closing tag.
     */
    private static List readProductList(XmlPullParser parser) throws IOException, XmlPullParserException {
        List products = new ArrayList();
        parser.require(XmlPullParser.START_TAG, namespace, "root");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("product")) {
                Product product = readProduct(parser);
                if (product != null) {
                    products.add(product);
                }
            } else {
                skipElement(parser);
            }
        }
        return products;
    }

    /**
     * An empty or non-numeric stype throws NumberFormatException and aborts the list, as an empty
     * costo does in readCost.
     */
    private static int readProductType(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "stype");
        int productType = Integer.parseInt(readText(parser));
        parser.require(XmlPullParser.END_TAG, namespace, "stype");
        return productType;
    }

    private static String readSku(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "sku");
        String sku = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "sku");
        return sku;
    }

    /**
     * An empty element yields an empty string, which every numeric reader except readOperatorId
     * then fails to parse.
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
        // For a containing an empty b, depth runs 1, 2, 1, 0 and the parser stops on a's end tag.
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
