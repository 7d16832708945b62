/*
 * Reads and writes the group definitions XML file through JAXB, wrapping the definitions in a
 * BidCosGroupDefinitionList root element. The file path and the JAXB context are fixed at
 * construction and reused by every serialize and deserialize call. Writing marshals the same list
 * twice, once to the file and once to standard output. Reading goes through a StAX reader instead
 * of unmarshalling the file directly.
 */
package de.eq3.ccu.groupdevice.service.internal.bidcos;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parser for the ccu group data XML format
 */
public class BidCosGroupDefinitionListParser {

     private String filePath = null;
     private JAXBContext context = null;

    public BidCosGroupDefinitionListParser(final String filePath) throws JAXBException {
        this.filePath = filePath;
        // The context is built from the list class; JAXB also binds the classes reachable from it,
        // such as BidCosGroupDefinition and BidCosLinkIgnore.
        this.context = JAXBContext.newInstance(BidCosGroupDefinitionList.class);
    }

    public boolean serialize(final List<BidCosGroupDefinition> groupDefinitions) throws JAXBException {
        final Marshaller m = context.createMarshaller();
        // This produces indented output, so the written file stays readable line by line.
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        final BidCosGroupDefinitionList definitionList = new BidCosGroupDefinitionList();
        definitionList.setGroupDefinitions(groupDefinitions);
        //Write to File
        m.marshal(definitionList, new File(filePath));
        // Write to System.out
        m.marshal(definitionList, System.out);
        // The result is true whenever the method returns; failures surface only as JAXBException.
        return true;
    }

    public List<BidCosGroupDefinition> deserialize() throws JAXBException,
            FileNotFoundException {
        final Unmarshaller um = this.context.createUnmarshaller();
        // External entities are not resolved while reading the file
        final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        final XMLStreamReader reader;
        try {
            // A missing file makes FileInputStream throw FileNotFoundException here, before any
            // XML is read.
            reader = inputFactory.createXMLStreamReader(new BufferedInputStream(new FileInputStream(filePath)));
        } catch (XMLStreamException e) {
            // Wrapping keeps the declared exceptions at JAXBException and FileNotFoundException.
            throw new JAXBException(e);
        }
        // The cast relies on the root element being group_definitions, the one root bound to the
        // list class.
        final BidCosGroupDefinitionList groupDefinitionList = (BidCosGroupDefinitionList) um
                .unmarshal(reader);
        return groupDefinitionList.getGroupDefinitions();
    }
}
