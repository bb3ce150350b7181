/*
 * One named factor of a sensor value, either read from variableOID or given as constant numeric
 * text; readers check the OID first and use the constant only when it is null.
 */
package evnotor.Gen1;

public class FactorItem {
	private String name;
	private String variableOID;
	private String constValue;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getVariableOID() {
		return variableOID;
	}
	public void setVariableOID(String variableOID) {
		this.variableOID = variableOID;
	}
	public String getConstValue() {
		return constValue;
	}
	public void setConstValue(String constValue) {
		this.constValue = constValue;
	}

}
