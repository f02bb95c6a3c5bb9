// Stand-in for the BlueID SDK's refused command (de.zendero.blueid.sdk.api.exceptions.AuthorizationException), which no registry serves.
// The stand-in's vehicle unit never refuses a granted command, so nothing here throws it.
package de.zendero.blueid.sdk.api.exceptions;

import de.zendero.blueid.sdk.api.response.AuthorizationStatus;

public class AuthorizationException extends Exception {

    private AuthorizationStatus status;

    public AuthorizationStatus getStatus() {
        return status;
    }
}
