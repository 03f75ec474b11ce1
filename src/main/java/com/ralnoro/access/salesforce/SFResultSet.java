/*
 * Streams the rows of a Salesforce query into a named pipe in a binary layout, either by paging
 * through a SOAP query result or by downloading Bulk API result files. A SOAP-built instance holds
 * the first QueryResult page and an SFMetadata built from it. A Bulk-built instance holds the
 * result ids of a finished batch and runs one more SOAP query only to build the same metadata.
 * fetchAll must be given the per-column SAS type codes first, because both writers pick each
 * column's encoding from that string by position. The pipe is closed when fetching ends, on
 * success or failure, and after a Bulk fetch the job is closed too.
 */
package com.ralnoro.access.salesforce;

import com.ralnoro.access.core.ResultSet;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.CSVReader;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The result set for SalesForce.
 */

public class SFResultSet implements ResultSet {
    private final String queryText;
    private final SFConnection connection;
    private final SFMetadata metadata;
    /**
     * Exactly one of queryResult and bulkQueryResult is non-null, depending on which constructor
     * ran; fetchBulk uses the null check on bulkQueryResult to refuse a SOAP-built instance.
     */
    private final QueryResult queryResult;
    private final String[] bulkQueryResult;
    /**
     * Set only by the Bulk constructor; fetchBulk reads their ids to download each result and then
     * closes the job by id.
     */
    private JobInfo job;
    private BatchInfo batchInfo;
    
    /**
     * Number of CSV rows collected before fetchBulk writes them and clears the buffer, which
     * bounds the memory used for each result file.
     */
    private static final int MAX_BUFFER_SIZE = 30000;

    /**
     * SOAP mode: the metadata comes from the first page, and fetchSOAP later walks onward from
     * that same page.
     */
    public SFResultSet(QueryResult queryResult, String queryText, SFConnection conn) throws SFException {
        this.queryResult = Objects.requireNonNull(queryResult);
        this.bulkQueryResult = null;
        this.queryText = queryText;
        this.connection = conn;
        this.metadata = new SFMetadata(conn, queryText, queryResult);
    }
    
    public SFResultSet(String[] bulkQueryResult, String queryText, JobInfo job, BatchInfo batchInfo, SFConnection conn) throws SFException{
        this.bulkQueryResult = Objects.requireNonNull(bulkQueryResult);
        this.queryResult = null;
        this.queryText = queryText;
        this.job = job;
        this.batchInfo = batchInfo;
        this.connection = conn;
        QueryResult res;
        try {
            // Bulk results carry no column descriptions, so the query is re-run over SOAP only to
            // build the metadata; apiCount is incremented only after the call succeeds.
            res = connection.getPartnerConnection().query(queryText);            
            this.metadata = new SFMetadata(conn, queryText, res);
            this.connection.apiCount.incrementAndGet(); 
        } catch (ConnectionException e) {
            throw new SFException(e);
        }
    }
    
    @Override
    public void fetchAll(final String dataTypes, final BufferedOutputStream pipe) throws SFException{
        // Must come before either writer, since each one reads one type code per column by index
        // from this string.
        this.metadata.setSasDataTypes(dataTypes);
        // The branch follows the connection option, not which constructor built this object; with
        // Bulk on, the metadata's row count is not checked.
        if(connection.getOpts().useBulkload){
            fetchBulk(pipe);
        }
        else if(metadata.getNumRows() > 0){
            fetchSOAP(pipe);
        }
        else{
            // With no rows the pipe is still closed, so the reader sees the end of the stream.
            closePipe(pipe);
        }
    }
    
    /**
     * Each page's records are expanded into rows, written and cleared before the next page is
     * requested through the page's query locator, so at most one page of rows is held at a time.
     * Any exception is wrapped in SFException, and the pipe is closed in every case.
     */
    public void fetchSOAP(final BufferedOutputStream pipe) throws SFException {
        try {
            List<String[]> buffer = new java.util.ArrayList<String[]>();
            QueryResult resultSet = queryResult;
            boolean done = false;
            while (!done) {
                SObject[] recordBlock = resultSet.getRecords();

                for (SObject record : recordBlock) {
                    buffer.addAll(getRowBuffer(record));
                }

                writeToPipe(buffer, pipe);
                buffer.clear();
                done = resultSet.isDone();
                if (!done) {
                    resultSet = connection.fetchMore(resultSet.getQueryLocator());
                }
            }

        } catch (Exception e) {
            throw new SFException(e);
        } finally {
            closePipe(pipe);
        }
    }
    
