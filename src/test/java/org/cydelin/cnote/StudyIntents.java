/*
 * Helpers for the study tests. One takes the next intent an activity started and fails when there
 * is none. The other checks that an intent opens the Bible page at a given edition and verse.
 */
package org.cydelin.cnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.cydelin.bx.BxActivity;
import org.robolectric.Shadows;

/** What the study screens start: the next started activity, and the Bible opened at a verse. */
final class StudyIntents {
	private StudyIntents() {}

	static Intent started(Activity activity) {
		// Robolectric removes the intent it returns, so each call sees the following start.
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	static void assertBible(Intent intent, String edition, int book, int chapter, int verse) {
		assertNotNull(intent);
		assertEquals(BxActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(edition, intent.getStringExtra("extraEdition"));
		assertEquals(book, intent.getIntExtra("extraBookNbr", 0));
		assertEquals(chapter, intent.getIntExtra("extraChapterNbr", 0));
		assertEquals(verse, intent.getIntExtra("extraVerseNbr", 0));
	}
}
