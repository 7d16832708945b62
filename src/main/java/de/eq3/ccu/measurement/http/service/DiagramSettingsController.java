/*
 * Serves the HTTP endpoints behind the diagram settings pages: listing, deleting, creating and
 * editing diagrams, adding or removing data sources in the edit dialog, and switching a diagram's
 * active, operable and visible flags. Every handler first checks the "sid" query parameter with
 * SessionVerifier. All handlers except the list page then fetch the MeasurementService singleton
 * and give up with error code "0" when it is missing or datalogging is not initialised. Results
 * come back as JSON from JsonResponseFactory, and the dialog endpoints wrap HTML rendered by
 * DiagramSettingsDetailPage inside it. The add and remove data source endpoints hold no state
 * between calls: each takes the whole diagram being edited from the request body and returns the
 * re-rendered dialog, and only /save calls createDiagram or updateDiagram.
 */
package de.eq3.ccu.measurement.http.service;

import com.google.gson.Gson;

import de.eq3.ccu.http.service.JsonResponseFactory;
import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.ccu.measurement.http.service.intern.HttpDiagram;
import de.eq3.lib.measurement.IDataSource;
import de.eq3.lib.measurement.IDataSourceGroup;
import de.eq3.lib.measurement.MeasurementService;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST controller for the diagram settings pages.
 */
@Path("/diagram/settings")
public class DiagramSettingsController {

    /** Maximales Anzahl Diagramme. */
    private static final int MAX_DIAGRAMS = 50;

    /** Maximales Anzahl Datenquellen in einem Diagramm. */
    private static final int MAX_DATASOURCES = 15;

