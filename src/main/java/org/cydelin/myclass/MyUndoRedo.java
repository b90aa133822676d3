/*
 * Keeps an undo/redo history for a TextView. It watches every text change and stores each one as a
 * start offset, the replaced text and the inserted text. The inner watcher feeds EditHistory, a
 * list with a cursor: items before the cursor can be undone, items from it on can be redone, and
 * adding a new edit discards the redo tail. undo and redo replay items one at a time, reversing or
 * reapplying each replacement while a shared flag mutes the watcher. They keep going until a step
 * signals a stop, so a run of single-character edits is handled together. The history can be saved
 * to and loaded from SharedPreferences, guarded by a hash of the current text.
 */
package org.cydelin.myclass;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.LinkedList;

import org.cydelin.share.AxDebug;

public class MyUndoRedo {
	private static final boolean DEBUG = false;

	/**
	 * Returned by the per-step methods to end an undo or redo run; a step whose returned text is
	 * exactly this single space also ends the run.
	 */
	private static final String STOP_STRING = " ";

	private final EditHistory mEditHistory;

	private final EditTextChangeListener mChangeListener;

	/**
	 * Set only around the replace calls in the per-step methods so the watcher skips those changes
	 * instead of recording them as new edits.
	 */
	private boolean mIsUndoOrRedo = false;

	private final TextView mTextView;

	public MyUndoRedo(TextView textView) {
		mTextView = textView;
		mEditHistory = new EditHistory();
		mChangeListener = new EditTextChangeListener();
		// From here on every change to the text, including the one made by clear(), goes into the
		// history until disconnect() is called.
		mTextView.addTextChangedListener(mChangeListener);
	}

	/**
	 * Returns true both when nothing was stored under key and when the whole state loaded. False
	 * means a hash mismatch or a missing entry, and the caller then empties the partly filled
	 * history.
	 */
	private boolean doRestorePersistentState(SharedPreferences prefs, String key) {
		// Ensure there's a state to restore
		String hashString = prefs.getString(key + ".hash", null);
		if (hashString == null) {
			return true;
		}

		// Ensure there's a match with the hash
		int hash = Integer.valueOf(hashString);
		// Stored offsets index into the exact text they were recorded on, so a different String
		// hash rejects the whole saved history.
		if (hash != mTextView.getText().toString().hashCode()) {
			return false;
		}

		// Restore the edit stack state
		mEditHistory.clear();
		// Set before the items are added so that each add trims against the saved limit; -1 when
		// absent leaves trimming off.
		mEditHistory.mmMaxHistorySize = prefs.getInt(key + ".maxSize", -1);
		int count = prefs.getInt(key + ".size", -1);
		if (count == -1) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			String token = key + "." + i;
			int start = prefs.getInt(token + ".start", -1);
			String before = prefs.getString(token + ".before", null);
			String after = prefs.getString(token + ".after", null);
			if (start == -1 || before == null || after == null) {
				return false;
			}
			// add moves the cursor forward once per item; the saved cursor read below overwrites
			// that count.
			mEditHistory.add(new EditItem(start, before, after));
		}
		mEditHistory.mmPosition = prefs.getInt(key + ".position", -1);
		if (mEditHistory.mmPosition == -1) {
			return false;
		}

