/*
 * Stages rows in a temporary CSV file and loads them into a Salesforce object through a Bulk API
 * insert job. Callers write the header with writeBulkHeader, then each field through the typed
 * write methods, ending lines with newRecord; the shared firstColEntry flag decides where commas
 * go. After closeTempFile, insertRows creates the job, cuts the file into batches that each repeat
 * the header, uploads them, polls until every batch is Completed or Failed, and returns a summary
 * built from the batch results. Each Bulk API call increments the connection's apiCount.
 */
package com.ralnoro.access.salesforce;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.CSVReader;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.async.OperationEnum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class SFBulkWriter {
	private final SFConnection conn;
	private final BulkConnection bulkConnection;
	private File csvFile;
	private BufferedWriter csvWriter;
	private final String tableName;
	/**
	 * True until the first field of the current line is written; writeSeparator reads it and
	 * newRecord sets it back.
	 */
	private boolean firstColEntry;
	private final static int MAX_BYTES_PER_BATCH = 10000000;
	private final static int MAX_ROWS_PER_BATCH = 10000;
	private final static long JOB_STATUS_POLLING_INTERVAL_MS = 5000;
	/**
	 * Current batch limits, starting at the maximums; the setters can only keep them at or below
	 * those maximums.
	 */
	private int bytesPerBatch = MAX_BYTES_PER_BATCH;
	private int rowsPerBatch = MAX_ROWS_PER_BATCH;


	public SFBulkWriter(SFConnection conn, String tableName) {
		this.conn = conn;
		this.bulkConnection = conn.getBulkConnection();
		this.tableName = tableName;
		this.firstColEntry = true;

		try {
			// All typed writes go to this file, which is deleted when the JVM exits; insertRows
			// later reopens it by path.
			csvFile = File.createTempFile("sas_sforce_bulkload", ".csv");
			csvFile.deleteOnExit();
			csvWriter = new BufferedWriter(new FileWriter(csvFile.getAbsoluteFile()),8192);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	private JobInfo createInsertJob() throws SFException {
		JobInfo job = new JobInfo();
		job.setObject(tableName);
		job.setOperation(OperationEnum.insert);
		job.setContentType(ContentType.CSV);

		try {
			// The returned JobInfo carries the server-assigned id that every later batch, poll and
			// close call uses.
			job = bulkConnection.createJob(job);
			conn.apiCount.incrementAndGet();
			System.out.println("Created job: " +job);
			return job;

		} catch (AsyncApiException e) {
			throw new SFException("ERROR: Unable to create Bulkload Job.", e);
		}
	}

	/**
	 * Splits the staged CSV into batch files line by line, sizing each batch by UTF-8 byte count
	 * and line count, with the header counted in both.
	 */
	private List<BatchInfo> createBatchesFromCSVFile(JobInfo jobInfo, String csvFileName) throws SFException {
		List<BatchInfo> batchInfos = new ArrayList<BatchInfo>();

		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFileName)));
			// read the header for repeat use
			byte[] headerBytes = (reader.readLine() + "\n").getBytes(StandardCharsets.UTF_8);

			// One temporary file is reused for every batch of this job.
			File tmpFile = File.createTempFile("sas_sforce_bulkload_batch", ".csv");
			tmpFile.deleteOnExit();
			FileOutputStream tmpOut = new FileOutputStream(tmpFile);

			int currentBytes = 0;
			int currentLines = 0;
			String nextLine;
			while((nextLine = reader.readLine()) != null) {
				byte[] bytes = (nextLine + "\n").getBytes(StandardCharsets.UTF_8);
				// if the current batch has reached the row or byte limit, we will stop adding more rows to it
				if (currentBytes + bytes.length > bytesPerBatch || currentLines > rowsPerBatch) {
					// Create a new batch
					createBatch(tmpOut, tmpFile, batchInfos, jobInfo);
					// The limit check counts the header as one line, so with rowsPerBatch 10000 a
					// batch is sent once it holds 10000 data rows (currentLines 10001); the byte
					// check sends it before a row that would push header plus rows past
					// bytesPerBatch.
					currentBytes = 0;
					currentLines = 0;
				}
				// Start a new batch file beginning with the header row
				if (currentBytes == 0) {
					// Opening the stream truncates the shared file, so the previous batch must
					// already have been uploaded by createBatch when this runs.
					tmpOut = new FileOutputStream(tmpFile);
					tmpOut.write(headerBytes);
					currentBytes = headerBytes.length;
					currentLines = 1;
				}
				// Append this row to the current batch
				tmpOut.write(bytes);
				currentBytes += bytes.length;
				currentLines++;
			}
			// Finished processing all rows
			// Create a batch for the last chunk
			if (currentLines > 1) {
				// Sent only if the last file holds at least one data row; a file with no data rows
				// yields no batches, and insertRows then reports zero records inserted.
				createBatch(tmpOut, tmpFile, batchInfos, jobInfo);
			}

		} catch (IOException e) {
			throw new SFException("ERROR: Failed to open CSV file for Bulkload", e);
		}

		return batchInfos;
	}

	private void createBatch(FileOutputStream tmpOut, File tmpFile, List<BatchInfo> batchInfos, JobInfo jobInfo) throws SFException {
		FileInputStream tmpInputStream = null;

		try {
			// Flushing and closing before reopening the file for reading puts the whole batch on
			// disk for the upload.
			tmpOut.flush();
			tmpOut.close();

			tmpInputStream = new FileInputStream(tmpFile);
			BatchInfo batchInfo =
					bulkConnection.createBatchFromStream(jobInfo, tmpInputStream);
			conn.apiCount.incrementAndGet();
			System.out.println("Created batch from stream: " +batchInfo);

			batchInfos.add(batchInfo);


		} catch (IOException | AsyncApiException e) {
			throw new SFException("ERROR: Unable to create temporary file for Bulkloading.", e);
		}
		finally {
			try {
				if (tmpInputStream != null) {
					tmpInputStream.close();
				}
			} catch (IOException e) {}
		}
	}

	/**
	 * Marks the job Closed by sending an update that carries only its id and the new state.
	 */
	private void closeJob(String jobId) throws SFException {
		JobInfo job = new JobInfo();
		job.setId(jobId);
		job.setState(JobStateEnum.Closed);
		try {
			bulkConnection.updateJob(job);
			conn.apiCount.incrementAndGet();
		} catch (AsyncApiException e) {
			throw new SFException("ERROR: Unable to close Job.", e);
		}
	}

	/**
	 * Polls the job's batch list until every id from batchInfoList has reached Completed or
	 * Failed; the first poll runs at once because sleepTime starts at zero, later ones wait
	 * JOB_STATUS_POLLING_INTERVAL_MS.
	 */
	private void awaitJobCompletion(JobInfo job, List<BatchInfo> batchInfoList) throws SFException {
		long sleepTime = 0L;
		Set<String> incomplete = new HashSet<String>();

		for (BatchInfo bi : batchInfoList) {
			incomplete.add(bi.getId());
		}

		// Keep polling the Job status (exit when all remaining batches are finished).
		while (!incomplete.isEmpty()) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {}

			System.out.println("Awaiting results. Batches remaining: " +incomplete.size());
			sleepTime = JOB_STATUS_POLLING_INTERVAL_MS;

			try {
				BatchInfo[] statusList = bulkConnection.getBatchInfoList(job.getId()).getBatchInfo();
				conn.apiCount.incrementAndGet();

				for (BatchInfo b : statusList) {
					if (b.getState() == BatchStateEnum.Completed || b.getState() == BatchStateEnum.Failed) {
						// remove returns true only the first time an id is seen finished, so each
						// batch's final status is printed once.
						if (incomplete.remove(b.getId())) {
							System.out.println("Batch status:\n" +b);
						}
					}
				}
			} catch (AsyncApiException e) {
				// On a polling error the job is closed before the exception is raised.
				closeJob(job.getId());
				throw new SFException("ERROR: Unable to check Batch status.", e);
			}
		}
	}

	/**
	 * Reads each batch's result CSV in order, keying every row by the result header's column
	 * names. The first record with Success false ends the scan and returns a failure message with
	 * its Error text; otherwise records with both Success and Created true are counted, so rows
	 * (true,true), (true,false), (true,true) give 2.
	 */
	private String checkResults(JobInfo job, List<BatchInfo> batchInfoList) throws SFException {
		String status = "";
		int numRecordsInserted = 0;
		for (BatchInfo b: batchInfoList) {
			try {
				CSVReader reader = new CSVReader(bulkConnection.getBatchResultStream(job.getId(), b.getId()));
				conn.apiCount.incrementAndGet();

				List<String> resultHeader = reader.nextRecord();
				int numResultCols = resultHeader.size();
				List<String> row;

				while ((row = reader.nextRecord()) != null) {
					Map<String,String> resultInfo = new HashMap<String,String>();
					for (int i = 0; i < numResultCols; i++) {
						resultInfo.put(resultHeader.get(i), row.get(i));
					}
					boolean success = Boolean.parseBoolean(resultInfo.get("Success"));
					boolean created = Boolean.parseBoolean(resultInfo.get("Created"));
					String id = resultInfo.get("Id");
					String error = resultInfo.get("Error");
					if (!success) {
						status = "Salesforce bulkload job failed.\n" +
								"First error encountered: \n" + error + "\n" +
								"For full information, please refer to the Salesforce Bulk Job dashboard.\n";
						return status;
					} else if (success && created){
						numRecordsInserted++;
					}
				}

			} catch (AsyncApiException | IOException e) {
				throw new SFException("ERROR: Unable to open Batch result stream.", e);
			}
		}
		status = "Salesforce bulkload job successfully completed.\n" +
				"Number of records inserted: " +numRecordsInserted + "\n";
		return status;
	}

	/**
	 * Only an upper bound is checked: a value above MAX_BYTES_PER_BATCH is rejected and the
	 * current limit kept.
	 */
	public void setMaxBytesPerBatch(int newBytesPerBatch) throws SFException {
		if (newBytesPerBatch > MAX_BYTES_PER_BATCH) {
			throw new SFException("ERROR: Bytes per batch cannot exceed " +MAX_BYTES_PER_BATCH +" bytes.");
		}
		bytesPerBatch = newBytesPerBatch;
	}

	/**
	 * Same rule as the byte limit: values above MAX_ROWS_PER_BATCH are rejected and the current
	 * limit kept.
	 */
	public void setMaxRowsPerBatch(int newRowsPerBatch) throws SFException {
		if (newRowsPerBatch > MAX_ROWS_PER_BATCH) {
			throw new SFException("ERROR: Rows per batch cannot exceed " +MAX_ROWS_PER_BATCH +".");
		}
		rowsPerBatch = newRowsPerBatch;
	}

	/**
	 * Writes each column name in double quotes, comma-separated, and flushes. An empty array
	 * writes nothing, so the first line written afterwards becomes the header that every batch
	 * repeats.
	 */
	public void writeBulkHeader(String[] columnNames) throws SFException{
		if (columnNames.length < 1) {
			return;
		}
		try {
			csvWriter.append("\"").append(columnNames[0]).append("\"");
			for (int i = 1; i < columnNames.length; i++) {
				csvWriter.append(",\"").append(columnNames[i]).append("\"");
			}
			csvWriter.append("\n");
			csvWriter.flush();
		} catch (IOException e) {
			throw new SFException("Unable to write to temporary CSV file for bulk loading.", e);
		}
	}

	public void writeInt(int i) throws SFException {
		try {
			writeSeparator();
			csvWriter.append("" +i);
		} catch ( IOException e) {
			throw new SFException("Cannot write data " +i +" to temporary CSV for bulk loading." +e);
		}
	}
	public void writeDouble(double d) throws SFException {
		try {
			writeSeparator();
			// Double's string form is used, so 10000000.0 is written as 1.0E7.
			csvWriter.append("" +d);
		} catch ( IOException e) {
			throw new SFException("Cannot write data " +d +" to temporary CSV for bulk loading." +e);
		}
	}
	public void writeNumeric(String s) throws SFException {
		try {
			writeSeparator();
			// The text is reparsed and written in Double form, so "7" becomes 7.0; a non-numeric
			// string throws NumberFormatException unwrapped, after the separator is already
			// written.
			Double d = Double.valueOf(s);
			csvWriter.append("" +d);
		} catch ( IOException e) {
			throw new SFException("Cannot write data " +s +" to temporary CSV for bulk loading." +e);
		}
	}
	public void writeTimestamp(GregorianCalendar c) throws SFException {
		try {
			writeSeparator();
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			// Formatted in UTC, which the trailing Z names.
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			csvWriter.append(fmt.format(c.getTime()));
		} catch ( IOException e) {
			throw new SFException("Cannot write data " +c.toString() +" to temporary CSV for bulk loading." +e);
		}
	}
	public void writeDate(Date d) throws SFException {
		try {
			writeSeparator();
			// Quoted yyyy-MM-dd in the JVM's default time zone, whereas writeTimestamp formats in
			// UTC.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			csvWriter.append("\"").append(fmt.format(d)).append("\"");
		} catch ( IOException e) {
			throw new SFException("Cannot write data " +d +" to temporary CSV for bulk loading." +e);
		}
	}
	public void writeTime(GregorianCalendar c) throws SFException {
		try {
			writeSeparator();
			SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
			// Using c as the formatter's calendar renders the time in c's own time zone, unquoted.
			fmt.setCalendar(c);
			csvWriter.append(fmt.format(c.getTime()));
		} catch ( IOException e) {
			throw new SFException("Cannot write data " +c.toString() +" to temporary CSV for bulk loading." +e);
		}
	}
	public void writeString(String s) throws SFException {
		try {
			writeSeparator();
			// escape quotation marks first
			s = s.replace("\"", "\"\"");
			// With quotes doubled, a"b is written as "a""b", so embedded quotes and commas stay
			// inside one field.
			csvWriter.append("\"").append(s).append("\"");
		} catch ( IOException e) {
			throw new SFException("Cannot write data " +s +" to temporary CSV for bulk loading." +e);
		}
	}
	public void writeNull() throws SFException {
		try {
			// Every null field is written as the same quoted #N/A text, never as an empty field.
			writeSeparator();
			// Empty data
			csvWriter.append("\"#N/A\"");
		} catch ( IOException e) {
			throw new SFException("Cannot write data #N/A to temporary CSV for bulk loading." +e);
		}
	}

	/**
	 * Ends the current line and resets firstColEntry so the next field gets no leading comma.
	 */
	public void newRecord() throws SFException {
		try {
			csvWriter.append("\n");
			firstColEntry = true;
		} catch ( IOException e) {
			throw new SFException("Cannot write data to temporary CSV for bulk loading." +e);
		}
	}
	/**
	 * Writes a comma before every field except the first one after construction or newRecord.
	 */
	private void writeSeparator() throws SFException {
		try {
			if (firstColEntry) {
				firstColEntry = false;
			} else {
				csvWriter.append(",");
			}
		} catch ( IOException e) {
			throw new SFException("Cannot write data to temporary CSV for bulk loading.", e);
		}
	}
	/**
	 * Must run before insertRows: only writeBulkHeader flushes, so rows still in csvWriter's
	 * buffer would otherwise be missing from the file insertRows reads.
	 */
	public void closeTempFile() throws SFException {
		try {
			csvWriter.flush();
			csvWriter.close();
		} catch (IOException e) {
			throw new SFException("Unable to close temporary file for bulk loading.", e);
		}
	}
	/**
	 * Runs the load end to end and returns checkResults' summary; the finally block closes the job
	 * even when batching, polling or result reading throws.
	 */
	public String insertRows() throws SFException {
		JobInfo job = createInsertJob();
		try {
			List<BatchInfo> batchInfoList =
					createBatchesFromCSVFile(job, csvFile.getAbsolutePath());
			awaitJobCompletion(job, batchInfoList);
			return checkResults(job, batchInfoList);
		}
		finally {
			closeJob(job.getId());
		}
	}
}
