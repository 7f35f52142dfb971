package com.talreria.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;

public class Utils {

	public static final String EMAIL_CONTENT_TYPE_HTML = "text/html";
	public static final String EMAIL_CONTENT_TYPE_PLAIN = "text/plain";

	/**
	 * Offers the mail to a chooser; the summary, where there is one, leads the body.
	 */
	public static void sendEmail(Context context, String summary, String subject, String body, String contentType) {
		boolean html = EMAIL_CONTENT_TYPE_HTML.equals(contentType);
		String text = summary == null || summary.length() == 0 ? body : summary + (html ? "<br/><br/>" : "\n\n") + body;
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType(contentType);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, html ? Html.fromHtml(text) : text);
		context.startActivity(Intent.createChooser(email, subject));
	}

	/**
	 * A colour such as "#8B1E3F".
	 */
	public static int getColorValue(String color) {
		return Color.parseColor(color);
	}

	/**
	 * The colour with the opacity, from 0 to 1, as its alpha.
	 */
	public static int getColorValue(String color, Double opacity) {
		int value = getColorValue(color);
		return Color.argb((int) Math.round(opacity * 255), Color.red(value), Color.green(value), Color.blue(value));
	}
}
