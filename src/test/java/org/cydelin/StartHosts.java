package org.cydelin;

/** Registers the host stand-ins from stubs/ that the start and the tests need. */
public final class StartHosts {
	private StartHosts() {}

	public static void register() {
	}
}
