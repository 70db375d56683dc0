/*
 * Base of the configuration objects, in which every getter and mutator hands straight on to the
 * commons-configuration object taken from the source when the object is built. Subclasses supply
 * saving and the auto-save and auto-reload switches. reload chooses between refreshing one
 * file-backed configuration and reloading the whole source.
 */
package com.dalverix.commons.config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.FileConfiguration;

/**
 * Base of the library's configuration objects: reads and writes are handed on to the
 * configuration taken from the source; subclasses decide how it is saved and reloaded.
 */
public abstract class Config {

	/**
	 * Kept so that reload can compare config with what the source now gives and can fall back to
	 * reloading the source.
	 */
	protected ConfigSource configSource;

	/**
	 * All reads and writes go through this object, so a subclass that points it elsewhere
	 * redirects every accessor.
	 */
	protected Configuration config;

	/**
	 * Package-private, so only classes in this package can build one; config starts out identical
	 * to the source's configuration.
	 */
	Config(ConfigSource configSource) {
		this.configSource = configSource;
		this.config = configSource.getConfiguration();
	}

	public abstract void setAutoReload(boolean autoReload);

	public abstract boolean isAutoReload();

	public abstract void setAutoSave(boolean autoSave);

	public abstract boolean isAutoSave();

	public abstract void save() throws ConfigException;

	/**
	 * A child of a combined config reloads its own file; a top-level config reloads its source.
	 */
	public void reload() {
		// Both tests must hold: config has to be a different object from the source's
		// configuration and also be file-backed; otherwise the whole source is reloaded.
		if (config != configSource.getConfiguration() && config instanceof FileConfiguration) {
			try {
				FileConfigSource.refresh((FileConfiguration) config);
			} catch (Exception exception) {
				// A failed refresh is printed and swallowed, so reload never throws and the caller
				// gets no sign of the failure.
				exception.printStackTrace();
			}
		} else {
			configSource.reload();
		}
	}

	public void addProperty(String key, Object value) {
		config.addProperty(key, value);
	}

	public void clear() {
		config.clear();
	}

	public void clearProperty(String key) {
		config.clearProperty(key);
	}

	public boolean containsKey(String key) {
		return config.containsKey(key);
	}

	public BigDecimal getBigDecimal(String key, BigDecimal defaultValue) {
		return config.getBigDecimal(key, defaultValue);
	}

	public BigInteger getBigInteger(String key, BigInteger defaultValue) {
		return config.getBigInteger(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return config.getBoolean(key, defaultValue);
	}

	public Boolean getBoolean(String key, Boolean defaultValue) {
		return config.getBoolean(key, defaultValue);
	}

	public double getDouble(String key, double defaultValue) {
		return config.getDouble(key, defaultValue);
	}

	public Double getDouble(String key, Double defaultValue) {
		return config.getDouble(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return config.getInt(key, defaultValue);
	}

	public Integer getInteger(String key, Integer defaultValue) {
		return config.getInteger(key, defaultValue);
	}

	/**
	 * The keys in the order the configuration gives them.
	 */
	public List getKeyList() {
		// Copies the iterator into a new list, so changing the list leaves the configuration
		// alone; an empty configuration gives an empty list.
		List keys = new ArrayList();
		for (Iterator it = config.getKeys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}

	public Iterator getKeys() {
		return config.getKeys();
	}

	public Iterator getKeys(String prefix) {
		return config.getKeys(prefix);
	}

	public List getList(String key) {
		return config.getList(key);
	}

	public List getList(String key, List defaultValue) {
		return config.getList(key, defaultValue);
	}

	public long getLong(String key, long defaultValue) {
		return config.getLong(key, defaultValue);
	}

	public Long getLong(String key, Long defaultValue) {
		return config.getLong(key, defaultValue);
	}

	public Properties getProperties(String key) {
		return config.getProperties(key);
	}

	public Object getProperty(String key) {
		return config.getProperty(key);
	}

	public String getString(String key, String defaultValue) {
		return config.getString(key, defaultValue);
	}

	public String[] getStringArray(String key) {
		return config.getStringArray(key);
	}

	public void setProperty(String key, Object value) {
		config.setProperty(key, value);
	}
}
