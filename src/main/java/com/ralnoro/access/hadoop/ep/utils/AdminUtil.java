/*
 * A Hadoop command-line admin tool, started through ToolRunner, that prints cluster and
 * environment facts to standard output, and a set of static helpers other code can call. run
 * copies the tool's configuration into the config field and loads the mapred, yarn and EP site
 * files into it. It then walks the arguments left to right and serves each option in turn: listing
 * data nodes or block hosts, printing shell assignments, dumps or version data, or writing a
 * generated configuration file. Each cluster query runs inside doAs with a user from SecurityUtil.
 * The private listing methods read config, so they depend on run having set it first.
 */
package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.client.Constants;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.config.EpConfiguration;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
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
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hadoop.util.VersionInfo;

public class AdminUtil extends Configured implements Tool {
	
	/**
	 * Only resources served with this URL protocol are accepted by getJARFileName; a class found
	 * under a plain directory has a different protocol and is skipped.
	 */
	final private static String URL_PROTOCOL = "jar";
	
	/**
	 * Built at the start of run from getConf plus the site files; null until run has started.
	 */
	private Configuration config;

	
	/**
	 * A null loader means this class's own loader. After printing one loader, the method recurses
	 * into its parent and stops at a loader whose parent is null. Any loader that is not a
	 * URLClassLoader prints only the fallback line.
	 */
	public static void dumpClassPath(ClassLoader loader) {
		if (loader == null) {
			loader = AdminUtil.class.getClassLoader();
		}

		System.out.println("==========================================================================================");
		System.out.println("Classloader " + loader + " JAR files:");
		System.out.println("==========================================================================================");
		if (loader instanceof URLClassLoader) {
			URLClassLoader ucl = (URLClassLoader)loader;

			URL[] urls = ucl.getURLs();
			for (int i=0 ; i < urls.length ; i++) {
				System.out.format("  - %s\n", urls[i].getFile());
			}			
		} else {
			System.out.println("Unable to dump Java CLASSPATH.");
		}

		if (loader.getParent() != null) {
			 dumpClassPath(loader.getParent());
		}
	}
	
