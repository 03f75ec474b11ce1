/*
 * Serves native code that reads Hive or other JDBC sources: it opens connections, reports column
 * metadata as zero-based arrays, and streams result rows into an OS pipe. Each getConnection
 * overload passes its arguments to the eight-argument form. That form picks the driver class and
 * builds the connection Properties, using either a Kerberos Subject or a user name and password.
 * It then connects on a single-thread executor under a timeout. Rows reach the pipe in one of two
 * ways: fetchAll with a type string writes a raw binary layout itself, while fetchAll with a
 * PipeInfo hands each value to that object. PipeInfo objects are built by createPipeObjCache and
 * set up through the setPipeInfo methods. The volatile mStop flag, set by cancelReads and cleared
 * by renewReads, ends either fetch loop before the next row.
 */
package com.ralnoro.access.hadoop.hive;

import com.sun.security.auth.module.Krb5LoginModule;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/*
 * Most of the methods below are designed to be called from native code. They fetch data rows
 * from a JDBC ResultSet and write those rows efficiently to an OS pipe.
 */
public class JdbcHelper {
    // 8-byte pattern of the missing-value marker passed to the ctor, handed on to each PipeInfo
    protected final byte MacMissing[] = new byte[8];

    public JdbcHelper() {
    }

	public JdbcHelper(long macmiss) {
	    // toByteArray lays out the long in native byte order, so on a little-endian machine the
	    // low byte of macmiss becomes MacMissing[0].
	    System.arraycopy(toByteArray(macmiss, MacMissing.length), 0, MacMissing, 0, MacMissing.length);
	}
	
	/**
	 * JDBC numbers columns from 1, so column i+1 is stored at index i; the same mapping holds for
	 * every metadata helper below, and a result with no columns yields an empty array.
	 */
	public static int[] getColumnTypes(ResultSetMetaData rsmd) throws SQLException {
		final int cc = rsmd.getColumnCount();
		int[] types = new int[cc];
		for (int i = 0; i < cc; i++)
			types[i] = rsmd.getColumnType(i + 1);
		return types;
	}

	public static int[] getColumnDisplaySizes(ResultSetMetaData rsmd) throws SQLException {
		final int cc = rsmd.getColumnCount();
		int[] displaySizes = new int[cc];
		for (int i = 0; i < cc; i++)
			displaySizes[i] = rsmd.getColumnDisplaySize(i + 1);
		return displaySizes;
	}

	public static int[] getPrecisions(ResultSetMetaData rsmd) throws SQLException {
		final int cc = rsmd.getColumnCount();
		int[] precisions = new int[cc];
		for (int i = 0; i < cc; i++)
			precisions[i] = rsmd.getPrecision(i + 1);
		return precisions;
	}

	public static int[] getScales(ResultSetMetaData rsmd) throws SQLException {
		final int cc = rsmd.getColumnCount();
		int[] scales = new int[cc];
		for (int i = 0; i < cc; i++)
			scales[i] = rsmd.getScale(i + 1);
		return scales;
	}

	public static String[] getColumnNames(ResultSetMetaData rsmd) throws SQLException {
		final int cc = rsmd.getColumnCount();
		String[] names = new String[cc];
		for (int i = 0; i < cc; i++)
			names[i] = rsmd.getColumnName(i + 1);
		return names;
	}
	
  public static boolean[] getIsCurrencies(ResultSetMetaData rsmd) throws SQLException {
    final int cc = rsmd.getColumnCount();
    boolean[] isCurrencies = new boolean[cc];
    for (int i = 0; i < cc; i++) {
      isCurrencies[i] = rsmd.isCurrency(i + 1);
    }
    return isCurrencies;
  }
 
  /*
   * A nullability of 0 (no nulls) maps to false; any other value, including "unknown", maps to
   * true.
   */
  public static boolean[] getIsNullable(ResultSetMetaData rsmd) throws SQLException {
    final int cc = rsmd.getColumnCount();
    boolean[] nullable = new boolean[cc];
    for (int i = 0; i < cc; i++) {
      int isNullable = rsmd.isNullable(i + 1);
      if (isNullable == ResultSetMetaData.columnNoNulls) {
        nullable[i] = false;
      } else {
        nullable[i] = true;
      }
    }
    return nullable;
  }