    /**
     * Turns one record into one or more rows. It starts from a single empty row and fills columns
     * in the metadata map's iteration order, which must match the order of the type codes. A
     * subquery column can add rows, and later scalar columns are written to all of them.
     */
    private List<String[]> getRowBuffer(SObject record) {
        List<String[]> buffer = new java.util.ArrayList<String[]>();
        buffer.add(new String[metadata.getNumCols()]);
        int colIdx = 0;     // Column index we're currently writing
        for(Map.Entry<String,SFColumnMetadata> colEntry: metadata.getColumnMetadata().entrySet()){
            SFColumnMetadata tColMeta = colEntry.getValue();
            final String colName = tColMeta.getColumnName();
            final String parentRef = tColMeta.getParentRef();
            // A parent field (Owner.Name) is read from the parent record, a subquery column from
            // the subquery's records.
            final XmlObject holder = parentRef == null ? record : (XmlObject) record.getField(parentRef);
            // NORMAL MODE
            if (holder == null || holder.getChild("records") == null) {
                Object valToWrite;
                //reformat datetime to match SAS Format BUT based on local timezone
                if(tColMeta.getSfType().equals("datetime") && holder != null && holder.getField(colName) != null){
                    String utcDateTimeVal = holder.getField(colName).toString();
                    DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
                    Instant timestamp = Instant.parse(utcDateTimeVal);
                    valToWrite = timestamp.atZone(ZoneId.systemDefault()).format(df);
                }
                else{
                    // A null holder means the parent reference on this record was empty, so the
                    // column stays null.
                    valToWrite = holder == null ? null : holder.getField(colName);
                }

                // The scalar value goes to every row built so far, so a scalar column listed after
                // a subquery repeats on each child row; a null value is skipped and leaves the
                // slot null.
                if (valToWrite != null) {
                    for (int i = 0; i < buffer.size(); i++) {
                        buffer.get(i)[colIdx] = valToWrite.toString();
                    }
                }
            }
            // PARENT TO CHILD AGGREGATE MODE
            else{
                XmlObject aggResults = holder;
                if(aggResults != null){
                    Iterator<XmlObject> aggItr = aggResults.getChildren("records");
                    // For example, 3 child records turn a 1-row buffer into 3 rows on the first
                    // subquery column.
                    int row = 0;
                    while (aggItr.hasNext()) {
                        SObject aggResult = (SObject)aggItr.next();
                        Object valToWrite;
                        if(tColMeta.getSfType().equals("datetime") && aggResult.getField(colName) != null){
                    		//reformat datetime to match SAS Format
                            String utcDateTimeVal = aggResult.getField(colName).toString();
                            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            valToWrite = Instant.parse(utcDateTimeVal).atZone(ZoneId.systemDefault()).format(df);
                        }
                        else{
                        	valToWrite  = aggResult.getField(colName);
                        }
                        // The first column of a subquery adds a row per child record after the first,
                        // a copy of the row before, so columns already filled repeat on it; the
                        // subquery's later columns fill the same rows.
                        if (row == buffer.size()) {
                            buffer.add(Arrays.copyOf(buffer.get(row - 1), metadata.getNumCols()));
                        }
                        // A null child value is written explicitly here, because the copied row
                        // already holds the previous child's value in this column.
                        buffer.get(row++)[colIdx] = valToWrite == null ? null : valToWrite.toString();
                    }
                }
            }
            // Advanced for every column, including parent and subquery ones, so colIdx always
            // equals the column's position in the metadata.
            colIdx++;
        }
        return buffer;
    }
    
