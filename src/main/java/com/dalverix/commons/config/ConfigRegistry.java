/*
 * Global table from tag names to commons-configuration classes, used to add file tags to
 * DefaultConfigurationBuilder instances. registerFileConfig turns a TYPE_ code into a class and
 * stores it, and getCongigType maps a tag back to its code. initConfigBuilder, which
 * CombinedConfig calls before building a nested combined child, adds one FileConfigurationProvider
 * per registered tag. A registration made after a builder is initialised does not reach that
 * builder.
 */
package com.dalverix.commons.config;

import com.dalverix.commons.collection.ArrayUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.DefaultConfigurationBuilder;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class ConfigRegistry {
	
	/**
	 * These values match the TYPE_ constants of FileConfigSource.
	 */
	public static final int TYPE_PROPERTIES = 1;
	public static final int TYPE_XML = 2;
	public static final int TYPE_COMBINED = 3;
	
	/**
	 * Guards only the lazy creation of _tagRegistry.
	 */
	private static Object lock = new Object();
	/**
	 * Tag name to configuration class. It stays null until the first registration, and the readers
	 * treat null as empty.
	 */
	private static Map _tagRegistry = null;
	
	
	/**
	 * configType : TYPE_PROPERTIES, TYPE_XML, TYPE_COMBINED
	 */
	public static void registerFileConfig(String tagName, int configType) {
		
		// Checked before the map is created, so a bad type leaves the registry unchanged.
		if (configType != TYPE_PROPERTIES && configType != TYPE_XML && configType != TYPE_COMBINED) {
			throw new IllegalArgumentException("source type must be one of TYPE_PROPERTIES, TYPE_XML, or TYPE_COMBINED.");
		}
		
		if (_tagRegistry == null) {
			synchronized (lock) {
				if (_tagRegistry == null) {
					_tagRegistry = Collections.synchronizedMap(new HashMap());
				}
			}
		}
		
		Class configClass = null;
		switch (configType) {
			case TYPE_PROPERTIES:
				configClass = PropertiesConfiguration.class;
				break;
				
			case TYPE_XML:
				configClass = XMLConfiguration.class;
				break;
				
			case TYPE_COMBINED:
				configClass = DefaultConfigurationBuilder.class;
				break;
		}
		
		// Registering an existing tag again replaces its class.
		synchronized (_tagRegistry) {
			_tagRegistry.put(tagName, configClass);
		}
	}
	
	
	public static Object[] getRegisteredTags() {
		Object[] tags = null;
		
		if (_tagRegistry != null && !_tagRegistry.isEmpty()) {
			tags = _tagRegistry.keySet().toArray();
		} else {
			// Returns an empty array rather than null when nothing is registered.
			tags = ArrayUtil.EMPTY_STRING_ARRAY;
		}
		
		return tags;
	}
	
	
	/**
	 * Returns -1 for an unknown tag or an empty registry. Example: after registerFileConfig("ini",
	 * TYPE_PROPERTIES), this returns 1 for "ini".
	 */
	public static int getCongigType(String tagName) {
		if (_tagRegistry == null) {
			return -1;
		}
		
		Object obj = _tagRegistry.get(tagName);
		if (obj == PropertiesConfiguration.class) {
			return TYPE_PROPERTIES;
				
		} else if (obj == XMLConfiguration.class) {
			return TYPE_XML;
				
		} else if (obj == DefaultConfigurationBuilder.class) {
			return TYPE_COMBINED;
		}
		
		return -1;
	}
	
	
	static void initConfigBuilder(DefaultConfigurationBuilder configBuilder) {
		if (_tagRegistry != null) {
			// Copies the keys to an array, so the loop holds no lock, and a tag registered
			// meanwhile may be missed.
			Object[] tags = _tagRegistry.keySet().toArray();
			
			for (int i=0; i<tags.length; i++) {
				Class configClass = getRegistryClass((String)tags[i]);
				DefaultConfigurationBuilder.ConfigurationProvider provider = new DefaultConfigurationBuilder.FileConfigurationProvider(configClass);
				configBuilder.addConfigurationProvider((String)tags[i], provider);
			}
		}
	}
	
	
	static Class getRegistryClass(String tagName) {
		if (_tagRegistry == null) {
			return null;
		}
		
		return (Class)_tagRegistry.get(tagName);
	}
}
