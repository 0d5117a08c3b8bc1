/*
 * Immutable row for a status table, pairing a component name with its status text and an error
 * flag. The package-private constructor limits creation to this package.
 */
package nl.ixvodex.archiveserver.gui.statusoverview;

public class StatusArchiveComponent {

    private final String component;
    private final String status;
    private final boolean error;

    StatusArchiveComponent(String component, String status, boolean error) {
        this.component = component;
        this.status = status;
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public String getComponent() {
        return component;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Maps the error flag to the CSS class used to style the table row.
     */
    public String getRowStyleClass() {
        return error ? "error" : "success";
    }
}
