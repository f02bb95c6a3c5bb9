/*
 * Value object for a command identified by a string id. Equality, hash code and text form all
 * derive from that id alone, so two instances with the same id act as the same map key.
 */
package de.zendero.blueid.sdk.data;

import de.zendero.blueid.sdk.api.Command;

public class CommandImpl implements Command {

	private String commandId;

   public CommandImpl(String commandId) {
        this.commandId = commandId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommandImpl)) return false;

        CommandImpl command = (CommandImpl) o;

        // The id must be non-null, because both equals and hashCode dereference it.
        return commandId.equals(command.commandId);

    }

    @Override
    public int hashCode() {
        return commandId.hashCode();
    }

    @Override
    public String toString() {
        return "CommandImpl{" +
                "id='" + commandId + '\'' +
                '}';
    }

	@Override
	public String getId() {
		return commandId;
	}

}
