// Stand-in for the forecast server's API (https://pelrono.com/apps/api/get.php), which can't be
// had here. It serves HTTPS on 127.0.0.1:443 with the build's self-signed certificate (the trust
// store given by javax.net.ssl.trustStore); stubs/hosts maps the host to this machine. It answers
// "flyability,crossability" (and ",spot value" when spot >= 0), each between 0 and 1 and computed
// from the request, or "error", which has no comma, when the check or a parameter is wrong.
// No weather model.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ForecastServer {
    private static HttpsServer server;

    public static void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/apps/api/get.php", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    static String answer(String query) {
        int at = query == null ? -1 : query.lastIndexOf("&check=");
        if (at < 0 || !query.substring(at + 7).equals(check(query.substring(0, at))))
            return "error";
        Map<String, String> params = new HashMap<>();
        for (String pair : query.substring(0, at).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        try {
            String date = LocalDate.parse(params.get("date")).toString();
            float lat = Float.parseFloat(params.get("lat"));
            float lon = Float.parseFloat(params.get("lon"));
            int spot = Integer.parseInt(params.get("spot"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || params.getOrDefault("ver", "").isEmpty())
                return "error";
            return values(date, lat, lon, spot);
        } catch (RuntimeException e) {
            return "error";
        }
    }

    /** The answer for a valid request. */
    public static String values(String date, float lat, float lon, int spot) {
        String place = date + "/" + lat + "/" + lon;
        String answer = value("fly/" + place) + "," + value("cross/" + place);
        return spot >= 0 ? answer + "," + value("spot/" + spot + "/" + place) : answer;
    }

    private static String value(String seed) {
        return String.format(Locale.ROOT, "%.3f", (seed.hashCode() & 0xffff) / 65535.0);
    }

    /** MD5 of the text in hex; then every fourth character, read from the end. */
    private static String check(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII));
            String hex = String.format("%032x", new BigInteger(1, digest));
            StringBuilder check = new StringBuilder();
            for (int i = hex.length() - 1; i >= 0; i -= 4)
                check.append(hex.charAt(i));
            return check.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
