/*
 * Client-side wrapper for the account server's HTTP API. Each public method turns a request model
 * into form fields or a query string, sends it through the instance's RalnevanHttpClient with the
 * matching parser, and casts the parsed result to that endpoint's response type. fullUrl joins an
 * endpoint path to a base address taken from GlobalVAR, using the SSL base unless told otherwise.
 * Logout also clears the login cookie after the request returns.
 */
package com.sydelix.account.http;

import android.webkit.CookieManager;

import com.sydelix.account.model.LogoutResponse;
import com.sydelix.account.model.NormalLoginRequest;
import com.sydelix.account.model.NormalLoginResponse;
import com.sydelix.account.model.OnlineUserRequest;
import com.sydelix.account.model.OnlineUserResponse;
import com.sydelix.account.model.PasswordChangeRequest;
import com.sydelix.account.model.PasswordChangeResponse;
import com.sydelix.account.model.RegisterRequest;
import com.sydelix.account.model.RegisterResponse;
import com.sydelix.account.model.SdkChkAndAuthRequest;
import com.sydelix.account.model.SdkChkAndAuthResponse;
import com.sydelix.account.model.SdkChkRequest;
import com.sydelix.account.model.SdkChkResponse;
import com.sydelix.account.model.SsoLoginRequest;
import com.sydelix.account.model.SsoLoginResponse;
import com.sydelix.account.parsers.LogoutParser;
import com.sydelix.account.parsers.NormalLoginParser;
import com.sydelix.account.parsers.OnlineUserParser;
import com.sydelix.account.parsers.PasswordChangeParser;
import com.sydelix.account.parsers.RegisterParser;
import com.sydelix.account.parsers.SdkChkAndAuthParser;
import com.sydelix.account.parsers.SdkChkParser;
import com.sydelix.account.parsers.SsoLoginParser;
import com.sydelix.account.utils.RalnevanException;
import com.ralnevan.android.cn.GlobalVAR;

import java.io.IOException;

import org.apache.http.message.BasicNameValuePair;

/**
 * Instances hold no state beyond their HTTP client, so separate instances work independently of
 * each other.
 */
public class RalnevanHttpApiImpl {

	/**
	 * Paths are appended to a base address by fullUrl; for example, NORMAL_LOGIN becomes
	 * API_SSL_SERVER followed by "/_api_lg".
	 */
	private static final String SDK_CHK = "/_sdk_chk3"; // sdk登陆接口
	private static final String NORMAL_LOGIN = "/_api_lg"; // 普通登陆接口
	private static final String SSO_LOGIN = "/_api_sso_lg"; // sso登陆接口
	private static final String REGISTER = "/_api_reg"; // 注册接口
	private static final String TUTORIAL = "/_api_newuser"; // 新手教程
	private static final String PASSWORD_CHANGE = "/_api_pschg"; // 修改密码
	private static final String ONLINE_USER = "/_api_online"; // 判断会话是否过期
	private static final String LOG_OUT = "/_api_lgout"; // 登出
	private static final String SDK_CHK_AND_AUTH = "/_sdk_weak_chk_and_auth"; // sdk登陆（带授权）

	/**
	 * Each call returns a separate instance with its own RalnevanHttpClient.
	 */
	public static final RalnevanHttpApiImpl createHttpApi() {
		return new RalnevanHttpApiImpl();
	}

	/**
	 * Shared by every request method of this instance.
	 */
	private RalnevanHttpClient mRalnevanHttpClient = new RalnevanHttpClient();

	/*****************************************************************************
	 * sdk登陆+授权
	 ****************************************************************************/
	public SdkChkAndAuthResponse sdkChkAndAuth(SdkChkAndAuthRequest sdkChkAndAuthRequest) throws RalnevanException, IOException {
		// The only call that goes through doHttpsGet, sending the request's prebuilt string
		// instead of form fields; it uses the SSL base.
		return (SdkChkAndAuthResponse) mRalnevanHttpClient.doHttpsGet(fullUrl(SDK_CHK_AND_AUTH), new SdkChkAndAuthParser(),
				sdkChkAndAuthRequest.getRequestStr());
	};

	/****************************************************************************
	 * sdk登陆接口
	 ****************************************************************************/
	public SdkChkResponse sdkChk(SdkChkRequest sdkRequest) throws RalnevanException, IOException {
		// Sends the signed str and sig pair plus a constant native field of "2" as form
		// parameters.
		return (SdkChkResponse) mRalnevanHttpClient.doHttpPost(fullUrl(SDK_CHK), new SdkChkParser(),
				new BasicNameValuePair("str", sdkRequest.getStr()), new BasicNameValuePair("sig", sdkRequest.getSig()),
				new BasicNameValuePair("native", "2"));
	}

