/*
 * Carries one reply entry's settings as public fields and lets Android pass it between components
 * as a Parcelable. writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds an
 * instance through the private Parcel constructor, which reads them back in that same order. A new
 * instance starts with empty strings, zero ints, filterType 1, and isNotification and isSave set
 * to 1.
 */
package com.weldenia.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ReplyDetail implements Parcelable{
	public int logid = 0;
	public int isMSCall = 0;
	public int isON = 0;
	public int isSMS = 0;
	public int duarationType = 0;
	public int afterHours = 0;
	public String messge = "";
	public String pname = "";
	public String ontime = "";
	public String repeatdays = "";
	public String duration = "";
	public String startdate = "";
	public String enddate = "";
	public String turnontext = "";
	public int filterType = 1;
	public String specificContact = "";
	public int isNotification = 1;
	public int isSave = 1;

	public ReplyDetail() {
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(logid);
		dest.writeInt(isMSCall);
		dest.writeInt(isON);
		dest.writeInt(isSMS);
		dest.writeInt(duarationType);
		dest.writeInt(afterHours);
		dest.writeString(messge);
		dest.writeString(pname);
		dest.writeString(ontime);
		dest.writeString(repeatdays);
		dest.writeString(duration);
		dest.writeString(startdate);
		dest.writeString(enddate);
		dest.writeString(turnontext);
		dest.writeInt(filterType);
		dest.writeString(specificContact);
		dest.writeInt(isNotification);
		dest.writeInt(isSave);
	}
	/**
	 * Android finds this static field by the exact name CREATOR when it unparcels a ReplyDetail.
	 */
	public static final Parcelable.Creator<ReplyDetail> CREATOR = new Parcelable.Creator<ReplyDetail>() {
		public ReplyDetail createFromParcel(Parcel in) {
			return new ReplyDetail(in);
		}

		public ReplyDetail[] newArray(int size) {
			return new ReplyDetail[size];
		}
	};
	/**
	 * Strings written as null are read back as null, so the empty-string defaults do not hold
	 * after unparcelling.
	 */
	private ReplyDetail(Parcel in) {
		logid = in.readInt();
		isMSCall = in.readInt();
		isON = in.readInt();
		isSMS = in.readInt();
		duarationType = in.readInt();
		afterHours = in.readInt();
		messge = in.readString();
		pname = in.readString();
		ontime = in.readString();
		repeatdays = in.readString();
		duration = in.readString();
		startdate = in.readString();
		enddate = in.readString();
		turnontext = in.readString();
		filterType = in.readInt();
		specificContact = in.readString();
		isNotification = in.readInt();
		isSave = in.readInt();
	}
}
