package com.dortabex.center.business.network;

/**
 * Result codes of the API server, as BaseResult.getCode() carries them.
 */
public enum NetWorkCode {
    /** The request was handled. */
    SUCCESS("200"),
    /** The request was valid but changed nothing, e.g. an upload equal to the stored copy. */
    DATA_HANDLE_ERROR("1003");

    private final String returnCode;

    NetWorkCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnCode() {
        return returnCode;
    }
}
