/*
 * Tests UserInfo, which shows the signed-in user's profile, and UserList, the tree of users under
 * the signed-in account kept in Application.users. The tree is read through rows(), and openTree
 * waits until the loaded tree matches an expected string. Taps expand or collapse a row, while a
 * long press makes that user current and loads its devices.
 */
package com.fw.gps.axisitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.axisitrack.activity.UserInfo;
import com.fw.gps.axisitrack.activity.UserList;
import com.fw.gps.model.User;
import com.fw.gps.util.Application;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UsersTest extends AppTestBase {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void userInfoShowsTheSignedInUsersProfile() {
		signIn(0, "demo", "demo123");
		View info = start(UserInfo.class, null).getWindow().getDecorView();
		// The profile is filled in after an asynchronous reply, so the name field is awaited
		// before any check.
		waitFor(() -> !text(info, R.id.info_name).isEmpty());
		assertEquals("Demo Customer", text(info, R.id.info_name));
		assertEquals("demo", text(info, R.id.info_login_name));
		assertEquals("Zhang Wei", text(info, R.id.info_contact));
		assertEquals("+86 138 0000 0003", text(info, R.id.info_phone));
		assertEquals("demo@example.com", text(info, R.id.info_email));
		assertEquals("5 Wangfujing Street, Beijing", text(info, R.id.info_address));
	}

	@Test
	public void userInfoOfAnUnknownUserShowsTheFailure() {
		// A plate sign-in leaves the user id at 0, which the profile request cannot resolve.
		signIn(1, "SH-B5678", "5678");
		UserInfo info = start(UserInfo.class, null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(info.getString(R.string.user_info_failed), ShadowToast.getTextOfLatestToast());
		// On failure the fields stay empty.
		assertEquals("", text(info.getWindow().getDecorView(), R.id.info_name));
	}

	/** The tree's rows as "userId:depth" with "+" when expanded. */
	private static String rows() {
		StringBuilder rows = new StringBuilder();
		for (User row : Application.users) {
			// For example, root user 2 expanded over children 3 and 4 reads "2:0+ 3:1 4:1".
			rows.append(' ').append(row.userId).append(':').append(row.depth).append(row.expanded == 1 ? "+" : "");
		}
		return rows.toString().trim();
	}

	private UserList openTree(String name, String pass, String tree) {
		signIn(0, name, pass);
		UserList list = start(UserList.class, null);
		waitFor(() -> rows().equals(tree));
		return list;
	}

	private static void tap(UserList screen, int position, boolean longPress) {
		ListView list = screen.findViewById(R.id.user_list_view);
		if (longPress) {
			// The long-click listener is called directly with no view, and the position doubles as
			// the row id.
			list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		} else {
			list.performItemClick(null, position, position);
		}
	}

	@Test
	public void longPressMakesAUserOfTheTreeCurrentAndLoadsItsDevices() throws Exception {
		UserList screen = openTree("dealer", "dealer123", "2:0+ 3:1 4:1");
		ListView list = screen.findViewById(R.id.user_list_view);
		assertEquals("North Dealer", text(list.getAdapter().getView(0, null, list), R.id.user_name_text));
		tap(screen, 1, true);
		waitFor(() -> prefs().getUserId() == 3);
		// User 3's devices replace the list, and the screen stays open.
		assertEquals(4, Application.getDeviceList().length());
		assertEquals(101, Application.getDeviceList().getJSONObject(0).getInt("id"));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void longPressOnAUserWithoutDevicesEmptiesTheListAndCloses() {
		UserList screen = openTree("dealer", "dealer123", "2:0+ 3:1 4:1");
		tap(screen, 2, true);
		waitFor(screen::isFinishing);
		assertEquals(4, prefs().getUserId());
		// For a user without devices the list empties, the selection returns to 0 and the screen
		// closes.
		assertEquals(0, Application.getDeviceList().length());
		assertEquals(0, prefs().getSelectedDevice());
	}

	@Test
	public void tapsExpandARowWithItsChildrenAndCollapseOnlyItsDescendants() {
		UserList screen = openTree("admin", "admin123", "1:0+ 2:1");
		Adapter adapter = ((ListView) screen.findViewById(R.id.user_list_view)).getAdapter();
		int[] told = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Records the row count at each change notice, proving the adapter itself was told
				// of the inserted rows.
				told[0] = adapter.getCount();
			}
		});
		tap(screen, 1, false);
		waitFor(() -> rows().equals("1:0+ 2:1+ 3:2 4:2"));
		assertEquals("rows the list was told of", 4, told[0]);
		// Row 2 is user 3, which has no children: it is marked expanded but adds no rows, and the
		// second tap clears the mark.
		tap(screen, 2, false);
		waitFor(() -> rows().equals("1:0+ 2:1+ 3:2+ 4:2"));
		tap(screen, 2, false);
		assertEquals("1:0+ 2:1+ 3:2 4:2", rows());
		// Collapsing user 2 removes its descendants 3 and 4 while the root stays expanded.
		tap(screen, 1, false);
		assertEquals("1:0+ 2:1", rows());
	}
}
