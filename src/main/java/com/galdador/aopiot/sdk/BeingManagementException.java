/*
 * Unchecked exception that carries an error code, a list of status subcodes and a request id next
 * to the plain message. getMessage turns all four into one JSON object, prefixed with the class
 * name, so a log line shows every field at once. The getters return the stored values as they are.
 */
package com.galdador.aopiot.sdk;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeingManagementException extends RuntimeException{
    private final static String TAG = BeingManagementException.class.getSimpleName();
    private int errorCode;
    private List<Integer> statusSubcodes;
    private String requestId;

    /**
     * The no-argument form leaves errorCode at 0 and both the subcode list and the request id
     * null.
     */
    public BeingManagementException() {}

    public BeingManagementException(String message, int errCode, List<Integer> subCodes, String requestId) {
        super(message);
        this.errorCode = errCode;
        this.statusSubcodes = subCodes;
        this.requestId = requestId;
    }

    public BeingManagementException(String message, int errCode, List<Integer> subCodes, String requestId, Throwable cause) {
        super(message, cause);
        this.errorCode = errCode;
        this.statusSubcodes = subCodes;
        this.requestId = requestId;
    }

    /**
     * Gets JSON error object string of current Error message.
     */
    @Override
    public String getMessage() {
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("errorCode", this.errorCode);
            mainObject.put("errorMessage", super.getMessage());
            // Wrapping the list makes the subcodes print as a JSON array, such as [1,2], rather
            // than as a single string.
            mainObject.put("statusSubcodes", new JSONArray(this.statusSubcodes));
            mainObject.put("requestId", this.requestId);
        }catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return "BeingManagementException: " + mainObject.toString();
    }

    public int getErrorCode() {
        return this.errorCode;
    }
    public List<Integer> getStatusSubcodes(){
        return this.statusSubcodes;
    }
    public String getRequestId() {
        return this.requestId;
    }
}
