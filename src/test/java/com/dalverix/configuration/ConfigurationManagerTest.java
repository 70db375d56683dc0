/*
 * Tests ConfigurationManager against the test tvconfig.xml. The setup writes tv.properties next to
 * that file and fills a settings table in an in-memory H2 database. The tests then read through
 * the static manager, write to named sources ("db", "tv") and check the table rows directly. They
 * also check that a changed file is picked up, and that an unknown source name is reported on
 * standard output and changes nothing.
 */
package com.dalverix.configuration;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalverix.commons.io.FileUtil;

/**
 * ConfigurationManager over the test tvconfig.xml: a properties file, a database table and the
 * reloading strategies of its ReloadingStrategy file.
 */
public class ConfigurationManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File tvFile;
	private static Connection connection;

	@BeforeClass
	public static void createFileAndTable() throws Exception {
		// tv.properties is written beside tvconfig.xml on the class path, where the definition
		// expects to find it.
		File folder = new File(ConfigurationManagerTest.class.getResource("/tvconfig.xml").toURI()).getParentFile();
		tvFile = new File(folder, "tv.properties");
		FileUtil.write(tvFile, "title=Evening\nlive=true\nchannels=1,2,3\n".getBytes("UTF-8"));
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the
		// manager's data source sees this table under the name tvconfig.
		connection = DriverManager.getConnection("jdbc:h2:mem:tvconfig;DB_CLOSE_DELAY=-1");
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE settings (config_key VARCHAR(100), config_value VARCHAR(100))");
		statement.execute("INSERT INTO settings VALUES ('region', 'north')");
	}

	/**
	 * Reads the table directly, proving that a write reached the database and was not just cached.
	 */
	private static String row(String key) throws Exception {
		ResultSet rs = connection.createStatement().executeQuery(
				"SELECT config_value FROM settings WHERE config_key = '" + key + "'");
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	public void readsAndWritesFilesAndTable() throws Exception {
		assertEquals("Evening", ConfigurationManager.getString("title"));
		assertEquals(Boolean.TRUE, ConfigurationManager.getBoolean("live"));
		assertEquals(3, ConfigurationManager.getList("channels").size());
		assertTrue(ConfigurationManager.containsKey("region"));
		assertEquals("north", ConfigurationManager.getString("region"));

		ConfigurationManager.setProperty("db", "region", "south");
		assertEquals("south", row("region"));
		assertEquals("south", ConfigurationManager.getString("region"));
		ConfigurationManager.addProperty("db", "volume", "7");
		assertEquals("7", row("volume"));
		ConfigurationManager.clearProperty("db", "volume");
		assertNull(row("volume"));

		ConfigurationManager.setProperty("tv", "title", "Night");
		File saved = tmp.newFile("saved.properties");
		ConfigurationManager.save("tv", saved);
		assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8").contains("Night"));

		FileUtil.write(tvFile, "title=Morning\n".getBytes("UTF-8"));
		// The file time is pushed 10 seconds ahead and the test sleeps 200 ms, so the reloading
		// strategy sees the file as newer.
		tvFile.setLastModified(System.currentTimeMillis() + 10000);
		Thread.sleep(200);
		assertEquals("Morning", ConfigurationManager.getString("title"));
	}

	@Test
	public void unknownNameChangesNothing() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// An unknown name is reported by printing, so System.out is captured and restored in
		// finally.
		System.setOut(new PrintStream(printed));
		try {
			ConfigurationManager.setProperty("nosuch", "colour", "red");
			ConfigurationManager.addProperty("nosuch", "colour", "red");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("There is no configuration file of \"nosuch\"."));
		// Neither call added the key anywhere.
		assertFalse(ConfigurationManager.containsKey("colour"));
	}
}
