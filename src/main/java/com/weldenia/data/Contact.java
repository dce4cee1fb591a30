package com.weldenia.data;

/**
 * One contact or recipient as the lists and pickers show it: name, number, e-mail, birthday,
 * the Contacts provider id and phone type, and whether it is ticked in a list.
 */
public class Contact {
	/**
	 * The Contacts provider's contact id; 0 when the contact was not read from the provider.
	 */
	public int contactid = 0;
	private String name;
	private String number;
	private String email = "";
	private String birthday = "";
	/**
	 * ContactsContract.CommonDataKinds.Phone.TYPE: 1 home, 2 mobile, 3 work, 12 main, others.
	 */
	private int phoneType = 0;
	private boolean selected = false;

	public Contact(String name, String number, int contactId, int phoneType) {
		this.name = name;
		this.number = number;
		this.contactid = contactId;
		this.phoneType = phoneType;
	}

	public Contact(String name, String number, String email, String birthday) {
		this.name = name;
		this.number = number;
		this.email = email;
		this.birthday = birthday;
	}

	public Contact(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public Contact(int contactId, String name) {
		this.contactid = contactId;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getEmail() {
		return email;
	}

	public String getBirthDay() {
		return birthday;
	}

	public int getPhoneNoType() {
		return phoneType;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
