/*
 * Builds the JSON replies of the HTTP controllers through one lazily created instance. Each
 * factory method fills a JsonResponse, whose four fields Gson writes as they are. A valid reply
 * carries content with null error fields. An invalid one carries an error code and a message with
 * null content, and the session reply is an invalid one with the public SESSION_INVALID_CODE.
 */
package de.eq3.ccu.http.service;

import com.google.gson.Gson;

/**
 * Erzeugt die JSON-Antworten der HTTP-Controller an die WebUI:
 * gültige Antworten mit Inhalt, ungültige mit Fehlercode und Meldung,
 * und die Antwort auf eine abgelaufene Session.
 */
public class JsonResponseFactory {

    public static final String SESSION_INVALID_CODE = "sessionInvalid";

    private static JsonResponseFactory instance;

    private JsonResponseFactory() {
    }

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized JsonResponseFactory getInstance() {
        if (instance == null) {
            instance = new JsonResponseFactory();
        }
        return instance;
    }

    public JsonResponse getValidResponse(String content) {
        return new JsonResponse(true, content, null, null);
    }

    public JsonResponse getInvalidResponse(String errorCode, String message) {
        return new JsonResponse(false, null, errorCode, message);
    }

    public JsonResponse getSessionInvalidResponse() {
        // Uses the public constant, so callers can compare a reply's errorCode with
        // SESSION_INVALID_CODE.
        return new JsonResponse(false, null, SESSION_INVALID_CODE, "session is not alive");
    }

    /**
     * Eine Antwort; Gson schreibt ihre Felder.
     */
    public static class JsonResponse {
        private final boolean isValid;
        private final String content;
        private final String errorCode;
        private final String message;

        JsonResponse(boolean isValid, String content, String errorCode, String message) {
            this.isValid = isValid;
            this.content = content;
            this.errorCode = errorCode;
            this.message = message;
        }

        public String toJson() {
            // By default Gson leaves out null fields, so a valid reply has no errorCode or message
            // key and an invalid one has no content key. The field names, such as isValid, become
            // the JSON keys.
            return new Gson().toJson(this);
        }
    }
}
