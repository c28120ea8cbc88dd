/*
 * Stand-in for the alliance (partner sign-in) module's login listener, which is not in this
 * repository: only the member the SDK calls.
 */
package com.sydelix.alliance;

public interface RalnevanAllianceLoginListener {
	void finishLogin(boolean isNeedUpdate);
}
