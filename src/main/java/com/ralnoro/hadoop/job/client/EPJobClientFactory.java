package com.ralnoro.hadoop.job.client;

import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;

/**
 * EPJobClientFactory
 * This factory class is for creating a new EPJobClient instance 
 */
public class EPJobClientFactory {

    /**
     * Constructor
     */
    private EPJobClientFactory() {
    }

    /**
     * Creates an EPJobClient from an existing Configuration object
     *
     * @param jc Configuration
     * @return The EPJobClient over the data set corresponding to the Configuration
     */ 
    public static EPJobClient createEPJobClient(Configuration jc) throws IOException {
        return new EPJobClient(new JobConf(jc));
    }

    /**
     * Creates an EPJobClient from an existing configuration folder.
     *
     * @param configFolder The fully qualified name of the configuration folder.
     * @return The EPJobClient over the data set corresponding to the Configuration
     */ 
    public static EPJobClient createEPJobClient(String configFolder) throws IOException {
        // The utility builds the configuration from the folder, and it is then wrapped in a
        // JobConf as in the other overload.
        Configuration conf = UtilityFunctions.createJobConfiguration(configFolder);
        return new EPJobClient(new JobConf(conf));
    }

    
}
