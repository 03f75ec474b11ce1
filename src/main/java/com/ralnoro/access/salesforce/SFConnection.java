package com.ralnoro.access.salesforce;

import com.ralnoro.access.core.Connection;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.FileInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Create a connection to the Salesforce object.
 */
public class SFConnection implements Connection {

  /**
   * Built once in the constructor and shared by every statement and writer made from this
   * connection.
   */
  private final PartnerConnection partnerConnection;
  private final MetadataConnection metadataConnection;
  private final BulkConnection bulkConnection;
  protected final AtomicInteger apiCount;
  private final int apiLimit;
  private final SFOptions opts;

  /**
   * Open a new connection to Salesforce.
   *
   * @param opts
   *          Salesforce options object pass in by the user.
   * @param pass
   *          password of the Salesforce user
   * @param certPass
   *          password used to access the client certificate key store
   * @param proxyPass
   *          password of the proxy user
   * @throws SFException
   *           if there is a connection issue.
   */
  public SFConnection(SFOptions opts, String pass, String certPass, String proxyPass) throws SFException {

    this.opts = opts;
    // Local tally of API calls. The server's figure replaces it near the end of the constructor,
    // and later calls add to that.
    apiCount = new AtomicInteger(0);
    try {
      ConnectorConfig partnerConf = createConnectorConfig(pass, certPass, proxyPass);

      // Create a partner connection from the connector config
      partnerConnection = new PartnerConnection(partnerConf);
      // The endpoint is moved to port 8443 before login, so the login request goes over the
      // mutual-auth port.
      if (opts.useMutualAuth) {
        // Mutual auth connects on port 8443
        String secureEndpoint = getTLSEndpoint(partnerConnection.getConfig().getServiceEndpoint());
        partnerConf.setServiceEndpoint(secureEndpoint);
      }

      // Login to Salesforce
      LoginResult loginResult = partnerConnection.login(opts.user, pass);

      // Counts as a single API call.
      apiCount.incrementAndGet();

      // describeGlobal counts against the API usage.
      partnerConnection.describeGlobal();
      apiCount.incrementAndGet();

      // The metadata connection reuses the session id from the partner login, so it needs no
      // second login.
      ConnectorConfig metaConf = createConnectorConfig(pass, certPass, proxyPass);
      metaConf.setServiceEndpoint(loginResult.getMetadataServerUrl());
      metaConf.setSessionId(partnerConf.getSessionId());
      metadataConnection = new MetadataConnection(metaConf);

      // The bulk config carries no username or auth endpoint. It works only through the session id
      // copied in from the partner login.
      ConnectorConfig bulkConf = createBulkConfig(pass, certPass, proxyPass);
      bulkConf.setSessionId(partnerConf.getSessionId());
      String soapEndpoint = partnerConf.getServiceEndpoint();
      // This turns the SOAP URL into the bulk REST URL. For example,
      // ".../services/Soap/u/46.0/xyz" becomes ".../services/async/46.0". If "Soap/" is absent,
      // substring throws, and that surfaces as an SFException below.
      String restEndpoint = soapEndpoint.substring(0, soapEndpoint.indexOf("Soap/")) + "async/"
          + SFDictionary.CURRENT_MAJOR + "." + SFDictionary.CURRENT_MINOR;
      bulkConf.setRestEndpoint(restEndpoint);
      bulkConnection = new BulkConnection(bulkConf);

      // Get the limit information. Clear the header first so the next
      // call fills it in.
      partnerConnection.clearLimitInfoHeader();

      // Counts as an API call
      partnerConnection.getUserInfo();
      apiCount.incrementAndGet();
      // This assumes the first limit entry is the API request limit. An empty limit array throws
      // and is wrapped below.
      apiLimit = partnerConnection.getLimitInfoHeader().getLimitInfo()[0].getLimit();
      apiCount.set(partnerConnection.getLimitInfoHeader().getLimitInfo()[0].getCurrent());

    } catch (Exception e) {
      // Every failure, runtime ones included, becomes SFException. The final fields are then never
      // set, so no half-built connection escapes.
      throw new SFException(e);
    }
  }

