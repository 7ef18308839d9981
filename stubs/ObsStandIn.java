// A plain stand-in for the build service's HTTP API, as far as this plugin uses it (see README).
// It builds nothing: it keeps each project's _meta and _config in DIR/<project>/, takes every
// folder DIR/<project>/<package>/ for a package, and plays the scheduler by counting the result
// requests. Credentials are not checked. Run: java stubs/ObsStandIn.java PORT DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ObsStandIn {

    private static Path dir;
    /** Result requests per project since its _meta was last put, or since the start. */
    private static final Map<String, Integer> polls = new HashMap<>();

    public static void main(String[] args) throws IOException {
        dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", ObsStandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + path);
        String[] parts = path.substring(1).split("/");
        int status = 200;
        byte[] answer = new byte[0];
        try {
            if (3 == parts.length && "source".equals(parts[0]) && ("_meta".equals(parts[2]) || "_config".equals(parts[2]))) {
                Path file = dir.resolve(parts[1]).resolve(parts[2]);
                if ("PUT".equals(method)) {
                    Files.createDirectories(file.getParent());
                    Files.write(file, exchange.getRequestBody().readAllBytes());
                    if ("_meta".equals(parts[2])) {
                        polls.remove(parts[1]);
                    }
                } else {
                    answer = Files.readAllBytes(file);
                }
            } else if (3 == parts.length && "build".equals(parts[0]) && "_result".equals(parts[2])) {
                // getPath drops any query, so every result request lists all packages,
                // repositories and architectures, while the real service narrows the list by its
                // package, repository and arch parameters.
                answer = results(parts[1]).getBytes(StandardCharsets.UTF_8);
            } else if (6 == parts.length && "build".equals(parts[0]) && "_log".equals(parts[5])) {
                // The repository and architecture segments are ignored, so a package has one log
                // for all of them, while the real service keeps a log per repository and
                // architecture.
                answer = Files.readAllBytes(dir.resolve(parts[1]).resolve(parts[4]).resolve("_log"));
            } else {
                // Every other path gets 404 here, though the real service answers many more
                // routes.
                throw new NoSuchFileException(path);
            }
        } catch (NoSuchFileException e) {
            status = 404;
            answer = ("<status code=\"not_found\">\n  <summary>" + path + " not found</summary>\n</status>\n").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            answer = ("<status code=\"error\">\n  <summary>" + e + "</summary>\n</status>\n").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, 0 == answer.length ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * One result for each repository and architecture of the project's meta. The first answer is
     * dirty and scheduling, the second building, from the third on published with each package's
     * code from its _status file (succeeded without one).
     */
    private static String results(String project) throws Exception {
        Element meta = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(Files.readAllBytes(dir.resolve(project).resolve("_meta")))).getDocumentElement();
        int poll = polls.merge(project, 1, Integer::sum);
        String state = 1 == poll ? "scheduling" : 2 == poll ? "building" : "published";
        List<Path> packages;
        try (Stream<Path> files = Files.list(dir.resolve(project))) {
            packages = files.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        StringBuilder xml = new StringBuilder("<resultlist state=\"" + poll + "\">\n");
        NodeList repositories = meta.getElementsByTagName("repository");
        for (int i = 0; i < repositories.getLength(); i++) {
            Element repository = (Element) repositories.item(i);
            NodeList archs = repository.getElementsByTagName("arch");
            for (int j = 0; j < archs.getLength(); j++) {
                xml.append("  <result project=\"").append(project).append("\" repository=\"").append(repository.getAttribute("name"))
                    .append("\" arch=\"").append(archs.item(j).getTextContent().trim()).append("\" code=\"").append(state)
                    .append("\" state=\"").append(state).append(1 == poll ? "\" dirty=\"true\">\n" : "\">\n");
                for (Path pack : packages) {
                    Path statusFile = pack.resolve("_status");
                    String code = 1 == poll ? "scheduled" : 2 == poll ? "building"
                        : Files.exists(statusFile) ? new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8).trim() : "succeeded";
                    xml.append("    <status package=\"").append(pack.getFileName()).append("\" code=\"").append(code).append("\"/>\n");
                }
                xml.append("  </result>\n");
            }
        }
        return xml.append("</resultlist>\n").toString();
    }
}
