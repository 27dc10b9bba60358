/*
 * Turns an XMI 1.1 metamodel URL into MOF elements in three steps. parse builds a DOM, serialize
 * writes it back to bytes, and read hands those bytes to MOFRepositoryImplXMIReader, then compares
 * the package's root count before and after. Every failure of parsing, transforming or reading
 * surfaces as XmiMofReaderException.
 */
package ru.jallezo.mdf.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.mof.impl.MOFRepositoryImplXMIReader;

/**
 * Reads an XMI 1.1 / MOF 1.3 metamodel document into the MOF package. The document is parsed
 * into a DOM first (without validation; the referenced DTD is not loaded), which catches syntax
 * errors before any element is created; the MOF elements are then created by the
 * {@link MOFRepositoryImplXMIReader} from the parsed document.
 */
public class XMI11MOF13ReaderDOM implements IXMI11MOF13ReaderDOM {

	@Override
	public void read(MDFOutermostPackage mofPackage, URL inputUrl) throws XmiMofReaderException {
		Document document = parse(inputUrl);
		byte[] content = serialize(document, inputUrl);
		// Counted before reading, so the check afterwards sees only roots this call added. A
		// document that parses but creates no new root is rejected.
		int rootsBefore = mofPackage.getRoots().size();
		// The stream wraps an in-memory array, and the URL's stream was already closed after
		// parsing, so an IOException here comes from the MOF reader.
		try (InputStream input = new ByteArrayInputStream(content)) {
			new MOFRepositoryImplXMIReader().read(mofPackage, input);
		} catch (IOException e) {
			throw new XmiMofReaderException("Could not read the metamodel " + inputUrl, e);
		}
		if (mofPackage.getRoots().size() == rootsBefore) {
			throw new XmiMofReaderException("The metamodel {0} contains no MOF elements", inputUrl);
		}
	}

	private static Document parse(URL inputUrl) throws XmiMofReaderException {
		try (InputStream input = inputUrl.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			// This is a Xerces feature name. A factory that does not support it throws
			// ParserConfigurationException, which is reported as a parse failure below.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Every external entity the parser still asks for resolves to an empty input, so no
			// DOCTYPE or entity reference is fetched through its system id.
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			InputSource source = new InputSource(input);
			source.setSystemId(inputUrl.toExternalForm());
			return builder.parse(source);
		} catch (IOException | SAXException | ParserConfigurationException e) {
			throw new XmiMofReaderException("Could not parse the metamodel " + inputUrl, e);
		}
	}

	/** The document as XML without document type declaration. */
	private static byte[] serialize(Document document, URL inputUrl) throws XmiMofReaderException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(output));
			return output.toByteArray();
		} catch (TransformerException e) {
			throw new XmiMofReaderException("Could not read the metamodel " + inputUrl, e);
		}
	}
}
