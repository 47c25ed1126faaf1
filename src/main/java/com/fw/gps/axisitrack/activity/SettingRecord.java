/*
 * Shows the paged history of commands sent to the selected device and lets the user send up to
 * four preset commands, each enabled by a flag string from PreferenceStore. Every server reply
 * arrives in onResponse, which branches on the mode given to each ServerRequest: 0 for a page of
 * the history list, 1 for the id returned after sending a command, and 2 for a poll of that
 * command's answer. After a command is accepted, a spinner is shown and the answer is polled every
 * five seconds, up to three times. A 50-second timer hides the spinner if it is still up, and a
 * confirmed answer reloads the list from page one.
 */
package com.fw.gps.axisitrack.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.axisitrack.R;
import com.fw.gps.util.PreferenceStore;
import com.fw.gps.util.ServerRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置记录
 */
public class SettingRecord extends Activity implements ServerRequest.ResponseListener {
	private ListView listView;
	private CommandAdapter adapter;
	/**
	 * One past the last visible row, updated on every scroll; it equals the adapter count when the
	 * list is scrolled to the bottom.
	 */
	private int lastVisibleIndex;
	/**
	 * Derived from resSize in the list reply, at 30 rows per page.
	 */
	private int totalPages;
	private int pageNo = 1;
	/**
	 * Accumulates the rows of every page loaded; cleared before a reload from page 1.
	 */
	private List<JSONObject> commands;
	/**
	 * True from a list request until onResponse runs for any reply, which keeps the scroll
	 * listener from asking for the next page twice.
	 */
	private boolean loading = false;
	private Button sfButton, cfButton, hfyButton, dyButton;

	private ProgressDialog progressDialog;
	/**
	 * Id of the last accepted command, read by each poll.
	 */
	private int commandId;
	/**
	 * Number of polls made for the current command, from 1 to 3.
	 */
	private int retryCount;
	/**
	 * Fallback that hides the spinner 50 seconds after a command is accepted; replaced for each
	 * new command.
	 */
	Timer timeoutTimer;

