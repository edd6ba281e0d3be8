/*
 * Snapshots connection counts for each data source known to the application data-source factory.
 * getDataSourcePool builds a holder whose poolMap gets one child per source name. Each child is
 * filled by reading the private connectionPool field of a BasicDataSource through reflection and
 * asking that GenericObjectPool for its active and idle counts. Fields are hidden from JSON
 * auto-detection, so output comes from the annotated getters, and poolMap is excluded.
 */
package com.ai.aif.log4x.message.format.jvm;

import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonIgnore;
import com.ai.aif.log4x.deps.com.fasterxml.jackson.annotation.JsonProperty;
import com.ai.appframe2.complex.datasource.DataSourceFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class DataSourcePool {
    //区分那个数据源
    protected String dsName;
    //物理连接数（活跃+空闲）
    protected int numPhysical;
    //活跃连接数
    protected int numActive;
    //空闲连接数
    protected int numIdle;

    /**
     * Filled only on the holder returned by getDataSourcePool; the per-source children leave it
     * empty.
     */
    protected Map<String, DataSourcePool> poolMap = new HashMap<String, DataSourcePool>();

    /**
     * Private, so instances come only from getDataSourcePool and getSingleDataSourceInfo.
     */
    private DataSourcePool() {
    }

    public static DataSourcePool getDataSourcePool() {
        final DataSourcePool dataSourcePool = new DataSourcePool();
        try {
            // Any exception here or in the loop, such as a ClassCastException for a source that is
            // not a BasicDataSource, ends the scan; entries already added stay, and the holder is
            // still returned.
            final Map dsUrlMap = DataSourceFactory.getDataSource().getURLMap();

            for (Object o : dsUrlMap.keySet()) {
                final String dsName = (String) o;
                final BasicDataSource dataSource = (BasicDataSource) DataSourceFactory.getDataSource().getDataSource(dsName);
                // A null result, for a missing data source object or a pool not yet created,
                // leaves that name out of the map.
                final DataSourcePool dsp = getSingleDataSourceInfo(dsName, dataSource);
                if (dsp != null) {
                    dataSourcePool.poolMap.put(dsName, dsp);
                }
            }
        } catch (Exception e) {
            //ignore exception
        }

        return dataSourcePool;
    }


    private static DataSourcePool getSingleDataSourceInfo(final String dsName, final BasicDataSource dataSource) throws NoSuchFieldException, IllegalAccessException {
        if (dataSource != null) {
            Field connectionPoolField = null;
            try {
                // The pool sits in a private field of BasicDataSource, so this depends on that
                // field name staying the same in the library.
                connectionPoolField = BasicDataSource.class.getDeclaredField("connectionPool");
                connectionPoolField.setAccessible(true);
                final GenericObjectPool connectionPool = (GenericObjectPool) connectionPoolField.get(dataSource);
                if (connectionPool != null) {
                    final DataSourcePool dsp = new DataSourcePool();
                    dsp.setDsName(dsName);
                    dsp.setNumActive(connectionPool.getNumActive());
                    dsp.setNumIdle(connectionPool.getNumIdle());
                    // Physical connections are derived as active plus idle: 3 active and 5 idle
                    // give 8.
                    dsp.setNumPhysical(dsp.getNumActive() + dsp.getNumIdle());

                    return dsp;
                }
            } finally {
                // Resets the accessibility flag after the read, whether the read succeeded or
                // threw.
                if (connectionPoolField != null) {
                    connectionPoolField.setAccessible(false);
                }
            }
        }
        return null;
    }


    @JsonIgnore
    public Map<String, DataSourcePool> getPoolMap() {
        return poolMap;
    }

    @JsonProperty(value = "name")
    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    /**
     * The JSON key maxActive carries the active-plus-idle total computed in
     * getSingleDataSourceInfo.
     */
    @JsonProperty(value = "maxActive")
    public int getNumPhysical() {
        return numPhysical;
    }

    public void setNumPhysical(int numPhysical) {
        this.numPhysical = numPhysical;
    }

    @JsonProperty(value = "active")
    public int getNumActive() {
        return numActive;
    }

    public void setNumActive(int numActive) {
        this.numActive = numActive;
    }

    @JsonProperty(value = "idle")
    public int getNumIdle() {
        return numIdle;
    }

    public void setNumIdle(int numIdle) {
        this.numIdle = numIdle;
    }
}
