/*
 * Reads the HBase table Context, column family value:, and rewrites it as one text line per
 * second: the seconds, a tab, (Con), then qualifier:value tokens. The mapper turns each row key's
 * leading yyyyMMddHHmmss stamp into epoch seconds, keeps cells inside the static startTime to
 * endTime window and keys them by that second; the single reducer joins each second's cells. The
 * constructor sets the window and must run before the job.
 */
package org.tortenor.mrem;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.hbase.io.Cell;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.RowResult;
import org.apache.hadoop.hbase.mapred.TableMapReduceUtil;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;

public class ContextPreprocess extends ConfiguredBlock {
    
    private String table = "Context";
    private String column = "value:";

    @Override
    protected void initConfig() {
        mapperClass			= ContextMapper.class; 
        reducerClass 		= ContextReducer.class;
        // No file inputs are listed, since setOtherConfig makes the table the job's input.
        inputPaths			= new ArrayList<String>();
        outputPath 			= "file:///home/labuser/source/MR-EM/tempCon";
        inputFormat			= TextInputFormat.class;
        outputFormat		= TextOutputFormat.class;
        mapOutputKeyClass	= LongWritable.class;
        mapOutputValueClass = Text.class;
        outputKeyClass 		= Text.class;
        outputValueClass 	= NullWritable.class;
        numReduceTask 		= 1;
        
    }

    @Override
    protected void setOtherConfig(JobConf result){
    	// initTableMapJob sets the table input format, the scanned column, the mapper and its
    	// output classes on the job.
    	TableMapReduceUtil.initTableMapJob(table, column, mapperClass, mapOutputKeyClass, mapOutputValueClass, result);
    }
    
    static class ContextMapper implements Mapper<ImmutableBytesWritable, RowResult, LongWritable, Text> {
    	
        static long startTime;
        static long endTime;

        @Override
        public void map(ImmutableBytesWritable row, RowResult cols, OutputCollector<LongWritable, Text> output, Reporter reporter) throws IOException {
        	String rKey= new String(row.get());
        	for(Map.Entry<byte[], Cell> cell: cols.entrySet()) {
        		String column = new String(cell.getKey());
        		String value = new String(cell.getValue().getValue());
        		try {
			        // Only the first 14 characters are parsed, in the default time zone; a shorter
			        // key throws StringIndexOutOfBoundsException, which the ParseException handler
			        // does not catch.
			        long millisecond = new SimpleDateFormat("yyyyMMddHHmmss").parse(rKey.substring(0, 14)).getTime();
			        long second = millisecond / 1000;
			        // Both bounds are inclusive.
			        if(second < startTime || second > endTime) continue;
			        // substring(6) drops the six-character value: prefix, leaving qualifier:value.
			        output.collect(new LongWritable(second), new Text(column.substring(6)+":"+value));
				} catch (ParseException e) {
					e.printStackTrace();
					// An unparseable stamp ends the whole JVM with status -1 instead of failing
					// one record.
					System.exit(-1);
				}
        	}

        }

        @Override
        public void configure(JobConf job) {}

        @Override
        public void close() throws IOException {}
    }

    static class ContextReducer implements Reducer<LongWritable, Text, Text, NullWritable> {
        @Override
        public void reduce(LongWritable key, Iterator<Text> values, OutputCollector<Text, NullWritable> output, Reporter reporter)
                throws IOException {
            long time = key.get();
            StringBuilder result = new StringBuilder(Long.toString(time));
            result.append("\t");
            // The (Con) tag lets the Block5 mapper tell these lines from activation lines; values
            // follow in the order Hadoop delivers them, each trailed by a space.
            result.append("(Con)").append(" ");
            while(values.hasNext()) {
                result.append(values.next().toString()).append(" ");
            }
            // With a NullWritable value TextOutputFormat writes only the key, so the embedded tab
            // is the one KeyValueTextInputFormat later splits on.
            output.collect(new Text(result.toString()), NullWritable.get());
        }

        @Override
        public void configure(JobConf job) {}

        @Override
        public void close() throws IOException {}
    }
    
    public ContextPreprocess(long start, long end){ 
    	ContextMapper.startTime = start;
    	ContextMapper.endTime	= end;
    }
}
