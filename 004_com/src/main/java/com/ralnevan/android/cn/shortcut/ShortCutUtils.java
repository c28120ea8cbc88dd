/*
 * Decides whether to add, replace or skip a home-screen shortcut to this app's RalnevanActivity.
 * It uses the launcher's favorites content provider when one can be found, and a JSON flag file on
 * external storage when not. createShortCut drives the flow: it checks for a region portal app and
 * queries the launcher through checkShortCut. It may ask the server through ShortCutConfigTask
 * before calling addShortCut, which broadcasts the install intent, reports it with
 * CreateShortCutMsgTask and can record the SDK version in the flag file. Network work runs on the
 * DynamicMenuBarController pool, so the config callback and file write can run off the caller's
 * thread.
 */
package com.ralnevan.android.cn.shortcut;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.notification.NotifyHandler;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ShortCutUtils {
	private static final String TAG = "ShortCutUtils";
	/**
	 * These are the prefixes matched by isPortalInstalled, and GlobalVAR.REGION picks which one
	 * applies.
	 */
	private static final String CN_NATIVE_PORTAL_PACKAGE_NAME = "cn.ralnevan.g888888";
	private static final String TW_NATIVE_PORTAL_PACKAGE_NAME = "tw.ralnevan.g88168";
	/**
	 * The file is placed under the external storage directory plus GlobalVAR.TOKEN_PATH and holds
	 * one JSON object with sdk_version and package_name.
	 */
	private static final String SHORT_CUT_FLAG_FILE = "ralnevan.shortcut";
	/**
	 * It is compared with GlobalVAR.sdkVersion through Utils.compareKey before a recorded shortcut
	 * is added again.
	 */
	private static final String SHORTCUT_MIN_SDK_VERSION = "1.3.5";
	private Context context;

	public ShortCutUtils(Context context) {
		this.context = context;
	}

	/**
	 * Returns one of three results. It gives null when storage is mounted but the file is absent,
	 * and the lines joined with no separator on success (empty if storage is not mounted). It
	 * gives the literal "ERROR" when reading throws. createShortCut treats null and empty alike
	 * and stops on "ERROR".
	 */
	private String readShortCutFlagFromFile() {
		StringBuffer str = new StringBuffer();
		try {
			String dir = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH;

			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {

				File f = new File(dir + SHORT_CUT_FLAG_FILE);

				if (f.exists()) {
					InputStreamReader osw = new InputStreamReader(new FileInputStream(f));
					BufferedReader br = new BufferedReader(osw);
					String data = null;
					// Dropping line breaks is harmless because the file holds a single JSON object
					// written by JSONObject.toString, which puts no newlines in it.
					while ((data = br.readLine()) != null) {
						str.append(data);
					}
					osw.close();
				} else {
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}
		return str.toString();
	}

	/**
	 * Replaces the file's content with the current version and this package's name, creating
	 * parent directories and the file first. An empty version or unmounted storage writes nothing,
	 * and any failure is only printed.
	 */
	private synchronized void writeShortcutFlagToFile(String sdk_version) {

		if (TextUtils.isEmpty(sdk_version)) {
			return;
		}
		try {
			String dir = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH;

			if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {

				File path = new File(dir);
				File f = new File(dir + SHORT_CUT_FLAG_FILE);

				if (!path.exists()) {
					path.mkdirs();

				}

				if (!f.exists()) {
					f.createNewFile();
				}

				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f));
				osw.write(new JSONObject().put("sdk_version", sdk_version).put("package_name",
						context.getPackageName()).toString());
				osw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when no native portal is installed. flag -1 means the launcher provider could not
	 * be found, so the flag file is used instead. installFlag 1 means this SDK is newer than the
	 * recorded one and newer than SHORTCUT_MIN_SDK_VERSION, so the shortcut is added again.
	 * installFlag 0 means no valid record exists, so the server is asked. -999 means nothing to
	 * do.
	 */
	public void createShortCut() {
		// 判断用户是否安装了本地门户
		if (isPortalInstalled(context))
			return;
		// -1: launcher provider not found; 0: no shortcut; 1: shortcut exists
		int flag = checkShortCut(RalnevanResource.getInstance().getString("mbga_content_description"));
		// -999 is a sentinel that matches neither later branch. It stays so whenever flag is not
		// -1.
		int installFlag = -999;
		if (flag == -1) {
			String shortcutParams = readShortCutFlagFromFile();

			// A missing file (null) and an empty read both mean there is no record, so the server
			// decides.
			if (TextUtils.isEmpty(shortcutParams)) {
				installFlag = 0;
			} else {

				// A read failure ends the whole method, including the server check.
				if (shortcutParams.equals("ERROR"))
					return;
				try {

					String sdk_version = null, package_name = null;
					JSONObject obj = new JSONObject(shortcutParams);
					if (obj.has("sdk_version")) {
						sdk_version = obj.getString("sdk_version");
					}
					if (obj.has("package_name")) {
						package_name = obj.getString("package_name");
					}
					
					// A record counts only if the package that wrote it is still installed;
					// otherwise the method treats it as no record.
					boolean isPackageExist = false;
					PackageManager pm = context.getPackageManager();
					List<ApplicationInfo> packages = pm.getInstalledApplications(0);
					for (ApplicationInfo packageInfo : packages) {
						if (packageInfo.packageName.equals(package_name)) {
							isPackageExist = true;
							break;
						}
					}
					
					if (isPackageExist) {
						// The shortcut is added again and re-recorded only when compareKey returns
						// -1 for both the recorded version and SHORTCUT_MIN_SDK_VERSION. Any other
						// pair of results sets -1, which matches no later branch, so nothing
						// happens.
						int ret = Utils.compareKey(GlobalVAR.sdkVersion, sdk_version);
						int cmpMinVersion = Utils.compareKey(GlobalVAR.sdkVersion, SHORTCUT_MIN_SDK_VERSION);
						if (ret == -1 && cmpMinVersion == -1) {
							installFlag = 1;
						} else {
							installFlag = -1;
						}
					} else {
						installFlag = 0;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Content that is not valid JSON leads to a return when storage is unmounted,
					// or to the file being deleted before returning. A later call with flag -1
					// then finds no file and asks the server. If the file has already gone,
					// execution falls through with installFlag still -999.
					String dir = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH;
					if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
						return;
					}
					File fd = new File(dir + SHORT_CUT_FLAG_FILE);
					if (fd.exists()) {
						fd.delete();
						return;
					}
				}
			}
		}
		// Adding with needRecord true rewrites the flag file with the current SDK version.
		if (installFlag == 1) {
			addShortCut(0, true);
		}
		MLog.d(TAG, "flag: " + flag + "========= install flag in file:" + installFlag);
		// flag 0 (launcher reachable, no entry with this title) and installFlag 0 (no usable
		// record) both go to the server. They cannot both be 0, because installFlag leaves -999
		// only when flag is -1.
		if (flag == 0 || installFlag == 0) {
			// These are final copies that the anonymous listener reads after this method has
			// returned.
			final int capturedFlag = flag;
			final int capturedInstallFlag = installFlag;
			ShortCutConfigTask configTask = new ShortCutConfigTask(new ShortCutConfigTask.ConfigResponseListener() {
				
				@Override
				public void onSuccess(String response) {
					MLog.d(TAG, response);
					try {
						JSONObject result = new JSONObject(response);
						ShortCutConfigResponse repData = new ShortCutConfigResponse();
						repData.parser(result);
						// Nothing happens unless open_flag was 1. With confirm_flag 1 the user is
						// asked through popShortCutConfirm, which gets true only on the flag-file
						// path. Otherwise the shortcut is added at once and recorded to the file
						// only on that same path.
						if (repData.isOpenFlag()) {
							if (repData.isConfirmFlag()) {
								if (capturedFlag == 0) {
									NotifyHandler.getInstance().popShortCutConfirm(repData.getConfirmText(), false);
								}
								if (capturedInstallFlag == 0) {
									NotifyHandler.getInstance().popShortCutConfirm(repData.getConfirmText(), true);
								}
							} else {
								if (capturedFlag == 0) {
									addShortCut(0, false);
								}
								if (capturedInstallFlag == 0) {
									addShortCut(0, true);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFail(String reponse) {
					MLog.e("Get ShortCutConfig Failed", reponse);
				}
			});
			// The request is queued on the shared pool, so this method returns before the response
			// is handled.
			DynamicMenuBarController.getThreadPoolInstance().submit(configTask);
		} else if (flag == 1) {// 有快捷方式
			// When a shortcut with this title already exists, entries that launch a different
			// package are replaced when compareKey ranks this package's SDK version against that
			// package's as -1.
			ContentResolver resolver = context.getContentResolver();
			String author = getAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS");
			if (TextUtils.isEmpty(author)) {
				author = getAuthorityFromPermission(context, "com.android.launcher.permission.WRITE_SETTINGS");
			}
			Uri CONTENT_URI = Uri.parse("content://" + author + "/favorites?notify=true");
			// Any exception in this block, such as a failed query or package context, is swallowed
			// with no log.
			try {
				Cursor c = resolver.query(CONTENT_URI, null, "title=?", new String[] { RalnevanResource.getInstance()
						.getString("mbga_content_description") }, null);
				if (c != null && c.getCount() != 0) {
					while (c.moveToNext()) {
						String intentStr = c.getString(c.getColumnIndex("intent"));
						String icon = c.getString(c.getColumnIndex("iconResource"));
						// Splitting the stored intent text on ';' yields key=value parts. For
						// example, component=com.example.game/.Main becomes com.example.game once
						// split on '/' and stripped of its prefix.
						String[] intentStrArray = intentStr.split(";");
						for (String item : intentStrArray) {
							if (item.startsWith("component")) {
								Intent launchIntent = new Intent("android.intent.action.VIEW");
								String[] temp = item.split("/");
								temp[0] = temp[0].replace("component=", "");
								if (!context.getPackageName().equals(temp[0])) {
									if (Utils.compareKey(getSDKVersion(context, context.getPackageName()),
											getSDKVersion(context, temp[0])) == -1) {
										// The other package's context supplies the icon resource
										// id and sends the broadcast. The removal intent repeats
										// the name, launch intent and icon that shortcut would
										// carry.
										Context pakContext = context.createPackageContext(temp[0],
												Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
										launchIntent.setComponent(new ComponentName(pakContext.getPackageName(),
												"com.ralnevan.android.RalnevanActivity"));
										launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
										launchIntent.addFlags(0x00100000);
										launchIntent.putExtra("ShortCut", true);
										Intent removeIntent = new Intent();
										removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
										removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, RalnevanResource.getInstance()
												.getString("mbga_content_description"));
										removeIntent.putExtra(
												Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
												Intent.ShortcutIconResource.fromContext(pakContext,
														pakContext
																.getResources()
																.getIdentifier("ralnevan_icon", "drawable",
																		pakContext.getPackageName())));
										removeIntent.putExtra("duplicate", false);
										removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
										pakContext.sendBroadcast(removeIntent);
										// Once the other package's shortcut is removed, this app
										// adds its own without writing the flag file.
										addShortCut(0, false);
									}
								}
							}
						}

					}
					c.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Broadcasts the launcher's install-shortcut action with this app's title and icon, launching
	 * RalnevanActivity with the extra ShortCut set to true. It then queues the statistics report
	 * for type and, if needRecord is true, records the current SDK version. The broadcast returns
	 * no result, so whether the launcher added the shortcut is not known here.
	 */
	public void addShortCut(int type, boolean needRecord) { // 创建快捷方式
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.addFlags(0x00100000);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				RalnevanResource.getInstance().getString("mbga_content_description"));
		intent.putExtra("duplicate", false);
		Intent intent2 = new Intent(Intent.ACTION_VIEW);
		intent2.setComponent(new ComponentName(context.getPackageName(), "com.ralnevan.android.RalnevanActivity"));
		intent2.putExtra("ShortCut", true);
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context,
				context.getResources().getIdentifier("ralnevan_icon", "drawable", context.getPackageName())));
		context.sendBroadcast(intent);
		DynamicMenuBarController.getThreadPoolInstance().submit(new CreateShortCutMsgTask(type));
		if (needRecord) {
			writeShortcutFlagToFile(GlobalVAR.sdkVersion);
		}
	}

	/**
	 * Returns -1 when neither permission leads to a launcher provider authority. It returns 0 when
	 * the favorites query gives null or no row titled appName, and 1 when it finds a row or the
	 * query throws.
	 */
	public int checkShortCut(String appName) {
		ContentResolver resolver = context.getContentResolver();
		String author = getAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS");
		if (TextUtils.isEmpty(author)) {
			author = getAuthorityFromPermission(context, "com.android.launcher.permission.WRITE_SETTINGS");
		}
		if (TextUtils.isEmpty(author))
			return -1;
		Uri CONTENT_URI = Uri.parse("content://" + author + "/favorites?notify=true");
		MLog.d(TAG, CONTENT_URI.toString());
		try {
			Cursor c = resolver.query(CONTENT_URI, null, "title=?", new String[] { appName }, null);
			if (c == null || c.getCount() == 0)
				return 0;
			if (c != null) {
				c.close();
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * Scans every provider of every installed package and returns the first authority that
	 * matches. A match either contains "launcher" and is read-protected by permission, or is
	 * write-protected by permission whatever its name; null means none matched. With more than one
	 * match, package order decides which authority is returned.
	 */
	private String getAuthorityFromPermission(Context context, String permission) {
		if (permission == null) {
			return null;
		}
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (packs != null) {
			for (PackageInfo pack : packs) {
				ProviderInfo[] providers = pack.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						if (provider.authority != null) {
							if (provider.authority.contains("launcher") && permission.equals(provider.readPermission)) {
								return provider.authority;
							}
							if (permission.equals(provider.writePermission)) {
								return provider.authority;
							}
						}
					}

				}
			}
		}
		return null;

	}

	private static int getSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	// 判断用户是否安装了POC soc
	public boolean isPortalInstalled(Context context) {
		// 判断是否安装POC了
		PackageManager pm = context.getPackageManager();
		// Packages match by prefix, so any package whose name starts with the region's constant
		// counts. In regions other than CN and TW nothing matches and the result is false.
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		List<String> packageNameList = new ArrayList<String>();
		for (ApplicationInfo packageInfo : packages) {
			if (GlobalVAR.REGION == Ralnevan.Region.CN) {
				if (packageInfo.packageName.startsWith(CN_NATIVE_PORTAL_PACKAGE_NAME)) {
					packageNameList.add(packageInfo.packageName);
				}
			} else if (GlobalVAR.REGION == Ralnevan.Region.TW) {
				if (packageInfo.packageName.startsWith(TW_NATIVE_PORTAL_PACKAGE_NAME)) {
					packageNameList.add(packageInfo.packageName);
				}
			}
		}
		MLog.d(TAG, packageNameList.size() + "");
		if (packageNameList.size() != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the sdk_version attribute of the first <market> tag in the package's ralnevan_market
	 * XML. Returns "0" when that attribute is missing and "" on any listed failure.
	 */
	public String getSDKVersion(Context context, String packageName) {
		String sdkVersion = "";
		try {
			Context pakContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY
					| Context.CONTEXT_INCLUDE_CODE);
			Resources res = pakContext.getResources();
			// getIdentifier returns 0 when the package has no such XML, and getXml(0) then throws
			// Resources.NotFoundException, which is caught below and leaves "".
			XmlResourceParser xrp = res.getXml(res.getIdentifier("ralnevan_market", "xml", packageName));
			// If no market tag exists the loop runs to the end of the document, and the result
			// stays "".
			while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlResourceParser.START_TAG) {
					String name = xrp.getName();
					if (name.equals("market")) {
						sdkVersion = xrp.getAttributeValue(null, "sdk_version");
						if (sdkVersion == null) {
							sdkVersion = "0";
						}
						break;
					}
				}
				xrp.next();
			}
			xrp.close();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sdkVersion;
	}
}
