/*
 * Carries one forward entry's settings as public fields and lets Android pass it between
 * components as a Parcelable. writeToParcel flattens the fields in a fixed order, and CREATOR
 * rebuilds an instance through the private Parcel constructor, which must read the same fields in
 * that same order. An instance from the no-argument constructor starts with empty strings, zero
 * ints, and isNotification and isSave set to 1.
 */
package com.weldenia.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ForwardDetail implements Parcelable{
	public int logid = 0;
	public int isON = 0;
	public int duarationType = 0;
	public int afterHours = 0;
	public String keyword = "";
	public String pname = "";
	public String ontime = "";
	public String repeatdays = "";
	public String duration = "";
	public String startdate = "";
	public String enddate = "";
	public String turnontext = "";
	public String recipient = "";
	public String recipientsDetail = "";
	public String inrecipient = "";
	public String inrecipientsDetail = "";	
	public int isNotification = 1;
	public int isSave = 1;
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(logid);
		dest.writeInt(isON);
		dest.writeInt(duarationType);
		dest.writeInt(afterHours);
		dest.writeString(keyword);
		dest.writeString(pname);
		dest.writeString(ontime);
		dest.writeString(repeatdays);
		dest.writeString(duration);
		dest.writeString(startdate);
		dest.writeString(enddate);
		dest.writeString(turnontext);
		dest.writeString(recipient);
		dest.writeString(recipientsDetail);
		dest.writeString(inrecipient);
		dest.writeString(inrecipientsDetail);
		dest.writeInt(isNotification);
		dest.writeInt(isSave);
	}

	public ForwardDetail() {
	}

	/**
	 * Android looks up this static field by the exact name CREATOR when it unparcels a
	 * ForwardDetail.
	 */
	public static final Parcelable.Creator<ForwardDetail> CREATOR = new Parcelable.Creator<ForwardDetail>() {
		public ForwardDetail createFromParcel(Parcel in) {
			return new ForwardDetail(in);
		}

		public ForwardDetail[] newArray(int size) {
			return new ForwardDetail[size];
		}
	};

	/**
	 * A string written as null comes back as null, so these fields can be null here even though
	 * their initializers are empty strings.
	 */
	private ForwardDetail(Parcel in) {
		logid = in.readInt();
		isON = in.readInt();
		duarationType = in.readInt();
		afterHours = in.readInt();
		keyword = in.readString();
		pname = in.readString();
		ontime = in.readString();
		repeatdays = in.readString();
		duration = in.readString();
		startdate = in.readString();
		enddate = in.readString();
		turnontext = in.readString();
		recipient = in.readString();
		recipientsDetail = in.readString();
		inrecipient = in.readString();
		inrecipientsDetail = in.readString();		
		isNotification = in.readInt();
		isSave = in.readInt();
	}
}
