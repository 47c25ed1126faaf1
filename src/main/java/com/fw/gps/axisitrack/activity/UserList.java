/*
 * Shows the user hierarchy as an indented, expandable list and lets the user pick the current
 * user. TreeAdapter reads the shared Application.users list directly. A tap on a collapsed row
 * calls fetchUserDevices, and onResponse turns the reply into rows that replace the tapped row. A
 * tap on an expanded row removes its descendants through removeChildRows. A long press loads that
 * user's devices, stores them and makes that user current. The tree is fetched on create only when
 * the shared structures are empty.
 */
package com.fw.gps.axisitrack.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.axisitrack.R;
import com.fw.gps.model.User;
import com.fw.gps.util.Application;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tree of users shown as one flat list. Application.users holds the rows in display order,
 * each with a depth and an expanded flag. Application.usersById maps user ids to entries.
 */
public class UserList extends Activity implements ResponseListener, OnClickListener {

	private ListView listView;

	private TreeAdapter adapter;

	private List<User> selectedList = new ArrayList<User>();

	/**
	 * Built on the thread that constructs the activity, so the long-press reply redraws the list
	 * through it. Exceptions from the redraw are printed and dropped.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.user_list_back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_list);
		findViewById(R.id.user_list_back).setOnClickListener(this);
		findViewById(R.id.user_list_more).setOnClickListener(this);

		listView = findViewById(R.id.user_list_view);
		adapter = new TreeAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping an expanded row collapses it locally. Tapping a collapsed row asks the
				// server for its children, which onResponse splices in below it.
				if (Application.users.get(position).expanded == 1) {
					Application.users.get(position).expanded = 0;

					// The usersById entry for the same id is also marked collapsed, so both
					// structures agree.
					Application.usersById.get(Application.users.get(position).userId).expanded = 0;
					removeChildRows(position);

					adapter.notifyDataSetChanged();
				} else {
					fetchUserDevices(Application.users.get(position).userId);
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Requests the pressed user's whole device list in one page of up to 999999
				// entries. On state 0, the list is stored, the user becomes current, and the
				// handler redraws so the current-user icon moves. On any other state, an empty
				// list is stored, device 0 is selected and the screen closes. A reply that is not
				// JSON changes nothing.
				ServerRequest request = new ServerRequest(UserList.this, 1, false, "GetDeviceList");
				HashMap<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("ID", Application.users.get(position).userId);
				paramMap.put("PageNo", 1);
				paramMap.put("PageCount", 999999);
				paramMap.put("TypeID", 0);
				paramMap.put("IsAll", true);
				paramMap.put("Language", Locale.getDefault().toString());
				request.setResponseListener(new ResponseListener() {

					@Override
					public void onResponse(String method, int requestCode, String response) {
						try {
							JSONObject data = new JSONObject(response);
							if (data.getInt("state") == 0) {
								((Application) getApplication()).saveDeviceList(data.getJSONArray("arr"), response);
								PreferenceStore.getInstance(UserList.this).setUserId(Application.users.get(position).userId);
								handler.sendEmptyMessage(0);
							} else {
								((Application) getApplication()).saveDeviceList(new JSONArray(), response);
								PreferenceStore.getInstance(UserList.this).setUserId(Application.users.get(position).userId);
								PreferenceStore.getInstance(UserList.this).setSelectedDevice(0);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				request.sendRequest(paramMap);
				return true;
			}
		});

		// Runs only when there is no cached tree. It loads the tree from the signed-in user's id and
		// makes that id the current user.
		if (Application.usersById == null || Application.usersById.size() == 0 || Application.users == null || Application.users.size() == 0) {
			fetchUserDevices(PreferenceStore.getInstance(this).getLoginUserId());
			PreferenceStore.getInstance(this).setUserId(PreferenceStore.getInstance(this).getLoginUserId());
		}
	}

	private void fetchUserDevices(int userId) {
		// Request code 0 sends the reply to the tree-building branch of onResponse.
		ServerRequest request = new ServerRequest(this, 0, (String) getResources().getText(R.string.loading), "GetUserDevices");
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("UserID", userId);

		request.setResponseListener(this);
		request.sendRequest(paramMap);
	}

	/**
	 * Rows after position with a greater depth are its descendants, and removal stops at the first
	 * row of the same or a shallower depth. Removing at i shifts the next row into i, so i stays
	 * where it is. For depths [0, 1, 2, 2, 1] and position 1, rows 2 and 3 are removed,
	 * leaving [0, 1, 1].
	 */
	private void removeChildRows(int position) {
		int i = position + 1;
		while ((i < Application.users.size()) && (Application.users.get(i).depth > Application.users.get(position).depth)) {
			Application.users.remove(i);
		}
	}

