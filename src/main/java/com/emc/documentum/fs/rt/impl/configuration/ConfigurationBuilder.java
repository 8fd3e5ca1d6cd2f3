/*
 * Builds the process-wide configuration once, when the class is initialized, by loading up to
 * three properties sources and layering them so that earlier sources override later ones. Each
 * source that is found becomes an InputStreamConfiguration. These are folded left into nested
 * MergedConfiguration objects, with the result so far as the higher-priority side. The merged
 * result must then supply every mandatory key. Building fails with DfsConfigurationException if a
 * key is missing, if no source is found, or if reading a source throws IOException.
 */
package com.emc.documentum.fs.rt.impl.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

 /**
  *  Constructs {@link ILocalConfiguration} from the following sources, in order
  *  of decreasing priority:
  * <ol>
  * <li> a classpath local configuration file
  * {@code  local-dfs-runtime.properties} </li>
  * <li> a configuration provided by VM property:
  * {@code dfs.runtime.properties.file} </li>
  * <li> a built-in configuration file {@code dfs-runtime.properties} that is
  * placed in the root of the classpath.</li>
  * </ol>
  */
public class ConfigurationBuilder {
    /**
     * System property that holds either a file path or a classpath resource name for the
     * second-priority source; a null or empty value means this source is skipped.
     */
    private static final String VM_DEFINED_PROPERTIES_FILE =
        "dfs.runtime.properties.file";
    private static final String CLASSPATH_DEFINED_PROPERTIES_FILE =
        "local-dfs-runtime.properties";
    private static final String BUILTIN_PROPERTIES_FILE =
        "dfs-runtime.properties";
    /**
     * These keys are checked against the merged result, so any one layer may supply them.
     */
    private static final List<String> MANDATORY_PROPERTIES =
        Arrays.asList(new String[]{"tracing.enabled", "resource.bundle"});

    /**
     * A singleton instance of the config.
     */
    public static final ILocalConfiguration RUNTIME =
        new ConfigurationBuilder().buildConfiguration();

    /**
     * Private, so the only instance is the one built for RUNTIME.
     */
    private ConfigurationBuilder() {
    }

    private ILocalConfiguration buildConfiguration() throws DfsConfigurationException {
        try {
            final List<ILocalConfiguration> configs =
                new ArrayList<ILocalConfiguration>();
            if (getClasspathDefinedProperties() != null) {
                configs.add(new InputStreamConfiguration(getClasspathDefinedProperties()));
            }
            if (getVmDefinedProperties() != null) {
                configs.add(new InputStreamConfiguration(getVmDefinedProperties()));
            }
            if (getBuiltinProperties() != null) {
                configs.add(new InputStreamConfiguration(getBuiltinProperties()));
            }
            if (configs.size() == 0) {
                throw new DfsConfigurationException("Failed to "
                        + "setup configs: no classpath/vm/builtin configurations defined");
            }
            // Folding left keeps the priority order: with classpath, VM and builtin sources the
            // result is Merged(Merged(classpath, vm), builtin), so a key set in the classpath file
            // wins over the same key in the other two.
            ILocalConfiguration result = configs.get(0);
            for (int i = 1; i < configs.size(); i++) {
                result = new MergedConfiguration(result, configs.get(i));
            }
            // A mandatory key counts as present when any layer returns a non-null string,
            // including an empty one.
            for (final String property : MANDATORY_PROPERTIES) {
                if (result.getString(property) == null) {
                    throw new DfsConfigurationException("Missing mandatory config option: '" +
                            property + "'");
                }
            }
            return result;
        } catch (final IOException e) {
            // An IOException from opening or loading any source is wrapped here, keeping the
            // original as the cause.
            throw new DfsConfigurationException("Failed to setup configuration: " +
                    e.getMessage(), e);
        }
    }

    private InputStream getVmDefinedProperties() throws IOException {
        final String consumerDefinedFileName =
            System.getProperty(VM_DEFINED_PROPERTIES_FILE);
        if (consumerDefinedFileName == null || consumerDefinedFileName.equals("")) {
            return null;
        }
        final File file = new File(consumerDefinedFileName);
        // A missing path or a directory falls through to a classpath lookup.
        if (file.exists() && !file.isDirectory()) {
            return file.toURL().openStream();
        } else {
            // Not a file on disk: look the name up on the classpath instead.
            return getClasspathProperties(consumerDefinedFileName);
        }
    }

    private InputStream getClasspathDefinedProperties() {
        return getClasspathProperties(CLASSPATH_DEFINED_PROPERTIES_FILE);
    }


    private InputStream getBuiltinProperties() {
        return getClasspathProperties(BUILTIN_PROPERTIES_FILE);
    }

    /**
     * Returns null when the resource is absent, which the builder treats as a skipped source.
     */
    private InputStream getClasspathProperties(String propertiesFile) {
        final ClassLoader loader = this.getClass().getClassLoader();
        if (loader != null) {
            return loader.getResourceAsStream(propertiesFile);
        }
        // A null class loader means the class came from the bootstrap loader; the leading slash
        // makes Class.getResourceAsStream resolve the name from the classpath root instead of
        // relative to this package.
        return this.getClass().getResourceAsStream("/" + propertiesFile);
    }
}
