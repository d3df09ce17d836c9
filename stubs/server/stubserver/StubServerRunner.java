package stubserver;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner with the local server replacement started first, before Robolectric
 * creates the app (MainApplication.onCreate already asks the servers for the config).
 */
public class StubServerRunner extends RobolectricTestRunner {
    public StubServerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServer.ensureStarted();
    }
}
