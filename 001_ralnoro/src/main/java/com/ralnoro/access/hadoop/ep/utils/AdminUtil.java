package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hadoop.util.VersionInfo;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Utility program to provide some command line usability with the configuration XML file
 * and Hadoop cluster.
 */
public class AdminUtil extends Configured implements Tool {

    /**
     * Only a resource URL with the jar protocol yields a file name in getJARFileName; any other
     * protocol, such as file, is skipped.
     */
    private static final String URL_PROTOCOL = "jar";

    /**
     * Per-run copy of the Tool configuration made in run(); every option handler reads it, and
     * -dump changes its trace level.
     */
    private Configuration config;
    /**
     * Utility method used to log and dump system properties and configuration properties
     * 
     * @param config
     */
    public static void dumpConfig(Configuration config) {
        // Obtain and dump (log) both system and job configuration (if active) properties
        short traceLevel = (short)config.getInt(
                InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(),
                4);    // Trace Level
        // A zero or negative trace level counts as the default 4, which is below the dump
        // threshold.
        if (traceLevel <= 0)
            traceLevel = 4;                        // set default if not set (low valued)
        // Only levels 6 and above dump, so at the default of 4 this method prints nothing.
        if (traceLevel < 6)                        // get out if not tracing a reasonable level
            return;

        forceDumpConfig(config);    // Dump configuration
    }

