import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's score server, which is not rebuilt. It serves /score.php on a port of
 * this machine, keeps the "a" value of each submission as it came (it decodes nothing) and
 * answers with how many submissions it holds. The game reaches it through a proxy setting:
 * start the emulator's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Start: java -cp target/classes ScoreServer PORT
 */
public class ScoreServer {

    final List<String> submissions = Collections.synchronizedList(new ArrayList<>());
    final HttpServer server;

    ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/score.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String value = "";
            for (String part : query == null ? new String[0] : query.split("&")) {
                if (part.startsWith("a=")) {
                    value = part.substring(2);
                }
            }
            submissions.add(value);
            byte[] body = ("ok " + submissions.size()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ScoreServer scores = new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("score server on http://127.0.0.1:" + scores.server.getAddress().getPort() + "/score.php");
    }
}
