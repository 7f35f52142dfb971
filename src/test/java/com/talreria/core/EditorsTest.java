/*
 * Exercises the note and location-key editors by building each from an intent, with or without the
 * object extra, editing the text field and clicking back, cancel or email. The checks cover the
 * "notes" shared preferences, the keys in PasskeysManager, the latest toast, the intent started
 * and whether the editor finishes. Notes are stored with a millisecond time stamp as the key and
 * the trimmed text as the value. A saved location key also sets startSession on both tracker
 * fields of App. An empty entry is refused and leaves the editor open.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talreria.core.model.Note;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	/**
	 * The application context reads the same preferences file and PasskeysManager singleton that
	 * the activities write.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private EditNotesActivity openNote(Note note) {
		Intent intent = new Intent(context, EditNotesActivity.class).putExtra(EditNotesActivity.NOTE_PARAM, note);
		return Robolectric.buildActivity(EditNotesActivity.class, intent).setup().get();
	}

	private EditPasskeyActivity openPasskey(Passkey passkey) {
		Intent intent = new Intent(context, EditPasskeyActivity.class);
		// With no extra the editor adds a new key; with one it replaces the key it was given.
		if (passkey != null) {
			intent.putExtra(EditPasskeyActivity.PASSKEY_PARAM, passkey);
		}
		return Robolectric.buildActivity(EditPasskeyActivity.class, intent).setup().get();
	}

	private static Note note(String text, Date lastModified) {
		Note note = new Note();
		note.setNote(text);
		note.setLastModified(lastModified);
		return note;
	}

	private Map<String, ?> storedNotes() {
		// The notes editor keeps its notes in the private "notes" preferences file, with stamp
		// strings as keys.
		return context.getSharedPreferences("notes", Context.MODE_PRIVATE).getAll();
	}

	@Test
	public void savingAStoredNoteReplacesItWithOneStampedNow() {
		// A note with a date, here Date(1000), counts as one already stored; without a date it is
		// new.
		EditNotesActivity activity = openNote(note("Buy chips\nat the cage", new Date(1000)));
		EditText text = activity.findViewById(R.id.NoteText);
		assertEquals("Buy chips\nat the cage", text.getText().toString());
		assertEquals("My Notes", ((TextView) activity.findViewById(R.id.toolsTitle)).getText().toString());

		// The new key is the save time in milliseconds, so it must be at least this value taken
		// just before the click.
		long before = System.currentTimeMillis();
		text.setText("  Buy more chips  ");
		activity.findViewById(R.id.back).performClick();

		Map<String, ?> notes = storedNotes();
		// One entry, not two: saving replaces the note stamped 1000 with one stamped now.
		assertEquals(1, notes.size());
		String stamp = notes.keySet().iterator().next();
		assertTrue(Long.parseLong(stamp) >= before);
		// Leading and trailing spaces are trimmed from the stored text.
		assertEquals("Buy more chips", notes.get(stamp));
		assertEquals("Note \"Buy more chips\" saved", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void savingANoteWithoutDateAddsIt() {
		// First a dated note is stored; then an empty undated note is refused, so there is still
		// one entry.
		openNote(note("First", new Date(1000))).findViewById(R.id.back).performClick();
		openNote(note("", null)).findViewById(R.id.back).performClick();
		assertEquals(1, storedNotes().size());

		EditNotesActivity activity = openNote(note("", null));
		((EditText) activity.findViewById(R.id.NoteText)).setText("Second");
		activity.findViewById(R.id.back).performClick();
		// An undated note with text is added beside the first, giving two entries.
		assertEquals(2, storedNotes().size());
	}

	@Test
	public void whitespaceOnlyNoteIsNotSaved() {
		// Text of only spaces, newline and tab counts as empty after trimming, so nothing is
		// stored and the editor stays open for more typing.
		EditNotesActivity activity = openNote(note(" \n\t ", null));
		activity.findViewById(R.id.back).performClick();
		assertEquals("The note is empty", ShadowToast.getTextOfLatestToast());
		assertTrue(storedNotes().isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emailSendsTheNoteWithPreambleAndPostfix() {
		EditNotesActivity activity = openNote(note("Table 7\nseat 3", null));
		activity.findViewById(R.id.email).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/plain", email.getType());
		// The subject is the note's first line, here "Table 7" from "Table 7\nseat 3".
		assertEquals("Table 7", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the full note followed by two fixed lines from the app, each after a blank
		// line.
		assertEquals("Table 7\nseat 3\n\nShared from the River City Casino app:\n\nSent from the River City Casino app",
				email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cancelClosesBothEditors() {
		EditNotesActivity notes = openNote(note("Keep", new Date(1000)));
		// Cancel finishes both editors without storing a note or a key.
		notes.findViewById(R.id.cancel).performClick();
		assertTrue(notes.isFinishing());
		EditPasskeyActivity passkeys = openPasskey(null);
		passkeys.findViewById(R.id.cancel).performClick();
		assertTrue(passkeys.isFinishing());
		assertTrue(storedNotes().isEmpty());
		assertTrue(PasskeysManager.getInstance(context).getAllPasskeys().isEmpty());
	}

	@Test
	public void savingAPasskeyReplacesThePassedOneAndRestartsAnalyticsSessions() {
		Passkey old = new Passkey();
		// The key is stored first and then passed to the editor, so the save must replace that
		// entry rather than add a second.
		old.setKey("hidden-center%7C%7Cdowntown");
		PasskeysManager.getInstance(context).savePasskey(old);
		EditPasskeyActivity activity = openPasskey(old);
		EditText key = activity.findViewById(R.id.KeyText);
		assertEquals("hidden-center%7C%7Cdowntown", key.getText().toString());
		assertEquals("Enter your Location Key", ((TextView) activity.findViewById(R.id.enterPasskeyText)).getText().toString());

		// Surrounding spaces are trimmed before the key is stored and shown in the toast.
		key.setText(" hidden-center%7C%7Criverside ");
		activity.findViewById(R.id.back).performClick();

		List<Passkey> stored = PasskeysManager.getInstance(context).getAllPasskeys();
		assertEquals(1, stored.size());
		assertEquals("hidden-center%7C%7Criverside", stored.get(0).getKey());
		// Saving a key sets startSession on both tracker fields of App.
		assertTrue(App.mGaTracker.startSession);
		assertTrue(App.mBallyGaTracker.startSession);
		assertEquals("Location Key hidden-center%7C%7Criverside saved", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void passkeyWithoutExtraIsAddedAndAnEmptyOneRefused() {
		Passkey old = new Passkey();
		old.setKey("first");
		PasskeysManager.getInstance(context).savePasskey(old);

		EditPasskeyActivity empty = openPasskey(null);
		// An empty key with no extra is refused: a toast, the editor stays open and no tracker
		// session is restarted.
		empty.findViewById(R.id.back).performClick();
		assertEquals("Please enter a location key", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
		assertFalse(App.mGaTracker.startSession);

		EditPasskeyActivity activity = openPasskey(null);
		((EditText) activity.findViewById(R.id.KeyText)).setText("second");
		activity.findViewById(R.id.back).performClick();
		List<Passkey> stored = PasskeysManager.getInstance(context).getAllPasskeys();
		// A key added without an extra is appended after the existing one, so stored order is save
		// order.
		assertEquals(2, stored.size());
		assertEquals("first", stored.get(0).getKey());
		assertEquals("second", stored.get(1).getKey());
	}
}
