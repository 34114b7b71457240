/*
 * Static entry point that builds network I/O objects, cached I/O objects and analysts for a named
 * network. It keeps three process-wide maps, each keyed by network name: data sources, metadata
 * and leveled caches. Each factory checks its source and name, uses the qualified name as the
 * global name when none is given, then either stores the metadata it was handed or loads it
 * through getNetworkMetadata, which checks the metadata map before reading from the database.
 * Cached variants look up or build a LeveledNetworkCache whose per-level caching policies come
 * from the configuration for the global name, so every cached I/O object built for that name
 * shares one cache.
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.ds.DataSourceException;
import oracle.spatial.network.ds.DbConnection;
import oracle.spatial.network.ds.DbDataSource;
import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.network.lod.config.ConfigManager;
import oracle.spatial.network.lod.config.LODConfigException;
import oracle.spatial.network.lod.config.NetworkAnalysisConfig;
import oracle.spatial.network.lod.config.NetworkIOConfig;
import oracle.spatial.util.Logger;

import org.w3c.dom.Element;

public class LODNetworkManager
{
    private static final Logger logger = Logger.getLogger(LODNetworkManager.class.getName());

    // internal HashMap storing data source for each network.
    private static HashMap<String, DataSource> dataSources = new HashMap<String, DataSource>();
    /**
     * Leveled caches keyed by global network name. An entry is built on the first cached I/O
     * request for a name and reused by every later request, so its caching policies are fixed when
     * the entry is built.
     */
    private static HashMap<String, LeveledNetworkCache> networkCaches = new HashMap<String, LeveledNetworkCache>();
    /**
     * Metadata keyed by global network name. It is consulted before any database read and
     * overwritten whenever a factory is handed explicit metadata.
     */
    private static HashMap<String, NetworkMetadata> metadatas = new HashMap<String, NetworkMetadata>();

    /**
     * Every member is static, so instances are never made.
     */
    private LODNetworkManager()
    {
    }

    /**
     * Creation is handed to OracleDataSourceHandler, and each call creates a new handler.
     */
    public static DataSource getOracleDataSource(String url, String userName, String password) throws SQLException
    {
        OracleDataSourceHandler dsh = new OracleDataSourceHandler();
        return dsh.getDataSource(url, userName, password);
    }

    /**
     * Replaces any data source already registered under the same name; getNetworkDataSource
     * returns null for a name that was never registered.
     */
    public static void setNetworkDataSource(String networkName, DataSource dataSource)
    {
        dataSources.put(networkName, dataSource);
    }

    public static DataSource getNetworkDataSource(String networkName)
    {
        return dataSources.get(networkName);
    }

    /**
     * Each call builds a new OracleDataSource and opens a new connection. Auto-commit is switched
     * off, so the caller must commit or roll back any work done on it.
     */
    public static OracleConnection getConnection(String url, String userName, String password)
        throws SQLException
    {
        OracleDataSource ds = null;

        ds = new OracleDataSource();
        ds.setURL(url);
        ds.setUser(userName);
        ds.setPassword(password);

        OracleConnection conn = (OracleConnection) ds.getConnection();
        conn.setAutoCommit(false);
        return conn;
    }

    /**
     * Construct a NetworkAnalyst instance for the network specified in NetworkIO,
     * using the network analysis configuration of its global network name.
     * @param io NetworkIO instance.
     * @return NetworkAnalyst instance.
     * @throws LODNetworkException initialization of the NetworkAnalyst instance failed.
     */
    public static NetworkAnalyst getNetworkAnalyst(NetworkIO io) throws LODNetworkException
    {
        String globalName = io.getGlobalNetworkName();

        // Analysis settings are looked up by the global name, not the qualified one, so I/O
        // objects for the same qualified network under different global names can get different
        // configurations.
        NetworkAnalysisConfig analysisConfig =
            getConfigManager().getConfig(globalName).getNetworkAnalysisConfig();
        return new NetworkAnalyst(io, analysisConfig);
    }

    public static NetworkMetadata getNetworkMetadata(Connection conn, String qualifiedNetworkName,
        String globalNetworkName) throws LODNetworkException
    {
        // A null global name bypasses the map both ways: metadata is read from the database on
        // every call and is never stored.
        NetworkMetadata metadata = null;
        if (globalNetworkName != null)
            metadata = metadatas.get(globalNetworkName);

        if (metadata == null)
        {
            // If the read yields null, a null entry is stored and the next call reads again,
            // because only a non-null entry counts as a hit.
            metadata = readMetadata(conn, qualifiedNetworkName);
            if (globalNetworkName != null)
                metadatas.put(globalNetworkName, metadata);
        }

        return metadata;
    }

    public static void setNetworkMetadata(String globalNetworkName, NetworkMetadata metadata)
    {
        metadatas.put(globalNetworkName, metadata);
    }

    public static NetworkMetadata getNetworkMetadata(DbDataSource dbDS, String qualifiedNetworkName,
        String globalNetworkName) throws LODNetworkException
    {
        NetworkMetadata metadata = null;
        if (globalNetworkName != null)
            metadata = metadatas.get(globalNetworkName);

        // The map is checked before any connection is opened, so a hit costs no database access.
        if (metadata != null)
            return metadata;

        DbConnection connection = null;
        try
        {
            connection = dbDS.getConnection();
        }
        catch (DataSourceException e)
        {
            throw new LODNetworkException(e);
        }

        try
        {
            // Passes the raw JDBC connection to the Connection overload, which repeats the map
            // check and stores the result under the global name.
            return getNetworkMetadata(connection.getUnwrappedConnection(), qualifiedNetworkName,
                globalNetworkName);
        }
        finally
        {
            // A data source that caches its connection keeps it open for reuse. Otherwise the
            // connection opened here is closed in the finally block, even when the read throws.
            if (!dbDS.isConnectionCached())
            {
               closeConnection(connection);
            }
        }
    }

    /**
     * Close failures are swallowed, so they never replace the result or the exception of the read
     * that used the connection.
     */
    private static void closeConnection(DbConnection dbConnection)
    {
       if(dbConnection != null)
       {
           try {
               dbConnection.close();
           } catch (DataSourceException e) {
               // failure to close is ignored
           }
       }
    }

    /**
     * Every exception from the underlying read, checked or unchecked, is wrapped in
     * LODNetworkException, so callers handle a single exception type.
     */
    public static NetworkMetadata readMetadata(Connection conn, String qualifiedNetworkName)
        throws LODNetworkException
    {
        NetworkMetadata metadata = null;
        try
        {
            metadata = NetworkManager.readNetworkMetadata(conn, qualifiedNetworkName);
        }
        catch (Exception e)
        {
            throw new LODNetworkException(e);
        }
        return metadata;
    }

    public static NetworkIO getNetworkIOForInMemoryNetwork(LogicalBasicNetwork[] lbns)
    {
        return new NetworkIOForInMemoryNetwork(lbns);
    }

    /**
     * Only non-null arguments, and only non-empty user data arrays, replace the I/O object's
     * current settings; everything else is left as it was.
     */
    private static void resetNetworkIO(NetworkIO networkIO, Connection conn,
        NetworkMetadata metadata, LODUserDataIO[] userDataIOs)
    {
        if(conn != null)
           networkIO.setConnection(conn);

        if (metadata != null)
            networkIO.setNetworkMetadata(metadata);
        if (userDataIOs != null && userDataIOs.length > 0)
            networkIO.setUserDataIOs(userDataIOs);
    }

    /**
     * Works like the Connection form, except that the plain DataSource is wrapped in a new
     * DbDataSource before it is set.
     */
    private static void resetNetworkIO(NetworkIO networkIO, DataSource ds,
        NetworkMetadata metadata, LODUserDataIO[] userDataIOs)
    {
        if(ds != null)
            networkIO.setDataSource(new DbDataSource(ds));

        if (metadata != null)
            networkIO.setNetworkMetadata(metadata);
        if (userDataIOs != null && userDataIOs.length > 0)
            networkIO.setUserDataIOs(userDataIOs);
    }

    public static NetworkIO getNetworkIO(DbDataSource dbDS, String qualifiedNetworkName,
        String globalNetworkName, NetworkMetadata metadata) throws LODNetworkException
    {

        if(dbDS == null)
            throw new LODNetworkException("Data source cannot be null");

        if (qualifiedNetworkName == null)
            throw new LODNetworkException("Network name cannot be null");

        // With no global name, the qualified name becomes the key for configuration, metadata and
        // caches, for example the name SAMPLE.ROAD_NETWORK for all three.
        if (globalNetworkName == null)
            globalNetworkName = qualifiedNetworkName;

        // Explicit metadata replaces whatever was stored under this global name, so later lookups
        // under that name return this instance.
        if (metadata != null)
            setNetworkMetadata(globalNetworkName, metadata);
        else
        {
            metadata = getNetworkMetadata(dbDS, qualifiedNetworkName, globalNetworkName);
        }

        NetworkIOConfig ioConfig = getConfigManager().getConfig(globalNetworkName).getNetworkIOConfig();
        return new NetworkIOImpl(dbDS, qualifiedNetworkName, globalNetworkName, metadata, ioConfig);
    }

    public static NetworkIO getNetworkIO(Connection conn, String qualifiedNetworkName,
        String globalNetworkName, NetworkMetadata metadata) throws LODNetworkException
    {

        if(conn == null)
            throw new LODNetworkException("Connection cannot be null");

        if (qualifiedNetworkName == null)
            throw new LODNetworkException("Network name cannot be null");

        if (globalNetworkName == null)
            globalNetworkName = qualifiedNetworkName;


        NetworkIOConfig ioConfig = getConfigManager().getConfig(globalNetworkName).getNetworkIOConfig();


        if (metadata != null)
            setNetworkMetadata(globalNetworkName, metadata);
        else
        {
            metadata = getNetworkMetadata(conn, qualifiedNetworkName, globalNetworkName);
        }

        return new NetworkIOImpl(conn, qualifiedNetworkName, globalNetworkName, metadata, ioConfig);
    }

    /**
     * @param conn network database connection
     * @param metadata NetworkMetadata instance
     * @param readFromBlob true:read partition from PartitionBlob table
     *
     */
    public static NetworkIO getNetworkIO(Connection conn, String qualifiedNetworkName,
        String globalNetworkName, NetworkMetadata metadata, boolean readFromBlob, LODUserDataIO[] userDataIOs,
        PartitionBlobTranslator pbTranslator) throws LODNetworkException
    {
        NetworkIO networkIO =
            getNetworkIO(conn, qualifiedNetworkName, globalNetworkName, metadata);
        // The read-from-blob flag is always set, even to false. A null translator or an empty user
        // data array leaves the I/O object's existing settings in place.
        networkIO.setReadFromBlob(readFromBlob);
        if (pbTranslator != null)
            networkIO.setPartitionBlobTranslator(pbTranslator);
        if (userDataIOs != null && userDataIOs.length > 0)
            networkIO.setUserDataIOs(userDataIOs);

        return networkIO;
    }

    /**
     * Returns the cache stored for the global name, building and storing a new one when there is
     * none.
     */
    private static LeveledNetworkCache getSetNetworkCache(DbDataSource dbDS,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata)
        throws LODNetworkException
    {
        LeveledNetworkCache cache = networkCaches.get(globalNetworkName);
        if (cache == null)
        {
            cache =
                createNetworkCache(dbDS, qualifiedNetworkName, globalNetworkName, metadata);
            networkCaches.put(globalNetworkName, cache);
        }
        return cache;
    }

    /**
     * Builds a plain NetworkIO only to read the maximum link level and hand it to the shared
     * cache-building step.
     */
    private static LeveledNetworkCache createNetworkCache(Connection conn,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata)
        throws LODNetworkException
    {
        return createNetworkCache(getNetworkIO(conn, qualifiedNetworkName, globalNetworkName,
            metadata), globalNetworkName);
    }

    private static LeveledNetworkCache createNetworkCache(DbDataSource dbDS,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata)
        throws LODNetworkException
    {
        return createNetworkCache(getNetworkIO(dbDS, qualifiedNetworkName, globalNetworkName,
            metadata), globalNetworkName);
    }

    private static LeveledNetworkCache createNetworkCache(NetworkIO networkIO,
        String globalNetworkName) throws LODNetworkException
    {
        int levelCount = networkIO.readMaximumLinkLevel();

        // A network that reports a maximum link level of 0 or less still gets one level, so the
        // policy array is never empty. For example, 0 becomes 1 and 3 stays 3.
        levelCount = levelCount < 1 ? 1 : levelCount;

        // Policy elements are read from the I/O configuration of the global name at the moment the
        // cache is built; later configuration changes do not reach a cache that is already stored.
        Element[] cachingPolicyElements =
            getConfigManager().getConfig(globalNetworkName).getNetworkIOConfig()
                .getCachingPolicies();
        CachingPolicy[] policys = parseCachingPolicies(cachingPolicyElements, levelCount);
        return new LeveledNetworkCache(policys);
    }

    /**
     * Construct a CachedNetworkIO instance for the specified network.
     *
     * @param dbDS DbDataSource instance, cannot be null.
     * @param qualifiedNetworkName qualified network name, cannot be null. Qualified
     * network name includes schema name like 'SAMPLE.ROAD_NETWORK'.
     * @param globalNetworkName global network name, if null, qualifiedNetworkName is
     * used as the global network name.
     * @param metadata NetworkMetadata instance, if null, NetworkMetadata will be read
     * from database.
     * @return The newly constructed CachedNetworkIOImpl instance.
     * @throws LODNetworkException if the data source or network name is null, or construction failed.
     *
     */
    public static CachedNetworkIO getCachedNetworkIO(DbDataSource dbDS,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata)
        throws LODNetworkException
    {
        if(dbDS == null)
            throw new LODNetworkException("Data source cannot be null");

        if (qualifiedNetworkName == null)
            throw new LODNetworkException("Network name cannot be null");

        if (globalNetworkName == null)
            globalNetworkName = qualifiedNetworkName;

        if (metadata != null)
            setNetworkMetadata(globalNetworkName, metadata);
        else
        {
            metadata = getNetworkMetadata(dbDS, qualifiedNetworkName, globalNetworkName);
        }

        // The cache is looked up only after metadata is settled. On a miss, that metadata is
        // passed to the cache builder, whose getNetworkIO call then needs no second read.
        LeveledNetworkCache cache = networkCaches.get(globalNetworkName);
        if (cache == null)
        {
            cache = createNetworkCache(dbDS, qualifiedNetworkName, globalNetworkName, metadata);
            networkCaches.put(globalNetworkName, cache);
        }

        NetworkIOConfig ioConfig = getConfigManager().getConfig(globalNetworkName).getNetworkIOConfig();
        
        // The returned I/O object is new on every call, but the cache it wraps is the shared entry
        // for the global name.
        return new CachedNetworkIOImpl(dbDS, qualifiedNetworkName, globalNetworkName,
            metadata, ioConfig, cache);
    }

    /**
     * Construct a CachedNetworkIO instance for the specified network.
     *
     *
     * @param conn Database connection to the network schema.
     * @param qualifiedNetworkName qualified network name, cannot be null. Qualified
     * network name includes schema name like 'SAMPLE.ROAD_NETWORK'.
     * @param globalNetworkName global network name, if null, qualifiedNetworkName is
     * used as the global network name.
     * @param metadata NetworkMetadata instance, if null, NetworkMetadata will be read
     * from database.
     * @return The newly constructed CachedNetworkIOImpl instance.
     * @throws LODNetworkException if the connection or network name is null, or construction failed.
     *
     */
    public static CachedNetworkIO getCachedNetworkIO(Connection conn,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata)
        throws LODNetworkException
    {
        if(conn == null)
            throw new LODNetworkException("Connection cannot be null");

        if (qualifiedNetworkName == null)
            throw new LODNetworkException("Network name cannot be null");

        if (globalNetworkName == null)
            globalNetworkName = qualifiedNetworkName;

        if (metadata != null)
            setNetworkMetadata(globalNetworkName, metadata);
        else
        {
            metadata = getNetworkMetadata(conn, qualifiedNetworkName, globalNetworkName);
        }

        // Same lookup-or-build step as the DbDataSource form, here building the cache through the
        // connection.
        LeveledNetworkCache cache = networkCaches.get(globalNetworkName);
        if (cache == null)
        {
            cache = createNetworkCache(conn, qualifiedNetworkName, globalNetworkName, metadata);
            networkCaches.put(globalNetworkName, cache);
        }

        NetworkIOConfig ioConfig = getConfigManager().getConfig(globalNetworkName).getNetworkIOConfig();

        return new CachedNetworkIOImpl(conn, qualifiedNetworkName, globalNetworkName,
            metadata, ioConfig, cache);
    }

    /**
     * Construct a CachedNetworkIO instance for the specified network.
     *
     *
     * @param conn Database connection to the network schema.
     * @param qualifiedNetworkName qualified network name, cannot be null. Qualified
     * network name includes schema name like 'SAMPLE.ROAD_NETWORK'.
     * @param globalNetworkName global network name, if null, qualifiedNetworkName is
     * used as the global network name.
     * @param metadata NetworkMetadata instance.
     * @param userDataIOs LODUserDataIO instance array.
     * @return The newly constructed CachedNetworkIOImpl instance.
     * @throws LODNetworkException if the connection or network name is null, or construction failed.
     *
     */
    public static CachedNetworkIO getCachedNetworkIO(Connection conn,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata,
        LODUserDataIO[] userDataIOs) throws LODNetworkException
    {
        CachedNetworkIO cachedNetworkIO =
            getCachedNetworkIO(conn, qualifiedNetworkName, globalNetworkName, metadata);

        // Only a non-empty user data array replaces the defaults of the new cached I/O object.
        if (userDataIOs != null && userDataIOs.length > 0)
            cachedNetworkIO.setUserDataIOs(userDataIOs);
        return cachedNetworkIO;
    }

    /**
     * Construct a CachedNetworkIO instance for the specified network.
     *
     *
     * @param conn Database connection to the network schema.
     * @param qualifiedNetworkName qualified network name, cannot be null. Qualified
     * network name includes schema name like 'SAMPLE.ROAD_NETWORK'.
     * @param globalNetworkName global network name, if null, qualifiedNetworkName is
     * used as the global network name.
     * @param metadata NetworkMetadata instance.
     * @param readFromBlob <code>true</code> to read partitions from 'PartitionBlobs' table.
     * @param userDataIOs LODUserDataIO instance array.
     * @param pbTranslator PartitionBlobTranslator instance.
     * @return The newly constructed CachedNetworkIOImpl instance.
     * @throws LODNetworkException if the connection or network name is null, or construction failed.
     *
     */
    public static CachedNetworkIO getCachedNetworkIO(Connection conn,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata,
        boolean readFromBlob, LODUserDataIO[] userDataIOs, PartitionBlobTranslator pbTranslator)
        throws LODNetworkException
    {
        CachedNetworkIO cachedNetworkIO =
            getCachedNetworkIO(conn, qualifiedNetworkName, globalNetworkName, metadata);

        // The flag is set unconditionally, while the translator and user data are applied only
        // when present.
        cachedNetworkIO.setReadFromBlob(readFromBlob);
        if (pbTranslator != null)
            cachedNetworkIO.setPartitionBlobTranslator(pbTranslator);
        if (userDataIOs != null && userDataIOs.length > 0)
            cachedNetworkIO.setUserDataIOs(userDataIOs);

        return cachedNetworkIO;
    }

   public static CachedNetworkIOWM getCachedNetworkIOWM(DbDataSource dbDS,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata)
        throws LODNetworkException
    {
        if(dbDS == null)
            throw new LODNetworkException("DataSource cannot be null");

        if (qualifiedNetworkName == null)
            throw new LODNetworkException("Network name cannot be null");

        if (globalNetworkName == null)
            globalNetworkName = qualifiedNetworkName;

        if (metadata != null)
            setNetworkMetadata(globalNetworkName, metadata);
        else
            metadata = getNetworkMetadata(dbDS, qualifiedNetworkName, globalNetworkName);

        // The WM variant shares the same per-name cache map as the plain cached I/O factories, so
        // both kinds of object built for one global name use one cache.
        LeveledNetworkCache cache = networkCaches.get(globalNetworkName);
        if (cache == null)
        {
            cache = createNetworkCache(dbDS, qualifiedNetworkName, globalNetworkName, metadata);
            networkCaches.put(globalNetworkName, cache);
        }

        NetworkIOConfig ioConfig = getConfigManager().getConfig(globalNetworkName).getNetworkIOConfig();

        return new CachedNetworkIOWMImpl(dbDS, qualifiedNetworkName, globalNetworkName,
            metadata, ioConfig, cache);
    }


   public static CachedNetworkIOWM getCachedNetworkIOWM(Connection conn,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata)
        throws LODNetworkException
    {
       if(conn == null)
            throw new LODNetworkException("Connection cannot be null");

        if (qualifiedNetworkName == null)
            throw new LODNetworkException("Network name cannot be null");

        if (globalNetworkName == null)
            globalNetworkName = qualifiedNetworkName;

        if (metadata != null)
            setNetworkMetadata(globalNetworkName, metadata);
        else
            metadata = getNetworkMetadata(conn, qualifiedNetworkName, globalNetworkName);

        LeveledNetworkCache cache = networkCaches.get(globalNetworkName);
        if (cache == null)
        {
            cache = createNetworkCache(conn, qualifiedNetworkName, globalNetworkName, metadata);
            networkCaches.put(globalNetworkName, cache);
        }

        NetworkIOConfig ioConfig = getConfigManager().getConfig(globalNetworkName).getNetworkIOConfig();

        return new CachedNetworkIOWMImpl(conn, qualifiedNetworkName, globalNetworkName,
            metadata, ioConfig, cache);
    }


    public static CachedNetworkIOWM getCachedNetworkIOWM(Connection conn,
        String qualifiedNetworkName, String globalNetworkName, NetworkMetadata metadata,
        boolean readFromBlob, LODUserDataIO[] userDataIOs, PartitionBlobTranslator pbTranslator)
        throws LODNetworkException
    {
        CachedNetworkIOWM cachedNetworkIOWM =
            getCachedNetworkIOWM(conn, qualifiedNetworkName, globalNetworkName, metadata);

        // Post-construction settings follow the same rules as the non-WM cached overload.
        cachedNetworkIOWM.setReadFromBlob(readFromBlob);

        if (pbTranslator != null)
            cachedNetworkIOWM.setPartitionBlobTranslator(pbTranslator);
        if (userDataIOs != null && userDataIOs.length > 0)
            cachedNetworkIOWM.setUserDataIOs(userDataIOs);

        return cachedNetworkIOWM;
    }

    /**
     * Turns configured policy elements, each tagged with a 1-based linkLevel attribute, into an
     * array indexed by level minus one, so slot 0 holds level 1. Returns null only when the
     * element array itself is null. A null entry inside the array is reported on standard output
     * and skipped.
     */
    protected static CachingPolicy[] parseCachingPolicies(Element[] elements, int linkLevelCount)
        throws LODConfigException
    {
        if (elements == null)
            return null;

        Element element;
        HashMap<Integer, CachingPolicy> map = new HashMap<Integer, CachingPolicy>();
        for (int i = 0; i < elements.length; i++)
        {
            element = elements[i];
            if (element == null)
                System.out.println(i + ". null caching policy element!!!!!!!!!!");
            else
            {
                CachingPolicy cachingPolicy = new CachingPolicy(element);
                // A later element with the same linkLevel replaces an earlier one, and a linkLevel
                // that is not an integer makes Integer.parseInt throw NumberFormatException.
                map.put(Integer.parseInt(element.getAttribute("linkLevel")), cachingPolicy);
            }
        }

        // Only slots 0 to linkLevelCount-1 are filled, so configured levels above the network's
        // level count are never used.
        CachingPolicy[] policys = new CachingPolicy[linkLevelCount];
        CachingPolicy policy, tempPolicy;
        for (int i = 0; i < policys.length; i++)
        {
            // use the nearest policy at or below this level, else the nearest above it
            policy = null;
            // Example with 3 levels and only level 2 configured: slot 0 misses level 1, then
            // searches upward and takes level 2; slot 1 takes level 2 directly; slot 2 misses
            // level 3 and falls back down to level 2.
            int n = i;
            while (policy == null && n >= 0)
            {
                policy = map.get(n + 1);
                n--;
            }

            n = i + 1;
            while (policy == null && n < policys.length)
            {
                policy = map.get(n + 1);
                n++;
            }

            // Each slot gets its own clone, so levels that share a source policy can change
            // independently. When no policy is configured at any level, each slot gets a default
            // CachingPolicy.
            if (policy != null)
                tempPolicy = (CachingPolicy) policy.clone();
            else
                tempPolicy = new CachingPolicy();

            policys[i] = tempPolicy;
        }

        return policys;
    }

    /**
     * Every configuration lookup in this class goes through this method.
     */
    public static ConfigManager getConfigManager()
    {
        return ConfigManager.getConfigManager();
    }

    /**
     * Passes the call straight to NetworkManager, and every checked exception reaches the caller
     * unchanged.
     */
    public static Object readNetworkConstraint(Connection conn, String constraintName)
        throws SQLException, NetworkDataException, ClassNotFoundException, InstantiationException,
        IllegalAccessException
    {
        return NetworkManager.readNetworkConstraintObject(conn, constraintName);
    }

    /**
     * Same direct delegation as readNetworkConstraint, for a named Java object.
     */
    public static Object readJavaObject(Connection conn, String objectName) throws SQLException,
        NetworkDataException, ClassNotFoundException, InstantiationException,
        IllegalAccessException
    {
        return NetworkManager.readJavaObject(conn, objectName);
    }
}
