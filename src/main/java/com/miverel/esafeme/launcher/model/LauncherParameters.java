/*
 * Exposes launcher settings read from an XML document held by the SettingsManageable base, through
 * one shared instance created on first use. Single-value settings are looked up by element name,
 * with a default built into each getter. getTiles and getBlockedPackages walk the repeated "tile"
 * and "blockedPackage" children of the root element and turn them into model objects. Each getter
 * reads the parsed document again on every call, and the list getters return a new list each time.
 */
package com.miverel.esafeme.launcher.model;

import com.miverel.esafeme.launcher.util.SettingsManageable;

import java.util.ArrayList;

import org.jdom2.Element;

public class LauncherParameters extends SettingsManageable {

    /**
     * Shared instance, created by getInstance on the first call and never reset in this class.
     */
    private static LauncherParameters launcherParameters = null;

    private LauncherParameters() {
        super();
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance.
     */
    public static synchronized LauncherParameters getInstance() {
        if (launcherParameters == null) {
            launcherParameters = new LauncherParameters();
        }
        return launcherParameters;
    }

    public String getBackground() {
        return getStringFromJdomParser(new String[]{"background"}, "");
    }
    public boolean getFullScreen() { return getBooleanFromJdomParser(new String[]{"fullScreen"}, true); }
    public boolean getStatusBarExpand() { return getBooleanFromJdomParser(new String[]{"statusBarExpand"}, false); }
    /**
     * The grid defaults to 3 rows by 6 columns, of which 3 rows by 2 columns are displayed by
     * default.
     */
    public int getRowsNumber() {
        return getIntFromJdomParser(new String[]{"rowsNumber"}, 3);
    }
    public int getColumnsNumber() {
        return getIntFromJdomParser(new String[]{"columnsNumber"}, 6);
    }
    public int getRowsNumberDisplayed() { return getIntFromJdomParser(new String[]{"rowsNumberDisplayed"}, 3); }
    public int getColumnsNumberDisplayed() { return getIntFromJdomParser(new String[]{"columnsNumberDisplayed"}, 2); }
    public String getExitCode() { return getStringFromJdomParser(new String[]{"exitCode"}, ""); }

    /**
     * Builds one Tile per "tile" child of the root, in document order, and returns an empty list
     * when there is no parser or root. Values are looked up relative to the tile element, so "row"
     * means tile/row and {"intention", "action"} means tile/intention/action.
     */
    public ArrayList<Tile> getTiles() {

        ArrayList<Tile> tiles = new ArrayList<>();

        if (jdomParser != null && jdomParser.getRootElement() != null) {

            for (Element tileElement : jdomParser.getRootElement().getChildren("tile")) {

                int row = getIntFromJdomParser(tileElement, new String[]{"row"}, 0);
                int column = getIntFromJdomParser(tileElement, new String[]{"column"}, 0);
                String title = getStringFromJdomParser(tileElement, new String[]{"title"}, "");
                String textColor = getStringFromJdomParser(tileElement, new String[]{"textColor"}, "");
                String background = getStringFromJdomParser(tileElement, new String[]{"background"}, "");

                // Stays null when the tile has no "intention" child, so a Tile can tell a missing
                // intention from one whose fields are empty.
                Intention intention = null;
                if (tileElement.getChild("intention") != null) {
                    String action = getStringFromJdomParser(tileElement, new String[]{"intention", "action"}, "");
                    String data = getStringFromJdomParser(tileElement, new String[]{"intention", "data"}, "");
                    intention = new Intention(action, data);
                }

                // Likewise stays null without an "application" child; when the child exists, each
                // of its five fields falls back to an empty string.
                Application application = null;
                if (tileElement.getChild("application") != null) {
                    String label = getStringFromJdomParser(tileElement, new String[]{"application", "label"}, "");
                    String application_package = getStringFromJdomParser(tileElement, new String[]{"application", "package"}, "");
                    String activity = getStringFromJdomParser(tileElement, new String[]{"application", "activity"}, "");
                    String service = getStringFromJdomParser(tileElement, new String[]{"application", "service"}, "");
                    String data = getStringFromJdomParser(tileElement, new String[]{"application", "data"}, "");
                    application = new Application(label, application_package, activity, service, data);
                }

                String image = getStringFromJdomParser(tileElement, new String[]{"image"}, "");

                // Passes 1 as the default click value for tiles that omit "click".
                int click = getIntFromJdomParser(tileElement, new String[]{"click"}, 1);

                tiles.add(new Tile(row, column, title, textColor, background, intention, application, image, click));
            }
        }
        return tiles;
    }

    /**
     * Collects the text of each "blockedPackage" child as written, keeping duplicates; returns an
     * empty list when no document is loaded.
     */
    public ArrayList<String> getBlockedPackages() {

        ArrayList<String> blockedPackages = new ArrayList<>();

        if (jdomParser != null && jdomParser.getRootElement() != null) {

            for (Element blockedPackage : jdomParser.getRootElement().getChildren("blockedPackage")) {
                blockedPackages.add(blockedPackage.getText());
            }
        }
        return blockedPackages;
    }

    /**
     * Defaults are 120 for the fail interval and 30 for the licence check interval.
     */
    public int getFailTimeInterval() { return getIntFromJdomParser(new String[]{"failTimeInterval"}, 120); }
    public int getCheckLicenceTimeInterval() { return getIntFromJdomParser(new String[]{"checkLicenceTimeInterval"}, 30); }
}
