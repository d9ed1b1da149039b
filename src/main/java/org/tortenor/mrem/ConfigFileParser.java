/*
 * Buffers two configuration streams in memory when constructed, then parses them on demand. Both
 * parsers skip empty lines and lines whose first character is '#'. The first buffer yields one
 * string per line; the second yields one ActivityProperty per line, keyed by its first token, with
 * the second token read as an int and the full context list attached. getActConMapping reparses
 * the second buffer on every call.
 */
package org.tortenor.mrem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigFileParser {
	
	private byte[] contextConfigBuf, actConConfigBuf;
	
	public ConfigFileParser(InputStream in1, InputStream in2){
		try {
			// Each buffer is sized by available() and filled here, so later parse calls work from
			// these in-memory bytes and never touch the streams again.
			this.contextConfigBuf = new byte[in1.available()];
			this.actConConfigBuf = new byte[in2.available()];
			in1.read(contextConfigBuf);
			in2.read(actConConfigBuf);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public List<String> parseContextConfig() {
		List<String> result = new ArrayList<String>();
		try	{
			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(contextConfigBuf)));
			String str;
			while((str = reader.readLine()) != null ) {
				// Only a '#' in the first column marks a comment; a line with spaces before '#' is
				// kept as data.
				if(str.length() == 0 || str.charAt(0) == '#') continue;
				
				result.add(str);
			}
			reader.close();
		} catch( IOException e) {
			System.out.println("Cannot found configure file, result may be error!");
			e.printStackTrace();
		} catch(Exception e) {
			System.out.println("Format in the configure file may be wrong!");
			e.printStackTrace();
		}
		return result;
    }
	

	public Map<String, ActivityProperty> parseActConConfig() {
		Map<String, ActivityProperty> result = new HashMap<String, ActivityProperty>();
		try	{
			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(actConConfigBuf)));
			String str;
			while((str = reader.readLine()) != null ) {
				if(str.length() == 0 || str.charAt(0) == '#') continue;
				
				// Splitting on a single space leaves empty tokens wherever spaces repeat, and trim
				// removes them: for example "walk  5" splits to [walk, , 5] and trims to [walk,
				// 5].
				List<String> strPair = Arrays.asList(str.split(" "));
				strPair = trim(strPair);
				// Lines with fewer than two tokens are ignored rather than treated as errors.
				if(strPair.size() < 2) continue;
				// A non-numeric second token throws NumberFormatException, caught below, which
				// stops parsing and returns the entries gathered so far; the context buffer is
				// reparsed for each line.
				ActivityProperty value = new ActivityProperty(strPair.get(0), Integer.parseInt(strPair.get(1)),
						parseContextConfig());
				// If a first token repeats, the later line replaces the earlier entry.
				result.put(strPair.get(0), value);
			}
			reader.close();
		} catch( IOException e) {
			System.out.println("Cannot found configure file 'act_context.conf', result may be error!");
		} catch(Exception e) {
			System.out.println("Format in the configure file may be wrong!");
			e.printStackTrace();
		}
		return result;
    }
	
	public Map<String, List<String>> getActConMapping(){
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		Map<String, ActivityProperty> rawData = parseActConConfig();
		Set<String> rawKeys = rawData.keySet();
		for(String s: rawKeys) {
			result.put(s, rawData.get(s).getRelateContext());
		}
		return result;
	}

	/**
	 * Removes only zero-length strings; tokens containing tabs or other whitespace pass through
	 * unchanged.
	 */
	private static List<String> trim(List<String> str){
		List<String> result = new ArrayList<String>();
		for(String s : str){
			if(s.length() != 0)
				result.add(s);
		}
		return result;
	}
}
