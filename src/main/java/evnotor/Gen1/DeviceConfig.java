/*
 * Holds one node's device settings: OIDs for the model, platform id and asset tag, a model
 * pattern, a celsius factor, and two ValItem lists for power branches and temperature sensors.
 * Each list has its own summation option. The thermal read iterates over the sensor list, and both
 * options default to 1, the only value for which that read reports success.
 */
package evnotor.Gen1;

import java.util.Vector;

public class DeviceConfig {
	private String deviceModelOID;
	private String deviceModelRegEx;
	private String platformIdOID;
	private String assetTagOID;
	
	/**
	 * Both lists start empty rather than null, so the add methods work at once; the setters
	 * replace the list object itself.
	 */
	private Vector<ValItem> powerBranches = new Vector<ValItem>();
	private int powerSumOpt = 1;
	
	private Vector<ValItem> tempSensors = new Vector<ValItem>();
	private int tempSumOpt = 1;
	
	private FactorItem celsius = null;
	
	public String getDeviceModelOID() {
		return deviceModelOID;
	}
	public void setDeviceModelOID(String deviceModelOID) {
		this.deviceModelOID = deviceModelOID;
	}
	public String getDeviceModelRegEx() {
		return deviceModelRegEx;
	}
	public void setDeviceModelRegEx(String deviceModelRegEx) {
		this.deviceModelRegEx = deviceModelRegEx;
	}
	public String getPlatformIdOID() {
		return platformIdOID;
	}
	public void setPlatformIdOID(String platformIdOID) {
		this.platformIdOID = platformIdOID;
	}
	public String getAssetTagOID() {
		return assetTagOID;
	}
	public void setAssetTagOID(String assetTagOID) {
		this.assetTagOID = assetTagOID;
	}
	public Vector<ValItem> getPowerBranches() {
		return powerBranches;
	}
	public void setPowerBranches(Vector<ValItem> powerBranches) {
		this.powerBranches = powerBranches;
	}
	public int getPowerSumOpt() {
		return powerSumOpt;
	}
	public void setPowerSumOpt(int powerSumOpt) {
		this.powerSumOpt = powerSumOpt;
	}
	/**
	 * Returns the live list, not a copy, so changes made through it change this configuration.
	 */
	public Vector<ValItem> getTempSensors() {
		return tempSensors;
	}
	public void setTempSensors(Vector<ValItem> tempSensors) {
		this.tempSensors = tempSensors;
	}
	public int getTempSumOpt() {
		return tempSumOpt;
	}
	public void setTempSumOpt(int tempSumOpt) {
		this.tempSumOpt = tempSumOpt;
	}
	
	public void addPowerBranch(ValItem powerBranch){
		this.powerBranches.add(powerBranch);
	}
	
	public void addTempSensor(ValItem tempSensor){
		this.tempSensors.add(tempSensor);
	}
	public FactorItem getCelsius() {
		return celsius;
	}
	public void setCelsius(FactorItem celsius) {
		this.celsius = celsius;
	}

}
