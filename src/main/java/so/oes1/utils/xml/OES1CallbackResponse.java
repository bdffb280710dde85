package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The provider's answer to an OES1CallbackRequest: its id, an ok flag and at most one error,
 * written to and read from XML that is checked against a DTD, as OES1Response is.
 */
public class OES1CallbackResponse {
	private String id;
	private boolean ok;
	private MessageData error;

	/**
	 * A null error writes no error element.
	 */
	public OES1CallbackResponse(String id, boolean ok, MessageData error) {
		this.id = id;
		this.ok = ok;
		this.error = error;
	}
	public String getId() {
		return id;
	}
	public boolean isOk() {
		return ok;
	}
	public MessageData getError() {
		return error;
	}

	public byte[] createXML() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler hd = tf.newTransformerHandler();
			Transformer serializer = hd.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING,"UTF8");
			serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"http://oes1.example/dtd/OES1CallbackResponse.dtd");
			serializer.setOutputProperty(OutputKeys.INDENT,"yes");
			hd.setResult(new StreamResult(out));
			hd.startDocument();
			AttributesImpl atts = new AttributesImpl();
			atts.addAttribute("", "", "ok", "NMTOKEN", isOk()?"true":"false");
			atts.addAttribute("", "", "id", "NMTOKEN", getId());
			hd.startElement("", "", "OES1:CallbackResponse", atts);
			if (error != null) {
				atts.clear();
				// As in OES1Response, data and message are written only when non-null and read
				// back as "" when absent.
				if (error.getData() != null)
					atts.addAttribute("", "", "data", "CDATA", error.getData());
				if (error.getMessage() != null)
					atts.addAttribute("", "", "message", "CDATA", error.getMessage());
				hd.startElement("", "", "error", atts);
				hd.characters(error.getCode().toCharArray(), 0, error.getCode().length());
				hd.endElement("", "", "error");
			}
			hd.endElement("", "", "OES1:CallbackResponse");
			hd.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Returns null, after printing the exception, when the XML cannot be read. Only the exact
	 * value "false" clears the ok flag.
	 */
	public static OES1CallbackResponse parseXml(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			factory.setValidating(true);
			DocumentBuilder b = factory.newDocumentBuilder();
			b.setEntityResolver(OES1Request.myResolver);
			Document doc = b.parse(new InputSource(new ByteArrayInputStream(xml)));
			NodeList root = doc.getElementsByTagName("OES1:CallbackResponse");
			String id = OES1Request.getTextAtribute(root, "id");
			boolean ok = !"false".equals(((Element) root.item(0)).getAttribute("ok"));
			MessageData error = null;
			NodeList errors = doc.getElementsByTagName("error");
			if (errors.getLength() > 0) {
				Element e = (Element) errors.item(0);
				error = new MessageData(OES1Request.getTextNode(errors), e.getAttribute("data"),
						e.getAttribute("message"));
			}
			return new OES1CallbackResponse(id, ok, error);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Error code with optional data and message text, as in OES1Response.
	 */
	public static class MessageData extends OES1Response.MessageData {
		public MessageData(String code, String data, String message) {
			super(code, data, message);
		}
	}

}
