// Stand-in for the parking backend (Test environment), which can't be had here: a small working replacement
// written from SostaService's calls. Start it from the project root: java stubs/SostaStub.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SostaStub {

    static final int PORT = 18080;
    static final String PATH = "/plusnetworking/sosta.v1se.test/Account/";
    // The signing secret that the library's stored key decrypts to.
    static final byte[] SECRET = "sosta-stub-hmac-secret".getBytes(StandardCharsets.US_ASCII);
    static final String[] FIELDS = {"Tessera", "Guid", "Vettore", "RifVendita", "DataTermine"};
    static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    static final List<Map<String, String>> soste = new ArrayList<>();
    static final Set<String> requestIds = new HashSet<>();

    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/soste.csv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split(";");
            Map<String, String> sosta = new LinkedHashMap<>();
            for (int i = 0; i < FIELDS.length; i++) {
                sosta.put(FIELDS[i], values[i]);
            }
            soste.add(sosta);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext(PATH, SostaStub::handle);
        server.start();
        System.out.println("SostaStub listening on " + PORT + PATH + " with " + soste.size() + " parkings");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(PATH.length());
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "");
        } else if (!signed(exchange.getRequestHeaders().getFirst("Sign"))) {
            reply(exchange, 401, "");
        } else {
            Map<String, String> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String answer;
            switch (action) {
                case "SosteAttive":
                    answer = sosteAttive(request);
                    break;
                case "ProlungaSosta":
                case "FineSosta":
                    answer = update(action, request);
                    break;
                default:
                    reply(exchange, 404, "");
                    return;
            }
            reply(exchange, 200, answer);
        }
    }

    /** Sign is clientId:requestId:timestamp:Base64(HmacSHA1(clientId + requestId + timestamp)); a request id is taken once. */
    static boolean signed(String sign) {
        String[] parts = sign == null ? new String[0] : sign.split(":");
        if (parts.length != 4) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            byte[] expected = mac.doFinal((parts[0] + parts[1] + parts[2]).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(Base64.getEncoder().encodeToString(expected).getBytes(StandardCharsets.US_ASCII),
                    parts[3].getBytes(StandardCharsets.US_ASCII)) && requestIds.add(parts[1]);
        } catch (Exception e) {
            return false;
        }
    }

    static String sosteAttive(Map<String, String> request) {
        if (request.get("Tessera") == null) {
            return esito(false, "Tessera mancante", "");
        }
        StringBuilder list = new StringBuilder();
        for (Map<String, String> sosta : soste) {
            if (sosta.get("Tessera").equals(request.get("Tessera"))) {
                list.append(list.length() == 0 ? "" : ",").append(toJson(sosta));
            }
        }
        return esito(true, "", ",\"SosteAttive\":[" + list + "]");
    }

    static String update(String action, Map<String, String> request) {
        if (request.get("Tessera") == null) {
            return esito(false, "Tessera mancante", "");
        }
        for (Map<String, String> sosta : soste) {
            if (sosta.get("Tessera").equals(request.get("Tessera")) && sosta.get("Guid").equals(request.get("Guid"))) {
                if (action.equals("FineSosta")) {
                    soste.remove(sosta);
                    return esito(true, "", "");
                }
                if (request.get("DataTermine") == null) {
                    return esito(false, "DataTermine mancante", "");
                }
                sosta.put("DataTermine", request.get("DataTermine"));
                return esito(true, "", ",\"Sosta\":" + toJson(sosta));
            }
        }
        return esito(false, "Sosta " + request.get("Guid") + " non attiva sulla tessera " + request.get("Tessera"), "");
    }

    static String esito(boolean ok, String message, String rest) {
        return "{\"Esito\":" + ok + ",\"MsgEsito\":\"" + escape(message) + "\"" + rest + "}";
    }

    static String toJson(Map<String, String> sosta) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> field : sosta.entrySet()) {
            json.append(json.length() == 1 ? "" : ",").append('"').append(field.getKey()).append("\":\"")
                    .append(escape(field.getValue())).append('"');
        }
        return json.append('}').toString();
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Reads the flat object of strings that SostaService sends. */
    static Map<String, String> parse(String body) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher pair = PAIR.matcher(body);
        while (pair.find()) {
            values.put(pair.group(1), pair.group(2).replaceAll("\\\\(.)", "$1"));
        }
        return values;
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
