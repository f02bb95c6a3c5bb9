// Stand-in for the BlueID SDK's secured object (de.zendero.blueid.sdk.api.SecuredObject), which no registry serves.
package de.zendero.blueid.sdk.api;

public interface SecuredObject {

    String getId();
}
