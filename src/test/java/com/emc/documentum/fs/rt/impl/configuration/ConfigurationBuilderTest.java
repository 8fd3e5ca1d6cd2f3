/*
 * Tests how ConfigurationBuilder layers properties sources into its static RUNTIME configuration,
 * and how InputStreamConfiguration and MergedConfiguration parse and combine values. To rebuild
 * RUNTIME under different resources, buildIn defines the configuration classes afresh in a class
 * loader of its own and reads RUNTIME through reflection, which runs the static initializer again.
 * The system property VM_PROPERTY names an extra source and is cleared after every test. Temporary
 * files and in-memory streams supply the properties text.
 */
package com.emc.documentum.fs.rt.impl.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class ConfigurationBuilderTest {
    /**
     * Names the extra properties source: a classpath resource name or a file path, as the two
     * tests that set it show.
     */
    private static final String VM_PROPERTY = "dfs.runtime.properties.file";
    /**
     * Only these classes are defined again, so their statics start fresh; every other class,
     * ILocalConfiguration and DfsConfigurationException included, comes from the parent, which
     * keeps the cast and the instanceof checks valid in the test's own loader.
     */
    private static final List<String> REBUILT = Arrays.asList(ConfigurationBuilder.class.getName(),
            InputStreamConfiguration.class.getName(), MergedConfiguration.class.getName());

    @After
    public void clearVmProperty() {
        // Without this, a later build in the same JVM would still pick up the source named by a
        // finished test.
        System.clearProperty(VM_PROPERTY);
    }

    @Test
    public void runtimeHoldsTheBuiltInConfiguration() {
        // With no overrides, RUNTIME holds the defaults: tracing off, bundle "dfs-messages".
        assertEquals(Boolean.FALSE, ConfigurationBuilder.RUNTIME.getBoolean("tracing.enabled"));
        assertEquals("dfs-messages", ConfigurationBuilder.RUNTIME.getString("resource.bundle"));
    }

    @Test
    public void localFileOverVmNamedResourceOverBuiltIn() throws Exception {
        Map<String, URL> resources = new HashMap<String, URL>();
        // Precedence traced: "a" comes from the local file over "vm", "b" exists only in the
        // VM-named source, "resource.bundle" from the VM source beats the built-in "dfs-messages",
        // and "tracing.enabled" falls through to the built-in "false".
        resources.put("local-dfs-runtime.properties", file("a=local\n"));
        resources.put("vm-named.properties", file("a=vm\nb=vm\nresource.bundle=vm\n"));
        // not a file on disk: the builder looks the name up on the classpath
        System.setProperty(VM_PROPERTY, "vm-named.properties");

        ILocalConfiguration runtime = buildIn(resources);

        assertEquals("local", runtime.getString("a"));
        assertEquals("vm", runtime.getString("b"));
        assertEquals("vm", runtime.getString("resource.bundle"));
        assertEquals("false", runtime.getString("tracing.enabled"));
    }

    @Test
    public void missingMandatoryKeyIsRefused() throws Exception {
        Map<String, URL> resources = new HashMap<String, URL>();
        // A null value hides the built-in defaults, so the only source is the file below, which
        // lacks resource.bundle.
        resources.put("dfs-runtime.properties", null);
        // A file path on disk this time, not a classpath name.
        System.setProperty(VM_PROPERTY, new File(file("tracing.enabled=on\n").toURI()).getPath());
        try {
            buildIn(resources);
            fail("built without resource.bundle");
        } catch (ExceptionInInitializerError e) {
            assertTrue(e.getCause() instanceof DfsConfigurationException);
            assertTrue(e.getCause().getMessage().contains("'resource.bundle'"));
        }
    }

    @Test
    public void booleansAndStringArrays() throws IOException {
        // Booleans accept on/yes/true and off/no/false in any case; list.4 is never read because
        // list.3 is missing, so the array stops at the first gap.
        ILocalConfiguration config = new InputStreamConfiguration(stream(
                "t1=on\nt2=YES\nt3=true\nf1=off\nf2=No\nf3=false\n"
                + "list=x\nlist.1=y\nlist.2=z\nlist.4=gap\n"));
        for (String key : new String[] {"t1", "t2", "t3"}) {
            assertEquals(key, Boolean.TRUE, config.getBoolean(key));
        }
        for (String key : new String[] {"f1", "f2", "f3"}) {
            assertEquals(key, Boolean.FALSE, config.getBoolean(key));
        }
        assertNull(config.getBoolean("absent"));
        assertTrue(config.getBoolean("absent", true));
        assertArrayEquals(new String[] {"x", "y", "z"}, config.getStringArray("list"));
        // An absent key gives an empty array, not null.
        assertEquals(0, config.getStringArray("absent").length);
    }

    @Test
    public void mergedHigherOverridesLower() throws IOException {
        // The first argument outranks the second: flag is "off", n is 2, m comes only from the
        // lower one as 7.
        ILocalConfiguration merged = new MergedConfiguration(
                new InputStreamConfiguration(stream("flag=off\nn=2\nlist=H\n")),
                new InputStreamConfiguration(stream("flag=on\nn=1\nm=7\nlist=L\nlist.1=L1\nlist.2=L2\n")));
        assertFalse(merged.getBoolean("flag"));
        assertEquals(Integer.valueOf(2), merged.getInteger("n"));
        assertEquals(Integer.valueOf(7), merged.getInteger("m", 0));
        assertEquals(Long.valueOf(9), merged.getLong("absent", 9L));
        // Each array slot is resolved on its own: "list" from the higher source as H, list.1 and
        // list.2 from the lower, giving H, L1, L2.
        assertArrayEquals(new String[] {"H", "L1", "L2"}, merged.getStringArray("list"));
    }

    /**
     * Builds RUNTIME afresh in a class loader of its own that serves the given
     * resources (null hides one) and the rest from the test's class path.
     */
    private static ILocalConfiguration buildIn(final Map<String, URL> resources) throws Exception {
        final ClassLoader parent = ConfigurationBuilderTest.class.getClassLoader();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!REBUILT.contains(name)) {
                    return super.loadClass(name, resolve);
                }
                // Locking on the class name and checking findLoadedClass first stops the same
                // class being defined twice, which defineClass rejects.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try {
                            // The bytes are read as a plain file from the parent's resource URL,
                            // so this works only when the class is a file in a directory; for any
                            // other location the failure becomes ClassNotFoundException.
                            byte[] bytes = Files.readAllBytes(Paths.get(
                                    parent.getResource(name.replace('.', '/') + ".class").toURI()));
                            loaded = defineClass(name, bytes, 0, bytes.length);
                        } catch (Exception e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return loaded;
                }
            }

            @Override
            public URL getResource(String name) {
                // containsKey rather than a null check, so a mapped null hides a resource instead
                // of falling back to the parent.
                return resources.containsKey(name) ? resources.get(name) : super.getResource(name);
            }
        };
        // Initializing the class here runs ConfigurationBuilder's static initializer inside this
        // loader; RUNTIME is static, so get takes null.
        return (ILocalConfiguration) Class.forName(ConfigurationBuilder.class.getName(), true, loader)
                .getField("RUNTIME").get(null);
    }

    private static URL file(String content) throws IOException {
        File file = File.createTempFile("dfs-runtime-", ".properties");
        // The file is removed when the JVM exits, not when the test ends.
        file.deleteOnExit();
        // Written as ISO-8859-1 bytes, the same encoding stream uses, so file and in-memory
        // sources carry identical bytes.
        Files.write(file.toPath(), content.getBytes("ISO-8859-1"));
        return file.toURI().toURL();
    }

    private static InputStream stream(String content) throws IOException {
        return new ByteArrayInputStream(content.getBytes("ISO-8859-1"));
    }
}
