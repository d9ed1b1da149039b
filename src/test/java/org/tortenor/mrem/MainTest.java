/*
 * Starts a local HBase through a shell script, loads Activity and Context rows through RESTDriver,
 * and runs Main once over 08:00 to 08:10. The report text is kept in static fields for the tests.
 * One test checks the report and a stored model cell, one reads the recognition output file, and
 * one drives the three block mappers directly with a hand-made rate map. train must run before any
 * test, and stop shuts the database down afterwards.
 */
package org.tortenor.mrem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rest.api.RESTDriver;
import rest.api.Record;

// runs the program as Main joins it, against the local HBase of stubs/hbase-local.sh
public class MainTest {
	/**
	 * Both fields are set once in train and shared by every test.
	 */
	private static RESTDriver driver;
	private static String report;

	private static void script(String command) throws Exception {
		// Any nonzero exit of the script fails the setup.
		assertEquals(0, new ProcessBuilder("bash", "stubs/hbase-local.sh", command).inheritIO().start().waitFor());
	}

	private static void put(String table, String row, String family, String qualifier, String value) throws Exception {
		driver.putRecord(table, new Record(row, family, qualifier, value));
	}

	@BeforeClass
	public static void train() throws Exception {
		script("start");
		// Empties the directory Main writes under, so that output5 read later comes from this run
		// only.
		FileUtil.fullyDelete(new File("/home/labuser/source/MR-EM"));
		driver = new RESTDriver(Main.class.getResourceAsStream("/restconf"));
		// WatchingTV from 08:03 to 08:07, Sleeping until 08:04; TV goes on and Light off together at 08:04
		put("Activity", "20100602080000", "confidence", "WatchingTV", "0.1");
		put("Activity", "20100602080000", "confidence", "Sleeping", "0.8");
		// Row keys are yyyyMMddHHmmss timestamps and values are confidences kept as text.
		put("Activity", "20100602080300", "confidence", "WatchingTV", "0.9");
		put("Activity", "20100602080500", "confidence", "Sleeping", "0.1");
		put("Activity", "20100602080800", "confidence", "WatchingTV", "0.2");
		put("Context", "20100602080000", "value", "TV", "Off");
		put("Context", "20100602080000", "value", "Light", "On");
		put("Context", "20100602080400", "value", "TV", "On");
		put("Context", "20100602080400", "value", "Light", "Off");
		put("Context", "20100602080900", "value", "TV", "Off");
		File file = File.createTempFile("report", ".txt");
		// The arguments are the window start, the window end and the report path, and Main must
		// return 0.
		assertEquals(0, ToolRunner.run(new HBaseConfiguration(), new Main(),
				new String[] {"20100602080000", "20100602081000", file.getPath()}));
		report = new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@AfterClass
	public static void stop() throws Exception {
		script("stop");
	}

	@Test
	public void trainingReportsAndStoresTheModel() {
		// Passing the report as the message shows it in full on a mismatch. The figures fit one
		// step per minute over 11 steps. TV is on at 5 of them (5/11), and WatchingTV is on in 4
		// of those 5 (0.8) and in 1 of the 6 off steps (1/6).
		assertTrue(report, report.contains("WatchingTV:\n"
				+ "\tp(At = 0 | At-1 = 0) = 0.8\n"
				+ "\tp(At = 1 | At-1 = 0) = 0.2\n"
				+ "\tp(At = 0 | At-1 = 1) = 0.2\n"
				+ "\tp(At = 1 | At-1 = 1) = 0.8\n"
				+ "\tp(At = 0) = 0.5\n"
				+ "\tp(At = 1) = 0.5\n"
				+ "\n"
				+ "\tLight:\n"
				+ "\t\tp(At = 0 | Ot = 0) = 0.42857142857142855\n"
				+ "\t\tp(At = 1 | Ot = 0) = 0.5714285714285714\n"
				+ "\t\tp(At = 0 | Ot = 1) = 0.75\n"
				+ "\t\tp(At = 1 | Ot = 1) = 0.25\n"
				+ "\t\tp(Ot = 0) = 0.6363636363636364\n"
				+ "\t\tp(Ot = 1) = 0.36363636363636365\n"
				+ "\tTV:\n"
				+ "\t\tp(At = 0 | Ot = 0) = 0.8333333333333334\n"
				+ "\t\tp(At = 1 | Ot = 0) = 0.16666666666666666\n"
				+ "\t\tp(At = 0 | Ot = 1) = 0.2\n"
				+ "\t\tp(At = 1 | Ot = 1) = 0.8\n"
				+ "\t\tp(Ot = 0) = 0.5454545454545454\n"
				+ "\t\tp(Ot = 1) = 0.45454545454545453\n"));
		// 0.8 equals the report's p(At = 1 | Ot = 1) for TV.
		assertEquals("0.8", driver.getValueAsString("AR_Model", "WatchingTV_TV", "ObsProb:11"));
	}

	@Test
	public void recognitionAppliesBothContextsThatChangeInAStep() throws Exception {
		String output = new String(Files.readAllBytes(new File("/home/labuser/source/MR-EM/output5/part-00000").toPath()), "UTF-8");
		assertEquals(22, output.split("\n").length);
		// SimpleDateFormat uses the JVM's default time zone, so this key is the epoch seconds of
		// 08:04 local time.
		long t = new SimpleDateFormat("yyyyMMddHHmmss").parse("20100602080400").getTime() / 1000;
		// At 08:04 TV and Light both change, so the expected probability multiplies one stored
		// cell for each context.
		double p = Double.parseDouble(driver.getValueAsString("AR_Model", "WatchingTV_Light", "ObsProb:01"))
				* Double.parseDouble(driver.getValueAsString("AR_Model", "WatchingTV_TV", "ObsProb:11"));
		assertTrue(output, output.contains(t + "\tWatchingTV:1 Prob = " + p + " (2)\n"));
	}

	@Test
	public void mappersAlignEachActivityToItsOwnSampleRate() throws Exception {
		Map<String, ActivityProperty> rates = new LinkedHashMap<String, ActivityProperty>();
		rates.put("A", new ActivityProperty("A", 60, Arrays.asList("TV")));
		rates.put("B", new ActivityProperty("B", 90, Arrays.asList("TV")));
		// Overwrites the static map that the mappers read, so the result does not depend on
		// training.
		ConfiguredBlock.sampleRateMap = rates;
		final List<String> out = new ArrayList<String>();
		// Records each emitted pair as "key value", in call order.
		OutputCollector<Text, Text> collector = new OutputCollector<Text, Text>() {
			public void collect(Text key, Text value) {
				out.add(key + " " + value);
			}
		};
		new Block1.Block1Mapper().map(new Text("100"), new Text("(Act) A:0.9 B:0.9"), collector, Reporter.NULL);
		new Block2.Block2Mapper().map(new Text("100"), new Text("(Act) A:0.9 B:0.9"), collector, Reporter.NULL);
		new Block3.Block3Mapper().map(new Text("100"), new Text("(Act) A:0.9 B:0.9"), collector, Reporter.NULL);
		new Block3.Block3Mapper().map(new Text("100"), new Text("(Con) TV:On"), collector, Reporter.NULL);
		// Each activity is keyed with its own rate, 60 for A and 90 for B. The context line yields
		// rate:context:1 for each activity that lists TV.
		assertEquals(Arrays.asList("A 60:1", "B 90:1", "A 60:1", "B 90:1", "A 60:1", "B 90:1", "A 60:TV:1", "B 90:TV:1"), out);
	}
}
