/*
 * Builds the configuration in one pass over a pull parser. Only start tags are acted on, and
 * unknown elements and all other events are skipped. Each getter returns the field itself, so
 * callers of getTabs or getBriefcaseItems share and can change the parsed collections.
 */
package com.talreria.core.model;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's configuration: colours, briefcase titles, passkey label, forwarding preamble, photo
 * overlay address, and the tabs with their categories. Read from a configuration element whose
 * attributes hold the values and whose briefcase, tab and category children hold the rest.
 */
public class ApplicationConfiguration {

	private String backgroundColor;
	private Double backgroundOpacity;
	private String navBarTint;
	private String passkeyLabelText;
	private String contentFwdPreamble;
	private String photoOverlay;
	private final HashMap<String, BriefcaseItem> briefcaseItems = new HashMap<String, BriefcaseItem>();
	private final ArrayList<TabConfiguration> tabs = new ArrayList<TabConfiguration>();

	public ApplicationConfiguration(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Reads from the parser's current event to END_DOCUMENT, so elements before the parser's
		// position are never seen.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("configuration")) {
				// getAttributeValue returns null for a missing attribute, so an absent colour or
				// label is stored as null.
				backgroundColor = parser.getAttributeValue(null, "backgroundColor");
				// A missing opacity throws NullPointerException and a non-numeric one throws
				// NumberFormatException, which ends the whole parse.
				backgroundOpacity = Double.valueOf(parser.getAttributeValue(null, "backgroundOpacity"));
				navBarTint = parser.getAttributeValue(null, "navBarTint");
				passkeyLabelText = parser.getAttributeValue(null, "passkeyLabelText");
				contentFwdPreamble = parser.getAttributeValue(null, "contentFwdPreamble");
				photoOverlay = parser.getAttributeValue(null, "photoOverlay");
			} else if (name.equals("briefcase")) {
				// A later briefcase element with the same key replaces the earlier entry.
				briefcaseItems.put(parser.getAttributeValue(null, "key"), new BriefcaseItem(parser.getAttributeValue(null, "title")));
			} else if (name.equals("tab")) {
				tabs.add(new TabConfiguration(parser.getAttributeValue(null, "key")));
			} else if (name.equals("category")) {
				// A category joins the most recent tab before it; a category before any tab makes
				// get(-1) throw.
				tabs.get(tabs.size() - 1).getCategories().add(
						new CategoryConfiguration(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "type")));
			}
		}
	}

	public HashMap<String, BriefcaseItem> getBriefcaseItems() {
		return briefcaseItems;
	}

	public String getContentFwdPreamble() {
		return contentFwdPreamble;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public Double getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public String getNavBarTint() {
		return navBarTint;
	}

	public String getPasskeyLabelText() {
		return passkeyLabelText;
	}

	public String getPhotoOverlay() {
		return photoOverlay;
	}

	public ArrayList<TabConfiguration> getTabs() {
		return tabs;
	}
}
