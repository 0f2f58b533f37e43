package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The config parser reads the config file.
 */
public class ConfigParser {
    private static final String MENU = "menu";
    private static final String HEADER = "header";

    public static final String TAG = "Config";

    /**
     * Single shared instance, built from whichever activity reaches getIntance first. Later calls
     * get the same parsed config, whatever activity they pass.
     */
    private static ConfigParser msInstance;

    private ArrayList<MenuItem> mMenu;
    private ArrayList<MenuItem> mHeaderMenu;
    private Properties mProperties;

    /**
     * Get an instance of ConfigParser.
     * @param activity Parent activity of ConfigParser.
     * @return Instance of ConfigParser.
     */
    public static ConfigParser getIntance(Activity activity) {
        if (msInstance == null) {
            msInstance = new ConfigParser(activity);
        }
        return msInstance;
    }

    /**
     * Get a property based on the given id.
     * @param id String id of a property.
     * @return String property for the given id.
     */
    public String getProperty (String id) {
        return mProperties.getProperty(id);
    }

    /**
     * Get the menu of the parsed config.
     * @return ArrayList<MenuItem> menu.
     */
    public ArrayList<MenuItem> getMenu () {
        // Returns the live list held by the shared instance, so changes made by a caller are seen
        // by every other caller.
        return mMenu;
    }

    /**
     * Get the menu for the header of the parsed config.
     * @return ArrayList<MenuItem> menu.
     */
    public ArrayList<MenuItem> getHeaderMenu () {
        return mHeaderMenu;
    }

    /**
     * Private constructor used by getInstance.
     * @param activity Parent activity of ConfigParser.
     */
    private ConfigParser (Activity activity) {
        mProperties = new Properties();
        mMenu = new ArrayList<>();
        mHeaderMenu = new ArrayList<>();

        // The same resource is read twice, once per filter. Each pass collects only items under
        // its own top-level tag, in document order.
        parseConfig(activity, MENU);
        parseConfig(activity, HEADER);
    }

    /**
     * Start parsing the config.
     * @param activity Parent activity of ConfigParser.
     * @param filter Filter parameter for parsing the config, used to parse menu or header.
     */
    private void parseConfig(final Activity activity, String filter) {
        XmlResourceParser parser = null;
        try {
            parser = activity.getResources().getXml(R.xml.menu_config);
            // -1 matches no parser event, so the first pass of the loop only advances to the first
            // real event.
            int eventType = -1;
            while (eventType != XmlResourceParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Only a tag named exactly like the filter starts a menu. Items inside the
                        // other section are walked past without being collected.
                        if (name.equals(filter)) {
                            parseMenu(activity, parser, filter);
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e) {			e.printStackTrace();		}
        catch (IOException e) { 					e.printStackTrace();		}
        finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * Parse the menu based on the given filter.
     * @param context Context where the menu needs to be parsed.
     * @param parser XmlRessourceParser.
     * @param filter Filter parameter for parsing the config, used to parse menu or header.
     * @throws XmlPullParserException Exception.
     * @throws IOException Exception.
     */
    private void parseMenu(Context context, XmlResourceParser parser, String filter)
            throws XmlPullParserException, IOException {
        int eventType = -1;
        // The first END_TAG seen here closes the menu, because parseMenuItem consumes each item's
        // own end tag. A menu may therefore hold only item elements; any other child element's end
        // tag would end this loop early.
        while (eventType != XmlResourceParser.END_TAG)
        {
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals("item")) {
                        parseMenuItem(context, parser, filter);
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Parse the menu items based on the given filter.
     * @param context Context where the menu needs to be parsed.
     * @param parser XmlRessourceParser.
     * @param filter Filter parameter for parsing the config, used to parse menu or header.
     */
    private void parseMenuItem(Context context, XmlResourceParser parser, String filter) throws XmlPullParserException, IOException{
        MenuItem item = new MenuItem();
        // Stays true when the item has no clickable element.
        item.clickable = true; //default for clickable == true

        int eventType = -1;

        do
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Child elements must contain text only, because a nested element's end tag would
                // end the inner loop below.
                String current = parser.getName();
                // read the text of this child element up to its end tag
                for (; eventType != XmlResourceParser.END_TAG; eventType = parser.next())
                {
                    if (eventType == XmlPullParser.TEXT)
                    {
                        // Text is taken as-is, without trimming. An empty child element leaves its
                        // field null. Clickable is true only for "true" in any case or "1"; any
                        // other text turns it off.
                        if (current.equals("id")) {                             item.id = parser.getText();                 }
                        else if (current.equals("title")) {                     item.title = getStringResourceByName(context, parser.getText());     }
                        else if (current.equals("style")) {                     item.style = parser.getText();              }
                        else if (current.equals("visibility")) {                item.visibility = parser.getText();         }
                        else if (current.equals("clickable")) {                 item.clickable = parser.getText().equalsIgnoreCase("true") || parser.getText().equals("1");  }
                    }
                }
            }
            eventType = parser.next();
        } while (eventType != XmlResourceParser.END_TAG);

        // The filter decides which list receives the finished item.
        if (filter.equals(MENU))                        { mMenu.add(item);                      }
        if (filter.equals(HEADER))                      { mHeaderMenu.add(item);                }
    }

    /**
     * Looks up a string resource by its name in the app package. When no resource has that name,
     * the name is logged and used as the title itself.
     */
    private String getStringResourceByName(Context context, String aString) {
        int resId = context.getResources()
                .getIdentifier(aString, "string", context.getPackageName());
        if (resId == 0) {
            Log.e(TAG, "string: " + aString + " not found");
            return aString;
        }
        return context.getString(resId);
    }


    public class MenuItem {
        public String id;
        public String title;
        public String style;
        public String visibility;
        public boolean clickable;
    }
}