    /**
     * Each result id names a separate CSV file. The file is downloaded to a temporary file, its
     * header row is skipped, and its data rows are written in batches of MAX_BUFFER_SIZE. With an
     * empty id array nothing is written. Either way the pipe is then closed and the job is closed,
     * which does nothing when the job has no id.
     */
    private void fetchBulk(final BufferedOutputStream pipe) throws SFException{
        if (bulkQueryResult == null){
            throw new SFException("Can't fetch using Bulk API without a query result."); 
        }
        try {

            for(String resultId : bulkQueryResult){
                InputStream resultStream = connection.getBulkConnection().getQueryResultStream(job.getId(), batchInfo.getId(), resultId);
                this.connection.apiCount.incrementAndGet(); 
                File csvFile = createFileFromStream(resultStream);
                CSVReader csvReader = new CSVReader(new FileInputStream(csvFile));
                // Raises the reader's row and character limits so that a large result file is read
                // in full.
                csvReader.setMaxRowsInFile(Integer.MAX_VALUE);
                csvReader.setMaxCharsInFile(Integer.MAX_VALUE);
                List<ArrayList<String>> buffer = new java.util.ArrayList<ArrayList<String>>();
                //get all of the columns from the csv
                if(csvReader.nextRecord() == null){
                    throw new SFException("Salesforce records returned in unexpected format.");
                }
                ArrayList<String> oneRow;
                //iterate over all data and add to the sas buffer
                while ((oneRow = csvReader.nextRecord()) != null) {
                    buffer.add(oneRow);
                    if(buffer.size() ==  MAX_BUFFER_SIZE){
                        writeBulkToPipe(buffer, pipe);
                        buffer.clear();
                    }
                }
                // Writes whatever is left after the last full batch; an empty buffer writes
                // nothing.
                writeBulkToPipe(buffer, pipe);
            }

        } catch (Exception e) {
            throw new SFException(e);
        } finally {
            closePipe(pipe);
            closeJob(job.getId());
        }
    }
    
    /**
     * Sets the job state to Closed on the server, which in the Bulk API means no more batches will
     * be added; a null id, as on the empty JobInfo made for an unknown object, returns without any
     * call.
     */
    private  void closeJob (String jobId) throws SFException {
        if(jobId == null) return;
        JobInfo job = new JobInfo();
        job.setId(jobId);
        job.setState(JobStateEnum.Closed);
        try {
            connection.getBulkConnection().updateJob(job);
            this.connection.apiCount.incrementAndGet(); 
        } catch(AsyncApiException e) {
            throw new SFException("ERROR: Unable to close Bulk Job.", e);
        }    
    }
    
