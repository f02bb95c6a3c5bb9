package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Bluetooth Serial Port Profile (SPP) Client
 */
public class BtSppClient extends TransportClient {

  private static final Logger log = LoggerFactory.getLogger(BtSppClient.class);

  private String address = null;

  /**
   * Creates a BT-SPP Client for a given url.
   *
   * @param url The URL containing the address
   */
  public BtSppClient(String url) {
    // Whole url is upper-cased, so the scheme is replaced back to lower case while the address
    // stays upper case.
    url = url.toUpperCase();
    address = UrlHelper.replacePrefix(url, "BTSPP", "btspp");
  }

  @Override
  public Connection2 open() throws IOException {
    StreamConnection con;
    try {
      log.info("Opening connection to " + address);
      con = (StreamConnection) Connector.open(address);
    } catch(Exception e) {
      // A retry with the entire url lower-cased; a failure here propagates. The lower-case form is
      // kept for later opens.
      log.warn("Maybe lower case address is needed: " + e.getMessage());
      address = address.toLowerCase();
      log.info("Opening connection to " + address);
      con = (StreamConnection) Connector.open(address);
    }
    log.info("Opened " + con);
    return new StreamConnectionWrapper(con, address);
  }

}
