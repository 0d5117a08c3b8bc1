package nl.ixvodex.archiveserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Runs the web application from src/main/webapp in an embedded Jetty, as jetty:run does, with the given archive server config file.
 */
public class ArchiveServerTestServer implements AutoCloseable {

    private final Server server = new Server(0);
    private final String baseUrl;

    public ArchiveServerTestServer(File configFile) throws Exception {
        if (configFile == null) System.clearProperty("ArchiveServerConfig");
        else System.setProperty("ArchiveServerConfig", configFile.getAbsolutePath());
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/deltares-archive-server");
        // the classes in WEB-INF/classes, as in the war, so that JSF finds the managed beans
        File classes = Files.createTempDirectory("webapp").toFile();
        FileUtils.copyDirectory(new File("target/classes"), new File(classes, "WEB-INF/classes"));
        webApp.setBaseResource(new ResourceCollection(new String[]{"src/main/webapp", classes.getPath()}));
        webApp.setParentLoaderPriority(true);
        // run the servlet container initializers of JSF as jetty:run does
        webApp.setConfigurations(new Configuration[]{new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(),
                new FragmentConfiguration(), new AnnotationConfiguration(), new JettyWebXmlConfiguration()});
        webApp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/javax\\.faces-[^/]*\\.jar$|.*/primefaces-[^/]*\\.jar$");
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

    public HttpURLConnection post(String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = open(path);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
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
