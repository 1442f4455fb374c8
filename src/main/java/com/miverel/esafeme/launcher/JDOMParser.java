/*
 * Holds one JDOM document loaded from a stream and gives typed access to element text: strings as
 * they are, integers through parseInt, and booleans stored as "1" or "0". Each getter returns the
 * caller's default for a null element or text it cannot parse, and each setter returns false for a
 * null element. The document field starts null, so read must succeed before write or
 * getRootElement can return anything useful.
 */
package com.miverel.esafeme.launcher;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class JDOMParser {

	private Document mDocument = null;

	public void read(final FileInputStream fis) throws JDOMException, IOException {
        final SAXBuilder builder = new SAXBuilder();

        // Never resolve external entities or DTDs
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every entity or DTD lookup gets an empty source, so parsing never opens an
                // external file or network resource.
                return new InputSource(new StringReader(""));
            }
        });

		// Replaces any earlier document; if build throws, the previous document is kept.
		mDocument = builder.build(fis);
	}

	public void write(final FileOutputStream fos) throws IOException {
        final XMLOutputter sortie = new XMLOutputter( Format.getPrettyFormat() );
        // The stream is not closed here; callers such as Licenses.write close it.
        sortie.output(mDocument, fos);		
	}
	
	public Element getRootElement() {
		return mDocument == null ? null : mDocument.getRootElement();
	}
	
	public String getValueString(Element element, String defvalue) {
		String retValue = defvalue;
		if (element != null) {
        	try {
            	retValue = element.getText();
        	} catch(NumberFormatException e) {
        		e.printStackTrace();
        	}
		}
		return retValue;
	}

	public boolean setValueString(Element element, String value) {
		boolean retValue = false;
		if (element != null) {
			element.setText(value);
			retValue = true;
		}
		return retValue;
	}
	
	public int getValueInt(Element element, int defvalue) {
		// Text such as "12" yields 12; empty, padded or non-numeric text such as " 12" or "12a"
		// makes parseInt throw, and defvalue is kept.
		int retValue = defvalue;
		if (element != null) {
        	try {
            	retValue = Integer.parseInt(element.getText());
        	} catch(NumberFormatException e) {
        		e.printStackTrace();
        	}
		}
		return retValue;
	}

	public boolean setValueInt(Element element, int value) {
		boolean retValue = false;
		if (element != null) {
			element.setText(String.format("%d",value));
			retValue = true;
		}
		return retValue;
	}
	
	public boolean getValueBoolean(Element element, boolean defvalue) {
		boolean retValue = defvalue;
		if (element != null) {
        	try {
        		// Only the exact text "1" or "0" changes the result; any other text, including
        		// "true", leaves defvalue.
        		if(element.getText().equals("1"))
        			retValue = true;
        		else if(element.getText().equals("0"))
        			retValue = false;
        	} catch(NumberFormatException e) {
        		e.printStackTrace();
        	}
		}
		return retValue;
	}

	public boolean setValueBoolean(Element element, boolean value) {
		boolean retValue = false;
		if (element != null) {
			if (value)
				element.setText("1");
			else
				element.setText("0");
			retValue = true;
		}
		return retValue;
	}
	
}
