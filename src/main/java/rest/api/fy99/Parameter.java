/*
 * Holds one activity's model values: four transition probabilities, two activity priors, and, for
 * each related context, four observation probabilities and two observation priors. The constructor
 * fixes the set of contexts with zeroed arrays. buildParameter then fills every slot from the
 * AR_Model cells that Main writes, reading row actName for activity values and row actName_context
 * for context values. Until that call succeeds, every probability getter returns -1.
 */
package rest.api.fy99;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rest.api.RESTDriver;

public class Parameter {
	private String actName;

	/**
	 * Index 0 holds P(At = 0) and index 1 holds P(At = 1).
	 */
	private double[] actPrior;
	private Map<String, double[]> obsPrior;
	
	/**
	 * Four slots indexed by the ordinal of ParameterType.P_00 to P_11, matching the qualifiers
	 * "00" to "11".
	 */
	private double[] transProb;
	/**
	 * Both maps are keyed by context name and always get the same keys in the constructor.
	 */
	private Map<String, double[]> obsProb;
	
	private boolean built;
	
	/**
	 * Duplicate context names collapse into a single map entry, and an empty list leaves only the
	 * activity-level values.
	 */
	public Parameter(String actName, List<String> relatedContextList) {
		this.actName = actName;
		
		this.transProb = new double[4];
		this.obsProb = new HashMap<String, double[]>();
		
		this.actPrior = new double[2];
		this.obsPrior = new HashMap<String, double[]>();
		
		for (String ctxName : relatedContextList) {
			obsProb.put(ctxName, new double[4]);
			obsPrior.put(ctxName, new double[2]);
		}
		
		this.built = false;
	}

	/**
	 * Returns this, so the call can be chained after the constructor. If a stored string is null
	 * or not a number, parseDouble throws before built is set, and the getters keep returning -1.
	 */
	public Parameter buildParameter(RESTDriver driver) {
		transProb[ParameterType.P_00.ordinal()] = Double.parseDouble(driver.getValueAsString("AR_Model", actName, "TransProb:00"));
		transProb[ParameterType.P_01.ordinal()] = Double.parseDouble(driver.getValueAsString("AR_Model", actName, "TransProb:01"));
		transProb[ParameterType.P_10.ordinal()] = Double.parseDouble(driver.getValueAsString("AR_Model", actName, "TransProb:10"));
		transProb[ParameterType.P_11.ordinal()] = Double.parseDouble(driver.getValueAsString("AR_Model", actName, "TransProb:11"));
		
		actPrior[0] = Double.parseDouble(driver.getValueAsString("AR_Model", actName, "ActPrior:0"));
		actPrior[1] = Double.parseDouble(driver.getValueAsString("AR_Model", actName, "ActPrior:1"));
				
		// obsPrior has the same keys as obsProb, so oPrior is never null here.
		for (String ctxName : obsProb.keySet()) {
			double[] oP = obsProb.get(ctxName);
			double[] oPrior = obsPrior.get(ctxName);
			
			oP[ParameterType.P_00.ordinal()] = Double.parseDouble(driver.getValueAsString("AR_Model", actName + "_" + ctxName, "ObsProb:00"));
			oP[ParameterType.P_01.ordinal()] = Double.parseDouble(driver.getValueAsString("AR_Model", actName + "_" + ctxName, "ObsProb:01"));
			oP[ParameterType.P_10.ordinal()] = Double.parseDouble(driver.getValueAsString("AR_Model", actName + "_" + ctxName, "ObsProb:10"));
			oP[ParameterType.P_11.ordinal()] = Double.parseDouble(driver.getValueAsString("AR_Model", actName + "_" + ctxName, "ObsProb:11"));
		
			oPrior[0] = Double.parseDouble(driver.getValueAsString("AR_Model", actName + "_" + ctxName, "ObsPrior:0"));
			oPrior[1] = Double.parseDouble(driver.getValueAsString("AR_Model", actName + "_" + ctxName, "ObsPrior:1"));

		}
		
		built = true;
		return this;
	}
	
	public String getName() {
		return actName;
	}
	
	/**
	 * -1 cannot be a probability, so it marks "not built" to callers.
	 */
	public double getTransProb(ParameterType type) {
		if (!built)
			return -1;
		else {
			return transProb[type.ordinal()];
		}
	}
	
	/**
	 * An unknown context gives -1 as well, even after build.
	 */
	public double getObsProb(String ctxName, ParameterType type) {
		if (!built)
			return -1;
		else {
			double[] oP = obsProb.get(ctxName);
			
			if (oP == null)
				return -1;
			
			return oP[type.ordinal()];
		}
	}
	
	/**
	 * type must be 0 or 1; once built, any other value throws ArrayIndexOutOfBoundsException.
	 */
	public double getActPrior(int type) {
		if (!built)
			return -1;
		else
			return actPrior[type];
	}
	
	public double getObsPrior(String ctxName, int type) {
		if (!built)
			return -1;
		else {
			double[] oPrior = obsPrior.get(ctxName);
			
			if (oPrior == null)
				return -1;
		
			return oPrior[type];
		}
	}

	/**
	 * This does not check built, so before buildParameter it prints zeros. Contexts appear in
	 * HashMap order, not in list order.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(actName + ":\n");
		sb.append("\t" + "TransProb:\n");
		sb.append("\t\t" + "P(At = 0) = " + actPrior[0] + "\n");
		sb.append("\t\t" + "P(At = 1) = " + actPrior[1] + "\n");
		sb.append("\t\t" + "P(At = 0 | At-1 = 0) = " + transProb[ParameterType.P_00.ordinal()] + "\n");
		sb.append("\t\t" + "P(At = 1 | At-1 = 0) = " + transProb[ParameterType.P_01.ordinal()] + "\n");
		sb.append("\t\t" + "P(At = 0 | At-1 = 1) = " + transProb[ParameterType.P_10.ordinal()] + "\n");
		sb.append("\t\t" + "P(At = 1 | At-1 = 1) = " + transProb[ParameterType.P_11.ordinal()] + "\n");
		
		sb.append("\t" + "ObsProb:\n");

		for (String ctxName : obsProb.keySet()) {

			sb.append("\t\t" + ctxName + ":\n");
			sb.append("\t\t\t" + "P(Ot = 0) = " + obsPrior.get(ctxName)[0] + "\n");
			sb.append("\t\t\t" + "P(Ot = 1) = " + obsPrior.get(ctxName)[1] + "\n");
			sb.append("\t\t\t" + "P(At = 0 | Ot = 0) = " + obsProb.get(ctxName)[ParameterType.P_00.ordinal()] + "\n");
			sb.append("\t\t\t" + "P(At = 1 | Ot = 0) = " + obsProb.get(ctxName)[ParameterType.P_01.ordinal()] + "\n");
			sb.append("\t\t\t" + "P(At = 0 | Ot = 1) = " + obsProb.get(ctxName)[ParameterType.P_10.ordinal()] + "\n");
			sb.append("\t\t\t" + "P(At = 1 | Ot = 1) = " + obsProb.get(ctxName)[ParameterType.P_11.ordinal()] + "\n");
		}
		
		return sb.toString();
	}
	
	
}
