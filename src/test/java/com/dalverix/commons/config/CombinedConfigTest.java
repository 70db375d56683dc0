/*
 * Tests combined definition files built in a temporary folder. def.xml joins a properties file, an
 * XML file and a nested combined file, each under a config-name. The tests reach the children
 * through CombinedConfig, the factory cache and ConfigManager, and check that saving and reloading
 * one child shows up in the combined view.
 */
package com.dalverix.commons.config;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalverix.commons.io.FileUtil;

/**
 * Combined definition files through ConfigFactory, ConfigRegistry and ConfigManager.
 */
public class CombinedConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String definition;

	File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileUtil.write(file, text.getBytes("UTF-8"));
		return file;
	}

	@Before
	public void writeFiles() throws Exception {
		// The registration is static and so outlasts this test; it makes the nested tag load
		// inner.xml as a combined config of its own.
		ConfigRegistry.registerFileConfig("nested", ConfigRegistry.TYPE_COMBINED);
		write("app.properties", "name=demo\nlist=a,b,c\nextra=x\n");
		write("app.xml", "<config><port>8080</port></config>");
		write("inner.properties", "inner=yes\n");
		write("inner.xml", "<configuration><properties fileName='inner.properties' config-name='innerProps'/></configuration>");
		// File names inside the definition are relative and resolve against the temporary folder,
		// since every file is written there.
		definition = write("def.xml", "<configuration>"
				+ "<properties fileName='app.properties' config-name='props'/>"
				+ "<xml fileName='app.xml' config-name='xml'/>"
				+ "<nested fileName='inner.xml' config-name='inner'/>"
				+ "</configuration>").getPath();
	}

	@Test
	public void readsAndSavesChildren() throws Exception {
		ConfigFactory factory = new ConfigFactory();
		CombinedConfig config = (CombinedConfig) factory.getCombinedConfig(definition);
		assertEquals("demo", config.getString("name", null));
		assertEquals(8080, config.getInt("port", 0));
		assertEquals(8080, config.getConfig("xml").getInt("port", 0));
		// The factory hands back the same child object that the combined config holds, rather than
		// a fresh load.
		assertSame(config.getConfig("props"), factory.getConfig(definition, "props"));

		config.getConfig("props").setProperty("name", "saved");
		// Saving by name writes only that child back to app.properties, which a fresh read below
		// confirms.
		config.save("props");
		assertEquals("saved", ConfigFactory.newConfig(new File(tmp.getRoot(), "app.properties").getPath())
				.getString("name", null));

		CombinedConfig inner = (CombinedConfig) config.getConfig("inner");
		assertEquals("yes", inner.getConfig("innerProps").getString("inner", null));
	}

	@Test
	public void reloadOfChildShowsNewValues() throws Exception {
		CombinedConfig config = (CombinedConfig) ConfigFactory.newCombinedConfig(definition);
		Config props = config.getConfig("props");
		assertEquals("demo", config.getString("name", null));
		// The rewritten file drops extra, so the checks below show that reload replaces the values
		// instead of merging them.
		write("app.properties", "name=changed\nlist=a,b,c\n");
		config.reload("props");
		assertEquals("changed", props.getProperty("name"));
		// The combined view reflects the reloaded child at once, without a reload of its own.
		assertEquals("changed", config.getString("name", null));
		assertEquals(3, config.getList("list").size());
		assertFalse(props.containsKey("extra"));
		assertFalse(config.containsKey("extra"));
	}

	@Test
	public void registryMapsTags() {
		ConfigRegistry.registerFileConfig("myprops", ConfigRegistry.TYPE_PROPERTIES);
		assertTrue(Arrays.asList(ConfigRegistry.getRegisteredTags()).contains("myprops"));
		assertEquals(ConfigRegistry.TYPE_PROPERTIES, ConfigRegistry.getCongigType("myprops"));
		assertEquals(ConfigRegistry.TYPE_COMBINED, ConfigRegistry.getCongigType("nested"));
		// An unregistered tag gives -1 rather than an exception.
		assertEquals(-1, ConfigRegistry.getCongigType("unknown"));
		try {
			// 9 is not one of the type constants, so registration is refused.
			ConfigRegistry.registerFileConfig("bad", 9);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void managerServesNamedChildren() {
		ConfigManager.init("test", definition);
		ConfigManager manager = ConfigManager.getInstance("test");
		assertEquals("demo", manager.getString("props", "name"));
		manager.setProperty("props", "name", "set");
		assertEquals("set", manager.getString("props", "name"));
		// With no child named nochild, the default 7 comes back instead of an error.
		assertEquals(7, manager.getInt("nochild", "name", 7));
	}
}
