package com.velsavan.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;

/**
 * Runs each test in a sandbox of its own, so that the SDK's singletons (ZenApp and the modules)
 * start afresh for each test as they do for each run of the app. The run ends with its test
 * (SdkStart.endRun): the threads of a sandbox outlive it, but none of them reaches the network.
 */
public class FreshSandboxRunner extends RobolectricTestRunner {
    public FreshSandboxRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("sandbox." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Class.forName(SdkStart.class.getName(), true, bootstrappedMethod.getDeclaringClass().getClassLoader())
                    .getMethod("endRun").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }
}
