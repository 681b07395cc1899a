/*
 * Sends hand-built SOAP 1.2 envelopes to one service URL and reads back the result element named
 * after each operation. The operations are password changes, password resets, deposit checks,
 * notification lists and notification acknowledgements. Every public call builds its envelope by
 * string concatenation, passing each text value through Utils.escapeXml, then hands it to
 * postEnvelope, which posts it to serviceUrl and returns the reply as a string. Calls that expect
 * structured data give the extracted result text to Gson and fill the nested response classes; the
 * others return that text as it is. Any IOException from the request reaches the caller.
 */
package brisabex.darc;

import com.google.gson.annotations.SerializedName;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.HttpClient;

import com.google.gson.Gson;

import org.apache.http.entity.StringEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;

import app.util.ServiceHolder;
import app.util.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SoapClient {

    /**
     * Read on every call by postEnvelope, so assigning a different URL here redirects all later
     * requests of this instance.
     */
    public String serviceUrl;
    public int timeoutMs = 30000;

    /**
     * Resolves the URL of the default platform once; the application singleton must already exist
     * when a client is built.
     */
    public SoapClient() {
        ATRecargaApp app = ATRecargaApp.getInstance();
        serviceUrl = app.getWsUrl(ATRecargaApp.Platform.default_platform);
    }

    /**
     * Shared by every operation: the envelope is encoded as UTF-8, sent to serviceUrl, and the
     * reply comes back whole as a string, so each caller must still pick out its own result
     * element.
     */
    private String postEnvelope(String envelope) throws IOException {
        HttpClient client = ServiceHolder.getService();
        HttpPost request = new HttpPost(serviceUrl);
        request.setHeader("Content-Type", "application/soap+xml; charset=utf-8");

        AbstractHttpEntity requestBody = new StringEntity(envelope, StandardCharsets.UTF_8);
        requestBody.setContentType("text/xml");
        request.setEntity(requestBody);
        return EntityUtils.toString(client.execute(request).getEntity());
    }

    /**
     * Sends the current password, the licence value and the new password together; the new value
     * goes in an element spelled new_passs, which the envelope must keep as written. The reply
     * text is returned without further parsing.
     */
    public String changePassword(String username, String oldPassword, String appId, String newPassword, String email) throws IOException {
        String envelope = "<?xml version=\'1.0\' encoding=\'utf-8\'?>"
                + "<soap12:Envelope xmlns:xsi=\'http://www.w3.org/2001/XMLSchema-instance\' xmlns:xsd=\'http://www.w3.org/2001/XMLSchema\' xmlns:soap12=\'http://www.w3.org/2003/05/soap-envelope\'>"
                + "<soap12:Body>"
                + "<ChgPassword xmlns=\'http://recharge.example/\'>"
                + "<username>" + Utils.escapeXml(username) + "</username>"
                + "<password>" + Utils.escapeXml(oldPassword) + "</password>"
                + "<licence>" + Utils.escapeXml(appId) + "</licence>"
                + "<new_passs>" + Utils.escapeXml(newPassword) + "</new_passs>"
                + "<email>" + Utils.escapeXml(email) + "</email>"
                + "</ChgPassword>"
                + "</soap12:Body>"
                + "</soap12:Envelope>";
        return Utils.extractTagValue(postEnvelope(envelope), "ChgPasswordResult");
    }

    /**
     * Unlike changePassword, credentials and licence come from the application singleton, not from
     * parameters. Both dates are written as a four-digit year, two-digit month and two-digit day
     * joined by dashes, in the default time zone of SimpleDateFormat, so any time of day inside
     * either Date is dropped.
     */
    public NotificationsResponse fetchNotifications(Date fromDate, Date toDate) throws IOException {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        format.format(new Date());
        String envelope = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:lom=\"http://recharge.example/\">"
                + "<soap:Header/>"
                + "<soap:Body>"
                + "<lom:GetNotificationPays>"
                + "<lom:username>" + Utils.escapeXml(ATRecargaApp.getInstance().username) + "</lom:username>"
                + "<lom:password>" + Utils.escapeXml(ATRecargaApp.getInstance().password) + "</lom:password>"
                + "<lom:licence>" + Utils.escapeXml(ATRecargaApp.getInstance().appId) + "</lom:licence>"
                + "<lom:f1>" + Utils.escapeXml(format.format(fromDate)) + "</lom:f1>"
                + "<lom:f2>" + Utils.escapeXml(format.format(toDate)) + "</lom:f2>"
                + "</lom:GetNotificationPays>"
                + "</soap:Body>"
                + "</soap:Envelope>";
        // The result element is expected to hold JSON; Gson returns null when the extracted text
        // is null, so callers should check the response before reading its fields.
        String json = Utils.extractTagValue(postEnvelope(envelope), "GetNotificationPaysResult");
        Gson gson = new Gson();
        return gson.fromJson(json, NotificationsResponse.class);
    }

    public String resetPassword(String username, String email) throws IOException {
        String envelope = "<?xml version=\'1.0\' encoding=\'utf-8\'?>"
                + "<soap12:Envelope xmlns:xsi=\'http://www.w3.org/2001/XMLSchema-instance\' xmlns:xsd=\'http://www.w3.org/2001/XMLSchema\' xmlns:soap12=\'http://www.w3.org/2003/05/soap-envelope\'>"
                + "<soap12:Body>"
                + "<ResetPassword xmlns=\'http://recharge.example/\'>"
                + "<username>" + Utils.escapeXml(username) + "</username>"
                + "<email>" + Utils.escapeXml(email) + "</email>"
                + "</ResetPassword>"
                + "</soap12:Body>"
                + "</soap12:Envelope>";
        return Utils.extractTagValue(postEnvelope(envelope), "ResetPasswordResult");
    }

    /**
     * JSON shape of the notification list: a message, a numeric return code and the table of
     * deposit notifications under the tabla key.
     */
    public class NotificationsResponse {
        @SerializedName("msg")
        public String message;
        @SerializedName("rc")
        public int returnCode;
        @SerializedName("tabla")
        public ArrayList<DepositNotification> notifications;
    }

    /**
     * One row of that table; both dates stay as the strings the service sent and are not parsed
     * here.
     */
    public class DepositNotification {
        @SerializedName("id")
        public long id;
        @SerializedName("fechaNotificacion")
        public String notificationDate;
        @SerializedName("fechaDeposito")
        public String depositDate;
        @SerializedName("Banco")
        public String bank;
        @SerializedName("Referencia")
        public String reference;
        @SerializedName("Monto")
        public double amount;
        @SerializedName("Informacion")
        public String info;
        @SerializedName("estado")
        public String status;
        @SerializedName("toack")
        public String pendingAck;
    }

    /**
     * Request data for verifyDeposit; the annotation strings equal the element names that method
     * writes inside datos, so the two must change together.
     */
    public static class DepositNotificationData {
        @SerializedName("user")
        public String user;
        @SerializedName("password")
        public String password;
        @SerializedName("ddMMyyyyHHmmss")
        public String dateTime;
        @SerializedName("bank")
        public String bank;
        @SerializedName("reference")
        public String reference;
        @SerializedName("amount")
        public double amount;
        @SerializedName("carrier")
        public String carrier;
        @SerializedName("bank_account")
        public String bankAccount;
        @SerializedName("forma_pago")
        public String paymentType;
        @SerializedName("rfc_factura")
        public String invoiceRfc;
    }

    /**
     * Carries the same msg and rc keys as AcknowledgeResponse; each operation parses into its own
     * type.
     */
    public static class VerifyDepositResponse {
        @SerializedName("msg")
        public String message;
        @SerializedName("rc")
        public int returnCode;
    }

    public static class AcknowledgeResponse {
        @SerializedName("msg")
        public String message;
        @SerializedName("rc")
        public int returnCode;
    }

    /**
     * Every DepositNotificationData field is written inside a datos element. Text fields are
     * escaped, while amount is appended in Java's default double form, so 150 becomes 150.0 and
     * values of ten million or more take exponent form such as 1.0E7.
     */
    public VerifyDepositResponse verifyDeposit(DepositNotificationData data) throws IOException {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body>"
                + "<VerificaNotificacionDeposito xmlns=\"http://recharge.example/\">"
                + "<datos>"
                + "<user>" + Utils.escapeXml(data.user) + "</user>"
                + "<password>" + Utils.escapeXml(data.password) + "</password>"
                + "<ddMMyyyyHHmmss>" + Utils.escapeXml(data.dateTime) + "</ddMMyyyyHHmmss>"
                + "<bank>" + Utils.escapeXml(data.bank) + "</bank>"
                + "<reference>" + Utils.escapeXml(data.reference) + "</reference>"
                + "<amount>" + data.amount + "</amount>"
                + "<carrier>" + Utils.escapeXml(data.carrier) + "</carrier>"
                + "<bank_account>" + Utils.escapeXml(data.bankAccount) + "</bank_account>"
                + "<forma_pago>" + Utils.escapeXml(data.paymentType) + "</forma_pago>"
                + "<rfc_factura>" + Utils.escapeXml(data.invoiceRfc) + "</rfc_factura>"
                + "</datos>"
                + "</VerificaNotificacionDeposito>"
                + "</soap12:Body>"
                + "</soap12:Envelope>";
        String json = Utils.extractTagValue(postEnvelope(envelope), "VerificaNotificacionDepositoResult");
        Gson gson = new Gson();
        return gson.fromJson(json, VerifyDepositResponse.class);
    }

    /**
     * Uses the same credential elements as fetchNotifications but takes them as parameters. The op
     * element is fixed, and notificationId is written as a plain decimal int, so 42 gives a
     * notif_id element holding 42.
     */
    public AcknowledgeResponse acknowledgeNotification(String username, String password, String appId, int notificationId) throws IOException {
        String envelope = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:lom=\"http://recharge.example/\">"
                + "<soap:Header/>"
                + "<soap:Body>"
                + "<lom:Notipago_servlet>"
                + "<lom:username>" + Utils.escapeXml(username) + "</lom:username>"
                + "<lom:password>" + Utils.escapeXml(password) + "</lom:password>"
                + "<lom:licence>" + Utils.escapeXml(appId) + "</lom:licence>"
                + "<lom:op>ack_AUTORIZADA</lom:op>"
                + "<lom:notif_id>" + notificationId + "</lom:notif_id>"
                + "</lom:Notipago_servlet>"
                + "</soap:Body>"
                + "</soap:Envelope>";
        String json = Utils.extractTagValue(postEnvelope(envelope), "Notipago_servletResult");
        Gson gson = new Gson();
        return gson.fromJson(json, AcknowledgeResponse.class);
    }
}
