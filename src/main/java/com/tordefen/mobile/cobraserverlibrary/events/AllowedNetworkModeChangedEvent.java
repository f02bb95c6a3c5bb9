/*
 * Carries the new allowed network mode along with the event source. The mode can also be replaced
 * afterwards through its setter.
 */
package com.tordefen.mobile.cobraserverlibrary.events;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class AllowedNetworkModeChangedEvent extends NetworkEvent {

    private CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode;

    public CobraServerLibrary.ALLOWED_NETWORK_MODE getNetworkMode() {
        return networkMode;
    }

    public void setNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode) {
        this.networkMode = networkMode;
    }

    public AllowedNetworkModeChangedEvent(Object source, CobraServerLibrary.ALLOWED_NETWORK_MODE networkMode) {
        super(source);
        this.networkMode = networkMode;
    }
}
