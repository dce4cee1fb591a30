package com.weldenia.autosmspro.Utils;

/**
 * Result of a background operation: a numeric code and a description, which starts empty rather
 * than null.
 */
public class BasicResponse {
    private String mDescription = "";

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param desc
     *            the description to set
     */
    public void setDescription(final String desc) {
        this.mDescription = desc;
    }

    /**
     * @return the code
     */
    public int getCode() {
        return mCode;
    }

    /**
     * @param code
     *            the code to set
     */
    public void setCode(final int code) {
        this.mCode = code;
    }

    /**
     * Defaults to 0, the value callers treat as an error, until setCode is called.
     */
    private int mCode;
}
