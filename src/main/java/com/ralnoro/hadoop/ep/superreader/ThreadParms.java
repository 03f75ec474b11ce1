package com.ralnoro.hadoop.ep.superreader;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.hadoop.mapred.FileSplit;

/**
 * Pairs a host name with a thread count (default 1) and that host's split list. Instances are
 * ordered by host name, ignoring case.
 */
public class ThreadParms implements Comparable<ThreadParms>{
private int numberOfThreads = 1;
private String hostName;
private ArrayList<EPFileSplit> _EP_FILE_SPLITS = new ArrayList<EPFileSplit>();


public int compareTo(ThreadParms other){
	// Throws NullPointerException if this host name is null or if other is null.
	return hostName.compareToIgnoreCase(other.getHostName()); 
} 
	
	
	/**
	 * @return the numberOfThreads
	 */
	public int getNumberOfThreads() {
		return numberOfThreads;
	}


	/**
	 * @param numberOfThreads the numberOfThreads to set
	 */
	public void setNumberOfThreads(int numberOfThreads) {
		this.numberOfThreads = numberOfThreads;
	}


	/**
	 * Returns the live list, not a copy. Changes made through it skip this object's lock.
	 */
	public synchronized  ArrayList<EPFileSplit>  getEPFileSplits(){
		return  _EP_FILE_SPLITS;
	}

	public synchronized void setEpFileSplits(ArrayList<EPFileSplit>  _epFileSplits) {
		// The old list is emptied before it is replaced, so anyone still holding it from
		// getEPFileSplits sees it become empty; the same list given back is kept as it is.
		if (_EP_FILE_SPLITS != _epFileSplits)
			_EP_FILE_SPLITS.clear();
		_EP_FILE_SPLITS = null;
		_EP_FILE_SPLITS = _epFileSplits;
	}
	
	
public synchronized boolean add(EPFileSplit epSplit){
	return _EP_FILE_SPLITS.add(epSplit);
}

	
public synchronized boolean remove(EPFileSplit epFileSplit){
	return _EP_FILE_SPLITS.remove(epFileSplit);
}


public synchronized FileSplit getFileSplit(int index){
	return _EP_FILE_SPLITS.get(index).getFileSplit();
}

public synchronized FileSplit[] getFileSplits(){
	// Returns null, not an empty array, when there are no splits.
	FileSplit[] fileSplits = null;
	if (_EP_FILE_SPLITS.size() > 0){
		int indx = 0;
		fileSplits = new FileSplit[_EP_FILE_SPLITS.size()];
		Iterator<EPFileSplit> it = _EP_FILE_SPLITS.iterator();
		while (it.hasNext()){
			EPFileSplit epSplit = it.next();
			fileSplits[indx++] = epSplit.getFileSplit();
		}
	}
	return fileSplits;
}


public String getHostName() {
	return hostName;
}


public void setHostName(String hostName) {
	this.hostName = hostName;
}
	
}
