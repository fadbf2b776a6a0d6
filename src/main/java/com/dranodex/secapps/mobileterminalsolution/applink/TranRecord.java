package com.dranodex.secapps.mobileterminalsolution.applink;

/**
 * One row of the Verify table (RecordDb.findVerifies): a checked device and the check's result.
 */
public class TranRecord {

	public final String serialNumber;
	public final String deviceName;
	public final String date;
	public final String result;	// "Y" when the check passed

	public TranRecord(String serialNumber, String deviceName, String date, String result) {
		this.serialNumber = serialNumber;
		this.deviceName = deviceName;
		this.date = date;
		this.result = result;
	}
}