	/**
	 * The dialog is built inside a handler message, so showing it is queued on the looper of the
	 * thread that created the activity.
	 */
	private Handler showProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(SettingRecord.this);
				progressDialog.setMessage(getResources().getString(R.string.request_data));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private Handler dismissProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Each message sends one GetResponse poll for commandId; mode 2 matches the polling branch of
	 * onResponse.
	 */
	private Handler requestResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ServerRequest serverRequest = new ServerRequest(SettingRecord.this, 2, false, "GetResponse");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("CommandID", commandId);
				params.put("TimeZones", PreferenceStore.getInstance(SettingRecord.this).getTimeZone());
				serverRequest.setResponseListener(SettingRecord.this);
				serverRequest.sendRequest(params);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Starts the list over from page 1 after a command is confirmed.
	 */
	private Handler reloadHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				commands.clear();
				pageNo = 1;
				loadCommandList();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_record);
		commands = new LinkedList<JSONObject>();
		listView = findViewById(R.id.setting_list);
		adapter = new CommandAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With rows 20 to 29 visible, 20 + 10 = 30, which matches an adapter holding 30
				// rows.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page loads only when scrolling stops at the bottom, more pages remain
				// and no list request is in flight. pageNo is advanced before the request and
				// stepped back in onResponse if the page fails.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (lastVisibleIndex == adapter.getCount()) {
						if (pageNo < totalPages) {
							if (!loading) {
								pageNo++;
								loadCommandList();
							}
						}
					}
				}
			}
		});
		findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same reset as reloadHandler, run directly from the click.
				commands.clear();
				pageNo = 1;
				loadCommandList();
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingRecord.this.finish();
			}
		});

		sfButton = findViewById(R.id.sf_btn);
		cfButton = findViewById(R.id.cf_btn);
		hfyButton = findViewById(R.id.hfy_btn);
		dyButton = findViewById(R.id.dy_btn);
		// All four command buttons start disabled and are enabled only by a flag string with at
		// least four dash-separated parts.
		sfButton.setEnabled(false);
		cfButton.setEnabled(false);
		hfyButton.setEnabled(false);
		dyButton.setEnabled(false);

		if (PreferenceStore.getInstance(SettingRecord.this).getCommand().length() > 0) {
			// Flag order is DY, HFY, SF, CF: for "1-0-1-1" the DY, SF and CF buttons are enabled
			// and HFY stays off. Each part is parsed as an integer.
			String[] commands = PreferenceStore.getInstance(SettingRecord.this).getCommand().split("-");
			if (commands.length >= 4) {
				if (Integer.parseInt(commands[0]) == 1) {
					dyButton.setEnabled(true);
				}
				if (Integer.parseInt(commands[1]) == 1) {
					hfyButton.setEnabled(true);
				}
				if (Integer.parseInt(commands[2]) == 1) {
					sfButton.setEnabled(true);
				}

				if (Integer.parseInt(commands[3]) == 1) {
					cfButton.setEnabled(true);
				}
			}

		}


		sfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Mode 1: the reply is either the command id or a negative error code, both
				// handled in onResponse. The four buttons differ only in CommandType.
				ServerRequest serverRequest = new ServerRequest(SettingRecord.this, 1, SettingRecord.this.getResources().getString(R.string.setting_wait_for_response), "SendCommandByAPP");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("SN", "");
				params.put("Paramter", "");
				params.put("DeviceID", PreferenceStore.getInstance(SettingRecord.this).getSelectedDevice());
				params.put("Model", 0);
				params.put("CommandType", "SF");
				serverRequest.setResponseListener(SettingRecord.this);
				serverRequest.sendRequest(params);
			}
		});

		cfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ServerRequest serverRequest = new ServerRequest(SettingRecord.this, 1, SettingRecord.this.getResources().getString(R.string.setting_wait_for_response), "SendCommandByAPP");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("SN", "");
				params.put("Paramter", "");
				params.put("DeviceID", PreferenceStore.getInstance(SettingRecord.this).getSelectedDevice());
				params.put("CommandType", "CF");
				params.put("Model", 0);
				serverRequest.setResponseListener(SettingRecord.this);
				serverRequest.sendRequest(params);
			}
		});

		hfyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ServerRequest serverRequest = new ServerRequest(SettingRecord.this, 1, SettingRecord.this.getResources().getString(R.string.setting_wait_for_response), "SendCommandByAPP");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("SN", "");
				params.put("Paramter", "");
				params.put("DeviceID", PreferenceStore.getInstance(SettingRecord.this).getSelectedDevice());
				params.put("CommandType", "HFY");
				params.put("Model", 0);
				serverRequest.setResponseListener(SettingRecord.this);
				serverRequest.sendRequest(params);
			}
		});

		dyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ServerRequest serverRequest = new ServerRequest(SettingRecord.this, 1, SettingRecord.this.getResources().getString(R.string.setting_wait_for_response), "SendCommandByAPP");
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("SN", "");
				params.put("Paramter", "");
				params.put("DeviceID", PreferenceStore.getInstance(SettingRecord.this).getSelectedDevice());
				params.put("CommandType", "DY");
				params.put("Model", 0);
				serverRequest.setResponseListener(SettingRecord.this);
				serverRequest.sendRequest(params);
			}
		});
		loadCommandList();
	}


	/**
	 * Requests page pageNo of 30 rows in the stored time zone and the UI language; onResponse
	 * appends the reply to commands.
	 */
	private void loadCommandList() {
		loading = true;
		ServerRequest serverRequest = new ServerRequest(this, 0, true, "GetCommandList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN", "");
		params.put("DeviceID", PreferenceStore.getInstance(this).getSelectedDevice());
		params.put("PageNo", pageNo);
		params.put("PageCount", 30);
		params.put("TimeZones", PreferenceStore.getInstance(this).getTimeZone());
		params.put("Language", this.getResources().getConfiguration().locale.getLanguage());
		serverRequest.setResponseListener(this);
		serverRequest.sendRequest(params);
	}

	private class CommandAdapter extends BaseAdapter {

		private Context context;

		public CommandAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return commands.size();
		}

		/**
		 * Returns the position itself; getView reads rows from commands directly.
		 */
		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Recycled rows are reused, so every field is set on each call, including clearing the
		 * response date and hiding the response text when they are empty.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout relativeLayout;
			if (convertView == null) {
				relativeLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.setting_record_item, parent, false);
			} else {
				relativeLayout = (RelativeLayout) convertView;
			}
			TextView commandNameText = relativeLayout.findViewById(R.id.command_name);
			TextView resultText = relativeLayout.findViewById(R.id.command_result);
			TextView commandSendDate = relativeLayout.findViewById(R.id.command_send_date);
			TextView commandResponseDate = relativeLayout.findViewById(R.id.command_response_date);
			TextView commandContext = relativeLayout.findViewById(R.id.command_context);
			try {
				commandNameText.setText(commands.get(position).getString("commandName"));
				commandSendDate.setText(SettingRecord.this.getResources().getString(R.string.command_send_time) + ":" + commands.get(position).getString("sendDate"));
				if (commands.get(position).getString("responseDate").length() > 0) {
					commandResponseDate.setText(SettingRecord.this.getResources().getString(R.string.command_result_response_date) + ":" + commands.get(position).getString("responseDate"));
				} else {
					commandResponseDate.setText("");
				}
				// isResponse takes priority over isSend: a row with both set to 1 shows as OK, and
				// a row with neither shows as failed.
				if (commands.get(position).getInt("isResponse") == 1) {
					resultText.setText(R.string.setting_ok);
				} else if (commands.get(position).getInt("isSend") == 1) {
					resultText.setText(R.string.setting_send);
				} else {
					resultText.setText(R.string.setting_fail);
				}
				if (commands.get(position).getString("responseText").length() > 0) {
					commandContext.setVisibility(View.VISIBLE);
					commandContext.setText(commands.get(position).getString("responseText"));
				} else {
					commandContext.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return relativeLayout;
		}
	}

	@Override
	public void onResponse(String method, int mode, String response) {
		// Cleared for every reply, not only for list pages.
		loading = false;
		if (mode == 0) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("commandArr");
					// Ceiling division by the page size: resSize 61 gives 90 / 30 = 3 pages, 60
					// gives 2, and 0 gives 0.
					totalPages = (jsonObject.getInt("resSize") + 29) / 30;

					int count = jsonArray.length();
					for (int i = 0; i < count; i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						// Rows are appended, so earlier pages stay above the new one.
						commands.add(json);
					}
					adapter.notifyDataSetChanged();
				} else if (state == 2002) {
					// A page that did not load is asked for again on the next scroll.
					if (pageNo > 1) pageNo--;
					Toast.makeText(this, R.string.service_not_available, 3000).show();
				} else {
					if (pageNo > 1) pageNo--;
					Toast.makeText(this, R.string.main_fail, 3000).show();
				}
			} catch (JSONException e) {
				// A malformed page reply also rolls pageNo back, but shows no toast.
				if (pageNo > 1) pageNo--;
				e.printStackTrace();
			}
		} else if (mode == 1) {
			// Replies -1 to -4 are errors shown as toasts; anything else is taken as the new
			// command id.
			if (response.equals("-1")) {
				Toast.makeText(this, R.string.socket_error, 3000).show();
			} else if (response.equals("-2")) {
				Toast.makeText(this, R.string.service_verify_error, 3000).show();
			} else if (response.equals("-3")) {
				Toast.makeText(this, R.string.setting_write_error, 3000).show();
			} else if (response.equals("-4")) {
				Toast.makeText(this, R.string.setting_not_support, 3000).show();
			} else {
				showProgressHandler.sendEmptyMessage(0);
				// A timer left from an earlier command is cancelled, so only one fallback is
				// pending.
				if (timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer.purge();
				}
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new TimerTask() {
					public void run() {
						// The check, the toast and the field change run on the UI thread, which
						// owns the dialog and the timer fields.
						runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog != null) {
									Toast.makeText(SettingRecord.this, R.string.setting_send_timeout, 3000).show();
									dismissProgressHandler.sendEmptyMessage(0);
								}
								timeoutTimer = null;
							}
						});
					}
				}, 50 * 1000);
				// The first poll is sent after 5 seconds. With at most three polls, the loop gives
				// up near 15 seconds plus request time, well before the 50-second timer.
				retryCount = 1;
				commandId = Integer.parseInt(response);
				requestResponseHandler.sendEmptyMessageDelayed(0, 5000);
			}
		} else if (mode == 2) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					int isResponse = jsonObject.getInt("isResponse");
					// isResponse 0 means no answer yet: poll again until retryCount reaches 3,
					// then give up with the timeout toast.
					if (isResponse == 0) {
						if (retryCount < 3) {
							retryCount++;
							requestResponseHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							Toast.makeText(this, R.string.setting_send_timeout, 3000).show();
							if (timeoutTimer != null) {
								timeoutTimer.cancel();
								timeoutTimer.purge();
							}
							dismissProgressHandler.sendEmptyMessage(0);
						}
					} else {
						// A confirmed answer stops the timer, hides the spinner and reloads the
						// list so the new row appears.
						Toast.makeText(this, R.string.setting_ok, 3000).show();
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer.purge();
						}
						dismissProgressHandler.sendEmptyMessage(0);
						reloadHandler.sendEmptyMessage(0);
					}
				} else if (state == 2002) {
					// Any non-zero state ends polling, since no further poll is scheduled.
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.service_not_available, 3000).show();
				} else {
					if (timeoutTimer != null) {
						timeoutTimer.cancel();
						timeoutTimer.purge();
					}
					dismissProgressHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.main_fail, 3000).show();
				}
			} catch (JSONException e) {
				// A malformed poll reply schedules no further poll; the spinner stays up until the
				// 50-second timer hides it.
				e.printStackTrace();
			}
		}
	}

}
