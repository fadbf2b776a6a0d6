package com.dranodex.secapps.mobileterminalsolution.applink;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One merchant (row of the StoreInfo table), passed between screens as the "storeInfo" extra.
 * The fields are the table's columns, in the order StoreInfoDao reads them.
 */
public class StoreInfo implements Parcelable {

	public String serverType;	// "VAN" or "PG"
	public String businessNo;	// 사업자번호 (data param 1005)
	public String catid;		// 단말기번호 (data param 1000)
	public String shopName;
	public String shopAddress;
	public String shopTelNo;
	public String shopOwnerName;
	public String recDateTime;
	public String pgMainInfo;	// 대표가맹점정보
	public String masterkey;	// master key index (data param 1002)
	public String workkey;		// working key (data param 1001)
	public String tranCount;
	public String mainStore;	// "Y" for the main store

	public StoreInfo() {
	}

	/** Sets every column from values, in StoreInfoDao's projection order. */
	public void setFields(String[] values) {
		serverType = values[0];
		businessNo = values[1];
		catid = values[2];
		shopName = values[3];
		shopAddress = values[4];
		shopTelNo = values[5];
		shopOwnerName = values[6];
		recDateTime = values[7];
		pgMainInfo = values[8];
		masterkey = values[9];
		workkey = values[10];
		tranCount = values[11];
		mainStore = values[12];
	}

	/** A stand-in record for a store no longer in the table: its type, terminal id and a name. */
	public void setValues(String serverType, String catid, String shopName) {
		this.serverType = serverType;
		this.catid = catid;
		this.shopName = shopName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { serverType, businessNo, catid, shopName, shopAddress, shopTelNo,
				shopOwnerName, recDateTime, pgMainInfo, masterkey, workkey, tranCount, mainStore });
	}

	public static final Parcelable.Creator<StoreInfo> CREATOR = new Parcelable.Creator<StoreInfo>() {
		@Override
		public StoreInfo createFromParcel(Parcel in) {
			StoreInfo store = new StoreInfo();
			store.setFields(in.createStringArray());
			return store;
		}

		@Override
		public StoreInfo[] newArray(int size) {
			return new StoreInfo[size];
		}
	};
}
