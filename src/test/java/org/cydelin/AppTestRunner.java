package org.cydelin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, as Android runs each start of the app in a new process:
 * the app keeps its state in static fields (MyDB, MyApp, AxEvents, the controllers), which Robolectric's
 * shared sandbox would otherwise carry from one test into the next.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// a configuration that differs per test gives the test a fresh sandbox (class loader)
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("org.cydelin.fresh." + method.getDeclaringClass().getName() + "." + method.getName())
				.build();
	}
}
