package com.jalvibex.library.util;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads layout files tag by tag.
 */
public class LayoutUtils {

    /**
     * The attribute of the current tag with this name in any namespace: "true"/"false" or a
     * reference to a boolean resource ("@2131034112"); def when absent or not a boolean.
     */
    public static boolean getBooleanAttribute(Context context, XmlPullParser parser, String name, boolean def) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                String value = parser.getAttributeValue(i);
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    return Boolean.parseBoolean(value);
                }
                if (value != null && value.startsWith("@")) {
                    try {
                        return context.getResources().getBoolean(Integer.parseInt(value.substring(1)));
                    } catch (RuntimeException e) {
                        return def;
                    }
                }
                return def;
            }
        }
        return def;
    }

    /**
     * From a start tag, moves to its end tag, past everything inside it.
     */
    public static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("Not at a start tag");
        }
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    private LayoutUtils() {}
}
