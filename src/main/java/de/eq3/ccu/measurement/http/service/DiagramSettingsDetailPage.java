/*
 * Renders the page for creating or editing a diagram as HTML through a WebUIDetailPage and its
 * template file. It first takes the data source keys from the template whose id matches the
 * diagram's type. Then, for each data source group, it collects the data sources not yet assigned
 * to the diagram whose key that template allows. These are handed to the page together with the
 * diagram as JSON, the assigned sources and the visibility flag.
 */
package de.eq3.ccu.measurement.http.service;

import com.google.gson.Gson;

import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.IDataSourceGroup;
import de.eq3.lib.measurement.IDiagramTemplate;
import de.eq3.lib.measurement.MeasurementService;
import de.eq3.lib.webui.WebUIDetailPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The page to create or edit a diagram.
 */
public class DiagramSettingsDetailPage {

    /**
     * @param notAssignedVisible "1" when the data sources not assigned yet are shown
     */
    public String diagramDetail(HttpDiagram httpDiagram, MeasurementService measurementService,
            String notAssignedVisible) {

        // Die Vorlage des Diagrammtyps legt die anbietbaren Datenquellen fest
        List<String> keys = null;
        // If several templates match, the last match wins. If none matches, keys stays null and
        // the filter below offers every key.
        for (IDiagramTemplate template : measurementService.getDiagramTemplates()) {
            if (template.getId() == httpDiagram.getType()) {
                keys = template.getDataSourceKeys();
            }
        }

        // Nicht zugeordnete Datenquellen je Gruppe
        List<IDataSource> assigned = httpDiagram.getDataSources();
        // Insertion order is kept, so the two lists built from this map below line up index by
        // index.
        Map<IDataSourceGroup, List<IDataSource>> offered = new LinkedHashMap<IDataSourceGroup, List<IDataSource>>();
        for (IDataSourceGroup group : measurementService.getDataSourceGroups()) {
            List<IDataSource> dataSources = new ArrayList<IDataSource>();
            for (IDataSource dataSource : group.getDataSources()) {
                // A source is offered when it is not assigned and either no template matched, the
                // template allows KEY_ALL, or the template lists its key. Assignment is tested
                // with equals through contains.
                if (!assigned.contains(dataSource) && (keys == null || keys.contains(IDataSource.KEY_ALL)
                        || keys.contains(dataSource.getKey()))) {
                    dataSources.add(dataSource);
                }
            }
            // Groups with nothing left to offer are left out of both lists.
            if (!dataSources.isEmpty()) {
                offered.put(group, dataSources);
            }
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("diagramJson", new Gson().toJson(httpDiagram));
        data.put("dataSources", assigned);
        // Parallel to offeredDataSources: entry i here is the group of the list at index i there.
        data.put("dataSourceGroups", new ArrayList<IDataSourceGroup>(offered.keySet()));
        data.put("offeredDataSources", new ArrayList<List<IDataSource>>(offered.values()));
        data.put("notAssignedVisible", notAssignedVisible);
        return new WebUIDetailPage("DiagramSettingsDetailPage", httpDiagram, "DiagramSettingsDetailPage.ftl")
                .toHTML(data);
    }

}
