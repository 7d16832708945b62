/*
 * Builds parameter, channel and paramset descriptions from DOM nodes of an XML device description
 * by evaluating relative XPath expressions. createChannelDescription reads a channel's type and
 * index and hands its MASTER and VALUES paramset elements to parseParameterSet. That method calls
 * createParameterDescription for each parameter that has an id. Every method reads attributes
 * through getNamedItem, and the id, type and index attributes are required where they are read
 * unconditionally. Progress and problems are printed to standard output.
 */
package de.eq3.ccu.groupdevice.service.internal.rfd.legacy;

import de.eq3.lib.bidcos.rpc.ParameterDescription;
import de.eq3.lib.bidcos.rpc.ParamsetDescription;
import de.eq3.lib.communication.rpc.RpcStruct;

import java.util.List;
import java.util.Vector;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DescriptionFactory {

    public static ParameterDescription createParameterDescription(Node parameter, XPath xpath) throws XPathExpressionException {
        ParameterDescription parameterDescription = new ParameterDescription(new RpcStruct());
        // The id attribute must exist, or getNamedItem returns null and this line throws;
        // parseParameterSet checks for it before calling.
        parameterDescription.setIdentifier(parameter.getAttributes().getNamedItem("id").getTextContent());
        if (parameter.getAttributes().getNamedItem("control") != null) {
            parameterDescription.setControl(parameter.getAttributes().getNamedItem("control").getTextContent());
        }
        if (parameter.getAttributes().getNamedItem("operations") != null) {
            // Access flags: 1 = read, 2 = write, 4 = event
            int flags = 0;
            String operations = parameter.getAttributes().getNamedItem("operations").getTextContent();
            // The match is a case-insensitive substring test, so "read,event" gives 1 | 4 = 5 and
            // "Write" alone gives 2.
            if (operations.toUpperCase().contains("READ")) {
                flags = flags | 1;
            }
            if (operations.toUpperCase().contains("WRITE")) {
                flags = flags | 2;
            }
            if (operations.toUpperCase().contains("EVENT")) {
                flags = flags | 4;
            }
            parameterDescription.setOperations(flags);
        }
        // "logical" is relative to the parameter node, so only its direct logical children match,
        // and only the first one is used below.
        XPathExpression expr = xpath.compile("logical");
        NodeList logicalNodeList = (NodeList) expr.evaluate(parameter, XPathConstants.NODESET);
        if (logicalNodeList != null && logicalNodeList.getLength() > 0) {
            if (logicalNodeList.item(0).getAttributes().getNamedItem("type") != null) {
                parameterDescription.setDataType(logicalNodeList.item(0).getAttributes().getNamedItem("type").getTextContent());
                // For option types, each option id goes into the value list in document order, the
                // default becomes the index of an option marked default (the last one if several
                // are marked), and the maximum becomes the last index. For example, options a, b
                // and c with b marked default give the values [a, b, c], default 1, min 0 and max
                // 2.
                if (parameterDescription.getDataType().equals("option")) {
                    List<String> values = new Vector<String>();
                    expr = xpath.compile("option");
                    NodeList optionNodeList = (NodeList) expr.evaluate(logicalNodeList.item(0), XPathConstants.NODESET);
                    for (int i = 0; i < optionNodeList.getLength(); i++) {
                        Node option = optionNodeList.item(i);
                        values.add(option.getAttributes().getNamedItem("id").getTextContent());
                        if (option.getAttributes().getNamedItem("default") != null) {
                            parameterDescription.setDefaultValue(i);
                        }
                        parameterDescription.setMaximumValue(i);
                    }
                    parameterDescription.setValueList(values);
                    parameterDescription.setMinimumValue(0);
                }
            }
            // These attributes are read after the option loop, so explicit max, min and default
            // values on the logical element overwrite the derived option indexes.
            if (logicalNodeList.item(0).getAttributes().getNamedItem("max") != null) {
                parameterDescription.setMaximumValue(logicalNodeList.item(0).getAttributes().getNamedItem("max").getTextContent());
            }
            if (logicalNodeList.item(0).getAttributes().getNamedItem("min") != null) {
                parameterDescription.setMinimumValue(logicalNodeList.item(0).getAttributes().getNamedItem("min").getTextContent());
            }
            if (logicalNodeList.item(0).getAttributes().getNamedItem("default") != null) {
                parameterDescription.setDefaultValue(logicalNodeList.item(0).getAttributes().getNamedItem("default").getTextContent());
            } else if(parameterDescription.getDataType().equals("action")) {
                parameterDescription.setDefaultValue(true);
            }
            if (logicalNodeList.item(0).getAttributes().getNamedItem("unit") != null) {
                parameterDescription.setUnit(logicalNodeList.item(0).getAttributes().getNamedItem("unit").getTextContent());
            }
        }
        return parameterDescription;
    }

    public static ChannelDescription createChannelDescription(Node channel, XPath xpath) throws XPathExpressionException {
        ChannelDescription channelDescription = new ChannelDescription();

        channelDescription.setType(channel.getAttributes().getNamedItem("type").getTextContent());
        // The index must be a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException.
        channelDescription.setIndex(Integer.parseInt(channel.getAttributes().getNamedItem("index").getTextContent()));

        XPathExpression expr = xpath.compile("paramset[@type='MASTER']");
        // Each paramset is parsed on its own and may come back null, so a channel can have one set
        // without the other.
        channelDescription.setMasterParameterSet(parseParameterSet(channel, xpath, expr));
        expr = xpath.compile("paramset[@type='VALUES']");
        channelDescription.setValuesParameterSet(parseParameterSet(channel, xpath, expr));

        return channelDescription;
    }

    /**
     * Returns a description only when the expression matches exactly one node; for zero or several
     * matches, the result is null.
     */
    public static ParamsetDescription parseParameterSet(Node doc, XPath xpath, XPathExpression expr) throws XPathExpressionException {
        NodeList parmeterSet = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

        ParamsetDescription parameterSetDescription = null;
        System.out.println("nodelist.length: " + parmeterSet.getLength());
        if (parmeterSet.getLength() == 1) {
            parameterSetDescription = new ParamsetDescription(new RpcStruct());
            // Parameters are read from the direct parameter children of the matched paramset, in
            // document order.
            expr = xpath.compile("parameter");
            NodeList parameterList = (NodeList) expr.evaluate(parmeterSet.item(0), XPathConstants.NODESET);
            for (int i = 0; i < parameterList.getLength(); i++) {
                Node parameter = parameterList.item(i);

                Node namedItem = parameter.getAttributes().getNamedItem("id");
                // A parameter without an id is reported and skipped, so it never reaches
                // createParameterDescription.
                if (namedItem == null) {
                    System.out.println("Bad parameter without id");
                } else {
                    ParameterDescription parameterDescription = createParameterDescription(parameter, xpath);
                    if (parameterDescription.getDataType().equals("option1")) {
                        System.out.println("temporary ignore option parameters");
                    } else {
                        // Descriptions are stored under their identifier, so a later parameter
                        // with the same id is stored under the key of the earlier one.
                        parameterSetDescription.setParameterDesciption(parameterDescription.getIdentifier(), parameterDescription);
                        System.out.println("=====================================");
                        System.out.println("add parameter description:");
                        System.out.println(parameterDescription.toString());
                        System.out.println("=====================================");
                    }
                }
            }
        } else {
            System.out.println("Bad content. More then one Master Parameterset");
        }

        return parameterSetDescription;
    }
}
