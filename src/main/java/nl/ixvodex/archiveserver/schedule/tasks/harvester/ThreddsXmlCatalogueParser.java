/*
 * Fetches a THREDDS XML catalogue from a URL and reads it with a StAX stream reader, collecting
 * catalogRef href values into one set and dataset urlPath attributes plus dods element text into
 * another. getCatalogueURLs then turns the collected hrefs into full catalogue URLs, resolving
 * root-relative ones against the server base and the rest against the current catalogue URL.
 */
package nl.ixvodex.archiveserver.schedule.tasks.harvester;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ThreddsXmlCatalogueParser {

	private static final Logger log = LogManager.getLogger();

	private ThreddsXmlCatalogueParser() {

	}

	public static Set<String> getCatalogueURLs(Set<String> catalogueRefs, String baseURL, String baseURLWithoutRelativePath, String currentURL) {
		Set<String> catalogueURLs = new HashSet<>();
		for (String catalogueRef : catalogueRefs) {
			if (catalogueRef.startsWith("/")) {
				String newURL = baseURLWithoutRelativePath + catalogueRef;
				catalogueURLs.add(newURL);
			} else if (catalogueRef.startsWith("./")) {
				String newURL = currentURL + "/" + catalogueRef.substring(2);
				catalogueURLs.add(newURL);
			} else if (!catalogueRef.startsWith("/")) {
				String newURL = currentURL + "/" + catalogueRef;
				catalogueURLs.add(newURL);
			}
		}
		return catalogueURLs;
	}

	public static CatalogueParseResult parse(String url) {
		try (InputStream stream = new URL(url).openStream()) {
			XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
			// Turning off DTD support and external entities keeps the reader from fetching or
			// expanding anything the catalogue declares.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLStreamReader reader = factory.createXMLStreamReader(stream);
			Set<String> catalogueRefs = new HashSet<>();
			Set<String> dataSets = new HashSet<>();
			while (reader.hasNext()) {
				// Each call advances the reader by one event, so hasNext is checked before every
				// step.
				processSingleElement(reader, catalogueRefs, dataSets);
			}
			reader.close();
			return new CatalogueParseResult(catalogueRefs, dataSets);
		} catch (Exception e) {
			String message = String.format("An error was thrown when trying to parse url %s", url);
			log.error(message);
			log.error(e);
			return new CatalogueParseResult(Collections.emptySet(), Collections.emptySet());
		}
	}

	private static void processSingleElement(XMLStreamReader reader, Set<String> catalogueRefs, Set<String> dataSets) throws XMLStreamException {
		int tag = reader.next();
		if (tag != XMLStreamReader.START_ELEMENT) {
			return;
		}

		if (reader.getLocalName().equals("catalogRef")) {
			addCatalogueRef(reader, catalogueRefs);
		}
		if (reader.getLocalName().equals("dataset")) {
			addDataSet(reader, dataSets);
		}
		if (reader.getLocalName().equals("dods")) {
			// getElementText moves the reader to the closing tag and throws if the element has
			// child elements, ending the whole parse.
			dataSets.add(reader.getElementText());
		}
	}

	private static void addCatalogueRef(XMLStreamReader reader, Set<String> catalogueRefs) {
		String href = getValue("href", reader);
		if (href != null) {
			catalogueRefs.add(href);
		}
	}

	private static void addDataSet(XMLStreamReader reader, Set<String> dataSets) {
		String urlPath = getValue("urlPath", reader);
		if (urlPath != null) {
			dataSets.add(urlPath);
		}
	}

	/**
	 * Matches the attribute by local name, ignoring any namespace, and returns null when absent so
	 * callers skip the element.
	 */
	private static String getValue(String name, XMLStreamReader reader) {
		for (int i = 0; i < reader.getAttributeCount(); i++) {
			if (reader.getAttributeName(i).getLocalPart().equals(name)) {
				return reader.getAttributeValue(i);
			}
		}
		return null;
	}
}
