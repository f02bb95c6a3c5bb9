// Stand-in for the BlueID SDK's command (de.zendero.blueid.sdk.api.Command), which no registry serves.
package de.zendero.blueid.sdk.api;

public interface Command {

    String getId();
}
