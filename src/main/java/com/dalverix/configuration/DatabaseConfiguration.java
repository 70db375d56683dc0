package com.dalverix.configuration;

import java.util.Iterator;

import javax.sql.DataSource;

import org.apache.commons.configuration.AbstractConfiguration;

/**
 * The key/value rows of a database table, as the "database" tag of tvconfig.xml declares them:
 * created with no arguments, given its dataSource, table, keyColumn and valueColumn as bean
 * properties, then handing reads and writes on to commons-configuration's DatabaseConfiguration.
 */
public class DatabaseConfiguration extends AbstractConfiguration {

	private DataSource dataSource;
	private String table;
	private String keyColumn;
	private String valueColumn;
	private org.apache.commons.configuration.DatabaseConfiguration delegate;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	public void setValueColumn(String valueColumn) {
		this.valueColumn = valueColumn;
	}

	/**
	 * Built on first use, once the builder has set all the properties.
	 */
	private synchronized org.apache.commons.configuration.DatabaseConfiguration delegate() {
		if (delegate == null) {
			delegate = new org.apache.commons.configuration.DatabaseConfiguration(dataSource, table,
					keyColumn, valueColumn);
		}
		return delegate;
	}

	/**
	 * AbstractConfiguration's addProperty and setProperty end here and in clearPropertyDirect, so
	 * every write goes straight to the table.
	 */
	protected void addPropertyDirect(String key, Object value) {
		delegate().addProperty(key, value);
	}

	protected void clearPropertyDirect(String key) {
		delegate().clearProperty(key);
	}

	public boolean containsKey(String key) {
		return delegate().containsKey(key);
	}

	public Iterator getKeys() {
		return delegate().getKeys();
	}

	public Object getProperty(String key) {
		return delegate().getProperty(key);
	}

	public boolean isEmpty() {
		return delegate().isEmpty();
	}
}
