package com.ralnoro.access.hadoop.ep.custom;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputSplit;
import com.ralnoro.hadoop.ep.superreader.SplitDistributor;
import com.ralnoro.hadoop.ep.superreader.SuperReader;
import com.ralnoro.hadoop.ep.superreader.in.SuperCustomInputFormat;

import java.io.IOException;

import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * This class extends FileInputFormat to wrap the user defined InputFormat. The splits provided by the
 * user InputFormat are distributed through the SplitDistributor, unless they are HCatalog splits.
 *
 * @param <K> type of the key that is supported by an InputFormat
 * @param <V> type of the value that is supported by an InputFormat
 */

public class CustomFileInputFormat<K, V> extends FileInputFormat<K, V> {

	public CustomFileInputFormat() {
	}

	/**
	 * Splits come from the user InputFormat named in the job configuration. Only FileSplit results
	 * are passed on to SplitDistributor.
	 */
	public InputSplit[] getSplits(JobConf jobConf, int numSplits) throws IOException {
		@SuppressWarnings("unchecked")
		InputFormat<K, V> userInputFormat = (InputFormat<K, V>)CustomFileUtils.createUserInputFormat(jobConf);
		
		InputSplit[] splits = userInputFormat.getSplits(jobConf, numSplits);
		// This tests the runtime array type, so only an array created as HCatWrapperInputSplit[]
		// is returned unchanged. Any other array must be a FileSplit[], or the cast below throws
		// ClassCastException.
		if(splits instanceof HCatWrapperInputSplit[]){
			return splits;
		}
		return SplitDistributor.getDistibution(jobConf,(FileSplit[]) splits);
	}


	public RecordReader<K, V> getRecordReader(InputSplit split, JobConf job,
			Reporter reporter) throws IOException {
		if(SuperReader.isEnabled(job)){
		return new SuperReader<K, V>(job,(FileSplit) split,reporter,SuperCustomInputFormat.class.getName());
		}
		else{
		@SuppressWarnings("unchecked")
		InputFormat<K, V> userInputFormat = (InputFormat<K, V>)CustomFileUtils.createUserInputFormat(job);
		RecordReader<K, V> userReader = userInputFormat.getRecordReader(split,
				job, reporter);
		// The wrapper declares its type parameters as value then key, hence <V,K>.
		CustomFileRecordReader<V,K> customRecordReader = new CustomFileRecordReader<V,K>(job,reporter);
		// This must follow construction. It reads the record format from the job and throws for
		// unsupported value types.
		customRecordReader.setRecordReader(userReader);
		return customRecordReader;
		}
	}

}
