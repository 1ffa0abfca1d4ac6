/*
 * Maps the SDK's numeric error codes to English messages for listener callbacks.
 */
package com.ap.android.trunk.sdk.core.others;

public class ErrorCodes {
    public static String getErrorMsg(int errCode) {
        switch (errCode) {
            case 550012:
                return "no channel loaded; export the APK with the packaging tool";
            case 55003:
                return "payment is closed";
            case 55004:
                return "no cashier available";
            case 55005:
                return "payment cancelled";
            case 55008:
                return "product not found";
            case 55009:
                return "order not paid";
            case 59993:
                return "invalid server response";
            case 59994:
                return "network error";
            case 59998:
                return "server refused the order";
            // Codes not listed still get a message that carries the number, so 42 gives "unknown
            // error 42".
            default:
                return "unknown error " + errCode;
        }
    }
}
