/*
 * Drives the content screens end to end under Robolectric against the stub content server, which
 * is started before and stopped after each test and records every path it is asked for. Each test
 * opens the app through its launch intent or a built intent, then pumps the main looper with
 * waitFor until loaders and fragment transactions have delivered. It then clicks rows and checks
 * the HTML loaded into the entry WebView, the intent started next, or how often a path was
 * fetched. With the "large" qualifier the launcher hands off to the tablet activity, which the
 * test builds from the recorded intent.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.talreria.core.LoaderCursorSupport.CursorLoaderListFragment;
import com.talreria.core.model.ContentItem;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ContentBrowsingTest {

	@Before
	public void startServer() throws Exception {
		ContentServer.start();
	}

	@After
	public void stopServer() {
		ContentServer.stop();
	}

	/**
	 * Polls up to 500 rounds, each running the main looper's queued work and then sleeping 10 ms,
	 * so answers read on other threads have about five seconds to arrive. The final assert fails
	 * the test if the condition still does not hold. PhotoViewerTest reuses this helper.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			// Idling before sleeping runs posted callbacks such as loader results and fragment
			// swaps; the sleep then lets network threads progress without spinning.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static FragmentActivity launch() {
		// Uses the launch intent the package manager reports for this app, so the test starts
		// where a user would; setup() runs create, start and resume.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(FragmentTabsPager.class, launcher).setup().get();
	}

	private static <T extends FragmentActivity> T started(FragmentActivity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call sees
		// the following start, not this one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Waits for the list to show its headers and returns it. */
	private static ListView list(FragmentActivity activity, int headers) throws InterruptedException {
		waitFor(() -> {
			// Ready only when the container holds the list fragment and its adapter is set, which
			// happens once the loader has delivered; a fragment still being swapped in fails the
			// check.
			Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			return fragment instanceof CursorLoaderListFragment && ((CursorLoaderListFragment) fragment).getListAdapter() != null;
		});
		ListView list = ((CursorLoaderListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
		// getCount counts every row the adapter gives, so callers pass the full row count: 3 for
		// the first category of the stub content, 1 for a linked category.
		assertEquals(headers, list.getCount());
		return list;
	}

	/** Waits for the entry fragment at this id to show an item and returns what it shows. */
	private static String shownEntry(FragmentActivity activity, int id) throws InterruptedException {
		// A one-element array lets the lambda hand out the WebView it finds, since a lambda may
		// only capture effectively final locals.
		WebView[] entry = new WebView[1];
		waitFor(() -> {
			Fragment fragment = activity.getSupportFragmentManager().findFragmentById(id);
			if (!(fragment instanceof TabletEntryViewFragment) || fragment.getView() == null) {
				return false;
			}
			View view = fragment.getView();
			// the support library wraps a fragment's own view
			entry[0] = (WebView) (view instanceof WebView ? view : ((ViewGroup) view).getChildAt(0));
			// Done only once loadDataWithBaseURL has been called; the data recorded by that call
			// is the entry HTML that is returned.
			return shadowOf(entry[0]).getLastLoadDataWithBaseURL() != null;
		});
		return shadowOf(entry[0]).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void phoneStartListsTheFirstTabsFirstCategoryAndOpensAnEntry() throws Exception {
		FragmentActivity activity = launch();
		// The phone launcher opens on the first tab's first category, whose three rows run from
		// "Poker Night" to "Sunday Buffet".
		ListView list = list(activity, 3);
		assertEquals("Poker Night", list.getItemAtPosition(0).toString());
		assertEquals("Sunday Buffet", list.getItemAtPosition(2).toString());

		// On the phone the entry replaces the list in fragment_container, so the entry is then
		// looked up at that same id.
		list.performItemClick(null, 2, 2);
		assertTrue(shownEntry(activity, R.id.fragment_container).contains("Brunch from 10 am."));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletStartOpensTheTabletScreenWithItsEntryPane() throws Exception {
		// On a large screen the launcher starts TabletFragmentTabsPager, so that is the activity
		// the rest of the test drives.
		FragmentActivity activity = started(launch(), TabletFragmentTabsPager.class);
		list(activity, 3).performItemClick(null, 0, 0);
		// The tablet shows the entry in its own pane at entry_view_fragment, and once an item
		// opens the list_fragment view is set to GONE.
		assertTrue(shownEntry(activity, R.id.entry_view_fragment).contains("Texas hold'em"));
		assertEquals(View.GONE, activity.findViewById(R.id.list_fragment).getVisibility());
	}

	@Test
	public void categoryOfTypeHtmlOpensItsEntryAtOnce() throws Exception {
		// ITEM_POSITION 1 picks the second category, whose type is html, so its entry is shown at
		// once without a list in between.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentTabsPager.class).putExtra(FragmentTabsPager.ITEM_POSITION, 1);
		FragmentActivity activity = Robolectric.buildActivity(FragmentTabsPager.class, intent).setup().get();
		assertTrue(shownEntry(activity, R.id.fragment_container).contains("Open 24 hours."));

		// Back from that entry has to finish the activity rather than return to a list.
		activity.onBackPressed();
		Thread.sleep(200); // time for a fetch that Back would start
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// A count of exactly one shows that Back did not fetch the category a second time.
		assertEquals(1, ContentServer.requested.stream().filter("/category/openinghours"::equals).count());
	}

	@Test
	public void linkedCategoryOpensOnThePhone() throws Exception {
		FragmentActivity activity = launch();
		list(activity, 3).performItemClick(null, 1, 1);
		// peek leaves the intent queued, so started() can consume and check it below.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).peekNextStartedActivity();
		// Row 1 links to another category: the new screen gets tag "promotions" and position 0,
		// and its list has one row.
		assertEquals("promotions", next.getStringExtra("tag"));
		assertEquals(0, next.getIntExtra(FragmentTabsPager.ITEM_POSITION, -1));
		assertEquals("Double Points Tuesday", list(started(activity, FragmentTabsPager.class), 1).getItemAtPosition(0).toString());
	}

	@Test
	@Config(qualifiers = "large")
	public void linkedCategoryOpensInPlaceOnATablet() throws Exception {
		FragmentActivity activity = started(launch(), TabletFragmentTabsPager.class);
		list(activity, 3).performItemClick(null, 1, 1);
		// On a tablet the linked category replaces the list in place, so the wait is for an
		// adapter holding the linked category's single row.
		waitFor(() -> {
			Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			return ((CursorLoaderListFragment) fragment).getListAdapter() != null
					&& ((CursorLoaderListFragment) fragment).getListAdapter().getCount() == 1;
		});
		// itemPosition is a static field of the tablet activity, set back to 0 for the linked
		// category.
		assertEquals(0, TabletFragmentTabsPager.itemPosition);

		// an item may name a category that the configuration lacks
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Feeds the callback an item naming "specials" directly, without the server; idle() runs
		// the fragment replacement it posts, and the new fragment at the container carries that
		// name in its CATEGORY argument.
		new ContentItemCategoryCallback((CursorLoaderListFragment) shown).xmlResourceLoaded(new ContentItem("specials"));
		shadowOf(Looper.getMainLooper()).idle();
		shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals("specials", shown.getArguments().getString(CursorLoaderListFragment.CATEGORY));
	}

	@Test
	public void longPressEmailsTheItem() throws Exception {
		FragmentActivity activity = launch();
		ListView list = list(activity, 3);
		// Calls the long-click listener directly with a null view and row 0, so no touch handling
		// is involved.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The started intent is a chooser, and the email itself is wrapped in its EXTRA_INTENT.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", email.getType());
		assertEquals("Poker Night", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is HTML: a time line, two breaks, a heading with the title, then the
		// description. Both sides are passed through Html.fromHtml and compared as plain text,
		// because the extra is a styled CharSequence.
		assertEquals(Html.fromHtml("Every Friday at 8 pm<br/><br/><h1>Poker Night</h1><p>Texas hold'em every Friday at 8 pm.</p>").toString(),
				email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void shownListPreloadsItsItemsAndOpeningOneUsesWhatWasKept() throws Exception {
		FragmentActivity activity = launch();
		ListView list = list(activity, 3);
		// Showing the list alone makes the app request all three item paths before anything is
		// clicked.
		waitFor(() -> ContentServer.requested.containsAll(Arrays.asList("/item/pokernight", "/item/promolink", "/item/buffet")));
		Thread.sleep(200); // for the last answers to be read and kept
		list.performItemClick(null, 0, 0);
		assertTrue(shownEntry(activity, R.id.fragment_container).contains("Texas hold'em"));
		// A count of one for pokernight proves that opening row 0 used the copy kept from the
		// preload rather than fetching again.
		assertEquals(1, ContentServer.requested.stream().filter("/item/pokernight"::equals).count());
	}
}
