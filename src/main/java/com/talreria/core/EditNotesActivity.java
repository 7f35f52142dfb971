/*
 * Lets the user edit a note passed in the intent, then save it, email it or leave. Saving replaces
 * the passed note with a new dated note built from the trimmed text. Emailing builds a message
 * from the same text without storing anything. Screen styling and the starting text come from the
 * application configuration.
 */
package com.talreria.core;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.Date;

public class EditNotesActivity extends BaseAppActivity implements View.OnClickListener {

	public static final String NOTE_PARAM = "note";

	public NotesManager getNotesManager() {
		return NotesManager.getInstance(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_notes_view);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		ApplicationConfiguration ac = getApplicationConfiguration();
		// The editor text is only filled in initUI, so without a configuration the screen opens
		// with an empty note.
		if (ac != null) {
			initUI(ac);
		}

	}

	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			// Trimmed, so text made only of spaces or line breaks counts as empty and shows the
			// noteEmpty message instead of saving.
			String noteText = ((EditText) findViewById(R.id.NoteText)).getText().toString().trim();
			if (noteText.length() > 0) {
				Note oldNote = (Note) getIntent().getSerializableExtra(NOTE_PARAM);
				// Only a note with a last-modified date is removed first; when the date is null
				// nothing is removed and the save just adds a note.
				if (oldNote.getLastModified() != null) {
					getNotesManager().removeNote(oldNote);
				}
				// Saving builds a new Note rather than updating the old one, so the stored copy
				// always carries the current time.
				Note note = new Note();
				note.setLastModified(new Date());
				note.setNote(noteText);
				getNotesManager().saveNote(note);
				Toast.makeText(this, getString(R.string.noteSaved, note.getTitle()), Toast.LENGTH_LONG).show();
				finish();
			} else
				Toast.makeText(this, getString(R.string.noteEmpty), Toast.LENGTH_LONG).show();
		} else if (v.getId() == R.id.email) {
			String noteText = ((EditText) findViewById(R.id.NoteText)).getText().toString().trim();

			Note note = new Note();
			note.setNote(noteText);
			// This Note is never saved; it only serves to derive the mail subject from the typed
			// text through getTitle.
			String subject = note.getTitle();
			String content = note.getNote() + "\n\n" + getApplicationConfiguration().getContentFwdPreamble() + "\n\n"
					+ getString(R.string.shareTextPostfix);
			// No recipient address is supplied, only an empty string.
			Utils.sendEmail(this, "", subject, content, Utils.EMAIL_CONTENT_TYPE_PLAIN);

		} else if (v.getId() == R.id.cancel) {
			finish();
		}
	}

	/**
	 * init UI with app config
	 */
	public void initUI(ApplicationConfiguration ap) {
		// Any failure here, such as no "Notes" briefcase entry or no note extra, is logged and the
		// remaining styling and the text fill are skipped.
		try {

			RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.headerContainer);
			headerContainer.setBackgroundDrawable(getNavigationBarDrawable(ap));

			RelativeLayout actionsContainer = (RelativeLayout) findViewById(R.id.actionsContainer);
			actionsContainer.setBackgroundDrawable(getBottomNavigationBarDrawable(ap));

			((Button) findViewById(R.id.back)).setBackgroundDrawable(getNavigationButtonsDrawable(ap));
			((Button) findViewById(R.id.cancel)).setBackgroundDrawable(getNavigationButtonsDrawable(ap));

			((TextView) findViewById(R.id.toolsTitle)).setText(ap.getBriefcaseItems()
					.get("Notes").getTitle());

			Note oldNote = (Note) getIntent().getSerializableExtra(NOTE_PARAM);
			((EditText) findViewById(R.id.NoteText)).setText(oldNote.getNote());

		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

}
