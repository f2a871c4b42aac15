/*
 * Reads the asset "configuration/<manufacturer>.xml" while constructing and parses it with SAX,
 * and the inner handler writes the parsed values into PimConfig. startDocument creates a fresh
 * PimConfig, which resets the shared settings before any value is stored. startElement records the
 * current section and captures the sdk attribute of uri and column elements, characters keeps the
 * latest text, and endElement routes each closed leaf element's text to the matching setter. If
 * the asset cannot be opened, the constructor logs the failure and returns before parsing, leaving
 * PimConfig as it was.
 */
package com.lge.mobilemigration.model.pims.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.lge.mobilemigration.utils.MMLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handle device configuration saved in the xml file.<br>
 * Save at the PimConfig class.
 *
 */
public class PimConfigHandler {

    private static final String CONFIG_FOLDER = "configuration";
    private static final String CONFIG_EXT = ".xml";

    public PimConfigHandler(Context context) {
        StringBuilder configFileNameBuilder = new StringBuilder();
        // For example, a manufacturer of "LGE" gives "configuration/lge.xml".
        configFileNameBuilder.append(CONFIG_FOLDER).append("/").append(getManufacturerName()).append(CONFIG_EXT);

        String configFileName = configFileNameBuilder.toString();
        MMLog.d("xmlName = " + configFileName);

        InputStream is = null;
        try {
            AssetManager manager = context.getAssets();
            is = manager.open(configFileName);
        } catch (FileNotFoundException e) {
            // Returning here means startDocument never runs, so no reset happens and any earlier
            // configuration stays in place.
            MMLog.e("FileNotFound! Manufacture = " + Build.MANUFACTURER);
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            SAXParser parser = spf.newSAXParser();
            // Parse exceptions are caught below, and values stored before the failure stay in
            // PimConfig.
            parser.parse(is, new ConfigurationXMLHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses case-sensitive substring checks. Any name containing "Sony" maps to "sony", and any
     * name containing "A2" maps to "zte". Other names are only lowercased with the default locale,
     * so "Sony Mobile" gives "sony" and "LGE" gives "lge".
     */
    private String getManufacturerName() {
        String manufacturerName = Build.MANUFACTURER;
        if (manufacturerName.contains("Sony")) {
            manufacturerName = "Sony";
        }
        if (manufacturerName.contains("A2")) {
            manufacturerName = "ZTE";
        }
        return manufacturerName.toLowerCase(Locale.getDefault());
    }

    private class ConfigurationXMLHandler extends DefaultHandler {

        /**
         * Created fresh in startDocument and used by endElement for the instance setters.
         */
        private PimConfig mConfig;

        /**
         * Holds the last section tag opened; it is never cleared at the section's end, so it
         * remains in force until the next section opens.
         */
        private String mCurrentPos;
        /**
         * Holds the sdk attribute of the most recent uri or column element, or null when that
         * element has none.
         */
        private String mCurrentAttr;
        /**
         * Keeps only the text from the latest characters callback, which endElement reads as the
         * value of the element being closed.
         */
        private String mCurrentValue;
        
        private static final String TAG_CONTACTS = "contacts";
        private static final String TAG_CALENDAR = "calendar";
        private static final String TAG_MESSAGE = "message";
        private static final String TAG_VOICEMEMO = "voicememo";

        private static final String TAG_ACCOUNTTYPE = "accounttype";
        private static final String TAG_SUPPORTLUNAR = "supportlunar";
        private static final String TAG_DISPLAYNAME = "displayname";
        private static final String TAG_FILEPATH = "filepath";
        private static final String TAG_FILEEXT = "fileext";
        private static final String TAG_URI = "uri";
        private static final String TAG_COLUMN = "column";
        private static final String TAG_ATT_SDK = "sdk";
        
        @Override
        public void startDocument() throws SAXException {
            mConfig = new PimConfig();
        }

        @Override
        public void endDocument() throws SAXException {
            MMLog.v(mConfig.toString());
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            if (qName == null) {
                return;
            }
            
            if (qName.equals(TAG_CONTACTS)) {
                mCurrentPos = TAG_CONTACTS;
            } else if (qName.equals(TAG_CALENDAR)) {
                mCurrentPos = TAG_CALENDAR;
            } else if (qName.equals(TAG_MESSAGE)) {
                mCurrentPos = TAG_MESSAGE;
            } else if (qName.equals(TAG_VOICEMEMO)) {
                mCurrentPos = TAG_VOICEMEMO;
            } else if (qName.equals(TAG_URI) || qName.equals(TAG_COLUMN)) {
                // When the attribute is absent, getValue yields null and endElement then skips the
                // element.
                mCurrentAttr = atts.getValue(TAG_ATT_SDK);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            mCurrentValue = new String(ch, start, length);                
        }

        @Override
        public void endElement(String namespaceURI, String localName,
                String qName) throws SAXException {
            if (qName == null) {
                return;
            }
            
            // An accounttype goes to contacts only inside the contacts section; in any other
            // section it becomes a calendar account type.
            if (qName.equals(TAG_ACCOUNTTYPE)) {
                if (mCurrentPos.equals(TAG_CONTACTS)) {
                    mConfig.setContactsAccountType(mCurrentValue);
                } else {
                    mConfig.setCalendarAccountType(mCurrentValue);
                }
            } else if (qName.equals(TAG_SUPPORTLUNAR)) {
                // Only the exact text "1" turns the flag on; any other text turns it off.
                mConfig.setContactsSupportLunar(mCurrentValue.equals("1"));
            } else if (qName.equals(TAG_DISPLAYNAME)) {
                mConfig.setCalendarDisplayname(mCurrentValue);
            } else if (qName.equals(TAG_URI)) {
                if (mCurrentAttr != null) {
                    // Applies the value only when the device SDK is at or below the sdk attribute,
                    // so sdk="19" is used on API 18 or 19 and ignored on 21, and never on Nexus
                    // models. Because setMessageUri overwrites, the last matching uri element
                    // wins.
                    if (Build.VERSION.SDK_INT <= Integer.valueOf(mCurrentAttr).intValue()) {
                        if (!Build.MODEL.contains("Nexus")) {
                            PimConfig.setMessageUri(mCurrentValue);
                        }
                    }
                }
            } else if (qName.equals(TAG_COLUMN)) {
                if (mCurrentAttr != null) {
                    if (Build.VERSION.SDK_INT <= Integer.valueOf(mCurrentAttr).intValue()) {
                        if (!Build.MODEL.contains("Nexus")) {
                            // Unlike the URI, matching column elements accumulate, since
                            // setMessageColumn merges into the map.
                            PimConfig.setMessageColumn(mCurrentValue);
                        }
                    }
                }
            } else if (qName.equals(TAG_FILEPATH)) {
                // The file path and extension are stored whatever section is current.
                mConfig.setVoicememoPath(mCurrentValue);
            } else if (qName.equals(TAG_FILEEXT)) {
                mConfig.setVoicememoExt(mCurrentValue);
            }
        }
    }
}
