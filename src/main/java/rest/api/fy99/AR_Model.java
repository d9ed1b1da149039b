/*
 * Builds one Parameter per activity name from a map of activity to related names. Probability and
 * prior queries are answered by forwarding them to that activity's Parameter. updateModel asks
 * every Parameter to rebuild itself from a RESTDriver.
 */
package rest.api.fy99;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rest.api.RESTDriver;

public class AR_Model {
	public Map<String, Parameter> allParameters;
	
	public AR_Model(Map<String, List<String>> relatedMap) {
		Set<Map.Entry<String, List<String>>> ms = relatedMap.entrySet();
		this.allParameters = new HashMap<String, Parameter>();
		
		// Map keys are unique, so each entry yields exactly one Parameter under its own name.
		for (Map.Entry<String, List<String>> me : ms) {
			Parameter param = new Parameter(me.getKey(), me.getValue());
			allParameters.put(me.getKey(), param);
		}
	}
	
	public void updateModel(RESTDriver driver) {
		for (String actName : allParameters.keySet()) {
			allParameters.get(actName).buildParameter(driver);
		}
	}

	/**
	 * A lookup by an unknown name gets null from the map and throws NullPointerException here and
	 * in the getters below.
	 */
	public double getTransProb(String name, ParameterType type) {
		return allParameters.get(name).getTransProb(type);
	}

	public double getObsProb(String name, String ctxName, ParameterType type) {
		return allParameters.get(name).getObsProb(ctxName, type);
	}

	public double getActPrior(String name, int type) {
		return allParameters.get(name).getActPrior(type);
	}

	public double getObsPrior(String name, String ctxName, int type) {
		return allParameters.get(name).getObsPrior(ctxName, type);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Model parameters:\n");
		for (String activityName : allParameters.keySet()) {
			Parameter param = allParameters.get(activityName);
			sb.append(param.toString());
		}
		return sb.toString();
	}
}
