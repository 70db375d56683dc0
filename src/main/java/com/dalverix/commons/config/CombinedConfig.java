/*
 * Wraps a combined configuration (the inherited config field) and hands out one wrapper per named
 * child, caching each in a lazily built synchronized map. A child that is itself a
 * DefaultConfigurationBuilder gets the registry's tag providers, is built, and becomes a nested
 * CombinedConfig; any other child becomes a DefaultConfig. Save and auto-save are applied to every
 * file-backed child by index. reload swaps in the configuration from a file source, drops the
 * cached wrappers and reapplies the stored auto-save flag. The per-name overloads delegate to the
 * child wrapper and, for an unknown name, do nothing or return false.
 */
package com.dalverix.commons.config;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.CombinedConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.FileConfiguration;

public class CombinedConfig extends Config {

	/**
	 * Child wrappers keyed by child name. It stays null until the first getConfig call, and reload
	 * clears it so that no wrapper over the previous configuration survives.
	 */
	private Map configMap = null;
	/**
	 * Last auto-save flag given to setAutoSave. reload passes it again to the children of the
	 * freshly loaded configuration.
	 */
	private boolean autoSave = false;
	
	/*
	 *  Constructors
	 */
	CombinedConfig(ConfigSource configSource) {
		super(configSource);
	}
	
	/**
	 * Used for nested combined children. It wraps a configuration that is already built, and a
	 * file source also gets initConfiguration on it.
	 */
	CombinedConfig(ConfigSource configSource, Configuration config) {
		super(configSource);
		this.config = config;
		
		if (configSource instanceof FileConfigSource) {
			((FileConfigSource)configSource).initConfiguration(this.config);
		}
	}
	
	
	/**
	 * Returns null when no child has that name or building it throws. Nothing is cached in either
	 * case, so a later call tries again.
	 */
	public Config getConfig(String configName) {
		if (configMap == null) {
			synchronized(this) {
				if (configMap == null) {
					configMap = Collections.synchronizedMap(new HashMap());
				}
			}
		}
		
		Config cfg = (Config)configMap.get(configName);
		if (cfg == null) {
			synchronized(configMap) {
				// Rechecked under the lock so two threads missing the cache build only one
				// wrapper; a thread that loses the race returns the winner's wrapper.
				if ((cfg = (Config)configMap.get(configName)) == null) {
					try {
						// The cast expects a CombinedConfiguration. If it fails, the catch below
						// turns that into a null result.
						CombinedConfiguration combinedConfig = (CombinedConfiguration)config;
						Configuration c = combinedConfig.getConfiguration(configName);
						
						if (c != null) {
							// Tag providers are added before the builder builds, so tags
							// registered in ConfigRegistry resolve inside the nested definition.
							// Passing false to getConfiguration skips calling load on the builder
							// first.
							if (c instanceof DefaultConfigurationBuilder) {
								// 註冊 file config type provider 
								ConfigRegistry.initConfigBuilder((DefaultConfigurationBuilder)c);
								
								c = ((DefaultConfigurationBuilder)c).getConfiguration(false);
								cfg = new CombinedConfig(configSource, c);
							} else {
								cfg = new DefaultConfig(configSource, c);
							}
							
							// Only wrappers that were built are cached, so the map never holds
							// null values.
							configMap.put(configName, cfg);
						}
					} catch (Exception e) {
						// Failures are printed and swallowed, and the caller sees null.
						e.printStackTrace();
					}
				}
			}
		}
		
		return cfg;
	}
	
	public void setAutoReload(boolean autoReload) {
		((CombinedConfiguration)config).setForceReloadCheck(autoReload);
	}
	
	public boolean isAutoReload() {
		return ((CombinedConfiguration)config).isForceReloadCheck();
	}
	
	public void setAutoReload(String configName, boolean autoReload) {
		Config cfg = getConfig(configName);
		if (cfg != null) {
			cfg.setAutoReload(autoReload);
		}
	}
	
