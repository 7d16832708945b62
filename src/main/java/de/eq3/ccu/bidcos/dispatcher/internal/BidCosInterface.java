package de.eq3.ccu.bidcos.dispatcher.internal;

import de.eq3.lib.util.Eq3Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * BidCosInterface.<br/>
 * Ein Schnittstellenprozess aus InterfacesList.xml: Name und URL (z.B. xmlrpc://127.0.0.1:2001).
 * <pre>
 * &lt;interfaces&gt;
 *   &lt;interface&gt;&lt;name&gt;BidCos-RF&lt;/name&gt;&lt;url&gt;xmlrpc://127.0.0.1:2001&lt;/url&gt;&lt;/interface&gt;
 * &lt;/interfaces&gt;
 * </pre>
 */
public class BidCosInterface {

    private final static Eq3Logger log = new Eq3Logger(BidCosInterface.class);

    private final String name;
    private final String url;

    public BidCosInterface(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Liest alle Schnittstellen aus der Datei; ist sie nicht lesbar, wird der Fehler geloggt und die Liste bleibt leer.
     */
    public static List<BidCosInterface> getInterfacesFromXml(String path) {
        List<BidCosInterface> interfaces = new ArrayList<>();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
            NodeList entries = document.getElementsByTagName("interface");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                interfaces.add(new BidCosInterface(text(entry, "name"), text(entry, "url")));
            }
        } catch (Exception e) {
            log.error("Could not read interfaces from " + path, e);
        }
        return interfaces;
    }

    private static String text(Element entry, String tag) {
        return entry.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    public String getName() {
        return name;
    }

    /**
     * @return die URL mit http als Schema, z.B. http://127.0.0.1:2001
     */
    public String getHttpUrl() {
        return "http://" + url.split("//")[1];
    }
}
