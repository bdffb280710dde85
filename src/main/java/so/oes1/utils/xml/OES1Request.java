/*
 * Holds one request message and converts it to and from XML bytes. createXML streams SAX events
 * through an identity transformer, writing the id as an attribute, then document and operation
 * text, then optional keys and properties lists in map order. parseXml goes the other way: it
 * builds a validating DOM with DTDs resolved from the classpath and reads the same elements back
 * through the static helpers. Both directions catch every exception, print it and fall back, so
 * callers must check for null or truncated output.
 */
package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

public class OES1Request {
	private String id;
	private String operation;
	private String documentName;
	/**
	 * Iteration order of keys and properties decides element order in the XML, and parseXml
	 * rebuilds them in document order. createXML casts every value to String, so non-String values
	 * are not supported.
	 */
	private LinkedHashMap keys;
	private LinkedHashMap properties;
	
	public OES1Request(String id, String documentName, String operation, LinkedHashMap keys, LinkedHashMap properties) {
		this.id = id;
		this.keys = keys;
		this.documentName = documentName;
		this.operation = operation;
		this.properties = properties;
	}
    public String getId() {
		return id;
	}
	public LinkedHashMap getKeys() {
		return keys;
	}
	public String getDocumentName() {
		return documentName;
	}
	public String getOperation() {
		return operation;
	}
	public LinkedHashMap getProperties() {
		return properties;
	}
	
	/**
	 * An empty keys or properties map is treated like null: the wrapper element is left out. For
	 * example, keys {a=1, b=2} becomes a keys element holding key id="a" with text 1, then key
	 * id="b" with text 2.
	 */
	public byte[] createXML() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamResult streamResult = new StreamResult(out);
        try {
            SAXTransformerFactory tf = (SAXTransformerFactory) SAXTransformerFactory
                    .newInstance();
        // SAX2.0 ContentHandler.
            TransformerHandler hd = tf.newTransformerHandler();
            Transformer serializer = hd.getTransformer();
            serializer.setOutputProperty(OutputKeys.ENCODING,"UTF8");
            serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"http://oes1.example/dtd/OES1Request.dtd");
            serializer.setOutputProperty(OutputKeys.INDENT,"yes");
            hd.setResult(streamResult);
            // Events must stay properly nested: every startElement below is matched by an
            // endElement before the root is closed, or the handler throws.
            hd.startDocument();
          AttributesImpl atts = new AttributesImpl();
          atts.addAttribute("", "", "id", "NMTOKEN", getId());
          hd.startElement("", "", "OES1:Request", atts);
          atts.clear();
          hd.startElement("", "", "document", atts);
          // A null document name or operation throws here, and the catch returns only what was
          // serialized so far.
          hd.characters(getDocumentName().toCharArray(), 0,
                getDocumentName().length());
          hd.endElement("", "", "document");
          
          atts.clear();
          hd.startElement("", "", "operation", atts);
          hd.characters(getOperation().toCharArray(), 0,
                getOperation().length());
          hd.endElement("", "", "operation");
          atts.clear();
          if (keys != null && keys.size() > 0) {
              hd.startElement("", "", "keys", atts);
              Iterator it=keys.keySet().iterator();
              while (it.hasNext()) {
                String id=(String)it.next();
                String value=(String)keys.get(id);
                // The shared attribute set is cleared before each key so the previous id is not
                // carried over; a null map value throws on toCharArray.
                atts.clear();
                atts.addAttribute("", "", "id", "CDATA", id);
	            hd.startElement("", "", "key", atts);
	            hd.characters(value.toCharArray(), 0, value.length());
	            hd.endElement("", "", "key");
              }
	          hd.endElement("", "", "keys");
          }
          
