/*
 * Stand-in for the WS_OutDoor SOAP server (https://SERVER/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws,
 * namespace urn:WS_OutDoor), which can't be had here. It answers the functions the launcher calls
 * from the request and what it stored under the data folder; its licence functions always refuse.
 *
 * Start (from the project root):
 *   java -Djavax.net.ssl.keyStore=stubs/server/localhost.p12 -Djavax.net.ssl.keyStorePassword=changeit \
 *        stubs/server/WSOutDoorServer.java PORT DATA_FOLDER
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WSOutDoorServer {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /** util.Encryption's key: GEN_Register reverses its cipher. */
    private static final byte[] KEY = "WS0utD00r-L4unch".getBytes(StandardCharsets.US_ASCII);

    private final Path data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private WSOutDoorServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        WSOutDoorServer stand = new WSOutDoorServer(Paths.get(args[1]));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws", stand::handle);
        server.start();
        System.out.println("WS_OutDoor stand-in on https://localhost:" + args[0] + ", data in " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Element call = firstElement((Element) DocumentBuilderFactory.newNSInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement().getElementsByTagNameNS(ENV, "Body").item(0));
            Map<String, String> params = new LinkedHashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            String function = call.getLocalName();
            System.out.println(function + " " + params.keySet());
            String result = answer(function, params);
            body = "<ns:" + function + "Response xmlns:ns=\"urn:WS_OutDoor\"><ns:" + function + "Result>" + escape(result)
                    + "</ns:" + function + "Result></ns:" + function + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String answer(String function, Map<String, String> params) throws Exception {
        if (function.equals("GEN_Register")) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            String identifier = new String(cipher.doFinal(Base64.getDecoder().decode(params.get("sIdentifiant"))), StandardCharsets.UTF_8);
            if (!identifier.equals(welcome())) {
                throw new IllegalArgumentException("Unknown identifier");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return token;
        }
        if (!tokens.contains(params.remove("sJeton"))) {
            throw new IllegalArgumentException("Invalid token");
        }
        switch (function) {
            case "LAUNCHER_GetConfigFile":
                Path file = data.resolve(params.get("sIMEI")).resolve("launcher.xml");
                return Files.exists(file) ? Base64.getEncoder().encodeToString(Files.readAllBytes(file)) : "";
            case "DEVICE_GetServer":
                return "ERROR : No licence";
            case "DEVICE_GetLicence":
                return "No";
            case "LAUNCHER_SetAppliAll":
                return store(function, params.get("sIMEI"), params);
            case "DEVICE_SetToken4App":
                return store(function, params.get("sSerial"), params);
            case "APPS_SetVersion":
                store(function, params.get("sLicense"), params);
                return "{\"Status\":\"OK\"}";
            default:
                throw new IllegalArgumentException("Unknown function " + function);
        }
    }

    /** Writes the call's parameters, one "name=value" line each, to DATA/<device>/<function>.txt. */
    private String store(String function, String device, Map<String, String> params) throws IOException {
        StringBuilder lines = new StringBuilder();
        params.forEach((name, value) -> lines.append(name).append('=').append(value).append('\n'));
        Path folder = Files.createDirectories(data.resolve(device));
        Files.write(folder.resolve(function + ".txt"), lines.toString().getBytes(StandardCharsets.UTF_8));
        return "OK";
    }

    /** The welcome text of the current ten-minute slot, as the launcher builds it. */
    private static String welcome() {
        Date now = new Date();
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMdd - HH");
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat minute = new SimpleDateFormat("mm");
        minute.setTimeZone(TimeZone.getTimeZone("UTC"));
        int min = Integer.parseInt(minute.format(now));
        return "Bienvenue chez EXAMPLECORP le " + hour.format(now) + (min / 10) + "0";
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Empty SOAP body");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
