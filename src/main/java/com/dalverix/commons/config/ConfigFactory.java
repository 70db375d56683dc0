package com.dalverix.commons.config;

import com.dalverix.commons.io.FileUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Caches one Config per file path; the static newConfig and newCombinedConfig methods build a
 * fresh one each time without caching.
 */
public class ConfigFactory {

	private Map configMap = Collections.synchronizedMap(new HashMap());
	
	public Config getConfig(String configFile) {
		return getConfig(configFile, false);
	}
	
	/**
	 * A load failure yields null and is not cached, so the next call tries the file again.
	 */
	public Config getConfig(String configFile, boolean autoCreate) {
		Config config = (Config)configMap.get(configFile);
		
		if (config == null) {
			synchronized(configMap) {
				if ((config = (Config)configMap.get(configFile)) == null) {
					config = newConfig(configFile, autoCreate, null);
					
					if (config != null) {
						configMap.put(configFile, config);
					}
				}
			}
		}
		
		return config;
	}
	
	/**
	 * Returns null if the combined file cannot be loaded or has no child with that name, or if
	 * the path is cached as a plain config.
	 */
	public Config getConfig(String configFile, String configName) {
		Config config = getCombinedConfig(configFile, false);
		if (config instanceof CombinedConfig) {
			return ((CombinedConfig)config).getConfig(configName);
		}
		
		return null;
	}
	
	public Config getCombinedConfig(String configFile) {
		return getCombinedConfig(configFile, false);
	}
	
	/**
	 * Shares configMap with getConfig, so a path first requested as a plain config comes back here
	 * as that plain config, and the reverse.
	 */
	public Config getCombinedConfig(String configFile, boolean autoCreate) {
		Config config = (Config)configMap.get(configFile);
		
		if (config == null) {
			synchronized(configMap) {
				if ((config = (Config)configMap.get(configFile)) == null) {
					config = newCombinedConfig(configFile, autoCreate, null);
					
					if (config != null) {
						configMap.put(configFile, config);
					}
				}
			}
		}
		
		return config;
	}
	
	/**
	 * Null encoding leaves the config.encoding property unset; autoCreate false leaves auto.create
	 * unset.
	 */
	public static Config newConfig(String configFile, boolean autoCreate, String encoding) {
		Properties prop = new Properties();
		if (encoding != null) {
			prop.put("config.encoding", encoding);
		}
		if (autoCreate) {
			prop.put("auto.create", "true");
		}
		
		return newConfig(configFile, prop);
	}
	
	/**
	 * Extension "xml", in any case, selects type 2; every other extension, or none, selects type
	 * 1.
	 */
	public static Config newConfig(String configFile) {
		try {
			FileConfigSource configSource = null;
			if ("xml".equalsIgnoreCase(FileUtil.getExtension(configFile))) {
				configSource = new FileConfigSource(configFile, 2, null);
			} else {
				configSource = new FileConfigSource(configFile, 1, null);
			}
			
			return new DefaultConfig(configSource);
		} catch (Exception ce) {
			ce.printStackTrace();
			return null;
		}
	}
	
	public static Config newConfig(String configFile, Properties prop) {
		try {
			FileConfigSource configSource = null;
			if ("xml".equalsIgnoreCase(FileUtil.getExtension(configFile))) {
				configSource = new FileConfigSource(configFile, 2, prop);
			} else {
				configSource = new FileConfigSource(configFile, 1, prop);
			}
			
			return new DefaultConfig(configSource);
		} catch (Exception ce) {
			ce.printStackTrace();
			return null;
		}
	}
	
	public static Config newCombinedConfig(String configFile, boolean autoCreate, String encoding) {
		Properties prop = new Properties();
		if (encoding != null) {
			prop.put("config.encoding", encoding);
		}
		if (autoCreate) {
			prop.put("auto.create", "true");
		}
		
		return newCombinedConfig(configFile, prop);
	}
	
	public static Config newCombinedConfig(String configFile) {
		Config config = null;
		try {
			// Type 3 always, whatever the file extension.
			FileConfigSource configSource = new FileConfigSource(configFile, 3, null);
			config = new CombinedConfig(configSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
	
	public static Config newCombinedConfig(String configFile, Properties prop) {
		Config config = null;
		try {
			FileConfigSource configSource = new FileConfigSource(configFile, 3, prop);
			config = new CombinedConfig(configSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
}