	@Override
	public void onResponse(String method, int requestCode, String response) {
		try {
			JSONObject data = new JSONObject(response);
			// Only a reply with request code 0, state 0 and userState 0 changes the tree; anything
			// else is ignored.
			if (requestCode == 0) {
				int state = data.getInt("state");
				if (state == 0) {
					int userState = data.getInt("userState");
					if (userState == 0) {

						List<User> userRows = new ArrayList<User>();
						JSONArray userList = data.getJSONArray("userList");
						for (int i = 0; i < userList.length(); i++) {
							JSONObject userObject = userList.getJSONObject(i);
							User user = new User();
							// The first entry is marked expanded and the rest collapsed. The
							// splice below treats that first entry as the row that was tapped.
							if (i == 0) {
								user.expanded = 1;
							} else {
								user.expanded = 0;
							}
							user.userId = userObject.getInt("userID");
							user.userName = userObject.getString("userName");
							user.parentId = userObject.getInt("parentID");
							userObject.getString("loginName");
							// Depth is 0 for the signed-in user, 1 when the parent is not yet
							// known, and otherwise one more than the parent. A parent listed
							// earlier in the same reply is already in usersById by the time its
							// children are reached.
							if (userObject.getInt("userID") == PreferenceStore.getInstance(this).getLoginUserId()) {
								user.depth = 0;
							} else {
								if (!Application.usersById.containsKey(user.parentId)) {
									user.depth = 1;
								} else {
									user.depth = Application.usersById.get(user.parentId).depth  + 1;
								}
							}
							userRows.add(user);
							Application.usersById.put(user.userId, user);
							adapter.notifyDataSetChanged();
						}

						// Replaces the row whose id equals the first entry's id with all the reply
						// rows, and keeps the rows after it. With rows [A, B, C] and a reply [B,
						// D, E], the result is [A, B, D, E, C]. Both branches give the same order.
						// If no row matches, no rows are added, though the users stay in
						// usersById. An empty tree takes all the reply rows.
						if (Application.users.size() != 0) {
							for (int i = 0; i < Application.users.size(); i++) {
								if (Application.users.get(i).userId == userRows.get(0).userId) {
									if (i != Application.users.size() - 1) {
										Application.users.remove(i);
										Application.users.addAll(i, userRows);
									} else {
										Application.users.remove(i);
										Application.users.addAll(userRows);
									}
									break;
								}
							}
						} else {
							Application.users.addAll(userRows);
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getCount reads Application.users on each call, so any change to that list needs
	 * notifyDataSetChanged before the view shows it.
	 */
	private class TreeAdapter extends BaseAdapter {

		private Context context;

		public TreeAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return Application.users.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return the position itself, and rows are looked up in
			// Application.users by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row view is inflated once and its child views are cached in a ViewHolder tag,
			// which recycled views reuse.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.user_list_item, parent, false);
				viewHolder.expandIcon = convertView.findViewById(R.id.expand_icon);
				viewHolder.statusIcon = convertView.findViewById(R.id.status_icon);
				viewHolder.nameText = convertView.findViewById(R.id.user_name_text);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Indents through left padding at 50 px per depth level, so depth 2 gives 100 px. Top
			// and bottom padding are kept.
			viewHolder.expandIcon.setPadding(Application.users.get(position).depth * 50, viewHolder.expandIcon.getPaddingTop(), viewHolder.expandIcon.getPaddingEnd(),
					viewHolder.expandIcon.getPaddingBottom());

			if (Application.users.get(position).expanded == 1) {
				viewHolder.expandIcon.setImageResource(R.drawable.expanded);
			} else {
				viewHolder.expandIcon.setImageResource(R.drawable.collapsed);
			}

			// The current-user icon marks the row whose id equals the stored user id, which a long
			// press or the first load sets.
			if (Application.users.get(position).userId == PreferenceStore.getInstance(UserList.this).getUserId()) {
				viewHolder.statusIcon.setImageResource(R.drawable.user_current);
			} else {
				viewHolder.statusIcon.setImageResource(R.drawable.user_other);
			}

			viewHolder.nameText.setText(Application.users.get(position).userName);

			return convertView;
		}
	}

	class ViewHolder {

		ImageView expandIcon;

		ImageView statusIcon;

		TextView nameText;
	}
}
