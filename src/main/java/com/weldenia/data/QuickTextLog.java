/*
 * Pairs a quick-text string with its numeric id, both set by the constructor.
 */
package com.weldenia.data;

public class QuickTextLog {

	public String quickText = null;
	
	public int id = 0;

	public QuickTextLog(int id, String quickText) {
		this.id = id;
		this.quickText = quickText;
	}
}
