/*
 * Feeds a context file and an activity file to the parser from in-memory streams. It checks that
 * comments, blank lines and activity lines with one field are dropped.
 */
package org.tortenor.mrem;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ConfigFileParserTest {
	@Test
	public void skipsBlankCommentAndOneFieldLines() {
		ConfigFileParser parser = new ConfigFileParser(
				new ByteArrayInputStream("# contexts\nLight\n\nTV\n".getBytes()),
				new ByteArrayInputStream("# activities\n\nSleeping 60\nCooking\nWatchingTV   30\n".getBytes()));
		assertEquals(Arrays.asList("Light", "TV"), parser.parseContextConfig());
		Map<String, ActivityProperty> acts = parser.parseActConConfig();
		// "Cooking" has no second field and is dropped, leaving two entries.
		assertEquals(2, acts.size());
		// Runs of spaces separate fields, as "WatchingTV   30" still yields 30.
		assertEquals(60, acts.get("Sleeping").getSampleRate());
		assertEquals(30, acts.get("WatchingTV").getSampleRate());
		// Both contexts from the context file are expected, in file order, even though the
		// activity line names neither.
		assertEquals(Arrays.asList("Light", "TV"), acts.get("WatchingTV").getRelateContext());
	}
}
