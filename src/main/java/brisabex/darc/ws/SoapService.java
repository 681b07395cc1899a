/*
 * Talks to a SOAP 1.2 web service by building envelopes as strings, posting them through postSoap
 * and pulling the JSON text out of the named result element. Caller-supplied strings pass through
 * escapeXml before being placed in the envelope. getCarriersPacks falls back to a built-in JSON
 * document when the call or extraction fails, while getFormasPago and getMisRFCs swallow errors
 * and return whatever list they had built. refreshCarriersPacksInBackground runs getCarriersPacks
 * on a new thread and stores the result in the application singleton's carriersPacks field.
 */
package brisabex.darc.ws;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

import org.apache.http.client.methods.HttpPost;

import app.util.ServiceHolder;
import app.util.Utils;

import org.apache.http.entity.StringEntity;

import org.apache.http.client.HttpClient;

import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import brisabex.darc.ATRecargaApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoapService {
    /**
     * Read once per instance at construction, so a later change to the platform URL only affects
     * new instances.
     */
    public String endpointUrl =  ATRecargaApp.getInstance().getWsUrl(ATRecargaApp.Platform.default_platform);
    public int timeoutMs = 60000;

    /**
     * Posts the envelope to endpointUrl and returns the raw response text; the Content-Type
     * carries an action parameter unless soapAction is null.
     */
    private String postSoap(String xml, String soapAction) throws IOException {
        ATRecargaApp.getInstance();
        HttpClient client = ServiceHolder.getClient();
        HttpPost request = new HttpPost(this.endpointUrl);
        // Only null selects the form without action; an empty string still produces action="" in
        // the header.
        if(soapAction != null)
            request.setHeader("Content-Type","application/soap+xml; charset=utf-8;action=\"" + soapAction + "\"");
        else
            request.setHeader("Content-Type","application/soap+xml; charset=utf-8");
        request.setEntity(new StringEntity(xml, StandardCharsets.UTF_8));
        // The HTTP status is not inspected, so a fault or error page is returned as text and left
        // to the caller's tag extraction.
        return EntityUtils.toString(client.execute(request).getEntity());
    }

    // Escapes XML special characters so values cannot alter the SOAP envelope
    private static String escapeXml(String value) {
        // A null value stays null, and string concatenation in the envelope builders then writes
        // the text null into the element.
        if (value == null)
            return null;
        // Ampersand must be replaced first; otherwise the entities produced by later replacements
        // would be escaped again, e.g. < would end as &amp;lt;.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Returns at once; the new thread fills app.carriersPacks with the parsed response, or sets it to
     * null on failure.
     */
    public static void refreshCarriersPacksInBackground() {
        Thread runner = new Thread(new Runnable() {
            public void run() {
                ATRecargaApp app = ATRecargaApp.getInstance();
                try {
                    SoapService ls = new SoapService();
                    // getCarriersPacks already replaces request and extraction failures with the
                    // default JSON, so the catch below is reached by errors outside that, such as
                    // Gson parsing failures.
                    app.carriersPacks = ls.getCarriersPacks(app.username, app.password, app.appId);
                    // Decremented only after a successful assignment, not when the catch runs.
                    ATRecargaApp.pendingCatalogLoads--;
                } catch (Exception e) {
                    app.carriersPacks = null;
                }
            }
        });
        runner.start();
    }

    /**
     * Sends GetCarriersPacks with the credentials and licence, extracts the GetCarriersPacksResult
     * text, and parses it into CarriersPacksResponse; any failure along the way swaps in
     * defaultCarriersPacksJson.
     */
    public CarriersPacksResponse getCarriersPacks(String username, String password, String licence) {
        String json = null;
        try {
            String soap = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"" +
                    " xmlns:lom=\"http://ws.example/\">" +
                    "<soap:Header/>" +
                    "<soap:Body>" +
                    "<lom:GetCarriersPacks>" +
                    "<lom:username>" + escapeXml(username) + "</lom:username>" +
                    "<lom:password>" + escapeXml(password) + "</lom:password>" +
                    "<lom:licence>" + escapeXml(licence) + "</lom:licence>" +
                    "</lom:GetCarriersPacks>" +
                    "</soap:Body>" +
                    "</soap:Envelope>";
            String respBody = postSoap(soap, "http://ws.example/GetCarriersPacks");
            json = Utils.extractTagValue(respBody, "GetCarriersPacksResult");
            // An empty or missing result element is turned into an exception so it takes the same
            // fallback path as a network error.
            if(json == null || json.length() == 0)
                throw new Exception("");
        } catch (IOException e) {
            // Both catch branches do the same thing; the fallback guarantees Gson always receives
            // non-empty JSON.
            json = defaultCarriersPacksJson();
        } catch (Exception e) {
            json = defaultCarriersPacksJson();
        }
        Gson gson = new Gson();
        return gson.fromJson(json, CarriersPacksResponse.class);
    }

    /**
     * Returns a raw List of FormaPago built from the formasPago array of the result JSON; on
     * failure it returns what was added so far, e.g. if the third entry lacks nombre, the list
     * holds the first two.
     */
    public List getFormasPago(String username, String password, String licence, int k_bank_accounts) {
        List formasPago = new ArrayList();
        try {
            String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                    "<soap12:Body>" +
                    "<GetFormasPago xmlns=\"http://ws.example/\">" +
                    "<username>" + escapeXml(username) + "</username>" +
                    "<password>" + escapeXml(password) + "</password>" +
                    "<licence>" + escapeXml(licence) + "</licence>" +
                    "<fk_bank_accounts>" + k_bank_accounts + "</fk_bank_accounts>" +
                    "</GetFormasPago>" +
                    "</soap12:Body>" +
                    "</soap12:Envelope>";
            // Passing an empty string, not null, makes postSoap send action="" in the
            // Content-Type.
            String respBody = postSoap(soap, "");
            String jsonResult = Utils.extractTagValue(respBody, "GetFormasPagoResult");
            JSONObject jo = new JSONObject(jsonResult);
            // getInt and getString throw when rc or msg are missing, which empties the result even
            // if formasPago is present.
            int rc = jo.getInt("rc");
            String msg = jo.getString("msg");
            JSONArray arr = jo.getJSONArray("formasPago");
            for (int i = 0; i < arr.length(); i++) {
                FormaPago fp = new FormaPago();
                JSONObject obj = arr.getJSONObject(i);
                fp.id = obj.getInt("id");
                // The JSON key nombre is stored in the name field.
                fp.name = obj.getString("nombre");
                formasPago.add(fp);
            }
        } catch (Exception e) {
        }
        return formasPago;
    }

    /**
     * Expects GetMisRFCsResult to hold a JSON array of objects with razonSocial and rfc; returns
     * an empty list on any error, or the entries read before the first failing one.
     */
    public List getMisRFCs(String username, String password, String licence) {
        List rfcs = new ArrayList<MisRfc>();
        try {
            String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                    "<soap12:Body>\n" +
                    "<GetMisRFCs xmlns=\"http://ws.example/\">\n" +
                    "<username>" + escapeXml(username) + "</username>\n" +
                    "<password>" + escapeXml(password) + "</password>\n" +
                    "<licence>" + escapeXml(licence) + "</licence>\n" +
                    "</GetMisRFCs>\n" +
                    "</soap12:Body>\n" +
                    "</soap12:Envelope>";
            String respBody = postSoap(soap, "http://ws.example/GetMisRFCs");
            String jsonResult = Utils.extractTagValue(respBody, "GetMisRFCsResult");
            // A null or non-array result makes this constructor throw, which the empty catch turns
            // into an empty list.
            JSONArray arr = new JSONArray(jsonResult);
            for (int i = 0; i < arr.length(); i++) {
                MisRfc reg = new MisRfc();
                JSONObject obj = arr.getJSONObject(i);
                reg.razonSocial = obj.getString("razonSocial");
                reg.rfc = obj.getString("rfc");
                rfcs.add(reg);
            }
        } catch (Exception e) {
        }
        return rfcs;
    }

    /**
     * Builds the fixed fallback document: rc 0, msg ok, and five carrier entries with cid 1, 2, 4,
     * 1002 and 920, each listing pack names with their SKU codes.
     */
    public String defaultCarriersPacksJson() {
        String json = "{";
        json = json.concat("\"rc\":0,");
        json = json.concat("\"msg\":\"ok\",");
        json = json.concat("\"carriersPacks\":[");
        json = json.concat("{");
        json = json.concat("\"cid\":1,");
        json = json.concat("\"packs\":[");
        json = json.concat("{\"pack\":\"Telcel sin limite\",\"skus\":[\"PA\",\"SL\"]},");
        json = json.concat("{\"pack\":\"Internet\",\"skus\":[\"INT\",\"Int\"]},");
        // The last pack of each entry has no trailing comma; entries are joined by the separate
        // comma lines between them.
        json = json.concat("{\"pack\":\"Ilimitado\",\"skus\":[\"ILIM\"]}");
        json = json.concat("]");
        json = json.concat("}");
        json = json.concat(",");
        json = json.concat("{");
        json = json.concat("\"cid\":2,");
        json = json.concat("\"packs\":[");
        json = json.concat("{\"pack\":\"Datos\",\"skus\":[\"MD\"]},");
        json = json.concat("{\"pack\":\"Ilimitado\",\"skus\":[\"MILIM\"]},");
        json = json.concat("{\"pack\":\"Internet\",\"skus\":[\"MINT\",\"MI\"]}");
        json = json.concat("]");
        json = json.concat("}");
        json = json.concat(",");
        json = json.concat("{");
        json = json.concat("\"cid\":4,");
        json = json.concat("\"packs\":[");
        json = json.concat("{\"pack\":\"Paquete\",\"skus\":[\"ATTD\"]}");
        json = json.concat("]");
        json = json.concat("}");
        json = json.concat(",");
        json = json.concat("{");
        json = json.concat("\"cid\":1002,");
        json = json.concat("\"packs\":[");
        json = json.concat("{\"pack\":\"Chips Prepago\",\"skus\":[\"FCP\"]},");
        json = json.concat("{\"pack\":\"Pago Anticipado\",\"skus\":[\"FPA\"]},");
        json = json.concat("{\"pack\":\"Pago Anticipado Adicionales\",\"skus\":[\"FAPA600\",\"FAPA1050\",\"FAPA1500\",\"FAPA1000\",\"FAPA2000\",\"FAPA2800\"]},");
        json = json.concat("{\"pack\":\"Internet Casa\",\"skus\":[\"FHBB\"]},");
        json = json.concat("{\"pack\":\"Internet Móvil\",\"skus\":[\"FMIFI\"]},");
        json = json.concat("{\"pack\":\"Internet Móvil Adicionales\",\"skus\":[\"FAMIFI\"]}");
        json = json.concat("]");
        json = json.concat("}");
        json = json.concat(",");
        json = json.concat("{");
        json = json.concat("\"cid\":920,");
        json = json.concat("\"packs\":[");
        json = json.concat("{\"pack\":\"Movilidad\",\"skus\":[\"VCEL\"]},");
        json = json.concat("{\"pack\":\"Movilidad Adicionales\",\"skus\":[\"VACEL\"]},");
        json = json.concat("{\"pack\":\"Internet Casa\",\"skus\":[\"VINT\"]},");
        json = json.concat("{\"pack\":\"Internet Casa Adicionales\",\"skus\":[\"VAINT\"]},");
        json = json.concat("{\"pack\":\"Internet Móvil\",\"skus\":[\"VIM\"]}");
        json = json.concat("]");
        json = json.concat("}");
        json = json.concat("]");
        json = json.concat("}");
        return json;
    }

    /**
     * Target type for the carriers-packs JSON; the annotations name the JSON keys rc, msg and
     * carriersPacks for these fields.
     */
    public class CarriersPacksResponse {

        @SerializedName("rc")
        public int returnCode;
        @SerializedName("msg")
        public String message;
        @SerializedName("carriersPacks")
        public List<CarrierEntry> carriers;
    }

    /**
     * One carrier id with its list of packs.
     */
    public class CarrierEntry {
        @SerializedName("cid")
        public int cid;
        @SerializedName("packs")
        public List<CarrierPack> packs;
    }

    /**
     * A pack name and the SKU codes grouped under it.
     */
    public class CarrierPack {
        @SerializedName("pack")
        public String pack;
        @SerializedName("skus")
        public List<String> skus;
    }

    /**
     * Filled by getMisRFCs from the razonSocial and rfc keys.
     */
    public class MisRfc {
        public String razonSocial;
        public String rfc;
    }

    /**
     * Filled by getFormasPago from the id and nombre keys.
     */
    public class FormaPago {
        public int id;
        public String name;
    }
}
