package com.ralnoro.access.hadoop.ca.hcat;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapred.FileOutputCommitter;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobContext;
import org.apache.hadoop.mapreduce.MRJobConfig;

/*
 * On job commit, moves the files of the committed tasks from the pending directory
 * into the final output directory, then cleans up and writes the success marker.
 */
public class HCatTaskCommitter extends FileOutputCommitter {
    
    public static final String PENDING_DIR_NAME = "_temporary";
    
    private static final String SUCCESSFUL_JOB_OUTPUT_DIR_MARKER = 
            "mapreduce.fileoutputcommitter.marksuccessfuljobs";
    
    @Override
    public void commitJob(JobContext context) throws IOException {
        
        JobConf conf = context.getJobConf();
        
        FileSystem fs = FileSystem.get(conf);
        
        Path out = 
                FileOutputFormat.getOutputPath(conf);
        
        // The committed tasks of this job attempt sit in <output>/_temporary/<application attempt>.
        Path pending = new Path(new Path(out, PENDING_DIR_NAME), String.valueOf(conf.getInt(MRJobConfig.APPLICATION_ATTEMPT_ID, 0)));
        
        // Lists each entry in the pending directory except the nested "_temporary" of the task
        // attempts; each listed entry (a committed task) is merged into the output directory.
        FileStatus[] commitedTaskPaths = fs.listStatus(pending,
                new CommittedTaskFilter());
        
        for (FileStatus stat: commitedTaskPaths) {
            mergePaths(fs, stat, out);
        }
        
        // Runs after the merge, once every committed file has been moved out of the pending
        // directory.
        cleanupJob(context);
        
        // True if the job requires output.dir marked on successful job.
        // Note that by default it is set to true.
        if (context.getConfiguration().getBoolean(SUCCESSFUL_JOB_OUTPUT_DIR_MARKER, true)) {
            // Written last, so the marker appears only after merge and cleanup have finished
            // without throwing.
            Path markerPath = new Path(out, "_SUCCESS");
            fs.create(markerPath).close();           
        }
    }
    
    private static class CommittedTaskFilter implements PathFilter {
        @Override
        public boolean accept(Path path) {
            return !PENDING_DIR_NAME.equals(path.getName());
        }
    }
    
    private static void mergePaths(FileSystem fs, final FileStatus from, Path to) throws IOException {

        // Keeps the tree below the committed task: its a/b/part-0 becomes out/a/b/part-0, so
        // files of the same name in different partition folders stay apart.
        if (fs.isDirectory(from.getPath())) {
            fs.mkdirs(to);
            FileStatus[] sourceChildrenStatus = fs.listStatus(from.getPath());
            for (FileStatus stat : sourceChildrenStatus) {
                mergePaths(fs, stat, stat.isDirectory() ? new Path(to, stat.getPath().getName()) : to);
            } 
            //Can delete on the way out b/c it is empty now...
            fs.delete(from.getPath(), true);
        } else if(fs.isFile(from.getPath())) {
            Path p = from.getPath();
            String fileName = p.getName();

            //final output path
            Path finalOutputPath = new Path(to, fileName);

            if (!fs.rename(p, finalOutputPath)) {
                throw new IOException("Could not move " + p + " to " + finalOutputPath);
            }
        }
    }   
}
