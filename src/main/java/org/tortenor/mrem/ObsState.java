/*
 * Pairs a context name with an On/Off state that starts Off and can be changed later.
 */
package org.tortenor.mrem;

public class ObsState {
	private String contextName;
	private State state;
	
	public ObsState(String contextName) {
		this.contextName = contextName;
		this.state = State.Off;
	}
	
	public String getContextName() {
		return contextName;
	}
	
	public State getState() {
		return state;
	}
	
	public void setState(State state) {
		this.state = state;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(contextName);
		// Any state other than On prints as 0, so a context "door" that is On gives "door:1".
		if (state == State.On)
			sb.append(":1");
		else
			sb.append(":0");
		
		return sb.toString();
	}

}
