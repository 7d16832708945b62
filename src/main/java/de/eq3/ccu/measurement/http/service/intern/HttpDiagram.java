package de.eq3.ccu.measurement.http.service.intern;

import de.eq3.lib.measurement.IDiagram;
import de.eq3.lib.measurement.internal.PersistentDiagram;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A diagram as the web UI pages show and send it (JSON).
 */
public class HttpDiagram extends PersistentDiagram {

    /** Type of the diagram shown: 0 summed up, 1 averaged. */
    public static int diagramType = 0;

    /** Default period of the diagram shown ("hour", "24h", "week", "month", "year" or "unknown"). */
    public static String defaultPeriod = "unknown";

    /** Smallest and largest y value of the diagram shown (null: none yet). */
    public static Double minYValue;

    public static Double maxYValue;

    public HttpDiagram() {
        super();
    }

    public HttpDiagram(IDiagram diagram) {
        super(diagram);
    }

    /**
     * The pages send the name URI encoded (encodeURIComponent).
     */
    public void decodeJavascript() {
        if (name != null) {
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // left as sent
            }
        }
    }

    public static void updateMinYValue(Double value) {
        if (minYValue == null || value < minYValue) {
            minYValue = value;
        }
    }

    public static void updateMaxYValue(Double value) {
        if (maxYValue == null || value > maxYValue) {
            maxYValue = value;
        }
    }
}
