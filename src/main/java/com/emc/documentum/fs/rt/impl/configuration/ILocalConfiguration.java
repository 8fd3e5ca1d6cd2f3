/*
 * Typed, read-only lookup of configuration values by key, each with an overload that takes a
 * fallback default, plus reading a list of values stored under one key.
 */
package com.emc.documentum.fs.rt.impl.configuration;

public interface ILocalConfiguration {

    String getString(String key);

    String getString(String key, String defaultValue);

    Integer getInteger(String key);

    Integer getInteger(String key, Integer defaultValue);

    Long getLong(String key);

    Long getLong(String key, Long defaultValue);

    Boolean getBoolean(String key);

    Boolean getBoolean(String key, Boolean defaultValue);

    String[] getStringArray(String key);
}
