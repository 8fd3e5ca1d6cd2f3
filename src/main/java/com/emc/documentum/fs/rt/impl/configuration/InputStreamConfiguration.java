/*
 * Loads a Java properties stream once, in the constructor, and answers typed lookups from the
 * loaded values. The string lookup is the base for every other getter, which parses or matches the
 * string it returns. The defaulted overloads return the default only when the plain getter gives
 * null.
 */
package com.emc.documentum.fs.rt.impl.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class InputStreamConfiguration implements ILocalConfiguration {
    private final Properties m_properties = new Properties();

    /**
     * Properties.load reads the stream; an IOException from an unreadable stream propagates to the
     * caller.
     */
    public InputStreamConfiguration(InputStream stream) throws IOException {
        m_properties.load(stream);
    }

    public String getString(String key) {
        return(m_properties.get(key) != null) ? String.valueOf(m_properties.get(key)) : null;
    }

    public Integer getInteger(String key) {
        // A present but non-numeric value throws NumberFormatException instead of returning null.
        return (getString(key) != null) ? Integer.valueOf(getString(key)) : null;
    }

    public Long getLong(String key) {
        return (getString(key) != null) ? Long.valueOf(getString(key)) : null;
    }

    public Boolean getBoolean(String key) {
        final String value = getString(key);
        // Matching ignores case, so "Yes", "ON" and "False" all map to a Boolean; a missing key
        // yields null.
        if ("true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)
            || "yes".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)
                   || "no".equalsIgnoreCase(value)) {
            return false;
        } else {
            return(value == null) ? null : Boolean.getBoolean(value);
        }
    }

    public String[] getStringArray(String key) {
        final List<String> result = new ArrayList<String>();
        String arrayKey = key;
        // Reads key, then key.1, key.2 and so on, stopping at the first missing index. With key,
        // key.1 and key.3 defined, the result has two elements. A missing base key gives an empty
        // array, not null.
        for (int i = 0; m_properties.containsKey(arrayKey); i++) {
            result.add(getString(arrayKey));
            arrayKey = key + '.' + String.valueOf(i + 1);
        }
        return result.toArray(new String[result.size()]);
    }

    public String getString(String key, String defaultValue) {
        return(getString(key) != null) ? getString(key) : defaultValue;
    }

    public Integer getInteger(String key, Integer defaultValue) {
        return(getInteger(key) != null) ? getInteger(key) : defaultValue;
    }

    public Long getLong(String key, Long defaultValue) {
        return(getLong(key) != null) ? getLong(key) : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        return(getBoolean(key) != null) ? getBoolean(key) : defaultValue;
    }
}
