/*
 * Checks what the menu, settings and play screens derive from stored preferences and from the
 * calendar. Each test writes preferences through prefs() before it builds an activity, so the
 * screens read those values during setup. The tests cover four things: settings summaries, where
 * the control buttons sit and which icons they use, which days count as festivals and which
 * resources they pick, and the three cases of the binder wrapper.
 */
package com.talrelor.blockfighter;

import static android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.LEFT_OF;
import static android.widget.RelativeLayout.RIGHT_OF;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Binder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.b.a;
import com.google.android.gms.b.b;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScreensTest extends Play {

	/** Settings from the menu: every summary shows the stored value and follows a change. */
	@Test
	public void settingsSummaries() {
		// Column i of stored and shown belongs to keys[i]. Row k of stored holds raw values and
		// row k of shown the summaries expected for them. For example, controlhand "0" shows
		// "Right hand", "1" shows "Left hand", and buttonmargin "20" shows "20 px".
		String[] keys = {"nickname", "controlhand", "buttonsize", "buttonmargin", "singlestart", "singlefightstart", "singlefightaispeed", "doublefightstart"};
		String[][] stored = {{"Zed", "0", "0", "20", "3", "4", "7", "5"}, {"Amy", "1", "1", "40", "6", "7", "1", "8"}};
		String[][] shown = {{"Zed", "Right hand", "Small", "20 px", "3", "4", "Slow", "5"}, {"Amy", "Left hand", "Normal", "40 px", "6", "7", "Fastest", "8"}};
		SharedPreferences.Editor e = prefs().edit();
		// Only row 0 is stored before the activity starts, so the first pass checks the summaries
		// that are read at start-up.
		for (int i = 0; i < 8; i++) {
			e.putString(keys[i], stored[0][i]);
		}
		e.commit();
		GameMenu menu = Robolectric.buildActivity(GameMenu.class).setup().get();
		menu.findViewById(R.id.ButtonSettings).performClick();
		// The settings screen is built from the intent that the menu click started, so it opens
		// the same way as it does from the menu.
		GamePreferences s = Robolectric.buildActivity(GamePreferences.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 8; i++) {
				Preference p = s.findPreference(keys[i]);
				// On the second pass each preference is changed through its own setter: nickname
				// is a text entry and the other seven are lists. A summary that was set only at
				// start-up would then fail against shown[1][i].
				if (k > 0 && i == 0) {
					((EditTextPreference) p).setText(stored[1][i]);
				} else if (k > 0) {
					((ListPreference) p).setValue(stored[1][i]);
				}
				// String.valueOf turns a null summary into "null", so a missing summary fails as a
				// mismatch rather than with a NullPointerException.
				assertEquals(shown[k][i], String.valueOf(p.getSummary()));
			}
		}
	}

	/** Settings on the play screen: hand, button size and margin place the control buttons. */
	@Test
	public void buttonLayout() {
		// The same value goes into controlhand and buttonsize, so pass 0 tests right hand, small
		// buttons and a 20 px margin, and pass 1 tests left hand, normal buttons and a 40 px
		// margin.
		for (int hand = 0; hand < 2; hand++) {
			prefs().edit().putString("controlhand", "" + hand).putString("buttonsize", "" + hand).putString("buttonmargin", "" + (20 + hand * 20)).commit();
			GamePlay p = open(R.id.ButtonSingle, false).get();
			assertEquals(hand, GameEngine.playerSide);
			// row lists the movement buttons from the screen edge inward. For the right hand that
			// is right at the edge, then down to its left, then left to the left of down.
			View[] row = hand == 0 ? new View[]{p.rightButton, p.downButton, p.leftButton} : new View[]{p.leftButton, p.downButton, p.rightButton};
			int next = hand == 0 ? LEFT_OF : RIGHT_OF, far = hand == 0 ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT;
			// getRules holds -1 (RelativeLayout.TRUE) for a set edge rule and the anchor's id for
			// a placement rule. So -1 means aligned to that parent edge, and an id means placed
			// beside that view.
			assertEquals(-1, rule(row[0], hand == 0 ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT));
			assertEquals(row[0].getId(), rule(row[1], next));
			assertEquals(row[1].getId(), rule(row[2], next));
			assertEquals(-1, rule(p.rotateButton, far));
			assertEquals(-1, rule(p.pauseButton, far));
			// Only the second and third buttons carry the margin, on the side facing the button
			// before them. With hand 0 that is rightMargin, which must be 20.
			for (View v : Arrays.asList(row[1], row[2])) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
				assertEquals(20 + hand * 20, hand == 0 ? lp.rightMargin : lp.leftMargin);
			}
			// buttonsize "0" selects the _small drawables and "1" the plain ones.
			assertArrayEquals(hand == 0 ? new int[]{R.drawable.right_small, R.drawable.down_small, R.drawable.left_small, R.drawable.rotate_small}
					: new int[]{R.drawable.right, R.drawable.down, R.drawable.left, R.drawable.rotate},
					new int[]{icon(p.rightButton), icon(p.downButton), icon(p.leftButton), icon(p.rotateButton)});
			assertEquals(View.GONE, p.bubbleButton1.getVisibility());
		}
	}

	/**
	 * Returns the value of one rule: -1 for a set edge rule, a view id for a placement rule, and 0
	 * when the rule is not set.
	 */
	static int rule(View v, int verb) {
		return ((RelativeLayout.LayoutParams) v.getLayoutParams()).getRules()[verb];
	}

	/** Festival theme: festivalOn for fixed dates, and today's index picks the backgrounds and bubbles. */
	@Test
	public void festivalTheme() {
		int[][] days = {{2026, 2, 17, 0}, {2026, 3, 3, 0}, {2026, 3, 4, -1}, {2026, 2, 16, -1}, {2026, 6, 19, 1}, {2026, 6, 18, -1},
				{2028, 6, 27, -1}, {2026, 12, 24, 13}, {2026, 12, 26, 13}, {2026, 12, 23, -1}, {2026, 12, 27, -1}};
		for (int[] d : days) {
			assertEquals(Arrays.toString(d), d[3], Festival.festivalOn(new GregorianCalendar(d[0], d[1] - 1, d[2], 12, 0)));
		}
		// Uses today's index, so the resource check below passes on whatever day the test runs.
		int today = Festival.festivalOn(Calendar.getInstance());
		// Clearing the flag makes the menu's setup load the resource ids again instead of keeping
		// ones from an earlier test.
		GameResource.resourcesLoaded = false;
		Robolectric.buildActivity(GameMenu.class).setup();
		// Indices 0, 1 and 13 map to a suffix. Any other index, including -1, gives the empty
		// suffix, and then four plain backgrounds are expected.
		String s = today == 0 ? "_cny" : today == 1 ? "_db" : today == 13 ? "_xmas" : "";
		List<Integer> backgrounds = new ArrayList<>();
		for (String n : s.isEmpty() ? new String[]{"5", "6", "8", "9"} : new String[]{s}) {
			backgrounds.add(drawable("background" + n));
		}
		assertEquals(backgrounds, GameResource.backgroundIds);
		assertArrayEquals(new int[]{drawable("bubble_haha" + s), drawable("bubble_cool" + s), drawable("bubble_byebye" + s), drawable("bubble_surrender" + s)},
				new int[]{GameResource.hahaBubbleRes, GameResource.coolBubbleRes, GameResource.byebyeBubbleRes, GameResource.surrenderBubbleRes});
	}

	/**
	 * getIdentifier returns 0 for a name with no drawable, so a missing resource shows up as a 0
	 * in the compared list.
	 */
	static int drawable(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "com.talrelor.blockfighter");
	}

	/** The gms binder wrapper: null gives null, a local Stub gives itself, a remote binder gives a proxy over it. */
	@Test
	public void binderWrapper() {
		assertNull(a.Stub.a(null));
		a.Stub local = new a.Stub();
		assertSame(local, a.Stub.a(local));
		Binder remote = new Binder();
		a proxy = a.Stub.a(remote);
		assertTrue(proxy instanceof b);
		assertSame(remote, proxy.asBinder());
	}
}