		return true;
	}

	/**
	 * True as soon as any single char lies in one of three CJK ideograph blocks; the per-step
	 * methods use it to end a run at such text.
	 */
	private static boolean isChinese(String txt) {
		for (int i = 0; i < txt.length(); i++) {
			Character.UnicodeBlock ub = Character.UnicodeBlock.of(txt.charAt(i));
			if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(ub)
					|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(ub)
					|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(ub)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reapplies the item at the cursor, advances the cursor, and returns the inserted text so the
	 * run can go on. It returns STOP_STRING when nothing is left to redo, when the inserted text
	 * contains CJK ideographs or is a single space, or when the edit replaced more than one
	 * character.
	 */
	private String redoEachChar() {
		final EditItem editItem = mEditHistory.getNext();

		if (editItem == null) {
			return STOP_STRING;
		}

		Editable editable = mTextView.getEditableText();
		int start = editItem.mmStart;
		// The range to replace is as long as the text the edit originally removed, which sits at
		// start again once that edit has been undone.
		int end = start + (editItem.mmBefore != null ? editItem.mmBefore.length() : 0);

		mIsUndoOrRedo = true;
		try {
			editable.replace(start, end, editItem.mmAfter);
		}
		catch (Exception e) {
			// If the stored range no longer fits the text, the whole text is replaced by the
			// inserted text.
			editable.clear();
			editable.append(editItem.mmAfter);
		}
		mIsUndoOrRedo = false;

		// Remove underline spans from the text
		for (Object o : editable.getSpans(0, editable.length(), UnderlineSpan.class)) {
			// Every underline span in the whole text is dropped, not only those in the replaced
			// range.
			editable.removeSpan(o);
		}

		// Sets the cursor position
		Selection.setSelection(editable, editItem.mmAfter != null ? start + editItem.mmAfter.length() : start);

		if (isChinese(editItem.mmAfter.toString())) {
			return STOP_STRING;
		}
		else if (editItem.mmAfter.toString().equals(STOP_STRING)) {
			return STOP_STRING;
		}
		else if (editItem.mmBefore.toString().length() > 1) {
			return STOP_STRING;
		}
		else {
			return editItem.mmAfter.toString();
		}
	}

	/**
	 * Moves the cursor back and reverses that item by putting its removed text back over its
	 * inserted text. It returns the inserted text to continue, or STOP_STRING when nothing is
	 * left, the inserted text has CJK ideographs, the cursor lands on 1, or the removed text was a
	 * single space or longer than one character. Example: single-letter inserts a, b, c at cursor
	 * 3; undo removes c (cursor 2, returns "c"), then b (cursor 1, stop), leaving a.
	 */
	private String undoEachChar() {
		final EditItem editItem = mEditHistory.getPrevious();

		if (editItem == null) {
			return STOP_STRING;
		}

		boolean isFirstItem = (mEditHistory.mmPosition == 1) ? true : false;

		Editable editable = mTextView.getEditableText();
		int start = editItem.mmStart;
		int end = start + (editItem.mmAfter != null ? editItem.mmAfter.length() : 0);

		mIsUndoOrRedo = true;
		// Clamped to the current length so a range recorded on longer text still ends inside it.
		Editable newEditable = editable.replace(start, Math.min(end, editable.length()), editItem.mmBefore);
		mIsUndoOrRedo = false;

		// Remove underline spans from the text
		for (Object o : newEditable.getSpans(0, newEditable.length(), UnderlineSpan.class)) {
			newEditable.removeSpan(o);
		}
		// Sets the cursor position
		Selection.setSelection(newEditable, editItem.mmBefore != null ? start + editItem.mmBefore.length() : start);

		if (isChinese(editItem.mmAfter.toString())) {
			return STOP_STRING;
		}
		else if (isFirstItem) {
			return STOP_STRING;
		}
		else if (editItem.mmBefore.toString().equals(STOP_STRING)) {
			return STOP_STRING;
		}
		else if (editItem.mmBefore.toString().length() > 1) {
			return STOP_STRING;
		}
		else {
			return editItem.mmAfter.toString();
		}
	}

	/**
	 * This replacement is not muted, so the watcher records the clearing as an ordinary edit that
	 * can be undone.
	 */
	public void clear() {
		Editable editable = mTextView.getEditableText();
		editable.replace(0, editable.length(), "");
	}

	public void clearHistory() {
		mEditHistory.clear();
	}

	public void disconnect() {
		mTextView.removeTextChangedListener(mChangeListener);
	}

	/**
	 * Redo is possible while items remain at or after the cursor.
	 */
	public boolean getCanRedo() {
		return mEditHistory.mmPosition < mEditHistory.mmHistory.size();
	}

	public boolean getCanUndo() {
		return mEditHistory.mmPosition > 0;
	}

	public void redo() {
		String c = "";
		while (true) {
			c = redoEachChar();
			if (c.equals(STOP_STRING)) {
				break;
			}
		}
	}

	/**
	 * On any failure the history is left empty rather than half loaded; a saved state recorded on
	 * other text counts as a failure.
	 */
	public boolean restorePersistentState(SharedPreferences prefs, String key)
			throws IllegalStateException {
		boolean result = doRestorePersistentState(prefs, key);
		if (!result) {
			mEditHistory.clear();
		}
		return result;
	}

	public void setMaxHistorySize(int maxHistorySize) {
		mEditHistory.setMaxHistorySize(maxHistorySize);
	}

	/**
	 * Writes key.hash, key.maxSize, key.position and key.size, plus key.i.start, key.i.before and
	 * key.i.after for each item i, which is the layout doRestorePersistentState reads back.
	 * Nothing is saved until the caller commits or applies the editor.
	 */
	public void storePersistentState(SharedPreferences.Editor editor, String key) {
		// weak hash of the content to verify restore compatibility
		editor.putString(key + ".hash", String.valueOf(mTextView.getText().toString().hashCode()));

		// history data
		editor.putInt(key + ".maxSize", mEditHistory.mmMaxHistorySize);
		editor.putInt(key + ".position", mEditHistory.mmPosition);
		editor.putInt(key + ".size", mEditHistory.mmHistory.size());

		int i = 0;
		for (EditItem item : mEditHistory.mmHistory) {
			String token = key + "." + i;
			editor.putInt(token + ".start", item.mmStart);
			editor.putString(token + ".before", item.mmBefore.toString());
			editor.putString(token + ".after", item.mmAfter.toString());
			i++;
		}
	}

	public void undo()
	{
		String c = "";
		while (true) {
			c = undoEachChar();
			if (c.equals(STOP_STRING)) {
				break;
			}
		}
	}

	/**
	 * A list of edits plus a cursor, mmPosition, which counts the items currently applied: 0 means
	 * nothing to undo and mmHistory.size() means nothing to redo.
	 */
	private final class EditHistory {
		private int mmPosition = 0;
		/**
		 * -1 means no limit; any value of 0 or more caps the list length.
		 */
		private int mmMaxHistorySize = -1;
		private final LinkedList<EditItem> mmHistory = new LinkedList<EditItem>();

		/**
		 * Discards every redoable item beyond the cursor before appending, so a new edit made
		 * after an undo ends the redo branch.
		 */
		private void add(EditItem item) {
			while (mmHistory.size() > mmPosition) {
				mmHistory.removeLast();
			}
			mmHistory.add(item);
			mmPosition++;

			if (mmMaxHistorySize >= 0) {
				trimHistory();
			}
		}

		private void clear()
		{
			mmPosition = 0;
			mmHistory.clear();
		}

		/** returns the current Item and increments position */
		private EditItem getNext()
		{
			if (mmPosition >= mmHistory.size()) {
				return null;
			}

			EditItem item = mmHistory.get(mmPosition);
			mmPosition++;
			return item;
		}

		/** decrements position and returns the current Item */
		private EditItem getPrevious()
		{
			if (mmPosition == 0) {
				return null;
			}

			EditItem item;
			mmPosition--;
			item = mmHistory.get(mmPosition);

			return item;
		}

		private void setMaxHistorySize(int maxHistorySize)
		{
			mmMaxHistorySize = maxHistorySize;

			if (mmMaxHistorySize >= 0) {
				trimHistory();
			}
		}

		/**
		 * Drops the oldest items first and moves the cursor down with them; example: limit 2 with
		 * items a, b, c at cursor 3 becomes b, c at cursor 2. The cursor is clamped at 0 when
		 * dropped items had already been undone.
		 */
		private void trimHistory()
		{
			while (mmHistory.size() > mmMaxHistorySize) {
				mmHistory.removeFirst();
				mmPosition--;
			}

			if (mmPosition < 0) {
				mmPosition = 0;
			}
		}
	}

	private final class EditItem {
		private final int mmStart;
		private final CharSequence mmBefore;
		private final CharSequence mmAfter;

		public EditItem(int start, CharSequence before, CharSequence after)
		{
			mmStart = start;
			mmBefore = before;
			mmAfter = after;
		}
	}

	/**
	 * Records each text change not made by undo or redo. beforeTextChanged keeps the replaced text
	 * and onTextChanged the new text, and the pair becomes one history item unless
	 * removeDummyHistory merges or cancels it.
	 */
	private final class EditTextChangeListener implements TextWatcher {
		/**
		 * Results of removeDummyHistory: no merge, a change that emptied its range, or a change
		 * that put back the same text.
		 */
		private static final int START_INVALID = 0;
		private static final int START_EMPTY_STRING = 1;
		private static final int START_SAME_STRING = 2;

		private CharSequence mBeforeChange;
		private CharSequence mAfterChange;
		private int mStart;
		private boolean mAnyUnderlineSpan = false;

		/**
		 * Looks for a chain of items ending at the cursor that all start at this change's offset,
		 * where each item's inserted text equals the text the next one replaced and the oldest
		 * item inserted into empty text. If the current change deletes that text or rewrites it
		 * unchanged, the chain is removed. Example: items (5, "", "a") and (5, "a", "ab") at
		 * indexes 1 and 2, then "ab" at 5 rewritten as "ab", gives START_SAME_STRING and drops
		 * both.
		 */
		private int removeDummyHistory()
		{
			// If newly inserted text is empty or no insertion has been made
			int l = mAfterChange.toString().equals("") ? START_EMPTY_STRING
					: mAfterChange.toString().equals(mBeforeChange.toString()) ? START_SAME_STRING
					: START_INVALID;
			if (l == START_INVALID) {
				return START_INVALID; // The method ends
			}

			// And the position is greater than 0
			if (mEditHistory.mmPosition <= 0) {
				return START_INVALID; // The method ends
			}

			// Walk back through the history while each item starts at this change
			// and its after text matches the expected text, until an item that was inserted
			// into empty text is found.
			boolean isEmptyStringSnapshot = false;
			EditItem item;
			CharSequence expected = null;
			int i = mEditHistory.mmPosition - 1;
			int endPosition = i;

			item = mEditHistory.mmHistory.get(i);
			expected = mBeforeChange;

			// The loop never examines index 0, so a chain that would need the first item is never
			// merged.
			while (i > 0) {
				if (item.mmStart != mStart || !item.mmAfter.toString().equals(expected.toString())) {
					break;
				}

				if (item.mmBefore.toString().equals("")) {
					isEmptyStringSnapshot = true;
					break;
				}

				i--;
				if (i > 0) {
					expected = item.mmBefore;
					item = mEditHistory.mmHistory.get(i);
				}
				else {
					break;
				}
			}

			// startPosition is the oldest chain item, endPosition the newest, which is the last
			// applied item.
			int startPosition = isEmptyStringSnapshot ? i : -1;

			if (!isEmptyStringSnapshot) {
				return START_INVALID; // The method ends
			}

			// Items past the position can no longer be redone once the history below them changes
			while (mEditHistory.mmHistory.size() > mEditHistory.mmPosition) {
				mEditHistory.mmHistory.removeLast();
			}
			// Clear all data from startPosition to endPosition
			for (i = endPosition; i >= startPosition; i--) {
				// Removing from the newest index down keeps the lower indexes valid, and the
				// cursor falls by one per removed item.
				mEditHistory.mmHistory.remove(i);
				mEditHistory.mmPosition--;
			}

			return l;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			if (mIsUndoOrRedo) {
				return;
			}

			// Holds the text about to be replaced; onTextChanged pairs it with the new text.
			mBeforeChange = s.subSequence(start, start + count);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if (mIsUndoOrRedo) {
				return;
			}

			// If the reported range does not fit s, the change is skipped and nothing is recorded.
			try {
				mAfterChange = s.subSequence(start, start + count);
			} catch (IndexOutOfBoundsException e) {
				return;
			}
			mStart = start;

			AxDebug.info(this, "Add history=" + start + "," + mBeforeChange + "," + mAfterChange);

			int l = removeDummyHistory();

			switch (l) {
				case START_EMPTY_STRING:
					AxDebug.info(this, "result=EmptyString");
					// Just clear history (done) and don't store empty
					// snapshot
					break;
				// The removed chain becomes one item that inserts the final text into empty text,
				// so a later deletion of that text can cancel it in turn.
				case START_SAME_STRING:
					AxDebug.info(this, "result=AddHistory;SameString");
					mEditHistory.add(new EditItem(start, "", mAfterChange));
					break;
				// Ordinary change, stored as the replaced and inserted text at start.
				default:
					AxDebug.info(this, "result=AddHistory");
					mEditHistory.add(new EditItem(start, mBeforeChange, mAfterChange));
					break;
			}

			for (int i=0; i<mEditHistory.mmHistory.size(); i++) {
				AxDebug.info(this, "Show History..." + i + " " + mEditHistory.mmHistory.get(i).mmStart + ", "
						+ String.valueOf(mEditHistory.mmHistory.get(i).mmBefore) + ", "
						+ String.valueOf(mEditHistory.mmHistory.get(i).mmAfter));
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	}
}
