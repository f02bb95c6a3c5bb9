// Stand-in for the BlueID SDK's authorization states (de.zendero.blueid.sdk.api.response.AuthorizationStatus), which no registry serves.
package de.zendero.blueid.sdk.api.response;

public enum AuthorizationStatus {
    TICKET_NOT_VALID_YET
}
