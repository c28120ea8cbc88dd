/*
 * Runs one carrier billing purchase for a single order passed in through the launching intent's
 * extras. onCreate reads the app id, key and per-amount pay codes from an XML resource, builds a
 * Purchase session and starts its init. When init succeeds, the listener posts a message to the
 * main-thread handler, which checks the order extras and calls checkAndOrder with the pay code
 * chosen by amount. Billing, query and unsubscribe callbacks turn status codes into text through
 * msgMap and post it to the handler, which shows a progress dialog or a result alert whose OK
 * button finishes the activity. The listener and the handler share currentReq and mProgressDialog.
 */
package com.sydelix.mmpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.util.HashMap;

import mm.vending.OnPurchaseListener;
import mm.vending.OnPurchaseListener.StatusCode;
import mm.vending.Purchase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MMPayActivity extends Activity {
    private static final String TAG = "MMPayActivity";

    /**
     * Passed as the last argument of the Purchase constructor in onCreate.
     */
    private Boolean cacheLicense = true;
	private RalnevanResource R;

	private static final int MSG_EVENT_ENABLE_UNSUBSCRIBE = 1;
	private static final int MSG_EVENT_CHECK_FINISHED = 2;
	private static final int MSG_EVENT_ENABLE_UNSUBSCRIBEOK = 3;
	private static final int MSG_EVENT_BEFORE_APPLY = 4;
	private static final int MSG_EVENT_AFTER_APPLY = 5;
	private static final int MSG_EVENT_AFTER_DOWNLOAD = 6;
	private static final int MSG_EVENT_BEFORE_DOWNLOAD = 7;
	private static final int MSG_EVENT_INIT_FINISHED = 8;
	public static final int MSG_PAYSUCCESS = 9;
	public static final int MSG_S = 10; 
	public static final int MSG_FINISH_ACTIVITY = 11;
	public static final int MSG_EVENT_PURCHASE = 12; 

	
	private final String nomalText = "请稍后...";
	private final String initText = "正在初始化,请稍后...";
	/**
	 * Set to 3 once an order is sent and reset to 0 after every handler message; the listener
	 * compares it with 1 and 4 to choose which message kind carries a result.
	 */
	private int currentReq = 0;
	/**
	 * Built lazily by showProgressDialog and set back to null by the result cases, so the next
	 * call builds a new dialog.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Keyed by StatusCode values and filled by initMsgs before init starts, so callbacks can read
	 * it; a code that was never put yields null, which prints as "null" inside the result texts.
	 */
	private HashMap<Object, String> msgMap = new HashMap<Object, String>();
	private Purchase purchase;
	/**
	 * Order data copied from the intent extras in onCreate: onum is the quantity as text and
	 * amount selects the pay code.
	 */
	private String onum;
	private String amount;
	private String orderid;
	private String payrandId;
	/**
	 * Filled by initPayInfo from the "pay" tag's attributes; each stays null if its attribute is
	 * missing or parsing fails before that tag.
	 */
	private String appid;
	private String appkey;
	private String itemPaycode1;
	private String itemPaycode2;
	private String itemPaycode5;
	private String itemPaycode10;
	private String itemPaycode15;
	/**
	 * Static, so every instance shares it; each onCreate overwrites the five amount keys with the
	 * codes that instance read.
	 */
	private static final HashMap<String, String> ITEMS_PAYCODE = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		R = RalnevanResource.getInstance();
		CookieSyncManager.createInstance(this);
		// Messages must exist before init, since failure callbacks look them up.
		initMsgs();
		initPayInfo();
		Log.i("wdp","wwddpp****appid: " +appid+" appkey:" + (appkey == null ? null : "***"));
		// Built after initPayInfo because it needs the parsed appid and appkey.
		purchase = new Purchase(this, appid, appkey, cacheLicense);
	    purchase.setTimeout(10000, 10000);
		showProgressDialog(initText);
	    purchase.init(listener);
		
		// Filling the map and reading extras after init is still in time: a successful init
		// reaches purchase() only through a handler message, and the main looper cannot run that
		// message until onCreate returns.
		ITEMS_PAYCODE.put("1", itemPaycode1);
		ITEMS_PAYCODE.put("2", itemPaycode2);
		ITEMS_PAYCODE.put("5", itemPaycode5);
		ITEMS_PAYCODE.put("10",itemPaycode10);
		ITEMS_PAYCODE.put("15",itemPaycode15);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			onum = b.getString("onum");
			amount = b.getString("amount");
			orderid = b.getString("orderid");
			payrandId = b.getString("payrandid");
		}else
		{
			// Without extras there is no order, so the activity closes and no purchase is
			// attempted.
			finish();
		}
	}
	
	/**
	 * Runs on the main thread once init succeeds. onum is not required here; a missing or
	 * non-numeric onum becomes a count of 0 in purchaseItems.
	 */
	private void purchase()
	{
		if (amount != null && orderid != null && payrandId != null) {
			purchaseItems();
		}else
		{
			finish();
		}
	}
	/**
	 * Walks the pull-parser events of the "alliance" XML resource until the first "pay" start tag
	 * and copies its seven attributes into fields; getAttributeValue returns null for an absent
	 * attribute.
	 */
	public void initPayInfo() {
	    XmlResourceParser xrp = getResources().getXml(R.xml.get("alliance"));
	    int event = -1;
	    try {
	        parse:
	        while((event = xrp.getEventType()) != XmlPullParser.END_DOCUMENT){
	            switch(event){
	            case XmlPullParser.START_TAG:
	                String tag = xrp.getName();
	                if(tag.equals("pay")){
	                	appid = xrp.getAttributeValue(null, "appid");
	                	appkey = xrp.getAttributeValue(null, "appkey");
	                	itemPaycode1 = xrp.getAttributeValue(null, "itemPaycode1");
	                	itemPaycode2 = xrp.getAttributeValue(null, "itemPaycode2");
	                	itemPaycode5 = xrp.getAttributeValue(null, "itemPaycode5");
	                	itemPaycode10 = xrp.getAttributeValue(null, "itemPaycode10");
	                	itemPaycode15 = xrp.getAttributeValue(null, "itemPaycode15");
	                	// The labelled break leaves the loop at the first "pay" tag; any later
	                	// "pay" tags are ignored.
	                	break parse;
	                }
	                break;
	                case XmlPullParser.END_TAG:
	                    break;
	                default:
	            }   
	            xrp.next();
	        }
	    } catch (XmlPullParserException e) {
	    } catch (IOException e) {
	    } 

		MLog.i(TAG, "@appid:" + appid);
		// The key is logged only as a mask, or as null when absent.
		MLog.i(TAG, "@appkey:"+ (appkey == null ? null : "***"));
		MLog.i(TAG, "@itemPaycode1:"+ itemPaycode1);
		MLog.i(TAG, "@itemPaycode2:"+ itemPaycode2);
		MLog.i(TAG, "@itemPaycode5:"+ itemPaycode5);
		MLog.i(TAG, "@itemPaycode10:"+ itemPaycode10);
		MLog.i(TAG, "@itemPaycode15:"+ itemPaycode15);
		
	}
	/**
	 * Created in a field initializer on the main thread, so it is bound to the main looper and
	 * every listener result is handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// These three result cases behave the same: they show the text as an alert and drop
			// the progress dialog, so the next progress event builds a fresh one.
			case MSG_EVENT_ENABLE_UNSUBSCRIBE:
				showDialog(MMPayActivity.this, (String) msg.obj);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			case MSG_EVENT_ENABLE_UNSUBSCRIBEOK:
				// 显示退订结果
				showDialog(MMPayActivity.this, (String) msg.obj);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			case MSG_EVENT_CHECK_FINISHED:
				// 显示查询结果
				showDialog(MMPayActivity.this, (String) msg.obj);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			// Progress events from the SDK only make sure the waiting dialog is visible.
			case MSG_EVENT_BEFORE_APPLY:
				showProgressDialog(nomalText);
				break;
			case MSG_EVENT_AFTER_APPLY:
				showProgressDialog(nomalText);
				break;
			case MSG_EVENT_BEFORE_DOWNLOAD:
				showProgressDialog(nomalText);
				
				break;
			case MSG_EVENT_AFTER_DOWNLOAD:
				showProgressDialog(nomalText);
				break;	
			// Posted by onInitFinish after a successful init.
			case MSG_EVENT_PURCHASE:
				purchase();
				break;		
			case MSG_PAYSUCCESS:
				// Result code 9 goes back to the calling activity; the activity is not finished
				// here and the progress dialog is closed.
				setResult(MSG_PAYSUCCESS);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;	
			case MSG_FINISH_ACTIVITY:
				// Shows a fixed notice that the carrier payment went through but the balance
				// update failed; the user must press OK to finish.
				showDialog(MMPayActivity.this, "移动支付成功,M币更新失败,请联系梦宝谷客服。");
				break;	 
			default:
				break;
			} 
			// Runs after every case, including the progress ones, so any result that arrives after
			// a progress message sees currentReq as 0.
			currentReq = 0;
		};
	};
	
	/**
	 * Reuses one dialog while mProgressDialog is non-null, so repeated progress callbacks never
	 * stack dialogs. The view comes from the "mm_layout" layout.
	 */
	private void showProgressDialog(String text) {
		if (null == mProgressDialog) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			
			
			LayoutInflater inflater = getLayoutInflater();
			View view=inflater.inflate(R.layout.get("mm_layout"), null);
			mProgressDialog.setView(view);
			mProgressDialog.setMessage("请稍后.....");
		}
		// Guards against calling show() twice on the same dialog.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	/**
	 * SDK callbacks never touch the UI directly; each posts a message to handler.
	 */
	OnPurchaseListener listener = new OnPurchaseListener() {
		// 完成初始化,成功或失败
				public void onInitFinish(StatusCode code) {
					System.out.println("code="+code);
						// Only these two codes count as a usable session; only then is the order
						// placed.
						if(code.equals(StatusCode.CERT_SUCCEED) || code.equals(StatusCode.CERT_INIT_SUCCEED)){
							handler.sendEmptyMessage(MSG_EVENT_PURCHASE);
						}else
						{
							// Any other init code only shows a toast and no order is made.
							initShow(code);
						}

					
				}
				// 完成计费请求
				public void onBillingFinish(StatusCode code,HashMap orderMap) 
				{
					MLog.d(TAG, "billing finish, status code = " + code.name());
					
					// Once the activity is finishing, the result is dropped so no alert is raised
					// on a closing window.
					if (isFinishing()) return;				
					// 根据返回码展现云端结果
					if (code.equals(StatusCode.BILL_SUCCEED))
					{
						// The helper gets this activity, the handler and the merchant order id
						// taken from the extras.
						MMPayOrderResultHelper help = new MMPayOrderResultHelper(MMPayActivity.this,handler,orderid);
						help.doMMPay();
						// OrderId here is the SDK's order number from orderMap, which differs from
						// the orderid field.
						String sOrderId = (String)orderMap.get("OrderId");
						
						// Posts ENABLE_UNSUBSCRIBE only when currentReq equals 1; otherwise the
						// text goes out as CHECK_FINISHED. Both show the same alert.
						if (currentReq == MSG_EVENT_ENABLE_UNSUBSCRIBE) {
							Message msg = handler.obtainMessage(MSG_EVENT_ENABLE_UNSUBSCRIBE);
							msg.obj = new String("订购结果：" + "订购成功 ," +"订单号为：" + sOrderId);
							msg.sendToTarget();
						}
						else {
							Message msg = handler.obtainMessage(MSG_EVENT_CHECK_FINISHED);
							msg.obj = new String("订购结果：" + "订购成功 ," +"订单号为：" + sOrderId);
							msg.sendToTarget();
						}						
					}else if (null!=orderMap 
							&& code.equals(StatusCode.AUTH_SUCCEED)) {
						String sOrderId = (String)orderMap.get("OrderId");
						if (currentReq == MSG_EVENT_ENABLE_UNSUBSCRIBE) {
							Message msg = handler.obtainMessage(MSG_EVENT_ENABLE_UNSUBSCRIBE);
							msg.obj = new String("订购结果：" + "订购成功 ," +"订单号为：" + sOrderId);
							msg.sendToTarget();
						}
						else {
							Message msg = handler.obtainMessage(MSG_EVENT_CHECK_FINISHED);
							msg.obj = new String("订购结果：" + "订购成功 ," +"订单号为：" + sOrderId);
							msg.sendToTarget();
						}
					}
					else {						
						Message msg = handler.obtainMessage(MSG_EVENT_CHECK_FINISHED);
						msg.obj = new String("订购结果：" + msgMap.get(code));
						msg.sendToTarget();
					}		
				}
				// 完成退订请求,获取退订结果
				public void onUnsubscribeFinish(StatusCode code) 
				{
					MLog.d(TAG, "unsubscribe finish, status code = " + code.name());
					
					if (isFinishing()) return;
					
					// For UNSUB_SUCCEED and UNSUB_NOT_FOUND a message is posted only when
					// currentReq is 4; with any other value nothing is shown.
					if(code.equals(StatusCode.UNSUB_SUCCEED)) {
						if (currentReq == 4) {
							Message msg = handler.obtainMessage(MSG_EVENT_ENABLE_UNSUBSCRIBEOK);
							msg.obj = new String("退订结果：" + msgMap.get(code));
							msg.sendToTarget();
						}
					}else if(code.equals(StatusCode.UNSUB_NOT_FOUND)){
						if (currentReq == 4) {
							Message msg = handler.obtainMessage(MSG_EVENT_ENABLE_UNSUBSCRIBE);
							msg.obj = new String("退订结果：" + msgMap.get(code));
							msg.sendToTarget();
						}
					}else {
						Message msg = handler.obtainMessage(MSG_EVENT_CHECK_FINISHED);
						msg.obj = new String("退订结果：" + msgMap.get(code));
						msg.sendToTarget();
					}
				}
				// 完成查询请求,获取查询结果
				public void onQueryFinish(StatusCode code, HashMap map) 
				{
					MLog.d(TAG, "license finish, status code = " + code.name());
					
					if (isFinishing()) return;

					// A successful query shows the OrderId from the map; other codes show the
					// mapped text.
					if (code.equals(StatusCode.QUERY_SUCCEED)) {
						String sOrderId = (String)map.get("OrderId");

						if (currentReq == MSG_EVENT_ENABLE_UNSUBSCRIBE) {
							Message msg = handler.obtainMessage(MSG_EVENT_ENABLE_UNSUBSCRIBE);
							msg.obj = new String("查询成功(业务已订购)，OrderID：" + sOrderId );
							msg.sendToTarget();
						}
						else {
							Message msg = handler.obtainMessage(MSG_EVENT_CHECK_FINISHED);
							msg.obj = new String("查询成功(业务已订购)，OrderID：" + sOrderId );
							msg.sendToTarget();
						}
					} else {
						Message msg = handler.obtainMessage(MSG_EVENT_CHECK_FINISHED);
						msg.obj = new String("查询结果：" + msgMap.get(code));
						msg.sendToTarget();
					}					
				}			
				
				// The four apply and download hooks each post a message that only ensures the
				// progress dialog is showing.
				@Override
				public void onBeforeApply() {
					handler.obtainMessage(MSG_EVENT_BEFORE_APPLY).sendToTarget();
					
				}
				@Override
				public void onAfterApply() {
					handler.obtainMessage(MSG_EVENT_AFTER_APPLY).sendToTarget();
					
				}
				@Override
				public void onAfterDownload() {
					handler.obtainMessage(MSG_EVENT_AFTER_DOWNLOAD).sendToTarget();
					
				}
				@Override
				public void onBeforeDownload() {
					handler.obtainMessage(MSG_EVENT_BEFORE_DOWNLOAD).sendToTarget();
					
				}
	};

	/**
	 * Turns onum into a count and amount into a pay code, then sends the order. For example, onum
	 * "3" with amount "10" orders count 3 with itemPaycode10, and onum "abc" gives count 0.
	 */
	private void purchaseItems() {
		// 获取计费代码
		int count = 0;
		try {
			count = Integer.parseInt(onum);
		} catch (Exception e) {

		}
		String sPayCode = ITEMS_PAYCODE.get(amount);
		// An amount outside the keys "1", "2", "5", "10" and "15", or a code missing from the XML,
		// stops here with a toast and no order is sent.
		if (sPayCode == null) {
			MLog.e("@", "@paycode is null");
			Toast.makeText(MMPayActivity.this, "系统内部错误!", Toast.LENGTH_SHORT).show();
			return;
		}

		//计费并查询订购关系
		showProgressDialog(nomalText);
		purchase.checkAndOrder(sPayCode,count,listener);
		// Set after checkAndOrder returns; results that arrive later still see the value reset by
		// whatever handler message ran in between.
		currentReq = 3;
	}

	/**
	 * Every alert built here finishes the activity when OK is pressed, so each result, query or
	 * unsubscribe dialog ends the screen.
	 */
	private void showDialog(Context context, String msg) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				context);
		builder.setIcon(R.drawable.get("icon"));
		builder.setTitle("信息");
		// A null message is shown as "Undefined error" instead of an empty alert.
		builder.setMessage(msg == null ? "Undefined error" : msg);
		builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						MLog.i("jzf","msg==" + msg);
						finish();
					}
				});
		
		builder.show();
	}

	private void initMsgs() {
		msgMap.put(StatusCode.COPYRIGHT_VALIDATE_FAIL, new String("版权声明下载失败,版权声明校验失败"));
		msgMap.put(StatusCode.COPYRIGHT_PARSE_FAIL, new String("版权声明下载失败,版权声明解析失败"));
		msgMap.put(StatusCode.COPYRIGHT_NETWORK_FAIL, new String("版权声明下载失败,版权检查网络异常"));
		msgMap.put(StatusCode.COPYRIGHT_NOT_FOUND, new String("版权声明下载失败,无法获得版权声明"));
		msgMap.put(StatusCode.COPYRIGHT_LOCAL_LOADFAILED, new String("版权声明下载失败,本地版权文件读取失败"));
		msgMap.put(StatusCode.COPYRIGHT_LOCAL_VALIDATE, new String("版权声明下载失败,本地版权文件无效"));
		msgMap.put(StatusCode.AUTH_SUCCEED, new String("授权验证通过(该业务已订购)"));
		msgMap.put(StatusCode.AUTH_NOT_DOWNLOAD,new String("您使用的程序不是移动应用商场下载的正式版本，请登录移动应用商场http://mm.10086.cn/，或使用MM客户端下载"));
		msgMap.put(StatusCode.AUTH_VALIDATE_FAIL, new String("鉴权失败,授权信息校验失败"));
		msgMap.put(StatusCode.AUTH_PARSE_FAIL, new String("鉴权失败,授权信息解析失败"));
		msgMap.put(StatusCode.AUTH_NETWORK_FAIL, new String("网络错误,网络无连接"));
		msgMap.put(StatusCode.AUTH_NOT_FOUND, new String("尚未该订购业务"));
		msgMap.put(StatusCode.AUTH_FORBIDDEN, new String("鉴权失败,该业务已禁止订购"));
		msgMap.put(StatusCode.AUTH_FROZEN, new String("鉴权失败,订购关系已暂停"));
		msgMap.put(StatusCode.AUTH_PAYCODE_ERROR, new String("鉴权失败,计费点不存在"));
		msgMap.put(StatusCode.AUTH_NO_AUTHORIZATION, new String("鉴权失败,该能力未被授权"));
		msgMap.put(StatusCode.AUTH_CSSP_BUSY, new String("鉴权失败,系统忙，请稍候再试"));
		msgMap.put(StatusCode.AUTH_OTHER_ERROR, new String("鉴权失败,系统内部错误"));
		msgMap.put(StatusCode.AUTH_INVALID_USER, new String("鉴权失败,用户身份验证失败, 请重试"));
		msgMap.put(StatusCode.AUTH_INVALID_APP, new String("鉴权失败,应用身份验证失败"));
		msgMap.put(StatusCode.AUTH_LICENSE_ERROR, new String("鉴权失败,授权文件制作失败"));
		msgMap.put(StatusCode.AUTH_INVALID_SIGN, new String("鉴权失败,数字签名错误"));
		msgMap.put(StatusCode.AUTH_NO_ABILITY, new String("鉴权失败,能力不存在"));
		msgMap.put(StatusCode.AUTH_NO_APP, new String("鉴权失败,应用不存在"));
		msgMap.put(StatusCode.AUTH_TIME_LIMIT, new String("计费点尚在订购保护期内，请稍候再订购"));
		msgMap.put(StatusCode.AUTH_UNDEFINED_ERROR, new String("鉴权失败,未定义错误"));
		msgMap.put(StatusCode.AUTH_SDK_ERROR, new String("鉴权失败,SDK内部错误"));
		msgMap.put(StatusCode.AUTH_NO_BUSINESS, new String("鉴权失败,业务不存在"));
		msgMap.put(StatusCode.AUTH_INVALID_ORDERCOUNT, new String("订购个数超出限制"));
		msgMap.put(StatusCode.AUTH_FORBID_ORDER, new String("非常抱歉,目前尚不能订购该业务"));
		msgMap.put(StatusCode.AUTH_INVALID_SIDSIGN,new String("鉴权失败,sid签名生成出错！"));
		msgMap.put(StatusCode.AUTH_STATICMARK_VERIFY_FAILED,new String("此应用未被认证,静态指纹校验错误"));
		msgMap.put(StatusCode.AUTH_NO_DYQUESTION,new String("服务器端不存在此应用挑战问题，请稍后"));
		msgMap.put(StatusCode.AUTH_FORBID_CHECK_CERT, new String("软件错误,系统禁止客户端多个线程同时申请安全凭证！！！"));
		msgMap.put(StatusCode.ENV_NOT_CMCC, new String("非移动用户，不能使用该业务"));
		msgMap.put(StatusCode.ENV_NO_SIM, new String("安全凭证初始化失败，可能没有SIM卡"));
		msgMap.put(StatusCode.ENV_NETWORK_FAIL, new String("设备网络无连接"));
		msgMap.put(StatusCode.ENV_INIT_RUNNING, new String("SDK正在初始化 ,请稍后再试"));
		msgMap
				.put(StatusCode.ENV_NOTSUPPORT_PAD, new String(
						"非常抱歉 ,此版本SDK暂不支持无3G模组的平板电脑"));
		msgMap.put(StatusCode.SUBSCRIBER_IDENTIFY_TIMEOUT, new String("用户身份识别超时(请检查网络连接)"));

		msgMap.put(StatusCode.BILL_SUCCEED, new String("订购成功"));
		msgMap.put(StatusCode.BILL_PARSE_FAIL, new String("订购失败,订购结果解析失败"));
		msgMap.put(StatusCode.BILL_NETWORK_FAIL, new String("订购失败,订购请求网络错误"));
		msgMap.put(StatusCode.BILL_INTERNAL_FAIL, new String("订购失败,订购系统内部错误"));
		msgMap.put(StatusCode.BILL_PW_FAIL, new String("订购失败,支付密码错误"));
		msgMap.put(StatusCode.BILL_INVALID_SESSION, new String("订购失败,当前会话无效(超过重试次数)"));
		msgMap.put(StatusCode.BILL_CSSP_BUSY, new String("订购失败,系统忙，请稍候再试"));
		msgMap.put(StatusCode.BILL_INVALID_APP, new String("订购失败,应用身份验证失败"));
		msgMap.put(StatusCode.BILL_LICENSE_ERROR, new String("订购失败,制作授权文件错误"));
		msgMap.put(StatusCode.BILL_INVALID_SIGN, new String("订购失败,数字签名不正确"));
		msgMap.put(StatusCode.BILL_NO_ABILITY, new String("订购失败,请求能力不存在"));
		msgMap.put(StatusCode.BILL_NO_APP, new String("订购失败,应用不存在"));
		msgMap.put(StatusCode.BILL_NO_BUSINESS, new String("订购失败,业务不存在"));
		msgMap.put(StatusCode.BILL_UNDEFINED_ERROR, new String("订购失败,未定义错误"));
		msgMap.put(StatusCode.BILL_SDK_ERROR, new String("订购失败,SDK内部错误"));
		msgMap.put(StatusCode.BILL_INVALID_USER, new String("订购失败,身份验证失败, 请重试"));
		msgMap.put(StatusCode.BILL_INVALID_LICENSE, new String("订购失败,返回的授权文件无效"));
		msgMap.put(StatusCode.BILL_CANCEL_FAIL, new String("订购已取消"));
		msgMap.put(StatusCode.BILL_INVALID_SIDSIGN,new String("订购失败,sid签名生成出错！"));	
		msgMap.put(StatusCode.BILL_DYMARK_CREATE_ERROR,new String("订购失败,应用动态指纹获取失败！"));
		msgMap.put(StatusCode.BILL_SMSCODE_ERROR, new String("订购失败,短信验证码输入错误"));
		msgMap.put(StatusCode.BILL_DYMARK_ERROR, new String("订购失败,动态指纹回答错误！"));	
		
		msgMap.put(StatusCode.UNSUB_SUCCEED, new String("退订成功"));
		msgMap.put(StatusCode.UNSUB_NOT_FOUND, new String("退订失败,该业务未订购"));
		msgMap.put(StatusCode.UNSUB_INTERNAL_ERROR, new String("退订失败,系统内部错误"));
		msgMap.put(StatusCode.UNSUB_PARSE_FAIL, new String("退订失败,解析错误"));
		msgMap.put(StatusCode.UNSUB_SDK_ERROR, new String("退订失败,SDK内部错误"));
		msgMap.put(StatusCode.UNSUB_NETWORK_FAIL, new String("退订失败,网络连接错误"));
		msgMap.put(StatusCode.UNSUB_NO_ABILITY, new String("退订失败,请求能力不存在"));
		msgMap.put(StatusCode.UNSUB_NO_APP, new String("退订失败,应用不存在"));
		msgMap.put(StatusCode.UNSUB_NO_AUTHORIZATION, new String("退订失败,该业务无法退订"));
		msgMap.put(StatusCode.UNSUB_FORBIDDEN, new String("退订失败,该业务无法退订"));
		msgMap.put(StatusCode.UNSUB_CSSP_BUSY, new String("退订失败,能力服务忙"));
		msgMap.put(StatusCode.UNSUB_FROZEN, new String("退订失败,用户已订购，但订购关系暂停"));
		msgMap.put(StatusCode.UNSUB_PAYCODE_ERROR, new String("退订失败,计费点代码错误或不存在"));
		msgMap.put(StatusCode.UNSUB_LICENSE_ERROR, new String("退订失败,数字签名不正确"));
		msgMap.put(StatusCode.UNSUB_INVALID_USER, new String("退订失败,用户身份验证失败"));
		
			
		msgMap.put(StatusCode.QUERY_CSSP_BUSY, new String("查询失败,系统忙，请稍候再试"));
		msgMap.put(StatusCode.QUERY_FROZEN, new String("查询失败,订购关系已暂停"));
		msgMap.put(StatusCode.QUERY_INVALID_SIGN, new String("查询失败,数字签名不正确"));
		msgMap.put(StatusCode.QUERY_INVALID_USER, new String("查询失败,身份验证失败, 请重试"));
		msgMap.put(StatusCode.QUERY_LICENSE_ERROR, new String("查询失败,制作授权文件错误"));
		msgMap.put(StatusCode.QUERY_NO_ABILITY, new String("查询失败：请求能力不存在"));
		msgMap.put(StatusCode.QUERY_NO_APP, new String("查询失败,应用不存在"));
		msgMap.put(StatusCode.QUERY_NO_AUTHORIZATION, new String("查询失败,没有授权调用该能力"));
		msgMap.put(StatusCode.QUERY_OTHER_ERROR, new String("查询失败,系统内部错误"));
		msgMap.put(StatusCode.QUERY_PAYCODE_ERROR, new String("查询失败,计费点不存在"));
		msgMap.put(StatusCode.QUERY_NOT_FOUND, new String("用户未订购该业务"));
		msgMap.put(StatusCode.QUERY_NETWORK_FAIL, new String("查询失败,网络连接错误"));
		msgMap.put(StatusCode.QUERY_INVALID_SIDSIGN,new String("查询失败,sid签名生成出错！"));	
		
		msgMap.put(StatusCode.CERT_IMSI_ERR, new String("安全凭证申请失败,您一天不能连续申请50次身份凭证"));
		msgMap.put(StatusCode.CERT_NETWORK_FAIL, new String("安全凭证申请失败,网络连接失败"));
		msgMap.put(StatusCode.CERT_PKI_ERR, new String("安全凭证申请失败,生成PKI密钥对失败"));
		msgMap.put(StatusCode.CERT_PUBKEY_ERR, new String("安全凭证申请失败,获取公约失败"));
		msgMap.put(StatusCode.CERT_SMS_ERR, new String("安全凭证申请失败,短信未到达"));
		msgMap.put(StatusCode.CETRT_SID_ERR, new String("安全凭证申请失败,生成SID失败"));
		msgMap.put(StatusCode.CERT_REQUEST_CANCEL, new String("安全凭证申请取消，请下次再申请"));
		
		msgMap.put(StatusCode.CERT_IMEI_ERR, new String("SDK初始化失败，无法获取IMEI值"));		
		msgMap.put(StatusCode.CERT_APP_ERR, new String("SDK初始化失败，获取App路径失败"));
		msgMap.put(StatusCode.CERT_CONFIG_ERR, new String("SDK初始化失败，读配置文件信息失败"));
		msgMap.put(StatusCode.CERT_VALUE_ERR, new String("SDK初始化失败，传初始化值失败"));
		msgMap.put(StatusCode.CERT_ORTHER_ERR, new String("SDK初始化失败，未知错误"));	
		msgMap.put(StatusCode.CERT_EXCEPTION, new String("用户身份无法识别(申请安全凭证失败)"));		
		msgMap.put(StatusCode.CERT_SUCCEED, new String("安全凭证申请成功!"));		
		msgMap.put(StatusCode.CERT_INIT_SUCCEED, new String("SDK初始化成功!"));
		msgMap.put(StatusCode.CHANNEL_SUCCESS, new String("渠道ID读取正确!"));
		msgMap.put(StatusCode.CHANNEL_ERROR, new String("渠道ID读取异常，请确认您所下载程序是从正确渠道下载！"));
	}

	/**
	 * Reports a failed init as a long toast prefixed with the init label; codes without an entry
	 * show "null".
	 */
	private void initShow(StatusCode code) {
		Toast.makeText(MMPayActivity.this, 
				"初始化：" + msgMap.get(code), Toast.LENGTH_LONG).show();
	}
	

	
	/**
	 * Closes a still-visible progress dialog so it does not outlive the activity's window.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
