/*
 * Adjusts the class loader that Robolectric builds for each test method. Classes under
 * org.apache.http. and stub. are left to the parent loader instead of being instrumented and
 * reloaded. As a result, the HTTP classes come from the test classpath, and MarketServer stays one
 * shared instance across all sandboxes.
 */
package com.altero.market.enduser;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that the app's own Apache HttpClient 4.5 is used in the sandbox
 * rather than the old org.apache.http classes that android-all still carries, and the stand-in
 * server in stubs/ is loaded once, outside the sandbox.
 */
public class MarketTestRunner extends RobolectricTestRunner {

    public MarketTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stub.")
                .build();
    }
}
