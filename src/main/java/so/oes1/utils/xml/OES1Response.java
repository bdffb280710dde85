/*
 * Holds one response message and converts it to and from XML bytes. createXML writes the ok flag
 * and id as root attributes, then the optional keys, error and warning lists, with Date key values
 * formatted as text. parseXml validates the bytes against a classpath DTD and rebuilds the same
 * fields, with error and warning arrays returned as null when no such elements exist. Failures in
 * either direction are printed and answered with partial bytes or null.
 */
package so.oes1.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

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

public class OES1Response {
	private String id;
	private boolean ok;
	/**
	 * Either array may be null, which createXML treats as no entries.
	 */
	private MessageData[] error;
	private MessageData[] warning;
	private LinkedHashMap keys;
	
	/**
	 * Wraps each non-null message in a one-element array; a null argument leaves that array null.
	 */
	public OES1Response(String id, LinkedHashMap keys, boolean ok, MessageData error, MessageData warning) {
		this.id = id;
		this.keys = keys;
		this.ok = ok;
		if (error != null) this.error = new MessageData[]{error};
		if (warning != null) this.warning = new MessageData[]{warning};
	}
	/**
	 * Arrays are stored as given; a null entry inside them makes createXML fail on getData.
	 */
	public OES1Response(String id, LinkedHashMap keys, boolean ok, MessageData[] errors, MessageData[] warnings) {
		this.id = id;
		this.keys = keys;
		this.ok = ok;
		this.error = errors;
		this.warning = warnings;
	}
    public MessageData[] getErrors() {
		return error;
	}
	
	public String getId() {
		return id;
	}
	public LinkedHashMap getKeys() {
		return keys;
	}
	public boolean isOk() {
		return ok;
	}
	public MessageData[] getWarnings() {
		return warning;
	}
	
