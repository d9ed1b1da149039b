/*
 * Holds an activity's name, sample rate and the context names it relates to, and answers whether a
 * given context name is among them.
 */
package org.tortenor.mrem;

import java.util.List;

public class ActivityProperty {
	private String actName;
	private int sampleRate;
	private List<String> relateContext;
	
	public ActivityProperty(String actName, int sampleRate, List<String> relateContext){
		this.actName = actName;
		this.sampleRate = sampleRate;
		// The list is kept by reference, so later changes by the caller show through.
		this.relateContext = relateContext;
	}

	public String getName(){
		return this.actName;
	}
	public int getSampleRate() {
		return sampleRate;
	}
	public List<String> getRelateContext() {
		return relateContext;
	}
	/**
	 * Throws NullPointerException if the list was given as null.
	 */
	public boolean relateToContext(String conName){
		return (relateContext.contains(conName));
	}
}