  @Override
  public String getServerVersion() {
    return SFDictionary.CURRENT_MAJOR + "." + SFDictionary.CURRENT_MINOR + "." + SFDictionary.CURRENT_DELTA;
  }

  @Override
  public boolean tableExists(String tableName) {
    // Hidden tables report false without spending an API call.
    if (partnerConnection != null && showTable(tableName)) {
      try {
        // A missing object throws here and gives false. Only successful describes are counted.
        partnerConnection.describeSObject(tableName);
        apiCount.incrementAndGet();
        return true;
      } catch (ConnectionException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Move the endpoint to port 8443, used for mutual authentication.
   *
   * @param endpoint
   *          The initial endpoint that Salesforce returned
   * @return the same endpoint on port 8443
   * @throws SFException
   *           if the endpoint is not a valid URI
   */
  private String getTLSEndpoint(String endpoint) throws SFException {
    // A null endpoint is returned unchanged.
    if (endpoint != null) {
      try {
        URI oldURI = new URI(endpoint);
        URI newURI = new URI(oldURI.getScheme(), oldURI.getUserInfo(), oldURI.getHost(), 8443,
            oldURI.getPath(), oldURI.getQuery(), oldURI.getFragment());
        endpoint = newURI.toString();
      } catch (URISyntaxException e) {
        throw new SFException("Invalid endpoint format provided by Salesforce", e);
      }
    }
    return endpoint;
  }

  // Trim the protocol off, and an initial www. Required for passing host name strings to
  // setProxy.
  private String getUnqualifiedHostEndpoint(String endpoint) throws SFException {
    return endpoint.replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", "");
  }

  /**
   * @return A connector config with basic login set up.
   */
  private ConnectorConfig createConnectorConfig(String pass, String certPass, String proxyPass)
      throws SFException {
    ConnectorConfig config = new ConnectorConfig();

    config.setUsername(opts.user);
    config.setPassword(pass);
    config.setAuthEndpoint(opts.authEndpoint);

    if (opts.useMutualAuth) {
      try {
        // Each config builds its own SSL context, so the key store is read again on every call.
        SSLContext sc = createSslContext(opts.certPath, certPass);

        config.setSslContext(sc);
        config.setTransportFactory(new ClientSSLTransportFactory(sc));
      } catch (Exception e) {
        throw new SFException("Unable to create SSL Context", e);
      }
    }

    return getConnectorConfig(proxyPass, config);
  }

  /**
   * @return A ConnectorConfig with appropriate SSL Context
   */
  private ConnectorConfig createBulkConfig(String pass, String certPass, String proxyPass)
      throws SFException {
    ConnectorConfig bulkConf;
    if (opts.useMutualAuth) {
      try {
        SSLContext sc = createSslContext(opts.certPath, certPass);

        bulkConf = new MutualAuthConnectorConfig(sc);
        bulkConf.setTransportFactory(new ClientSSLTransportFactory(sc, bulkConf));
      } catch (Exception e) {
        throw new SFException("Unable to create SSL Context", e);
      }
    } else {
      bulkConf = new ConnectorConfig();
    }

    return getConnectorConfig(proxyPass, bulkConf);
  }

  /**
   * This is applied to all three configs, not only the bulk one.
   */
  private ConnectorConfig getConnectorConfig(String proxyPass, ConnectorConfig config)
      throws SFException {
    // Taking inputs from user and setting them in Config settings
    if (opts.proxyHost != null && !opts.proxyHost.equals("")) {
      // This overwrites the option in place, so later calls see the already stripped host.
      opts.proxyHost = getUnqualifiedHostEndpoint(opts.proxyHost);
      // These system properties are JVM-wide and are never cleared. They affect every HTTP client
      // in the process.
      System.setProperty("http.proxyHost", opts.proxyHost);
      System.setProperty("http.proxyPort", Integer.toString(opts.proxyPort));
      if (opts.proxyUser != null && !opts.proxyUser.equals("")) {
        System.setProperty("http.proxyUser", opts.proxyUser);
      }
      if (proxyPass != null && !proxyPass.equals("")) {
        System.setProperty("http.proxyPassword", proxyPass);
      }

      // The proxy is set only when a host is given. A user or password without a host is ignored.
      config.setProxy(opts.proxyHost, opts.proxyPort);

      if (opts.proxyUser != null && !opts.proxyUser.equals("")) {
        config.setProxyUsername(opts.proxyUser);
      }
      if (proxyPass != null && !proxyPass.equals("")) {
        config.setProxyPassword(proxyPass);
      }

    }
    return config;
  }

  private SSLContext createSslContext(String keyPath, String keyPass) throws SFException {
    try {
      // Get client private key and cert
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

      // If keyPath is provided, load the specified key/cert
      if (keyPath != null) {
        // Load keystore from input file and specified password
        FileInputStream keyFile = new FileInputStream(keyPath);
        if (keyPass != null && !keyPass.isEmpty()) {
          keyStore.load(keyFile, keyPass.toCharArray());
          kmf.init(keyStore, keyPass.toCharArray());
        } else {
          // A null or empty password both load with an empty password.
          keyStore.load(keyFile, "".toCharArray());
          kmf.init(keyStore, "".toCharArray());
        }
      } else {
        // Load from default windows cert store
        keyStore = KeyStore.getInstance("Windows-MY");
        keyStore.load(null, null);
        kmf.init(keyStore, "".toCharArray());
      }

      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Only client keys are supplied. Null trust managers leave server certificate checks to the
      // JVM default.
      sslContext.init(kmf.getKeyManagers(), null, null);

      return sslContext;

    } catch (Exception e) {
      // Every failure, including a missing file or a wrong password, ends up as this single
      // message.
      throw new SFException("Unable to connect using mutual authentication");

    }

  }

  // Hide from most users the "system" tables and change event tables.
  // They are still there if showMetadata is set. We are using a hard coded list.
  boolean showTable(String tableName) {
    // showMetadata overrides both filters. When it is off, a null name throws at endsWith.
    return opts.showMetadata
        || (!SFDictionary.METADATA_TABLES.contains(tableName) && !tableName.endsWith("__ChangeEvent"));
  }

  // Compound columns are always hidden. Metadata columns are hidden
  // unless showMetadata is set.
  boolean showColumn(Field field, List<String> metadataColumns) {
    String columnName = field.getName();
    String columnType = field.getType().toString();
    // Compound types are checked first, so showMetadata never reveals address or location columns.
    if (SFDictionary.COMPOUND_TYPES.contains(columnType)) {
      return false;
    }
    if (!opts.showMetadata && metadataColumns.contains(columnName)) {
      return false;
    }
    return true;
  }

  /*
   * Get the list of tables from the connection, one "name\tlabel" line per table,
   * optionally filtered by a regular expression.
   */
  @Override
  public String getTableListAsString(String regEx) throws SFException {
    DescribeGlobalResult describeGlobalResult;
    try {

      describeGlobalResult = partnerConnection.describeGlobal();
      apiCount.incrementAndGet();
    } catch (ConnectionException e) {
      throw new SFException(e);
    }

    DescribeGlobalSObjectResult[] connectionSObjects = describeGlobalResult.getSobjects();
    StringBuilder tables = new StringBuilder();
    for (DescribeGlobalSObjectResult sobject : connectionSObjects) {
      // String.matches requires the whole name to match the pattern. A null pattern lists every
      // visible table. An invalid pattern throws PatternSyntaxException.
      if (showTable(sobject.getName()) && (regEx == null || sobject.getName().matches(regEx))) {
        tables.append(sobject.getName());
        tables.append("\t");
        tables.append(sobject.getLabel());
        tables.append("\n");
      }
    }

    // If no table passes the filters, an empty string is returned.
    return tables.toString();

  }

  @Override
  public void close() {

    // At present, this does nothing.
  }

  @Override
  public String describeTable(String tableName) throws SFException {

    // Copy so the options list is not modified
    List<String> metadataColumns = new ArrayList<String>(opts.metadataColumns);

    // The check comes after the copy, so a null options list throws before a null name is
    // reported.
    if (tableName == null) {
      throw new SFException("Error fetching object column information.");
    }
    DescribeSObjectResult metadata;
    try {
      // Only one name is sent, so exactly one result is read.
      metadata = partnerConnection.describeSObjects(new String[] { tableName })[0];
      apiCount.incrementAndGet();
    } catch (ConnectionException e) {
      throw new SFException(e);
    }

    StringBuilder describe = new StringBuilder();
    Field[] fields = metadata.getFields();
    for (Field field : fields) {
      // A table carrying SAS_METADATA__c has its Name column treated as metadata, hidden unless
      // showMetadata is set. This loop must finish before the next one reads the list.
      if (field.getName().equals("SAS_METADATA__c")) {
        metadataColumns.add("Name");
      }
    }

    for (Field field : fields) {
      if (showColumn(field, metadataColumns)) {
        describe.append(field.getName()).append("\t"); // name
        describe.append(field.getLabel()).append("\t"); // label
        describe.append(field.getType().name()).append("\t"); // type
        describe.append(field.getSoapType().toString()).append("\t"); // soapType
        describe.append(field.getNillable()).append("\t"); // nullable
        describe.append(field.getByteLength()).append("\t"); // width
        describe.append(field.getLength()).append("\t"); // length
        describe.append(field.getPrecision()).append("\t"); // precision
        describe.append(field.getScale()).append("\t"); // scale
        // Each visible column yields ten tab-separated values ending in a newline.
        describe.append(field.getUnique()).append("\n"); // unique
      }
    }
    return describe.toString();
  }

  /**
   * prepareQuery runs the query and sends back the metadata of its result.
   *
   * @param query
   *          A query that we need the describe back from.
   *
   * @return A String containing the metadata of the query result
   * @throws SFException
   *           if there is a problem.
   */
  @Override
  public String prepareQuery(String query) throws SFException {

    if (query == null) {
      throw new SFException("Error fetching object column information.");
    }

    SFStatement statement = getStatement();
    SFResultSet resultSet = statement.soapExecute(query);
    return resultSet.getMetadata().toString();

  }

  @Override
  public SFStatement getStatement() {
    return new SFStatement(this);
  }

  public QueryResult fetchMore(String locator) throws SFException {

    if (partnerConnection == null) {
      throw new SFException("Cannot fetch records without a valid connection.");
    }

    try {
      // The call is counted before it runs, so a failed queryMore still counts.
      apiCount.incrementAndGet();
      return partnerConnection.queryMore(locator);
    } catch (ConnectionException e) {
      throw new SFException(e);
    }
  }

  public void dropTable(String tableName) throws SFException {

    if (tableName == null) {
      throw new SFException("Unable to drop table. Empty table name.");
    }
    if (partnerConnection == null) {
      throw new SFException("Cannot drop table without a valid connection.");
    }
    SFWriter writer = new SFWriter(this);
    writer.dropTable(tableName);
  }

  public void createTable(String tableName, SFMetadata metadata) throws SFException {
    if (tableName == null || metadata == null) {
      throw new SFException("Unable to create table. Empty table name or definition.");
    } else if (partnerConnection == null) {
      throw new SFException("Cannot create table without a valid connection.");
    }
    SFWriter writer = new SFWriter(this);
    writer.createTable(tableName, metadata);
  }

  public SObject[] getResultSetArray(String tableName, int size) throws SFException {
    if (tableName == null) {
      throw new SFException("Cannot create result set without table name.");
    }
    SFWriter writer = new SFWriter(this);
    return writer.getResultSetArray(tableName, size);
  }

  public String insertRows(SObject[] rows) throws SFException {
    SFWriter writer = new SFWriter(this);
    return writer.insertRows(rows);
  }

  public SFBulkWriter getBulkWriter(String tableName) {
    return new SFBulkWriter(this, tableName);
  }

  public int getAPILimit() {
    return apiLimit;
  }

  public int getAPIUsed() {
    return apiCount.get();
  }

  /*
   * Package-private getters for the connections and options
   */

  BulkConnection getBulkConnection() {
    return bulkConnection;
  }

  MetadataConnection getMetadataConnection() {
    return metadataConnection;
  }

  PartnerConnection getPartnerConnection() {
    return partnerConnection;
  }

  SFOptions getOpts() {
    return opts;
  }

}
