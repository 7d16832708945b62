/*
 * Renders the diagram list page as HTML from all diagrams of the measurement service, through a
 * WebUIListPage and its template file.
 */
package de.eq3.ccu.measurement.http.service;

import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.webui.WebUIListPage;

/**
 * The diagram settings list page.
 */
public class DiagramSettingsListPage {

    public String diagramList(MeasurementService measurementService) {
        return new WebUIListPage("DiagramSettingsListPage", measurementService.getDiagrams(),
                "DiagramSettingsListPage.ftl").toHTML();
    }

}
