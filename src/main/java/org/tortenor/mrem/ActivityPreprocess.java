/*
 * Reads rows of the Activity table's confidence family from HBase and writes one text line per
 * second of time. The constructor's bounds go into ActivityMapper's static fields. initConfig and
 * setOtherConfig fill in the job settings, and setOtherConfig binds the table scan that feeds the
 * mapper. The mapper turns each row key's timestamp into Unix seconds and emits name:confidence
 * pairs that fall inside the bounds. The single reducer joins every pair for one second into one
 * line tagged (Act).
 */
package org.tortenor.mrem;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class ActivityPreprocess extends ConfiguredBlock {
	
	private String table = "Activity";
	private String column = "confidence:";
	
	/**
	 * Bounds are Unix seconds and inclusive at both ends; because they are static fields, they
	 * reach the mapper only in tasks that run in this JVM.
	 */
	public ActivityPreprocess(long startTime, long endTime){
		ActivityMapper.startTime = startTime;
		ActivityMapper.endTime = endTime;
	}
	
	@Override
	protected void initConfig() {
		mapperClass = ActivityMapper.class;
		reducerClass = ActivityReducer.class;
		// Left empty because the input is the HBase scan set up in setOtherConfig, not a file
		// path.
		inputPaths = new ArrayList<String>();
	    outputPath = "file:///home/labuser/source/MR-EM/tempAct";
	    inputFormat = TextInputFormat.class;
	    outputFormat = TextOutputFormat.class;

	    mapOutputKeyClass = LongWritable.class;
	    mapOutputValueClass = Text.class;
	    outputKeyClass = Text.class;
	    outputValueClass = NullWritable.class;
	    // One reducer keeps every line in one output file, ordered by ascending time key.
	    numReduceTask = 1;
	}
	
	@Override
	protected void setOtherConfig(JobConf conf) {
		TableMapReduceUtil.initTableMapJob(table, column, mapperClass, mapOutputKeyClass, mapOutputValueClass, conf);
	}
	
	static class ActivityMapper implements Mapper<ImmutableBytesWritable, RowResult, LongWritable, Text>{
		static long startTime ,endTime;
		@Override
		public void map(ImmutableBytesWritable key, RowResult row,
				OutputCollector<LongWritable, Text> output, Reporter reporter)
				throws IOException {
			String keyStr = new String(key.get());
			for (Map.Entry<byte[], Cell> entry:row.entrySet()){
				String column = new String(entry.getKey());
				String value = new String(entry.getValue().getValue());
				
				try {
					//config table time format
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					// The first 14 characters of the row key are read as yyyyMMddHHmmss in the
					// JVM's default time zone; a key that does not parse ends the whole process.
					Date d = format.parse(keyStr.substring(0, 14));
					long UnixTime = d.getTime()/1000;
					// Column names keep their family prefix, so substring(11) strips the 11
					// characters of "confidence:"; column "confidence:walk" with value 0.72
					// becomes "walk:0.72".
					if (UnixTime>= startTime && UnixTime <=endTime)
						output.collect(new LongWritable(UnixTime), new Text(column.substring(11)+":"+value));
				} catch (ParseException e) {
					e.printStackTrace();
					System.exit(-1);
				}
				
				
			}
			
		}

		@Override
		public void configure(JobConf job) {
			
		}
		@Override
		public void close() throws IOException {
			
		}
	}
	
	static class ActivityReducer implements Reducer<LongWritable, Text, Text, NullWritable>{

		@Override
		public void reduce(LongWritable key, Iterator<Text> values,
				OutputCollector<Text, NullWritable> output, Reporter reporter)
				throws IOException {
			long t = key.get();
			// Builds "<seconds>\t(Act) name:conf name:conf ", for example "1000007\t(Act)
			// walk:0.72 sit:0.1 ". With a NullWritable value, TextOutputFormat writes just this
			// key, and a later KeyValueTextInputFormat splits it at the tab into time and payload.
			StringBuilder sBuilder = new StringBuilder(Long.toString(t));
			sBuilder.append("\t");
			sBuilder.append("(Act)"+" ");
			while(values.hasNext()){
				sBuilder.append(values.next().toString()+" ");
				
			}
			output.collect(new Text(sBuilder.toString()), NullWritable.get());
			
		}

		@Override
		public void configure(JobConf job) {
			
		}

		@Override
		public void close() throws IOException {
		}
		
	}

	
}
