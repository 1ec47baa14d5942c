/*
 * Receives the list of users once it has been loaded.
 */
package com.renvaro.business;

import java.util.List;

import com.renvaro.services.identity.UserInfo;

public interface UserListCallback {

	void onUsersLoaded(List<UserInfo> users);

}
