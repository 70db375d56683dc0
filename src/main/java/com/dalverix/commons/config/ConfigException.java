/*
 * Exception for configuration failures. CombinedConfig.save wraps library errors in it through the
 * Exception constructor.
 */
package com.dalverix.commons.config;

import com.dalverix.commons.lang.BaseException;

public class ConfigException extends BaseException {

	public ConfigException() {
		super();
	}
	
	public ConfigException(String message) {
		super(message);
	}
	
	public ConfigException(Exception ex) {
		super(ex);
	}
	
	public ConfigException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
