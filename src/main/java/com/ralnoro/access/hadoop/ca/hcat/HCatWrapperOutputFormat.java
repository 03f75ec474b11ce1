/*
 * Adapts the new-API HCatOutputFormat to the old mapred OutputFormat interface, so records are
 * written to an HCatalog table named in the job configuration. configure checks the database and
 * table names and, unless a config flag says setup already ran, sets the output committer, passes
 * the table to HCatalog through a HiveConf, copies changed properties back into the JobConf and
 * stores the write schema. checkOutputSpecs and getRecordWriter build new-API contexts from the
 * JobConf and delegate to the inner format, rethrowing InterruptedException as
 * CodeAcceleratorException.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;

import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.Progressable;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;
import org.apache.log4j.Logger;

public class HCatWrapperOutputFormat implements 
    OutputFormat<WritableComparable<?>, HCatRecord>, JobConfigurable {
    
    private HCatOutputFormat innerFormat = new HCatOutputFormat();
    
    private static final Logger logger = Logger.getLogger(HCatWrapperOutputFormat.class);
    
    @Override
    public void configure(JobConf conf) {

        //Get db and table from config (required)
        String dbName = conf.get(
                CodeAcceleratorParms.HCAT_DBNAME_OUT.getConfigParm(), 
                "");
              
        String tableName = conf.get(
                CodeAcceleratorParms.HCAT_TABLE_OUT.getConfigParm(),
                "");

        // Both names default to "", so a missing, empty or whitespace-only name fails here before
        // any HCatalog call.
        if (dbName.trim().length() == 0 || tableName.trim().length() == 0) {
            throw new CodeAcceleratorException(
                    MapperUtil.getResourceBundle(conf).getString("ca.hcat.dbtable.required"));
        }

        logger.info("Using HCatalog to write data to " + dbName + "." + tableName);

        // Setup runs at most once per configuration: the flag is set to true below only after
        // setOutput and setSchema succeed, so a later configure call on the same conf skips
        // straight past.
        boolean outputConfigured = conf.getBoolean(
                CodeAcceleratorParms.HCAT_OUTPUT_CONFIGURED.getConfigParm(), 
                false);
        
        if (!outputConfigured) {
            logger.info("Configuring HCatalog.");
            
            conf.setOutputCommitter(HCatWrapperOutputCommitter.class);
            
            try {
                OutputJobInfo jobInfo = OutputJobInfo.create(dbName, tableName, null);
                HiveConf hiveConf = HCatWrapperUtil.buildHiveConf(conf);
                // HCatOutputFormat.setOutput writes into the HiveConf, not the JobConf, so
                // properties are snapshotted before and after it and both snapshots go to
                // copyChangedProperties along with conf.
                Properties oldProperties = hiveConf.getAllProperties();
                HCatOutputFormat.setOutput(hiveConf, conf.getCredentials(),
                        jobInfo);
                HCatWrapperUtil.copyChangedProperties(conf, oldProperties,
                        hiveConf.getAllProperties());

                // Runs after the properties are copied back, because getSchema reads the table
                // schema and job info from conf.
                HCatSchema schema = getSchema(conf);
                HCatOutputFormat.setSchema(conf, schema);
                
                conf.setBoolean(CodeAcceleratorParms.HCAT_OUTPUT_CONFIGURED.getConfigParm(), true);
                //Record the job output dir as the HCatalog output dir
                if (conf.get("mapreduce.output.fileoutputformat.outputdir") != null) {
                    conf.set(CodeAcceleratorParms.HCAT_OUTPUT_DIR.getConfigParm(), 
                            conf.get("mapreduce.output.fileoutputformat.outputdir"));
                } else if (conf.get("mapreduce.output.dir") != null) {
                    conf.set(CodeAcceleratorParms.HCAT_OUTPUT_DIR.getConfigParm(), 
                            conf.get("mapreduce.output.dir"));
                }
                                
            } catch (IOException e) {
                throw new CodeAcceleratorException(e);
            } 
        }
    }
    
    /**
     * Appends the partition columns after the table's data columns, e.g. data columns (id, name)
     * with partition column dt give the schema id, name, dt.
     */
    public static synchronized HCatSchema getSchema(JobConf conf)
            throws IOException {
        HCatSchema schema = HCatOutputFormat.getTableSchema(conf);

        HCatSchema partSchema = HCatOutputFormat.getJobInfo(conf).getTableInfo()
                .getPartitionColumns();

        for (HCatFieldSchema field : partSchema.getFields()) {
            schema.append(field);
        }

        return schema;
    }
    
    @Override
    public void checkOutputSpecs(FileSystem fs, JobConf conf) throws IOException {
        // Builds a new-API JobContext from the JobConf so the inner format can check the output;
        // the FileSystem argument is not used.
        JobContext jobContext = ContextFactory.newJobContext(conf, null, null);
        
        try {
            innerFormat.checkOutputSpecs(jobContext);
        } catch (InterruptedException e) {
            throw new CodeAcceleratorException(e);
        }
    }

    @Override
    public RecordWriter<WritableComparable<?>, HCatRecord> getRecordWriter(
            FileSystem fs, JobConf conf, String name, Progressable progress)
            throws IOException {
        // Only conf is used to build the task context; fs, name and progress are ignored, and the
        // inner writer is wrapped together with conf.
        TaskAttemptContext taskContext = ContextFactory.newTaskAttemptContext(conf);

        try {
            return new RecordWriterWrapper(innerFormat.getRecordWriter(taskContext), conf);
        } catch (InterruptedException e) {
            throw new CodeAcceleratorException(e);
        }
    }
}