          if (properties != null && properties.size() > 0) {
              atts.clear();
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
          
          hd.endElement("", "", "OES1:Request");
          hd.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
	  
	public static OES1Request parseXml(byte[] xml) {
        try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true); // Convert CDATA to Text nodes
			// Validation uses the DTD named in the DOCTYPE, which myResolver loads from the
			// classpath instead of the network.
			factory.setValidating(true);
			DocumentBuilder b = factory.newDocumentBuilder();
		    b.setEntityResolver(myResolver);
			Document doc = b.parse(new InputSource(new ByteArrayInputStream(xml)));
        
		    // The id lookup demands exactly one root element, while operation and document take
		    // the first match anywhere in the tree.
		    String id = getTextAtribute(doc.getElementsByTagName("OES1:Request"), "id");
		    String operation = getTextNode(doc.getElementsByTagName("operation"));
		    String document = getTextNode(doc.getElementsByTagName("document"));
		    // Keys and properties are collected with getElementsByTagName across the whole
		    // document, so a key element anywhere is read, not just those under keys.
		    LinkedHashMap keys = parseProperties(doc, "key");
		    LinkedHashMap properties = parseProperties(doc, "property");
		    return new OES1Request(id, document, operation, keys, properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means the bytes could not be parsed or a required element or attribute was missing.
        return null;
	}
	
	/**
	 * Reads the first child of the first matched element, which must be a text node. Coalescing
	 * turns CDATA and adjacent text into one node. An empty element reads as "".
	 */
	static String getTextNode(NodeList list) throws ParserConfigurationException {
	    // If no element matched, item(0) is null and the call throws, which parseXml turns into a
	    // null result.
	    Node textItem = list.item(0).getChildNodes().item(0);
	    if (textItem == null) return "";
	    if (textItem.getNodeType() != Node.TEXT_NODE) throw new ParserConfigurationException("Assertation: not a text node ");
	    return textItem.getNodeValue();
	  }
	
	/**
	 * Throws unless exactly one element matched; an absent attribute reads as "" per DOM
	 * getAttribute.
	 */
	static String getTextAtribute(NodeList list, String attr) throws ParserConfigurationException {
	    if (list.getLength() != 1) throw new ParserConfigurationException("Assertation: not a sigle node ");
	    Node n = list.item(0);
	    return ((Element) n).getAttribute(attr);
	  }
	
	/**
	 * Builds an insertion-ordered map from id attribute to text. A repeated id keeps its first
	 * position but takes the last value, so ids a, b, a with values 1, 2, 3 give {a=3, b=2}.
	 */
	static LinkedHashMap parseProperties(Document root, String propertyTag) throws ParserConfigurationException {
		NodeList pr = root.getElementsByTagName(propertyTag);
		    LinkedHashMap result = new LinkedHashMap();
		    for (int i = 0; i < pr.getLength(); i++) {
		      Node n = pr.item(i);
		      String id = ((Element) n).getAttribute("id");
		      // Only the first child is read, which coalescing makes the whole text; an element
		      // with a nested child element fails instead.
		      Node t = n.getChildNodes().item(0);
		      String value = "";
		      if (t != null) {
		        if (t.getNodeType() != Node.TEXT_NODE) throw new ParserConfigurationException("Assertation: not a text node ");
		        value = t.getNodeValue();
		      }
		      result.put(id, value);
		    }
		    return result;
		  }
	// DTDs are loaded from the classpath; any other entity resolves to empty content instead of being fetched
	static EntityResolver myResolver = new EntityResolver() {
		  public InputSource resolveEntity(String publicId, String systemId) {
		    try {
		      // Non-DTD entities such as external general entities expand to nothing.
		      if (!systemId.endsWith(".dtd"))
		    	return new InputSource(new StringReader(""));
		      URI uri = new URI(systemId);
		      // Only the last path segment of the system id is kept, so any directory part of the
		      // URL is ignored when looking up the resource.
		      File f = new File(uri.getSchemeSpecificPart());
		      String n = f.getName();
              URL r=OES1Request.class.getResource(n);
		      // A missing resource gives null here, so openStream throws and the catch returns an
		      // empty DTD.
		      return new InputSource(r.openStream());
		    } catch (Exception e) {
		      e.printStackTrace();
		      return new InputSource(new StringReader(""));
		    }
		  }
		};
		
    /**
     * Immutable code with optional data and message text.
     */
    public static class MessageData {
    	
    	private String code;
    	private String data;
    	private String message;
    	public MessageData(String code, String data, String message) {
    		this.code = code;
    		this.data = data;
    		this.message = message;
    	}
    	public MessageData(String code) {
    		this(code, null, null);
    	}
 		
		public String getCode() {
			return code;
		}
		public String getData() {
			return data;
		}
		public String getMessage() {
			return message;
		}
    	
    }

}
