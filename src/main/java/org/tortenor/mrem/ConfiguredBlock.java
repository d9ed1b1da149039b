/*
 * Describes one Hadoop job. Subclasses fill the protected fields in initConfig, which the
 * constructor calls, and getConfig copies those fields into a new JobConf before passing it to
 * setOtherConfig for extra settings. Static helpers share one parser over the classpath resources
 * context.conf and act_context.conf. setSampleRate must run before the activity lookups, because
 * they read the static sampleRateMap.
 */
package org.tortenor.mrem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;

public class ConfiguredBlock extends Configured{
	protected Class mapperClass; 
	protected Class reducerClass;
	protected List<String> inputPaths		= null;
	protected String outputPath				= null;
	protected Class<? extends InputFormat> inputFormat;
	protected Class<? extends OutputFormat> outputFormat;
	protected Class mapOutputKeyClass;
	protected Class mapOutputValueClass;
	protected Class outputKeyClass;
	protected Class outputValueClass;
	protected int numReduceTask;
	
	
	/**
	 * Built once when the class loads, so both resources are read at that point and later changes
	 * to the files are not seen.
	 */
	protected static ConfigFileParser parser = new ConfigFileParser(
			ConfiguredBlock.class.getResourceAsStream("/context.conf"),
			ConfiguredBlock.class.getResourceAsStream("/act_context.conf"));
	protected static Map<String, ActivityProperty> sampleRateMap;
	
	
	/**
	 * Because initConfig runs inside this constructor, a subclass override executes before that
	 * subclass's own field initializers have run.
	 */
	protected ConfiguredBlock(){
		initConfig();
	}
	
	// for child block to implement
    protected void initConfig() {}
    
    protected void setOtherConfig(JobConf result){
    	
    }
    
    protected JobConf getConfig() {
	    JobConf result = new JobConf(this.getClass());
	    
	    
	    result.setMapperClass(mapperClass);
	    result.setReducerClass(reducerClass);
	    
	    // A null inputPaths adds no inputs, but outputPath is passed to Path with no such check.
	    if(inputPaths != null)
		    for(String s: inputPaths) 
		    	FileInputFormat.addInputPath(result,new Path(s));
	    
	    FileOutputFormat.setOutputPath(result, new Path(outputPath));
	    
	    result.setInputFormat(inputFormat);
	    result.setOutputFormat(outputFormat);
	    result.setMapOutputKeyClass(mapOutputKeyClass);
	    result.setMapOutputValueClass(mapOutputValueClass);
	    result.setOutputKeyClass(outputKeyClass);
	    result.setOutputValueClass(outputValueClass);
	    result.setNumReduceTasks(numReduceTask);
	    
	    // Called last, so a subclass can override any setting made above.
	    setOtherConfig(result);
	    
	    return result;
	}

    protected static void setSampleRate() throws Exception {
		sampleRateMap = parser.parseActConConfig();
	}
	
	/**
	 * The order follows HashMap iteration and is not fixed.
	 */
	protected static List<String> getActList() {
		List<String> result = new ArrayList<String>();
		for(String s: sampleRateMap.keySet())
			result.add(s);
		return result;
	}
	
	protected static List<String> getConList() {
		return parser.parseContextConfig();
	}
	
	/**
	 * An unknown activity makes get return null, so the NullPointerException reaches the caller.
	 */
	protected static int getSampleRate(String act) throws NullPointerException {
		return sampleRateMap.get(act).getSampleRate();
	}
	
	/**
	 * Unlike getSampleRate, an unknown activity here prints the stack trace and returns null.
	 */
	protected static List<String> getRelateContextList(String act) {
		try {
			return sampleRateMap.get(act).getRelateContext();
		} catch(NullPointerException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * An unknown activity, or a map not yet loaded by setSampleRate, yields false instead of an
	 * exception.
	 */
	protected static boolean isRelated(String activity, String context) {
		try {
			return sampleRateMap.get(activity).relateToContext(context);
		} catch(NullPointerException e) {
			return false;
		}
	}
}