    /**
     * Delivers the diagram list page.
     * 
     * @param sessionId
     *            the session id
     * 
     * @return the string
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String get(@QueryParam("sid") final String sessionId) {
        // The GET variant delegates to the POST handler, so both verbs return the same page.
        return index(sessionId);
    }

    /**
     * Index.
     * 
     * @param sessionId
     *            the session id
     * 
     * @return the string
     */
    @POST
    @Produces(MediaType.TEXT_HTML)
    public String index(@QueryParam("sid") final String sessionId) {
        // This endpoint produces text/html, so an expired session returns a small HTML page rather
        // than the JSON session-invalid response used elsewhere. Its ${...} placeholders are left
        // untranslated here.
        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();

            // A missing service gives an empty body. Unlike the JSON endpoints, the list page does
            // not call isDataloggingInitialized.
            if (measurementService == null) {
                return "";
            }

            return new DiagramSettingsListPage().diagramList(measurementService);
        }
    }

    /**
     * Delete diagram.
     * 
     * @param sessionId
     *            the session id
     * @param body
     *            the body
     * 
     * @return the string
     */
    @POST
    @Path("/delete")
    public String deleteDiagram(@QueryParam("sid") final String sessionId, final String body) {
        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();
            final Gson gson = new Gson();

            // Gson reads the body into a raw map of untyped JSON values. Each value is then turned
            // into text with toString before it is parsed. A body without an "id" key fails here
            // with an exception, before the datalogging check below runs.
            final Map<String, Object> parameter = gson.fromJson(body, java.util.Map.class);

            final int id = Integer.parseInt(parameter.get("id").toString());

            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // The boolean from deleteDiagram picks the response. Error code "1" marks a refusal by
            // the service, while "0" is kept for uninitialised datalogging.
            if (measurementService.deleteDiagram(id)) {
                return JsonResponseFactory.getInstance().getValidResponse("deleted").toJson();
            } else {
                return JsonResponseFactory.getInstance().getInvalidResponse("1", "not deleted").toJson();
            }
        }
    }

    /**
     * Show the diagram type selection dialog.
     * 
     * @param sessionId
     *            the session id
     * 
     * @return the string
     */
    @POST
    @Path("/showDiagramType")
    public String showDiagramTypeDialog(@QueryParam("sid") final String sessionId) {
        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();

            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                // Error code "0" and the key "diagramDataloggingNotInitialised" are the same in
                // every JSON handler, so the client can treat this case alike everywhere.
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // Ist die maximale Anzahl an Diagrammen erreicht?
            if (measurementService.getDiagrams().size() < MAX_DIAGRAMS) {
                // Dialogaufbau
                return JsonResponseFactory.getInstance().getValidResponse("").toJson();
            } else {
                // This branch runs once the service holds MAX_DIAGRAMS (50) or more diagrams. With
                // 49 diagrams the check passes and an empty valid response is returned instead.
                return JsonResponseFactory.getInstance().getInvalidResponse("1", "diagramTooManyDiagrams").toJson();
            }
        }
    }

    /**
     * Show the adding diagram page.
     * 
     * @param sessionId
     *            the session id
     * @param diagramType
     *            the diagram type
     * 
     * @return the string
     */
    @POST
    @Path("/showAdd")
    public String showAddingDiagram(@QueryParam("sid") final String sessionId,
            @QueryParam("diagramType") final int diagramType) {

        // diagramType is a primitive int query parameter. Under JAX-RS an absent parameter
        // therefore arrives as 0 rather than null.
        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();

            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // Ist die maximale Anzahl an Diagrammen erreicht?
            if (measurementService.getDiagrams().size() < MAX_DIAGRAMS) {
                // A fresh HttpDiagram with only its type set is rendered as the new-diagram
                // dialog. The third diagramDetail argument is fixed to "0" when a dialog is first
                // opened.
                final HttpDiagram httpDiagram = new HttpDiagram();
                // Typ festlegen
                httpDiagram.setType(diagramType);

                // Dialogaufbau
                return JsonResponseFactory.getInstance()
                        .getValidResponse(
                                new DiagramSettingsDetailPage().diagramDetail(httpDiagram, measurementService, "0"))
                        .toJson();
            } else {
                // The 50-diagram limit from showDiagramTypeDialog is checked again on this path,
                // so calling this endpoint directly cannot bypass it.
                return JsonResponseFactory.getInstance().getInvalidResponse("1", "diagramTooManyDiagrams").toJson();
            }
        }
    }

    /**
     * Show the editing diagram page.
     * 
     * @param sessionId
     *            the session id
     * @param body
     *            the body
     * 
     * @return the string
     */
    @POST
    @Path("/showEdit")
    public String showEditDiagram(@QueryParam("sid") final String sessionId, final String body) {

        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();
            final Gson gson = new Gson();

            final Map<String, Object> parameter = gson.fromJson(body, java.util.Map.class);

            // The id must be the text of a plain integer, because Integer.parseInt rejects
            // anything else with a NumberFormatException.
            final int id = Integer.parseInt(parameter.get("id").toString());

            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // The stored diagram with this id is wrapped in an HttpDiagram, so the same detail
            // page renders both new and existing diagrams.
            final HttpDiagram httpDiagram = new HttpDiagram(measurementService.getDiagram(id));

            // Dialogaufbau
            return JsonResponseFactory.getInstance()
                    .getValidResponse(
                            new DiagramSettingsDetailPage().diagramDetail(httpDiagram, measurementService, "0"))
                    .toJson();
        }
    }

    /**
     * Save diagram.
     * 
     * @param sessionId
     *            the session id
     * @param body
     *            the body
     * 
     * @return the string
     */
    @POST
    @Path("/save")
    public String saveDiagram(@QueryParam("sid") final String sessionId, final String body) {

        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();
            final Gson gson = new Gson();

            final Map<String, Object> parameter = gson.fromJson(body, java.util.Map.class);
            // The "id" key sits outside the diagram JSON. It alone decides between create and
            // update below.
            final int id = Integer.parseInt(parameter.get("id").toString());

            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // The diagram JSON is cut out of the raw body by text instead of being read from the
            // parsed map. The body must contain exactly `"diagram" : ` (with a space on each side
            // of the colon), and the diagram must be the last key. Example: `{"id" : "3",
            // "diagram" : {"name":"x"}}` splits into a second part `{"name":"x"}}`, and the
            // substring drops the final brace to give `{"name":"x"}`. Without that exact text the
            // split yields one element and [1] throws.
            String jsonDiagram = body.split("\"diagram\" : ")[1];
            jsonDiagram = jsonDiagram.substring(0, jsonDiagram.length() - 1);
            final HttpDiagram httpDiagram = gson.fromJson(jsonDiagram, HttpDiagram.class);
            // decodeJavascript is called right after parsing in every handler that reads a diagram
            // from the body, before the diagram is stored or rendered.
            httpDiagram.decodeJavascript();

            // An id of 0 creates a new diagram and any other value updates one. updateDiagram
            // receives only httpDiagram, so the outer id is not passed to it.
            if (id == 0) {
                if (measurementService.createDiagram(httpDiagram)) {
                    return JsonResponseFactory.getInstance().getValidResponse("created").toJson();
                } else {
                    return JsonResponseFactory.getInstance().getInvalidResponse("1", "not created").toJson();
                }

            } else {
                if (measurementService.updateDiagram(httpDiagram)) {
                    return JsonResponseFactory.getInstance().getValidResponse("updated").toJson();
                } else {
                    return JsonResponseFactory.getInstance().getInvalidResponse("1", "not updated").toJson();
                }
            }
        }
    }

    /**
     * Removes the data source of diagram.
     * 
     * @param sessionId
     *            the session id
     * @param body
     *            the body
     * 
     * @return the string
     */
    @POST
    @Path("/removeDataSource")
    public String removeDataSourceOfDiagram(@QueryParam("sid") final String sessionId,
            final String body) {

        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            // Removing a data source is not persisted. The change exists only in the returned
            // dialog until the client posts the diagram to /save.
            final MeasurementService measurementService = MeasurementService.getInstance();
            final Gson gson = new Gson();

            final Map<String, Object> parameter = gson.fromJson(body, java.util.Map.class);

            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // This uses the same text extraction as saveDiagram, so the body must follow the same
            // `"diagram" : ` layout with the diagram as the last key.
            String jsonDiagram = body.split("\"diagram\" : ")[1];
            jsonDiagram = jsonDiagram.substring(0, jsonDiagram.length() - 1);
            final HttpDiagram httpDiagram = gson.fromJson(jsonDiagram, HttpDiagram.class);
            httpDiagram.decodeJavascript();

            // dataSourceIndex is a zero-based position in the diagram's data source list.
            final int dataSourceIndex = Integer.parseInt(parameter.get("dataSourceIndex").toString());
            // notAssignedVisible is passed unchanged to diagramDetail, in place of the fixed "0"
            // used when a dialog is first opened.
            final String notAssignedVisible = parameter.get("notAssignedVisible").toString();

            // Because the index is a primitive int, List.remove(int) is chosen over
            // remove(Object). It removes by position and shifts later entries down: index 1 of [A,
            // B, C] leaves [A, C]. An index outside the list throws IndexOutOfBoundsException.
            final List<IDataSource> dataSourceList = httpDiagram.getDataSources();

            // Die Datenquelle entfernen
            dataSourceList.remove(dataSourceIndex);
            // The list is set back on the diagram, so the rendered page sees the change whether or
            // not getDataSources returned the diagram's own list.
            httpDiagram.setDataSources(dataSourceList);

            // Dialogaufbau
            return JsonResponseFactory
                    .getInstance()
                    .getValidResponse(
                            new DiagramSettingsDetailPage().diagramDetail(httpDiagram, measurementService,
                                    notAssignedVisible)).toJson();
        }
    }

    /**
     * Adds the data source to diagram.
     * 
     * @param sessionId
     *            the session id
     * @param body
     *            the body
     * 
     * @return the string
     */
    @POST
    @Path("/addDataSource")
    public String addDataSourceToDiagram(@QueryParam("sid") final String sessionId,
            final String body) {

        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            // As with removal, nothing is stored here. The added data source lives only in the
            // returned dialog until /save.
            final MeasurementService measurementService = MeasurementService.getInstance();
            final Gson gson = new Gson();

            final Map<String, Object> parameter = gson.fromJson(body, java.util.Map.class);

            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            String jsonDiagram = body.split("\"diagram\" : ")[1];
            jsonDiagram = jsonDiagram.substring(0, jsonDiagram.length() - 1);
            final HttpDiagram httpDiagram = gson.fromJson(jsonDiagram, HttpDiagram.class);
            httpDiagram.decodeJavascript();

            final String notAssignedVisible = parameter.get("notAssignedVisible").toString();

            // The limit is checked against the data sources the client sent. With 14 entries one
            // more may be added to reach MAX_DATASOURCES (15), and at 15 the request is rejected.
            final List<IDataSource> dataSourceList = httpDiagram.getDataSources();

            // Ist die maximale Anzahl an Datenquellen innerhalb eines Graphen erreicht?
            if (dataSourceList.size() < MAX_DATASOURCES) {

                // These three keys are read only when there is room, so a full diagram is rejected
                // even if they are missing.
                final String dataSourceGroupId = parameter.get("dataSourceGroupId").toString();
                final String dataSourceId = parameter.get("dataSourceId").toString();
                final int colorIndex = Integer.parseInt(parameter.get("colorIndex").toString());

                // The data source is looked up by group id and source id among the service's
                // groups, not taken from the body. If nothing matches, the list stays unchanged
                // and the dialog is re-rendered without an error.
                for (final IDataSourceGroup dataSourceGroup : measurementService.getDataSourceGroups()) {
                    if (dataSourceGroup.getId().equals(dataSourceGroupId)) {
                        for (final IDataSource dataSource : dataSourceGroup.getDataSources()) {
                            if (dataSource.getId().equals(dataSourceId)) {
                                // Farbe setzen
                                dataSource.setColor(colorIndex);

                                // The colour index is set on the instance from the service's
                                // group, and that same object is added to the diagram. The break
                                // leaves only the inner loop, so the outer loop keeps checking the
                                // remaining groups.
                                dataSourceList.add(dataSource);
                                break;
                            }
                        }
                    }
                }
                // The list is set back in the same way as in removeDataSourceOfDiagram before the
                // dialog is rendered.
                httpDiagram.setDataSources(dataSourceList);

                // Dialogaufbau
                return JsonResponseFactory
                        .getInstance()
                        .getValidResponse(
                                new DiagramSettingsDetailPage().diagramDetail(httpDiagram, measurementService,
                                        notAssignedVisible)).toJson();
            } else {
                // Error code "1" with "diagramTooManyDataSources" matches the code used for the
                // diagram-count limit.
                return JsonResponseFactory.getInstance().getInvalidResponse("1", "diagramTooManyDataSources").toJson();
            }
        }
    }

    /**
     * Sets the active flag of diagram.
     * 
     * @param sessionId
     *            the session id
     * @param body
     *            the body
     * 
     * @return the string
     */
    @POST
    @Path("/active")
    public String setActiveFlagOfDiagram(@QueryParam("sid") final String sessionId,
            final String body) {

        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();
            final Gson gson = new Gson();

            final Map<String, Object> parameter = gson.fromJson(body, java.util.Map.class);
            // As in the other handlers, the id is parsed before the datalogging check, so a
            // malformed body throws even when datalogging is off.
            final int id = Integer.parseInt(parameter.get("id").toString());
            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // Boolean.parseBoolean returns true only for "true" in any letter case. For example
            // "1" or "yes" yields false, so the flag is cleared rather than rejected. A missing
            // "value" key throws from toString.
            final boolean active = Boolean.parseBoolean(parameter.get("value").toString());
            // The boolean result of the service call picks between the valid response and error
            // code "1".
            if (measurementService.updateDiagramActiveFlag(id, active)) {
                // Es konnte aktualisiert werden
                return JsonResponseFactory.getInstance().getValidResponse("active changed").toJson();
            } else {
                return JsonResponseFactory.getInstance().getInvalidResponse("1", "active not changed").toJson();
            }
        }
    }

    /**
     * Sets the operable flag of the diagram.
     * 
     * @param sessionId
     *            the session id
     * @param body
     *            the body
     * 
     * @return the string
     */
    @POST
    @Path("/operable")
    public String setOperableFlagOfDiagram(@QueryParam("sid") final String sessionId,
            final String body) {

        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();
            final Gson gson = new Gson();

            final Map<String, Object> parameter = gson.fromJson(body, java.util.Map.class);
            final int id = Integer.parseInt(parameter.get("id").toString());
            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // The parsing rules match the active handler: only the text "true" (any letter case)
            // gives operable = true.
            final boolean operable = Boolean.parseBoolean(parameter.get("value").toString());
            // Apart from the service method and the message text, this handler works the same way
            // as the active and visible handlers.
            if (measurementService.updateDiagramOperableFlags(id, operable)) {
                // Es konnte aktualisiert werden
                return JsonResponseFactory.getInstance().getValidResponse("operable changed").toJson();
            } else {
                return JsonResponseFactory.getInstance().getInvalidResponse("1", "operable not changed").toJson();
            }
        }
    }

    /**
     * Sets the visible flag of the diagram.
     * 
     * @param sessionId
     *            the session id
     * @param body
     *            the body
     * 
     * @return the string
     */
    @POST
    @Path("/visible")
    public String setVisibleFlagOfDiagram(@QueryParam("sid") final String sessionId,
            final String body) {

        if (!SessionVerifier.getInstance().isSessionAlive(sessionId)) {
            return JsonResponseFactory.getInstance().getSessionInvalidResponse().toJson();
        } else {
            final MeasurementService measurementService = MeasurementService.getInstance();
            final Gson gson = new Gson();

            final Map<String, Object> parameter = gson.fromJson(body, java.util.Map.class);
            final int id = Integer.parseInt(parameter.get("id").toString());
            // Ist das Datalogging intialisiert?
            if ((measurementService == null) || !measurementService.isDataloggingInitialized()) {
                return JsonResponseFactory.getInstance().getInvalidResponse("0", "diagramDataloggingNotInitialised")
                        .toJson();
            }

            // Only the text "true" (any letter case) sets visible. Any other value, including
            // "on", clears it.
            final boolean visible = Boolean.parseBoolean(parameter.get("value").toString());
            // A false result from updateDiagramVisibleFlag becomes error code "1" with "visible
            // not changed".
            if (measurementService.updateDiagramVisibleFlag(id, visible)) {
                // Es konnte aktualisiert werden
                return JsonResponseFactory.getInstance().getValidResponse("visible changed").toJson();
            } else {
                return JsonResponseFactory.getInstance().getInvalidResponse("1", "visible not changed").toJson();
            }
        }
    }
}
