package com.tordefen.mobile.cobraserverlibrary.models;

/**
 * Status of a command sent to the device, as returned in the server's "commandStatus" object.
 */
public class CommandStatus {

    public String commandId;
    public String highStatus;
    public String status;
    public int SMSCountAvailable;

    public CommandStatus() {
    }

    public CommandStatus(String commandId, String highStatus, String status) {
        this.commandId = commandId;
        this.highStatus = highStatus;
        this.status = status;
    }

    /**
     * This is an exact, case-sensitive match, so a null highStatus or lower-case "success" counts
     * as not successful.
     */
    public boolean isSuccess() {
        return "SUCCESS".equals(highStatus);
    }
}
