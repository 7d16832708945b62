package de.eq3.lib.webui;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gibt eine dynamische Liste von Objekten als HTML aus
 */
public class WebUIListPage {

    private String id;
    private List objectList;
    private String htmlTemplate;

    /**
     * C'tor, nimmt eine Id für den
     * zum ljs verweis im html-template und eine Liste
     * als Datenquelle.
     *
     * @param id           ljs-id zum ansteuern der liste
     * @param objectList   Liste, die in html formatiert werden soll
     * @param htmlTemplate Template-Datei zum formatieren der Liste
     */
    public WebUIListPage(String id, List objectList, String htmlTemplate) {
        this.id = id;
        this.objectList = objectList;
        this.htmlTemplate = htmlTemplate;
    }

    /**
     * Erzeugt html Code aus der Liste.
     *
     * @return html Code in String form
     */
    public String toHTML() {
        return toHTML(new HashMap<String, Object>());
    }

    /**
     * Erzeugt html Code aus der Liste.
     *
     * @param data Daten, welche in den ${} der html templates eingefügt werden.
     * @return html Code in String form
     */
    public String toHTML(Map<String, Object> data) {
        Configuration cfg = WebUiConfiguration.getInstance().getCfg();
        try {
            Template template = cfg.getTemplate(htmlTemplate);
            data.put("TableId", this.id);
            data.put("objectList", this.objectList);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(baos);
            template.process(data, out);
            baos.flush();
            return baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TemplateException e) {
            e.printStackTrace();
        }
        return null;
    }
}
