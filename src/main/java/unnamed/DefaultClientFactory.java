/*
 * Chooses a transport client from the URL's scheme prefix. Prefixes are checked case-sensitively
 * in order, and an unknown scheme throws a RuntimeException.
 */
package unnamed;

public class DefaultClientFactory extends ClientFactory {

  @Override
  public Client createClient(String url) {
    // Parsed for every URL, but only the btspp and file branches use the result.
    ConnectionUrl u = new ConnectionUrl(url);

    TransportClient client;

    if (url.startsWith("http:") || url.startsWith("https:")) {
      client = new HttpClient(url);
    } else if (url.startsWith("btspp:")) {
      // Without the javax.bluetooth API, uses the socket-based client with the parsed address and
      // channel. Otherwise the SPP client is used.
      if(!BluetoothAvailability.isAvailable()){
        BtClassicClient btClient = new BtClassicClient();
        client = btClient;
        btClient.connect(u.getAddress(), u.getChannel());
      }
      else {
        client = new BtSppClient(url);
      }
    } else if (url.startsWith("socket:")) {
      client = new SocketClient(url);
    } else if (url.startsWith("local:")) {
      client = new LocalClient(url);
    } else if (url.startsWith("ssl:")) {
      client = new SslClient(url);
    } else if (url.startsWith("file:")) {
      client = new FileClient(u.getPath());
    } else if (url.startsWith("btlespp:")) {
      client = new BtleSppClient(url);
    } else {
      throw new RuntimeException("no client exists that can handle the url " + url);
    }

    return client;
  }

}