    /**
     * Utility method used to log and dump system properties and configuration properties
     * 
     * @param config
     */
    public static void forceDumpConfig(Configuration config) {
        // Writes to standard output, not to the logger, in three groups tagged (ENV), (PROP) and
        // (CFG), in that order.
        Map<String, String> env = System.getenv();
        for (String envName : env.keySet()) {
            System.out.format("(ENV)  %s=%s%n", envName, env.get(envName));
        }

        Properties props = System.getProperties();
        Set<Object> keys = props.keySet();
        for (Iterator<Object> it = keys.iterator(); it.hasNext();) {
            // The casts assume every system property key and value is a String; any other entry
            // throws ClassCastException.
            final String key = (String)it.next();
            final String value = (String)props.get(key);
            System.out.format("(PROP) %s=%s%n", key, value);
        }

        final Iterator<Map.Entry<String, String>> itc = config.iterator();
        while (itc.hasNext()) {
            final Map.Entry<String, String> entry = itc.next();
            System.out.format("(CFG)  %s=%s%n", entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Utility method to obtain the path of the jar file that contains the given class.
     * 
     * @param clazz
     * @param conf
     * @return the jar file path and name, or null if the class is not loaded from a jar
     * @throws IOException
     * @throws InterruptedException
     */
    public static String getJARFileName(Class clazz, Configuration conf) throws IOException, InterruptedException {
        final ClassLoader loader = clazz.getClassLoader();
        // Resource name of the class file, e.g. com.x.Foo becomes com/x/Foo.class, looked up
        // through the class's own loader.
        final String classFile = clazz.getName().replaceAll("\\.", "/") + ".class";
        return (String)SecurityUtil.getUserGroupInformation(conf, null).doAs(
                new PrivilegedExceptionAction<String>() {
                    @Override
                    public String run() throws Exception {
                        Enumeration<URL> iturl = loader.getResources(classFile);
                        while (iturl.hasMoreElements()) {
                            URL url = iturl.nextElement();
                            // When several resources match, the first jar URL wins.
                            if (url.getProtocol().equals(URL_PROTOCOL)) {
                                // A path such as file:/opt/ep/a%20b.jar!/com/x/Y.class becomes
                                // /opt/ep/a b.jar: the file: prefix is dropped, escapes are
                                // decoded (a '+' also becomes a space), and everything from '!' on
                                // is cut.
                                String urlPath = url.getPath();
                                if (urlPath.startsWith("file:"))
                                    urlPath = urlPath.substring("file:".length());
                                urlPath = URLDecoder.decode(urlPath, "UTF-8");
                                return urlPath.replaceAll("!.*$", "");
                            }
                        }
                        // No jar source was found, so null is returned.
                        return null;
                    }
                });
    }

    /**
     * Utility method to obtain an object of array of objects representing the
     * available DataNodes for a cluster.
     * 
     * @param conf is the configuration of the cluster
     * @return the array of arrays of objects where each array represents the contents of
     *         the information of the cluster.
     * @throws IOException
     * @throws InterruptedException
     */
    public static Object[] getDataNodesInfo(Configuration conf, String userName) throws IOException,
            InterruptedException {
        final Configuration _CONF = conf;
        List<Object[]> returnedNodes = (List<Object[]>)SecurityUtil
                .getUserGroupInformation(conf, userName)
                .doAs(new PrivilegedExceptionAction<List<Object[]>>() {
                    @Override
                    public List<Object[]> run() throws Exception {
                        final List<Object[]> _NODEINFO_ROWS = new ArrayList<Object[]>();
                        FileSystem fs = DistributedFileSystem.get(_CONF);
                        // The cast needs the default file system to be HDFS; any other file system
                        // throws ClassCastException.
                        DistributedFileSystem dfs = (DistributedFileSystem)fs;
                        DatanodeInfo[] allNodes = dfs.getDataNodeStats();

                        // Collect data nodes information
                        for (int i = 0; i < allNodes.length; i++) {
                            DatanodeInfo dn = allNodes[i];
                            // One row per DataNode with a fixed column order; callers index by
                            // position, so reordering or inserting columns breaks them.
                            Object[] _NODEINFO_COLUMNS = new Object[14];
                            _NODEINFO_COLUMNS[0] = dn.getName();
                            _NODEINFO_COLUMNS[1] = dn.getHostName();
                            _NODEINFO_COLUMNS[2] = dn.getNetworkLocation();
                            _NODEINFO_COLUMNS[3] = dn.getLevel();
                            _NODEINFO_COLUMNS[4] = dn.getInfoPort();
                            _NODEINFO_COLUMNS[5] = dn.getXceiverCount();
                            _NODEINFO_COLUMNS[6] = dn.getCapacity();
                            _NODEINFO_COLUMNS[7] = dn.getDfsUsed();
                            _NODEINFO_COLUMNS[8] = dn.getNonDfsUsed();
                            _NODEINFO_COLUMNS[9] = dn.getDfsUsedPercent();
                            _NODEINFO_COLUMNS[10] = dn.getRemaining();
                            _NODEINFO_COLUMNS[11] = dn.getRemainingPercent();
                            _NODEINFO_COLUMNS[12] = dn.getLastUpdate();
                            // Column 13 is 1 only for the NORMAL admin state and 0 for any other
                            // state.
                            _NODEINFO_COLUMNS[13] = dn.getAdminState() == DatanodeInfo.AdminStates.NORMAL ? (short)1 : (short)0;
                            _NODEINFO_ROWS.add(_NODEINFO_COLUMNS);
                        }
                        return _NODEINFO_ROWS;
                    }
                });
        // A null result from doAs gives an empty array, so callers never get null.
        return (returnedNodes != null)
                ? returnedNodes.toArray(new Object[returnedNodes.size()])
                : new Object[0];
    }

    /**
     * @param conf is the configuration of the cluster
     * @return the names of the hosts that hold blocks of the given file.
     * @throws IOException
     * @throws InterruptedException
     */
    public static String[] getBlocksLocation(Configuration conf, final String fileName) throws IOException,
            InterruptedException {
        final Configuration _CONF = conf;
        Set<String> _HOST_SET = (Set<String>)SecurityUtil.getUserGroupInformation(conf, null).doAs(
                new PrivilegedExceptionAction<Set<String>>() {

                    @Override
                    public Set<String> run() throws Exception {
                        // The set keeps each host once even when it holds several blocks; the
                        // output order is unspecified.
                        final Set<String> theSet = new HashSet<String>();
                        FileSystem fs = DistributedFileSystem.get(_CONF);
                        DistributedFileSystem dfs = (DistributedFileSystem)fs;
                        FileStatus fileStatus = dfs.getFileStatus(new Path(fileName));
                        // Offset 0 with length Long.MAX_VALUE covers every block of the file; a
                        // missing file makes getFileStatus throw FileNotFoundException.
                        BlockLocation[] blocks = dfs.getFileBlockLocations(fileStatus, 0, Long.MAX_VALUE);
                        for (BlockLocation block : blocks) {
                            String[] hosts = block.getHosts();
                            for (String host : hosts) {
                                theSet.add(host);
                            }
                        }
                        return theSet;
                    }
                });
        return (_HOST_SET != null) ? _HOST_SET.toArray(new String[_HOST_SET.size()]) : new String[0];
    }

    /**
     * @param conf is the configuration of the cluster
     * @return the list of live nodes name that contain data.
     * @throws IOException
     * @throws InterruptedException
     */
    public static String[] getLiveDataNodes(Configuration conf, String userName) throws IOException,
            InterruptedException {
        String[] dataNodes = null;
        final Configuration _CONF = conf;
        dataNodes = (String[])SecurityUtil.getUserGroupInformation(conf, userName).doAs(
                new PrivilegedExceptionAction<String[]>() {
                    @Override
                    public String[] run() throws Exception {
                        // A TreeSet gives sorted, duplicate-free names, so repeated listings come
                        // out in the same order.
                        final SortedSet<String> hostSet = new TreeSet<String>();
                        FileSystem fs = DistributedFileSystem.get(_CONF);
                        DistributedFileSystem dfs = (DistributedFileSystem)fs;
                        DatanodeInfo[] allNodes = dfs.getDataNodeStats();
                        String[] nodes = new String[allNodes.length];
                        for (int i = 0; i < allNodes.length; i++) {
                            // Only nodes in the NORMAL admin state count as live; nodes in any
                            // other state are left out.
                            if (allNodes[i].getAdminState() == DatanodeInfo.AdminStates.NORMAL) {
                                // getByName throws UnknownHostException when the reported host
                                // name cannot be resolved.
                                nodes[i] = InetAddress.getByName(allNodes[i].getHostName()).getCanonicalHostName();
                                hostSet.add(nodes[i]);
                            }
                        }
                        return hostSet.size() > 0 ? hostSet.toArray(new String[hostSet.size()]) : new String[0];
                    }
                });
        return dataNodes;
    }

    /**
     * Method to list data nodes of the Hadoop distributed filesystem
     * 
     * @throws IOException
     * @throws InterruptedException
     */
    private void listDataNodes() throws Exception {
        // Prints all names on one line separated by single spaces, with no trailing newline, e.g.
        // "a b c".
        String[] hosts = getLiveDataNodes(config, null);
        if (hosts != null) {
            for (int i = 0; i < hosts.length; i++) {
                System.out.print(hosts[i]);
                if (i < hosts.length - 1) {
                    System.out.print(" ");
                }
            }
        }
    }

    private void listFileBlocksHosts(String fileName) throws Exception {
        // Prints one host per line, each host once, in no particular order.
        String[] hosts = getBlocksLocation(config, fileName);
        if (hosts != null) {
            for (int i = 0; i < hosts.length; i++) {
                System.out.println(hosts[i]);
            }
        }
    }
    /**
     * Returns the last non-empty entry of java.library.path, or null when there is none; e.g.
     * "/a:/b:" with ':' as the separator gives "/b".
     */
    private String getNativePath() {
        String path = null;
        String nativePath = System.getProperty("java.library.path");
        StringTokenizer tokenizer = new StringTokenizer(nativePath,
                System.getProperty("path.separator"));
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (token != null && token.length() > 0) {
                path = token;
            }
        }
        return path;
    }

    /**
     * Method used to generate the configuration file for SAS/ACCESS
     * 
     * @throws IOException
     * @throws InterruptedException
     * 
     */
    private void generateConfigurationFile(Configuration conf, String userName, final String[] args) throws IOException, InterruptedException {
        SecurityUtil.getUserGroupInformation(conf, userName).
                    doAs(new PrivilegedExceptionAction<Object>() {
                    @Override
                    public Object run() throws Exception {

                        JobConf jobConf = new JobConf(conf);
                        // The file name always comes from args[1], so -genconfig is expected as
                        // args[0]. The file is read here and overwritten at the end with the
                        // augmented result.
                        final String configFileName = args[1];

                        // Obtain EP configuration object

                        EpConfiguration epConfig = EpConfiguration.createEPConfiguration(jobConf, configFileName);

                        // Obtain additional configuration properties on command line
                        for (int i = 2; i < args.length; i++) {
                            // Every argument from index 2 on must have the form name=value; name
                            // and value are trimmed.
                            StringTokenizer tokens = new StringTokenizer(args[i], "=");
                            String propertyName = tokens.nextToken().trim();
                            String propertyValue = tokens.nextToken().trim();
                            epConfig.addProperty(propertyName, propertyValue);
                        }

                        // Augment EP properties
                        epConfig.augmentJobConfigEPProperties();

                        // Augment application class path
                        epConfig.augmentJobConfigApplicationClassPath();

                        // Augment library variables
                        epConfig.augmentJobConfigLibraryVariables();

                        // Write out configuration file
                        epConfig.writeEPConfiguration(configFileName);

                        return null;
                    }
                });
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.hadoop.util.Tool#run(java.lang.String[])
     */
    public int run(String[] args) throws Exception {

        int argIndex = 0;
        String currentArg = null;
        // A copy of getConf(), so the trace-level changes made by -dump stay local to this run.
        config = new Configuration(getConf());
        // Options run left to right and may be combined. -genconfig consumes all remaining
        // arguments, -listblockslocation consumes the next one, and an unknown option stops the
        // loop. The exit code is always 0.
        for (; argIndex < args.length; argIndex++) {
            currentArg = args[argIndex];

            if (currentArg != null && currentArg.equals("-genconfig")) {
                generateConfigurationFile(config, null, args);
                break;
            } else if (currentArg != null && currentArg.equals("-listdatanodes")) {
                listDataNodes();
            } else if (currentArg != null && currentArg.equals("-gethadoophome")) {
                System.out.println(System.getProperty("hadoop.home.dir"));
            } else if (currentArg != null && currentArg.equals("-getnativepath")) {
                System.out.println(getNativePath());
            } else if (currentArg != null && currentArg.equals("-gethadooplogin")) {
                System.out.println(System.getProperty("hadoop.login"));
            } else if (currentArg != null && currentArg.equals("-setprops")) {

                // Turns logging off so that log output does not mix with the assignments printed
                // below.
                org.apache.log4j.Logger.getRootLogger().setLevel(Level.OFF);

                JobConf jobConf = new JobConf(config);
                new JobClient(jobConf);
                // Falls back to classic when mapreduce.framework.name is unset.
                String mapRedFramework = jobConf.get("mapreduce.framework.name", "classic");
                String maprfs = config.get("fs.maprfs.impl", null);
                // MapR is assumed whenever fs.maprfs.impl is set and non-empty; it is printed as 1
                // or 0.
                final byte isMapr = (maprfs != null && maprfs.length() != 0) ? (byte)1 : (byte)0;

                // Report properties

                System.out.format("SAS_EP_CONFIG_VERSION_MAJOR=\"%s\";%n"
                        + "SAS_EP_CONFIG_VERSION_MINOR=\"%s\";%n"
                        + "SAS_EP_CONFIG_VERSION_DELTA=\"%s\";%n"
                        + "EP_FULL_CONFIG_FILE_PATH=\"%s\";%n"
                        + "EP_JAVA_HOME=\"%s\";%n"
                        + "EP_HADOOP_HOME=\"%s\";%n"
                        + "EP_JAVA_LIBRARY_PATH=\"%s\";%n"
                        + "EP_MAPRED_FRAMEWORK=\"%s\";%n"
                        + "EP_IS_MAPR=\"%s\";%n"
                        + "EP_HADOOP_VERSION_INFO=\"%s\";%n",
                        Short.valueOf((short)94),
                        Short.valueOf((short)3),
                        Short.valueOf((short)0),
                        "/sas/ep/config/ep-config.xml",
                        System.getenv("JAVA_HOME"),
                        System.getProperty("hadoop.home.dir"),
                        System.getProperty("java.library.path"),
                        mapRedFramework,
                        isMapr,
                        VersionInfo.getVersion());

            } else if (currentArg != null && currentArg.equals("-dump")) {

                // Configuration dump

                config.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 9);

                // Level 9 was set just above, so dumpConfig passes its threshold of 6; afterwards
                // the level is set back to the default 4.
                dumpConfig(config);

                config.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), 4);

            } else if (currentArg != null && currentArg.equals("-version")) {
                // Interface version report
                String maprfs = config.get("fs.maprfs.impl", null);
                // Same MapR test as in -setprops, printed here as true or false.
                boolean isMapr = ((maprfs != null && maprfs.length() != 0) ? true : false);
                System.out.println("Hadoop Version Information:");
                System.out.println("  Version ........: " + VersionInfo.getVersion());
                System.out.println("  Build ..........: " + VersionInfo.getBuildVersion());
                System.out.println("  Date ...........: " + VersionInfo.getDate());
                System.out.println("  Branch .........: " + VersionInfo.getBranch());
                System.out.println("  Revision .......: " + VersionInfo.getRevision());
                System.out.println("  URL ............: " + VersionInfo.getUrl());
                System.out.println("  User ...........: " + VersionInfo.getUser());
                System.out.println("  Source checksum : " + VersionInfo.getSrcChecksum());
                System.out.println("  Is MapR ........: " + isMapr);
            } else if (currentArg != null && currentArg.equals("-listblockslocation")) {
                // Takes the next argument as the HDFS file name, and the loop then skips it; the
                // option must be followed by a name.
                currentArg = args[++argIndex];
                final String fileName = currentArg;
                listFileBlocksHosts(fileName);
            } else {
                // Unknown options, including null entries, end processing, and later arguments are
                // ignored.
                System.out.println("Invalid option: " + currentArg);
                break;
            }
        }
        return 0;
    }

