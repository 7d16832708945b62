package de.eq3.lib.webui;

import java.util.Map;

/**
 * Gibt ein einzelnes Objekt als HTML aus
 */
public class WebUIDetailPage {

    private String id;
    private Object object;
    private String htmlTemplate;

    /**
     * C'tor, nimmt eine Id für den
     * zum ljs verweis im html-template und ein Objekt
     * als Datenquelle.
     *
     * @param id           ljs-id zum ansteuern der Seite
     * @param object       Objekt, das in html formatiert werden soll
     * @param htmlTemplate Template-Datei zum formatieren des Objekts
     */
    public WebUIDetailPage(String id, Object object, String htmlTemplate) {
        this.id = id;
        this.object = object;
        this.htmlTemplate = htmlTemplate;
    }

    /**
     * Erzeugt html Code aus dem Objekt.
     *
     * @param data Daten, welche in den ${} der html templates eingefügt werden.
     * @return html Code in String form
     */
    public String toHTML(Map<String, Object> data) {
        data.put("PageId", this.id);
        data.put("object", this.object);
        return new WebUIListPage(id, null, htmlTemplate).toHTML(data);
    }
}
