/*
 * Hands the user list carried by a ValueEvent to a UserListCallback through onUsersLoaded.
 */
package com.renvaro.business;

import java.util.List;

import com.renvaro.common.ListenerDispatcher;
import com.renvaro.common.ValueEvent;
import com.renvaro.services.identity.UserInfo;

public class UserListDispatcher extends ListenerDispatcher<UserListCallback, ValueEvent<List<UserInfo>>> {

	@Override
	protected void dispatch(UserListCallback listener, ValueEvent<List<UserInfo>> e) {
		listener.onUsersLoaded(e.getValue());
	}

}
