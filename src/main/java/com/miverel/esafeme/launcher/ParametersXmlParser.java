/*
 * Reads launcher settings from an XML stream into Parameters using an XmlPullParser. parse
 * positions the parser on the root element, and readParameters walks its children. Each nested
 * element (tile, intention, application) has its own reader that loops until its own end tag,
 * passing leaf values to readString, readInt or readBoolean and unknown elements to skip. Every
 * reader must leave the parser on the end tag of the element it consumed, so that the caller's
 * next() moves on to the following sibling. Parse and read errors are printed and turn into a null
 * result.
 */
package com.miverel.esafeme.launcher;

import android.util.Xml;

import com.miverel.esafeme.launcher.model.Application;
import com.miverel.esafeme.launcher.model.Intention;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParametersXmlParser {
	
    // We don't use namespaces
    private static final String ns = null;
 
    /**
     * The stream is closed in every case, including success. A malformed document or a read error
     * returns null instead of throwing, so callers must check for null; only an exception from
     * close itself still propagates.
     */
    public Parameters parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the XML declaration or fall back to
            // its default.
            parser.setInput(in, null);
            // nextTag skips the prolog and whitespace to the root start tag, which readParameters
            // then requires to be xmlLAUNCHER. Other text before the root makes nextTag throw.
            parser.nextTag();
            return readParameters(parser);
        } catch(XmlPullParserException e) {
        	e.printStackTrace();
        } catch(IOException e) {
        	e.printStackTrace();
        } finally {
            in.close();
        }
        return null;
    }
 
    private Parameters readParameters(XmlPullParser parser) throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, ns, "xmlLAUNCHER");

        String background = null;
        boolean fullScreen = false;
        // These values apply when the element is absent: the status bar expands unless the XML
        // says otherwise, and full screen is off.
        boolean statusBarExpand = true;
        int rowsNumber = 0;
        int columnsNumber = 0;
        int rowsNumberDisplayed = 0;
        int columnsNumberDisplayed = 0;
        ArrayList<Parameters.Tile> tiles = new ArrayList<Parameters.Tile>();

        // Each handled child is consumed up to its own end tag, so the first END_TAG seen here is
        // the root's. Text and other events between children fail the START_TAG check and are
        // passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("tile")) {
                    // Tiles keep document order, and duplicates or repeated row/column values are
                    // kept as given.
                    tiles.add(readTile(parser));
                } else if (name.equals("background")) {
                    // A scalar element that appears more than once keeps its last value.
                    background = readString(parser);
                } else if (name.equals("fullScreen")) {
                    fullScreen = readBoolean(parser);
                } else if (name.equals("statusBarExpand")) {
                    statusBarExpand = readBoolean(parser);
                } else if (name.equals("rowsNumber")) {
                    rowsNumber = readInt(parser);
                } else if (name.equals("columnsNumber")) {
                    columnsNumber = readInt(parser);
                } else if (name.equals("rowsNumberDisplayed")) {
                    rowsNumberDisplayed = readInt(parser);
                } else if (name.equals("columnsNumberDisplayed")) {
                    columnsNumberDisplayed = readInt(parser);
                } else {
                    skip(parser);
                }
            }  
        }
        return new Parameters(background, fullScreen, statusBarExpand, rowsNumber, columnsNumber, rowsNumberDisplayed, columnsNumberDisplayed, tiles);
    }
    
    private String readString(XmlPullParser parser) throws IOException, XmlPullParserException {
        // For an empty element such as <title/>, next() returns END_TAG, so "" is returned with
        // the parser already on that end tag, as the callers need. With text present, nextTag
        // moves to the closing tag and throws if anything other than whitespace follows.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        int result = 0;
        if (parser.next() == XmlPullParser.TEXT) {
        	try {
        		// Text such as "abc", "3.5" or " 4 " leaves 0 and only logs a stack trace, since
        		// parseInt does not trim.
        		result = Integer.parseInt(parser.getText());
        	} catch(NumberFormatException e) {
            	e.printStackTrace();
            }
            parser.nextTag();
        }
        return result;
    }

    private boolean readBoolean(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean result = false;
        if (parser.next() == XmlPullParser.TEXT) {
	        try {
	        	// Only the exact text "1" counts as true; "true", "yes" or " 1" all read as false.
	        	if (parser.getText().equals("1")) result = true;
        	} catch(NumberFormatException e) {
            	e.printStackTrace();
            }
            parser.nextTag();
        }
        return result;
    }

    private Parameters.Tile readTile(XmlPullParser parser) throws XmlPullParserException, IOException {
        // An absent element leaves its default of 0 or null. An empty one such as <title/> gives
        // "" instead, which is non-null and so counts as set.
        parser.require(XmlPullParser.START_TAG, ns, "tile");
        int row = 0;
        int column = 0;
        String title = null;
        String textColor = null;
        String background = null;
        Intention intention = null;
        Application application = null;
        String image = null;
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("row")) {
                    row = readInt(parser);
                } else if (name.equals("column")) {
                    column = readInt(parser);
                } else if (name.equals("title")) {
                    title = readString(parser);
                } else if (name.equals("textColor")) {
                    textColor = readString(parser);
                } else if (name.equals("background")) {
                    background = readString(parser);
                } else if (name.equals("intention")) {
                    intention = readIntention(parser);
                } else if (name.equals("application")) {
                    application = readApplication(parser);
                } else if (name.equals("image")) {
                    image = readString(parser);
                } else {
                    skip(parser);
                }
            }  
        }
        return new Parameters.Tile(row, column, title, textColor, background, intention, application, image);
    }

    private Intention readIntention(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "intention");
        String action = null;
        String data = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("action")) {
                	action = readString(parser);
                } else if (name.equals("data")) {
                	data = readString(parser);
                } else {
                    skip(parser);
                }
            }  
        }
        // An intention element with no known children still yields an object, with both fields
        // null.
        return new Intention(action, data);
    }
    
    private Application readApplication(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "application");
        String label = null;
        String pkg = null;
        String activity = null;
        String service = null;
        String data = null;        
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("label")) {
                    label = readString(parser);
                } else if (name.equals("package")) {
                    pkg = readString(parser);
                } else if (name.equals("activity")) {
                    activity = readString(parser);
                } else if (name.equals("service")) {
                    service = readString(parser);
                } else if (name.equals("data")) {
                    data = readString(parser);
                } else {
                    skip(parser);
                }
            }  
        }
        return new Application(label, pkg, activity, service, data);
    }
    
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Must be called on the start tag of the element to skip, and consumes everything up to
        // and including its matching end tag. For example, with <x><y/>t</x> the depth goes 1,
        // then 2 at <y>, 1 at </y>, stays 1 over the text, and reaches 0 at </x>.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            	case XmlPullParser.END_TAG:
            		depth--;
            		break;
            	case XmlPullParser.START_TAG:
            		depth++;
            		break;
            }
        }
    }
}
