/*
 * Stand-in for the recharge web service (SOAP OtherService.asmx under /mRechargeWSA/), used by the
 * tests and the start command only; the app does not ship it. In-memory state seeded from
 * /seed.json (stubs/server/resources). Protocol: a SOAP 1.2 POST whose Body's first element names
 * the method and whose text is the MRREQ xml; the answer is SOAP whose <METHODResult> text holds
 * {"MRRESP":{"STCODE":..,"STMSG":..}}. GET .../OperatorImages/<name>.jpg answers a grey JPEG.
 */
package com.oblebex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public final class RechargeServer {

    private static final String INVALID_LOGIN = "Invalid mobile number or password";
    private static final DateTimeFormatter TRN_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter REPORT_DATE =
            DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final String[] STATUS_BY_ID = {null, "Success", "Pending", "Failed", "Refunded"};
    private static final Pattern ICON = Pattern.compile("(?i).*/operatorimages/[^/]+\\.jpg");
    private static final Pattern SERVICE = Pattern.compile("(?i).*/otherservice\\.asmx");
    private static final Pattern FIELD = Pattern.compile("<([A-Za-z0-9_]+)>(.*?)</\\1>", Pattern.DOTALL);

    private final HttpServer http;
    private final JSONObject seed;
    /** Accounts keyed by mobile number (live objects; key order as seeded). */
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final List<JSONObject> operators = new ArrayList<>();
    private final List<JSONObject> transactions = new ArrayList<>();
    private final List<JSONObject> complaints = new ArrayList<>();
    private final List<JSONObject> updates = new ArrayList<>();
    private final List<JSONObject> requests = new ArrayList<>();
    /** BasisPay orders keyed by OREFNO: MOBILE, AMT, STATUS (Pending / Paid / Failed). */
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private int latestVersion;
    private int trnCounter = 1000;
    private int refCounter = 0;
    private int loginCounter = 5000;
    private int complaintCounter = 0;
    private byte[] iconBytes;

    private RechargeServer(JSONObject seed) throws IOException, JSONException {
        this.seed = seed;
        latestVersion = seed.getInt("latestVersion");
        JSONArray acc = seed.getJSONArray("accounts");
        for (int i = 0; i < acc.length(); i++) {
            JSONObject a = new JSONObject(acc.getJSONObject(i).toString());
            accounts.put(a.getString("mobile"), a);
        }
        JSONArray ops = seed.getJSONArray("operators");
        for (int i = 0; i < ops.length(); i++) operators.add(ops.getJSONObject(i));
        JSONArray trs = seed.getJSONArray("transactions");
        long now = System.currentTimeMillis();
        for (int i = 0; i < trs.length(); i++) {
            JSONObject t = trs.getJSONObject(i);
            long when = now - t.getLong("daysAgo") * 24L * 3600L * 1000L;
            addTransaction(t.getString("mobile"), operatorBySms(t.getString("SMSCODE")), t.getString("CN"),
                    new BigDecimal(t.getString("AMT")), t.getString("RTYPE"), t.getString("METHOD"),
                    t.getString("STATUS"), when);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    /** Loads /seed.json from the class path and starts listening on 127.0.0.1 at a free port. */
    public static RechargeServer start() {
        try (InputStream in = RechargeServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not on the class path");
            RechargeServer s = new RechargeServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            s.http.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot start the recharge server stand-in", e);
        }
    }

    /** "http://127.0.0.1:PORT" (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- state for tests (live objects; lists are copies) ----

    public synchronized JSONObject account(String mobile) { return accounts.get(mobile); }
    public synchronized List<JSONObject> transactions() { return new ArrayList<>(transactions); }
    public synchronized List<JSONObject> complaints() { return new ArrayList<>(complaints); }
    /** Stored update calls (UL, MATMTRN, PSMTU, PSAMOU, BPPGTU): REQTYPE, METHOD, TIME and every MRREQ field. */
    public synchronized List<JSONObject> updates() { return new ArrayList<>(updates); }
    /** Every SOAP request received: METHOD, PATH and every MRREQ field. */
    public synchronized List<JSONObject> requests() { return new ArrayList<>(requests); }
    /** BasisPay orders made by BPPGTRN: OREFNO, MOBILE, AMT, STATUS (Pending, Paid, Failed). */
    public synchronized List<JSONObject> orders() { return new ArrayList<>(orders.values()); }
    public synchronized void setLatestVersion(int version) { latestVersion = version; }
    public synchronized int latestVersion() { return latestVersion; }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String verb = ex.getRequestMethod();
            if ("GET".equalsIgnoreCase(verb) && ICON.matcher(path).matches()) {
                send(ex, 200, "image/jpeg", icon());
            } else if (SERVICE.matcher(path).matches()) {
                if (!"POST".equalsIgnoreCase(verb)) {
                    send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String[] call;
                try {
                    call = readEnvelope(body);
                } catch (Exception e) {
                    send(ex, 400, "text/plain", ("Bad SOAP request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> f = readFields(call[1]);
                JSONObject logged = new JSONObject(f);
                logged.put("METHOD", call[0]).put("PATH", path);
                requests.add(logged);
                JSONObject resp = answer(call[0], f);
                String json = new JSONObject().put("MRRESP", resp).toString()
                        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                String soap = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope"
                        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                        + " xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><"
                        + call[0] + "Response xmlns=\"http://tempuri.org/\"><" + call[0] + "Result>" + json
                        + "</" + call[0] + "Result></" + call[0] + "Response></soap12:Body></soap12:Envelope>";
                send(ex, 200, "application/soap+xml; charset=utf-8", soap.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private byte[] icon() throws IOException {
        if (iconBytes == null) {
            BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, 32, 32);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            iconBytes = out.toByteArray();
        }
        return iconBytes;
    }

    /** {method, MRREQ text}: the first element inside soap Body and its text content. */
    private static String[] readEnvelope(String body) throws Exception {
        Document doc = parse(body);
        Element bodyEl = null;
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName())) bodyEl = (Element) n;
        }
        if (bodyEl == null) throw new IllegalArgumentException("no soap Body");
        for (Node n = bodyEl.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return new String[]{n.getLocalName(), n.getTextContent()};
        }
        throw new IllegalArgumentException("empty soap Body");
    }

    /** MRREQ child elements to their text; falls back to a pattern when the MRREQ is not well-formed XML. */
    private static Map<String, String> readFields(String mrreq) {
        Map<String, String> f = new LinkedHashMap<>();
        try {
            Element root = parse(mrreq).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) f.put(n.getNodeName(), n.getTextContent());
            }
        } catch (Exception e) {
            String inner = mrreq.replaceFirst("(?s)^.*?<MRREQ>", "").replaceFirst("(?s)</MRREQ>.*$", "");
            Matcher m = FIELD.matcher(inner);
            while (m.find()) {
                f.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&"));
            }
        }
        return f;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler()); // quiet: a bad MRREQ falls back to a pattern
        return db.parse(new InputSource(new StringReader(xml)));
    }

    // ---- requests ----

    private JSONObject answer(String method, Map<String, String> f) throws JSONException {
        String mobile = get(f, "MOBILENO");
        JSONObject acc = accounts.get(mobile);
        if (acc == null || !acc.optString("pwd").equals(get(f, "SMSPWD"))) return fail(INVALID_LOGIN);
        String type = get(f, "REQTYPE");
        switch (type) {
            case "LOGIN": return login(acc);
            case "GSL": return ok(new JSONArray(operators));
            case "GML": return memberList(mobile);
            case "GNL": return ok(seed.getString("news"));
            case "BAL": return ok("Balance").put("BAL", acc.getString("bal"));
            case "CV": return ok(String.valueOf(latestVersion));
            case "GSTL": return ok(seed.getJSONArray("states"));
            case "LR": return lastRecharges(mobile);
            case "RCH": return recharge(method, acc, f);
            case "BF": return fetchBill(f);
            case "CMN": return changeMobile(acc, f);
            case "CR": return complaint(acc, f);
            case "TC": return trnComplaint(acc, f);
            case "UL": return updateLog(method, acc, f);
            case "AEP": return aepsParameters(acc);
            case "MGAEP": return matmParameters(acc);
            case "MATMTRN": return matmUpdate(method, acc, f);
            case "PSMP": return paySprintParameters(f);
            case "PSMTU":
                store(method, f);
                return ok("Transaction update received for REFNO " + get(f, "REFNO"));
            case "PSAMO": return ok(new JSONObject().put("REFNO", nextRef("PSA"))
                    .put("PID", sec("paysprint", "PID")).put("JWTKEY", sec("paysprint", "JWTKEY")));
            case "PSAMOU":
                store(method, f);
                return ok("true".equalsIgnoreCase(get(f, "STATUS"))
                        ? "Member onboarding completed for REFNO " + get(f, "REFNO")
                        : "Member onboarding not completed for REFNO " + get(f, "REFNO") + ": " + get(f, "MSG"));
            case "BPPGTRN": return basisPayOrder(mobile, f);
            case "BPPGTU": return basisPayUpdate(method, acc, f);
            case "GDID": return dthInfo(f);
            case "CTR": return report(mobile, f);
            default: return fail("Request type " + type + " is not supported");
        }
    }

    private JSONObject login(JSONObject a) throws JSONException {
        JSONObject m = new JSONObject();
        String[][] keys = {{"FIRM", "firm"}, {"BAL", "bal"}, {"MT", "mt"}, {"RTL", "rtl"}, {"MCODE", "mcode"},
                {"FNAME", "fname"}, {"EMAIL", "email"}, {"ADD1", "add1"}, {"CITY", "city"}, {"PIN", "pin"},
                {"SMSPIN", "smspin"}, {"PG", "pg"}, {"LOC", "loc"}};
        for (String[] k : keys) m.put(k[0], a.optString(k[1]));
        m.put("LID", String.valueOf(++loginCounter));
        m.put("DTHRT", a.optString("dthrt"));
        return ok(m);
    }

    private JSONObject memberList(String mobile) throws JSONException {
        JSONArray arr = new JSONArray();
        for (JSONObject a : accounts.values()) {
            if (!mobile.equals(a.optString("parent"))) continue;
            arr.put(new JSONObject().put("FIRMNAME", a.optString("firm")).put("MEMBERNAME", a.optString("fname"))
                    .put("MOBILENO", a.optString("mobile")).put("COMMISSION", a.optString("commission"))
                    .put("BALANCE", a.optString("bal")).put("MEMBERID", a.optString("id"))
                    .put("MEMBERCODE", a.optString("mcode")).put("DMRBAL", a.optString("dmrbal")));
        }
        return ok(arr);
    }

    private JSONObject lastRecharges(String mobile) throws JSONException {
        JSONArray arr = new JSONArray();
        for (JSONObject t : newestFirst(mobile)) {
            if (arr.length() == 10) break;
            JSONObject r = new JSONObject();
            for (String k : new String[]{"TRNNO", "TRNDATE", "CN", "AMT", "OPRID", "DR", "DP", "STATUS", "SERTYPE", "IMGOPR", "SERID"}) {
                r.put(k, t.optString(k));
            }
            arr.put(r);
        }
        return ok(arr);
    }

    private JSONObject recharge(String method, JSONObject acc, Map<String, String> f) throws JSONException {
        JSONObject op = operatorBySms(get(f, "SERSMSCODE"));
        if (op == null) return fail("Operator " + get(f, "SERSMSCODE") + " not found");
        String cn = get(f, "CM");
        if (cn.isEmpty()) return fail("Please enter customer number");
        BigDecimal amt = amount(get(f, "AMT"));
        BigDecimal bal = new BigDecimal(acc.getString("bal"));
        if (amt == null || amt.signum() <= 0 || amt.compareTo(bal) > 0) return fail("Insufficient balance");
        String newBal = money(bal.subtract(amt));
        acc.put("bal", newBal);
        JSONObject t = addTransaction(acc.getString("mobile"), op, cn, amt, get(f, "RTYPE"), method, "Success",
                System.currentTimeMillis());
        return ok("Recharge Successful. TRNNO: " + t.getString("TRNNO")).put("BAL", newBal);
    }

    private JSONObject fetchBill(Map<String, String> f) throws JSONException {
        JSONArray bills = seed.getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            JSONObject b = bills.getJSONObject(i);
            if (b.getString("SERID").equals(get(f, "SERID")) && b.getString("CN").equalsIgnoreCase(get(f, "CN"))) {
                return ok(new JSONArray(b.getJSONArray("AMOUNTS").toString()));
            }
        }
        return fail("No bill found for this customer");
    }

    private JSONObject changeMobile(JSONObject acc, Map<String, String> f) throws JSONException {
        String oldNo = get(f, "OLDMOBNO"), newNo = get(f, "NEWMOBNO");
        if (!oldNo.equals(acc.getString("mobile"))) return fail("Old mobile number does not match");
        if (!newNo.matches("\\d{10}")) return fail("Invalid new mobile number");
        if (accounts.containsKey(newNo)) return fail("Mobile number " + newNo + " is already registered");
        accounts.remove(oldNo);
        acc.put("mobile", newNo);
        accounts.put(newNo, acc);
        for (JSONObject a : accounts.values()) if (oldNo.equals(a.optString("parent"))) a.put("parent", newNo);
        for (JSONObject t : transactions) if (oldNo.equals(t.optString("MOBILE"))) t.put("MOBILE", newNo);
        return ok("Mobile number changed successfully");
    }

    private JSONObject complaint(JSONObject acc, Map<String, String> f) throws JSONException {
        if (get(f, "DETAIL").isEmpty()) return fail("Please enter complaint details");
        JSONObject c = newComplaint(acc, "CR").put("TYPE", get(f, "TYPE")).put("DETAIL", get(f, "DETAIL"));
        return ok("Complaint registered. Complaint No: " + c.getInt("NO"));
    }

    private JSONObject trnComplaint(JSONObject acc, Map<String, String> f) throws JSONException {
        String trn = get(f, "TRNNO");
        JSONObject t = null;
        for (JSONObject x : transactions) {
            if (x.getString("TRNNO").equals(trn) && x.getString("MOBILE").equals(acc.getString("mobile"))) t = x;
        }
        if (t == null) return fail("Transaction " + trn + " not found");
        JSONObject c = newComplaint(acc, "TC").put("TRNNO", trn).put("CN", get(f, "CN")).put("REMARKS", get(f, "REMARKS"));
        return ok("Complaint registered for TRNNO " + trn + ". Complaint No: " + c.getInt("NO"));
    }

    private JSONObject newComplaint(JSONObject acc, String kind) throws JSONException {
        JSONObject c = new JSONObject().put("NO", ++complaintCounter).put("KIND", kind)
                .put("MOBILE", acc.getString("mobile")).put("DATE", LocalDateTime.now().format(TRN_DATE));
        complaints.add(c);
        return c;
    }

    private JSONObject updateLog(String method, JSONObject acc, Map<String, String> f) throws JSONException {
        if ("1".equals(acc.optString("loc")) && (get(f, "LAT").isEmpty() || get(f, "LONG").isEmpty())) {
            return fail("Location is required");
        }
        store(method, f);
        return ok("Log updated");
    }

    private JSONObject aepsParameters(JSONObject acc) throws JSONException {
        JSONObject s = new JSONObject(seed.getJSONObject("aeps").toString());
        s.put("SKT", String.valueOf(System.currentTimeMillis())).put("UC", acc.optString("mcode"));
        return ok(s);
    }

    private JSONObject matmParameters(JSONObject acc) throws JSONException {
        JSONObject s = new JSONObject(seed.getJSONObject("matm").toString());
        s.put("PH", acc.getString("mobile")).put("CREFID", nextRef("MG"));
        return ok(s);
    }

    private JSONObject matmUpdate(String method, JSONObject acc, Map<String, String> f) throws JSONException {
        store(method, f);
        if (!"-1".equals(get(f, "RC")) || "Empty data".equals(get(f, "RESPARA"))) {
            return fail("Micro ATM transaction not completed for REFNO " + get(f, "REFNO"));
        }
        JSONObject res;
        try {
            res = new JSONObject(get(f, "RESPARA"));
        } catch (JSONException e) {
            res = new JSONObject();
        }
        JSONObject m = new JSONObject()
                .put("MSG", pick(res, "MSG", "message"))
                .put("TRID", pick(res, "TRID", "transid", "txnid"))
                .put("RRN", pick(res, "RRN"))
                .put("MAB", pick(res, "MAB", "balance", "bankbalance"))
                .put("MCN", pick(res, "MCN", "cardno", "cardnumber"))
                .put("MIN", pick(res, "MIN", "invoiceno", "invoice"));
        return ok(m).put("BALANCE", acc.getString("bal"));
    }

    private JSONObject paySprintParameters(Map<String, String> f) throws JSONException {
        if ("14".equals(get(f, "MT"))) {
            BigDecimal amt = amount(get(f, "AMT"));
            if (amt == null || amt.signum() <= 0) return fail("Please enter a valid amount");
        }
        return ok(new JSONObject().put("REQID", nextRef("PSM")).put("PID", sec("paysprint", "PID"))
                .put("JWTKEY", sec("paysprint", "JWTKEY")));
    }

    private JSONObject basisPayOrder(String mobile, Map<String, String> f) throws JSONException {
        BigDecimal amt = amount(get(f, "AMT"));
        if (amt == null || amt.signum() <= 0) return fail("Please enter a valid amount");
        String ref = nextRef("BP");
        orders.put(ref, new JSONObject().put("OREFNO", ref).put("MOBILE", mobile).put("AMT", money(amt))
                .put("WT", get(f, "WT")).put("STATUS", "Pending"));
        return ok(new JSONObject().put("APIKEY", sec("basispay", "APIKEY")).put("SHASH", sec("basispay", "SHASH"))
                .put("RETURNURL", sec("basispay", "RETURNURL")).put("OREFNO", ref));
    }

    private JSONObject basisPayUpdate(String method, JSONObject acc, Map<String, String> f) throws JSONException {
        String ref = get(f, "REFNO");
        JSONObject o = orders.get(ref);
        if (o == null || !o.getString("MOBILE").equals(acc.getString("mobile"))) {
            return fail("Unknown reference number " + ref);
        }
        store(method, f);
        if (!"Pending".equals(o.getString("STATUS"))) {
            return fail("Order " + ref + " is already " + o.getString("STATUS").toLowerCase());
        }
        if (!"true".equalsIgnoreCase(get(f, "ST"))) {
            o.put("STATUS", "Failed");
            return ok("Payment not received for REFNO " + ref);
        }
        o.put("STATUS", "Paid");
        String newBal = money(new BigDecimal(acc.getString("bal")).add(new BigDecimal(o.getString("AMT"))));
        acc.put("bal", newBal);
        return ok("Payment received for REFNO " + ref + ". Rs " + o.getString("AMT")
                + " credited to your wallet. Balance: " + newBal).put("BAL", newBal);
    }

    private JSONObject dthInfo(Map<String, String> f) throws JSONException {
        JSONArray list = seed.getJSONArray("dthCustomers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (c.getString("SERID").equals(get(f, "SERID")) && c.getString("CN").equals(get(f, "MOBILE"))) {
                JSONObject m = new JSONObject();
                for (String k : new String[]{"AMT", "F1", "F2", "F3", "F4", "F5", "F6"}) m.put(k, c.getString(k));
                return ok(m);
            }
        }
        return fail("No customer information found for " + get(f, "MOBILE"));
    }

    private JSONObject report(String mobile, Map<String, String> f) throws JSONException {
        LocalDate from, to;
        try {
            from = LocalDate.parse(get(f, "FDT"), REPORT_DATE);
            to = LocalDate.parse(get(f, "TDT"), REPORT_DATE);
        } catch (DateTimeParseException e) {
            return fail("Invalid date, use d/M/yyyy");
        }
        if (from.isAfter(to)) return fail("From date is after to date");
        String st = get(f, "STATUS");
        String status = null;
        if (!st.isEmpty() && !st.equals("0") && !st.equalsIgnoreCase("null")) {
            int id;
            try {
                id = Integer.parseInt(st);
            } catch (NumberFormatException e) {
                id = -1;
            }
            if (id < 1 || id >= STATUS_BY_ID.length) return fail("Invalid status " + st);
            status = STATUS_BY_ID[id];
        }
        String ser = get(f, "SERTYP");
        boolean allTypes = ser.isEmpty() || ser.equals("0") || ser.equalsIgnoreCase("null");
        String sms = get(f, "SERSMSCODE"), cn = get(f, "CN");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : newestFirst(mobile)) {
            LocalDate d = Instant.ofEpochMilli(t.getLong("TIME")).atZone(ZoneId.systemDefault()).toLocalDate();
            if (d.isBefore(from) || d.isAfter(to)) continue;
            if (status != null && !status.equalsIgnoreCase(t.getString("STATUS"))) continue;
            if (!allTypes && !ser.equals(t.getString("SERTYPE"))) continue;
            if (!sms.isEmpty() && !sms.equalsIgnoreCase(t.getString("SMSCODE"))) continue;
            if (!cn.isEmpty() && !cn.equals(t.getString("CN"))) continue;
            rows.add(new JSONObject().put("TRNNO", t.getString("TRNNO")).put("TRNDATE", t.getString("TRNDATE"))
                    .put("CMN", t.getString("CN")).put("RRN", t.getString("OPRID")).put("BKNM", t.getString("SERVICENAME"))
                    .put("UDF1", t.getString("SERTYPE")).put("UDF2", t.getString("SMSCODE")).put("UDF3", t.getString("METHOD"))
                    .put("UDF4", t.getString("RTYPE")).put("CHARGE", "0.00").put("MODE", "Wallet")
                    .put("REF", t.getString("OPRID")).put("AMT", t.getString("AMT")).put("DP", t.getString("DP"))
                    .put("DR", t.getString("DR")).put("STATUSTEXT", t.getString("STATUS")));
        }
        return rows.size() == 1 ? ok(rows.get(0)) : ok(new JSONArray(rows));
    }

    // ---- helpers ----

    private JSONObject addTransaction(String mobile, JSONObject op, String cn, BigDecimal amt, String rtype,
                                      String method, String status, long when) throws JSONException {
        String trn = "TR" + (++trnCounter);
        BigDecimal dp = new BigDecimal(accounts.get(mobile).getString("commission"));
        JSONObject t = new JSONObject().put("TRNNO", trn).put("MOBILE", mobile)
                .put("SEQ", trnCounter).put("TIME", when)
                .put("TRNDATE", LocalDateTime.ofInstant(Instant.ofEpochMilli(when), ZoneId.systemDefault()).format(TRN_DATE))
                .put("CN", cn).put("AMT", money(amt))
                .put("OPRID", "Success".equals(status) ? "OP" + trnCounter : "NA")
                .put("DR", money(amt.multiply(dp).divide(BigDecimal.valueOf(100)))).put("DP", money(dp)).put("STATUS", status)
                .put("SERTYPE", op.getString("SERVICETYPE")).put("IMGOPR", op.getString("OPERATORID"))
                .put("SERID", op.getString("SERVICEID")).put("SERVICENAME", op.getString("SERVICENAME"))
                .put("SMSCODE", op.getString("SMSCODE")).put("RTYPE", rtype).put("METHOD", method);
        transactions.add(t);
        return t;
    }

    private List<JSONObject> newestFirst(String mobile) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : transactions) if (mobile.equals(t.getString("MOBILE"))) l.add(t);
        l.sort((a, b) -> a.optLong("TIME") != b.optLong("TIME")
                ? Long.compare(b.optLong("TIME"), a.optLong("TIME"))
                : Integer.compare(b.optInt("SEQ"), a.optInt("SEQ")));
        return l;
    }

    private JSONObject operatorBySms(String sms) throws JSONException {
        for (JSONObject o : operators) if (o.getString("SMSCODE").equalsIgnoreCase(sms.trim())) return o;
        return null;
    }

    private void store(String method, Map<String, String> f) throws JSONException {
        JSONObject u = new JSONObject(f);
        u.put("METHOD", method).put("TIME", LocalDateTime.now().format(TRN_DATE));
        updates.add(u);
    }

    private String nextRef(String prefix) {
        return prefix + System.currentTimeMillis() % 100000000L + String.format("%04d", ++refCounter);
    }

    private String sec(String group, String key) throws JSONException {
        return seed.getJSONObject(group).getString(key);
    }

    /** The first key of res that equals one of names ignoring case, as a string; "NA" when none. */
    private static String pick(JSONObject res, String... names) throws JSONException {
        for (String n : names) {
            for (Iterator<String> it = res.keys(); it.hasNext(); ) {
                String k = it.next();
                if (k.equalsIgnoreCase(n) && !res.isNull(k)) return String.valueOf(res.get(k));
            }
        }
        return "NA";
    }

    private static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String get(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v.trim();
    }

    private static JSONObject ok(Object msg) throws JSONException {
        return new JSONObject().put("STCODE", 0).put("STMSG", msg);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("STCODE", 1).put("STMSG", msg);
    }
}
