// Stand-in for the BlueID SDK's trust center failure (de.zendero.blueid.sdk.api.exceptions.RemoteException), which no registry serves.
package de.zendero.blueid.sdk.api.exceptions;

public class RemoteException extends Exception {
}
