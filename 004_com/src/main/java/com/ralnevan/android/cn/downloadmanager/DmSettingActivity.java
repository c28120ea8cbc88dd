/*
 * Shows the download manager settings screen, with layout and view ids looked up by name through
 * RalnevanResource, a close button that finishes the activity, and two toggles. At startup each
 * toggle reads its saved preference through PreferencesUtils and copies a non-default value into a
 * static DmService flag. Toggle changes update both the flag and the preference. The 3G toggle is
 * inverted: checked stores download_under_3g as false.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.PreferencesUtils;

public class DmSettingActivity extends Activity {
	
	private Context mContext;
	
	private ImageButton btClose;
	
	private ToggleButton mBtWifi;
	private ToggleButton mBt3G;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RalnevanResource.getInstance().getLayoutForId("ralnevan_dm_settings"));
		
		init();
		initView();
	}
	
	private void init(){
		mContext = this;
	}

	private void initView(){
		View v = (View) findViewById(RalnevanResource.getInstance().getId("titleLayout"));
		btClose = (ImageButton) v.findViewById(RalnevanResource.getInstance().getId("btClose"));
		btClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Declared final so the anonymous listeners below can capture it.
		final PreferencesUtils mPref = new PreferencesUtils(mContext);
		
		mBtWifi = (ToggleButton) findViewById(RalnevanResource.getInstance().getId("btWifi"));
		// Only a true saved value changes anything, so a false or absent preference leaves
		// DmService.bAutoDownloadUnderWifi at its current value.
		if(mPref.getCommonBoolean("auto_download_under_wifi")) {
			DmService.bAutoDownloadUnderWifi = true;
			mBtWifi.setChecked(true);
		}
		// Registered after setChecked, so restoring the saved state sends no refresh message and
		// writes no preference.
		mBtWifi.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("test", "---wifi button checked changed  "+ isChecked);
				DmService.bAutoDownloadUnderWifi = isChecked;
				if(isChecked){
					// Only switching on sends MSG_REFRESH_DOWNLOAD through DmActivity; switching
					// off just clears the flag.
					DmActivity.sendDmServiceMsg(DmService.MSG_REFRESH_DOWNLOAD, "", 0);
				}
				mPref.setCommonBoolean("auto_download_under_wifi", DmService.bAutoDownloadUnderWifi);
			}
		});
		
		mBt3G = (ToggleButton) findViewById(RalnevanResource.getInstance().getId("bt3G"));
		// checked means download only under wifi
		if(!mPref.getCommonBoolean("download_under_3g")) {
			DmService.bDownloadUnder3G = false;
			mBt3G.setChecked(true);
		}
		mBt3G.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.i("test", "---3G checked changed  "+ isChecked);
				// For example, checking the toggle makes isChecked true, so false is stored in
				// both the flag and download_under_3g.
				DmService.bDownloadUnder3G = !isChecked;
				mPref.setCommonBoolean("download_under_3g", DmService.bDownloadUnder3G);
			}
		});
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
