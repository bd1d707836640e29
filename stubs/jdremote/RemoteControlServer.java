/*
 * Stand-in for the JDownloader remote control, which cannot be had here. A small HTTP server on
 * 127.0.0.1 that answers what the app asks of it:
 *   /                                          a page naming "JDRemoteControl" (the wizard's check)
 *   /action/add/links/grabber0/start1/<link>   keeps the link, answers "Link(s) added. (<link>)"
 *   /get/downloads/alllist                     the kept links as packages, in the XML JDRC reads
 * Start it with: java -cp target/classes jdremote.RemoteControlServer <port>
 */
package jdremote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteControlServer {

    private static final String ADD = "/action/add/links/grabber0/start1/";
    private static final String LIST = "/get/downloads/alllist";

    private final HttpServer server;
    private final List<String> links = new CopyOnWriteArrayList<>();

    public RemoteControlServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<String> getLinks() {
        return links;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.startsWith(ADD)) {
            String link = path.substring(ADD.length());
            String query = exchange.getRequestURI().getQuery();
            if (query != null) {
                link += "?" + query;
            }
            if (link.length() > 0) {
                links.add(link);
            }
            body = "Link(s) added. (" + link + ")";
        } else if (path.equals(LIST)) {
            body = packages();
        } else {
            body = "<html><body>JDRemoteControl</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One package per kept link, each holding that link as its only file, nothing loaded yet. */
    private String packages() {
        StringBuilder xml = new StringBuilder("<jdownloader>");
        for (String link : links) {
            String name = escape(link.substring(link.lastIndexOf('/') + 1));
            String host = escape(link.replaceFirst("^[a-z]+://", "").split("/")[0]);
            xml.append("<package package_ETA=\"~\" package_linksinprogress=\"0\" package_linkstotal=\"1\"")
                .append(" package_loaded=\"0 B\" package_name=\"").append(name)
                .append("\" package_percent=\"0,00\" package_size=\"0 B\" package_speed=\"0 B\" package_todo=\"0 B\">")
                .append("<file file_hoster=\"").append(host).append("\" file_name=\"").append(name)
                .append("\" file_package=\"").append(name)
                .append("\" file_percent=\"0,00\" file_speed=\"0\" file_status=\"\"/></package>");
        }
        return xml.append("</jdownloader>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    public static void main(String[] args) throws IOException {
        RemoteControlServer s = new RemoteControlServer(Integer.parseInt(args[0]));
        System.out.println("JDownloader remote control stand-in on 127.0.0.1:" + s.getPort());
    }
}
