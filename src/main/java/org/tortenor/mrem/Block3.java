/*
 * Counts, for each activity, how often each activity state coincides with each observed context
 * state across the constructor's window. Input mixes (Act) lines and (Con) lines. The mapper
 * thresholds activity confidences into 0 or 1, and for every activity it turns the On/Off values
 * of related contexts into 0/1 events on that activity's time grid. The reducer splits one
 * activity's values into activity and context samples and walks the grid with a cursor on each
 * sorted list. It updates an ObsStateVector with context changes, adds one counter per observed
 * state per step, and writes the sorted samples, one per indented line.
 */
package org.tortenor.mrem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class Block3 extends ConfiguredBlock {
	public Block3(long startTime, long endTime) {
		Block3Reducer.startTime = startTime;
		Block3Reducer.endTime = endTime;
	}
	
	@Override
	protected void initConfig() {
		mapperClass = Block3Mapper.class;
		reducerClass = Block3Reducer.class;
		inputPaths = new ArrayList<String>();
		inputPaths.add("file:///home/labuser/source/MR-EM/tempAct");
		inputPaths.add("file:///home/labuser/source/MR-EM/tempCon");
	    outputPath = "file:///home/labuser/source/MR-EM/output3";
	    inputFormat = KeyValueTextInputFormat.class;
	    outputFormat = TextOutputFormat.class;

	    mapOutputKeyClass = Text.class;
	    mapOutputValueClass = Text.class;
	    outputKeyClass = Text.class;
	    outputValueClass = NullWritable.class;
	    numReduceTask = 1;
	}
	
	static class Block3Mapper implements Mapper<Text, Text, Text, Text>{
		

		@Override
		public void map(Text key, Text value, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {
			long time = Long.parseLong(key.toString());
			
			String[] parts = value.toString().split(" ");
			// The first space-separated token tags the line; lines with any other tag emit
			// nothing.
			if (parts[0].compareTo("(Con)")==0){
				parts = Arrays.copyOfRange(parts, 1, parts.length);
				// A context line is fanned out to every activity and floored by that activity's
				// own sample rate, so one context event may land on a different grid time for each
				// activity.
				for (String actName:ConfiguredBlock.getActList()){
					int sampleRate = ConfiguredBlock.getSampleRate(actName);
					long t = time/sampleRate*sampleRate;
					for (String part:parts){
						if (part.length()!=0){
							String[] entry = part.split(":");
							if (entry.length==2){//Con
								// Only contexts that isRelated accepts for this activity are kept,
								// and values other than On and Off are dropped; "door:On" at
								// 999960 becomes "999960:door:1".
								if(isRelated(actName,entry[0])){
									if (entry[1].compareTo("On")==0)
										output.collect(new Text(actName), new Text(t+":"+entry[0]+":1"));
									else if (entry[1].compareTo("Off")==0)
										output.collect(new Text(actName), new Text(t+":"+entry[0]+":0"));
								}
							}
						}
					}
				}
			}else if(parts[0].compareTo("(Act)")==0){
				parts = Arrays.copyOfRange(parts, 1, parts.length);
				for (String part:parts){
					if (part.length()!=0){
						String[] entry = part.split(":");
						if (entry.length==2){
							String actName = entry[0];
							double conf = Double.parseDouble(entry[1]);
							int sampleRate = ConfiguredBlock.getSampleRate(actName);
							long t = time/sampleRate*sampleRate;
							// Same 0.6 threshold as Block1 and Block2, giving two-part "t:state"
							// values.
							if (conf>=0.6){
								output.collect(new Text(actName), new Text(t+":1"));
							}else
								output.collect(new Text(actName), new Text(t+":0"));
						}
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
	
	static class Block3Reducer implements Reducer<Text, Text, Text, NullWritable>{
		private static long startTime ,endTime;

		@Override
		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, NullWritable> output, Reporter reporter)
				throws IOException {
			
			String actName = key.toString();
			StringBuilder sBuilder = new StringBuilder(actName);
			sBuilder.append("\n");
			int sampleRate = ConfiguredBlock.getSampleRate(actName);
			
			List<String> actList = new ArrayList<String>();
			List<String> conList = new ArrayList<String>();
			while (values.hasNext()){
				String str = values.next().toString();
				// The colon count tells the two kinds apart: "t:state" is an activity sample and
				// "t:context:state" is a context event; anything else is ignored.
				if (str.split(":").length==2){
					actList.add(str);
				}else if (str.split(":").length==3){
					conList.add(str);
				}
			}
			Collections.sort(actList);
			Collections.sort(conList);
			int act = 0;
			// The vector starts at startTime-1 with the contexts related to this activity, and
			// only the context events applied below change it.
			ObsStateVector obs = new ObsStateVector(ConfiguredBlock.getRelateContextList(actName), startTime-1);
			
			int actIndex = 0, conIndex = 0;
			long tmpTimeAct, tmpTimeCon;
			// Either list may be empty here, so a failed first read sets Long.MAX_VALUE and that
			// cursor never matches.
			try {
				tmpTimeAct = Long.parseLong(actList.get(actIndex).split(":")[0]);
			} catch (Exception e) {
				tmpTimeAct = Long.MAX_VALUE;
			}
			try {
				tmpTimeCon = Long.parseLong(conList.get(conIndex).split(":")[0]);
			} catch (Exception e) {
				tmpTimeCon = Long.MAX_VALUE;
			}
			
			// Unlike Block2, endTime is included: startTime 0, endTime 120 and rate 60 give steps
			// 0, 60 and 120.
			for (long t = startTime; t<=endTime; t+=sampleRate){
				
				//forward to the time step of t(just for activity)
				while (t>tmpTimeAct){
					try{
						actIndex++;
						tmpTimeAct = Long.parseLong(actList.get(actIndex).split(":")[0]);
					}catch (Exception e){
						tmpTimeAct = Long.MAX_VALUE;
					}
				}
				while (t>tmpTimeCon){
					try{
						conIndex++;
						tmpTimeCon = Long.parseLong(conList.get(conIndex).split(":")[0]);
					}catch (Exception e){
						tmpTimeCon = Long.MAX_VALUE;
					}
				}
				// Takes at most one activity sample per step; the state holds until the next
				// sample and starts at 0.
				if (t==tmpTimeAct){
					act = Integer.parseInt(actList.get(actIndex).split(":")[1]);
					try{
						actIndex++;
						tmpTimeAct = Long.parseLong(actList.get(actIndex).split(":")[0]);
					}catch (Exception e){
					}
				}
				// This is a loop, unlike the activity branch, because several contexts can change
				// in the same step and all of them must be applied before counting.
				while (t == tmpTimeCon){
					obs.setContextTo(conList.get(conIndex).split(":")[1], conList.get(conIndex).split(":")[2]);
					try{
						conIndex++;
						tmpTimeCon = Long.parseLong(conList.get(conIndex).split(":")[0]);
					}catch (Exception e){
						tmpTimeCon = Long.MAX_VALUE;
					}
				}
					
				// Each step adds one to a counter named by the activity state, a space and the
				// observed state's text, grouped by activity, so a step adds as many counts as the
				// vector holds observed states.
				for (ObsState obsState :obs.getObsStateVector()){
					reporter.incrCounter(actName, act + " " + obsState.toString(), 1l);
					
				}
				
			}
			
			
			// Context events come first, then activity samples, each on its own tab-indented line.
			for (String conState:conList){
				sBuilder.append("\t").append(conState).append("\n");
			}
			for (String actState:actList){
				sBuilder.append("\t").append(actState).append("\n");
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
