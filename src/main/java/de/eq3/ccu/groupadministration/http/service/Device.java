package de.eq3.ccu.groupadministration.http.service;

/**
 * Ein Gerät, das aus einer gelöschten Gruppe kommt und nun konfiguriert werden kann; Gson schreibt die Felder.
 */
public class Device {

    private String id;
    private String label;
    private String type;

    public Device(String id, String label, String type) {
        this.id = id;
        this.label = label;
        this.type = type;
    }
}
