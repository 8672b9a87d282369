package com.torrotix.anthill3.domain.report.qtp;

/**
 * A parameter listed in a Summary: its name, its value and whether it went in or came out.
 */
public class Param {

    private String paramInOut = null;
    private String paramName = null;
    private String paramValue = null;

    public String getParamInOut() {
        return paramInOut;
    }

    public void setParamInOut(String paramInOut) {
        this.paramInOut = paramInOut;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
