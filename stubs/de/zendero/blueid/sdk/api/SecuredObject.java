// Stand-in for the BlueID SDK's secured object (de.zendero.blueid.sdk.api.SecuredObject), which no registry serves.
package de.zendero.blueid.sdk.api;

import java.util.Set;

public interface SecuredObject {

    String getId();

    String getName();

    /** The commands this device holds tickets for on the object. */
    Set<Command> getCommands();

    /** The command with the id, or null when no ticket grants it. */
    Command getCommandById(String commandId);

    /** The channel with the id on which a ticket grants the command, or null. */
    Channel getChannelForCommand(String channelId, Command command);
}
