package de.eq3.ccu.measurement.http.service;

import de.eq3.ccu.http.service.SessionVerifier;
import de.eq3.lib.webui.WebUIDetailPage;

import java.util.HashMap;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * <p>
 * Service for the new diagram dialog page of the UI
 * </p>
 */
@Path("/diagram/NewDiagramDialog.htm")
public class NewDiagrammDialog {


    /**
     * <p>
     * HTTP GET method
     * </p>
     *  
     * @param sid session id
     * @return String the new diagram dialog page
     */
    @GET
    @Produces(MediaType.TEXT_HTML)
    public String get(@QueryParam("sid") String sid) {

        return index(sid);
    }

    /**
     * <p>
     * HTTP POST method
     * </p>
     * 
     * @param sid session id
     * @return String the new diagram dialog page
     */
    @POST
    @Produces(MediaType.TEXT_HTML)
    public String index(@QueryParam("sid") String sid) {

        // check users session id and force reload if session not valid
        if (SessionVerifier.getInstance().isSessionAlive(sid) == false) {
            return "<html><head></head><body><script type=\"text/javascript\">translatePage();</script><p>${sessionInvalid}</p><p><a href=\"/index.htm\">${forward}</a></p></body></html>";
        }

        HashMap<String, Object> dataMap = new HashMap<String, Object>();

        // show page to the user
        return toHTML(dataMap);
    }

    /**
     * <p>
     * Translates the page to HTML syntax
     * </p>
     * 
     * @param dataMap data which is used by FTL template
     * @return HTML content 
     */
    public String toHTML(HashMap<String, Object> dataMap) {
       final WebUIDetailPage webUIDetailPage = new WebUIDetailPage("NewDiagramDialog", null, "NewDiagramDialog.ftl");
       return webUIDetailPage.toHTML(dataMap);
    }
}
