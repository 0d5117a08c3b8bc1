package nl.ixvodex.archiveserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web application from src/main/webapp in an embedded Jetty, as jetty:run does, with the given archive server config file.
 */
public class ArchiveServerTestServer implements AutoCloseable {

    private final Server server = new Server(0);
    private final String baseUrl;

    public ArchiveServerTestServer(File configFile) throws Exception {
        if (configFile == null) System.clearProperty("ArchiveServerConfig");
        else System.setProperty("ArchiveServerConfig", configFile.getAbsolutePath());
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/deltares-archive-server");
        webApp.setParentLoaderPriority(true);
        server.setHandler(webApp);
        server.start();
        baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/deltares-archive-server";
    }

    public static File exampleConfig() {
        return new File("example/archiveServerConfig.xml");
    }

    public HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(baseUrl + path).openConnection();
    }

    public String get(String path) throws IOException {
        HttpURLConnection connection = open(path);
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return readText(in);
        }
    }

    public static String readText(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
