/*
 * Four labels selecting which transition or observation probability AR_Model returns.
 */
package rest.api.fy99;

public enum ParameterType {
	P_00,
	P_01,
	P_10,
	P_11
}
