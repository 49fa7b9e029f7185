/*
 * Fills an ErrorDetails with the ResultCode's int from getCode and tags it PLUGIN_ERROR, as
 * opposed to ErrorFactory's CORE_ERROR.
 */
package util;

import app.nfc.ResultCode;

import common.ErrorInfo;

import error.ErrorDetails;

/**
 * Builds the PLUGIN_ERROR results of the plugin's result codes.
 */
public abstract class Codec {

    public static ErrorInfo fromCode(ResultCode code) {
        // Uses the code's own toString as the detail text when no other text is at hand.
        return fromCodeAndDetails(code, code.toString());
    }

    public static ErrorInfo fromCodeAndDetails(ResultCode code, String details) {
        return new ErrorInfo(ErrorInfo.ErrorType.PLUGIN_ERROR, new ErrorDetails(code.getCode(), details));
    }
}
