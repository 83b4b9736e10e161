// Stand-in for the web sites that MobiBrowser names: RBC (www.rbc.ru), lib.ru (www.lib.ru)
// and Google search (www.google.com/search). These machines have no internet, so this
// small HTTP proxy answers for those hosts from the pages under stubs/web/<host>/.
// Start it from the project root: java stubs/WebStub.java 8080
// and point the browser's JVM at it: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
// Each request line is printed on stdout.

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Answers each connection on its own thread from the files under stubs/web, reading only the
 * request line and ignoring the method, headers and body, and always sends windows-1251 HTML with
 * Connection: close, so any page the real sites serve in another encoding or differently by method
 * comes back differently here.
 */
public class WebStub {
    static final Path WEB = Paths.get("stubs", "web");
    static final Charset CP1251 = Charset.forName("windows-1251");

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("WebStub listening on " + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine());
            System.out.println(requestLine);
            String[] parts = requestLine.split(" ");
            URI uri = URI.create(parts[1]);
            String host = uri.getHost();
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (path.endsWith("/")) path += "index.html";
            String page;
            // Unlike Google search, results come only from the local stub pages, sorted by path
            // and titled from each page, and only the q and lr parameters have any effect.
            if ("www.google.com".equals(host) && path.equals("/search")) {
                page = search(query(uri.getRawQuery()));
            } else {
                Path file = host == null ? null : WEB.resolve(host).resolve(path.substring(1)).normalize();
                page = file != null && file.startsWith(WEB) && Files.isRegularFile(file) ? Files.readString(file) : null;
            }
            byte[] body = (page == null ? "<html><body>404 Not Found</body></html>" : page).getBytes(CP1251);
            OutputStream out = socket.getOutputStream();
            out.write(((page == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                       + "\r\nContent-Type: text/html; charset=windows-1251\r\nContent-Length: " + body.length
                       + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            System.out.flush();
        } catch (Exception e) {
            System.out.println("WebStub error: " + e);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // A page of links to the stub pages holding every word of q (ignoring case);
    // lr=lang_ru keeps only the pages in Russian
    static String search(Map<String, String> params) throws IOException {
        String[] words = params.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        boolean russianOnly = "lang_ru".equals(params.get("lr"));
        StringBuilder links = new StringBuilder();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(WEB)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            String html = Files.readString(file);
            String text = html.replaceAll("(?s)<(script|style).*?</\\1>", " ").replaceAll("<[^>]*>", " ").toLowerCase();
            boolean match = !russianOnly || text.matches("(?s).*[а-яё].*");
            for (String word : words) match &= text.contains(word);
            if (match) {
                Path rel = WEB.relativize(file);
                Matcher title = Pattern.compile("(?si)<title>(.*?)</title>").matcher(html);
                String url = "http://" + rel.getName(0) + "/" + rel.subpath(1, rel.getNameCount()).toString().replace(File.separatorChar, '/');
                links.append("<li><a href=\"").append(url).append("\">")
                     .append(title.find() ? title.group(1).trim() : url).append("</a>\n");
            }
        }
        return "<html><head><title>Поиск</title></head><body>\n<h1>Результаты поиска</h1>\n"
            + (links.length() == 0 ? "<p>Ничего не найдено\n" : links.toString())
            + "</body></html>\n";
    }
}
