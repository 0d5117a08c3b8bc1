/*
 * Forwards a narrow set of requests to the configured Elasticsearch catalogue URL and streams its
 * JSON reply back. doGet, doDelete and doPost each check the path after the servlet mapping and
 * return with an empty response when it is not allowed. Allowed requests go to redirectRequest,
 * which builds the target with createURL and opens it with getHttpURLConnection. It then sends the
 * client body upstream for POST and DELETE, and copies the upstream body to the client.
 */
package nl.ixvodex.archiveserver.webservice;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archiveserver.config.ArchiveServerConfig;
import nl.ixvodex.archiveserver.system.ApplicationContext;
import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.util.IOUtils;

public class ProxyToElastic extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // GET is forwarded only for the bare servlet path, so the target is the catalogue URL
        // itself plus any query string.
        if (req.getPathInfo() != null)
            return;
        redirectRequest(req, resp);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!isScrollPath(req.getPathInfo()))
            return;
        redirectRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String pathInfo = req.getPathInfo();
        // POST passes for a scroll path or for any plain path ending in /_search, such as
        // /index/_search.
        if (!isScrollPath(pathInfo) && !(isPlainPath(pathInfo) && pathInfo.endsWith("/_search")))
            return;
        redirectRequest(req, resp);
    }

    /**
     * Accepts /_search/scroll exactly or with one more segment: /_search/scroll/abc passes, while
     * /_search/scroll/abc/x fails because no slash may follow the scroll id.
     */
    private static boolean isScrollPath(String pathInfo) {
        if (!isPlainPath(pathInfo))
            return false;
        String scrollPath = "/_search/scroll";
        if (pathInfo.equals(scrollPath))
            return true;
        return pathInfo.startsWith(scrollPath + "/") && pathInfo.indexOf('/', scrollPath.length() + 1) < 0;
    }

    private static boolean isPlainPath(String pathInfo) {
        // Null, '?' or '#' and any '.' or '..' segment make a path non-plain; empty segments from
        // leading or doubled slashes still pass.
        if (pathInfo == null || pathInfo.indexOf('?') >= 0 || pathInfo.indexOf('#') >= 0)
            return false;
        for (String segment : pathInfo.split("/")) {
            if (segment.equals(".") || segment.equals(".."))
                return false;
        }
        return true;
    }

    private static void redirectRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ApplicationContext context = ApplicationContextProvider.getContext();
        // With no context or config nothing is written, and the client receives an empty response.
        if (context == null)
            return;
        ArchiveServerConfig archiveServerConfig = context.getArchiveServerConfig();
        if (archiveServerConfig == null)
            return;
        URL url = createURL(req, archiveServerConfig);
        HttpURLConnection connection = getHttpURLConnection(req, url);
        byte[] buffer = new byte[1024];
        // The body is written upstream before the upstream input stream is read, which
        // HttpURLConnection needs to send it with the request.
        if (req.getMethod().equals("POST") || req.getMethod().equals("DELETE"))
            IOUtils.copy(req.getInputStream(), connection.getOutputStream(), buffer);
        // The content type is set before any body bytes are copied, while the response headers can
        // still change.
        resp.setContentType("application/json");
        IOUtils.copy(connection.getInputStream(), resp.getOutputStream(), buffer);
    }

    private static URL createURL(HttpServletRequest req, ArchiveServerConfig archiveServerConfig) throws MalformedURLException {
        String urlString = archiveServerConfig.getElasticSearchCatalogueURL();
        // The path and query are appended unchanged, e.g. base + /_search/scroll + ?scroll=1m.
        if (req.getPathInfo() != null)
            urlString += req.getPathInfo();
        if (req.getQueryString() != null)
            urlString += "?" + req.getQueryString();
        return new URL(urlString);
    }

    private static HttpURLConnection getHttpURLConnection(HttpServletRequest req, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(req.getMethod());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("charset", "utf-8");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        return connection;
    }
}
