/*
 * Builds ordered per-column metadata for a Salesforce query result and exposes it to callers. With
 * a non-empty QueryResult, the first record's XML children are walked recursively to list columns,
 * including subquery and parent-reference columns keyed "ref.column". A single describeSObjects
 * call for the distinct parent tables then fills in labels, types, lengths, precision and scale.
 * With an empty result, the column names are parsed from the SELECT text and only the FROM table
 * is described. The second constructor skips all of this, and columns arrive through
 * addSFColumnMetadata instead; each describe call increments the connection's shared apiCount.
 */
package com.ralnoro.access.salesforce;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SFMetadata {

    /**
     * Supplies the options (showMetadata, metadataColumns), the partner connection used for
     * describe calls and the apiCount counter.
     */
    private final SFConnection conn;
    /**
     * LinkedHashMap so iteration follows discovery order; keys are the bare column name for
     * top-level columns and "parentRef.column" for nested ones.
     */
    private Map<String, SFColumnMetadata> columnMetadata;
    /**
     * Only the query constructor creates this map; the manual constructor leaves it null, and only
     * the query path reads it.
     */
    private Map<String, DescribeSObjectResult> sfMetadata;
    /**
     * Holds the total size reported by the QueryResult rather than the length of the fetched
     * records array; it stays 0 for empty results and after a failed fill.
     */
    private int numRows = 0;
    /**
     * Only stored and returned here; nothing in this class sets it from the metadata.
     */
    private String sasDataTypes;
    private QueryResult queryResult;
    private String queryText;

    /**
     * Metadata is fetched eagerly, so constructing this object may make an API call and can throw.
     */
    public SFMetadata(SFConnection conn, String queryText, QueryResult queryResult) throws SFException {
        this.conn = conn;
        this.queryText = queryText;
        this.queryResult = queryResult;
        this.columnMetadata = new LinkedHashMap<>();
        // sfMetadata is keyed by table name
        this.sfMetadata = new HashMap<>();
        // go get metadata
        fillMetadata();
    }

    // Must populate metadata manually via addSFColumnMetadata
    public SFMetadata(SFConnection conn) {
        this.conn = conn;
        this.columnMetadata = new LinkedHashMap<>();
    }

    // make required calls to get metadata from either the result set or from
    // Salesforce
    private void fillMetadata() throws SFException {
        // A null result leaves the metadata empty and the row count at 0.
        if (this.queryResult != null) {
            SObject[] records = this.queryResult.getRecords();
            // Only the first record is used to find the columns, so all records are taken to share
            // its shape.
            if (records.length > 0) {
                try {
                    // The row count is set before parsing so the catch below can reset it when
                    // parsing or describing fails.
                    this.numRows = this.queryResult.getSize();
                    getColumnList(records[0]);
                    getSFMetadata();
                } catch (Exception e) {
                    // On any failure the row count drops to 0 and the error goes to the caller.
                    this.numRows = 0;
                    throw new SFException(e);
                }
            } else {
                getColumnDataEmptyRS(this.queryText);
            }
        }
    }

    // pulls the list of columns from the given record, including subquery columns
    private void getColumnList(SObject record) throws SFException {
        getColumnsRecurse(record, null);
    }

    /**
     * Expects children in the order "type" (the sObject name), then "Id", then the selected
     * fields; anything else is rejected. parentRef is null at top level and holds the relationship
     * name inside nested records.
     */
    private void getColumnsRecurse(SObject record, String parentRef) throws SFException {
        Iterator<XmlObject> colItr = record.getChildren();
        String parentTable = "";

        if (colItr != null) {
            if (colItr.hasNext()) {
                XmlObject col = colItr.next();
                if (col.getName().getLocalPart().equals("type")) {
                    parentTable = col.getValue().toString();
                } else {
                    throw new SFException(
                            "Salesforce returned data in an unrecognized format.");
                }
            }
            // The leading Id child is consumed here and not recorded as a column. For example,
            // children type=Account, Id, Name, Owner{type=User, Id, Name} give the keys "Name"
            // (table Account) and "Owner.Name" (table User).
            if (colItr.hasNext() && colItr.next().getName().getLocalPart().equals("Id")) {
                while (colItr.hasNext()) {
                    XmlObject col = colItr.next();
                    // A compound-typed column (its parts are children too) is skipped, and the scan
                    // goes on with the next column.
                    if (col.getXmlType() != null && SFDictionary.COMPOUND_TYPES.contains(
                            col.getXmlType().getLocalPart())) {
                        continue;
                    }
                    if (col.hasChildren()) {
                        // A subquery holds its records under "records", and only the first is
                        // inspected; a parent field (Owner.Name) is one record. Either way the
                        // columns get the relationship name as parentRef.
                        XmlObject sub = col.getChild("records") != null ? col.getChild("records") : col;
                        // The recursion writes into the same columnMetadata map, and the nested
                        // record's own "type" becomes its parentTable. Only the innermost
                        // relationship name is used as the prefix, so deeper nesting does not
                        // chain names.
                        getColumnsRecurse((SObject) sub, col.getName().getLocalPart());
                        continue;
                    }

                    SFColumnMetadata thisColMetadata = new SFColumnMetadata();
                    thisColMetadata.setParentTable(parentTable);
                    thisColMetadata.setParentRef(parentRef);
                    thisColMetadata.setColumnName(col.getName().getLocalPart());
                    if (col.getXmlType() != null) {
                        thisColMetadata.setXmlType(col.getXmlType().getLocalPart());
                    } else {
                        // No xml type given: treat as string and infer size from the value
                        thisColMetadata.setXmlType("string");
                        int xmlLength = 0;
                        if (col.getValue() != null) {
                            xmlLength = col.getValue().toString().length();
                        }
                        // Each character is budgeted as 4 bytes and capped at 32767. For example,
                        // the value "abc" gives 12, and a null value gives 0.
                        thisColMetadata.setInferredSize(Math.min(xmlLength * 4, 32767));
                    }
                    if (parentRef == null) {
                        this.columnMetadata.put(
                                thisColMetadata.getColumnName(), thisColMetadata);
                    } else {
                        this.columnMetadata.put(
                                (parentRef + "." + thisColMetadata.getColumnName()),
                                thisColMetadata);
                    }
                }
            } else {
                throw new SFException(
                        "Salesforce returned data in an unrecognized format.");
            }
            // With showMetadata off, a table that carries SAS_METADATA__c also has its Name column
            // hidden. This runs after every recursion level, so the top-level check repeats for
            // each nested record.
            if (!this.conn.getOpts().showMetadata) {
                if (this.columnMetadata.containsKey("SAS_METADATA__c")) {
                    this.columnMetadata.remove("Name");
                    this.columnMetadata.remove("SAS_METADATA__c");
                }
                if ((parentRef != null) && (this.columnMetadata
                        .containsKey((parentRef + ".SAS_METADATA__c")))) {
                    this.columnMetadata.remove((parentRef + ".Name"));
                    this.columnMetadata.remove((parentRef + ".SAS_METADATA__c"));
                }
            }
        } else {
            throw new SFException("No columns in result set");
        }
    }

    // Builds column metadata from the query text and a describe call when the result set is empty
    private void getColumnDataEmptyRS(String queryText) {
        // Copied so that adding "Name" below does not change the list held in the options.
        List<String> metadataColumns = new ArrayList<>(this.conn.getOpts().metadataColumns);
        // The lazy group captures everything between SELECT and the first whitespace-delimited
        // FROM. For example, "SELECT Id, Name FROM Account" gives " Id, Name", then "Id,Name"
        // after whitespace is stripped, then the keys Id and Name.
        Pattern pattern = Pattern.compile("(?i)SELECT(.*?)\\sFROM\\s");
        Matcher matcher = pattern.matcher(queryText);
        if (matcher.find()) {
            if (matcher.groupCount() == 1) {
                String cols = matcher.group(1);
                cols = cols.replaceAll("\\s+", "");
                String[] colArray = cols.split(",");
                for (String s : colArray) {
                    // These start as empty shells and stay that way if the describe below fails or
                    // finds no match.
                    this.columnMetadata.put(s, new SFColumnMetadata());
                }
            } else {
                // invalid query. Salesforce should catch before this happens.
                return;
            }
            // A query with more than one " FROM " (such as a subquery) splits into more than two
            // parts, so the describe is skipped and the shells remain.
            String[] queryParts = queryText.trim().split("(?i)\\sFROM\\s");
            // Invalid query. The API will catch later
            if (queryParts.length == 2) {
                String tableStr = queryParts[1];
                tableStr = tableStr.trim();
                String tableName;
                // The table is the first token after FROM. For example, "Account WHERE Name = 'x'"
                // gives "Account".
                if (tableStr.contains(" ")) {
                    tableName = tableStr.split(" ")[0];
                } else {
                    tableName = tableStr;
                }
                try {
                    PartnerConnection pc = this.conn.getPartnerConnection();
                    DescribeSObjectResult[] rawMetadata
                            = pc.describeSObjects(new String[]{tableName});
                    this.conn.apiCount.incrementAndGet();
                    if (rawMetadata.length == 1) {
                        this.sfMetadata.put(tableName, rawMetadata[0]);
                    } else {
                        // Likely an aggregate function or junk
                        // metadata is empty, but we give shell
                        return;
                    }
                    Field[] fields = this.sfMetadata.get(tableName).getFields();
                    // ensure this column exists and is not meant for metadata
                    for (Field f : fields) {
                        // A table carrying SAS_METADATA__c adds Name to the list passed to
                        // showColumn below.
                        if (f.getName().equals("SAS_METADATA__c")) {
                            metadataColumns.add("Name");
                        }
                    }
                    for (Map.Entry<String, SFColumnMetadata> col
                            : this.columnMetadata.entrySet()) {
                        String colName = col.getKey();
                        SFColumnMetadata colMeta = col.getValue();
                        for (Field f : fields) {
                            // Matching ignores case, and the describe's spelling replaces the
                            // query's. The first matching field wins. Unlike the non-empty path,
                            // xmlType is set from the Salesforce type name here.
                            if (colName.equalsIgnoreCase(f.getName())
                                    && this.conn.showColumn(f, metadataColumns)) {
                                colMeta.setColumnName(f.getName());
                                colMeta.setLabel(f.getLabel());
                                colMeta.setSfType(f.getType().name());
                                colMeta.setXmlType(f.getType().name());
                                colMeta.setSoapType(f.getSoapType().toString());
                                colMeta.setNillable(f.getNillable());
                                colMeta.setByteLength(f.getByteLength());
                                colMeta.setCharLength(f.getLength());
                                colMeta.setInferredSize(f.getByteLength());
                                colMeta.setPrecision(f.getPrecision());
                                colMeta.setScale(f.getScale());
                                colMeta.setUnique(f.getUnique());
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // API will catch later so we keep it simple
                }
            }
        }
    }

    /**
     * Distinct parent tables in column order.
     */
    public String[] getUniqueTables() {
        // The LinkedHashSet drops repeated tables while keeping the order in which each table
        // first appears among the columns.
        Set<String> tables = new LinkedHashSet<>();
        for (Map.Entry<String, SFColumnMetadata> col : this.columnMetadata.entrySet()) {
            tables.add(col.getValue().getParentTable());
        }
        return tables.toArray(new String[0]);
    }

    // pull metadata from SF and set indentifiable attributes metadata
    private void getSFMetadata() throws SFException {
        try {
            // Results are stored by position, so rawMetadata[i] is taken to describe rsObjects[i].
            String[] rsObjects = getUniqueTables();
            DescribeSObjectResult[] rawMetadata
                    = this.conn.getPartnerConnection().describeSObjects(rsObjects);
            this.conn.apiCount.incrementAndGet();
            for (int i = 0; i < rsObjects.length; i++) {
                this.sfMetadata.put(rsObjects[i], rawMetadata[i]);
            }
            for (Map.Entry<String, SFColumnMetadata> col : this.columnMetadata.entrySet()) {
                SFColumnMetadata colMeta = col.getValue();
                String colName = colMeta.getColumnName();
                // Return type cannot be determined from AggregateResult
                // can only infer from data
                if (!colMeta.getParentTable().equals("AggregateResult")) {
                    // Field names are matched by exact case here, and xmlType is not overwritten;
                    // unmatched columns keep only what the record walk set.
                    Field[] fields = this.sfMetadata.get(colMeta.getParentTable()).getFields();
                    for (Field f : fields) {
                        if (colName.equals(f.getName())) {
                            colMeta.setColumnName(f.getName());
                            colMeta.setLabel(f.getLabel());
                            colMeta.setSfType(f.getType().name());
                            colMeta.setSoapType(f.getSoapType().toString());
                            colMeta.setNillable(f.getNillable());
                            colMeta.setByteLength(f.getByteLength());
                            colMeta.setCharLength(f.getLength());
                            colMeta.setInferredSize(f.getByteLength());
                            colMeta.setPrecision(f.getPrecision());
                            colMeta.setScale(f.getScale());
                            colMeta.setUnique(f.getUnique());
                            break;
                        }
                    }
                }
            }
        } catch (ConnectionException e) {
            // fillMetadata resets the row count to 0 and passes this on.
            throw new SFException(e);
        }
    }

    // Tab-separated dump of the column metadata, one column per line
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, SFColumnMetadata> col : this.columnMetadata.entrySet()) {
            SFColumnMetadata thisColM = col.getValue();
            s.append(thisColM.getColumnName()).append("\t");
            s.append(thisColM.getLabel()).append("\t");
            s.append(thisColM.getSfType()).append("\t");
            s.append(thisColM.getSoapType()).append("\t");
            s.append(thisColM.isNillable()).append("\t");
            s.append(thisColM.getByteLength()).append("\t");
            s.append(thisColM.getCharLength()).append("\t");
            s.append(thisColM.getPrecision()).append("\t");
            s.append(thisColM.getScale()).append("\t");
            s.append(thisColM.isUnique()).append("\n");
        }
        // Returns null rather than an empty string when there are no columns.
        if (s.length() > 0) {
            return s.toString();
        }
        return null;
    }

    /**
     * Adds metadata for one column supplied by the client.
     *
     * @param columnName name
     * @param type type
     * @param isNillable (rows are nullable)
     * @param isUnique (values are unique)
     * @param length (length in bytes)
     * @param precision (precision (n) in n.xx)
     * @param scale (scale (x) in n.xx)
     * @throws SFException if there is no name or no column type
     */
    public void addSFColumnMetadata(String columnName, String type, boolean isNillable, boolean isUnique,
                                    int length, int precision, int scale) throws SFException {

        // Nothing is stored if either check below throws.
        SFColumnMetadata thisCol = new SFColumnMetadata();

        if (columnName == null) {
            throw new SFException("Must provide column name.");
        } else {
            thisCol.setColumnName(columnName);
            thisCol.setLabel(columnName);
        }

        if (type == null) {
            throw new SFException("Must provide data type.");
        } else {
            // The length is used for both byte and character length, and the label defaults to the
            // column name. Re-adding an existing name replaces its entry but keeps its original
            // position in the map.
            thisCol.setSasType(type.toLowerCase().trim());
            thisCol.setNillable(isNillable);
            thisCol.setByteLength(length);
            thisCol.setCharLength(length);
            thisCol.setPrecision(precision);
            thisCol.setScale(scale);
            thisCol.setUnique(isUnique);
            this.columnMetadata.put(columnName, thisCol);
        }
    }

    public Map<String, SFColumnMetadata> getColumnMetadata() {
        // This is the live map, so a caller's changes alter this object's columns.
        return this.columnMetadata;
    }

    public int getNumRows() {
        return this.numRows;
    }

    /**
     * The count includes nested "ref.column" entries and any columns added manually.
     */
    public int getNumCols() {
        return this.columnMetadata.size();
    }

    public String getSasDataTypes() {
        return this.sasDataTypes;
    }

    public void setSasDataTypes(String sasDataTypes) {
        this.sasDataTypes = sasDataTypes;
    }
}