	/**
	 * Keys may hold any objects: Dates are formatted, other values use toString, and null values
	 * are skipped without an element.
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
            serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"http://oes1.example/dtd/OES1Response.dtd");
            serializer.setOutputProperty(OutputKeys.INDENT,"yes");
            hd.setResult(streamResult);
            hd.startDocument();
          AttributesImpl atts = new AttributesImpl();
          // ok is written as the literal true or false, which parseXml reads back.
          atts.addAttribute("", "", "ok", "NMTOKEN", isOk()?"true":"false");
          atts.addAttribute("", "", "id", "NMTOKEN", getId());
          hd.startElement("", "", "OES1:Response", atts);
          atts.clear();
          if (keys != null && keys.size() > 0) {
              hd.startElement("", "", "keys", atts);
              Iterator it=keys.keySet().iterator();
              while (it.hasNext()) {
                String id=(String)it.next();
                String value=null;
                Object val = keys.get(id);
                if (val instanceof Date) {
					// US locale keeps day and month names in English whatever the default locale;
					// a new formatter per value avoids sharing the non-thread-safe
					// SimpleDateFormat.
					SimpleDateFormat formatter
					= new SimpleDateFormat ("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
					value=formatter.format((Date)val);
                } else 
                	if (val != null) value=val.toString();
                if (val != null) {
                atts.clear();
                atts.addAttribute("", "", "id", "CDATA", id);
	            hd.startElement("", "", "key", atts);
	            hd.characters(value.toCharArray(), 0, value.length());
	            hd.endElement("", "", "key");
                }
              }
	          hd.endElement("", "", "keys");
          }
          if (error != null) {
	    	  for (int i = 0; i < error.length; i++) {
		          atts.clear();
		          // data and message become attributes only when non-null, while the code is the
		          // element text and must not be null.
		          if (error[i].getData() != null)
		            atts.addAttribute("", "", "data", "CDATA", error[i].getData());
		          if (error[i].getMessage() != null)
		            atts.addAttribute("", "", "message", "CDATA", error[i].getMessage());
		    	    hd.startElement("", "", "error", atts);
		    	    hd.characters(error[i].getCode().toCharArray(), 0, error[i].getCode().length());
		    	    hd.endElement("", "", "error");
	    	  }
          }
          if (warning != null) {
	    	  for (int i = 0; i < warning.length; i++) {
		          atts.clear();
		          if (warning[i].getData() != null)
		            atts.addAttribute("", "", "data", "CDATA", warning[i].getData());
		          if (warning[i].getMessage() != null)
		            atts.addAttribute("", "", "message", "CDATA", warning[i].getMessage());
		    	    hd.startElement("", "", "warning", atts);
		    	    hd.characters(warning[i].getCode().toCharArray(), 0, warning[i].getCode().length());
		    	    hd.endElement("", "", "warning");
	    	  }
          }
          
          hd.endElement("", "", "OES1:Response");
          hd.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
	
		  /**
		   * The whole parse is one try block, so any missing root, non-text content or invalid
		   * document yields null.
		   */
		  public static OES1Response parseXml(byte[] xml) {
		        try {
    	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	    factory.setCoalescing(true); // Convert CDATA to Text nodes
			factory.setValidating(true);
    	    DocumentBuilder b = factory.newDocumentBuilder();
		    b.setEntityResolver(myResolver);
    	    Document doc = b.parse(new InputSource(new ByteArrayInputStream(xml)));
    
    	    // Unlike the request parser, the root is read from item(0) without checking there is
    	    // only one; no root gives a null cast and a null result.
    	    String id = getTextAtribute(doc.getElementsByTagName("OES1:Response"), "id", 0);
    	    String okS = getTextAtribute(doc.getElementsByTagName("OES1:Response"), "ok", 0);
    	    // Anything other than exactly false counts as ok, so a missing ok attribute, which
    	    // reads as "", yields true.
    	    boolean ok = !"false".equals(okS);
    	    // After parsing, absent data or message attributes come back as "" rather than null,
    	    // since getAttribute returns "" for them.
    	    MessageData[] error = getMessageDataByTag(doc, "error");
    	    MessageData[] warning = getMessageDataByTag(doc, "warning");
    	    LinkedHashMap keys = parseProperties(doc, "key");
    	    return new OES1Response(id, keys, ok, error, warning);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
	}

		  /**
		   * The element at ndx must exist; a larger index gives null and throws.
		   */
		  private static String getTextNode(NodeList list, int ndx) throws ParserConfigurationException {
		    Node textItem = list.item(ndx).getChildNodes().item(0);
		    // An empty element reads as "".
		    if (textItem == null) return "";
		    if (textItem.getNodeType() != Node.TEXT_NODE) throw new ParserConfigurationException("Assertation: not a text node ");
		    return textItem.getNodeValue();
		  }
		  
		  private static String getTextAtribute(NodeList list, String attr, int ndx) throws ParserConfigurationException {
		    Node n = list.item(ndx);
		    return ((Element) n).getAttribute(attr);
		  }
		  
		/**
		 * Returns null rather than an empty array when the tag is absent, keeping the null
		 * convention used by createXML. Messages follow document order.
		 */
		private static MessageData[] getMessageDataByTag(Document doc, String tag) throws ParserConfigurationException{
			NodeList list = doc.getElementsByTagName(tag);
			if (list.getLength() == 0) return null;
			if (list.getLength() < 1) throw new ParserConfigurationException("Assertation: no node ");
			Vector res = new Vector();
			for (int i = 0; i < list.getLength(); i++) {
				String data=getTextAtribute(list,"data", i);
				String message=getTextAtribute(list,"message", i);
				String code=getTextNode(list, i);
				res.add(new MessageData(code, data, message));
            }
			return (MessageData[])res.toArray(new MessageData[0]);
		}

		  /**
		   * Values come back as Strings even when they were Dates before serialization; a repeated
		   * id keeps its first position but takes the last value.
		   */
		  private static LinkedHashMap parseProperties(Document root, String propertyTag) throws ParserConfigurationException {
			NodeList pr = root.getElementsByTagName(propertyTag);
		    LinkedHashMap result = new LinkedHashMap();
		    for (int i = 0; i < pr.getLength(); i++) {
		      Node n = pr.item(i);
		      String id = ((Element) n).getAttribute("id");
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
		private static EntityResolver myResolver = new EntityResolver() {
		  public InputSource resolveEntity(String publicId, String systemId) {
		    try {
		      if (!systemId.endsWith(".dtd"))
		    	return new InputSource(new StringReader(""));
		      URI uri = new URI(systemId);
		      File f = new File(uri.getSchemeSpecificPart());
		      String n = f.getName();
              // The DTD file name is resolved relative to OES1Audit's class location, not
              // OES1Response's; if it is absent, openStream fails and an empty DTD is used.
              URL r=OES1Audit.class.getResource(n);
		      return new InputSource(r.openStream());
		    } catch (Exception e) {
		      e.printStackTrace();
		      return new InputSource(new StringReader(""));
		    }
		  }
		};

    /**
     * Same shape as the request's MessageData but a separate type, so the two cannot be passed for
     * one another.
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
