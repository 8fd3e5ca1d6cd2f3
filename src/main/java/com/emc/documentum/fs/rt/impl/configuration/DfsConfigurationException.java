/*
 * Reports a configuration failure, with a message built from its arguments. The message is either
 * free text with an optional cause, a missing-option report that names the configuration and
 * preference, or an invalid-option report that also names the offending value and can carry a
 * cause.
 */
package com.emc.documentum.fs.rt.impl.configuration;

import com.emc.documentum.fs.rt.DfsRuntimeException;

public final class DfsConfigurationException extends DfsRuntimeException {
    public DfsConfigurationException(String message) {
        super(message);
    }

    public DfsConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The arguments are taken as configuration then preference, but the message lists the
     * preference first.
     */
    public DfsConfigurationException(String configuration, String preference) {
        super("Missing mandatory config option. " +
                "Preference: " + preference + ", " +
                "configuration: " + configuration);
    }

    public DfsConfigurationException(String configuration, String preference,
            String value) {
        super("Invalid config option. " +
                "Preference: " + preference + ", " +
                "value: " + value + ", configuration: " + configuration);
    }

    public DfsConfigurationException(String configuration, String preference,
            String value, Throwable cause) {
        super("Invalid config option. " +
                "Preference: " + preference + ", " +
                "value: " + value + ", configuration: " + configuration, cause);
    }
}