	public boolean isAutoReload(String configName) {
		Config cfg = getConfig(configName);
		if (cfg != null) {
			return cfg.isAutoReload();
		}
		
		return false;
	}
	
	/**
	 * Walks the children by index and sets the flag only on FileConfiguration children. The flag
	 * is stored even when no child is file-backed.
	 */
	public void setAutoSave(boolean autoSave) {
		CombinedConfiguration combinedConfig = (CombinedConfiguration)config;
		int n = combinedConfig.getNumberOfConfigurations();
		for (int i=0; i<n; i++) {
			Configuration conf = combinedConfig.getConfiguration(i);
			if (conf instanceof FileConfiguration) {
				((FileConfiguration)conf).setAutoSave(autoSave);
			}
		}
		
		this.autoSave = autoSave;
	}
	
	public boolean isAutoSave() {
		return autoSave;
	}
	
	public void setAutoSave(String configName, boolean autoSave) {
		Config cfg = getConfig(configName);
		if (cfg != null) {
			cfg.setAutoSave(autoSave);
		}
	}
	
	public boolean isAutoSave(String configName) {
		Config cfg = getConfig(configName);
		if (cfg != null) {
			return cfg.isAutoSave();
		}
		
		return false;
	}
	
	/**
	 * Order matters: super.reload runs first, then the configuration swap and cache clear happen
	 * together under the lock, and auto-save is reapplied last. With a non-file source the
	 * configuration is not replaced, but auto-save is still reapplied.
	 */
	public void reload() {
		super.reload();
		
		if (configSource instanceof FileConfigSource) {
			synchronized (this) {
				config = ((FileConfigSource)configSource).getConfiguration();
					
				if (configMap != null) {
					configMap.clear();
				}
			}
		}
		
		setAutoSave(autoSave);
	}
	
	public void reload(String configName) {
		Config cfg = getConfig(configName);
		if (cfg != null) {
			cfg.reload();
		}
	}
	
	/**
	 * Saves file-backed children in index order. The first failure is wrapped in a ConfigException
	 * and ends the loop, so later children stay unsaved.
	 */
	public void save() throws ConfigException {
		try {
			CombinedConfiguration combinedConfig = (CombinedConfiguration)config;
			int n = combinedConfig.getNumberOfConfigurations();
			for (int i=0; i<n; i++) {
				Configuration conf = combinedConfig.getConfiguration(i);
				if (conf instanceof FileConfiguration) {
					((FileConfiguration)conf).save();
				}
			}
		} catch (Exception e) {
			throw new ConfigException(e);
		}
	}
	
	/**
	 * An unknown name saves nothing and throws nothing.
	 */
	public void save(String configName) throws ConfigException {
		Config cfg = getConfig(configName);
		if (cfg != null) {
			cfg.save();
		}
	}
	
	/**
	 * Precondition for this and the following overloads: configName must name a plain child, since
	 * the wrapper is cast to DefaultConfig.
	 */
	public void save(String configName, File file) throws ConfigException {
		DefaultConfig cfg = (DefaultConfig)getConfig(configName);
		cfg.save(file, false);
	}
	
	public void save(String configName, OutputStream output) throws ConfigException {
		DefaultConfig cfg = (DefaultConfig)getConfig(configName);
		cfg.save(output, false);
	}

	public void save(String configName, OutputStream output, String encoding) throws ConfigException {
		DefaultConfig cfg = (DefaultConfig)getConfig(configName);
		cfg.save(output, encoding, false);
	}
	
	public void save(String configName, URL url) throws ConfigException {
		DefaultConfig cfg = (DefaultConfig)getConfig(configName);
		cfg.save(url, false);
	}
	
	public void save(String configName, Writer output) throws ConfigException {
		DefaultConfig cfg = (DefaultConfig)getConfig(configName);
		cfg.save(output, false);
	}
}