	/*****************************************************************************
	 * 普通登陆接口
	 ****************************************************************************/
	public NormalLoginResponse normalLogin(NormalLoginRequest normalLoginRequest) throws RalnevanException, IOException {
		// Sends the device identifiers together with the login id and password as form fields to
		// the SSL base.
		return (NormalLoginResponse) mRalnevanHttpClient.doHttpPost(fullUrl(NORMAL_LOGIN), new NormalLoginParser(),
				new BasicNameValuePair("imsi", normalLoginRequest.getImsi()),
				new BasicNameValuePair("imei", normalLoginRequest.getImei()),
				new BasicNameValuePair("mac", normalLoginRequest.getMac()),
				new BasicNameValuePair("token", normalLoginRequest.getToken()),
				new BasicNameValuePair("login_id", normalLoginRequest.getLoginId()),
				new BasicNameValuePair("login_pw", normalLoginRequest.getLoginPassword()));
	}

	/****************************************************************************
	 * sso登陆接口
	 ****************************************************************************/
	public SsoLoginResponse ssoLogin(SsoLoginRequest ssoRequest) throws RalnevanException, IOException {
		// Like sdkChk, it sends only the signed str and sig pair, but without the native field.
		return (SsoLoginResponse) mRalnevanHttpClient.doHttpPost(fullUrl(SSO_LOGIN), new SsoLoginParser(),
				new BasicNameValuePair("str", ssoRequest.getStr()), new BasicNameValuePair("sig", ssoRequest.getSig()));
	}

	/****************************************************************************
	 * 注册并登陆接口
	 ****************************************************************************/
	public RegisterResponse register(RegisterRequest registerRequest) throws RalnevanException, IOException {
		// Sends device identifiers, app and game details, nickname and sex as form fields; the
		// device id and sex go out in their string forms.
		return (RegisterResponse) mRalnevanHttpClient.doHttpPost(fullUrl(REGISTER), new RegisterParser(),
				new BasicNameValuePair("imsi", registerRequest.getImsi()), new BasicNameValuePair("imei",
						registerRequest.getImei()), new BasicNameValuePair("mac", registerRequest.getMac()),
				new BasicNameValuePair("serialno", registerRequest.getSerialno()), new BasicNameValuePair("androidId",
						registerRequest.getAndroidId()), new BasicNameValuePair("aff_code",
						registerRequest.getAffcode()), new BasicNameValuePair("app_ver",
						registerRequest.getAppVersion()), new BasicNameValuePair("game_id",
						registerRequest.getGameId()),
				new BasicNameValuePair("device_id", registerRequest.getDeviceIdStr()), new BasicNameValuePair("nn",
						registerRequest.getNickNmae()), new BasicNameValuePair("sex", registerRequest.getSexStr()));
	}

	/****************************************************************************
	 * 修改密码接口
	 ****************************************************************************/
	public PasswordChangeResponse passwordChange(PasswordChangeRequest passwordChangeRequest) throws RalnevanException,
			IOException {
		// Password changes travel only as the signed str and sig pair, not as separate plain
		// fields.
		return (PasswordChangeResponse) mRalnevanHttpClient.doHttpPost(fullUrl(PASSWORD_CHANGE), new PasswordChangeParser(),
				new BasicNameValuePair("str", passwordChangeRequest.getStr()), new BasicNameValuePair("sig",
						passwordChangeRequest.getSig()));
	}

	/****************************************************************************
	 * onlineUser验证会话是否过期接口
	 ****************************************************************************/
	public OnlineUserResponse onlineUser(OnlineUserRequest onlineUserRequest) throws RalnevanException, IOException {
		// Passing false selects API_SERVER rather than the SSL base for this session check.
		return (OnlineUserResponse) mRalnevanHttpClient.doHttpPost(fullUrl(ONLINE_USER, false), new OnlineUserParser(),
				new BasicNameValuePair("user_id", onlineUserRequest.getUserId()));
	}

	/*****************************************************************************
	 * 登出api
	 ****************************************************************************/
	public LogoutResponse logout() throws RalnevanException, IOException {
		// Posts no form fields to the non-SSL base.
		LogoutResponse lsp = (LogoutResponse) mRalnevanHttpClient.doHttpPost(fullUrl(LOG_OUT, false), new LogoutParser());
		CookieManager cookieManager = CookieManager.getInstance();
		// 删除登陆cookie
		String url = GlobalVAR.API_SSL_SERVER_PATH;
		// Overwrites the login cookie for the SSL server path with an empty value; this line is
		// reached only if the request above did not throw.
		cookieManager.setCookie(url, "SP_LOGIN=");
		return lsp;
	}

	private String fullUrl(String url) {
		// The one-argument form always uses the SSL base.
		return fullUrl(url, true);
	}

	private String fullUrl(String url, boolean isSsl) {
		String mApiBaseUrl = GlobalVAR.API_SSL_SERVER;

		// The branch sets the base on both paths, so the result depends only on isSsl; for
		// example, isSsl false with "/_api_online" gives API_SERVER followed by "/_api_online".
		if (isSsl) {
			mApiBaseUrl = GlobalVAR.API_SSL_SERVER;
		} else {
			mApiBaseUrl = GlobalVAR.API_SERVER;
		}

		return mApiBaseUrl + url;
	}
}
