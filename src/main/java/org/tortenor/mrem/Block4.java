/*
 * Turns timestamped context records into per-activity timelines and counts the observed states at
 * each sample step. The mapper floors each record's time to every activity's sample rate and emits
 * its related On/Off contexts as 1 or 0. The single reducer sorts each activity's events, walks a
 * grid from startTime to endTime applying them to an ObsStateVector, and adds its states to job
 * counters. The constructor sets the reducer's static bounds and must run before the job.
 */
package org.tortenor.mrem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextOutputFormat;

public class Block4 extends ConfiguredBlock{
	
	@Override
	protected void initConfig() {
	    mapperClass			= Block4Mapper.class; 
	    reducerClass 		= Block4Reducer.class;
	    inputPaths			= new ArrayList<String>();
	    inputPaths.add("file:///home/labuser/source/MR-EM/tempCon");
	    outputPath 			= "file:///home/labuser/source/MR-EM/output4";
	    inputFormat			= KeyValueTextInputFormat.class;
	    outputFormat		= TextOutputFormat.class;
	    mapOutputKeyClass	= Text.class;
	    mapOutputValueClass = Text.class;
	    outputKeyClass 		= Text.class;
	    outputValueClass 	= NullWritable.class;
	    numReduceTask 		= 1;
	    }
	
	static class Block4Mapper implements Mapper<Text, Text, Text, Text> {

		// <key, value>  = <ts_1, "table_1:oo table_2:xx">
			@Override
			public void map(Text key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
				long time = Long.parseLong(key.toString());
				String[] context = value.toString().split(" ");
				
				for(String activity: getActList()){
					int rate = getSampleRate(activity);
					// align the timestamp to this activity's sample rate
					long sampled = (time / rate) * rate;
					
					for(String cont: context) {
						if(cont.length() == 0) continue;
						String[] pair = cont.split(":");
						// Tokens without exactly one colon, unrelated contexts and values other
						// than On or Off are dropped; On becomes 1 and Off 0.
						if(pair.length == 2 && isRelated(activity, pair[0])) {
							if(pair[1].compareTo("On") == 0)
								output.collect(new Text(activity),new Text(sampled+":"+pair[0]+":1"));
							else if(pair[1].compareTo("Off") == 0)
								output.collect(new Text(activity),new Text(sampled+":"+pair[0]+":0"));
						}
					}
				}

			}

			@Override
			public void configure(JobConf job) {}

			@Override
			public void close() throws IOException {}

	}

    static class Block4Reducer implements Reducer<Text, Text, Text, NullWritable> {
		private static long startTime;
		private static long endTime;

		// <key, value>  = <action, ts:context:value>
		@Override
		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, NullWritable> output, Reporter reporter)
				throws IOException {
			String action = key.toString();
			StringBuilder result = new StringBuilder(action);
			result.append("\n");
			int rate = getSampleRate(action);

			List<String> list = new ArrayList<String>();
			while(values.hasNext()) 
				list.add(values.next().toString());

			// Strings sort character by character, which puts timestamps in time order only when
			// they have the same number of digits.
			Collections.sort(list);

			int it = 0;
			ObsStateVector osv = new ObsStateVector(getRelateContextList(action), startTime - 1);
			// Hadoop calls reduce with at least one value, so index 0 exists.
			long interTime = Long.parseLong(list.get(it).split(":")[0]);
			for(long time = startTime; time <= endTime; time += rate) {
				// Events earlier than the current grid time are passed over without being applied;
				// when the list runs out, the index error sets interTime to Long.MAX_VALUE, which
				// stops both loops for all later steps.
				while(time > interTime) {
					try {
						it++;
						interTime = Long.parseLong(list.get(it).split(":")[0]);
					} catch(Exception e) {
						interTime = Long.MAX_VALUE;
					}
				}
				// Every event stamped exactly at this grid time updates the vector before the
				// states are counted.
				while(time == interTime) {
					osv.setContextTo(list.get(it).split(":")[1], list.get(it).split(":")[2]);
					try {
						it++;
						interTime = Long.parseLong(list.get(it).split(":")[0]);
					} catch(Exception e) {
						interTime = Long.MAX_VALUE;
					}
				}
				for(ObsState o: osv.getObsStateVector()) {
					// Counter group is the action and name is the state text, so each step adds
					// one to the tally of each current state.
					reporter.incrCounter(action, o.toString(), 1);
				}

			}

			for(String value: list) {
				result.append("\t").append(value).append("\n");
			}
			output.collect(new Text(result.toString()), NullWritable.get());
		}

		@Override
		public void configure(JobConf job) {}

		@Override
		public void close() throws IOException {}
    }
    
    public Block4(long start, long end) {
    	Block4Reducer.startTime = start;
    	Block4Reducer.endTime	= end;
    }
}
