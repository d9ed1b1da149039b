/*
 * Pairs each activity's thresholded activation with the probability of its observed context states
 * under an AR_Model, at each sample step. The mapper reads records tagged (Con) or (Act): context
 * pairs become time:context:bit for each related activity, and activation scores become time:bit,
 * with all times floored to the activity's sample rate. The single reducer separates the two kinds
 * by field count, sorts each, and merges both against a grid from startTime to endTime, writing
 * one line per step. The constructor must set the static bounds and model before the job runs.
 */
package org.tortenor.mrem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextOutputFormat;

import rest.api.fy99.AR_Model;
import rest.api.fy99.ParameterType;

public class Block5 extends ConfiguredBlock{
    
    @Override
    protected void initConfig() {
        mapperClass		= Block5Mapper.class; 
        reducerClass 	= Block5Reducer.class;
        inputPaths		= new ArrayList<String>();
        inputPaths.add("file:///home/labuser/source/MR-EM/tempAct");
        inputPaths.add("file:///home/labuser/source/MR-EM/tempCon");
        outputPath 		= "file:///home/labuser/source/MR-EM/output5";
        inputFormat		= KeyValueTextInputFormat.class;
        outputFormat	= TextOutputFormat.class;
        mapOutputKeyClass	= Text.class;
        mapOutputValueClass = Text.class;
        outputKeyClass 		= Text.class;
        outputValueClass 	= Text.class;
        numReduceTask 		= 1;
    }
	
    static class Block5Mapper implements Mapper<Text, Text, Text, Text> {
    	
    	//output key: activity
    	//output value: ts:contex_id:value
			@Override
			public void map(Text key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
				long time = Long.parseLong(key.toString());
				// The first token is the (Con) or (Act) tag; records with any other tag emit
				// nothing.
				String[] inputValue = value.toString().split(" ");
				//Context table
				if(inputValue[0].compareTo("(Con)") == 0) {
					String[] context = Arrays.copyOfRange(inputValue, 1, inputValue.length);
					for(String activity: getActList()){
						int rate = getSampleRate(activity);
						// align the timestamp to this activity's sample rate
						long sampled = (time / rate) * rate;
						
						for(String cont: context) {
							if(cont.length() == 0) continue;
							String[] pair = cont.split(":");
							if(pair.length == 2 && isRelated(activity, pair[0])) {
								if(pair[1].compareTo("On") == 0)
									output.collect(new Text(activity),new Text(sampled+":"+pair[0]+":1"));
								else if(pair[1].compareTo("Off") == 0)
									output.collect(new Text(activity),new Text(sampled+":"+pair[0]+":0"));
							}
						}
					}
				} else if(inputValue[0].compareTo("(Act)") == 0) {
					String[] activations = Arrays.copyOfRange(inputValue, 1, inputValue.length);
					for(String act: activations) {
						if(act.length() == 0) continue;
						String[] pair = act.split(":");
						if(pair.length == 2) {
							// A score of 0.6 or more counts as active: 0.75 emits 1, 0.59 emits 0.
							double v = Double.parseDouble(pair[1]);
							int rate = getSampleRate(pair[0]);
							// align the timestamp to this activity's sample rate
							long sampled = (time / rate) * rate;
							if(v >= 0.6) {
								output.collect(new Text(pair[0]), new Text(sampled+":1"));
							} else {
								output.collect(new Text(pair[0]), new Text(sampled+":0"));
							}
						}
					}
				}
			}

			@Override
			public void configure(JobConf job) {}

			@Override
			public void close() throws IOException {}

	}

    static class Block5Reducer implements Reducer<Text, Text, Text, Text> {

		private static long startTime;
		private static long endTime;
		/**
		 * Static, so the model given to the constructor is shared by every reduce call in the same
		 * JVM.
		 */
		private static AR_Model model;

		// <key, value>  = <activity, ts:value or ts:context:value>
		@Override
		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			String activity = key.toString();
			int rate = getSampleRate(activity);
			
