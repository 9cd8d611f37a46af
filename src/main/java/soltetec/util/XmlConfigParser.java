/*
 * Parses an XML file with SAX and turns each field element into a ConfigParam, collecting them in
 * a list that read returns. The inner handler appends to the outer instance's list, so read must
 * reset that list before parsing. Any parse error is printed, and whatever was collected up to
 * that point is returned.
 */
package soltetec.util;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlConfigParser {
	private ArrayList<ConfigParam> config;
	public XmlConfigParser() {
			
	}
	/**
	 * parse xml file
	 * @param uri path to xml file
	 * @return config parameters 
	 */
	public ArrayList<ConfigParam> read(String uri) {
		// A fresh list per call, so results from an earlier read are not mixed in.
		config=new ArrayList<ConfigParam>();
		try {
	           SAXParserFactory spf = SAXParserFactory.newInstance();
	           // external entities are not resolved
	           spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	           spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	           SAXParser sp = spf.newSAXParser();
	           sp.parse(uri, new SaxHandler());
		} catch (Exception e) {
           e.printStackTrace(System.out);
		}
		return config;
	}		
	/**
	 * defines callback function for SAX parser
	 *
	 */
	private final class SaxHandler extends DefaultHandler {
	
	    public SaxHandler() {
	    }
	
	    @Override
	    public void startElement(String namespaceURI, String lname, String qname, Attributes attrs) throws SAXException {
	    	if (qname.equals("field")) {
	    		String key = "";
	    		int length = attrs.getLength();
	    		ConfigParam cfg= new ConfigParam();
	    		for (int i = 0; i < length; i++) {
	    			String aname = attrs.getQName(i);
	    			String avalue=attrs.getValue(i);
					if (aname.equals("name")) {
						key=avalue;
						cfg.setName(avalue);
					} else {
						cfg.setAttribute(aname, avalue);						
					}
				}
	    		// Fields without a non-empty name attribute are dropped; all other attributes are
	    		// stored by their qualified name.
	    		if (!key.isEmpty()) config.add(cfg);
	    	}
	    }
		
    }
}
