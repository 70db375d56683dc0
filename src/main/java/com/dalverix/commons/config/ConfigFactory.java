/*
 * Turns file paths into Config objects and caches them by path in one synchronized map. The static
 * newConfig methods choose an XML or a properties source from the extension and return a
 * DefaultConfig. The newCombinedConfig methods always use the combined type and return a
 * CombinedConfig. Instance lookups check the map, then check again under the map lock, so
 * concurrent first calls create one object. Failed creations are not cached. Both kinds share one
 * map, so whichever kind is first requested for a path is returned to later calls of either kind.
 */
package com.dalverix.commons.config;

import com.dalverix.commons.io.FileUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigFactory {

	/**
	 * Keyed by the path string exactly as given, so "conf/a.xml" and "./conf/a.xml" are cached as
	 * two entries.
	 */
	private Map configMap = Collections.synchronizedMap(new HashMap());
	
	public Config getConfig(String configFile) {
		return getConfig(configFile, false);
	}
	
	/**
	 * autoCreate only counts on the first call for a path. Once an entry is cached, the flag is
	 * ignored.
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
	 * Null encoding leaves CONFIG_ENCODING unset; autoCreate false leaves AUTO_CREATE unset.
	 */
	public static Config newConfig(String configFile, boolean autoCreate, String encoding) {
		// Example: ("a.xml", true, "UTF-8") yields properties CONFIG_ENCODING=UTF-8 and
		// AUTO_CREATE=true, which go to FileConfigSource.
		Properties prop = new Properties();
		if (encoding != null) {
			prop.put(FileConfigSource.CONFIG_ENCODING, encoding);
		}
		if (autoCreate) {
			prop.put(FileConfigSource.AUTO_CREATE, "true");
		}
		
		return newConfig(configFile, prop);
	}
	
	/**
	 * Extension "xml", in any case, selects TYPE_XML; every other extension, or none, selects
	 * TYPE_PROPERTIES.
	 */
	public static Config newConfig(String configFile) {
		// Same choice as the Properties overload, but with no properties. A failure in
		// construction is printed and returns null.
		try {
			FileConfigSource configSource = null;
			// Example: "app.XML" matches case-insensitively and gives TYPE_XML, while "app.conf"
			// gives TYPE_PROPERTIES.
			if ("xml".equalsIgnoreCase(FileUtil.getExtension(configFile))) {
				configSource = new FileConfigSource(configFile, FileConfigSource.TYPE_XML, null);
			} else {
				configSource = new FileConfigSource(configFile, FileConfigSource.TYPE_PROPERTIES, null);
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
				configSource = new FileConfigSource(configFile, FileConfigSource.TYPE_XML, prop);
			} else {
				configSource = new FileConfigSource(configFile, FileConfigSource.TYPE_PROPERTIES, prop);
			}
			
			return new DefaultConfig(configSource);
		} catch (Exception ce) {
			ce.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the properties the same way newConfig does, then always chooses the combined type.
	 */
	public static Config newCombinedConfig(String configFile, boolean autoCreate, String encoding) {
		Properties prop = new Properties();
		if (encoding != null) {
			prop.put(FileConfigSource.CONFIG_ENCODING, encoding);
		}
		if (autoCreate) {
			prop.put(FileConfigSource.AUTO_CREATE, "true");
		}
		
		return newCombinedConfig(configFile, prop);
	}
	
	public static Config newCombinedConfig(String configFile) {
		Config config = null;
		try {
			// TYPE_COMBINED always, whatever the file extension.
			FileConfigSource configSource = new FileConfigSource(configFile, FileConfigSource.TYPE_COMBINED, null);
			config = new CombinedConfig(configSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * Any failure is printed and leaves the result null.
	 */
	public static Config newCombinedConfig(String configFile, Properties prop) {
		Config config = null;
		try {
			FileConfigSource configSource = new FileConfigSource(configFile, FileConfigSource.TYPE_COMBINED, prop);
			config = new CombinedConfig(configSource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return config;
	}
}