			List<String> activationList 	= new ArrayList<String>();
			List<String> contextList		= new ArrayList<String>();
			while(values.hasNext()){
				String event = values.next().toString();
				// Activation values have two colon-separated fields and context values three;
				// anything else is dropped.
				if(event.split(":").length == 2)
					activationList.add(event);
				else if(event.split(":").length == 3)
					contextList.add(event);
			}

			Collections.sort(activationList);
			Collections.sort(contextList);

			int act = 0;
			ObsStateVector osv = new ObsStateVector(getRelateContextList(activity), startTime - 1);
			int actIndex = 0;
			int conIndex = 0;
			
			long actTime;
			try{
				// Either list can be empty for an activity, so a missing first element sets its
				// time to Long.MAX_VALUE and that stream is never applied.
				actTime = Long.parseLong(activationList.get(actIndex).split(":")[0]);
			} catch(Exception e) {
				actTime = Long.MAX_VALUE;
			}
			
			long conTime;
			try{
				conTime = Long.parseLong(contextList.get(conIndex).split(":")[0]);
			} catch(Exception e) {
				conTime = Long.MAX_VALUE;
			}
			
			for(long time = startTime; time <= endTime; time += rate) {
				while(time > actTime) {
					try {
						actIndex++;
						actTime = Long.parseLong(activationList.get(actIndex).split(":")[0]);
					} catch(Exception e) {
						actTime = Long.MAX_VALUE;
					}
				}			
				while(time > conTime) {
					try {
						conIndex++;
						conTime = Long.parseLong(contextList.get(conIndex).split(":")[0]);
					} catch(Exception e) {
						conTime = Long.MAX_VALUE;
					}
				}
				
				//if contained new act event, update to new value 
				if(time == actTime) {
					// act starts at 0 and keeps its value until the next activation, so steps
					// between events reuse the last bit seen.
					act = Integer.parseInt(activationList.get(actIndex).split(":")[1]);
					// At the end of the list the catch leaves actTime equal to this step, so the
					// next step's skip loop indexes past the end and then sets Long.MAX_VALUE.
					try {
						actIndex++;
						actTime = Long.parseLong(activationList.get(actIndex).split(":")[0]);
					} catch(Exception e) {
					}
				}
				
				// Unlike the single activation read above, every context event at this time is
				// applied before the probability is computed.
				while(time == conTime) {
					osv.setContextTo(contextList.get(conIndex).split(":")[1], contextList.get(conIndex).split(":")[2]);
					try {
						conIndex++;
						conTime = Long.parseLong(contextList.get(conIndex).split(":")[0]);
					} catch(Exception e) {
						conTime = Long.MAX_VALUE;
					}
				}

				// p is a product of per-context probabilities; with no usable factor it stays 1
				// and count stays 0.
				double p = 1;
				List<String> cList = getRelateContextList(activity);
				List<ObsState> obsList = osv.getObsStateVector();
				
				int count = 0;
				for(int i = 0; i < cList.size(); i++) {
					// States are read by the same index as cList, so the vector must hold one
					// state per related context in that order; On selects P_11 and any other state
					// P_01.
					ParameterType param = (obsList.get(i).getState() == State.On ? ParameterType.P_11 : ParameterType.P_01);
					double cp = model.getObsProb(activity, cList.get(i), param);
					// skip contexts without a known probability
					if(!Double.isNaN(cp)) {
						// With factors 0.8 and 0.5, p becomes 0.4 and count 2.
						p = p * cp;
						count++;
					}
				}
				// E.g. key 1000 with value activity:1 Prob = 0.4 (2).
				output.collect(new Text(Long.toString(time)),new Text(activity+":"+act+" Prob = "+p+" ("+count+")"));
			}

		}

		@Override
		public void configure(JobConf job) {}

		@Override
		public void close() throws IOException {}
    }
    
    public Block5(long s, long e, AR_Model m) {
    	Block5Reducer.startTime = s;
    	Block5Reducer.endTime	= e;
    	Block5Reducer.model = m;
    }
}
