// Stand-in for the diagnostics and usage servers, for runs on this machine: it takes the JSON that
// HttpDiagnosticSender POSTs to any path, prints "<path> <body>" on one line, and answers 204 as
// the sender expects. Run: java stubs/collector/ReportCollector.java [port], then start the app
// with -Dvoice.reports.origin=http://127.0.0.1:<port>. Port 0 takes a free one; the first line
// printed names it.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportCollector {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post) synchronized (System.out) {
                System.out.println(exchange.getRequestURI().getPath() + " " + body.replace('\n', ' '));
                System.out.flush();
            }
            exchange.sendResponseHeaders(post ? 204 : 405, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }
}
