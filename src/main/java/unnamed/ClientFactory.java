package unnamed;

/**
 * The client factory knows how to create a client for a given url
 */
public abstract class ClientFactory {

  /**
   * Volatile so the unsynchronized fast path in getInstance sees an instance published by another
   * thread.
   */
  private static volatile ClientFactory instance;

  /**
   * Every subclass construction registers itself as the singleton; a second construction throws,
   * including one racing with getInstance's reflective load.
   */
  protected ClientFactory() {
    if (instance != null) {
      throw new RuntimeException("only one instance can be created");
    }
    instance = this;
  }

  /**
   * Creates a new client depending on the given url.
   *
   * @param url The url
   * @return The corresponding client
   */
  public abstract Client createClient(String url);

  public static ClientFactory getInstance() {
    // get the cached instance
    if (instance != null) {
      return instance;
    }
    // otherwise try to load the implementation class

    synchronized (ClientFactory.class) {
      // Re-checked under the lock so two threads missing the fast path do not both load an
      // implementation.
      if (instance != null) {
        return instance;
      }

      // load de.zendero.core.com.AndroidClientFactory
      try {
        instance = (ClientFactory) Class.forName("de.zendero.core.com.AndroidClientFactory").newInstance();
        return instance;
      } catch (Exception e) {
      }

      // load ac
      try {
        // Fallback implementation, tried only if the first class cannot be loaded or instantiated;
        // load failures are swallowed.
        instance = (ClientFactory) Class.forName("ac").newInstance();
        return instance;
      } catch (Exception e) {
      }

    }

    // Reached only when neither implementation class could be created.
    throw new RuntimeException("can't find a factory implementation! Have you included com-jse or com-jme?");
  }

}
