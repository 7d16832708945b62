/*
 * Reads one RF device XML file into an RFDDeviceDescription holding its device-level master
 * parameter set and its typed channels. The result is returned in a map keyed by the description's
 * type. parse builds the DOM and drives both private helpers with one shared XPath. Any parsing
 * failure is printed and yields an empty map, because the put is the last step in the try block.
 */
package de.eq3.ccu.groupdevice.service.internal.rfd.legacy;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Parses a rf_*.xml (RF device type file)
 */
public class RFDDeviceFileParser {
	private String filename;
	
	/**
	 * Constructor of a new {@link RFDDeviceFileParser}
	 * @param filename the RF device file to parse
	 */
	public RFDDeviceFileParser(String filename)
	{
		this.filename = filename;
	}
	
	/**
	 * Parse the RF device file
	 * @return a map of {@link RFDDeviceDescription}
	 */
	public Map parse()
	{
		Map deviceMap = new HashMap();
		
		RFDDeviceDescription deviceDescription = new RFDDeviceDescription();
		
		//Get the DOM Builder Factory
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the parser lacks one of these
		// features. That exception is caught below and leaves the map empty.
		try {
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(filename));
			
			//Create XPath
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			
			parseDeviceMasterParameterSet(doc, xpath, deviceDescription);
			parseDeviceChannels(doc, xpath, deviceDescription);
			// parse never sets the device-level values set, so only the master set and the
			// channels are filled.
			deviceMap.put(deviceDescription.getType(), deviceDescription);	
		} catch(ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		
		return deviceMap;
	}
	
	private void parseDeviceChannels(Document doc,XPath xpath,RFDDeviceDescription deviceDescription) throws XPathExpressionException
	{
		XPathExpression expr = xpath.compile("/device/channels/channel");
		NodeList channelList = (NodeList) expr.evaluate(doc,XPathConstants.NODESET);
		if (channelList.getLength()>=1)
		{
			for (int i = 0; i < channelList.getLength(); i++) {
				Node channel = channelList.item(i);
				// A channel element without a type attribute is reported and left out. Channels
				// are keyed by index, so a repeated index replaces the earlier entry.
				Node channelType = channel.getAttributes().getNamedItem("type"); 
				if (channelType == null) {
					System.out.println("Bad channel without type");
				}
				else
				{
					System.out.println("Channeltype: "+channelType);
					ChannelDescription channelDescription = DescriptionFactory.createChannelDescription(channel, xpath);				
					deviceDescription.addChannelDescription(channelDescription);
				}
			}
		}
	}
	
	
	private void parseDeviceMasterParameterSet(Document doc,XPath xpath,RFDDeviceDescription deviceDescription) throws XPathExpressionException
	{
		// The absolute path selects only the MASTER paramset directly under the device element,
		// not those inside channels.
		XPathExpression expr = xpath.compile("/device/paramset[@type='MASTER']");
		deviceDescription.setMasterParameterSet(DescriptionFactory.parseParameterSet(doc, xpath, expr));
	}
}
