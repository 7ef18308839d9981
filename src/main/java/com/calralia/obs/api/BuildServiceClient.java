/*
 * Talks to the build service over HTTP. Each public call builds a path under /source or /build and
 * goes through request, which adds the Basic authorization header, sends an optional UTF-8 body
 * and turns any non-2xx answer or I/O error into a BuildServiceException. XML answers are parsed
 * with the JDK DOM parser into Project, Repository and Result objects, while createProject goes
 * the other way and builds the meta document from a Project. Enum attributes are read with value,
 * which matches names in any case and maps an absent attribute to a fallback, so the DEFAULT modes
 * that createProject leaves out come back as DEFAULT.
 */
package com.calralia.obs.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Speaks the build service's HTTP API with Basic authentication. Every failed call, an answer other
 * than 2xx included, is a {@link BuildServiceException} that names the call.
 */
public class BuildServiceClient {

    private final String url;
    /**
     * Complete Authorization header value, computed once in the constructor and sent unchanged
     * with every request.
     */
    private final String authorization;

    public BuildServiceClient(String url, String login, String password) {
        this.url = url;
        // The credentials are joined as login:password, turned into UTF-8 bytes and then Base64,
        // the form HTTP Basic authentication expects.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True if the server has the project's meta, false if it answers 404.
     */
    public boolean existsProject(Project project) throws BuildServiceException {
        // Only a 404 yields null here because mayBeMissing is true; any other failure, such as 401
        // or 500, still throws instead of reporting false.
        return null != request("GET", "/source/" + project.getName() + "/_meta", null, true);
    }

    /**
     * Creates the project, or replaces its meta, then sets its build configuration.
     */
    public void createProject(Project project) throws BuildServiceException {
        // The meta is built as a DOM tree: a project root carrying the name, then title, an empty
        // description, the maintainer as person, then one repository element for each repository
        // in list order.
        Document meta = newDocument();
        Element root = append(meta, meta, "project");
        root.setAttribute("name", project.getName());
        append(meta, root, "title").setTextContent(project.getTitle());
        append(meta, root, "description");
        Element person = append(meta, root, "person");
        person.setAttribute("userid", project.getMaintainer());
        person.setAttribute("role", "maintainer");
        for (Repository repository : project.getRepositories()) {
            Element element = append(meta, root, "repository");
            element.setAttribute("name", repository.getName());
            // A DEFAULT trigger writes no rebuild attribute; other constants go out lower-cased,
            // so LOCAL becomes rebuild="local".
            if (BuildTrigger.DEFAULT != repository.getRebuild()) {
                element.setAttribute("rebuild", repository.getRebuild().name().toLowerCase(Locale.ROOT));
            }
            // Same rule as rebuild: NEVER becomes block="never", and DEFAULT writes nothing.
            if (BlockMode.DEFAULT != repository.getBlock()) {
                element.setAttribute("block", repository.getBlock().name().toLowerCase(Locale.ROOT));
            }
            // Paths and archs come from sets, so their order in the meta follows the iteration
            // order of the sets given to Repository, not the order they were added.
            for (Path path : repository.getPaths()) {
                Element pathElement = append(meta, element, "path");
                pathElement.setAttribute("project", path.getProject());
                pathElement.setAttribute("repository", path.getRepository());
            }
            for (Architecture arch : repository.getArchs()) {
                // name() keeps the constant's spelling, so x86_64 is written as is, unlike rebuild
                // and block, which are lower-cased.
                append(meta, element, "arch").setTextContent(arch.name());
            }
        }
        // The meta is sent before the configuration and both calls throw on failure, so a refused
        // meta stops the method before the configuration is sent.
        request("PUT", "/source/" + project.getName() + "/_meta", Tools.transform(meta), false);
        request("PUT", "/source/" + project.getName() + "/_config", project.getBuildConfiguration(), false);
    }

    /**
     * The project's build configuration exactly as the server holds it.
     */
    public String getProjectConfig(String projectName) throws BuildServiceException {
        // Returned as raw text, not parsed, so it can be compared character for character with the
        // configuration a Project holds.
        return request("GET", "/source/" + projectName + "/_config", null, false);
    }

    /**
     * Reads the project's repositories and the names of its disabled repositories from its meta.
     */
    public Project getRepositoryList(String projectName) throws BuildServiceException {
        // A missing project is an error here, unlike in existsProject, because mayBeMissing is
        // false.
        Element root = parse(request("GET", "/source/" + projectName + "/_meta", null, false)).getDocumentElement();
        // The title is set to the name and the maintainer to null, because only repositories and
        // disabled names are read back from the meta.
        Project project = new Project(projectName, projectName, null);
        NodeList repositories = root.getElementsByTagName("repository");
        for (int i = 0; i < repositories.getLength(); i++) {
            Element repository = (Element) repositories.item(i);
            Set<Path> paths = new HashSet<Path>();
            // getElementsByTagName searches all descendants of this repository element, so only
            // the path elements nested inside it are collected.
            NodeList pathElements = repository.getElementsByTagName("path");
            for (int j = 0; j < pathElements.getLength(); j++) {
                Element path = (Element) pathElements.item(j);
                paths.add(new Path(path.getAttribute("project"), path.getAttribute("repository")));
            }
            Set<Architecture> archs = new HashSet<Architecture>();
            NodeList archElements = repository.getElementsByTagName("arch");
            for (int j = 0; j < archElements.getLength(); j++) {
                // The text is trimmed so surrounding whitespace does not break the match; an empty
                // arch element adds null because the fallback is null.
                archs.add(value(Architecture.class, archElements.item(j).getTextContent().trim(), null));
            }
            // DOM getAttribute returns an empty string for a missing attribute, so an absent
            // rebuild or block maps back to DEFAULT, which mirrors createProject leaving DEFAULT
            // out.
            project.addRepository(new Repository(repository.getAttribute("name"), paths, archs,
                value(BuildTrigger.class, repository.getAttribute("rebuild"), BuildTrigger.DEFAULT),
                value(BlockMode.class, repository.getAttribute("block"), BlockMode.DEFAULT)));
        }
        // Disabled names are gathered from every disable element under any build element, and only
        // their repository attribute is kept; a disable without one adds the empty string.
        NodeList builds = root.getElementsByTagName("build");
        for (int i = 0; i < builds.getLength(); i++) {
            NodeList disables = ((Element) builds.item(i)).getElementsByTagName("disable");
            for (int j = 0; j < disables.getLength(); j++) {
                project.getDisabledRepositories().add(((Element) disables.item(j)).getAttribute("repository"));
            }
        }
        return project;
    }

    /**
     * The project's build results, one for each repository and architecture.
     * @param packageName The package to ask for, or <code>null</code> for all packages.
     */
    public Result[] getProjectStatus(String projectName, String packageName) throws BuildServiceException {
        String path = "/build/" + projectName + "/_result";
        if (null != packageName) {
            try {
                // The package name is URL-encoded as UTF-8 so that spaces and plus signs survive
                // the query string; for example "a b" becomes a+b.
                path += "?package=" + URLEncoder.encode(packageName, "UTF-8");
            } catch (IOException e) {
                throw new BuildServiceException(e.getMessage(), e);
            }
        }
        // Each result element becomes one Result; an answer with no result elements gives an empty
        // array.
        NodeList resultElements = parse(request("GET", path, null, false)).getElementsByTagName("result");
        Result[] results = new Result[resultElements.getLength()];
        for (int i = 0; i < results.length; i++) {
            Element result = (Element) resultElements.item(i);
            NodeList statusElements = result.getElementsByTagName("status");
            PackageStatus[] statuses = new PackageStatus[statusElements.getLength()];
            for (int j = 0; j < statuses.length; j++) {
                Element status = (Element) statusElements.item(j);
                // Codes map regardless of case, so code="failed" gives Code.FAILED; a missing code
                // gives null.
                statuses[j] = new PackageStatus(status.getAttribute("package"), value(Code.class, status.getAttribute("code"), null));
            }
            // The answer names only the repository, so a bare Repository is built with empty paths
            // and archs and DEFAULT modes; it equals a repository read from the meta only if that
            // one has the same empty shape.
            Repository repository = new Repository(result.getAttribute("repository"), new HashSet<Path>(), new HashSet<Architecture>(), BuildTrigger.DEFAULT, BlockMode.DEFAULT);
            // dirty is true only for the exact text true; an absent or any other value counts as
            // false.
            results[i] = new Result(repository, value(Architecture.class, result.getAttribute("arch"), null),
                value(State.class, result.getAttribute("state"), null), "true".equals(result.getAttribute("dirty")), statuses);
        }
        return results;
    }

    public String getPackageLogByName(String projectName, String repositoryName, Architecture arch, String packageName) throws IOException, BuildServiceException {
        return request("GET", "/build/" + projectName + "/" + repositoryName + "/" + arch.name() + "/" + packageName + "/_log", null, false);
    }

    /**
     * Sends one call and returns the answer's text, or <code>null</code> for a 404 when
     * <code>mayBeMissing</code> is set.
     */
    private String request(String method, String path, String body, boolean mayBeMissing) throws BuildServiceException {
        // Kept for messages, so every error names the method and path, as in GET /source/x/_meta
        // failed: Connection refused.
        String call = method + " " + path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", authorization);
            // Output is enabled only when there is a body, so GET calls send none.
            if (null != body) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            // Reading the status completes the exchange; an unreachable server raises IOException
            // here, and the outer catch turns it into a "... failed" message.
            int status = connection.getResponseCode();
            if (mayBeMissing && HttpURLConnection.HTTP_NOT_FOUND == status) {
                return null;
            }
            // Integer division picks the status class: 200 and 204 give 2 and pass, while 301
            // gives 3 and a 404 without mayBeMissing gives 4, and both of those are errors.
            boolean ok = 2 == status / 100;
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // Error answers are read from the error stream, which is null when the server sent no
            // body; in that case the text stays empty.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            if (null != in) {
                try {
                    Tools.transfer(in, answer);
                } finally {
                    in.close();
                }
            }
            String text = new String(answer.toByteArray(), StandardCharsets.UTF_8);
            if (!ok) {
                // When the body is status XML, the message carries only its summary instead of the
                // whole document.
                throw new BuildServiceException(call + " answered " + status + ": " + summary(text));
            }
            return text;
        } catch (IOException e) {
            throw new BuildServiceException(call + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * The summary of a status XML, or the whole text when it has none.
     */
    private static String summary(String text) {
        try {
            // Text that does not parse makes parse throw, which is caught below so that the raw
            // text is returned; only the first summary element is used.
            NodeList summary = parse(text).getElementsByTagName("summary");
            if (summary.getLength() > 0) {
                return summary.item(0).getTextContent();
            }
        } catch (BuildServiceException e) {
            // Not XML: the text itself is the best summary.
        }
        return text;
    }

    /**
     * The constant whose name matches the text in any case, or the fallback for an empty text.
     */
    private static <E extends Enum<E>> E value(Class<E> type, String text, E fallback) throws BuildServiceException {
        // An empty text means the attribute was absent and gets the fallback, so
        // value(BuildTrigger.class, "", DEFAULT) is DEFAULT.
        if (text.isEmpty()) {
            return fallback;
        }
        // Matching ignores case, so "local" finds LOCAL; a text that matches no constant, such as
        // "weekly", throws Unknown BuildTrigger: "weekly".
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(text)) {
                return constant;
            }
        }
        throw new BuildServiceException("Unknown " + type.getSimpleName() + ": \"" + text + "\".");
    }

    /**
     * A new factory and builder are made for each call, and any configuration error becomes a
     * BuildServiceException.
     */
    private static Document newDocument() throws BuildServiceException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new BuildServiceException(e.getMessage(), e);
        }
    }

    private static Document parse(String text) throws BuildServiceException {
        try {
            // The text is turned back into UTF-8 bytes, the charset request decoded it with, and
            // malformed XML becomes a BuildServiceException.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new BuildServiceException("Could not read the answer: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the element in document and appends it under parent, which is the document itself
     * for the root, then returns it so that attributes or text can be set.
     */
    private static Element append(Document document, org.w3c.dom.Node parent, String tag) {
        Element element = document.createElement(tag);
        parent.appendChild(element);
        return element;
    }
}
