/*
 * Holds shared constants for the Salesforce access code. SFConnection combines the version parts
 * into its bulk REST endpoint and its reported server version. It also checks table names against
 * METADATA_TABLES and field types against COMPOUND_TYPES to decide what to hide.
 */
package com.ralnoro.access.salesforce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dictionary to encapsulate what the current version of the
 * API is, and other shared constants.
 *
 */
public class SFDictionary {

  // Hard code the version of the API we connect with (and hence, the
  // version of the Partner WSDL with which we need to run).
  public static final String CURRENT_MAJOR = "46";
  /**
   * With CURRENT_MAJOR "46", SFConnection builds the bulk endpoint suffix "async/46.0" from major
   * and minor, and getServerVersion returns "46.0.0" by adding the delta.
   */
  public static final String CURRENT_MINOR = "0";
  public static final String CURRENT_DELTA = "0";
  public static final String API_DOMAIN = "https://login.salesforce.com";
  /**
   * The SOAP suffix appends a literal ".0" rather than CURRENT_MINOR, giving
   * "services/Soap/u/46.0".
   */
  public static final String API_SUFFIX = "services/Soap/u/" + CURRENT_MAJOR + ".0";
  public static final int DEFAULT_BULK_TIMEOUT_MS = 1000 * 90; // 90 seconds
  public static final int DEFAULT_BULK_REFRESH_MS = 1000; // 1 second

  /**
   * This is a growable ArrayList, unlike the fixed-size and immutable lists below. Since it is
   * static, a change made through one reference is seen by every reader.
   */
  public static final List<String> METADATA_COLUMNS = new ArrayList<>(
      Arrays.asList("CreatedBy", "CreatedById", "CreatedDate", "CurrencyIsoCode", "Id", "IsDeleted",
          "LastActivityDate", "LastModifiedById", "LastModifiedDate", "LastReferencedDate", "LastViewedDate",
          "MasterRecordId", "OwnerId", "RecordTypeId", "SystemModstamp", "SAS_METADATA__c"));

  // Map profile display names to their API names.
  public static final Map<String, String> profileAPINames = new HashMap<String, String>() {
    {
      // The map is filled by an instance initializer of an anonymous HashMap subclass. Many
      // display names map to themselves, and get returns null for any name not listed.
      put("System Administrator", "Admin");
      put("Analytics Cloud Integration User", "Analytics Cloud Integration User");
      put("Analytics Cloud Security User", "Analytics Cloud Security User");
      put("Standard Platform User", "StandardAul");
      put("Customer Community Login User", "Customer Community Login User");
      put("Cross Org Data Proxy User", "Cross Org Data Proxy User");
      put("Authenticated Website", "Authenticated Website");
      put("Work.com Only User", "Work.com Only User");
      put("Customer Portal Manager Custom", "Customer Portal Manager Custom");
      put("Identity User", "Identity User");
      put("Customer Community Plus User", "Customer Community Plus User");
      put("Silver Partner User", "Silver Partner User");
      put("High Volume Customer Portal", "HighVolumePortal");
      put("Gold Partner User", "Gold Partner User");
      put("Customer Portal Manager Standard", "Customer Portal Manager Standard");
      put("Force.com - App Subscription User", "Force.com - App Subscription User");
      put("Customer Community Plus Login User", "Customer Community Plus Login User");
      put("Partner App Subscription User", "Partner App Subscription User");
      put("External Identity User", "External Identity User");
      put("Partner Community User", "Partner Community User");
      put("Partner Community Login User", "Partner Community Login User");
      put("Customer Community User", "Customer Community User");
      put("Force.com - Free User", "Force.com - Free User");
      put("Chatter Moderator User", "Chatter Moderator User");
      put("Chatter External User", "Chatter External User");
      put("High Volume Customer Portal User", "High Volume Customer Portal User");
      put("Solution Manager", "SolutionManager");
      put("Read Only", "ReadOnly");
      put("Marketing User", "MarketingProfile");
      put("Contract Manager", "ContractManager");
      put("Standard User", "Standard");
    }
  };

  /**
   * SFConnection.showColumn compares field.getType().toString() with these exact lowercase strings
   * and always hides a field that matches, even when showMetadata is set.
   */
  public static final List<String> COMPOUND_TYPES = Arrays.asList("address", "location");

  /**
   * showTable hides these names, and any name ending "__ChangeEvent", unless showMetadata is set.
   * The list is immutable.
   */
  public static final List<String> METADATA_TABLES = Collections.singletonList("AggregateResult");

}
