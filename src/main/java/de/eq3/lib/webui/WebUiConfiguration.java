/*
 * Keeps one lazily created FreeMarker Configuration that loads templates from /templates on the
 * classpath and reads them as UTF-8. getInstance is synchronized, so concurrent first calls still
 * create only one instance.
 */
package de.eq3.lib.webui;

import freemarker.template.Configuration;

/**
 * Hält die FreeMarker-Konfiguration der WebUI-Seiten; die Templates liegen im Klassenpfad.
 */
public class WebUiConfiguration {

    private static WebUiConfiguration instance;

    private final Configuration cfg;

    private WebUiConfiguration() {
        cfg = new Configuration(Configuration.VERSION_2_3_32);
        cfg.setClassForTemplateLoading(WebUiConfiguration.class, "/templates");
        cfg.setDefaultEncoding("UTF-8");
    }

    public static synchronized WebUiConfiguration getInstance() {
        if (instance == null) {
            instance = new WebUiConfiguration();
        }
        return instance;
    }

    public Configuration getCfg() {
        return cfg;
    }
}
