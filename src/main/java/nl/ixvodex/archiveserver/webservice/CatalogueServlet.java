package nl.ixvodex.archiveserver.webservice;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.ixvodex.util.IOUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CatalogueServlet extends HttpServlet {

    private final static Logger log = LogManager.getLogger();

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        try {
            String message =  "This url was used to host the embedded catalogue prior to the 201802 release.\n";
            message += "Now it is used to verify that the correct catalogueURL is configured correctly in the Archives.xml\n";
            message += "The URL "+req.getRequestURL()+" should be used as the catalogueURL in the Archives.xml";
            IOUtils.writeText(resp.getOutputStream(), message);
        } catch (IOException e) {
            log.error("An error occurred when trying to write to the output stream", e);
        }
    }
}
