/*
 * Converts between Hdmd objects and their hdmd XML form through JAXB. createXml turns an Hdmd into
 * indented XML bytes. The createHdmd overloads read one back from a file name, File, SAX input
 * source, DOM node, Reader, transform Source, URL or StAX stream. Every conversion first gets a
 * marshaller or unmarshaller from a private helper, and each helper builds a new JAXBContext bound
 * to Hdmd.class, so no JAXB state carries over between calls.
 */
package com.ralnoro.hadoop.ep.hdmd.schema;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class HdmdFactory {
	
	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private HdmdFactory(){ }
	
	/**
	 * Returns an empty Hdmd with every field null, for callers that fill it through setters before
	 * passing it to createXml.
	 */
	public static Hdmd createHdmd() {
		return new Hdmd();
	}
	
	private static Unmarshaller getUnmarshaller() throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(Hdmd.class);
		return jaxbContext.createUnmarshaller();
	}

	private static Marshaller getMarshaller() throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(Hdmd.class);
		return jaxbContext.createMarshaller();
	}	

	
	/**
	 * Holds the whole document in memory, and JAXBException from marshalling reaches the caller
	 * unchanged.
	 */
	public static byte[] createXml(final Hdmd hdmd) throws JAXBException    {
		
		final Marshaller marshaller = getMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, new Boolean(true));
		
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Encoded in UTF-8, the encoding the XML declaration names.
		PrintWriter writer = new PrintWriter (new OutputStreamWriter(bos, StandardCharsets.UTF_8));  
		
		marshaller.marshal(hdmd, writer);
		// The flush moves buffered characters from the writers into bos; without it, toByteArray
		// could return a cut-off or empty array.
		writer.flush();
		
		return bos.toByteArray();
	}

	/**
	 * A relative fileName is resolved against the working directory, as java.io.File does.
	 */
	public static Hdmd createHdmd(final String fileName) throws JAXBException {
		final Unmarshaller unmarshaller = getUnmarshaller();
		File input = new File(fileName);
		return (Hdmd) unmarshaller.unmarshal(input);
	}

	public static Hdmd createHdmd(final File file) throws JAXBException {
		final Unmarshaller unmarshaller = getUnmarshaller();		
		return (Hdmd) unmarshaller.unmarshal(file);
	}

	public static Hdmd createHdmd(final InputSource source) throws JAXBException {
		final Unmarshaller unmarshaller = getUnmarshaller();		
		return (Hdmd) unmarshaller.unmarshal(source);	
	}
	
	public static Hdmd createHdmd(final Node node) throws JAXBException {
		final Unmarshaller unmarshaller = getUnmarshaller();		
		return (Hdmd) unmarshaller.unmarshal(node);		
	}
	
	public static Hdmd createHdmd(final Reader reader) throws JAXBException {
		final Unmarshaller unmarshaller = getUnmarshaller();		
		return (Hdmd) unmarshaller.unmarshal(reader);
	}
	
	public static Hdmd createHdmd(final Source source) throws JAXBException {
		final Unmarshaller unmarshaller = getUnmarshaller();		
		return (Hdmd) unmarshaller.unmarshal(source);
	}
	
	public static Hdmd createHdmd(final URL url) throws JAXBException {
		final Unmarshaller unmarshaller = getUnmarshaller();		
		return (Hdmd) unmarshaller.unmarshal(url);
	}
	
	public static Hdmd createHdmd(final XMLStreamReader stream) throws JAXBException {
		final Unmarshaller unmarshaller = getUnmarshaller();		
		return (Hdmd) unmarshaller.unmarshal(stream);
	}


}
