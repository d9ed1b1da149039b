/*
 * Keeps an ordered list of named contexts, all starting Off, plus a timestamp that proceed
 * advances by one. States are changed by context name. They are read back as parallel name and
 * state lists, or as a bit string in list order, so callers can line positions up with
 * getContextList.
 */
package org.tortenor.mrem;

import java.util.ArrayList;
import java.util.List;

public class ObsStateVector {
	private List<ObsState> stateVector;
	private long timeStamp;
	
	public ObsStateVector(List<String> contextNames, long timeStamp) {
		this.stateVector = new ArrayList<ObsState>();
		for (String ctxName : contextNames) {
			stateVector.add(new ObsState(ctxName));
		}
		this.timeStamp = timeStamp;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public void proceed() {
		timeStamp += 1;
	}
	
	public List<String> getContextList() {
		List<String> contextList = new ArrayList<String>();
		for (ObsState o : stateVector) {
			contextList.add(o.getContextName());
		}
		return contextList;
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it alter this vector.
	 */
	public List<ObsState> getObsStateVector() {
		return stateVector;
	}
	
	public List<State> getStateVector() {
		List<State> stateList = new ArrayList<State>();
		for (ObsState o : stateVector) {
			stateList.add(o.getState());
		}
		return stateList;
	}
	
	/**
	 * Every entry whose name matches exactly is set, so duplicate names all change; an unknown
	 * name changes nothing.
	 */
	public void setContextTo(String contextName, State state) {
		for (ObsState o : stateVector) {
			if (o.getContextName().compareTo(contextName) == 0) 
				o.setState(state);
		}
	}
	
	/**
	 * Only "1" and "0" are understood; any other string leaves all states unchanged.
	 */
	public void setContextTo(String contextName, String state) {
		if (state.compareTo("1") == 0)
			setContextTo(contextName, State.On);
		else if (state.compareTo("0") == 0)
			setContextTo(contextName, State.Off);
	}
	
	public String toSimpleString() {
		List<State> vector = this.getStateVector();
		StringBuilder sb = new StringBuilder();
		for (State s : vector) {
			if (s == State.On)
				sb.append("1");
			else
				sb.append("0");
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(timeStamp).append(") ");
		sb.append(toSimpleString());
		return sb.toString();	
	}

}
