package com.ralnoro.access.hadoop.ca;

import com.ralnoro.access.hadoop.ca.delegates.BaseEPDelegate;
import com.ralnoro.access.hadoop.ca.delegates.CodeAcceleratorDelegate;
import com.ralnoro.access.hadoop.ca.delegates.EPHCatDelegate;
import com.ralnoro.access.hadoop.ca.delegates.EPHDMDDelegate;
import com.ralnoro.access.hadoop.ca.delegates.HDMDDelegate;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorKeyInfo;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.spd.SPDOutputFormat;

import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * The code accelerator's Mapper. It reads the input metadata and hands each record to a delegate:
 * EPHCatDelegate for an HCatalog input table, EPHDMDDelegate when a map program is set, otherwise
 * HDMDDelegate. When a reducer follows, the delegate keys each record by its partition and order
 * columns, and the EP writes its output metadata as the intermediate metadata the reducer reads.
 */
public class CodeAcceleratorMapper implements Mapper<WritableComparable<?>, Writable, WritableComparable<?>, Writable> {
	private static final Logger logger = Logger.getLogger(CodeAcceleratorMapper.class);

	private CodeAcceleratorDelegate<WritableComparable<?>> delegate;

	@Override
	public void configure(JobConf conf) {
		ResourceBundle resourceBundle = MapperUtil.getResourceBundle(conf);
		String inputHDMD = conf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
		MetadataInfo metadata = CodeAcceleratorHelper.getMetadataFromFile(conf, inputHDMD);
		boolean hasReducer = conf.getNumReduceTasks() > 0;
		WritableComparable<?> key = hasReducer ? new CodeAcceleratorKeyWritable() : NullWritable.get();
		String program = conf.get(InputParms.SAS_EP_DS2_FILE.getConfigParm(), "").trim();

		if (conf.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "").trim().length() > 0) {
			delegate = new EPHCatDelegate<WritableComparable<?>>(conf, resourceBundle, metadata, hasReducer, key);
		} else if (program.length() > 0) {
			delegate = new EPHDMDDelegate<WritableComparable<?>>(conf, resourceBundle, metadata, hasReducer, key);
		} else {
			delegate = new HDMDDelegate<WritableComparable<?>>(conf, metadata, resourceBundle, hasReducer, key);
		}
		logger.info("Code accelerator delegate: " + delegate.getClass().getSimpleName() + ", reducer: " + hasReducer);

		boolean isSPD = !hasReducer && SPDOutputFormat.isSPDOutputFormat(conf);
		if (delegate instanceof BaseEPDelegate) {
			String outputHDMD = hasReducer ? CodeAcceleratorHelper.getIntermediateHDMD(conf)
					: conf.get(InputParms.SAS_EP_OUTPUT_METADATA.getConfigParm());
			// As in the reducer: the users' output metadata is kept for SPDOutputFormat, and the EP
			// writes the SPD intermediate metadata instead.
			if (isSPD) {
				conf.set(InputParms.SPD_OUTPUT_METADATA.getConfigParm(), outputHDMD);
				outputHDMD = SPDOutputFormat.getIntermediateHDMD(conf);
			}
			((BaseEPDelegate<WritableComparable<?>>) delegate).initializeProxy(conf, inputHDMD, outputHDMD, program);
		}
		if (isSPD) {
			SPDOutputFormat.validateSPDColumnTypes(delegate.getOutputMetadataInfo(conf), resourceBundle);
		}
		if (hasReducer) {
			delegate.setKeyInfo(new CodeAcceleratorKeyInfo(conf, delegate.getOutputMetadataInfo(conf)));
		}
	}

	@Override
	public void map(WritableComparable<?> key, Writable value, OutputCollector<WritableComparable<?>, Writable> output, Reporter reporter)
			throws IOException {
		delegate.map(key, value, output, reporter);
	}

	public boolean isProxyStopped() {
		return delegate.isProxyStopped();
	}

	public MetadataInfo getOutputMetadataInfo(JobConf conf) {
		return delegate.getOutputMetadataInfo(conf);
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}
}
