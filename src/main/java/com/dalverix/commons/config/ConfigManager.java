/*
 * Keeps named ConfigManager instances in a static synchronized map. Each manager owns its own
 * ConfigFactory and the CombinedConfig loaded from a framework definition file. getInstance
 * creates a missing manager from the default path. init can register a different path, but only
 * before the name is first used. Each accessor resolves the child by name through
 * CombinedConfig.getConfig, which caches wrappers, and then delegates. A missing child makes
 * readers return the given default, null, false or zero, and makes writers do nothing.
 */
package com.dalverix.commons.config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigManager {

	/**
	 * Relative definition path that getInstance uses for every manager it has to create.
	 */
	private static final String FRAMEWORK_CONFIG = "conf/dalverix.xml";
	/**
	 * Name under which the no-argument getInstance stores its manager.
	 */
	private static final String DEFAULT_INSTANCE = "_default_manager";
	
	/**
	 * Shared by all managers, with at most one manager per name.
	 */
	private static Map managers = Collections.synchronizedMap(new HashMap());
	
	private ConfigFactory factory = null;
	
	/**
	 * Null when the framework file cannot be loaded. Every accessor below requires it to be
	 * non-null.
	 */
	private CombinedConfig combinedConfig = null;
	
	private ConfigManager() {
		factory = new ConfigFactory();
		combinedConfig = (CombinedConfig)factory.getCombinedConfig(FRAMEWORK_CONFIG);
	}
	
	private ConfigManager(String frameworkConfig) {
		factory = new ConfigFactory();
		// A fresh factory per manager means two managers over the same path load separate copies.
		combinedConfig = (CombinedConfig)factory.getCombinedConfig(frameworkConfig);
	}
	
	public static ConfigManager getInstance() {
		return getInstance(DEFAULT_INSTANCE);
	}
	
	/**
	 * The first read takes no lock. On a miss, init repeats the check under the lock, so
	 * concurrent callers get the same manager.
	 */
	public static ConfigManager getInstance(String instanceName) {
		ConfigManager manager = (ConfigManager)managers.get(instanceName);
		
		if (manager == null) {
			// Initial ConfigManager with default framework config
			init(instanceName, FRAMEWORK_CONFIG);
			
			manager = (ConfigManager)managers.get(instanceName);
		}
		
		return manager;
	}
	
	/**
	 * The first registration wins: a later init for an existing name keeps the earlier manager and
	 * ignores the new path. The file loads while the lock is held, so other init calls wait for
	 * it.
	 */
	public static void init(String instanceName, String frameworkConfig) {
		synchronized (managers) {
			if (managers.get(instanceName) == null) {
				managers.put(instanceName, new ConfigManager(frameworkConfig));
			}
		}
	}

	/**
	 * Null when the combined file defines no child with this name.
	 */
	public Config getConfig(String configName) {
		return combinedConfig.getConfig(configName);
	}
	
	public CombinedConfig getCombinedConfig() {
		return combinedConfig;
	}
	
	/**
	 * Appends under key in the cached child wrapper. An unknown child name is a silent no-op.
	 */
	public void addProperty(String configName, String key, Object value) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			config.addProperty(key, value);
		}
	}

	public void clear(String configName) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			config.clear();
		}
	}

	public void clearProperty(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			config.clearProperty(key);
		}
	}

	public boolean containsKey(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.containsKey(key);
		}
		return false;
	}

	/**
	 * The no-default overloads pass null, false, 0, 0L or 0D as the default, and return the same
	 * value when the child is missing.
	 */
	public BigDecimal getBigDecimal(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getBigDecimal(key, null);
		}
		return null;
	}

	public BigDecimal getBigDecimal(String configName, String key, BigDecimal defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getBigDecimal(key, defaultValue);
		}
		return defaultValue;
	}

	public BigInteger getBigInteger(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getBigInteger(key, null);
		}
		return null;
	}

	public BigInteger getBigInteger(String configName, String key, BigInteger defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getBigInteger(key, defaultValue);
		}
		return defaultValue;
	}

	public boolean getBoolean(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getBoolean(key, false);
		}
		return false;
	}

	public boolean getBoolean(String configName, String key, boolean defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getBoolean(key, defaultValue);
		}
		return defaultValue;
	}


	/**
	 * The boxed overloads hand defaultValue back unchanged when the child is missing, so a null
	 * default comes back as null.
	 */
	public Boolean getBoolean(String configName, String key, Boolean defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getBoolean(key, defaultValue);
		}
		return defaultValue;
	}

	public double getDouble(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getDouble(key, 0D);
		}
		return 0D;
	}

	public double getDouble(String configName, String key, double defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getDouble(key, defaultValue);
		}
		return defaultValue;
	}

	public Double getDouble(String configName, String key, Double defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getDouble(key, defaultValue);
		}
		return defaultValue;
	}

	public int getInt(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getInt(key, 0);
		}
		return 0;
	}

	public int getInt(String configName, String key, int defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getInt(key, defaultValue);
		}
		return defaultValue;
	}

	public Integer getInteger(String configName, String key, Integer defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getInteger(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * The list and iterator getters return null, not an empty result, when the child is missing.
	 */
	public List getKeyList(String configName) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getKeyList();
		}
		return null;
	}

	public Iterator getKeys(String configName) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getKeys();
		}
		return null;
	}

	public Iterator getKeys(String configName, String prefix) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getKeys(prefix);
		}
		return null;
	}

	public List getList(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getList(key);
		}
		return null;
	}

	public List getList(String configName, String key, List defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getList(key, defaultValue);
		}
		return defaultValue;
	}

	public long getLong(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getLong(key, 0L);
		}
		return 0L;
	}

	public long getLong(String configName, String key, long defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getLong(key, defaultValue);
		}
		return defaultValue;
	}

	public Long getLong(String configName, String key, Long defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getLong(key, defaultValue);
		}
		return defaultValue;
	}

	public Properties getProperties(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getProperties(key);
		}
		return null;
	}

	public Object getProperty(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getProperty(key);
		}
		return null;
	}

	public String getString(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getString(key, null);
		}
		return null;
	}

	public String getString(String configName, String key, String defaultValue) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getString(key, defaultValue);
		}
		return defaultValue;
	}

	public String[] getStringArray(String configName, String key) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			return config.getStringArray(key);
		}
		return null;
	}

	/**
	 * Writes to the cached child wrapper and does nothing for an unknown child name.
	 */
	public void setProperty(String configName, String key, Object value) {
		Config config = combinedConfig.getConfig(configName);
		if (config != null) {
			config.setProperty(key, value);
		}
	}
}
