package com.miverel.esafeme.launcher.util;

import android.util.Log;

import com.miverel.esafeme.launcher.app.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Class that must be inherited to automatically load settings from file.
 */
public abstract class SettingsManageable {

    /*
     * Interface that can be used to be notified when settings have been reloaded
     */
    public interface ISettingsListener {
        /**
         * Callback called after settings have been reloaded.
         * @param settings class of the settings that have been reloaded
         */
        void onSettingsLoaded(Class<?> settings);
    }

    /**
     * Guarded by its own monitor in addListener, removeListener and load; load() calls the
     * listeners while holding it.
     */
    private final List<ISettingsListener> listeners = new ArrayList<>();

    /**
     * Method used to register a settings listener.
     * @param settingsListener the listener to be called when settings will be reloaded
     */
    public final void addListener(ISettingsListener settingsListener) {
        synchronized (listeners) {
            listeners.add(settingsListener);
        }
    }

    /**
     * Method used to un-register a settings listener.
     * @param settingsListener the listener to be called when settings will be reloaded
     */
    public final void removeListener(ISettingsListener settingsListener) {
        synchronized (listeners) {
            listeners.remove(settingsListener);
        }
    }

    /**
     * Method used to get name of XML file related to a settings subclass.
     */
    private String settings() {
        // The file name comes from the subclass simple name, lowercased with every "parameters"
        // removed, e.g. a class NetworkParameters reads <filesDir>/network.xml.
        return App.getApplication().getFilesDir().getAbsolutePath() + "/"
                + this.getClass().getSimpleName().toLowerCase().replace("parameters", "")
                + ".xml";
    }

    /**
     * JDOMParser that helps reading settings XML files.
     */
    protected JDOMParser jdomParser;

    /**
     * Method used to check if settings file exists.
     */
    public boolean exists() {
        return new File(settings()).exists();
    }

    /**
     * Method used to load settings from file.
     * @return true if the settings file exists and can be loaded to JDOMParser, false otherwise
     */
    public boolean load() {
        Log.i(this.getClass().getSimpleName(), "Load settings from file " + settings());

        if (new File(settings()).exists()) {
            try (FileInputStream input = new FileInputStream(new File(settings()))) {
                // The old parser is replaced before parsing. If read fails, jdomParser has no
                // document, so every getter returns its default.
                jdomParser = new JDOMParser();
                jdomParser.read(input);
                
                // Listeners run only after a successful parse, on the calling thread.
                synchronized (listeners) {
                    for (ISettingsListener settingsListener : listeners) {
                        settingsListener.onSettingsLoaded(this.getClass());
                    }
                }
                
                return true;
                
            } catch(IOException | JDOMException ex) {
                // Read and parse errors are reported only through the false return.
                return false;
            }
        }

        return false;
    }

    /**
     * Method used to get string from XML document loaded by JDOMParser based on child names.
     * @param tagNames the settings "path", names of child tags from start tag (father) to end tag (son)
     * @param defaultValue the default value if string does not exist into JDOMParser
     */
    protected String getStringFromJdomParser(String[] tagNames, String defaultValue) {
        // The walk stops at the first missing tag and reads the deepest element reached. So with
        // path {"a","x"} and no <x>, the text of <a> is returned, not defaultValue. An empty path
        // reads the root.
        if(jdomParser != null && jdomParser.getRootElement() != null) {
            Element parent = jdomParser.getRootElement();
            for (String tagName : tagNames) {
                if(parent.getChild(tagName) != null) {
                    parent = parent.getChild(tagName);
                } else {
                    break;
                }
            }
            return jdomParser.getValueString(parent, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Method used to get string from XML node from JDOMParser based on child names.
     * @param node the node to return the string from
     * @param tagNames the settings "path", names of child tags from start tag (father) to end tag (son)
     * @param defaultValue the default value if string does not exist into JDOMParser
     */
    protected String getStringFromJdomParser(Element node, String[] tagNames, String defaultValue) {
        if(jdomParser != null && jdomParser.getRootElement() != null) {
            // Starts from node instead of the root, so node must not be null. The loaded document
            // only decides whether defaultValue is returned outright.
            Element parent = node;
            for (String tagName : tagNames) {
                if(parent.getChild(tagName) != null) {
                    parent = parent.getChild(tagName);
                } else {
                    break;
                }
            }
            return jdomParser.getValueString(parent, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Method used to get integer from XML document loaded by JDOMParser based on child names.
     * @param tagNames name of child tags from start tag (father) to end tag (son)
     * @param defaultValue the default value if integer does not exist into JDOMParser
     */
    protected int getIntFromJdomParser(String[] tagNames, int defaultValue) {
        if(jdomParser != null && jdomParser.getRootElement() != null) {
            Element parent = jdomParser.getRootElement();
            for (String tagName : tagNames) {
                if(parent.getChild(tagName) != null) {
                    parent = parent.getChild(tagName);
                } else {
                    break;
                }
            }
            // Same partial-path rule. An ancestor that holds only child elements usually has
            // whitespace text, which fails to parse and gives defaultValue.
            return jdomParser.getValueInt(parent, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Method used to get integer from XML node from JDOMParser based on child names.
     * @param node the node to return the integer from
     * @param tagNames name of child tags from start tag (father) to end tag (son)
     * @param defaultValue the default value if integer does not exist into JDOMParser
     */
    protected int getIntFromJdomParser(Element node, String[] tagNames, int defaultValue) {
        if(jdomParser != null && jdomParser.getRootElement() != null) {
            Element parent = node;
            for (String tagName : tagNames) {
                if(parent.getChild(tagName) != null) {
                    parent = parent.getChild(tagName);
                } else {
                    break;
                }
            }
            return jdomParser.getValueInt(parent, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Method used to get boolean from XML document loaded by JDOMParser based on child names.
     * @param tagNames name of child tags from start tag (father) to end tag (son)
     * @param defaultValue the default value if boolean does not exist into JDOMParser
     */
    protected boolean getBooleanFromJdomParser(String[] tagNames, boolean defaultValue) {
        if(jdomParser != null && jdomParser.getRootElement() != null) {
            Element parent = jdomParser.getRootElement();
            for (String tagName : tagNames) {
                if(parent.getChild(tagName) != null) {
                    parent = parent.getChild(tagName);
                } else {
                    break;
                }
            }
            // Same partial-path rule, and only "1" or "0" in the reached element overrides
            // defaultValue.
            return jdomParser.getValueBoolean(parent, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Method used to get integer value from a node which is a list.
     * At each level of the path, the value of the child at the given index is returned
     * if it can be parsed as an integer.
     * @param tagNames name of child tags from start tag (father) to end tag (son)
     * @param index index of the integer value inside the list
     * @param defaultValue the default value if integer does not exist into JDOMParser
     */
    protected int getIntFromJdomParser(String[] tagNames, int index, int defaultValue) {
        if(jdomParser != null && jdomParser.getRootElement() != null) {
            Element parent = jdomParser.getRootElement();
            for (String tagName : tagNames) {
                if(parent.getChild(tagName) != null) {
                    parent = parent.getChild(tagName);
                    // The list is considered as a child node itself
                    List<Element> list = parent.getChildren();
                    try {
                        // getValue concatenates all descendant text, unlike the getText used by
                        // JDOMParser.
                        return Integer.parseInt(list.get(index).getValue());
                    } catch (IndexOutOfBoundsException | NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // Reached only when no level gave a parsable child; falls back to the text of the
            // deepest element found.
            return jdomParser.getValueInt(parent, defaultValue);
        } else {
            return defaultValue;
        }
    }

}