    /**
     * Appends to the private ClassLoader.usr_paths array by reflection; getDeclaredField throws
     * NoSuchFieldException if the runtime has no such field.
     */
    public static void addLibraryPath(String pathToAdd) throws Exception {
        final Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
        usrPathsField.setAccessible(true);

        //get array of paths 
        final String[] paths = (String[])usrPathsField.get(null);

        //check if the path to add is already present 
        for (String path : paths) {
            // Uses an exact string match, so "/a" and "/a/" count as different paths.
            if (path.equals(pathToAdd)) {
                return;
            }
        }

        //add the new path 
        final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
        // Added last, so this entry is searched after all existing ones.
        newPaths[newPaths.length - 1] = pathToAdd;
        usrPathsField.set(null, newPaths);
    }

    /**
     * Setting the property alone does not change the cached native search path; clearing sys_paths
     * makes the JVM rebuild it from java.library.path on the next library load.
     */
    public static void setLibraryPath(String path) throws Exception {
        System.setProperty("java.library.path", path);

        // set sys_paths to null
        final Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
        sysPathsField.setAccessible(true);
        sysPathsField.set(null, null);
    }

    /**
     * This is the main entry point.
     * 
     * @param args is the list of argumentes
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // ToolRunner moves generic Hadoop options such as -D and -conf into the Configuration
        // before run() sees the remaining arguments.
        int rc = ToolRunner.run(new Configuration(), new AdminUtil(), args);
        System.exit(rc);
    }
}
