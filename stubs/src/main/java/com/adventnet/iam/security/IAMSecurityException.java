// Stand-in for the application server's security error: an error code and, for parameter errors,
// the parameter's name.
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;
    private final String embedParameterName;

    public IAMSecurityException(String errorCode, String embedParameterName) {
        super(errorCode);
        this.errorCode = errorCode;
        this.embedParameterName = embedParameterName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getEmbedParameterName() {
        return embedParameterName;
    }
}
