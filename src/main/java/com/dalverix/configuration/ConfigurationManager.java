/*
 * Static facade over one combined configuration that is built when the class loads, from the
 * definition file tvconfig.xml, with a "database" source type registered. The static initializer
 * pulls the member named ReloadingStrategy out of the combined view and uses its entries to
 * install a reloading strategy on each named member file. Reads query the merged union of all
 * members. Writes and saves target a single member picked by name. Every method first passes
 * through getCombinedConfiguration, which lets the strategy file reload itself when its own
 * strategy asks for it. A failed startup prints the error and ends the JVM.
 */
package com.dalverix.configuration;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.configuration.reloading.InvariantReloadingStrategy;
import org.apache.commons.configuration.tree.UnionCombiner;

public class ConfigurationManager {

	private static final String CONFIG_FILE = "tvconfig.xml";
	private static DefaultConfigurationBuilder dcb;
	private static CombinedConfiguration combinedConfiguration;
	/**
	 * Holds the strategy definitions; kept apart from the combined view, yet still checked for
	 * reload on every access.
	 */
	private static XMLConfiguration reloadingStrategyConfiguration;

	public static void addProperty(String configName, String key, Object value) {

		// Null when no member has this name; the call is then only reported on standard output and
		// nothing is thrown.
		Configuration c = getCombinedConfiguration().getConfiguration(configName);
		if (c != null) {
			c.addProperty(key, value);
		} else {
			System.out.println("There is no configuration file of \"" + configName + "\".");
		}

	}

	public static void clear(String configName) {

		Configuration c = getCombinedConfiguration().getConfiguration(configName);
		if (c != null) {
			c.clear();
		} else {
			System.out.println("There is no configuration file of \"" + configName + "\".");
		}

	}

	public static void clearProperty(String configName, String key) {

		Configuration c = getCombinedConfiguration().getConfiguration(configName);
		if (c != null) {
			c.clearProperty(key);
		} else {
			System.out.println("There is no configuration file of \"" + configName + "\".");
		}

	}

	public static boolean containsKey(String key) {
		return getCombinedConfiguration().containsKey(key);
	}

	public static BigDecimal getBigDecimal(String key) {
		return getBigDecimal(key, null);
	}

	public static BigDecimal getBigDecimal(String key, BigDecimal defaultValue) {
		return getCombinedConfiguration().getBigDecimal(key, defaultValue);
	}

	public static BigInteger getBigInteger(String key) {
		return getBigInteger(key, null);
	}

	public static BigInteger getBigInteger(String key, BigInteger defaultValue) {
		return getCombinedConfiguration().getBigInteger(key, defaultValue);
	}

	/**
	 * A null Boolean default means a missing key yields null rather than false.
	 */
	public static Boolean getBoolean(String key) {
		return getBoolean(key, null);
	}

	public static Boolean getBoolean(String key, Boolean defaultValue) {
		return getCombinedConfiguration().getBoolean(key, defaultValue);
	}

	/**
	 * A primitive default selects this overload, so the result is never null.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		return getCombinedConfiguration().getBoolean(key, defaultValue);
	}

	public static Iterator getKeys() {
		return getCombinedConfiguration().getKeys();
	}

	public static Iterator getKeys(String prefix) {
		return getCombinedConfiguration().getKeys(prefix);
	}

	public static List getList(String key) {
		return getCombinedConfiguration().getList(key);
	}

	public static Properties getProperties(String key) {
		return getCombinedConfiguration().getProperties(key);
	}

	public static Object getProperty(String key) {
		return getCombinedConfiguration().getProperty(key);
	}

	public static String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Protected, unlike the other two-argument getters, so outside callers only get the
	 * null-default form.
	 */
	protected static String getString(String key, String defaultValue) {
		return getCombinedConfiguration().getString(key, defaultValue);
	}

	public static String[] getStringArray(String key) {
		return getCombinedConfiguration().getStringArray(key);
	}

	/**
	 * Only ConfigurationException is mapped, to a ConfigurationBaseException without its message
	 * or cause; a name with no member leaves a null target and the runtime exception passes
	 * through.
	 */
	public static void save(String configName) throws ConfigurationBaseException {
		try {
			getFileConfiguration(configName).save();
		} catch (ConfigurationException ce) {
			throw new ConfigurationBaseException();
		}
	}

	public static void save(String configName, File file) throws ConfigurationBaseException {
		try {
			getFileConfiguration(configName).save(file);
		} catch (ConfigurationException ce) {
			throw new ConfigurationBaseException();
		}
	}

	public static void save(String configName, OutputStream output) throws ConfigurationBaseException {
		try {
			getFileConfiguration(configName).save(output);
		} catch (ConfigurationException ce) {
			throw new ConfigurationBaseException();
		}
	}

	public static void save(String configName, OutputStream output, String encoding) throws ConfigurationBaseException {
		try {
			getFileConfiguration(configName).save(output, encoding);
		} catch (ConfigurationException ce) {
			throw new ConfigurationBaseException();
		}
	}

	public static void save(String configName, URL url) throws ConfigurationBaseException {
		try {
			getFileConfiguration(configName).save(url);
		} catch (ConfigurationException ce) {
			throw new ConfigurationBaseException();
		}
	}

	public static void save(String configName, Writer output) throws ConfigurationBaseException {
		try {
			getFileConfiguration(configName).save(output);
		} catch (ConfigurationException ce) {
			throw new ConfigurationBaseException();
		}
	}

