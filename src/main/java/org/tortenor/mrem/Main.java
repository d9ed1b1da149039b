/*
 * Turns activity and context counts into a binary activity-recognition model, given a start time,
 * a stop time and an output path. Two preprocessing MapReduce jobs run first, then four counting
 * jobs whose counters give per-activity transition probabilities and priors, and per-context
 * observation probabilities and priors. Each value is written to a text report and also stored as
 * a record in the AR_Model table through RESTDriver. After that, an AR_Model is built from the
 * stored values and passed to a final job, Block5.
 */
package org.tortenor.mrem;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

import rest.api.RESTDriver;
import rest.api.Record;
import rest.api.fy99.AR_Model;

public class Main extends Configured implements Tool {

	@Override
	public int run(String [] args) throws Exception {
		// The first two arguments must be 14-digit timestamps running from year to second. Parsing
		// uses the JVM default time zone, and dividing the milliseconds by 1000 gives the epoch
		// seconds that every block receives.
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		long start = df.parse(args[0]).getTime()/1000;
		long stop = df.parse(args[1]).getTime()/1000;
		
		ConfiguredBlock.setSampleRate();
		
		ConfiguredBlock activityPrep = new ActivityPreprocess(start, stop);
		ConfiguredBlock contextPrep = new ContextPreprocess(start, stop);
		
		ConfiguredBlock block1 = new Block1(start, stop);
		ConfiguredBlock block2 = new Block2(start, stop);
		ConfiguredBlock block3 = new Block3(start, stop);
		ConfiguredBlock block4 = new Block4(start, stop);

		// runJob returns only after the job has finished, so the jobs run one after another and
		// both preprocessing jobs complete before any counting job starts.
		JobClient.runJob(activityPrep.getConfig());
		JobClient.runJob(contextPrep.getConfig());
		
		RunningJob rj1 = JobClient.runJob(block1.getConfig());
		RunningJob rj2 = JobClient.runJob(block2.getConfig());
		RunningJob rj3 = JobClient.runJob(block3.getConfig());
		RunningJob rj4 = JobClient.runJob(block4.getConfig());
		
		Counters c1 = rj1.getCounters();
		Counters c2 = rj2.getCounters();
		Counters c3 = rj3.getCounters();
		Counters c4 = rj4.getCounters();
		
		List<String> relatedActList = ConfiguredBlock.getActList();
		
		try {
			FileWriter fw = new FileWriter(args[2]);
			RESTDriver driver = new RESTDriver(Main.class.getResourceAsStream("/restconf"));
			
			for (String actName : relatedActList) {
				fw.write(actName + ":\n");
				
				// The counter group is the activity name. Block1's key "ij" counts a previous
				// state i followed by a current state j, and Block2 counts the previous state, so
				// p_ij = n_ij / m_i. For example, n_00=30, n_01=10 and m_0=40 give 0.75 and 0.25.
				// If m_0 is 0, the double division yields NaN or Infinity, and that text is
				// written and stored.
				long n_00 = c1.findCounter(actName, "00").getCounter();
				long n_01 = c1.findCounter(actName, "01").getCounter();
				long n_10 = c1.findCounter(actName, "10").getCounter();
				long n_11 = c1.findCounter(actName, "11").getCounter();
				
				long m_0 = c2.findCounter(actName, "0").getCounter();
				long m_1 = c2.findCounter(actName, "1").getCounter();
				
				double p_00 = n_00 / (double)m_0;
				double p_01 = n_01 / (double)m_0;
				double p_10 = n_10 / (double)m_1;
				double p_11 = n_11 / (double)m_1;
				// Each prior is that state's share of all counted states; m_0=40 and m_1=60 give
				// 0.4 and 0.6.
				double pActPrior_0 = m_0 / (double)(m_0 + m_1);
				double pActPrior_1 = m_1 / (double)(m_0 + m_1);
				
				fw.write("\t" + "p(At = 0 | At-1 = 0) = " + p_00 + "\n");
				fw.write("\t" + "p(At = 1 | At-1 = 0) = " + p_01 + "\n");
				fw.write("\t" + "p(At = 0 | At-1 = 1) = " + p_10 + "\n");
				fw.write("\t" + "p(At = 1 | At-1 = 1) = " + p_11 + "\n");
				fw.write("\t" + "p(At = 0) = " + pActPrior_0 + "\n");
				fw.write("\t" + "p(At = 1) = " + pActPrior_1 + "\n");
				fw.write("\n");
				
				// Row actName gets the cells "TransProb:xx" and "ActPrior:x".
				// Parameter.buildParameter reads exactly these names back, so the two classes must
				// change together.
				Record tP_00 = new Record(actName, "TransProb", "00", Double.toString(p_00));
				Record tP_01 = new Record(actName, "TransProb", "01", Double.toString(p_01));
				Record tP_10 = new Record(actName, "TransProb", "10", Double.toString(p_10));
				Record tP_11 = new Record(actName, "TransProb", "11", Double.toString(p_11));
				Record Prior_0 = new Record(actName, "ActPrior", "0", Double.toString(pActPrior_0));
				Record Prior_1 = new Record(actName, "ActPrior", "1", Double.toString(pActPrior_1));
				driver.putRecord("AR_Model", tP_00);
				driver.putRecord("AR_Model", tP_01);
				driver.putRecord("AR_Model", tP_10);
				driver.putRecord("AR_Model", tP_11);
				driver.putRecord("AR_Model", Prior_0);
				driver.putRecord("AR_Model", Prior_1);
				
				for (String ctxName : ConfiguredBlock.getRelateContextList(actName)) {
					fw.write("\t" + ctxName + ":\n");
					
					// Block3 keys are "<activity state> <context>:<observation state>" and Block4
					// keys are "<context>:<observation state>". q_xy is activity state y given
					// observation x. For example, q_01 = v_10 / q_0 is stored under ObsProb:01 as
					// p(At = 1 | Ot = 0).
					long v_00 = c3.findCounter(actName, "0 " + ctxName + ":0").getCounter();
					long v_10 = c3.findCounter(actName, "1 " + ctxName + ":0").getCounter();
					long v_01 = c3.findCounter(actName, "0 " + ctxName + ":1").getCounter();
					long v_11 = c3.findCounter(actName, "1 " + ctxName + ":1").getCounter();
					long q_0 = c4.findCounter(actName, ctxName + ":0").getCounter();
					long q_1 = c4.findCounter(actName, ctxName + ":1").getCounter();

					double q_00 = v_00 / (double)q_0;
					double q_01 = v_10 / (double)q_0;
					double q_10 = v_01 / (double)q_1;
					double q_11 = v_11 / (double)q_1;
					double oPrior_0 = q_0 / (double)(q_0 + q_1);
					double oPrior_1 = q_1 / (double)(q_0 + q_1);
					
					fw.write("\t\t" + "p(At = 0 | Ot = 0) = " + q_00 + "\n");
					fw.write("\t\t" + "p(At = 1 | Ot = 0) = " + q_01 + "\n");
					fw.write("\t\t" + "p(At = 0 | Ot = 1) = " + q_10 + "\n");
					fw.write("\t\t" + "p(At = 1 | Ot = 1) = " + q_11 + "\n");
					fw.write("\t\t" + "p(Ot = 0) = " + oPrior_0 + "\n");
					fw.write("\t\t" + "p(Ot = 1) = " + oPrior_1 + "\n");

					// Observation rows use activity + "_" + context, the same row key that
					// Parameter builds when it reads them.
					Record _oP_00 = new Record(actName + "_" + ctxName, "ObsProb", "00", Double.toString(q_00));
					Record _oP_01 = new Record(actName + "_" + ctxName, "ObsProb", "01", Double.toString(q_01));
					Record _oP_10 = new Record(actName + "_" + ctxName, "ObsProb", "10", Double.toString(q_10));
					Record _oP_11 = new Record(actName + "_" + ctxName, "ObsProb", "11", Double.toString(q_11));
					Record _oPrior_0 = new Record(actName + "_" + ctxName, "ObsPrior", "0", Double.toString(oPrior_0));
					Record _oPrior_1 = new Record(actName + "_" + ctxName, "ObsPrior", "1", Double.toString(oPrior_1));
					driver.putRecord("AR_Model", _oP_00);
					driver.putRecord("AR_Model", _oP_10);
					driver.putRecord("AR_Model", _oP_01);
					driver.putRecord("AR_Model", _oP_11);
					driver.putRecord("AR_Model", _oPrior_0);
					driver.putRecord("AR_Model", _oPrior_1);
				}

				fw.write("\n");
			}
			
			fw.close();
			
			// This runs only after every record has been put, and the resulting model is handed to
			// Block5, the last job.
			AR_Model model = new AR_Model(ConfiguredBlock.parser.getActConMapping());
			model.updateModel(driver);
			JobClient.runJob(new Block5(start, stop, model).getConfig());
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	
		return 0;
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner applies generic Hadoop options to the HBase configuration and passes the
		// remaining arguments to run. run's return value becomes the process exit status.
		System.exit(ToolRunner.run(new HBaseConfiguration(), new Main(), args));
	}

}
