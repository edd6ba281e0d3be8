/*
 * Stand-in for the AppFrame2 application framework's DataSourceFactory, which the host application
 * provides at run time and no registry serves. It keeps the process's registry of named data
 * sources; the host (the example, the tests) registers them with addDataSource.
 */
package com.ai.appframe2.complex.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

public class DataSourceFactory {

    private static final DataSourceFactory INSTANCE = new DataSourceFactory();

    private final Map<String, String> urlMap = new LinkedHashMap<String, String>();
    private final Map<String, DataSource> dataSourceMap = new LinkedHashMap<String, DataSource>();

    /**
     * @return the process's registry of named data sources
     */
    public static DataSourceFactory getDataSource() {
        return INSTANCE;
    }

    public synchronized void addDataSource(String name, String url, DataSource dataSource) {
        urlMap.put(name, url);
        dataSourceMap.put(name, dataSource);
    }

    /**
     * @return data source name to JDBC URL
     */
    public synchronized Map<String, String> getURLMap() {
        return new LinkedHashMap<String, String>(urlMap);
    }

    public synchronized DataSource getDataSource(String name) {
        return dataSourceMap.get(name);
    }
}