	public static void setProperty(String configName, String key, Object value) {

		Configuration c = getCombinedConfiguration().getConfiguration(configName);
		if (c != null) {
			c.setProperty(key, value);
		} else {
			System.out.println("There is no configuration file of \"" + configName + "\".");
		}

	}

	static {
		// Order matters: the strategy member must be captured before it is removed, and
		// setStrategies2Configurations reads both static fields.
		try {
			// Load Databse or File
			dcb = new DefaultConfigurationBuilder();
			// Maps the "database" tag in the definition file to DatabaseConfiguration, so database
			// sources can be declared beside files.
			dcb.addConfigurationProvider("database", new DefaultConfigurationBuilder.ConfigurationProvider(
					DatabaseConfiguration.class));
			dcb.setFileName(CONFIG_FILE);

			combinedConfiguration = (CombinedConfiguration) dcb.getConfiguration();
			// reload
			reloadingStrategyConfiguration = (XMLConfiguration) combinedConfiguration
					.getConfiguration("ReloadingStrategy");
			// Removing it keeps the strategy keys out of merged lookups such as getKeys and
			// containsKey.
			combinedConfiguration.removeConfiguration("ReloadingStrategy");
			setStrategies2Configurations();

			// The union combiner merges all member trees into one, so keys from different files
			// sit side by side.
			combinedConfiguration.setNodeCombiner(new UnionCombiner());
			// Makes the combined view ask its members to check for reloads when it is accessed.
			combinedConfiguration.setForceReloadCheck(true);
		} catch (ConfigurationException e) {
			// Each nested message is printed with its index; exiting with status 1 stops the class
			// from staying half-initialized.
			String[] sExceptionMessages = e.getMessages();
			for (int i = 0; i < sExceptionMessages.length; i++) {
				System.out.println(i + ". " + e.getMessage(i));
			}
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * 依 ReloadingStrategy 設定, 為各設定檔套用重新載入策略
	 */
	private static void setStrategies2Configurations() {
		try {
			// getMaxIndex gives -1 when no strategy element exists, so the loop runs zero times;
			// three elements give a maximum index of 2 and a count of 3.
			int iCount = reloadingStrategyConfiguration.getMaxIndex("strategies.strategy") + 1;
			for (int i = 0; i < iCount; i++) {
				String sConfigName = reloadingStrategyConfiguration
						.getString("strategies.strategy(" + i + ").configName");
				String sStrategyType = reloadingStrategyConfiguration
						.getString("strategies.strategy(" + i + ").strategyType");
				String sRefreshDelay = reloadingStrategyConfiguration
						.getString("strategies.strategy(" + i + ").refreshDelay");

				// strategyType must be a fully qualified class name with a no-argument
				// constructor. The catch sits outside the loop, so one bad entry skips all the
				// entries after it.
				Object reloadingStrategy = Class.forName(sStrategyType).newInstance();

				// The strategy file is no longer in the combined view, so an entry naming it is
				// applied to it directly.
				if ("ReloadingStrategy".equals(sConfigName)) {
					setupStrategy(reloadingStrategy, sRefreshDelay,
							reloadingStrategyConfiguration);
				} else {
					FileConfiguration fileConfiguration = (FileConfiguration) combinedConfiguration
							.getConfiguration(sConfigName);
					setupStrategy(reloadingStrategy, sRefreshDelay, fileConfiguration);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param reloadingStrategy
	 * @param refreshDelay
	 * @param fileConfiguration
	 */
	private static void setupStrategy(Object reloadingStrategy, String refreshDelay,
			FileConfiguration fileConfiguration) {
		if (reloadingStrategy instanceof FileChangedReloadingStrategy) {
			FileChangedReloadingStrategy fcrs = (FileChangedReloadingStrategy) reloadingStrategy;
			// A null or empty delay defaults to 5000 ms, and "2000" gives 2000 ms. Text that isn't
			// numeric throws NumberFormatException, which the caller's catch prints.
			long lRefreshDelay = refreshDelay == null || "".equals(refreshDelay) ? 5000 : Long.parseLong(refreshDelay);
			fcrs.setRefreshDelay(lRefreshDelay);
			fileConfiguration.setReloadingStrategy(fcrs);
		} else if (reloadingStrategy instanceof InvariantReloadingStrategy) {
			InvariantReloadingStrategy irs = (InvariantReloadingStrategy) reloadingStrategy;
			fileConfiguration.setReloadingStrategy(irs);
		} else {
			// Any other type leaves the member's current strategy in place.
			System.out.println("no such reloading strategy.");
		}
	}

	/**
	 * 必要時重新載入策略設定後, 傳回合併的組態設定
	 */
	private static CombinedConfiguration getCombinedConfiguration() {
		// Before each access, asks the strategy file's own strategy whether its file changed, and
		// reloads it if so; the same combined object is returned every time.
		if (reloadingStrategyConfiguration.getReloadingStrategy().reloadingRequired()) {
			reloadingStrategyConfiguration.reload();
		}
		return combinedConfiguration;

	}

	/**
	 * 依名稱取得設定檔的組態設定
	 */
	private static FileConfiguration getFileConfiguration(String configName) {
		// Null for an unknown name; the cast assumes the member is file-backed.
		return (FileConfiguration) getCombinedConfiguration().getConfiguration(configName);
	}
}
