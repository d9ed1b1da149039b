/*
 * Turns the (Act) lines into a binary state sequence per activity and counts how often each
 * activity moves between states from one sample step to the next. The mapper thresholds each
 * confidence into 0 or 1 and snaps its time down to that activity's sample rate. The reducer sorts
 * one activity's samples, walks a fixed time grid set by the constructor's bounds, and records the
 * transitions 00, 01, 10 and 11 as Hadoop counters grouped by activity name. The reducer also
 * writes the sorted samples as one text line per activity.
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

public class Block1 extends ConfiguredBlock {
	public Block1(long startTime, long endTime) {
		Block1Reducer.startTime = startTime;
		Block1Reducer.endTime = endTime;
	}
	
	@Override
	protected void initConfig() {
		mapperClass = Block1Mapper.class;
		reducerClass = Block1Reducer.class;
		inputPaths = new ArrayList<String>();
		inputPaths.add("file:///home/labuser/source/MR-EM/tempAct");
	    outputPath = "file:///home/labuser/source/MR-EM/output1";
	    inputFormat = KeyValueTextInputFormat.class;
	    outputFormat = TextOutputFormat.class;

	    mapOutputKeyClass = Text.class;
	    mapOutputValueClass = Text.class;
	    outputKeyClass = Text.class;
	    outputValueClass = NullWritable.class;
	    numReduceTask = 1;
	}
	
	static class Block1Mapper implements Mapper<Text, Text, Text, Text>{
		

		@Override
		public void map(Text key, Text value, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {
			long time = Long.parseLong(key.toString());
			
			// The leading "(Act)" tag has no colon, so it fails the two-part check below and is
			// skipped.
			String[] parts = value.toString().split(" ");
			for (String part:parts){
				if (part.length()!=0){
					String[] entry = part.split(":");
					
					if (entry.length==2){
						String actName = entry[0];
						double conf = Double.parseDouble(entry[1]);
						int sampleRate = ConfiguredBlock.getSampleRate(actName);
						// Integer division floors the time to the activity's grid: at rate 60,
						// time 1000007 gives 16666*60 = 999960.
						long t = time/sampleRate*sampleRate;
						// Confidence 0.6 or above counts as active, so walk:0.72 at that time
						// becomes "999960:1".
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
	
	static class Block1Reducer implements Reducer<Text, Text, Text, NullWritable>{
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
			// Sorting the strings puts samples in time order only while every timestamp has the
			// same number of digits; within one time, "t:0" sorts before "t:1".
			Collections.sort(actList);
			int actIndex = 0;
			int lastact = 0;
			int act;
			long tmpTime = Long.parseLong(actList.get(actIndex).split(":")[0]);
			// The state at startTime seeds lastact; with no sample there, lastact starts at 0, so
			// the first step counts as a transition from inactive.
			if (tmpTime == startTime){
				lastact = Integer.parseInt(actList.get(actIndex).split(":")[1]);
			}
			// Each step t pairs the state at t - sampleRate with the state at t, so the grid
			// starts one step in and includes endTime.
			for (long t = startTime+sampleRate; t<=endTime; t+=sampleRate){
				//forward to the time step of t
				while (t>tmpTime){
					try{
						actIndex++;
						tmpTime = Long.parseLong(actList.get(actIndex).split(":")[0]);
					}catch (Exception e){
						tmpTime = Long.MAX_VALUE;
					}
				}
				// Only the first sorted sample at a step is used, and any duplicate at the same
				// time is skipped by the next step's forward loop. Without a sample at t, the
				// previous state carries over.
				if (t==tmpTime){
					act = Integer.parseInt(actList.get(actIndex).split(":")[1]);
					try{
						actIndex++;
						tmpTime = Long.parseLong(actList.get(actIndex).split(":")[0]);
					}catch (Exception e){
						tmpTime = Long.MAX_VALUE;
					}
				}else
					act = lastact;
				
				//analysis last and present state
				if (lastact==0&&act==0)//00
					reporter.incrCounter(key.toString(), "00", 1l);
				else if(lastact==0&&act==1)//01
					reporter.incrCounter(key.toString(), "01", 1l);
				else if (lastact==1&&act==0)//10
					reporter.incrCounter(key.toString(), "10", 1l);
				else if (lastact==1&&act==1)//11
					reporter.incrCounter(key.toString(), "11", 1l);
				
				lastact = act;
			}
			
			
			for (String actState:actList){
				sBuilder.append(actState).append(" ");
			}
			// This newline plus the one TextOutputFormat adds leaves a blank line after each
			// activity.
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
