package com.ralnoro.access.salesforce;

import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.DeleteResult;
import com.sforce.soap.metadata.DeploymentStatus;
import com.sforce.soap.metadata.FieldType;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.Profile;
import com.sforce.soap.metadata.ProfileFieldLevelSecurity;
import com.sforce.soap.metadata.SaveResult;
import com.sforce.soap.metadata.SharingModel;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The SFWriter class contains all functionality for creating and writing
 * data to a Salesforce database.
 *
 */
public class SFWriter {

	private SFConnection conn;
	private MetadataConnection mconn;
	private PartnerConnection pconn;
	private String profileName = "";

	private static final int MAX_INSERT_ROWS = 200;
	
	/**
	 * Constructor for the SFWriter class.
	 * NOTE: no getter/setter functions have been provided.
	 * @param conn	A SFConnection object.
	 */
	public SFWriter(SFConnection conn) {
		this.conn = conn;
		pconn = conn.getPartnerConnection();
		mconn = conn.getMetadataConnection();
	}
	
	/**
	 * Creates a table on the user's Salesforce instance.  For each column in the SFMetadata
	 * object, a custom column is created using the appropriate Salesforce type and
	 * attributes.  A special column called SAS_METADATA is also added to the table.
	 *
	 * addCustomColumns and activateCustomColumns are helper functions that
	 * help in creating the table and accessing it from the web UI.
	 * 
	 * @param tableName	Table to create.
	 * @param metadata	A SFMetadata object, containing information about what the table should look like.
	 */
	public void createTable(String tableName, SFMetadata metadata) throws SFException {
		// Object names are trimmed and given the custom-object suffix unless it is already there,
		// so "Orders" and "Orders__c" both become "Orders__c". This check is case-sensitive.
		tableName = tableName.trim();

		if(!tableName.endsWith("__c")) {
			tableName += "__c";
		}

		// getCustomObject strips the last three characters for labels, so it relies on the suffix
		// having been added above.
		CustomObject table = getCustomObject(tableName);
		addCustomColumns(table, metadata);

		try {
			Metadata[] tables = new Metadata[1];
			tables[0]= table;
			SaveResult[] results = mconn.createMetadata(tables);
			// Each Salesforce call increments apiCount, and only after the call returns without
			// throwing.
			conn.apiCount.incrementAndGet();

			for (int i = 0; i < results.length; i++) {
				if (!results[i].isSuccess()) {
					// Only the first error of a failed result is reported.
					throw new SFException("Error creating table: " + results[i].getErrors()[0].getMessage());
				}
			}
		} catch (SFException e) {
			// Rethrown as is, so the generic catch below does not wrap it a second time.
			throw e;
		} catch (Exception e){
			throw new SFException("Unable to create table.", e);
		}

		// Make columns active
		List<String> colsToActivate = new ArrayList<String>();
		// SAS_METADATA is always listed for activation, even when addCustomColumns added no
		// fields.
		colsToActivate.add(tableName + ".SAS_METADATA__c");

		for (Entry<String, SFColumnMetadata> col:metadata.getColumnMetadata().entrySet()) {
			SFColumnMetadata colMeta=col.getValue();
			String colName=colMeta.getColumnName();

			// Only nillable columns get field-level security here, so required columns are
			// skipped.
			if(colMeta.isNillable()) {
				// A longitude/latitude pair maps to one compound location field named after the
				// text before the first "__", so "Site__longitude" gives "Site__c". Latitude is
				// skipped so the pair is listed once.
				if(colName.toLowerCase().endsWith("__longitude")) {
					String compoundCol = colName.split("__")[0];
					colsToActivate.add(tableName + "." + compoundCol + "__c");
				} else if (colName.toLowerCase().endsWith("__latitude")) {
					continue;
				} else {
					colsToActivate.add(tableName + "." + colName + (colName.endsWith("__c") ? "" : "__c"));
				}
			}
		}

		activateCustomColumns(colsToActivate.toArray(new String[0]));
	}

	/**
	 * Drops the specified table from the Salesforce instance.
	 * @param 	tableName	Table to drop.
	 */
	public void dropTable(String tableName) throws SFException {

		// Unlike createTable, this suffix check ignores case.
		if(!tableName.toLowerCase().endsWith("__c")) {
			tableName += "__c";
		}

		String[] tablesToDelete = {tableName};

		try {
			DeleteResult[] results = mconn.deleteMetadata("CustomObject", tablesToDelete);
			conn.apiCount.incrementAndGet();
			if(!results[0].isSuccess()) {
				throw new SFException(results[0].getErrors()[0].getMessage());
			}
		} catch (Exception e) {
			// This also catches the SFException thrown above, so the server message ends up as the
			// cause.
			throw new SFException("Unable to drop table", e);
		}
	}

