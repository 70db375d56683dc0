import com.dalverix.commons.config.ConfigFactory;
import com.dalverix.commons.config.ConfigManager;
import com.dalverix.commons.config.DefaultConfig;
import com.dalverix.configuration.ConfigurationManager;

import java.io.File;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A caller's use of the library; run with the example folder as the working folder.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// conf/dalverix.xml combines conf/app.properties and conf/app.xml
		ConfigManager manager = ConfigManager.getInstance();
		System.out.println("app.name = " + manager.getString("app", "app.name"));
		System.out.println("app.threads = " + manager.getInt("app", "app.threads"));
		System.out.println("server.port = " + manager.getInt("server", "server.port"));

		// a value with non-ASCII characters, saved natively to a new file
		DefaultConfig app = (DefaultConfig) ConfigFactory.newConfig("conf/app.properties", false, "UTF-8");
		// The greeting holds characters outside ASCII, so reading it back shows whether the native
		// save kept them.
		app.setProperty("greeting", "\u4f60\u597d");
		File saved = File.createTempFile("example", ".properties");
		saved.deleteOnExit();
		// true asks for a native save; the file is read back with UTF-8 on the next line to show
		// the value survived.
		app.save(saved, true);
		System.out.println("greeting saved to " + saved + " = "
				+ ConfigFactory.newConfig(saved.getPath(), false, "UTF-8").getString("greeting", null));

		// tvconfig.xml: tv.properties and the settings table of an in-memory database
		Statement statement = DriverManager.getConnection("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1").createStatement();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the process, so later
		// connections to the same name still see this table.
		statement.execute("CREATE TABLE settings (config_key VARCHAR(100), config_value VARCHAR(100))");
		statement.execute("INSERT INTO settings VALUES ('region', 'north')");
		System.out.println("title = " + ConfigurationManager.getString("title"));
		System.out.println("region = " + ConfigurationManager.getString("region"));
		// The write goes to the table row, so the next read gives south.
		ConfigurationManager.setProperty("db", "region", "south");
		System.out.println("region after setProperty = " + ConfigurationManager.getString("region"));
	}
}