	/**
	 * volatile so that a cancelReads call from another thread is seen by a fetch loop already
	 * running; the flag is tested before each row is read, so the row in progress is always
	 * finished.
	 */
	protected volatile boolean mStop = false;

	@UsedByNativeCode
	public void cancelReads() {
		mStop = true;
	}

	/**
	 * Must be called before this helper is reused after a cancel, because both fetchAll forms
	 * stop at once while mStop is set.
	 */
	@UsedByNativeCode
	public void renewReads() {
		mStop = false;
	}

	@Deprecated
	public void deregister() {
		// Each driver that DriverManager.getDrivers returns is removed, and a failure on one does
		// not stop the rest.
		for (Enumeration<Driver> drs = DriverManager.getDrivers(); drs.hasMoreElements();) {
			Driver d = drs.nextElement();
			try {
				DriverManager.deregisterDriver(d);
			} catch (SQLException ignore) {
			}
		}
	}

	public Connection getConnection(String url, String user, String pass, String cls) throws Exception {
	  // A timeout of 0 makes the full form wait its default of 30 seconds.
	  return getConnection(url, user, pass, null, cls, 0);
	}

	public Connection getConnection(String url, String user, String pass, String cls, int timeout)
      throws Exception {
		return getConnection(url, user, pass, null, cls, null, null, timeout);
	}

	public Connection getConnection(String url, String user, String pass, String properties, String cls)
	    throws Exception {
		return getConnection(url, user, pass, properties, cls, 0);
	}

	public Connection getConnection(String url, String user, String pass, String properties, String cls, int timeout)
		throws Exception {
	  return getConnection(url, user, pass, properties, cls, null, null, timeout);
	}
	