	public static void dumpHadoopConfiguration(Configuration config) {
		// The int setting is cast to short, so a value such as 65537 becomes 1. A missing value,
		// zero or a negative value falls back to the default. The dump is skipped when the result
		// is below TKHDP_TRACE_L1.
		short traceLevel = (short)config.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), Constants.DEFAULT_TRACE_LEVEL);
		if (traceLevel <= 0) {
			traceLevel = Constants.DEFAULT_TRACE_LEVEL;
		}
		if (traceLevel < Constants.TKHDP_TRACE_L1) {
			return;
		}
		
		forceDumpHadoopConfiguration(config);
		
	}

	/**
	 * Same trace-level gate as dumpHadoopConfiguration, applied before printing the environment
	 * and system properties.
	 */
	public static void dumpJVMProcessEnvironment(Configuration config) {
		short traceLevel = (short)config.getInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), Constants.DEFAULT_TRACE_LEVEL);
		if (traceLevel <= 0) {
			traceLevel = Constants.DEFAULT_TRACE_LEVEL;
		}
		if (traceLevel < Constants.TKHDP_TRACE_L1) {
			return;
		}
		
		forceDumpJVMProcessEnvironment();
	}
	
	
	/**
	 * Prints every configuration entry as "(CFG)  key=value" and does no trace-level check.
	 */
	public static void forceDumpHadoopConfiguration(Configuration config) {
		Iterator<Map.Entry<String, String>> itc = config.iterator();
		while (itc.hasNext()) {
			Map.Entry<String, String> entry = itc.next();
			System.out.format("(CFG)  %s=%s%n", entry.getKey(), entry.getValue());		
		}
	}
	
	/**
	 * Prints environment variables first, each tagged (ENV), then every system property tagged
	 * (PROP).
	 */
	public static void forceDumpJVMProcessEnvironment() {
		Map<String, String> env = System.getenv();
		for (String envName : env.keySet()) {
			 System.out.format("(ENV)  %s=%s%n", envName, env.get(envName));
		}
		
        Properties props = System.getProperties();
        Set<Object> keys = props.keySet();
        Iterator<Object> it = keys.iterator();
          while(it.hasNext()){
                String key =  (String)it.next();
                String value = (String)props.get(key);
                System.out.format("(PROP) %s=%s%n", key, value);
          }
	}
	
	
	
	/**
	 * Find the SAS EP JAR name
	 * @param clazz class to look up
	 * @param conf configuration used to obtain the user context
	 * @return JAR file containing type clazz.
	 */
	public static String getJARFileName(Class clazz, final Configuration conf) throws IOException, InterruptedException {
		// Turns the class name into its resource path, so a.b.C becomes a/b/C.class.
		final ClassLoader loader = clazz.getClassLoader();
		final String classFile = clazz.getName().replaceAll("\\.", "/") + ".class";
		
		// Runs as the user that SecurityUtil resolves from conf with no user name given.
		return SecurityUtil.getUserGroupInformation(conf, null).doAs(new PrivilegedExceptionAction<String>() {

			   public String run() throws Exception {
		   			URL url;
					String urlPath;

					// getResources can return more than one URL for the same class; the first one
					// whose protocol matches wins.
					Enumeration<URL> iturl = loader.getResources(classFile);
					while (iturl.hasMoreElements()) {
						url = iturl.nextElement();
						if (url.getProtocol().equals(URL_PROTOCOL)) {
							urlPath = url.getPath();
							if (urlPath.startsWith("file:"))
								urlPath = urlPath.substring("file:".length());
							urlPath = URLDecoder.decode(urlPath, "UTF-8");
							// Example: a jar URL path "file:/x/ep%20a.jar!/a/b/C.class" loses
							// "file:", is decoded to "/x/ep a.jar!/a/b/C.class", and the regex
							// then cuts from the "!" onward, leaving "/x/ep a.jar".
							return urlPath.replaceAll("!.*$", "");
						}
					}

					// Reached when no matching URL is a jar URL.
					return null;
	            }
	        });

	}
	
	/*
	 * Get the Data node list.
	 */
	public static Object[] getDataNodesInfo(final Configuration conf, String userName) throws IOException, InterruptedException {
		// Runs as userName. The default file system must be a DistributedFileSystem, otherwise the
		// cast below throws ClassCastException.
		List<Object[]> returnedNodes = SecurityUtil.getUserGroupInformation(conf, userName).doAs(new PrivilegedExceptionAction<List<Object[]>>() {
			   public List<Object[]> run() throws Exception {
				   List<Object[]> _NODEINFO_ROWS = new ArrayList<Object[]>();
				   
					FileSystem fs = DistributedFileSystem.get(conf);
					DistributedFileSystem dfs = (DistributedFileSystem)fs;
					
					DatanodeInfo[] allNodes = dfs.getDataNodeStats();
					for (int i = 0; i < allNodes.length; i++) {
						DatanodeInfo dn = allNodes[i];
						// One row per data node with fourteen fixed columns: name, host, rack
						// location, level, info port, transfer thread count, capacity, DFS used,
						// non-DFS used, DFS used %, remaining, remaining %, last update, and an
						// admin-state flag.
						Object[] _NODEINFO_COLUMNS = new Object[14];
						_NODEINFO_COLUMNS[0] = dn.getName();
						_NODEINFO_COLUMNS[1] = dn.getHostName();
						_NODEINFO_COLUMNS[2] = dn.getNetworkLocation();
						_NODEINFO_COLUMNS[3] = dn.getLevel();
						_NODEINFO_COLUMNS[4] =  dn.getInfoPort();
						_NODEINFO_COLUMNS[5] = dn.getXceiverCount();
						_NODEINFO_COLUMNS[6] = dn.getCapacity();
						_NODEINFO_COLUMNS[7] = dn.getDfsUsed();
						_NODEINFO_COLUMNS[8] = dn.getNonDfsUsed();
						_NODEINFO_COLUMNS[9] = dn.getDfsUsedPercent();
						_NODEINFO_COLUMNS[10] = dn.getRemaining();
						_NODEINFO_COLUMNS[11] =  dn.getRemainingPercent();
						_NODEINFO_COLUMNS[12] = dn.getLastUpdate();
						// The flag is 1 only for the NORMAL admin state, so a node being
						// decommissioned or already decommissioned gets 0.
						_NODEINFO_COLUMNS[13] = (dn.getAdminState() == DatanodeInfo.AdminStates.NORMAL) ? (short)1 : (short)0;
						_NODEINFO_ROWS.add(_NODEINFO_COLUMNS);
					}
	            	return _NODEINFO_ROWS;
	            }
	        });
		
		// Each element of the returned array is one Object[14] row; a null result becomes an empty
		// array.
		return (returnedNodes != null) ? returnedNodes.toArray(new Object[returnedNodes.size()]) : new Object[0];
	}
	
	/**
	 * Asks for block locations from offset 0 up to Long.MAX_VALUE, which covers the whole file.
	 */
	public static String[] getBlocksLocation(final Configuration conf, final String fileName) throws IOException, InterruptedException {
	
		Set<String> _HOST_SET = SecurityUtil.getUserGroupInformation(conf, null).doAs(new PrivilegedExceptionAction<Set<String>>() {
			   public Set<String> run() throws Exception {

				   // The HashSet removes duplicate hosts and leaves their order unspecified.
				   // Example: blocks on hosts {a,b}, {b,c} and {a,c} give three hosts.
				   Set<String> theSet = new HashSet<String>();
				   FileSystem fs = DistributedFileSystem.get(conf);
				   DistributedFileSystem dfs = (DistributedFileSystem)fs;
				   FileStatus fileStatus = dfs.getFileStatus(new Path(fileName));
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
	 * Unlike getDataNodesInfo, only nodes in the NORMAL admin state are returned, as canonical
	 * host names.
	 */
	public static String[] getLiveDataNodes(final Configuration conf, String userName) throws IOException, InterruptedException {	
		String[] dataNodes = null;

		dataNodes = SecurityUtil.getUserGroupInformation(conf, userName).doAs(new PrivilegedExceptionAction<String[]>() {
			   public String[] run() throws Exception {
			    	// TreeSet both sorts the names and removes duplicates when two nodes resolve
			    	// to the same canonical name.
			    	SortedSet<String> hostSet = new TreeSet<String>();
		            FileSystem fs = DistributedFileSystem.get(conf);
		            DistributedFileSystem dfs = (DistributedFileSystem)fs;
		            
		            DatanodeInfo[] allNodes = dfs.getDataNodeStats();
		            String[] nodes = new String[allNodes.length];
		            for (int i = 0; i < allNodes.length; i++) {
		            	if (allNodes[i].getAdminState() == DatanodeInfo.AdminStates.NORMAL) {
		            		// Each host is resolved through DNS; an unknown host throws and ends
		            		// the whole call.
		            		nodes[i] = InetAddress.getByName(allNodes[i].getHostName()).getCanonicalHostName();
		            		hostSet.add(nodes[i]);
		            	}
		            }
		            
		        	return (hostSet.size() > 0) ? hostSet.toArray(new String[hostSet.size()]) : new String[0];
		        }
		     });

		return dataNodes;			
	}
	
	
	
	/**
	 * Prints all hosts on one line separated by single spaces, with no trailing newline. For hosts
	 * a and b the output is "a b".
	 */
	private void listDataNodes() throws Exception {
	    String[] hosts = getLiveDataNodes(config, null);
		if (hosts != null) {
			for (int i = 0; i < hosts.length; i++)  {
				System.out.print(hosts[i]);
				if (i < (hosts.length - 1) ) 
					System.out.print(" ");
			}
		}
    }
	
	/**
	 * Prints one host per line, in the set's unspecified order.
	 */
	private void listFileBlocksHosts(String fileName) throws Exception {
		String[] hosts = getBlocksLocation(config, fileName);
		if (hosts != null) {
			for (int i = 0; i < hosts.length; i++)  {
				System.out.println(hosts[i]);
			}
		}
    }

	/**
	 * Returns the last non-empty entry of java.library.path, or null if there is none. Example:
	 * "/a::/b" yields tokens "/a" and "/b", so the result is "/b".
	 */
	private String getNativePath() {
		String nativePath = System.getProperty("java.library.path");
		StringTokenizer tokenizer = new StringTokenizer(nativePath, System.getProperty("path.separator"));
		String token;
		String path = null;
		while (tokenizer.hasMoreTokens()) {
			token = tokenizer.nextToken().trim();
			if (token != null && token.length() > 0) {
				path = token;
			}
		}
		
		return path;
	}
	
	/**
	 * Runs as the user resolved from userName; run passes null.
	 */
	private void generateConfigurationFile(Configuration conf, String userName, String[] properties) throws IOException, InterruptedException {		
		SecurityUtil.getUserGroupInformation(conf, userName).doAs(new PrivilegedExceptionAction<Object>() {
			   public Object run() throws Exception {
		   			// properties starts at "-genconfig", so the output file name is the argument
		   			// after it.
		   			String configFileName = properties[1];
					// Receives the whole slice, including the option itself and the file name, not
					// just the name=value entries.
					EpConfiguration epConfig = EpConfiguration.create(conf, properties);
					epConfig.writeXmlIdented(conf, configFileName);
					return null;
	            }
	        });
		
	}
	
	/**
	 * Several options can appear in one call and run in order, so "-version -listdatanodes" prints
	 * both. Every normal path returns 0; exceptions from the helpers propagate to ToolRunner.
	 */
	@Override
	public int run(String[] args) throws Exception {
		int argIndex = 0;
		String currentArg = null;
		
		// Load the site configuration files
	    config = new Configuration(getConf());

	    // These files are loaded into the copy, so every option below sees the MapReduce, YARN and
	    // EP settings.
	    String[] _CONFIG_SITES = {"mapred-site.xml", "yarn-site.xml", Constants.SASEP_SITE_XML};
	    UtilityFunctions.loadIntoConfiguration(config, _CONFIG_SITES);

	    
		while (argIndex < args.length) {
    		currentArg = args[argIndex];
    		// If "-genconfig" is the last argument, the check fails and it falls through to the
    		// invalid-option branch.
    		if ( (currentArg != null) && currentArg.equals("-genconfig") && (argIndex + 1 < args.length) ) {
    			// This returns at once: the arguments after its file name are name=value
    			// properties, and options before it have already run. Without a file name it is
    			// an invalid option.
    			generateConfigurationFile(config, null, Arrays.copyOfRange(args, argIndex, args.length));
    			return 0;
    		} else if ( (currentArg != null) && currentArg.equals("-listdatanodes") ) {
    			listDataNodes();
    		} else if ( (currentArg != null) && currentArg.equals("-gethadoophome") ) {
    			System.out.println(System.getProperty("hadoop.home.dir"));
    		} else if ( (currentArg != null) && currentArg.equals("-getnativepath") ) {
    			System.out.println(getNativePath());
    		} else if ( (currentArg != null) && currentArg.equals("-gethadooplogin") ) {
    			System.out.println(System.getProperty("hadoop.login"));
    		} else if ( (currentArg != null) && currentArg.equals("-setprops") ) {
    			// Logging off, so only the KEY="value"; lines below reach the shell.
    			org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.OFF);
    			JobConf jobConf = new JobConf(config);
    			// "classic" is used when mapreduce.framework.name is not set.
    			String mapRedFramework = jobConf.get("mapreduce.framework.name","classic");
    			String maprfs = config.get("fs.maprfs.impl", null);
    			// Counts as MapR when fs.maprfs.impl is set to a non-empty value; the byte is
    			// printed as 1 or 0 through %s.
    			byte isMapr = ( (maprfs != null) && (maprfs.length() != 0) ) ? (byte)1 : 0;

    			// Each line has the form NAME="value"; so the output can be evaluated by a shell.
    			// A null value, such as an unset JAVA_HOME, prints as "null".
    			System.out.format(
        					 "SAS_EP_CONFIG_VERSION_MAJOR=\"%s\";%n"
        					+"SAS_EP_CONFIG_VERSION_MINOR=\"%s\";%n"
        					+"SAS_EP_CONFIG_VERSION_DELTA=\"%s\";%n"
        					+"EP_FULL_CONFIG_FILE_PATH=\"%s\";%n"
        					+"EP_JAVA_HOME=\"%s\";%n"
        					+"EP_HADOOP_HOME=\"%s\";%n"
        					+"EP_JAVA_LIBRARY_PATH=\"%s\";%n"
        					+"EP_MAPRED_FRAMEWORK=\"%s\";%n"
        					+"EP_IS_MAPR=\"%s\";%n"
        					+"EP_HADOOP_VERSION_INFO=\"%s\";%n"
        					  , Constants.SAS_EP_VERSION_MAJOR
        					  , Constants.SAS_EP_VERSION_MINOR
        					  , Constants.SAS_EP_VERSION_DELTA
        					  , Constants.SAS_EP_DEFAULT_CONFIG_FILE_NAME
        					  , System.getenv("JAVA_HOME")
        					  , System.getProperty("hadoop.home.dir")
        					  , System.getProperty("java.library.path")
        					  , mapRedFramework
        					  , isMapr
        					  , VersionInfo.getVersion()
        					  );
    			
    		} else if ( (currentArg != null) && currentArg.equals("-dump") ) {
    			// Overrides the loaded trace level so both gated dumps are checked against
    			// TKHDP_TRACE_L4 rather than the site setting.
    			config.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), Constants.TKHDP_TRACE_L4);    			
    			dumpJVMProcessEnvironment(config);
    			dumpHadoopConfiguration(config);
    			// Afterwards the level is reset to the default, not to the value loaded from the
    			// site files.
    			config.setInt(InputParms.SAS_EP_TRACE_LEVEL.getConfigParm(), Constants.DEFAULT_TRACE_LEVEL);
    		} else if ( (currentArg != null) && currentArg.equals("-version") ) {
    			// Same MapR test as in "-setprops", kept here as a boolean for display.
    			String maprfs = config.get("fs.maprfs.impl", null);
    			boolean isMapr = ( (maprfs != null) && (maprfs.length() != 0) );
    			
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
    		} else if ( (currentArg != null) && currentArg.equals("-listblockslocation") && (argIndex + 1 < args.length) ) {
    			// "-listblockslocation" uses the next argument as its file name and skips over it;
    			// as the last argument it is an invalid option.
    			argIndex++;
    			String fileName = args[argIndex];
    			listFileBlocksHosts(fileName);
    		} else {
    			// Arguments after an invalid option are never processed, and the exit code is
    			// still 0.
    			System.out.println("Invalid option: " + currentArg );
    			return 0;
    		}
    		
    		// Shared step to the next argument; after "-listblockslocation" this moves past its
    		// file name as well.
    		argIndex++;
    	}
		
		return 0;
	}
	
    /**
     * Reads the static usr_paths array of ClassLoader by reflection and appends pathToAdd unless
     * an identical string is already present. It throws if that field does not exist or cannot be
     * made accessible on the running JVM.
     */
    public static void addLibraryPath(String pathToAdd) throws Exception{
        final Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
        usrPathsField.setAccessible(true);
         
        //get array of paths
        final String[] paths = (String[])usrPathsField.get(null);
         
        //check if the path to add is already present
        for(String path : paths) {
            if(path.equals(pathToAdd)){
                return;
            }
        }
         
        //add the new path
        final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
        newPaths[newPaths.length-1] = pathToAdd;
        usrPathsField.set(null, newPaths);
    }
    
    
    /**
     * Sets java.library.path and clears the cached sys_paths, so ClassLoader rebuilds its native
     * search path from the new property on the next library load.
     */
    public static void setLibraryPath(String path) throws Exception {
        System.setProperty("java.library.path", path);

        final Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
        sysPathsField.setAccessible(true);
        sysPathsField.set(null, null);
       
    }
	
	public static void main(String[] args) throws Exception   {
			
		// ToolRunner takes out Hadoop's generic options, stores the configuration through setConf
		// and passes the remaining arguments to run; run's return value becomes the process exit
		// code.
		int rc = ToolRunner.run(new Configuration(), new AdminUtil(), args);
		System.exit(rc);
	}


}
