/*
 * Runs a query against Salesforce and returns an SFResultSet, choosing between a SOAP query and a
 * Bulk API job according to the connection options. Bulk mode first runs the query over SOAP to
 * learn the object name from its metadata. It then creates a CSV query job, submits the query as a
 * single batch and polls it until the batch completes, fails or times out. Failed or timed-out
 * jobs are aborted, and completed ones are handed to the result set, which closes the job after
 * fetching.
 */
package com.ralnoro.access.salesforce;

import com.ralnoro.access.core.Statement;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.ConcurrencyMode;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.OperationEnum;
import com.sforce.async.QueryResultList;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.fault.ApiQueryFault;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SAS/Access for SalesForce statement class.
 */
public class SFStatement implements Statement {
    private final SFConnection connection;

    public SFStatement(SFConnection connection){
        this.connection = connection;
    }

    public SFConnection getConnection() { return this.connection; }

    @Override
    public SFResultSet executeQuery(final String query) throws SFException {
        if (query == null) { throw new SFException("Unable to execute empty query."); }
        if (connection == null) { throw new SFException("Cannot execute query without a valid connection."); }
        // The same useBulkload option also decides how SFResultSet.fetchAll reads the rows.
        return connection.getOpts().useBulkload ? bulkExecute(query) : soapExecute(query);
    }

    public SFResultSet soapExecute(final String query) throws SFException {
        try {
            final QueryResult result;
            // queryAll also returns deleted and archived records, while query returns only live
            // ones.
            if (connection.getOpts().showRecycled) {
                result = connection.getPartnerConnection().queryAll(query);
                this.connection.apiCount.incrementAndGet(); 
            } else {
                result = connection.getPartnerConnection().query(query);
                this.connection.apiCount.incrementAndGet(); 
            }
            return new SFResultSet(result, query, connection);
        } catch (ApiQueryFault e) {
            // A query fault is reported by its server message alone, not by wrapping the
            // exception.
            throw new SFException(e.getExceptionMessage());
        } catch (Exception e) {
            throw new SFException(e);
        }
    }
    
    public SFResultSet bulkExecute(final String query) throws SFException {
        SFOptions opts = connection.getOpts();
        BulkConnection bulkConn = connection.getBulkConnection();
        //prefetch
        SFMetadata metadata = soapExecute(query).getMetadata();
        JobInfo job = new JobInfo();
        try {
            if(opts.showRecycled){
                job.setOperation(OperationEnum.queryAll);
            }
            else{
                job.setOperation(OperationEnum.query);
            }
            job.setConcurrencyMode(ConcurrencyMode.Parallel);
            job.setContentType(ContentType.CSV);
            // Only the first table named in the metadata becomes the job's object.
            String objectName = metadata.getUniqueTables()[0];
            job.setObject(objectName);
            job = bulkConn.createJob(job);
            assert job.getId() != null;
            // Re-reads the job from the server so that the JobInfo given to createBatchFromStream
            // carries the server's state.
            job = bulkConn.getJobStatus(job.getId());
            //create batch
            //need to convert the string to inputstream before submit
            ByteArrayInputStream queryStream = new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8));
            BatchInfo info = bulkConn.createBatchFromStream(job, queryStream);
            String[] queryResults = null;
            //timeout for polling the job completion
            if(opts.msBulkRefresh <= 0 || opts.msBulkTimeout/opts.msBulkRefresh <= 0){
                opts.msBulkTimeout = SFDictionary.DEFAULT_BULK_TIMEOUT_MS;
                opts.msBulkRefresh = SFDictionary.DEFAULT_BULK_REFRESH_MS;
            }
            // Polls timeout/refresh times and sleeps before each check; for example, a 60000 ms
            // timeout with a 2000 ms refresh gives 30 checks, about 60 seconds in all.
            for(int i =0; i < opts.msBulkTimeout/opts.msBulkRefresh; i++) {
                Thread.sleep(opts.msBulkRefresh); // pause between status checks
                info = bulkConn.getBatchInfo(job.getId(), info.getId());
                if (info.getState() == BatchStateEnum.Completed) {
                    QueryResultList list = bulkConn.getQueryResultList(job.getId(), info.getId());
                    queryResults = list.getResult();
                    break;
                } 
                else if (info.getState() == BatchStateEnum.Failed) {
                    abortJob(info.getJobId());
                    // This SFException is caught by the catch-all below and wrapped in a new
                    // SFException.
                    throw new SFException("Bulk Query Job Failed: \n" + info.getStateMessage());
                }
            }
            // Reached when the loop runs out of checks without seeing Completed.
            if(info.getState() != BatchStateEnum.Completed){
                abortJob(info.getJobId());
                throw new SFException("Bulk Query Job Timed Out.");
            }
            return new SFResultSet(queryResults, query, job, info, connection);
        }
        catch(AsyncApiException e){
            // An unknown object yields an empty result set: with no result ids and a JobInfo that
            // has no id, fetchBulk writes nothing and skips closing a job.
            if(e.getMessage().contains("Unable to find object")){
                return new SFResultSet(new String[0], query, new JobInfo(), new BatchInfo(), connection);
            }
            throw new SFException(e.getExceptionMessage());
        }
        catch (Exception e) {
            throw new SFException(e);
        }
    }

    @Override
    public boolean getMoreResults() {

        return false;
    }

    /**
     * Hands paging by query locator over to the connection.
     */
    public QueryResult fetchMore(final String locator) throws SFException {
        return connection.fetchMore(locator);
    }

    /**
     * Prepare the query (if supported).
     */
    public void prepare() {
    }

    @Override
    public void close() {
    }

    /**
     * Sets the job state to Aborted on the server; apiCount is incremented only if the update
     * succeeds.
     */
    private void abortJob(final String jobId) throws SFException {
        JobInfo job = new JobInfo();
        job.setId(jobId);
        job.setState(JobStateEnum.Aborted);
        try {
            connection.getBulkConnection().updateJob(job);
            this.connection.apiCount.incrementAndGet(); 
        } catch(AsyncApiException e) {
            throw new SFException("ERROR: Unable to abort Bulk Job.", e);
        }    
    }
}