	// Creates a basic CustomObject for creating a new table
	private CustomObject getCustomObject(String tableName) {
		CustomObject table = new CustomObject();
		table.setFullName(tableName);
		table.setDeploymentStatus(DeploymentStatus.Deployed);
		table.setEnableActivities(true);
		// Drops the trailing "__c", so "Orders__c" gets the label "Orders".
		String tableNoSuffix = tableName.substring(0, tableName.length() - 3);
		table.setLabel(tableNoSuffix);

		// The plural label adds "s" unless one is already there, so "Order" becomes "Orders" and
		// "Orders" stays as is.
		if (tableNoSuffix.endsWith("s")){
			table.setPluralLabel(tableNoSuffix);
		} else {
			table.setPluralLabel(tableNoSuffix + "s");
		}

		table.setSharingModel(SharingModel.ReadWrite);
		CustomField nameField = new CustomField();
		nameField.setType(FieldType.Text);

		nameField.setLabel(table.getFullName().substring(0, table.getFullName().length()-3) + " Name");
		table.setNameField(nameField);
		return table;
	}

	// Adds all custom columns to a CustomObject
	private void addCustomColumns(CustomObject obj, SFMetadata metadata) throws SFException {

		// With zero columns no fields are set at all, not even SAS_METADATA.
		if (metadata.getNumCols() > 0) {
			// add the metadata column
			CustomField[] fields = new CustomField[metadata.getNumCols()+1];
			int fieldIndex = 0;

			CustomField sasMetadata = new CustomField();
			sasMetadata.setFullName("SAS_METADATA__c");
			sasMetadata.setLabel("SAS_METADATA");
			sasMetadata.setType(FieldType.TextArea);
			sasMetadata.setCaseSensitive(false);
			sasMetadata.setUnique(false);
			sasMetadata.setRequired(false);
			fields[fieldIndex++] = sasMetadata;

			Map<String, SFColumnMetadata> columnMetadata = metadata.getColumnMetadata();

			for(Entry<String, SFColumnMetadata> col:columnMetadata.entrySet()) {
				SFColumnMetadata colMeta = col.getValue();

				String colName = colMeta.getColumnName();
				String colNameQual;

				// A name that already has the suffix keeps it as the API name, and its label loses
				// it.
				if(colName.endsWith("__c")) {
					colNameQual = colName;
					colName=colName.substring(0, colName.length()-3);
				} else if(colName.toLowerCase().endsWith("__longitude")){
					colName = colName.split("__")[0];
					colNameQual = colName + "__c";
					// Overwrites the caller's column type, so the location case below is chosen
					// for the compound field.
					colMeta.setSasType("location");
				} else if(colName.toLowerCase().endsWith("__latitude")){
					continue;
				} else {
					colNameQual = colName + "__c";
				}

				CustomField field = new CustomField();
				field.setFullName(colNameQual);
				field.setLabel(colName);

				// Types are matched trimmed and lower-cased. An unknown type throws before any
				// metadata call is made.
				switch(colMeta.getSasType().toLowerCase().trim()) {
				case "text":
					field.setType(FieldType.Text);
					field.setLength(colMeta.getCharLength());
					field.setCaseSensitive(false);
					break;
				case "longtextarea":
					field.setType(FieldType.LongTextArea);
					field.setLength(colMeta.getCharLength());
					field.setCaseSensitive(false);
					field.setVisibleLines(3);
					break;
				case "number":
					field.setType(FieldType.Number);
					field.setPrecision(colMeta.getPrecision());
					field.setScale(colMeta.getScale());
					break;
				case "date":
					field.setType(FieldType.Date);
					break;
				case "time":
					field.setType(FieldType.Time);
					break;
				case "timestamp":
					field.setType(FieldType.DateTime);
					break;
				case "location":
					field.setType(FieldType.Location);
					field.setScale(colMeta.getScale());
					break;
				default:
					throw new SFException("Datatype not supported: " + colMeta.getSasType().toLowerCase().trim());
				}

				field.setUnique(colMeta.isUnique());
				// A column is required exactly when it is not nillable.
				field.setRequired(!colMeta.isNillable());

				fields[fieldIndex++] = field;
			}
			// latitude columns take no slot, so the unused end of the array is cut off
			obj.setFields(java.util.Arrays.copyOf(fields, fieldIndex));
		}
	}

