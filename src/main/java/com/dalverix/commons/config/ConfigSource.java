/*
 * Base for a configuration origin: it holds the loaded Configuration for package callers, and each
 * subclass defines reload.
 */
package com.dalverix.commons.config;

import org.apache.commons.configuration.Configuration;

public abstract class ConfigSource {

	protected Configuration configuration;


	Configuration getConfiguration() {
		return configuration;
	}


	public abstract void reload();
}
