/*
 * Hosts a web-based community dashboard in a WebView. The buttons and SDK API calls build page
 * URLs from the configured web host and pass them to a CNCommunityWebViewClient, which loads them
 * and handles back and reload. An intent carrying a "RALNEVAN_API_CALL" bundle is read once, from
 * onResume or onNewIntent, and sdkOpenPage dispatches it by its "OPEN_URL" code. Page progress
 * goes from the WebChromeClient through a static Handler to a thin ProgressBar. Static fields let
 * outside code show the spinner dialog, get a dialog builder and start picture picking, so
 * onCreate must run before those helpers. A picked picture comes back through onActivityResult and
 * is uploaded on a background thread, after which the page reloads.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.ralnevan.android.cn.CNCommunityWebViewClient;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.iab.v3.IABV3Helper;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RalnevanActivity extends Activity {
    private static final String TAG = "RalnevanActivity";
    private WebView mWebView;
    private CNCommunityWebViewClient mWebViewClient;
    private String mGameId;
    /**
     * Pending intent to act on. checkIntent sets it to null after one use, so a later onResume
     * does not open the same page again.
     */
    private Intent mIntent;
    private boolean isRalnevanActivityRunninng = false;
    
    Button homeButton;
    Button mypageButton;
    Button gameButton;
    
    Button backButton;
    Button reloadButton;
    Button closeButton;
    ProgressBar mProgressBar;

    /**
     * Message code for progress updates that onProgressChanged sends and the handler from
     * initHandler receives.
     */
    public final static int ProgressBar_SCHEDULE = 100;
    /**
     * Static so that showProgressDialog and hideProgressDialog can reach it without an instance.
     * onCreate creates it as a spinner that cannot be cancelled.
     */
    private static ProgressDialog mProgress;
    /**
     * Builder bound to this activity, created in onCreate. getDialogBuilder returns it whenever it
     * is set.
     */
    private static AlertDialog.Builder mDialogBuilder;
    
    public static final String RALNEVAN_BROADCAST_CLASSNAME = "com.ralnevan.android.RalnevanActivity";
    public static final String RALNEVAN_BROADCAST_DOWNLOAD_SIGN = "com.ralnevan.android.RalnevanActivity_download_sign";
    
    /**
     * True until the first sdkOpenPage call. Code 100 opens the home page only while it is still
     * true.
     */
    private boolean isFirstDashboad = true;

    /**
     * Starts the activity with no extras, so checkIntent finds no API bundle and this launch loads
     * nothing by itself. If the activity cannot be resolved, the exception is swallowed and
     * nothing happens.
     */
    public static void actionRalnevanStart(final Context context) {
        try {
            Intent i = new Intent(context, RalnevanActivity.class);
            context.startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            return;
        }
    }
    
    /**
     * Set in onCreate. selectPic uses it without a null check, and the dialog helpers check it
     * along with isFinishing.
     */
    public static RalnevanActivity mActivity;
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        // Copies the launch intent, so checkIntent can clear mIntent without touching getIntent().
        mIntent = new Intent(getIntent());
        final RalnevanResource R = RalnevanResource.getInstance();
        // Layout and view ids are looked up by name through the RalnevanResource instance held in
        // the local variable R.
        this.setContentView(R.layout.get("ralnevan"));
        
        // The handler must exist before setWebView attaches the WebChromeClient, because each
        // progress callback sends a message to it.
        initHandler();
        this.homeButton = (Button)this.findViewById(R.id.get("home_button"));
        this.homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RalnevanActivity.this.openUrlWithHomePageFromGlobalHeader();
                }
        });

        this.mypageButton = (Button)this.findViewById(R.id.get("mypage_button"));
        this.mypageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RalnevanActivity.this.openUrlWithMyPageFromGlobalFooter();
                }
        });

        this.gameButton = (Button)this.findViewById(R.id.get("game_button"));
        this.gameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RalnevanActivity.this.openUrlWithGameTopPageFromGlobalFooter();
                }
        });
        // The back and reload listeners read mWebViewClient when clicked, not now. The client is
        // only created later, in setWebView.
        this.backButton = (Button)this.findViewById(R.id.get("back_button"));
        this.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RalnevanActivity.this.mWebViewClient.onClickBackButton();
                }
        });
        this.reloadButton = (Button)this.findViewById(R.id.get("reload_button"));
        this.reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RalnevanActivity.this.mWebViewClient.onClickReloadButton();
                }
        });
        this.closeButton = (Button)this.findViewById(R.id.get("close_button"));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Tells Platform the dashboard is closing before finishing. The back key does
                	// the same when there is no web history left.
                	Platform.getInstance().onDashboardClose();
                    RalnevanActivity.this.finish();
                }
        });
        mActivity = this;
        mProgress = new ProgressDialog(RalnevanActivity.this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(RalnevanResource.getInstance().getString("mbga_CNWebViewClient_progress"));
        mProgress.setCancelable(false);
        mDialogBuilder = new AlertDialog.Builder(RalnevanActivity.this);
        // setWebView creates mWebViewClient. mGameId is read afterwards, which is fine because
        // URLs that use it are only built on later calls.
        this.setWebView();
        mGameId = Platform.getInstance().getAppId();
	}
	
    /**
     * Request code that marks the picture-picker result in onActivityResult.
     */
    public final static int FROM_IMAGE_CROP = 191;
    /**
     * Parameters from the last selectPic call, kept until the picker returns. uploadPic treats the
     * "url" and "type" keys specially.
     */
    private static Bundle mUploadParams;

    /**
     * Lets the user pick and crop a picture for the page (ngcore data_uploader, type 1). The result
     * (FROM_IMAGE_CROP) is uploaded to the page's "url" with the page's other parameters, then the
     * page is reloaded.
     */
    public static void selectPic(Bundle params) {
        mUploadParams = params;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The "crop" and "return-data" extras ask the picker to return a cropped Bitmap in the
        // "data" extra. When that extra is missing, uploadPic reads the returned content URI
        // instead.
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", true);
        // Needs mActivity, so onCreate must have run first.
        mActivity.startActivityForResult(intent, FROM_IMAGE_CROP);
    }

    private void uploadPic(Intent data) {
        // Captures the parameters now, so a selectPic call during the upload does not change this
        // one.
        final Bundle params = mUploadParams;
        final Bitmap picture = data.getParcelableExtra("data");
        // The encoding and the HTTP POST run on a new thread, keeping the main thread free.
        new Thread(new Runnable() {
            public void run() {
                try {
                    byte[] bytes;
                    // A returned Bitmap is encoded as JPEG at quality 90. Otherwise the raw bytes
                    // behind the content URI (length -1 means unknown) are sent as they are, still
                    // labelled image/jpeg.
                    if (picture != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        bytes = out.toByteArray();
                    } else {
                        bytes = EntityUtils.toByteArray(new InputStreamEntity(getContentResolver().openInputStream(data.getData()), -1));
                    }
                    MultipartEntity entity = new MultipartEntity();
                    // Every other parameter becomes a text part through String.valueOf. For
                    // example, {url=U, type=1, token=abc} gives the parts token=abc and file,
                    // posted to U.
                    for (String key : params.keySet()) {
                        if (!key.equals("url") && !key.equals("type")) {
                            entity.addPart(key, new StringBody(String.valueOf(params.get(key))));
                        }
                    }
                    entity.addPart("file", new InputStreamBody(new ByteArrayInputStream(bytes), "image/jpeg", "picture.jpg"));
                    HttpPost post = new HttpPost(params.getString("url"));
                    // Sends the WebView's cookies for GlobalVAR.COOKIE_DOMAIN, so the upload
                    // carries the same session as the page.
                    post.setHeader("Cookie", CookieManager.getInstance().getCookie(GlobalVAR.COOKIE_DOMAIN));
                    post.setEntity(entity);
                    MLog.d(TAG, "upload picture: " + new DefaultHttpClient().execute(post).getStatusLine());
                } catch (Exception e) {
                    MLog.e(TAG, "upload picture error:", e);
                }
                // The reload is posted to the UI thread because the WebView must be used there.
                // The null check covers the case where onDestroy has already cleared the client.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (mWebViewClient != null) {
                            mWebViewClient.onClickReloadButton();
                        }
                    }
                });
            }
        }).start();
    }

    public static Handler mHandler;
    
    /**
     * Static, and replaced by each onCreate through initHandler.
     */
    private static Handler handler;

    /**
     * Initialize handler
     */
    private void initHandler() {
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ProgressBar_SCHEDULE:
                        Bundle bundle = msg.getData();
                        int key1 = bundle.getInt("progress");  
                        int key2 = 0;
                        // Nonzero progress shows the bar with the secondary band 10 ahead, so 40
                        // gives 40 and 50. Zero hides it; onProgressChanged also sends zero for
                        // 100, so a finished load hides the bar.
                        if(key1 != 0) {
                            key2 = key1+10;
                            mProgressBar.setVisibility(View.VISIBLE);
                        } else {
                            key2 = key1;
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                        mProgressBar.setProgress(key1);
                        mProgressBar.setSecondaryProgress(key2);
                        break;
                    default:
                        break;
                }
            };
        };
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the client first, then the WebView itself.
        mWebViewClient.onPause();
        try {
    		// WebView.onPause is found and called by reflection. If the lookup or the call fails,
    		// the stack trace is only printed and the pause goes on.
    		Method onPause = mWebView.getClass().getMethod("onPause");
    		onPause.invoke(mWebView);
    	}
    	catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	}
    	catch (SecurityException e) {
    		e.printStackTrace();
    	}
    	catch (IllegalAccessException e) {
    		e.printStackTrace();
    	}
    	catch (InvocationTargetException e) {
    		e.printStackTrace();
    	}
    	catch (NoSuchMethodException e) {
    		e.printStackTrace();
    	}
        // Resets the shared counter to 0 on every pause.
        CNAdController.counter = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Start loading now if the activity was started with an intent
        checkIntent();
        
        try {
    		// Calls WebView.onResume reflectively, with the same print-only handling of failures
    		// as in onPause.
    		Method onResume = WebView.class.getMethod("onResume");
    		onResume.invoke(mWebView);
    	}
    	catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	}
    	catch (SecurityException e) {
    		e.printStackTrace();
    	}
    	catch (IllegalAccessException e) {
    		e.printStackTrace();
    	}
    	catch (InvocationTargetException e) {
    		e.printStackTrace();
    	}
    	catch (NoSuchMethodException e) {
    		e.printStackTrace();
    	}
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing service binding that IABV3Helper holds for this activity.
        IABV3Helper.getInstance().unbindBillingService(this);
        // The static dialog belongs to this window, so it is dismissed here if it is showing.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }

        // Loading is stopped before destroy, and the field is then set to null so no later code
        // uses the destroyed view.
        this.mWebView.stopLoading();
        this.mWebView.destroy();
        this.mWebView = null;
        CookieSyncManager.getInstance().stopSync();

        // The client is cleaned up after the WebView. Setting the field to null is what the upload
        // callback's null check relies on.
        this.mWebViewClient.onDestroy();
        this.mWebViewClient = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent and acts on it at once. checkIntent then clears it, so the
        // onResume that follows does not load it a second time.
        mIntent = intent;
        super.onNewIntent(intent);
        checkIntent();
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onRestart() {
        super.onRestart();        
    }
    
    // make back key work in WebView
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts on the back key only on ACTION_DOWN. It goes back in web history when possible,
        // otherwise closes the dashboard. The event is consumed even when there is no client.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: 
                    if (this.mWebViewClient != null) {
                        if (mWebViewClient.canGoBack()) {
                            mWebViewClient.onClickBackButton();
                        } else {
                        	Platform.getInstance().onDashboardClose();
                            finish();
                        }
                    }
                    return true;
            }
        }
        MLog.d(TAG, "dispatchKeyEvent return super.dispatchKeyEvent(event)");
        return super.dispatchKeyEvent(event);
    }

    /**
     * Looks for a parameters object in the received intent and starts loading the given parameters
     */
    private void checkIntent() {
        if (mIntent == null)
            return;

        // Only intents with this bundle extra open a page. Any other intent is dropped as well.
        Bundle bundle = mIntent.getBundleExtra("RALNEVAN_API_CALL");
        if (bundle != null) {
            sdkOpenPage(bundle);
        }
        // Remove the stored mIntent object so onResumed can be called again without trying to reload
        mIntent = null;
    }
    
    // Opens the page selected by the "OPEN_URL" code of an SDK API call
    void sdkOpenPage(Bundle bundle) {
        // Each code maps to one page. Codes 2, 4, 6, 8, 44, 111 and 1000 read their arguments from
        // the bundle. The toolbar codes 33, 44 and 55 add the game id from Platform. Unknown codes
        // load nothing. For example, the first call with OPEN_URL=100 opens the home page, and any
        // later 100 keeps the current page.
        switch (bundle.getInt("OPEN_URL")) {
            case 1:
                this.openUrlWithHomePageFromApi();
            break;
            case 2: {
                String gameId = bundle.getString("GAME_ID");
                this.openUrlWithGamePageFromApi(gameId);
            }
            break;
            case 3:
                this.openUrlWithGameTopPageFromApi();
            break;
            case 4: {
                String rankingId = bundle.getString("RANKING_ID");
                this.openUrlWithGameRankingPageFromApi(rankingId);
            }
            break;
            case 5:
                this.openUrlWithMsgPageFromApi();
            break;
            case 6: {
                String userId = bundle.getString("USER_ID");
                this.openUrlWithUserPageFromApi(userId);
            }
            break;
            case 8: {
                String score = bundle.getString("SCORE");
                String scoreStr = bundle.getString("SCORE_STR");
                this.openUrlWithSaveFinishDataPageFromApi(score, scoreStr);
            }
            break;
            case 33:
                this.openUrlWithGameTopPageFromApiToolbar();
            break;
            case 44: {
                String rankingId = bundle.getString("RANKING_ID");
                this.openUrlWithGameRankingPageFromApiToolbar(rankingId);
            }
            break;
            case 55:
                this.openUrlWithMsgPageFromApiToolbar();
            break;
            case 100:
                if (this.isFirstDashboad) {
                    this.openUrlWithHomePageFromApi();
                }
            break;
            case 111: {
                // The key is read exactly as spelled, so senders must use the same spelling.
                String groupId = bundle.getString("GROUNP_ID");
                this.openUrlWithGroupFromApiToolbar(groupId);
            }
            break;
            case 1000: {
                String launchURL = bundle.getString("launch_url");
                openUrlWithLaunchURL(launchURL);
            }
            break;
            default:
            break;
        }
        // Cleared after any code, including unknown ones.
        if (isFirstDashboad) {
            this.isFirstDashboad = false;
        }
    }
    
    public boolean isRalnevanActivityRunninng() {
        return this.isRalnevanActivityRunninng;
    }

    private void setWebView() {
        final RalnevanResource R = RalnevanResource.getInstance();
        mWebView = (WebView)findViewById(R.id.get("web_view"));
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setHorizontalScrollbarOverlay(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        // JavaScript is needed for the ShowProgressUrl function injected below.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // enable plugin
        mWebView.getSettings().setPluginsEnabled(true);
        
        try {
            // IABV3Helper receives the previous current activity and this one before this activity
            // is registered as current. The client is then created for this WebView.
            IABV3Helper.setCurrentActivity(ActivityStorage.getInstance().getCurrent(), this);
            ActivityStorage.getInstance().setCurrent(this);
            this.mWebViewClient = new CNCommunityWebViewClient(mWebView, this);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        
        // Defines ShowProgressUrl in the page. It logs "showurl?showFlag=<flag>" to the console,
        // which onConsoleMessage turns into showing or hiding the progress dialog. It is the same
        // script as JS_FORMAT.
        String js = "javascript: function ShowProgressUrl(showFlag) {window.console.log('showurl?showFlag='+showFlag);};";
        this.mWebView.loadUrl(js);
        this.mWebView.setWebViewClient(this.mWebViewClient);
        this.mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                MLog.d(TAG, "progress is " +progress);
                Message msg = Message.obtain();
                msg.what = ProgressBar_SCHEDULE;
                // 100 is sent as 0 so that the handler hides the bar once loading completes.
                if(progress >= 100) {
                    progress = 0;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("progress", progress);
                msg.setData(bundle);
                // The handler receives the message on the thread that created it in initHandler.
                handler.sendMessage(msg);
            };
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                MLog.d(TAG, sourceID+": Line "+Integer.toString(lineNumber)+" : "+message);
                // Only console messages starting with "showurl" act, and they are read by their
                // last character. "showurl?showFlag=1" shows the dialog, while
                // "showurl?showFlag=0" or any other last character hides it.
                if (message != null && message.startsWith(CUSTOM_COMMAND_PREFIX)) {
                    String tmp = message.substring((message.length()-1));
                    if (tmp.equals("1")) {
                        setProgressVisible(true);
                    } else {
                        setProgressVisible(false);
                    }
                }
                return;
            }  
        });
        // A horizontal bar 4 pixels high and as wide as its parent is added as a child of the
        // WebView, so it sits over the page. Its maximum of 100 matches the progress scale.
        mProgressBar = new  ProgressBar(RalnevanActivity.this,null,android.R.attr.progressBarStyleHorizontal);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 4);
        this.mProgressBar.setLayoutParams(param);
        this.mProgressBar.setMax(100);
        this.mProgressBar.setProgress(0);
        this.mProgressBar.setSecondaryProgress(10);
        this.mWebView.addView(mProgressBar);
        
    }
    private void setProgressVisible(boolean enable) {
        this.mWebViewClient.toggleProgressDialog(enable);
    }

    /**
     * Prefix that onConsoleMessage matches. JS_FORMAT holds the same script that setWebView loads
     * inline.
     */
    public final static String CUSTOM_COMMAND_PREFIX = "showurl";
    public final static String JS_FORMAT = "javascript: function ShowProgressUrl(showFlag) {window.console.log('showurl?showFlag='+showFlag);};";
    
    void openUrlWithHomePageFromGlobalHeader() {
        String loadUrl = "";
        
        try {
        	
			loadUrl = (new StringBuilder("http://"))
				.append(CNServerConfig.getInstance().getWebHost())
				.append("/?_from=globalheader_sdk")
				.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }

    /**
     * The user page is built from the signed-in user id that Platform reports.
     */
    void openUrlWithMyPageFromGlobalFooter() {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_u?u=")
					.append(Platform.getInstance().getUserId())
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }

    void openUrlWithGameTopPageFromGlobalFooter() {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_game_top?_from=globalfooter_sdk")
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }
    
    /**
     * The launch URL is loaded as given, with no host prefix added.
     */
    void openUrlWithLaunchURL(String launchURL) {
        mWebViewClient.loadUrl(launchURL);
    }

    void openUrlWithHomePageFromApi() {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/?_from=api")
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }

    void openUrlWithMyPageFromApi() {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_u?u=")
					.append(Platform.getInstance().getUserId())
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }

    /**
     * The caller's game id is appended without URL encoding.
     */
    void openUrlWithGamePageFromApi(String gameId) {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_game_top?game_id=")
					.append(gameId)
					.append("&_from=api")
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }

    public void openUrlWithGameTopPageFromApi() {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_game_top?_from=api")
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }
    
    /**
     * The toolbar variants take the game id from Platform's app id, stored in onCreate, not from
     * the bundle.
     */
    public void openUrlWithGameTopPageFromApiToolbar() {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_game_top?_from=lagecy&game_id=")
					.append(this.mGameId)
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }
    
    public void openUrlWithMsgPageFromApi() {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_mm_list?_from=my0")
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }
    
    public void openUrlWithMsgPageFromApiToolbar() {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_mm_list?_from=lagecy&game_id=")
					.append(this.mGameId)
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }

    /**
     * The g parameter is this app's game id, and only the ranking id comes from the caller. Game
     * 42 with ranking r1 gives "/_ranking?g=42&ranking_id=r1&_from=api".
     */
    void openUrlWithGameRankingPageFromApi(String rankingId) {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_ranking?g=")
					.append(this.mGameId)
					.append("&ranking_id=")
					.append(rankingId)
					.append("&_from=api")
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }
    
    void openUrlWithGameRankingPageFromApiToolbar(String rankingId) {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_ranking?g=")
					.append(this.mGameId)
					.append("&ranking_id=")
					.append(rankingId)
					.append("&_from=lagecy&game_id=")
					.append(this.mGameId)
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }
    
    void openUrlWithGroupFromApiToolbar(String groupid) {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_grp_detail?g=")
					.append(groupid)
					.append("&_from=lagecy&game_id=")
					.append(this.mGameId)
					.toString();
			// A null or empty group id replaces the detail URL built above with the group top page
			// for this game.
			if(groupid == null || groupid.equals("")) {
				loadUrl = (new StringBuilder("http://"))
						.append(CNServerConfig.getInstance().getWebHost())
						.append("/_grp_top_new?")
						.append("_from=lagecy&game_id=")
						.append(this.mGameId)
						.toString();
				MLog.i("@","@ group id is null ");
			}
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        MLog.i("@","group----------load:"+loadUrl);
        mWebViewClient.loadUrl(loadUrl);
    }

    void openUrlWithUserPageFromApi(String userId) {
        String loadUrl = "";
        try {
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_u?u=")
					.append(userId)
					.append("&_from=api")
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }

    /**
     * score is appended raw, while _CODE and score_str are URL-encoded as UTF-8, so _CODE becomes
     * %E3%81%82 and a space in score_str becomes "+".
     */
    void openUrlWithSaveFinishDataPageFromApi(String score, String scoreStr) {
        String loadUrl = "dummy";
        try {
			String enc =  "\u3042";  // This is an japanese letter (a)
			loadUrl = (new StringBuilder("http://"))
					.append(CNServerConfig.getInstance().getWebHost())
					.append("/_score_reg_done_sdk?&_CODE=")
					.append(URLEncoder.encode(enc,"UTF-8"))
					.append("&game_id=")
					.append(mGameId)
					.append("&score=")
					.append(score)
					.append("&score_str=")
					.append(URLEncoder.encode(scoreStr, "UTF-8"))
					.append("&_from=api")
					.toString();
		}
        catch (SDKException e) {
			e.printStackTrace();
		}
        catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        mWebViewClient.loadUrl(loadUrl);
    }
    
    /**
     * Checks run in order. A billing result that the helper handles ends here. A successful pick
     * starts the upload. Result code 9 loads the coin history page whatever the request code was.
     * super is called last.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        MLog.i("jzf", "onactivityResult" + resultCode);
        // Billing results the helper does not handle fall through to the checks below.
        if (requestCode == IABV3Helper.REQUEST_CODE && IABV3Helper.getInstance().handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }
        // A cancelled pick or a missing intent uploads nothing.
        if (requestCode == FROM_IMAGE_CROP && resultCode == RESULT_OK && intent != null) {
            uploadPic(intent);
        }
        switch (resultCode) {
            // Matches the result code alone, so any request that returns 9 opens this page.
            case 9: {
                try {
        			String loadUrl = (new StringBuilder("http://"))
        					.append(CNServerConfig.getInstance().getWebHost())
        					.append("/_coin_hist#################")
        					.toString();
        			mWebViewClient.loadUrl(loadUrl);
        		}
                catch (SDKException e) {
        			e.printStackTrace();
        		}
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Does nothing when there is no activity, it is finishing, or the dialog is already showing.
     * Otherwise it replaces the message and shows the dialog.
     */
    public static void showProgressDialog(String msg) {
        if(mActivity != null && !mActivity.isFinishing()) {
            if (mProgress != null && !mProgress.isShowing()) {
                mProgress.setMessage(msg);
                mProgress.show();
            }
        }
    }

    /**
     * Dismisses only while the activity is still alive and the dialog is showing.
     */
    public static void hideProgressDialog() {
        if(mActivity != null && !mActivity.isFinishing()) {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
            }
        }
    }

    public static AlertDialog.Builder getDialogBuilder() {
        // Without the dashboard (a purchase from the game or a web dialog) the dialog shows on the current activity.
        return mDialogBuilder != null ? mDialogBuilder : new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent());
    }



}
