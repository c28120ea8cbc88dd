/*
 * Exercises RalnevanHttpApiImpl after a CN start: register, the login check, normal and SSO login,
 * password change, session check and logout. register writes its token to the device's token file
 * through Utility.writeToken, and later ssoLogin and sdkChk calls read that file, so register must
 * run before them. Refusals show up as a null user id with an error message, except for
 * onlineUser, which throws RalnevanException.
 */
package com.sydelix.account.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnevan.example.SampleHostActivity;
import com.ralnevan.example.SampleHostStart;
import com.sydelix.account.model.LogoutResponse;
import com.sydelix.account.model.NormalLoginRequest;
import com.sydelix.account.model.NormalLoginResponse;
import com.sydelix.account.model.OnlineUserRequest;
import com.sydelix.account.model.PasswordChangeRequest;
import com.sydelix.account.model.PasswordChangeResponse;
import com.sydelix.account.model.RegisterRequest;
import com.sydelix.account.model.RegisterResponse;
import com.sydelix.account.model.SdkChkRequest;
import com.sydelix.account.model.SdkChkResponse;
import com.sydelix.account.model.Sso;
import com.sydelix.account.model.SsoLoginRequest;
import com.sydelix.account.utils.RalnevanException;
import com.sydelix.account.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account API against the stand-in server's accounts, after the sample host's start. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanHttpApiImplTest {

	/**
	 * A new API object for every call.
	 */
	private static RalnevanHttpApiImpl api() {
		return RalnevanHttpApiImpl.createHttpApi();
	}

	/** Registers a user and keeps its SSO token in the device's token file. */
	private static RegisterResponse register(String nickname) throws Exception {
		// Only the nickname is set; the login id and password come back from the server.
		RegisterRequest request = new RegisterRequest();
		request.setNickNmae(nickname);
		RegisterResponse registered = api().register(request);
		Utility.writeToken(new Sso(registered.getToken(), registered.getUserId(), nickname));
		return registered;
	}

	/**
	 * Plain login; a refusal gives a null user id and an error message, as the tests check.
	 */
	private static NormalLoginResponse login(String loginId, String password) throws Exception {
		NormalLoginRequest request = new NormalLoginRequest();
		request.setLoginId(loginId);
		request.setLoginPassword(password);
		return api().normalLogin(request);
	}

	@Test
	public void aRegisteredUserLogsInWithThePasswordTheCheckTellsAndAChangedOneReplacesIt() throws Exception {
		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		RegisterResponse registered = register("alice");
		// The check reads the token file, finds the registered user and reports its login id and
		// password, flagged as modified.
		SdkChkResponse check = api().sdkChk(new SdkChkRequest(host));
		assertEquals(registered.getLoginId(), check.getLoginId());
		assertTrue(check.isModified());
		assertEquals(registered.getUserId(), login(check.getLoginId(), check.getLoginPassword()).getUserId());

		// Only the login name is set; the next check reports the new password, no longer flagged
		// as modified.
		PasswordChangeRequest change = new PasswordChangeRequest();
		change.setLoginName(check.getLoginId());
		assertEquals(PasswordChangeResponse.PSCHG_SUCC, api().passwordChange(change).getSdkChkType());
		SdkChkResponse changed = api().sdkChk(new SdkChkRequest(host));
		assertFalse(changed.isModified());
		// The old password no longer logs in.
		NormalLoginResponse oldPassword = login(check.getLoginId(), check.getLoginPassword());
		assertNull(oldPassword.getUserId());
		assertNotNull(oldPassword.getErrorMsg());
		assertEquals(registered.getUserId(), login(check.getLoginId(), changed.getLoginPassword()).getUserId());
	}

	@Test
	public void theTokenFileLogsInBySsoAndLogoutEndsTheSession() throws Exception {
		SampleHostStart.start("CN", "login complete");
		String userId = register("bob").getUserId();
		// ssoLogin sets no fields of its own and logs in from the token file that register wrote.
		assertEquals(userId, api().ssoLogin(new SsoLoginRequest()).getUserId());
		api().onlineUser(new OnlineUserRequest(userId));

		// After logout, the session check throws with 401 in its message.
		assertEquals(LogoutResponse.LOGOUT_COMPLETE, api().logout().getSdkChkType());
		try {
			api().onlineUser(new OnlineUserRequest(userId));
			fail("the session outlived the logout");
		} catch (RalnevanException expected) {
			assertTrue(expected.getMessage().contains("401"));
		}
		// Without a session, no password can be changed.
		PasswordChangeRequest change = new PasswordChangeRequest();
		change.setLoginName("13800010001");
		assertEquals(PasswordChangeResponse.PSCHG_FAIL, api().passwordChange(change).getSdkChkType());
	}

	@Test
	public void emptyFieldsAndAnUnknownTokenAreRefused() throws Exception {
		SampleHostActivity host = SampleHostStart.start("CN", "login complete").get();
		// A registration without a nickname is refused.
		RegisterResponse noName = api().register(new RegisterRequest());
		assertNull(noName.getUserId());
		assertNotNull(noName.getErrorMsg());
		String loginId = register("carol").getLoginId();
		// An empty password or an empty login id is refused.
		assertNotNull(login(loginId, "").getErrorMsg());
		assertNotNull(login("", "secret").getErrorMsg());

		// A token the server never issued logs nobody in, and the check then asks the device to
		// register.
		Utility.writeToken(new Sso("unknown-token", "1", "nobody"));
		assertNull(api().ssoLogin(new SsoLoginRequest()).getUserId());
		assertEquals(SdkChkResponse.TYPE_PLEASE_REGIST, api().sdkChk(new SdkChkRequest(host)).getSdkChkType());
	}
}
