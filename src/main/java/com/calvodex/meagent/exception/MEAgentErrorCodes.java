/*
 * Pairs each failure kind with a fixed error code and a default English message. Both are set once
 * in the constructor and only read back through the two getters.
 */
package com.calvodex.meagent.exception;

/**
 * The kinds of failure an MEAgentException reports, each with its error code and message.
 */
public enum MEAgentErrorCodes {
    EXTERNAL_ERROR("ME_AGENT_1001", "External error"), // No I18N
    INVALID_OBJECT("ME_AGENT_1002", "Invalid object"), // No I18N
    PRECONDITION_FAILED("ME_AGENT_1003", "Precondition failed"), // No I18N
    VERIFICATION_FAILED("ME_AGENT_1004", "Verification failed"); // No I18N

    /**
     * The codes are distinct across the constants, and nothing here checks that, so a new constant
     * needs a code not yet used.
     */
    private final String errorCode;
    private final String message;

    MEAgentErrorCodes(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
