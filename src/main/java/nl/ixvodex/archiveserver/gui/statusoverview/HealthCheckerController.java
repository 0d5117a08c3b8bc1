/*
 * Hands the page the current list of health check components from the application's health
 * checker, fetching it anew on each call.
 */
package nl.ixvodex.archiveserver.gui.statusoverview;

import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import nl.ixvodex.archiveserver.healthchecker.HealthCheckComponent;

import static nl.ixvodex.archiveserver.system.ApplicationContextProvider.getContext;

@ManagedBean(eager = true)
@ViewScoped
public class HealthCheckerController {

    public List<HealthCheckComponent> getChecks() {
        return getContext().getHealthChecker().getChecks();
    }
}
