package org.cydelin;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs each test in a sandbox of its own, as Android runs each start of the app in a new process:
 * the app keeps its state in static fields (MyDB, MyApp, AxEvents, the controllers), which Robolectric's
 * shared sandbox would otherwise carry from one test into the next. It then gives the application back
 * the language MyApp.attachBaseContext set, as a device keeps it (TestDevice.keepAppLocale).
 */
public class AppTestRunner extends RobolectricTestRunner {

	static {
		// The JDK's TLS, which the web service stand-in's HTTPS uses, reads its curves once per JVM. It does so
		// here, before Robolectric puts Conscrypt first among the providers, as Conscrypt can't read them all.
		try {
			SSLContext.getDefault().createSSLEngine();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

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

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		super.beforeTest(sandbox, method, bootstrappedMethod);
		sandbox.bootstrappedClass(TestDevice.class).getMethod("keepAppLocale").invoke(null);
	}
}
