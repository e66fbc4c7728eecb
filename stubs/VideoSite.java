// Stand-in for the video site's web API servers and the definition-report (feedback) service,
// which can't be reached here. Reached as the HTTP proxy, it answers the parser's requests from a
// catalog file: java stubs/VideoSite.java stubs/catalog.txt 8080
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoSite {

    static List<String[]> catalog = new ArrayList<>();
    static Set<String> tokens = new HashSet<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                catalog.add(line.trim().split("\\s+"));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
        server.createContext("/", VideoSite::handle);
        server.start();
        System.out.println("VideoSite listening on localhost:" + args[1]);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = null;
        int status = 200;
        Matcher m;
        if ((m = Pattern.compile("/ajax/get_webplayinfo/(\\w+)/(\\w+)/mp4").matcher(path)).matches()) {
            for (String[] line : catalog) {
                if (line[0].equals(m.group(1)) && line[1].equals(m.group(2)) && line[2].equals("mp4")) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    List<String> fsps = new ArrayList<>();
                    for (int i = 3; i < line.length; i++) {
                        fsps.add("{\"clarity\":\"" + line[i] + "\",\"url\":\"fsp://" + line[0] + "-" + line[1]
                                + "-" + line[i] + "|" + line[i] + "\"}");
                    }
                    body = "{\"token\":\"" + token + "\",\"fsps\":[" + String.join(",", fsps) + "]}";
                }
            }
        } else if ((m = Pattern.compile("/query/v1/mp4/([\\w-]+)\\.json").matcher(path)).matches()) {
            if (tokens.contains(param(query, "token"))) {
                body = "{\"playlist\":[{\"urls\":[\"http://cdn1.video.example/" + m.group(1)
                        + ".mp4\",\"http://cdn2.video.example/" + m.group(1) + ".mp4\"]}]}";
            } else {
                status = 403;
            }
        } else if (path.equals("/media/")) {
            String mid = param(query, "mid");
            List<String> entries = new ArrayList<>();
            for (String[] line : catalog) {
                if (line[0].equals(mid) && line[2].equals("m3u8")) {
                    List<String> urls = new ArrayList<>();
                    for (int i = 3; i < line.length; i++) {
                        urls.add("\"" + line[i] + "\":{\"url\":\"http://m3u8.video.example/" + mid + "/" + line[1]
                                + "/" + line[i] + ".m3u8\"}");
                    }
                    entries.add("{\"number\":\"" + line[1] + "\",\"mpurls\":{" + String.join(",", urls) + "}}");
                }
            }
            if (!entries.isEmpty()) {
                String pinfos = entries.size() == 1 ? entries.get(0) : "{\"fsps\":[" + String.join(",", entries) + "]}";
                body = "{\"data\":{\"pinfos\":" + pinfos + "}}";
            }
        } else if (path.equals("/feedback/hd")) {
            System.out.println("feedback " + query);
            body = "";
        }
        if (body == null && status == 200) {
            status = 404;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String param(String query, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
        return m.find() ? m.group(1) : null;
    }
}
