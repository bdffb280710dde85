package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Request that the server asks of the provider: an id, an operation and an ordered string map of
 * properties, written to and read from XML that is checked against a DTD, as OES1Request is.
 */
public class OES1CallbackRequest {
	private String id;
	private String operation;
	private LinkedHashMap properties;

	public OES1CallbackRequest(String id, String operation, LinkedHashMap properties) {
		this.id = id;
		this.operation = operation;
		this.properties = properties;
	}
	public String getId() {
		return id;
	}
	public String getOperation() {
		return operation;
	}
	public LinkedHashMap getProperties() {
		return properties;
	}

	/**
	 * Like OES1Request.createXML: exceptions are printed and the bytes written so far returned,
	 * and the properties element is left out when the map is null or empty.
	 */
	public byte[] createXML() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler hd = tf.newTransformerHandler();
			Transformer serializer = hd.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING,"UTF8");
			serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"http://oes1.example/dtd/OES1CallbackRequest.dtd");
			serializer.setOutputProperty(OutputKeys.INDENT,"yes");
			hd.setResult(new StreamResult(out));
			hd.startDocument();
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "id", "NMTOKEN", getId());
			hd.startElement("", "", "OES1:CallbackRequest", atts);
			atts.clear();
			hd.startElement("", "", "operation", atts);
			hd.characters(getOperation().toCharArray(), 0, getOperation().length());
			hd.endElement("", "", "operation");
			if (properties != null && properties.size() > 0) {
				hd.startElement("", "", "properties", atts);
				Iterator it=properties.keySet().iterator();
				while (it.hasNext()) {
					String id=(String)it.next();
					String value=(String)properties.get(id);
					atts.clear();
					atts.addAttribute("", "", "id", "CDATA", id);
					hd.startElement("", "", "property", atts);
					hd.characters(value.toCharArray(), 0, value.length());
					hd.endElement("", "", "property");
				}
				hd.endElement("", "", "properties");
			}
			hd.endElement("", "", "OES1:CallbackRequest");
			hd.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Returns null, after printing the exception, when the XML cannot be read.
	 */
	public static OES1CallbackRequest parseXml(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			factory.setValidating(true);
			DocumentBuilder b = factory.newDocumentBuilder();
			b.setEntityResolver(OES1Request.myResolver);
			Document doc = b.parse(new InputSource(new ByteArrayInputStream(xml)));
			String id = OES1Request.getTextAtribute(doc.getElementsByTagName("OES1:CallbackRequest"), "id");
			String operation = OES1Request.getTextNode(doc.getElementsByTagName("operation"));
			LinkedHashMap properties = OES1Request.parseProperties(doc, "property");
			return new OES1CallbackRequest(id, operation, properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
