/*
 * Contract for a transport client: set the timeout and filter options, then open a connection.
 */
package unnamed;

import java.io.IOException;

public interface Client {

  public void setTimeout(long timeout);

  public void setOptions(Filter filter);

  public Connection2 openConnection() throws IOException;

}