	// Makes custom columns active on the table
	private void activateCustomColumns(String[] fieldsToActivate) throws SFException {

		try {

			// Look up the profile name only once and cache it.
			if (this.profileName.equals("")) {
				String profileId=pconn.getUserInfo().getProfileId();
				conn.apiCount.incrementAndGet();
				String query="SELECT Name FROM Profile WHERE Id = '" + profileId + "'";
				QueryResult queryResult=pconn.query(query);
				conn.apiCount.incrementAndGet();

				// The Id lookup must return exactly one record. Zero records also ends up here.
				if(queryResult.getSize()!=1) {
					throw new SFException("Cannot activate custom field on user with more than one profile");
				} else {
					SObject records[] = queryResult.getRecords();
					String profileName = (String)records[0].getField("Name");
					// Maps a display name to its API name when the dictionary has one, and
					// otherwise uses the name unchanged.
					this.profileName = SFDictionary.profileAPINames.getOrDefault(profileName, profileName);
				}
			}

			Profile profile = new Profile();
			profile.setFullName(this.profileName);
			profile.setCustom(true);

			ProfileFieldLevelSecurity[] fieldSecs = new ProfileFieldLevelSecurity[fieldsToActivate.length];

			for (int i = 0; i < fieldsToActivate.length; i++) {
				fieldSecs[i] = new ProfileFieldLevelSecurity();
				fieldSecs[i].setField(fieldsToActivate[i]);
				fieldSecs[i].setEditable(true);
			}

			profile.setFieldPermissions(fieldSecs);

			SaveResult[] saveResults = mconn.updateMetadata(new Metadata[] {profile});
			conn.apiCount.incrementAndGet();

			for (int i = 0; i < saveResults.length; i++) {
				if (!saveResults[i].isSuccess()) {
					throw new SFException(saveResults[i].getErrors()[0].getMessage());
				}
			}
		} catch (SFException e) {
			throw e;
		} catch (Exception e) {
			throw new SFException("Unable to activate custom field", e);
		}
	}

	/**
	 * Creates an array of SObjects to contain your data rows.
	 * @param 	tableName	A table name
	 * @param 	size	The number of SObjects to create
	 * @return	An array of SObjects, ready to be filled with data rows.
	 */
	public SObject[] getResultSetArray(String tableName, int size) throws SFException {

		// A size of zero gives an empty array, and a negative size throws
		// NegativeArraySizeException.
		SObject[] rows = new SObject[size];

		for(int i = 0; i < rows.length; i++) {
			rows[i] = new SObject();
			rows[i].setType(tableName);
		}
		return rows;
	}

	/**
	 * Insert a group of rows into Salesforce.  The rows are passed in the form of SObjects.  
	 * You must populate these objects with data before calling this function.
	 * @param 	rows	An SObject[], up to a maximum of 200 rows.
	 * @return	A String of `s` and `e`'s indicating whether certain rows were successfully inserted or not.
	 */
	public String insertRows(SObject[] rows) throws SFException {

		// An empty batch returns "" without any API call. Batches over MAX_INSERT_ROWS are
		// rejected before sending.
		if(rows.length < 1) {
			return "";
		} else if(rows.length > MAX_INSERT_ROWS) {
			throw new SFException("Cannot insert more than" + (MAX_INSERT_ROWS) + "rows at a time.");
		}

		StringBuilder sb = new StringBuilder();

		try {

			com.sforce.soap.partner.SaveResult[] results = conn.getPartnerConnection().create(rows);
			conn.apiCount.incrementAndGet();

			// One character per row, in result order. For three rows where the second fails, the
			// result is "ses".
			for(com.sforce.soap.partner.SaveResult rowRes:results) {
				if(rowRes.isSuccess()) {
					sb.append("s");
				} else {
					sb.append("e");
				}
			}

			// Guards against the service returning a different number of results than rows sent.
			if(sb.length()!=rows.length) {
				throw new SFException("Status/ row mismatch on row insertion");
			}

		} catch (ConnectionException e) {
			throw new SFException("Unable to insert rows", e);
		}
		return sb.toString();
	}
}
