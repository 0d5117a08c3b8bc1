/*
 * Answers GET requests with a plain text body made of the configured archive server name, a space
 * and the implementation version, both read again from the shared application context on each
 * call.
 */
package nl.ixvodex.archiveserver.webservice;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.archiveserver.system.ApplicationContextProvider;
import nl.ixvodex.util.IOUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NameServlet extends HttpServlet {

    private static final Logger log = LogManager.getLogger();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        String name = ApplicationContextProvider.getContext().getArchiveServerConfig().getArchiveServerName();

        String version = ApplicationContextProvider.getContext().getArchiveServerInfo().getFewsImplementationVersion();

        try {
            // If writing fails, the error is only logged and no error status is set, so the client
            // may get a partial or empty body.
            IOUtils.writeText(resp.getOutputStream(), name + " " + version);
        } catch (IOException e) {
            log.error("An error occurred when writing to the output stream", e);
        }
    }
}
