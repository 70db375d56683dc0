/*
 * Tests single-file configs made by ConfigFactory. The file extension picks properties or XML
 * parsing. Options turn on XPath keys and the automatic creation of missing files. The tests also
 * cover caching per path, the same result under concurrent first requests, saving in the escaped
 * and native formats, auto-save on each change, and reload replacing all values.
 */
package com.dalverix.commons.config;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalverix.commons.io.FileUtil;

/**
 * Properties and XML configs made by ConfigFactory: reads, options, saving, auto-save and reload.
 */
public class ConfigFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileUtil.write(file, text.getBytes("UTF-8"));
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void readsPropertiesAndXmlChosenByExtension() throws Exception {
		String props = write("app.properties", "name=demo\ncount=3\nlist=a,b,c\nprice=12.50\n").getPath();
		// The upper-case extension still selects XML, so extension matching ignores case.
		String xml = write("app.XML", "<config><name>x</name><port>8080</port></config>").getPath();
		ConfigFactory factory = new ConfigFactory();

		Config config = factory.getConfig(props);
		assertEquals("demo", config.getString("name", null));
		assertEquals(3, config.getInt("count", 0));
		assertEquals(Arrays.asList(new String[] {"a", "b", "c"}), config.getList("list"));
		assertEquals(new BigDecimal("12.50"), config.getBigDecimal("price", null));
		// Keys keep the order in which they appear in the file.
		assertEquals(Arrays.asList(new String[] {"name", "count", "list", "price"}), config.getKeyList());
		// A second request for the same path gets the cached instance.
		assertSame(config, factory.getConfig(props));

		assertEquals(8080, factory.getConfig(xml).getInt("port", 0));
		// A missing file gives null instead of an exception.
		assertNull(factory.getConfig(new File(tmp.getRoot(), "missing.properties").getPath()));
	}

	@Test
	public void concurrentFirstRequestsGetTheSameConfig() throws Exception {
		final String props = write("race.properties", "a=1\n").getPath();
		final String definition = write("race.xml", "<configuration>"
				+ "<properties fileName='race.properties' config-name='props'/></configuration>").getPath();
		final ConfigFactory factory = new ConfigFactory();
		assertRaceShares(factory, new Callable() { public Object call() { return factory.getConfig(props); } });
		assertRaceShares(factory, new Callable() { public Object call() { return factory.getCombinedConfig(definition); } });
		final CombinedConfig combined = (CombinedConfig) factory.getCombinedConfig(definition);
		// getConfig returns null for an unknown name, but the call makes the configMap that
		// assertRaceShares locks on; without it the reflective lookup below would find nothing to
		// lock.
		assertNull(combined.getConfig("none")); // makes its configMap
		assertRaceShares(combined, new Callable() { public Object call() { return combined.getConfig("props"); } });
	}

	/**
	 * Makes the request in a second thread, held on the owner's configMap while this thread makes
	 * it first.
	 */
	static void assertRaceShares(Object owner, final Callable request) throws Exception {
		// The owner must declare a field named configMap, and that field must already be set,
		// because synchronizing on null throws.
		Field field = owner.getClass().getDeclaredField("configMap");
		field.setAccessible(true);
		final Object[] second = new Object[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					second[0] = request.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		Object first;
		// This thread holds the map's monitor, so the second thread blocks as soon as its request
		// tries to lock the same map.
		synchronized (field.get(owner)) {
			thread.start();
			// Polls until the second thread is waiting on the monitor, so both requests are known
			// to be in flight before the first one runs.
			while (thread.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			// Monitors are reentrant, so this thread's request passes the lock it already holds
			// and creates the config first.
			first = request.call();
		}
		thread.join();
		assertNotNull(first);
		// After the lock is released, the waiting thread must find the instance the first request
		// stored, not build another one.
		assertSame(first, second[0]);
	}

	@Test
	public void readsXPathKeys() throws Exception {
		File xml = write("users.xml", "<config><users><user name='ann'/><user name='bob'/></users></config>");
		Properties options = new Properties();
		// With XPath keys, user[2] counts from 1 and so picks the second user element, bob.
		options.put(FileConfigSource.ENABLE_XPATH, "true");
		Config config = ConfigFactory.newConfig(xml.getPath(), options);
		assertEquals("bob", config.getString("users/user[2]/@name", null));
	}

	@Test
	public void autoCreatesMissingFiles() throws Exception {
		File xml = new File(tmp.getRoot(), "created.xml");
		Properties options = new Properties();
		// AUTO_CREATE writes a new file at once, and XML_ROOT_NAME sets its root element, settings
		// here instead of the default.
		options.put(FileConfigSource.AUTO_CREATE, "true");
		options.put(FileConfigSource.XML_ROOT_NAME, "settings");
		Config config = ConfigFactory.newConfig(xml.getPath(), options);
		assertTrue(read(xml).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"));
		assertTrue(read(xml).contains("<settings>"));
		config.setProperty("port", "80");
		config.save();
		assertTrue(read(xml).contains("<port>80</port>"));

		File props = new File(tmp.getRoot(), "created.properties");
		// With true and no encoding the properties file is created empty, as the length 0 check
		// shows.
		config = ConfigFactory.newConfig(props.getPath(), true, null);
		assertEquals(0, props.length());
		config.setProperty("key", "value");
		config.save();
		// Saved properties are written as key = value, with spaces around the equals sign.
		assertTrue(read(props).contains("key = value"));
	}

	@Test
	public void editsAndSaves() throws Exception {
		// The Java literal puts C:\\dir in the file, an escaped backslash that reads back as
		// C:\dir.
		File file = write("edit.properties", "a=1\nb=2\npath=C:\\\\dir\n");
		DefaultConfig config = (DefaultConfig) ConfigFactory.newConfig(file.getPath(), false, "UTF-8");
		config.setProperty("a", "10");
		config.addProperty("c", "3");
		config.clearProperty("b");
		config.setProperty("word", "\u4e2d\u6587");
		config.save();
		Config saved = ConfigFactory.newConfig(file.getPath(), false, "UTF-8");
		assertEquals("10", saved.getString("a", null));
		assertEquals("3", saved.getString("c", null));
		assertFalse(saved.containsKey("b"));

		File copy = new File(tmp.getRoot(), "copy.properties");
		// Saving to another file or to a Writer leaves the config's own file untouched.
		config.save(copy, false);
		assertEquals("10", ConfigFactory.newConfig(copy.getPath()).getString("a", null));
		StringWriter writer = new StringWriter();
		config.save(writer, false);
		assertTrue(writer.toString().contains("c = 3"));

		config.save(true);
		String text = read(file);
		assertTrue(text.contains("\u4e2d\u6587"));
		assertTrue(text.contains("C:\\\\dir"));
		saved = ConfigFactory.newConfig(file.getPath(), false, "UTF-8");
		assertEquals("\u4e2d\u6587", saved.getString("word", null));
		assertEquals("C:\\dir", saved.getString("path", null));
	}

	@Test
	public void nativeSaveLosesNoCharacter() throws Exception {
		File file = write("latin.properties", "a=1\n");
		DefaultConfig config = (DefaultConfig) ConfigFactory.newConfig(file.getPath());
		// A character outside Latin-1, 中, goes through the native save with the default encoding
		// and still reads back unchanged.
		config.setProperty("word", "\u4e2d\u00e9");
		config.save(true);
		assertEquals("\u4e2d\u00e9", ConfigFactory.newConfig(file.getPath()).getString("word", null));

		File xml = write("plain.xml", "<config><a>1</a></config>");
		config = (DefaultConfig) ConfigFactory.newConfig(xml.getPath());
		// The native save of an XML config keeps its elements; the Writer form produces the same
		// markup.
		config.save(true);
		assertEquals(1, ConfigFactory.newConfig(xml.getPath()).getInt("a", 0));
		StringWriter writer = new StringWriter();
		config.save(writer, true);
		assertTrue(writer.toString().contains("<a>1</a>"));
	}

	@Test
	public void autoSavesAndAutoReloads() throws Exception {
		File file = write("auto.properties", "a=1\n");
		Config config = ConfigFactory.newConfig(file.getPath());
		// With auto-save on, each setProperty writes the file at once, which a fresh read
		// confirms.
		config.setAutoSave(true);
		config.setProperty("a", "2");
		assertEquals("2", ConfigFactory.newConfig(file.getPath()).getString("a", null));

		config.setAutoSave(false);
		config.setAutoReload(true);
		write("auto.properties", "a=3\n");
		// The timestamp is moved 10 seconds ahead so the file is seen as changed even when the new
		// content lands within the file system's timestamp resolution.
		file.setLastModified(System.currentTimeMillis() + 10000);
		assertEquals("3", config.getString("a", null));
	}

	@Test
	public void reloadReplacesValues() throws Exception {
		File file = write("reload.properties", "name=demo\nlist=a,b,c\nextra=x\n");
		Config config = ConfigFactory.newConfig(file.getPath());
		write("reload.properties", "name=changed\nlist=a,b,c\n");
		// extra is missing from the rewritten file, so reload must drop keys rather than merge
		// them.
		config.reload();
		assertEquals("changed", config.getProperty("name"));
		assertEquals(3, config.getList("list").size());
		assertFalse(config.containsKey("extra"));

		config.setAutoSave(true);
		config.reload();
		assertEquals("changed", config.getString("name", null));
		// A save would write name = changed with spaces; the file still holds the test's own text,
		// so a reload under auto-save does not write the file back.
		assertTrue(read(file).contains("name=changed"));
	}
}
