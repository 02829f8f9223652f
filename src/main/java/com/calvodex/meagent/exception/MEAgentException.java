/*
 * Checked exception that carries an MEAgentErrorCodes value, builds its message as
 * "message:code->msg", and keeps a list of further MEAgentException instances that callers can
 * collect.
 */
package com.calvodex.meagent.exception;

import java.util.ArrayList;
import java.util.List;

public class MEAgentException extends Exception{
    private List<MEAgentException> meAgentExceptionList = new ArrayList<>();

    private String errorCodeType;
    private MEAgentErrorCodes errorCodes;
    public MEAgentException(String msg, MEAgentErrorCodes errorCodes){
        // errorCodes must not be null: it is dereferenced before super completes, so null throws
        // NullPointerException during construction.
        super(errorCodes.getMessage()+":"+errorCodes.getErrorCode()+"->"+msg);
        this.errorCodes = errorCodes;
        this.errorCodeType = errorCodes.getErrorCode();
    }

    public String getErrorCodeType() {
        return errorCodeType;
    }

    public MEAgentErrorCodes getErrorCodes() {
        return errorCodes;
    }

    /**
     * Returns the live list, so callers' changes affect this exception.
     */
    public List<MEAgentException> getMeAgentExceptionList() {
        return meAgentExceptionList;
    }

    /**
     * Appends to the existing list instead of replacing it; a null argument throws
     * NullPointerException.
     */
    public void setMeAgentExceptionList(List<MEAgentException> meAgentExceptionList) {
        this.meAgentExceptionList.addAll(meAgentExceptionList);
    }

    public void addMeAgentExceptionList(MEAgentException meAgentException){
        this.meAgentExceptionList.add(meAgentException);
    }
}
