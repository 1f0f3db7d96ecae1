// Stand-in for the tracker server https://tracker-server.example, which can't be had here.
// Serves over HTTPS on 127.0.0.1:443 with the key store that the build makes (see README):
//   GET /1669appsetting.php  the settings in stubs/appsetting.json
//   GET /1669beacon.php      prints one line with the beacon's fields, decoded, and answers 200
//   GET /                    the site page: a form that stores name and detail as the cookies yourname and yourdetail
// Start: java stubs/TrackerServer.java KEYSTORE PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerServer {
    static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>EMS Radar</title></head><body>"
            + "<form onsubmit=\"for (const id of ['yourname', 'yourdetail']) document.cookie = id + '='"
            + " + document.getElementById(id).value + '; path=/; max-age=31536000'; return false\">"
            + "<p><input id=\"yourname\" placeholder=\"ตั้งชื่อของคุณ\" required></p>"
            + "<p><input id=\"yourdetail\" placeholder=\"detail\" required></p>"
            + "<p><button>Save</button></p></form></body></html>";

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/1669appsetting.php", exchange ->
                reply(exchange, 200, "application/json", Files.readAllBytes(Path.of("stubs/appsetting.json"))));
        server.createContext("/1669beacon.php", exchange -> {
            StringBuilder line = new StringBuilder("beacon");
            String query = exchange.getRequestURI().getRawQuery();
            for (String field : query == null ? new String[0] : query.split("&")) {
                String[] pair = field.split("=", 2);
                line.append(' ').append(pair[0]).append('=')
                        .append(pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            System.out.println(line);
            reply(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            boolean site = exchange.getRequestURI().getPath().equals("/");
            reply(exchange, site ? 200 : 404, "text/html; charset=utf-8", (site ? PAGE : "Not found").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("tracker-server.example stand-in on https://127.0.0.1:443");
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
