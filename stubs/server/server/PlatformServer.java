/*
 * Stand-in for the platform's SOAP and JSON services, which can't be had here. It runs on this
 * machine as the HTTP proxy that the app reaches through http.proxyHost/http.proxyPort, so the
 * app keeps its own host names; each operation is picked by the first element of the SOAP body
 * (or the JSON path) and answered from the request and the server's own state: accounts and
 * their balances, bound licences, transactions, transfers and payment notifications.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
    public static class Account {
        public String user, password, email, name;
        public double balance;
        public int entityId, userId, parentId;
        public boolean twoFactor;
        public String token = "";
    }

    public static class Transaction {
        public long id;
        public String requestId, user, sku, account, result, authorization, date, comments = "";
        public float amount;
    }

    public static class Notification {
        public long id;
        public String user, bank, reference, info, status, toack, depositDate, notificationDate;
        public double amount;
    }

    /** op name, account name regex and product SKUs of each operator that the catalog sells */
    static final Object[][] OPERATORS = {
            {1, "Telcel", new String[] {"T20", "T50", "PA50"}, new float[] {20, 50, 50}},
            {2, "Movistar", new String[] {"M30", "MINT100"}, new float[] {30, 100}},
    };

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, String> licences = new LinkedHashMap<>();
    public final List<Transaction> transactions = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private HttpServer http;

    public Account addAccount(String user, String password, double balance) {
        Account a = new Account();
        a.user = user;
        a.password = password;
        a.balance = balance;
        a.email = user + "@mail.example";
        a.name = "Cliente " + user;
        a.userId = (int) ids.incrementAndGet();
        a.entityId = (int) ids.incrementAndGet();
        a.parentId = 1;
        accounts.put(user, a);
        return a;
    }

    /** the platform's binding of a device licence to an account, as its admin makes it */
    public void bindLicence(String licence, String user) {
        licences.put(licence, user);
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PlatformServer server = new PlatformServer();
        server.addAccount("demo", "demo123", 1000);
        server.bindLicence("YOUR_APP_ID", "demo");
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Platform stand-in on port " + port + "; account demo/demo123");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        String reply;
        String type = "application/soap+xml; charset=utf-8";
        try {
            if (path.startsWith("/transact/auth/")) {
                reply = auth(path.substring("/transact/auth/".length()), new Gson().fromJson(body, JsonObject.class));
                type = "application/json; charset=utf-8";
            } else {
                Matcher m = Pattern.compile("<(?:\\w+:)?Body>\\s*<(?:\\w+:)?(\\w+)").matcher(body);
                String op = m.find() ? m.group(1) : "";
                reply = envelope(op, soap(op, body));
            }
        } catch (RuntimeException e) {
            reply = "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><soap12:Fault>"
                    + "<soap12:Code><soap12:Value>soap12:Receiver</soap12:Value></soap12:Code><soap12:Reason><soap12:Text>"
                    + esc(String.valueOf(e.getMessage())) + "</soap12:Text></soap12:Reason></soap12:Fault></soap12:Body></soap12:Envelope>";
            send(ex, 500, type, reply);
            return;
        }
        send(ex, 200, type, reply);
    }

    private static void send(HttpExchange ex, int status, String type, String reply) throws IOException {
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String envelope(String op, String result) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><" + op + "Response xmlns=\"http://platform.example/\"><" + op + "Result>" + result
                + "</" + op + "Result></" + op + "Response></soap12:Body></soap12:Envelope>";
    }

    static String field(String body, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(body);
        return m.find() ? unesc(m.group(1)) : "";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** the account whose name and password are in the request under one of the given pairs */
    private Account login(String body) {
        for (String[] names : new String[][] {{"username", "password"}, {"user", "password"}, {"AuthenticationId", "AuthenticationPassword"}}) {
            Account a = accounts.get(field(body, names[0]));
            if (a != null && a.password.equals(field(body, names[1]))) {
                return a;
            }
        }
        return null;
    }

    private Account required(String body) {
        Account a = login(body);
        if (a == null) {
            throw new IllegalArgumentException("Usuario o clave incorrectos");
        }
        return a;
    }

    private String soap(String op, String body) {
        Account a = login(body);
        switch (op) {
            case "GetDataSet": {
                String[] sql = field(body, "sql_sentence").split("\\|");
                String licenceUser = licences.get(field(body, "licence"));
                if (a == null || !a.user.equals(licenceUser)) {
                    return "<NewDataSet></NewDataSet>";
                }
                if (sql[0].equals("fa_users")) {
                    return "<NewDataSet><fa_users><id>" + a.userId + "</id><fk_entities>" + a.entityId + "</fk_entities><parentid>"
                            + a.parentId + "</parentid><cliente>" + esc(a.name) + "</cliente><usertype>8</usertype><cansellservices>1</cansellservices>"
                            + "<requiere_a2fa>" + (a.twoFactor ? 1 : 0) + "</requiere_a2fa><changepsw>0</changepsw><email>" + esc(a.email) + "</email></fa_users></NewDataSet>";
                }
                String row = field(body, "srcTable");
                return "<NewDataSet><" + row + "><id>" + a.parentId + "</id><banco>Banco Uno</banco><cuenta_bancaria>0011223344</cuenta_bancaria>"
                        + "<titular>Plataforma</titular><cliente>" + esc(a.name) + "</cliente></" + row + "></NewDataSet>";
            }
            case "BindLicenceToUser": {
                Account admin = accounts.get(field(body, "admin"));
                boolean ok = admin != null && admin.password.equals(field(body, "adminPsw")) && accounts.containsKey(field(body, "usuario"));
                if (ok) {
                    bindLicence(field(body, "licence"), field(body, "usuario"));
                }
                return String.valueOf(ok);
            }
            case "GetSkuList": {
                required(body);
                StringBuilder sb = new StringBuilder("<root>");
                for (Object[] op2 : OPERATORS) {
                    String[] skus = (String[]) op2[2];
                    float[] amounts = (float[]) op2[3];
                    for (int i = 0; i < skus.length; i++) {
                        sb.append("<product><name>").append(op2[1]).append(' ').append((int) amounts[i]).append("</name><sku>").append(skus[i])
                                .append("</sku><monto>").append(amounts[i]).append("</monto><info>Recarga ").append(op2[1])
                                .append("</info><costo>").append(amounts[i]).append("</costo><regex>^[0-9]{10}$</regex><stype>")
                                .append(skus[i].matches("[A-Z]\\d+") ? 0 : 1).append("</stype><opid>").append(op2[0]).append("</opid></product>");
                    }
                }
                return esc(sb.append("</root>").toString());
            }
            case "GetOperators": {
                required(body);
                StringBuilder sb = new StringBuilder("<operators>");
                for (Object[] op2 : OPERATORS) {
                    sb.append("<Operator><operator_id>").append(op2[0]).append("</operator_id><name>").append(op2[1])
                            .append("</name><accountName>Celular</accountName><accountRegex>^[0-9]{10}$</accountRegex><amount>0</amount></Operator>");
                }
                return sb.append("</operators>").toString();
            }
            case "GetCarriersPacks": {
                required(body);
                List<Object> carriers = new ArrayList<>();
                for (Object[] op2 : OPERATORS) {
                    List<String> packSkus = new ArrayList<>();
                    for (String sku : (String[]) op2[2]) {
                        if (!sku.matches("[A-Z]\\d+")) packSkus.add(sku.replaceAll("\\d+$", ""));
                    }
                    carriers.add(Map.of("cid", op2[0], "packs", packSkus.isEmpty() ? List.of() : List.of(Map.of("pack", "Paquetes", "skus", packSkus))));
                }
                return esc(new Gson().toJson(Map.of("rc", 0, "msg", "ok", "carriersPacks", carriers)));
            }
            case "GetBalance":
                return esc(a == null ? "<error>Cuenta invalida</error>" : "<global>" + a.balance + "</global>");
            case "GetTRequestID":
                required(body);
                return "TR" + ids.incrementAndGet();
            case "GetInfo":
                required(body);
                return "<m_moduleId>1</m_moduleId><xmlDevData>" + esc(field(body, "op_account")) + "</xmlDevData><m_form></m_form>";
            case "DoT": {
                Account u = accounts.get(field(body, "username"));
                Transaction t = new Transaction();
                t.id = ids.incrementAndGet();
                t.requestId = field(body, "TRequestID");
                t.user = field(body, "username");
                t.sku = field(body, "skuCode");
                t.account = field(body, "op_account");
                t.amount = Float.parseFloat(field(body, "monto"));
                t.date = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
                if (u == null || !t.account.matches("[0-9]{10}")) {
                    t.result = "CuentaInvalida";
                } else if (u.balance < t.amount) {
                    t.result = "FRACASO";
                    t.comments = "Saldo insuficiente";
                } else {
                    u.balance -= t.amount;
                    t.result = "EXITO";
                    t.authorization = "A" + t.id;
                }
                transactions.add(t);
                return transactionXml(t);
            }
            case "CheckTransaction":
                for (Transaction t : transactions) {
                    if (t.requestId.equals(field(body, "TRequestID"))) return transactionXml(t);
                }
                return "<transaction_id>0</transaction_id><rcode>8</rcode><rcode_description>TRequestID no encontrado</rcode_description>";
            case "GetTransactions": {
                if (a == null) return "";
                StringBuilder sb = new StringBuilder("<root>");
                for (Transaction t : transactions) {
                    if (t.user.equals(a.user) && t.date.equals(field(body, "ddMMyyyy"))) {
                        sb.append("<tr><id>").append(t.id).append("</id><date>").append(t.date).append("</date><cia>").append(t.sku)
                                .append("</cia><pname>").append(t.sku).append("</pname><cel>").append(t.account).append("</cel><amount>")
                                .append(t.amount).append("</amount><res>").append(t.result.equals("CuentaInvalida") ? "FRACASO" : t.result)
                                .append("</res><aut>").append(t.authorization == null ? "" : t.authorization).append("</aut><usr>").append(t.user)
                                .append("</usr><comments>").append(esc(t.comments)).append("</comments></tr>");
                    }
                }
                return esc(sb.append("</root>").toString());
            }
            case "Traspaso": {
                Account from = required(body);
                double amount = Double.parseDouble(field(body, "amount"));
                Account to = null;
                for (Account b : accounts.values()) {
                    if (String.valueOf(b.entityId).equals(field(body, "FK_entities"))) to = b;
                }
                if (to == null) return "<returnCode>2</returnCode><message>Cliente no encontrado</message>";
                if (amount <= 0 || from.balance < amount) return "<returnCode>1</returnCode><message>Saldo insuficiente</message>";
                from.balance -= amount;
                to.balance += amount;
                return "<returnCode>0</returnCode><message>Traspaso aplicado</message>";
            }
            case "GetClientList": {
                required(body);
                StringBuilder sb = new StringBuilder("<lista>");
                for (Account b : accounts.values()) {
                    if (b.name.toLowerCase().contains(field(body, "clientName").toLowerCase())) {
                        sb.append("<Client><ID>").append(b.entityId).append("</ID><nombre>").append(esc(b.name)).append("</nombre><telefono>")
                                .append("</telefono><balance>").append(b.balance).append("</balance></Client>");
                    }
                }
                return sb.append("</lista>").toString();
            }
            case "ChgPassword": {
                Account u = accounts.get(field(body, "username"));
                if (u == null || !u.password.equals(field(body, "password"))) return "Clave actual incorrecta";
                u.password = field(body, "new_passs");
                return "OK";
            }
            case "ResetPassword": {
                Account u = accounts.get(field(body, "username"));
                if (u == null || !u.email.equalsIgnoreCase(field(body, "email"))) return "Cuenta o correo no registrados";
                u.password = "R" + ids.incrementAndGet();
                return "Se envio una clave nueva a " + u.email;
            }
            case "GetMisRFCs":
                required(body);
                return esc(new Gson().toJson(List.of(Map.of("razonSocial", a.name, "rfc", "XAXX010101000"))));
            case "GetFormasPago":
                required(body);
                return esc(new Gson().toJson(Map.of("rc", 0, "msg", "ok", "formasPago",
                        List.of(Map.of("id", 1, "nombre", "Deposito"), Map.of("id", 2, "nombre", "Transferencia")))));
            case "VerificaNotificacionDeposito": {
                Account u = required(body);
                for (Notification n : notifications) {
                    if (n.user.equals(u.user) && n.reference.equals(field(body, "reference")) && n.bank.equals(field(body, "bank"))) {
                        return esc(new Gson().toJson(Map.of("rc", 1, "msg", "Ya existe la notificacion " + n.id + " con esa referencia")));
                    }
                }
                return esc(new Gson().toJson(Map.of("rc", 0, "msg", "ok")));
            }
            case "PayNotification": {
                Account u = required(body);
                Notification n = new Notification();
                n.id = ids.incrementAndGet();
                n.user = u.user;
                n.bank = field(body, "bank");
                n.reference = field(body, "reference");
                n.amount = Double.parseDouble(field(body, "amount"));
                n.depositDate = field(body, "ddMMyyyyHHmmss");
                n.notificationDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                n.status = "PENDIENTE";
                n.info = "En revision";
                n.toack = "1";
                notifications.add(n);
                return "<success>true</success><folio>" + n.id + "</folio><comment>Notificacion " + n.id + " registrada</comment>";
            }
            case "GetNotificationPays": {
                Account u = required(body);
                List<Object> rows = new ArrayList<>();
                String f1 = field(body, "f1"), f2 = field(body, "f2");
                for (Notification n : notifications) {
                    String day = n.notificationDate.substring(6, 10) + "-" + n.notificationDate.substring(3, 5) + "-" + n.notificationDate.substring(0, 2);
                    if (n.user.equals(u.user) && day.compareTo(f1) >= 0 && day.compareTo(f2) <= 0) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", n.id);
                        row.put("fechaNotificacion", n.notificationDate);
                        row.put("fechaDeposito", n.depositDate);
                        row.put("Banco", n.bank);
                        row.put("Referencia", n.reference);
                        row.put("Monto", n.amount);
                        row.put("Informacion", n.info);
                        row.put("estado", n.status);
                        row.put("toack", n.toack);
                        rows.add(row);
                    }
                }
                return esc(new Gson().toJson(Map.of("rc", 0, "msg", "ok", "tabla", rows)));
            }
            case "Notipago_servlet": {
                Account u = required(body);
                for (Notification n : notifications) {
                    if (n.user.equals(u.user) && String.valueOf(n.id).equals(field(body, "notif_id")) && !n.toack.isEmpty()) {
                        n.toack = "";
                        n.status = "AUTORIZADA";
                        n.info = "Aceptada por el cliente";
                        u.balance += n.amount;
                        return esc(new Gson().toJson(Map.of("rc", 0, "msg", "Notificacion aceptada")));
                    }
                }
                return esc(new Gson().toJson(Map.of("rc", 1, "msg", "Notificacion no encontrada")));
            }
            default:
                throw new IllegalArgumentException("Operacion desconocida: " + op);
        }
    }

    private static String transactionXml(Transaction t) {
        int code = t.result.equals("EXITO") ? 0 : t.result.equals("FRACASO") ? 3 : 5;
        return "<transaction_id>" + t.id + "</transaction_id><rcode>" + code + "</rcode><rcode_description>" + t.result
                + "</rcode_description><rcode_detail>" + esc(t.comments) + "</rcode_detail><op_account>" + t.account
                + "</op_account><op_authorization>" + (t.authorization == null ? "" : t.authorization) + "</op_authorization><xmlDevData></xmlDevData>"
                + "<printData><PrintData><m_label>Producto</m_label><m_data>" + t.sku + "</m_data></PrintData><PrintData><m_label>Cuenta</m_label><m_data>"
                + t.account + "</m_data></PrintData><PrintData><m_label>Monto</m_label><m_data>" + t.amount + "</m_data></PrintData></printData>";
    }

    private String auth(String op, JsonObject req) {
        Account a = accounts.get(req.get("username").getAsString());
        boolean ok = a != null && a.password.equals(req.get("password").getAsString())
                && a.user.equals(licences.get(req.get("licence").getAsString()));
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("rc", ok ? 0 : 1);
        res.put("msg", ok ? "ok" : "Cuenta no valida");
        if (ok && op.equals("getvias2fa")) {
            res.put("vias", List.of("email"));
        } else if (ok && op.equals("sendToken2fa")) {
            a.token = String.valueOf(100000 + ids.incrementAndGet() % 900000);
            res.put("msg", "Token enviado a " + a.email);
        } else if (ok && op.equals("login2fa") && (a.token.isEmpty() || !a.token.equals(req.get("token2fa").getAsString()))) {
            res.put("rc", 2);
            res.put("msg", "Token incorrecto");
        }
        return new Gson().toJson(res);
    }
}
