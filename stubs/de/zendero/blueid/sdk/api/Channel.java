// Stand-in for the BlueID SDK's channel (de.zendero.blueid.sdk.api.Channel), which no registry serves.
package de.zendero.blueid.sdk.api;

public interface Channel {

    String getId();
}
