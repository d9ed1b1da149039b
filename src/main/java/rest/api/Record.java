/*
 * Holds one cell's row, family, qualifier and value, set once by the constructor, and joins family
 * and qualifier into a column name.
 */
package rest.api;

public class Record {
	private String row;
	private String family;
	private String qualifier;
	private String value;
	
	public Record(String row, String family, String qualifier, String value) {
		this.row = row;
		this.family = family;
		this.qualifier = qualifier;
		this.value = value;
	}
	
	public String getRow() {
		return row;
	}
	
	public String getColumn() {
		// Family "cf" and qualifier "name" give "cf:name"; a null part appears as the text "null".
		return family + ":" + qualifier;
	}
	
	public String getValue() {
		return value;
	}
}
