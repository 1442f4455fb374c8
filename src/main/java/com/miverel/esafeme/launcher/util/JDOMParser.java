package com.miverel.esafeme.launcher.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Class that can read XML document from file and return, add, modify or remove elements inside it.
 */
public class JDOMParser {

    /**
     * Stays null until read() builds a document; getRootElement() returns null in that state.
     */
    private Document mDocument = null;

    /**
     * Reads XML file and sets the document tree.
     * @param inputStream input stream of XML file
     */
    public void read(FileInputStream inputStream) throws JDOMException, IOException {
        // A fresh builder is used on every call. If build throws, mDocument keeps the previously
        // loaded document.
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The stream is not closed here; the caller keeps ownership of it.
        mDocument = builder.build(inputStream);
    }

    /**
     * Writes content of XML document to file stream.
     * @param outputStream output stream
     */
    public void write(FileOutputStream outputStream) throws IOException {
        // Pretty format re-indents the tree, so whitespace in the written file can differ from
        // what was read.
        XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());
        xmlOutput.output(mDocument, outputStream);
    }

    /**
     * Searches and returns root element.
     * @return XML Element corresponding to the root of the XML document
     */
    public Element getRootElement() {
        if(mDocument == null) {
            return null;
        }
        return mDocument.getRootElement();
    }

    /**
     * Gets string value from XML element.
     * @param element XML element to get value
     * @param defaultValue default string value
     * @return string value in the element if it exists, default value otherwise
     */
    public String getValueString(Element element, String defaultValue) {
        String value = defaultValue;

        if(element != null) {
            try {
                // getText returns the stored text untrimmed; an element with no text gives ""
                // rather than defaultValue.
                value = element.getText();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Sets string value in XML element.
     * @param element XML element to set value for
     * @param value string value to set in the element
     */
    public boolean setValueString(Element element, String value) {
        // Returns false instead of throwing when there is no element to write to.
        if(element != null) {
            element.setText(value);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets integer value from XML element.
     * @param element XML element to get value
     * @param defaultValue default integer value
     * @return integer value in the element if it exists, default value otherwise
     */
    public int getValueInt(Element element, int defaultValue) {
        int value = defaultValue;

        if(element != null) {
            try {
                // parseInt rejects surrounding whitespace and non-numeric text; the error is
                // logged and the default kept, e.g. "12" gives 12, " 12" gives defaultValue.
                value = Integer.parseInt(element.getText());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Sets integer value in XML Element.
     * @param element XML element to set value
     * @param value integer value to set in the element
     */
    public boolean setValueInt(Element element, int value) {
        if(element != null) {
            element.setText(String.format(Locale.getDefault(),"%d", value));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets boolean value from XML element.
     * @param element XML element to get value
     * @param defaultValue default boolean value
     * @return boolean value in the element if it exists, default value otherwise
     */
    public boolean getValueBoolean(Element element, boolean defaultValue) {
        boolean value = defaultValue;

        if(element != null) {
            try {
                // Only the exact texts "1" and "0" are recognised; anything else, including
                // "true", keeps defaultValue.
                if(element.getText().equals("1")) {
                    value = true;
                } else if(element.getText().equals("0")) {
                    value = false;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return value;
    }

    /**
     * Sets boolean value in XML Element.
     * @param element XML element to set value
     * @param value boolean value to set in the element
     */
    public boolean setValueBoolean(Element element, boolean value) {
        if(element != null) {
            if(value) {
                // Written as "1"/"0" so that getValueBoolean reads the same value back.
                element.setText("1");
            } else {
                element.setText("0");
            }
            return true;
        } else {
            return false;
        }
    }
}
