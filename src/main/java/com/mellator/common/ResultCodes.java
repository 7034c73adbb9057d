/*
 * Integer reason codes for the outcome of operations: 0 means success and each nonzero value names
 * one kind of failure.
 */
package com.mellator.common;

public class ResultCodes {
    public static final int OK = 0;
    public static final int REASON_UNKNOWN = 1;
    public static final int REASON_NETWORK_ERROR = 2;
    public static final int REASON_STREAM_ERROR = 3;
    public static final int REASON_GWS_ERROR = 4;
    public static final int REASON_UNKNOWN_HTTP_ERROR = 5;
    public static final int REASON_DEVICE_REGISTRATION_ERROR = 6;
    public static final int REASON_INITIALIZATION_ERROR = 7;
    public static final int REASON_RECEIVER_DELETED = 8;
}