	/**
	 * Feeds the stored principal and password to JAAS login modules; any other callback type
	 * throws, which makes the login fail.
	 */
	public static class LoginCallbackHandler implements CallbackHandler {
	    final String _principal;
	    final String _password;
	    public LoginCallbackHandler(String principal, String password) {
	      _principal = principal;
	      _password = password;
	    }
	    @Override
	    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
	      for (int i = 0; i < callbacks.length; i++) {
	          if (callbacks[i] instanceof NameCallback) {
	              NameCallback nc = (NameCallback)callbacks[i];
	              nc.setName(_principal);
	          } 
	          else if (callbacks[i] instanceof PasswordCallback) {
	              PasswordCallback pc = (PasswordCallback)callbacks[i];
	              // A password callback needs a non-null password here, because toCharArray is
	              // called on it.
	              pc.setPassword(_password.toCharArray());
	          } 
	          else {
	              throw new UnsupportedCallbackException(callbacks[i], "Unrecognised callback");
	          }
	      }
	    }
	}

	/**
	 * With a JAAS entry name, the configured login modules are used. Without one, an inline
	 * Configuration returns a single required Krb5LoginModule with no options for whatever name is
	 * asked. A failed login throws LoginException; on success the authenticated Subject is
	 * returned.
	 */
	static Subject getSubject(String jaasName,String userPrincipal, String password) 
	  throws LoginException {
	  LoginContext lc = null;
      if (jaasName != null && jaasName.length() > 0) {
        lc = new LoginContext(jaasName, new LoginCallbackHandler(userPrincipal, password));
      } else {
        jaasName = "defaultname"; // Name here is not used. See AppConfigurationEntry below.
        lc = new LoginContext(jaasName, null, 
                new LoginCallbackHandler(userPrincipal, password), new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, String> options = new HashMap<String, String>();
                AppConfigurationEntry ace = new AppConfigurationEntry(
                         Krb5LoginModule.class.getName(),
                         AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
                return new AppConfigurationEntry[] {ace};
            }
        });
      }
      lc.login();
	  return lc.getSubject();
	}
	
  public Connection getConnection(String uri, String user, String pass,
      String properties, String cls, String userpr,
      String jaasName, int timeout)
      throws Exception {
    // A null URI returns no connection instead of throwing.
    if (uri == null)
      return null;

    String className;
    if (cls != null && cls.length() > 0)
      className = cls;
    else if (uri.startsWith("jdbc:hive:"))
			className = "org.apache.hadoop.hive.jdbc.HiveDriver";
		else
			className = "org.apache.hive.jdbc.HiveDriver";

    Properties props = new Properties();
    Subject userSubject = null;
    // A non-empty principal or JAAS name switches to Kerberos: pass becomes the Kerberos password,
    // the user name is not sent, and the driver is told to take credentials from the Subject.
    if ((userpr != null && userpr.length() > 0) ||
        (jaasName != null && jaasName.length() > 0)) {
      userSubject = getSubject(jaasName, userpr, pass);
      props.put("auth", "kerberos");
      props.put("kerberosAuthType", "fromSubject");
    } else {
      if (user != null)
        props.put("user", user);
      if (pass != null)
        props.put("password", pass);
    }

		// Each "key=value" pair, with or without a trailing semicolon, goes into props. For
		// example, "a=1;b=2" yields a→1 and b→2, and a segment with no '=' is skipped. Keys set
		// here override the user, password and auth entries set above.
		Pattern pattern = Pattern.compile("([^;]*)=([^;]*)[;]?");
    if (properties != null) {
      Matcher matcher = pattern.matcher(properties);
      while (matcher.find()) {
	props.put(matcher.group(1), matcher.group(2));
      }
    }

		try {
			// The subject path connects through DriverManager inside Subject.doAs; the plain path
			// calls connect on this driver instance directly.
			Driver driver = (Driver)Class.forName(className).newInstance();
			ExecutorService executor = Executors.newSingleThreadExecutor();
			Future<Connection> future;
      if (userSubject != null) {
        future = executor.submit(new ConnectionFromSubjectTimeoutCheck(driver, uri, props,userSubject));
      } else {
        future = executor.submit(new ConnectionTimeoutCheck(driver, uri, props));
      }
      try {
        // Waits the given number of seconds, or 30 when timeout is 0.
        return future.get((timeout != 0) ? timeout : 30, TimeUnit.SECONDS);
      } catch (TimeoutException e) {
        // Queued behind the connect, this closes a connection that arrives after the timeout.
        executor.execute(() -> { try { future.get().close(); } catch (Exception ignore) { } });
        throw e;
      } catch (InterruptedException e) {
        throw e;
      } catch (ExecutionException e) {
        // Unwrapping lets the caller see the driver's own exception, such as an SQLException,
        // rather than the executor's wrapper; a thrown Error stays wrapped.
        if (e.getCause() instanceof Exception)
          throw (Exception)e.getCause();
        else
          throw e;
      } finally {
        // shutdown refuses new tasks but still lets the queued close task run, so the worker
        // thread ends once the connect attempt finishes.
        executor.shutdown();
      }
    } catch (ClassNotFoundException e) {
        throw e;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Runs the connect on the executor thread so that the caller's wait can time out. By the JDBC
	 * contract, a driver that does not accept the URL returns null, which getConnection then
	 * returns.
	 */
	static class ConnectionTimeoutCheck implements Callable<Connection> {
		final Driver driver;
		final String uri;
				final Properties properties;
		
		public ConnectionTimeoutCheck(Driver hiveDriver, String uri, Properties properties) {
			driver = hiveDriver;
			this.uri = uri;
					this.properties = properties;
		}
		
		@Override
		public Connection call() throws Exception {
			return driver.connect(uri, properties);
		}
	}

	/**
	 * Subject.doAs runs the connect with the subject's Kerberos credentials available to the
	 * driver. A checked exception from run reaches the caller wrapped in
	 * PrivilegedActionException.
	 */
	static class ConnectionFromSubjectTimeoutCheck implements Callable<Connection> {
			  final Driver driver;
			  final String uri;
			  final Properties properties;
			  final Subject signedOnUserSubject;
			  
			  public ConnectionFromSubjectTimeoutCheck(Driver driver, String uri,
					  Properties properties, Subject userSubject) {
				  this.driver = driver;
				  this.uri = uri;
				  this.properties = properties;
				  this.signedOnUserSubject = userSubject;
			  }

			  @Override
			  public Connection call() throws Exception {
				  return (Connection) Subject.doAs(
					  signedOnUserSubject,
					  new PrivilegedExceptionAction<Object>() {
						  @Override
						  public Object run() throws SQLException {						
							  return DriverManager.getConnection(uri,properties);
						  }
					  }
				  );
		}
	}	
	
	@Deprecated
	public static boolean supportsType(Connection conn, String typeName) throws SQLException {
		boolean supportsType = false;
		ResultSet rs = null;
		try {
			rs = conn.getMetaData().getTypeInfo();
			while (rs.next()) {
				// The database's names are trimmed and upper-cased before an exact comparison, so
				// typeName must already be upper-case: "timestamp" never matches, "TIMESTAMP" can.
				String dbSupportedTypeName = (rs.getString("TYPE_NAME") == null) ? "" : rs.getString("TYPE_NAME").trim().toUpperCase();
				if (dbSupportedTypeName.equals(typeName)) {
					supportsType = true;
					break;
				}
			}
			/*
			 * Reject timestamp support for legacy drivers older than version 0.12.
			 */
			if ("TIMESTAMP".equalsIgnoreCase(typeName) && supportsType) {
				try {
					final int driverMajorVersion = conn.getMetaData().getDriverMajorVersion();
					final int driverMinorVersion = conn.getMetaData().getDriverMinorVersion();
					// For example, driver version 0.11 is rejected, while 0.12 and any 1.x version
					// keep the result; failing to read the version also rejects.
					if (driverMajorVersion == 0 && driverMinorVersion < 12) {
						supportsType = false;
					}
				}
				catch (SQLException e) {
					supportsType = false;
				}
			}
			return supportsType;
		} finally {
			if (rs != null)
				rs.close();
		}
	}
	
	@UsedByNativeCode
	public BufferedOutputStream openPipe(String pipeName) throws IOException {
		// Set the buffer to 8192 literal and allocate all the memory it needs right away.
		return new BufferedOutputStream(new FileOutputStream(pipeName), 8192);
	}

	@UsedByNativeCode
	public void closePipe(BufferedOutputStream pipe) throws IOException {
		// Closing flushes the 8192-byte buffer first, so the last buffered bytes reach the reader
		// only through this call.
		pipe.close();
	}



	@UsedByNativeCode
	public void fetchAll(ResultSet resultSet, String colTypes, int fetchSize, BufferedOutputStream pipe)
			throws SQLException, IOException {
		// colTypes needs one code per column; a shorter string throws
		// StringIndexOutOfBoundsException on the first row.
		final int colCount = resultSet.getMetaData().getColumnCount();
		String strVal = null;
		InputStream is = null;
		byte[] bytes = null;
		boolean readerClosed = false;

		try {
			try {
				// Some drivers reject fetch-size hints, and the fetch proceeds with the driver's
				// default instead.
				resultSet.setFetchSize(fetchSize);
			} catch (SQLException ignore) {
			}

			while (!mStop && resultSet.next()) {
				for (int col = 1; col <= colCount; col++) {
					switch (colTypes.charAt(col - 1)) {

					// Strings go out as a 4-byte length followed by UTF-8 bytes, and null as
					// length -1. For example, "ab" on a little-endian machine is 02 00 00 00 61
					// 62.
					case 'v':
					case 's':
						strVal = resultSet.getString(col);
						if (resultSet.wasNull())
							pipe.write(toByteArray(-1L, 4));
						else {
							bytes = strVal.getBytes("UTF-8");
							pipe.write(toByteArray(bytes.length, 4));
							pipe.write(bytes);
						}
						break;
					case 'd':
						// A double goes out as its 8 raw IEEE bytes, so 1.0 becomes the bit
						// pattern 0x3FF0000000000000. Null goes out as eight 0xFF bytes, which is
						// a NaN bit pattern.
						double dblVal = resultSet.getDouble(col);
						if (resultSet.wasNull())
							pipe.write(toByteArray(-1L, 8));
						else
							pipe.write(toByteArray(Double.doubleToLongBits(dblVal), 8));
						break;
					// Binary values are read in full into memory and then sent with the same
					// length-prefix layout as strings.
					case 'b':
						try {
							is = resultSet.getBinaryStream(col);
							if (resultSet.wasNull())
								pipe.write(toByteArray(-1L, 4));
							else {
								final ByteArrayOutputStream out = new ByteArrayOutputStream();
								final byte[] buff = new byte[4096];
								int buff_l;
								while ((buff_l = is.read(buff)) != -1)
									out.write(buff, 0, buff_l);
								bytes = out.toByteArray();
								pipe.write(toByteArray(bytes.length, 4));
								pipe.write(bytes);
							}
						}
						finally {
							if (is != null) is.close();
						}
						break;
					default:
						// A column with an unknown type code still takes 8 bytes, all 0xFF, so the
						// reader's position stays aligned.
						pipe.write(toByteArray(-1L, 8));
						break;
					}
				}
        pipe.write(255); // 0xFF == -1
			}

		} catch (IOException e) {
			// Only these two exact messages mean the reader has gone away; the fetch then ends
			// quietly, and any other I/O failure is rethrown.
			if (e.getMessage().equals("No process is on the other end of the pipe") ||
					e.getMessage().equals("Broken pipe")) {
				readerClosed = true;
				return;
			}
			else
				throw e;
		} finally {
			// The pipe is closed on every exit, so the stream cannot be reused after this call.
			// Once the reader has closed its end, the close's flush fails too and is ignored.
			try {
				pipe.close();
			} catch (IOException e) {
				if (!readerClosed) throw e;
			}
		}
	}

	/**
	 * Keeps the low `bytes` bytes of val in native order and drops the higher ones. For example,
	 * 258 with 4 bytes gives 02 01 00 00 on a little-endian machine and 00 00 01 02 on a
	 * big-endian one, while -1 gives all 0xFF.
	 */
	static byte[] toByteArray(long val, int bytes) {
		byte[] byteBuf = new byte[bytes];
		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
			for (int i = 0; i < bytes; ++i) {
				byteBuf[i] = (byte)val;
				val >>= 8;
			}
		}
		else {
			for (int i = bytes-1; i >= 0; --i) {
				byteBuf[i] = (byte)val;
				val >>= 8;
			}
		}
		return byteBuf;
	}

	@UsedByNativeCode
	public void fetchAll(PipeInfo pipeInfo, ResultSet resultSet,  int fetchSize)
			throws SQLException, IOException {
		// The type codes come from the PipeInfo, as written by setPipeInfo_various, rather than
		// from an argument.
		final String colTypes = pipeInfo.colTypes; 
    
		final ResultSetMetaData rsmd = resultSet.getMetaData();
		final int colCount = rsmd.getColumnCount();

		// For drivers other than Hive's, BIT columns of display size 1 are read with getBoolean().
    boolean[] useGetBoolean = new boolean[colCount];
    // Hive's metadata class is recognised by its exact name; for any other driver class, BIT
    // columns are checked.
    final boolean isHive = ("org.apache.hive.jdbc.HiveResultSetMetaData".equals(rsmd.getClass().getName())); 
    if (!isHive) {
      for (int col = 1; col <= colCount; col++) {
        final int columnType = rsmd.getColumnType(col);
        if (columnType == Types.BIT && rsmd.getColumnDisplaySize(col) == 1) {
          useGetBoolean[col - 1] = true;
        }
      }
    }
		boolean readerClosed = false;

		try {
			try {
				resultSet.setFetchSize(fetchSize);
			} catch (SQLException ignore) {
			}

			// The fetch also stops when the PipeInfo itself reports stopped, not only on
			// cancelReads.
			while (!mStop && !pipeInfo.isStopped() && resultSet.next()) {
				int basecol;
				for (int col = 1; col <= colCount; col++) {
					basecol = col-1;
				// Character, date, time and similar codes all travel as strings; ' ' marks a
				// column that is skipped and writes nothing.
				switch (colTypes.charAt(col - 1)) {
					case 'v':
					case 's':
					case 'T':
					case 'D':
					case 'B':
					case 'S':
						final String strVal = resultSet.getString(col);
            pipeInfo.putString(strVal, resultSet.wasNull());
						break;
			
          case 'd':
            if (useGetBoolean[basecol]) {
              final boolean boolVal = resultSet.getBoolean(col);
              // A BIT true becomes 1.0 and false 0.0; a SQL null reads as false, so 0.0 is sent
              // with the null flag set.
              final double dblVal = boolVal ? 1.0 : 0.0;
              pipeInfo.putDouble(dblVal, resultSet.wasNull());
            } else {
              double dblVal = resultSet.getDouble(col);
              pipeInfo.putDouble(dblVal, resultSet.wasNull());
            }

						break;
          case 'b':
						InputStream is = null;
						try {
							is = resultSet.getBinaryStream(col);
							if (!resultSet.wasNull()) {
								final ByteArrayOutputStream out = new ByteArrayOutputStream();
								final byte[] buff = new byte[4096];
								int buff_l;
								while ((buff_l = is.read(buff)) != -1)
									out.write(buff, 0, buff_l);
								byte[] bytes = out.toByteArray();
                pipeInfo.putBytes(bytes, false);
							}
              else {
                // A null binary is sent as an empty array with the null flag set, so the reader
                // still gets an entry for the column.
                pipeInfo.putBytes(new byte[0], true);
              }
						}
						finally {
							if (is != null) is.close();
						}
						break;
					case ' ':
						break;
					default:
						pipeInfo.putError();
						break;
					}
				}
        pipeInfo.incrementRowTransferCount();
			}
      // The hard flush runs only after the loop ends normally, including after a cancel; on an
      // exception, only closePipe in the finally block runs.
      pipeInfo.flush(PipeInfo.PIPEFLUSH_HARD);
      if (pipeInfo.testCase == PipeInfo.TEST2) {
        // This test hook throws after the data has been flushed, and the finally block still
        // closes the pipe.
        throw new RuntimeException("HH test #2 - error fetching buffered JDBC");
      }
			
		} catch (IOException e) {
			if (e.getMessage().equals("No process is on the other end of the pipe") ||
					e.getMessage().equals("Broken pipe")) {
				readerClosed = true;
				return;
			}
			else
				throw e;
		} finally {
      try {
        pipeInfo.closePipe();
      } catch (IOException e) {
        if (!readerClosed) throw e;
      }
		}
	}

  @Deprecated
  public void setMacMissing(long macmiss) {
    // Overwrites the 8 marker bytes in place, in native byte order, just as the long constructor
    // does.
    final byte missing[] = toByteArray(macmiss, 8);
    System.arraycopy(missing, 0, MacMissing, 0, MacMissing.length);
  }

  @UsedByNativeCode
  public PipeInfo[] createPipeObjCache(int cacheSize, int dataArraySize, int overflowArrayMin, int overflowArrayMax, int charCols_projected) throws Exception {
	  PipeInfo[] PipeObjCache = new PipeInfo[cacheSize];
	  for (int i = 0; i < cacheSize; i++) {
		  PipeObjCache[i] = new PipeInfo(dataArraySize, overflowArrayMin, overflowArrayMax, charCols_projected, MacMissing);
	  }
	  return PipeObjCache;
  }
  
  @UsedByNativeCode
  public PipeInfo[] createPipeObjCache(int cacheSize, int dataArraySize, int overflowArrayMin, int overflowArrayMax, int charCols_projected, int testCase) throws Exception {
    PipeInfo[] PipeObjCache = new PipeInfo[cacheSize];
    for (int i = 0; i < cacheSize; i++) {
    PipeObjCache[i] = new PipeInfo(dataArraySize, overflowArrayMin, overflowArrayMax, charCols_projected, MacMissing, testCase);
    }
    return PipeObjCache;
  }
  
  @UsedByNativeCode
  public void setPipeInfo_various(PipeInfo[] PipeObjCache, int checkTranscoding, int SasStride, int overflowStride, String colTypes, String dbsastypeMap, int colCount, int stringLengthLimit) { 
	  for (int i = 0; i < PipeObjCache.length; i++) {
		  PipeObjCache[i].setCheckTranscoding(checkTranscoding == 1);
		  PipeObjCache[i].overflowStride = overflowStride;
		  PipeObjCache[i].colTypes = colTypes;
		  PipeObjCache[i].dbsastypeMap = dbsastypeMap;
		  PipeObjCache[i].colCount = colCount;
		  PipeObjCache[i].stringLengthLimit = stringLengthLimit;
	  }
  }
  
  @UsedByNativeCode
  public void setPipeInfo_ByteLength(PipeInfo[] PipeObjCache, int index, int value) { 
	  for (int i = 0; i < PipeObjCache.length; i++)
		  PipeObjCache[i].byteLength_padded[index] = value;
  }
  
  @UsedByNativeCode
  public void setPipeInfo_ByteLength(PipeInfo[] PipeObjCache, int index, int value0, int value1, int value2, int value3, int value4) { 
    for (int i = 0; i < PipeObjCache.length; i++) {
      PipeObjCache[i].byteLength_padded[index + 0] = value0;
      PipeObjCache[i].byteLength_padded[index + 1] = value1;
      PipeObjCache[i].byteLength_padded[index + 2] = value2;
      PipeObjCache[i].byteLength_padded[index + 3] = value3;
      PipeObjCache[i].byteLength_padded[index + 4] = value4;
    }
  }
  
}
