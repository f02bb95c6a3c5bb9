package unnamed;

import de.zendero.blueid.sdk.api.Channel;

/*
 * Callback to handle new data channels
 */
public interface ChannelListener {

  /**
   * Called with a new channel.
   *
   * @param newChannel The new channel
   */
  public void onChannel(Channel newChannel);

}
