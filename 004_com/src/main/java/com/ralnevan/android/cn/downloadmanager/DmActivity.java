/*
 * Hosts the download manager screen, with two tabs: one for downloads in progress and one for
 * finished downloads. Each tab is a ListView whose NetableSimpleAdapter is bound to a list of
 * string maps, and the maps are loaded from DmDataOperator. onCreate reads the launch intent and
 * forwards a task to DmService. Two broadcast receivers, plus tab clicks, reload the lists on a
 * background thread and apply the changes through mHandler. Static fields (context, current tab,
 * pending finished item) let static helpers and later lifecycle callbacks reach the running
 * screen.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DmActivity extends Activity {

	private static final String TAG = "DMActivity";
	/**
	 * Message codes handled by mHandler; MSG_SET_DOWNLOAD_BUTTON_CLIICKABLE is public so other
	 * code can post it.
	 */
	private static final int MSG_REFRESH_DOWNLOAD_LISTVIEW = 90001;
	private static final int MSG_REFRESH_FINISHED_LISTVIEW = 90002;
	private static final int MSG_SHOW_DOWNLOAD_SIGN = 90003;
	private static final int MSG_HIDE_DOWNLOAD_SIGN = 90004;
	public static final int MSG_SET_DOWNLOAD_BUTTON_CLIICKABLE = 90005;

	/**
	 * Only the ordinals are used: they are stored in mTab and compared against it.
	 */
	protected enum TabEnum {
		TAB_DOWNLOAD, TAB_FINISHED
	};

	private TextView tvTitle;
	private ImageButton btSetting;
	private ImageButton btClose;
	private Button btDownloading;
	private Button btFinished;
	private ImageView mDownloadSign;

	private LinearLayout mDownloadTabLine;
	private LinearLayout mFinishedTabLine;

	private View mEmptyLayout;
	private TextView mTvEmptyMessage;

	private ListView mDownloadingListView;
	private ListView mFinishedListView;
	/**
	 * Backing rows for the two adapters. Each map holds the FROM keys, plus "url" and "file_path",
	 * which the delete handlers read.
	 */
	private List<Map<String, String>> mDownloadingList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> mFinishedList = new ArrayList<Map<String, String>>();

	private BroadcastReceiver mUpdateReceiver;// for update
	private BroadcastReceiver mDownloadReceiver;

	/**
	 * Parallel to TO: the value under FROM[i] is bound to the view whose id is TO[i]. Both arrays
	 * hold ten entries, so their order must stay aligned.
	 */
	private static final String[] FROM = new String[] { "icon_url", "app_name",
			"complete_size", "length", "description", "percentage",
			"percentage_text", "status", "version_name", "trashcan" };
	/**
	 * Filled in initAdapter because the view ids are only known after RalnevanResource is
	 * initialized.
	 */
	private static int[] TO;

	/**
	 * Parallel to finishedTO, with seven entries each; the progress and percentage keys are left
	 * out for finished rows.
	 */
	private static final String[] finishedFROM = new String[] { "icon_url",
			"app_name", "length", "description", "status", "version_name",
			"trashcan" };
	private static int[] finishedTO;
	private NetableSimpleAdapter<Map<String, String>> mDownloadingAdapter;
	private NetableSimpleAdapter<Map<String, String>> mFinishedAdapter;

	/**
	 * Static so that sendDmServiceMsg and startDownloadService can reach a Context; it is set to
	 * the latest created instance in init.
	 */
	protected static Context mContext;
	private Handler mHandler;
	/**
	 * True from onStart until onPause.
	 */
	protected static boolean mActivityShown = false;
	protected static int mTab;
	/**
	 * Finished item whose install state is checked in onRestart; mFinishedListPosition is its row
	 * index and -1 means none.
	 */
	protected static DownloadInfo finishedDi = null;
	protected static int mFinishedListPosition = -1;

	/**
	 * The call order matters. The resources must be initialized before any id lookup. init sets
	 * mContext, mHandler and mTab before initView reads mTab and posts through mHandler.
	 * setListView needs both the views from initView and the adapters from initAdapter.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		RalnevanResource ralnevanResource = RalnevanResource.getInstance();
		ralnevanResource.initialize(this.getApplicationContext());
		setContentView(ralnevanResource.getLayoutForId("ralnevan_dm"));
		MLog.i(TAG, "Create DM Activity in pkg: " + this.getPackageName());

		initAdapter();
		init();
		initView();
		setListView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityShown = false;
	}

	@Override
	protected void onRestart() {

		// Runs only when the finished tab is showing and a finished item is pending. The item's
		// row is refreshed only if the package with that version code is installed.
		if (TabEnum.TAB_FINISHED.ordinal() == mTab && finishedDi != null) {
			MLog.i(TAG, finishedDi.getUrl());
			if (AppManager.getInstance(mContext).isAppInstalled(
					finishedDi.getPackageName(), finishedDi.getVersionCode())) {
				int state = AppManager.getInstance(mContext).getApplicationState(
						finishedDi.getUrl(), finishedDi.getPackageName(), finishedDi.getVersionCode());
				MLog.i(TAG, "finished state: " + state);
				// getChildAt may return null for the index; setFinishedItemView ignores a null
				// view.
				setFinishedItemView(mFinishedListView
						.getChildAt(mFinishedListPosition), state);

				// An application state of 4 is recorded as download status 11. The new status is
				// then written to the row map and to the database so the two stay in step.
				if (4 == state) {
					finishedDi.setStatus(11);
				}
			
				mFinishedList.get(mFinishedListPosition).put("status",
						String.valueOf(finishedDi.getStatus()));
				DmDataOperator.getInstance(mContext).setDownloadItemStatus(
						finishedDi.getUrl(), finishedDi.getStatus());

				finishedDi
						.sendStatisticsInfo(
								"/_downloadmanager_installed?",
								finishedDi);
			}
			// The pending item is cleared whether or not the app was installed, so the check runs
			// once per restart.
			finishedDi = null;
			mFinishedListPosition = -1;
		}

		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
		mActivityShown = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Reads the launch intent, registers both receivers, and starts DmService with an action
	 * derived from the task status.
	 */
	private void init() {
		mContext = this;
		initHandler();

		mTab = TabEnum.TAB_DOWNLOAD.ordinal();
		MLog.e(TAG, "getIntent(): " + getIntent().toString());

		// register receiver
		registerUpdateReceiver();
		registerDownloadReceiver();

		int action = 0;
		String url = getIntent().getStringExtra("url");
		int appId = getIntent().getIntExtra("app_id", 0);
		String appName = getIntent().getStringExtra("app_name");
		String iconUrl = getIntent().getStringExtra("icon_url");

		int status = getIntent().getIntExtra("status", 0);
		// A missing or zero status extra is replaced by the status stored for the url.
		if (status == 0) {
			// check database
			status = DmDataOperator.getInstance(mContext).getState(url);
		}

		int type = getIntent().getIntExtra("notification_type", 0);
		MLog.i(TAG, "get extra  id: " + appId + " , status: " + status
				+ " -- type: " + type);

		DownloadInfo.initialize(mContext);

		DownloadInfo di = new DownloadInfo(appId, appName, iconUrl, url, status);
		// Action mapping, traced: status 0 gives action 0; 2 through 7 give 5; 8 gives 5 and
		// switches to the finished tab. Any other value, such as 1 or 9, keeps action 0. A null
		// url forces action 5 regardless, so status 0 with no url starts the service with action
		// 5.
		if (status == 0) {
			action = 0;
		} else if (2 <= status && status < 8) {
			action = 5;
		} else if (8 == status) {
			mTab = TabEnum.TAB_FINISHED.ordinal();
			// finished but not installed
			MLog.e(TAG, appId + " can be installed now!");
			action = 5;
		}

		if (url == null) {
			action = 5;
		}

		startDownloadService(action, di);
	}

	private void initHandler() {
		// Built on the thread that runs onCreate, so posted runnables run on that thread's looper.
		// Several callers invoke handleMessage directly, which runs the switch on the caller's
		// thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_REFRESH_DOWNLOAD_LISTVIEW:
					updateDownloadView();
					break;
				case MSG_REFRESH_FINISHED_LISTVIEW:
					updateFinishedView();
					break;
				case MSG_SHOW_DOWNLOAD_SIGN:
					updateDownloadSign(View.VISIBLE);
					break;
				case MSG_HIDE_DOWNLOAD_SIGN:
					updateDownloadSign(View.GONE);
					break;
				// Re-enables the row status button found by id; with no break, control falls into
				// default, which only breaks.
				case MSG_SET_DOWNLOAD_BUTTON_CLIICKABLE:
					View btn = DmActivity.this.findViewById(RalnevanResource
							.getInstance().getId("btStatus"));
					if (btn != null) {
						btn.setClickable(true);
					}

				default:
					break;
				}

				super.handleMessage(msg);
			}

		};
	}

	/**
	 * Configures both adapters. It sets up column bindings, the image loader and placeholder icon,
	 * click handling for the status button and trash can, and a per-row callback that picks the
	 * status button image.
	 */
	private void initAdapter() {
		// download tab
		TO = new int[] {
				RalnevanResource.getInstance().getId("icon"),
				RalnevanResource.getInstance().getId("name"),
				RalnevanResource.getInstance().getId("completed"),
				RalnevanResource.getInstance().getId("length"),
				RalnevanResource.getInstance().getId(
						"description"),
				RalnevanResource.getInstance().getId(
						"progressBar"),
				RalnevanResource.getInstance().getId("percentageText"),
				RalnevanResource.getInstance().getId("btStatus"),
				RalnevanResource.getInstance().getId("versionName"),
				RalnevanResource.getInstance().getId("ivTrashcan"),
				};

		mDownloadingAdapter = new NetableSimpleAdapter<Map<String, String>>(
				this, mDownloadingList, RalnevanResource.getInstance()
						.getLayoutForId("ralnevan_dm_download_item"),
				FROM, TO);

		mDownloadingAdapter.setImageLoader(ImageLoader.getInstance(this));
		mDownloadingAdapter.setLoadingImage(RalnevanResource.getInstance()
				.getDrawableForId("icon"), false);
		// The trailing ids register which child views of each row forward clicks to this listener.
		mDownloadingAdapter.setOnClickListener(new NetableSimpleAdapter.ItemOnClickListener() {

			@Override
			public void onClick(View v, int position) {
				if (RalnevanResource.getInstance().getId(
						"btStatus") == v.getId()) {

					MLog.e(TAG, "download list: " + mDownloadingList.size());
					// On the download list, a status button click only logs here and returns early
					// when the list is empty.
					if (mDownloadingList.size() == 0) {
						return;
					} 

				} else if (RalnevanResource.getInstance().getId(
						"ivTrashcan") == v.getId()) {
					MLog
							.e(TAG,
									"----Clicked trash can!!! delete the task!");
					// delete
					String url = (String) mDownloadingList.get(position).get("url");
					// Reads the url before the row is removed, because deleteDownloadTask drops
					// the row at this position.
					deleteDownloadTask(position, url);

					// change back to normal status
					mDownloadingAdapter.removeItemClickedStatus(position);
					v.setVisibility(View.GONE);
				}

			}
			
		}, RalnevanResource.getInstance().getId("btStatus"),
				RalnevanResource.getInstance().getId("ivTrashcan"));

		mDownloadingAdapter
				.setItemSettings(new NetableSimpleAdapter.ItemSetters() {

					@Override
					public void setting(View v, int position) {

						ImageButton btn = (ImageButton) v
								.findViewById(RalnevanResource.getInstance()
										.getId("btStatus"));
						// Button image by adapter state: 0 and 2 show the download selector, 1
						// shows the pause selector, and any other value leaves the image as it is.
						int state = mDownloadingAdapter.getAppState(position);
 
						MLog.d(TAG, "setting  status: " + state);
						switch (state) {
						case 0:
							btn
									.setImageResource(RalnevanResource
											.getInstance()
											.getDrawableForId(
													"ralnevan_dm_download_selector"));
							break;
						case 1:
							btn
									.setImageResource(RalnevanResource
											.getInstance()
											.getDrawableForId(
													"ralnevan_dm_pause_selector"));
							break;
						case 2:
							btn
									.setImageResource(RalnevanResource
											.getInstance()
											.getDrawableForId(
													"ralnevan_dm_download_selector"));
							break;
						default:
							break;
						}
					}
				});

		// Finished
		finishedTO = new int[] {
				RalnevanResource.getInstance().getId("icon"),
				RalnevanResource.getInstance().getId("name"),
				RalnevanResource.getInstance().getId("length"),
				RalnevanResource.getInstance().getId(
						"description"),
				RalnevanResource.getInstance().getId("btStatus"),
				RalnevanResource.getInstance().getId(
						"versionName"),
				RalnevanResource.getInstance().getId(
						"ivTrashcan"),
						};
		mFinishedAdapter = new NetableSimpleAdapter<Map<String, String>>(this,
				mFinishedList, RalnevanResource.getInstance().getLayoutForId(
						"ralnevan_dm_finished_item"), finishedFROM,
				finishedTO);
		mFinishedAdapter.setImageLoader(ImageLoader.getInstance(this));
		mFinishedAdapter.setLoadingImage(RalnevanResource.getInstance()
				.getDrawableForId("icon"), false);
		mFinishedAdapter.setOnClickListener(new NetableSimpleAdapter.ItemOnClickListener() {

			@Override
			public void onClick(View v, int position) {
				if (RalnevanResource.getInstance().getId(
						"btStatus") == v.getId()) {
					
				}else if (RalnevanResource.getInstance().getId(
							"ivTrashcan") == v.getId()) {
						MLog
								.e(TAG,
										"----Clicked trash can!!! delete the finished task!");
						// delete
						String url = (String) mFinishedList.get(position).get("url");			
						deleteFinishedTask(position, url);

						// change back to normal status
						mFinishedAdapter.removeItemClickedStatus(position);
						v.setVisibility(View.GONE);
					}
			}

		}, RalnevanResource.getInstance().getId("btStatus"),
				RalnevanResource.getInstance().getId("ivTrashcan"));	

		mFinishedAdapter
				.setItemSettings(new NetableSimpleAdapter.ItemSetters() {

					@Override
					public void setting(View v, int position) {
						
						// Finished rows share setFinishedItemView with onRestart, so both paths
						// pick the same image for a given state.
						int state = mFinishedAdapter.getAppState(position);
						
						setFinishedItemView(v,state);
					}
				});
		
	}

	
	/**
	 * State 3 shows the install selector and 4 the play selector; other states leave the button
	 * image unchanged. A null row view is a no-op.
	 */
	private void setFinishedItemView(View v,int state){
		if (v == null) {
			return;
		}
		
		ImageButton btn = (ImageButton) v.findViewById(RalnevanResource
				.getInstance().getId("btStatus"));
		switch (state) {
		case 3:
			btn.setImageResource(RalnevanResource.getInstance()
					.getDrawableForId("ralnevan_dm_install_selector"));
			break;
		case 4:
			btn.setImageResource(RalnevanResource.getInstance()
					.getDrawableForId("ralnevan_dm_play_selector"));
			break;
		
		default:
			break;
		}
	}
	/**
	 * Looks up the header, tab buttons, tab underlines, both lists and the empty layout. It fills
	 * only the list for the current tab from the database, then styles that tab.
	 */
	private void initView() {
		RelativeLayout view = (RelativeLayout) findViewById(RalnevanResource
				.getInstance().getId("titleLayout"));
		tvTitle = (TextView) view.findViewById(RalnevanResource.getInstance()
				.getId("tvHeaderName"));
		btSetting = (ImageButton) view.findViewById(RalnevanResource
				.getInstance().getId("btSetting"));
		// The settings button opens DmSettingActivity; the close button finishes this screen.
		btSetting.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// go to other activity
				Intent intent = new Intent();
				intent.setClass(mContext, DmSettingActivity.class);
				startActivity(intent);
			}
		});

		btClose = (ImageButton) view.findViewById(RalnevanResource.getInstance()
				.getId("btClose"));
		btClose.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		btDownloading = (Button) findViewById(RalnevanResource.getInstance()
				.getId("btDownloading"));
		btDownloading.setOnClickListener(new View.OnClickListener() {

			// Switching tabs sets mTab first, because the asynchronous refresh and the receivers
			// use it to decide which list to update.
			public void onClick(View v) {
				mTab = TabEnum.TAB_DOWNLOAD.ordinal();
				refreshDownloadList();
			}
		});
		btFinished = (Button) findViewById(RalnevanResource.getInstance().getId(
				"btFinished"));
		btFinished.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mTab = TabEnum.TAB_FINISHED.ordinal();
				refreshFinishedList();
			}
		});

		mDownloadSign = (ImageView) findViewById(RalnevanResource.getInstance()
				.getId("imageDot"));
		
		mDownloadTabLine = (LinearLayout) findViewById(RalnevanResource.getInstance()
				.getId("downloadLine"));
		mFinishedTabLine = (LinearLayout) findViewById(RalnevanResource.getInstance()
				.getId("finishedLine"));

		mDownloadingListView = (ListView) findViewById(RalnevanResource
				.getInstance().getId("downloadingListView"));
		mFinishedListView = (ListView) findViewById(RalnevanResource
				.getInstance().getId("finishedListView"));
	
		mEmptyLayout = findViewById(RalnevanResource.getInstance().getId("emptyLayout"));
		mTvEmptyMessage = (TextView) mEmptyLayout.findViewById(RalnevanResource.getInstance().getId("tvEmptyMessage"));

		if (TabEnum.TAB_DOWNLOAD.ordinal() == mTab) {
			tvTitle.setText(RalnevanResource.getInstance().getString(
					"mbga_DmActivity_tabDownloading"));
			List<Map<String, String>> list = DmDataOperator.getInstance(this)
					.getDownloadList();
			// Only the selected tab is loaded here; the other list stays empty until its tab
			// button triggers a refresh.
			if (list.size() > 0) {
				mDownloadingList.addAll(list);
			}
			MLog.i(TAG, "mDownloadingList size: " + mDownloadingList.size());
		} else {
			tvTitle.setText(RalnevanResource.getInstance().getString(
					"mbga_DmActivity_tabFinished"));
			List<Map<String, String>> finishedList = DmDataOperator.getInstance(
					this).getFinishedList();
			if (finishedList.size() > 0) {
				mFinishedList.addAll(finishedList);
			}
			
			MLog.i(TAG, "mFinishedList size: " + mFinishedList.size());
		}

		showDownloadView(mTab);
	}


	/**
	 * Attaches the adapters and forwards scroll events to them. Item clicks and long clicks only
	 * log, and returning false leaves long clicks unconsumed.
	 */
	private void setListView() {
		// download
		mDownloadingListView.setAdapter(mDownloadingAdapter);

		mDownloadingListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						MLog.e(TAG, "item clicked!  pos: " + position
								+ ", id: " + id);

					}
				});
		mDownloadingListView
				.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						MLog.i(TAG, "download listview long click position: "
								+ position);

						return false;
					}
				});
		mDownloadingListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mDownloadingAdapter.onScrollStateChanged(view, scrollState);
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mDownloadingAdapter.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		});

		// finished
		mFinishedListView.setAdapter(mFinishedAdapter);

		mFinishedListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						MLog.e(TAG, " finished pos: " + position + " clicked!");
					}
				});
		mFinishedListView
				.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						MLog.i(TAG, "finished long click position: " + position);
						return false;
					}
				});
		mFinishedListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mFinishedAdapter.onScrollStateChanged(view, scrollState);
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mFinishedAdapter.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		});
	}
	
	/**
	 * check if there is any finished but not installed task, then show the
	 * dot on the download button
	 **/
	private void checkFinishedStatus() {

		// The database query runs off the main thread. showDownloadDot calls handleMessage
		// directly on this worker thread, and updateDownloadSign then posts the visibility change
		// back to mHandler's thread.
		new Thread(new Runnable() {
			public void run() {
				boolean showDot = false;
			
				if (DmDataOperator.getInstance(mContext)
						.hasFinishedNotInstalled()) {
					showDot = true;
				}
				showDownloadDot(showDot);
			}
		}).start();
	}

	private void showDownloadDot(boolean show) {
		Message msg = new Message();
		if (show) {
			msg.what = MSG_SHOW_DOWNLOAD_SIGN;
		} else {
			msg.what = MSG_HIDE_DOWNLOAD_SIGN;
		}
		// handleMessage is invoked synchronously rather than through sendMessage, so the message
		// is processed on the calling thread.
		mHandler.handleMessage(msg);
	}

	private void updateDownloadSign(final int visibility) {
		// Posting keeps the view change on the handler's thread even when the caller is the worker
		// from checkFinishedStatus.
		mHandler.post(new Runnable() {				
			public void run() {
				mDownloadSign.setVisibility(visibility);
			}
		});
	}

	/**
	 * Styles the download tab as selected: black, 16 sp and bold, while the finished tab is gray
	 * and 14 sp. It swaps the underlines and shows either the list or the empty layout with its
	 * message. Afterwards it rechecks the finished-dot state in the background.
	 */
	private void updateDownloadView() {
		mHandler.post(new Runnable() {				
			public void run() {
				
				btDownloading.setTextColor(RalnevanResource.getInstance().getColor("mbga_text_black"));
				btDownloading.setTextSize(16);
				btDownloading.getPaint().setFakeBoldText(true);//加粗
				
				btFinished.setTextColor(RalnevanResource.getInstance().getColor("mbga_text_gray_title"));
				btFinished.setTextSize(14);
				btFinished.getPaint().setFakeBoldText(false);
				
				mDownloadTabLine.setVisibility(View.VISIBLE);
				mFinishedTabLine.setVisibility(View.GONE);
				
				mFinishedListView.setVisibility(View.GONE);

				// check is empty
				if (mDownloadingList.size() > 0) {
					mEmptyLayout.setVisibility(View.GONE);
					mDownloadingListView.setVisibility(View.VISIBLE);

				} else {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mTvEmptyMessage.setVisibility(View.VISIBLE);
					mDownloadingListView.setVisibility(View.GONE);
					
				}

				mDownloadingAdapter.notifyDataSetChanged();
			}
		});
		checkFinishedStatus();
	}

	/**
	 * Mirror of updateDownloadView for the finished tab. It also hides the download dot, and when
	 * the list is empty it shows the empty layout with its message text hidden.
	 */
	private void updateFinishedView() {
		mHandler.post(new Runnable() {			
			public void run() {
				
				btDownloading.setTextColor(RalnevanResource.getInstance().getColor("mbga_text_gray_title"));
				btDownloading.setTextSize(14);
				btDownloading.getPaint().setFakeBoldText(false);
				
				btFinished.setTextColor(RalnevanResource.getInstance().getColor("mbga_text_black"));
				btFinished.setTextSize(16);
				btFinished.getPaint().setFakeBoldText(true);
									
				mDownloadTabLine.setVisibility(View.GONE);
				mFinishedTabLine.setVisibility(View.VISIBLE);
				
				mDownloadSign.setVisibility(View.GONE);
				mDownloadingListView.setVisibility(View.GONE);
				if (mFinishedList.size() > 0) {
					mEmptyLayout.setVisibility(View.GONE);
					mFinishedListView.setVisibility(View.VISIBLE);
				} else {
					mEmptyLayout.setVisibility(View.VISIBLE);
					mTvEmptyMessage.setVisibility(View.GONE);
					mFinishedListView.setVisibility(View.GONE);
				}
				mFinishedAdapter.notifyDataSetChanged();
			}
		});
	}

	private void showDownloadView(int tab) {
		if (TabEnum.TAB_DOWNLOAD.ordinal() == tab) {
			updateDownloadView();
		} else {
			updateFinishedView();
		}
	}

	/**
	 * Loads the download list on a worker thread, then merges it into mDownloadingList on
	 * mHandler's thread. The merge keeps the same list object the adapter was built with.
	 */
	private void refreshDownloadList() {
		new Thread(new Runnable() {
			public void run() {
				final List<Map<String, String>> list = DmDataOperator.getInstance(
						mContext).getDownloadList();
				mHandler.post(new Runnable() {
					public void run() {
				if (list.size() > 0) {
					// remove previous first
					if (mDownloadingList.size() > 0) {
						// Drops rows absent from the new list. i-- rechecks the index after a
						// removal shifts later rows down. Maps compare by content, so unchanged
						// rows survive. Example: current [A,B,C] and new [B,C,D] remove A, keep B
						// and C, then the second loop appends D, giving [B,C,D].
						for (int i = 0; i < mDownloadingList.size(); i++) {
							if (!list.contains(mDownloadingList.get(i))) {
								mDownloadingList.remove(i);
								i--;
							}
						}
						for (int i = 0; i < list.size(); i++) {
							if (!mDownloadingList.contains(list.get(i))) {
								mDownloadingList.add(list.get(i));
							}
						}
					} else {
						mDownloadingList.addAll(list);
					}
				} else {
					mDownloadingList.clear();
				}

				mDownloadingAdapter.setData(mDownloadingList);

				Message msg = new Message();
				msg.what = MSG_REFRESH_DOWNLOAD_LISTVIEW;
				// Called directly on the handler thread; the view update is then posted again from
				// updateDownloadView.
				mHandler.handleMessage(msg);
					}
				});
			}
		}).start();
	}

	/**
	 * Same load-and-merge as refreshDownloadList, applied to the finished list and its adapter.
	 */
	private void refreshFinishedList() {
		new Thread(new Runnable() {
			public void run() {
				final List<Map<String, String>> list = DmDataOperator.getInstance(
						mContext).getFinishedList();
				mHandler.post(new Runnable() {
					public void run() {

				if (list.size() > 0) {
					if (mFinishedList.size() > 0) {
						for (int i = 0; i < mFinishedList.size(); i++) {
							if (!list.contains(mFinishedList.get(i))) {
								mFinishedList.remove(i);
								i--;
							}
						}
						for (int i = 0; i < list.size(); i++) {
							if (!mFinishedList.contains(list.get(i))) {
								mFinishedList.add(list.get(i));
							}
						}
					} else {
						mFinishedList.addAll(list);
					}

				} else {
					mFinishedList.clear();
				}

				mFinishedAdapter.setData(mFinishedList);

				Message msg = new Message();
				msg.what = MSG_REFRESH_FINISHED_LISTVIEW;
				mHandler.handleMessage(msg);
					}
				});
			}
		}).start();
	}

	/**
	 * The filter action comes from a string resource. Each broadcast carries a url, a status and a
	 * package name.
	 */
	public void registerUpdateReceiver() {
		IntentFilter filter = new IntentFilter(RalnevanResource.getInstance()
				.getString("mbga_DmActivity_updateReceiverFilter"));
		mUpdateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {			

				String url = intent.getStringExtra("url");
				int status = intent.getIntExtra("status", 0);
				String packageName = intent.getStringExtra("package_name");
				MLog.i(TAG, "receive status: " + status + ", package: "
						+ packageName);
				if (url != null) {
					MLog.i(TAG, "broadcase received update url: " + url
							+ ", change status to: " + status);
					// The row state changes only when a url is present, but the forwarding below
					// depends on status alone.
					changeItemState(status);
				} 
				
				// Statuses 2, 8, 10 and 6 are passed on to DmService as message 1002, even when
				// the url is null.
				if (2 == status
						|| 8 == status
						|| 10 == status
							|| 6 == status) {
					
					sendDmServiceMsg(1002,url,status);
				}
				
			}		
		};
		registerReceiver(mUpdateReceiver, filter);
	}
	
	
	//send message
	public static void sendDmServiceMsg (int what,String url, int status) {
		// Packs the url and status into a Bundle as msg.obj, the form DmService.mHandler receives
		// here.
		Message msg = new Message();
		msg.what = what;
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("status", status);
		msg.obj = bundle;
		DmService.mHandler.sendMessage(msg);
	}

	/**
	 * Each download broadcast redraws the current tab's list so progress values refresh.
	 */
	public void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter(
				"com.ralnevan.android.cn.downloadmanager.download_broadcast");
		mDownloadReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// update down view process
				changeItemDownloadProcess();
			}
		};
		registerReceiver(mDownloadReceiver, filter);
	}

	/**
	 * Reloads the current tab's list when it is empty or the status is one that moves rows. For
	 * downloads those are 2, 7 and 8; for finished they are 8 and 11. The adapter is notified in
	 * every case, and status 8 on the download tab also shows the dot.
	 */
	private void changeItemState(int status) {

		if (TabEnum.TAB_DOWNLOAD.ordinal() == mTab) {
			if (mDownloadingList.size() == 0
					|| 2 == status
					|| 7 == status
					|| 8 == status) {
				refreshDownloadList();
			}
			mDownloadingAdapter.notifyDataSetChanged();
			if (status == 8) {
				updateDownloadSign(View.VISIBLE);
			}
		} else if (TabEnum.TAB_FINISHED.ordinal() == mTab) {
			if (mFinishedList.size() == 0
					|| 8 == status
					|| 11 == status) {
				refreshFinishedList();
			}
			mFinishedAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * If the current tab's list is empty, the field is replaced with a fresh list from the
	 * database before the adapter is notified.
	 */
	private void changeItemDownloadProcess() {
		if (TabEnum.TAB_DOWNLOAD.ordinal() == mTab) {
			if (mDownloadingList.size() == 0) {				
				MLog.i(TAG, "reset download list!");
				mDownloadingList = DmDataOperator.getInstance(mContext)
				.getDownloadList();				
			}			
			mDownloadingAdapter.notifyDataSetChanged();
		} else if (TabEnum.TAB_FINISHED.ordinal() == mTab) {
			if (mFinishedList.size() == 0) {
				MLog.i(TAG, "reset finish list!");
				 mFinishedList = DmDataOperator.getInstance(mContext)
						.getFinishedList();
			}
			
			mFinishedAdapter.notifyDataSetChanged();
		}
	}
	

	/**
	 * Copies the task fields into extras under the same keys init reads, plus the action and
	 * package name, and starts DmService through the static context.
	 */
	public static void startDownloadService(int action, DownloadInfo di) {
		Intent it = new Intent(mContext, DmService.class);
		it.putExtra("action", action);
		it.putExtra("app_id", di.getAppId());
		it.putExtra("app_name", di.getAppName());
		it.putExtra("icon_url", di.getIconUrl());
		it.putExtra("url", di.getUrl());
		it.putExtra("status", di.getStatus());
		it.putExtra("package_name",di.getPackageName());
		
		mContext.startService(it);
	}

	/**
	 * Deletes the downloaded file and the row, then refreshes the view. Finally it asks DmService,
	 * with action 6, to drop the task for that url. The row must hold a file_path value for the
	 * File constructor.
	 */
	private void deleteDownloadTask(int position, String url) {

		Map<String, String> map = mDownloadingList.get(position);
		if (map != null) {
			
			File file = new File(map.get("file_path"));
			if (file.exists()) {
				file.delete();
			}

			mDownloadingList.remove(position);
			updateDownloadView();
		}
		// Only the url is set on this DownloadInfo; the other extras go out with its default
		// values.
		DownloadInfo di = new DownloadInfo();
		di.setUrl(url);
		
		startDownloadService(6, di);
	}
	
	/**
	 * Same steps as deleteDownloadTask, applied to the finished list and view.
	 */
	private void deleteFinishedTask(int position, String url) {

		Map<String, String> map = mFinishedList.get(position);
		if (map != null) {
			
			File file = new File(map.get("file_path"));
			if (file.exists()) {
				file.delete();
			}

			mFinishedList.remove(position);
			updateFinishedView();
		}
		DownloadInfo di = new DownloadInfo();
		di.setUrl(url);
		
		startDownloadService(6, di);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen directly, and returning true consumes the key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			
			finish();
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		MLog.e(TAG, "DM SERVICE DESTROY");
		super.onDestroy();

		// The null checks cover a destroy before init registered the receivers.
		if (mUpdateReceiver != null) {
			unregisterReceiver(mUpdateReceiver);
		}

		if (mDownloadReceiver != null) {
			unregisterReceiver(mDownloadReceiver);
		}

	}
}
