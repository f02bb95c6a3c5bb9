package com.tordefen.mobile.cobraserverlibrary;

import org.json.JSONObject;

/**
 * Network Error occured if errorCode is negative
 *
 *
 */
public class CobraNetworkException extends Exception {

    /**
     * Every code is negative. ERR_NO_CONNECTION is handled specially in buildFromException.
     */
    public static final int ERR_NO_CONNECTION = -1;
    public static final int ERR_HTTP = -1000;
    public static final int ERR_JSON = -2000;
    public static final int ERR_COMMAND = -3000;
    public static final int ERR_GENERIC = -10000;
    private int errorCode;
    private String errCodeStr;

    /**
     * Instantiates a new cobra network exception.
     *
     * @param errCode
     *            the error code
     * @param errCodeStr
     *            the error code string
     * @param detailMessage
     *            the detail message
     * @param throwable
     *            the throwable
     */
    public CobraNetworkException(int errCode, String errCodeStr, String detailMessage, Throwable throwable) {
        // errCodeStr keeps the server's raw error code, such as a JSON "code" value, for callers
        // to check.
        super(detailMessage, throwable);
        errorCode = errCode;
        this.errCodeStr = errCodeStr;
    }


    /**
     * Leaves errCodeStr null.
     */
    public CobraNetworkException(int errCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        errorCode = errCode;
    }


    /**
     * Builds the from exception.
     *
     * @param errCode
     *            the error code
     * @param sourceExc
     *            the source exc
     * @param message
     *            the message
     * @return the cobra network exception
     */
    public static CobraNetworkException buildFromException(int errCode, Exception sourceExc, String message) {
        // Builds the user-facing message. A missing connection uses the localized
        // "no_connection_available" string if that resource exists. Any other code tries to read a
        // JSON body of the form {"error":{"code":...,"message":...}} from message.
        CobraNetworkException cnExc;
        // if no conn available just show "No Connection" message
        if (errCode == ERR_NO_CONNECTION) {
            int msgKey = CobraServerLibrary.getInstance().ctx.getResources().getIdentifier("no_connection_available", "string", CobraServerLibrary.getInstance().ctx.getPackageName());
            if (msgKey != 0) {
                String errCodeMsg = CobraServerLibrary.getInstance().ctx.getString(msgKey);
                cnExc = new CobraNetworkException(errCode, errCodeMsg, sourceExc);

            } else {
                cnExc = new CobraNetworkException(errCode, message, sourceExc);
            }
        }
        // http protocol error check the error code if there is a json error code translate it
        else {
            // If the body is not JSON or has no "code", the exception is swallowed and the raw
            // message is used as is.
            if (message != null && message.length() > 0) {
                try {
                    JSONObject errJSON = new JSONObject(message);
                    if (errJSON.has("error")) {

                        JSONObject errObj = errJSON.optJSONObject("error");
                        if (errObj != null) {
                            String errCodeStr = errObj.getString("code");
                            //try to translate the error code
                            String errCodeMsg = errObj.optString("message");

                            // The server's error code is used as a string resource name. When a
                            // resource with that name exists, it replaces the server's message.
                            int msgKey = CobraServerLibrary.getInstance().ctx.getResources().getIdentifier(errCodeStr, "string", CobraServerLibrary.getInstance().ctx.getPackageName());
                            if (msgKey != 0) {
                                errCodeMsg = CobraServerLibrary.getInstance().ctx.getResources().getString(msgKey);
                            }

                            cnExc = new CobraNetworkException(errCode, errCodeStr, errCodeMsg, sourceExc);
                            return cnExc;
                        }

                    }
                } catch (Exception e) {
                }
            }
            // A null or empty message falls back to the translated "unexpected.error" text.
            if (message == null || message.length() == 0) {
                message = Utils.translate("unexpected.error");
            }

            cnExc = new CobraNetworkException(errCode, message, sourceExc);

        }
        return cnExc;
    }

    /**
     * Gets the error code.
     *
     * @return the error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Gets the original error code as a string
     *
     * @return the original error code string
     */
    public String getErrCodeStr() {
        return errCodeStr;
    }

    /**
     * Sets the  the original error code string
     *
     */
    public void setErrCodeStr(String errCodeStr) {
        this.errCodeStr = errCodeStr;
    }


}