    /**
     * Copies the whole HTTP stream to a temporary file so the CSV is read from disk. The file is
     * deleted when the JVM exits, not when reading ends, and the stream is closed only after a
     * successful copy.
     */
    private File createFileFromStream(InputStream httpStream) throws SFException{
        try {
            File targetFile = File.createTempFile("sas_sforce_bulkunload", ".csv");
            targetFile.deleteOnExit();
            Files.copy(httpStream, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            httpStream.close();
            return targetFile;
        } catch(IOException e) {
	    throw new SFException("Failed to create file from query results.", e);
        }
    }
    
    /**
     * Uses the same row layout as writeToPipe, for CSV rows held as lists; the number of values
     * written per row comes from the row itself, not from the metadata.
     */
    private void writeBulkToPipe(List<ArrayList<String>> buffer, BufferedOutputStream pipe) throws SFException{
        if(buffer == null) return;
        try {
            for (ArrayList<String> record : buffer) {
                int colIdx = 0;
                while (colIdx < record.size()) {
                switch (metadata.getSasDataTypes().charAt(colIdx)) {
                    case 'd':
                        if(record.get(colIdx) == null){
                            pipe.write(toByteArray(-1, 8));
                        }
                        else{
                            double dblVal = Double.parseDouble(record.get(colIdx));                        
                            pipe.write(toByteArray(Double.doubleToLongBits(dblVal), 8));
                        }
                        break;
                    case 's':
                    case 'v':
                        if(record.get(colIdx) == null){
                            pipe.write(toByteArray(-1, 4));
                        }
                        else{
                            byte[] bytes = record.get(colIdx).getBytes(StandardCharsets.UTF_8);
                            pipe.write(toByteArray(bytes.length, 4));
                            pipe.write(bytes);
                        }
                    break;
                default:
                    throw new SFException("Unable to handle data type specified by SAS.");
                }
                colIdx++;
                }
                pipe.write(0xFF);
            }
            pipe.flush();
        } catch (Exception e) {
            throw new SFException(e);
        }
    }
    
    /**
     * Writes each row as its columns in order followed by one 0xFF byte. A 'd' column is the 8
     * bytes of the double's IEEE bit pattern, and null is -1, which is eight 0xFF bytes. An 's' or
     * 'v' column is a 4-byte length followed by the UTF-8 bytes, with length -1 for null. Text
     * that does not parse as a double, or an unknown type code, raises SFException.
     */
    private void writeToPipe(List<String[]> buffer, BufferedOutputStream pipe) throws SFException {
        if (buffer == null) {
            return;
        }
        try {
            for (String[] record : buffer) {
                int colIdx = 0;
                while (colIdx < record.length) {
                    switch (metadata.getSasDataTypes().charAt(colIdx)) {
                        case 'd':
                            if(record[colIdx] == null){
                                pipe.write(toByteArray(-1, 8));
                            }
                            else{
                                // For example, "1.5" is written as the bits 0x3FF8000000000000.
                                double dblVal = Double.parseDouble(record[colIdx]);
                                pipe.write(toByteArray(Double.doubleToLongBits(dblVal), 8));
                            }
                            break;
                        case 's':
                        case 'v':
                            if(record[colIdx] == null){
                                pipe.write(toByteArray(-1, 4));
                            }
                            else{
                                // The length counts UTF-8 bytes, not characters, so "é" is written
                                // with length 2.
                                byte[] bytes = record[colIdx].getBytes(StandardCharsets.UTF_8);
                                pipe.write(toByteArray(bytes.length, 4));
                                pipe.write(bytes);
                            }
                            break;
                        default:
                            throw new SFException("Unable to handle data type specified by SAS.");
                    }
                    colIdx++;
                }
                pipe.write(0xFF);
            }
            // Flushed after each buffer so the reader receives the rows of each page or batch as
            // soon as they are written.
            pipe.flush();
        } catch (Exception e) {
            throw new SFException(e);
        }
    }


    @Override
    public BufferedOutputStream openPipe(final String pipeName) throws SFException {
        FileOutputStream file;
        try {
            file = new FileOutputStream(pipeName);
        } catch (FileNotFoundException e) {
            throw new SFException("Unable to open pipe.", e);
        }
        // The pipe name is opened as a file, and output is buffered in blocks of 8192 bytes.
        return new BufferedOutputStream(file, 0x2000);
    }

    @Override
    public void closePipe(final BufferedOutputStream pipe) throws SFException {
        // A null pipe is ignored.
        if (pipe != null) {
            try {
                pipe.flush();
                pipe.close();
            } catch (IOException e) {
                throw new SFException(e);
            }
        }
    }

    @Override
    public void close() throws SFException {
    }


    /**
     * Splits val into its lowest `bytes` bytes, with the lowest byte first on little-endian hosts
     * and last otherwise; for example, 300 with 4 bytes gives 2C 01 00 00 or 00 00 01 2C. The
     * right shift keeps the sign, so -1 fills every byte with 0xFF.
     */
    private byte[] toByteArray(long val, int bytes) {
        byte[] byteBuf = new byte[bytes];
        // write the value in the platform's native byte order
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
        for (int b = 0; b < bytes; b++) {
            byteBuf[b] = (byte) val;
            val >>= 8;
        }
        }
        else {
        	for (int b = bytes-1; b >= 0; b--) {
                byteBuf[b] = (byte) val;
                val >>= 8;
            }
        }
        return byteBuf;
    }

    public String getQueryText() { return queryText; }

    public SFMetadata getMetadata(){ return metadata; }

    public int getNumRows() { return metadata.getNumRows(); }

    public int getNumCols() { return metadata.getNumCols(); }
    
}
