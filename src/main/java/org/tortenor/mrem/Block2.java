/*
 * Counts, for each activity, how many sample steps it spends inactive and how many active across
 * the window given to the constructor. The mapper matches Block1's: confidences from the (Act)
 * lines at or above 0.6 become 1 and the rest 0, with time floored to the activity's sample rate.
 * The reducer sorts one activity's samples and steps from startTime up to but not including
 * endTime. It holds the last seen state between samples, adds one to counter "0" or "1" under the
 * activity's name for each step, and then writes the sorted samples as one line.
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

public class Block2 extends ConfiguredBlock {
	public Block2(long startTime, long endTime) {
		Block2Reducer.startTime = startTime;
		Block2Reducer.endTime = endTime;
	}
	
	@Override
	protected void initConfig() {
		mapperClass = Block2Mapper.class;
		reducerClass = Block2Reducer.class;
		inputPaths = new ArrayList<String>();
		inputPaths.add("file:///home/labuser/source/MR-EM/tempAct");
	    outputPath = "file:///home/labuser/source/MR-EM/output2";
	    inputFormat = KeyValueTextInputFormat.class;
	    outputFormat = TextOutputFormat.class;

	    mapOutputKeyClass = Text.class;
	    mapOutputValueClass = Text.class;
	    outputKeyClass = Text.class;
	    outputValueClass = NullWritable.class;
	    numReduceTask = 1;
	}
	
	static class Block2Mapper implements Mapper<Text, Text, Text, Text>{
		

		@Override
		public void map(Text key, Text value, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {
			long time = Long.parseLong(key.toString());
			
			String[] parts = value.toString().split(" ");
			for (String part:parts){
				if (part.length()!=0){
					String[] entry = part.split(":");
					
					if (entry.length==2){
						String actName = entry[0];
						double conf = Double.parseDouble(entry[1]);
						int sampleRate = ConfiguredBlock.getSampleRate(actName);
						// For rate 60, time 1000007 floors to 999960.
						long t = time/sampleRate*sampleRate;
						if (conf>=0.6){
							output.collect(new Text(actName), new Text(t+":1"));
						}else
							output.collect(new Text(actName), new Text(t+":0"));
					}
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
	
	static class Block2Reducer implements Reducer<Text, Text, Text, NullWritable>{
		private static long startTime ,endTime;

		@Override
		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, NullWritable> output, Reporter reporter)
				throws IOException {
			StringBuilder sBuilder = new StringBuilder(key.toString());
			sBuilder.append(" : ");
			int sampleRate = ConfiguredBlock.getSampleRate(key.toString());
			
			List<String> actList = new ArrayList<String>();
			while (values.hasNext()){
				actList.add(values.next().toString());
			}
			// Sorting the "t:state" strings puts them in time order as long as all timestamps have
			// equal digit counts.
			Collections.sort(actList);
			int actIndex = 0;
			// Steps before the first matching sample count as state 0.
			int act=0;
			long tmpTime = Long.parseLong(actList.get(actIndex).split(":")[0]);
			
			// Covers [startTime, endTime): with startTime 0, endTime 180 and rate 60, the steps
			// are 0, 60 and 120.
			for (long t = startTime; t<endTime; t+=sampleRate){
				//forward to the time step of t
				while (t>tmpTime){
					try{
						actIndex++;
						tmpTime = Long.parseLong(actList.get(actIndex).split(":")[0]);
					}catch (Exception e){
						tmpTime = Long.MAX_VALUE;
					}
				}
				// If the list runs out here, tmpTime keeps its old value, which is below the next
				// t, so the forward loop above then hits the end and sets Long.MAX_VALUE.
				if (t==tmpTime){
					act = Integer.parseInt(actList.get(actIndex).split(":")[1]);
					try{
						actIndex++;
						tmpTime = Long.parseLong(actList.get(actIndex).split(":")[0]);
					}catch (Exception e){}
				}
				
				
				// A step with no new sample still counts, using the state held in act.
				if (act==0)
					reporter.incrCounter(key.toString(), "0", 1l);
				else if (act==1)
					reporter.incrCounter(key.toString(), "1", 1l);
				
			}
			
			
			for (String actState:actList){
				sBuilder.append(actState).append(" ");
			}
			sBuilder.append("\n");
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
