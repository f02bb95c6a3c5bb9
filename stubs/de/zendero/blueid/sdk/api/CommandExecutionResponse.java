// Stand-in for the BlueID SDK's command answer (de.zendero.blueid.sdk.api.CommandExecutionResponse), which no registry serves.
package de.zendero.blueid.sdk.api;

public class CommandExecutionResponse {

    private final int responseCode;

    public CommandExecutionResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
