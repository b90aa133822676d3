package org.cydelin.bx;

import org.cydelin.StartHosts;
import org.cydelin.cnote.MyTool;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxTools;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The Bible tests' start and end: the host stand-ins, the app's Bible state as a fresh install has it, and its
 * preferences cleared after the test.
 */
final class FreshBible extends ExternalResource {

	@Override
	protected void before() {
		StartHosts.register();
		reset();
	}

	@Override
	protected void after() {
		AxTools.mPreferences.edit().clear().commit();
	}

	/** The app keeps its databases and preferences in statics that outlive one test's application. */
	static void reset() {
		AxTools.init(RuntimeEnvironment.getApplication());
		AxTools.mPreferences.edit().clear().commit();
		MyDB.clearDefaultEditionCode();
		MyDB.getDB().getEditionDB("@@").delete("Star", null, null);
		MyDB.getDB().getEditionDB("@@").delete("MyVerse", null, null);
		MyTool.editingEBCV = null;
		MyTool.editingMemo = null;
		MyTool.editingDetail = null;
		MyTool.editingBookAbbrev = null;
	}
}
