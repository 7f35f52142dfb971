package com.talreria.core.resources;

import android.content.Context;
import android.content.SharedPreferences;

import com.talreria.core.model.Note;

/**
 * Keeps the notes in the app's "notes" preferences: each note's text under its last-modified
 * time.
 */
public class NotesManager {

	private final SharedPreferences store;

	private NotesManager(Context context) {
		store = context.getApplicationContext().getSharedPreferences("notes", Context.MODE_PRIVATE);
	}

	/**
	 * The store is the app's own, so every instance shares it.
	 */
	public static NotesManager getInstance(Context context) {
		return new NotesManager(context);
	}

	public void saveNote(Note note) {
		store.edit().putString(String.valueOf(note.getLastModified().getTime()), note.getNote()).commit();
	}

	public void removeNote(Note note) {
		store.edit().remove(String.valueOf(note.getLastModified().getTime())).commit();
	}
}
