package com.ralnoro.hadoop.ep.superreader;

/**
 * Holds the state of one thread entry: its id and name, the split it works on, position, progress,
 * status, any exception, and record and byte counters. There is no synchronization here.
 */
public class ThreadInfo {
/**
 * Status codes for setStatus. A new instance has status 0, which matches none of them until a
 * status is set. Any short is accepted.
 */
public static final short RUNNING = 1;
public static final short SUCCEEDED = 2;
public static final short FAILED = 3;
public static final short PREP = 4;
public static final short KILLED =5;
public static final short STOPPED=6;
private int id;
private String name;
private long splitCount;

	private long position;
	private float  progress;
	private short status;
	private Exception exception;
	private EPFileSplit epFileSplit;
	/**
	 * The counters are public as well as having getters and setters, so callers can update them
	 * directly without going through the setters.
	 */
	public long outputRecords;
	public long outputBytesCount;
	public long inputRecords;
	public long inputBytesCount;
	public long blocksCount;
	
	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the exception
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * @param throwable the exception to set
	 */
	public void setException(Exception throwable) {
		this.exception = throwable;
	}

	/**
	 * @return the position
	 */
	public long getPosition() {
		return position;
	}

	/**
	 * @param position the position to set
	 */
	public void setPosition(long position) {
		this.position = position;
	}

	/**
	 * @return the progress
	 */
	public float getProgress() {
		return progress;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	/**
	 * @return the status
	 */
	public short getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(short status) {
		this.status = status;
	}

	/**
	 * @return the epFileSplit
	 */
	public EPFileSplit getEpFileSplit() {
		return epFileSplit;
	}

	/**
	 * @param epFileSplit the epFileSplit to set
	 */
	public void setEpFileSplit(EPFileSplit epFileSplit) {
		this.epFileSplit = epFileSplit;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the splitCount
	 */
	public long getSplitCount() {
		return splitCount;
	}

	/**
	 * Increments the split count for this thread.
	 */
	public void incrementSplitCount() {
		// splitCount++ is not atomic. Calls from more than one thread on the same instance must be
		// serialized by the caller.
		splitCount++;
	}

	/**
	 * @return the outputRecords
	 */
	public long getOutputRecords() {
		return outputRecords;
	}

	/**
	 * @param outputRecords the outputRecords to set
	 */
	public void setOutputRecords(long outputRecords) {
		this.outputRecords = outputRecords;
	}

	/**
	 * @return the inputRecords
	 */
	public long getInputRecords() {
		return inputRecords;
	}

	/**
	 * @param inputRecords the inputRecords to set
	 */
	public void setInputRecords(long inputRecords) {
		this.inputRecords = inputRecords;
	}

	/**
	 * @return the failed
	 */
	public static short getFailed() {
		// Static, so it returns the FAILED code and never reflects any instance's status.
		return FAILED;
	}

	/**
	 * @param splitCount the splitCount to set
	 */
	public void setSplitCount(long splitCount) {
		this.splitCount = splitCount;
	}

	/**
	 * @return the outputBytesCount
	 */
	public long getOutputBytesCount() {
		return outputBytesCount;
	}

	/**
	 * @param outputBytesCount the outputBytesCount to set
	 */
	public void setOutputBytesCount(long outputBytesCount) {
		this.outputBytesCount = outputBytesCount;
	}

	/**
	 * @return the inputBytesCount
	 */
	public long getInputBytesCount() {
		return inputBytesCount;
	}

	/**
	 * @param inputBytesCount the inputBytesCount to set
	 */
	public void setInputBytesCount(long inputBytesCount) {
		this.inputBytesCount = inputBytesCount;
	}

	/**
	 * @return the blocksCount
	 */
	public long getBlocksCount() {
		return blocksCount;
	}

	/**
	 * @param blocksCount the blocksCount to set
	 */
	public void setBlocksCount(long blocksCount) {
		this.blocksCount = blocksCount;
	}
	
}
