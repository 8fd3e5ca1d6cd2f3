/*
 * Answers lookups from two layered configurations, preferring the higher-priority layer and
 * falling back to the lower one whenever the higher returns null. ConfigurationBuilder nests these
 * objects so that a single one spans all sources. Scalar getters take one layer's whole value,
 * while string arrays are merged element by element. Neither layer is changed, and every call
 * queries the layers afresh.
 */
package com.emc.documentum.fs.rt.impl.configuration;

/**
 * Merges two-levels of {@link ILocalConfiguration}:
 * first-level configuration {@link #m_baseConfiguration} and overriding replacement
 * configuration {@link #m_newConfiguration}.
 */
class MergedConfiguration implements ILocalConfiguration {
    private final ILocalConfiguration m_baseConfiguration;
    private final ILocalConfiguration m_newConfiguration;

    /**
     * Component "<code>this</code>" takes parameters from
     * {@link #m_newConfiguration} if they are specified there, and parameters
     * from {@link #m_baseConfiguration} if not specified in {@link #m_newConfiguration}.
     *
     * @param higherPriorityConfiguration not <code>null</code>, becomes {@link #m_newConfiguration}
     * @param lowerPriorityConfiguration not <code>null</code>, becomes {@link #m_baseConfiguration}
     */
    public MergedConfiguration(ILocalConfiguration higherPriorityConfiguration,
            ILocalConfiguration lowerPriorityConfiguration) {
        // Checked only when assertions are enabled; otherwise a null layer fails later, on the
        // first lookup that reaches it.
        assert (lowerPriorityConfiguration != null) && (higherPriorityConfiguration != null);
        m_baseConfiguration = lowerPriorityConfiguration;
        m_newConfiguration = higherPriorityConfiguration;
    }

    public String getString(String key) {
        // A value that is present in the higher layer wins even when it is empty, since only null
        // falls through to the base.
        if (m_newConfiguration.getString(key) != null) {
            return m_newConfiguration.getString(key);
        }
        return m_baseConfiguration.getString(key);
    }

    public Integer getInteger(String key) {
        // The higher layer parses first, so a non-numeric value there throws NumberFormatException
        // instead of falling back to the base.
        if (m_newConfiguration.getInteger(key) != null) {
            return m_newConfiguration.getInteger(key);
        }
        return m_baseConfiguration.getInteger(key);
    }

    public Long getLong(String key) {
        if (m_newConfiguration.getLong(key) != null) {
            return m_newConfiguration.getLong(key);
        }
        return m_baseConfiguration.getLong(key);
    }

    public Boolean getBoolean(String key) {
        // allows to override property from false to true and the opposite
        if (m_newConfiguration.getBoolean(key) != null) {
            return m_newConfiguration.getBoolean(key);
        }
        return m_baseConfiguration.getBoolean(key);
    }

    public String[] getStringArray(String key) {
        // Both arrays are fetched on every call, whichever one ends up being returned.
        final String[] baseArray = m_baseConfiguration.getStringArray(key);
        final String[] newArray = m_newConfiguration.getStringArray(key);

        if (newArray == null) {
            return baseArray;
        } else if (baseArray == null) {
            return newArray;
        } else if (newArray.length >= baseArray.length) {
            return newArray;
        } else {
            // A shorter higher-layer array overrides only a prefix: a base of [a, b, c] and a
            // higher layer of [x] give [x, b, c].
            final String[] result = new String[baseArray.length];
            System.arraycopy(newArray, 0, result, 0, newArray.length);
            System.arraycopy(baseArray, newArray.length, result, newArray.length,
                baseArray.length - newArray.length);
            return result;
        }
    }

    public String getString(String key, String defaultValue) {
        // Passing null as the layer default makes each layer report a missing key as null, so the
        // caller's default is used only when neither layer has the key.
        if (m_newConfiguration.getString(key, null) != null) {
            return m_newConfiguration.getString(key);
        } else if (m_baseConfiguration.getString(key, null) != null) {
            return m_baseConfiguration.getString(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * Uses the same layering as the string form; an unparseable value in whichever layer is
     * consulted throws NumberFormatException.
     */
    public Integer getInteger(String key, Integer defaultValue) {
        if (m_newConfiguration.getInteger(key, null) != null) {
            return m_newConfiguration.getInteger(key);
        } else if (m_baseConfiguration.getInteger(key, null) != null) {
            return m_baseConfiguration.getInteger(key);
        } else {
            return defaultValue;
        }
    }

    public Long getLong(String key, Long defaultValue) {
        if (m_newConfiguration.getLong(key, null) != null) {
            return m_newConfiguration.getLong(key);
        } else if (m_baseConfiguration.getLong(key, null) != null) {
            return m_baseConfiguration.getLong(key);
        } else {
            return defaultValue;
        }
    }

    /**
     * A layer counts as having the key only when its plain getBoolean returns non-null, so a
     * missing key in both layers yields the caller's default.
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        // allows to override property from false to true and the opposite
        if (m_newConfiguration.getBoolean(key, null) != null) {
            return m_newConfiguration.getBoolean(key);
        } else if (m_baseConfiguration.getBoolean(key, null) != null) {
            return m_baseConfiguration.getBoolean(key);
        } else {
            return defaultValue;
        }
    }

}
