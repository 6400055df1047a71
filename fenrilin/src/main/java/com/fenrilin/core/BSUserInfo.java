/*
 * Process-wide cache of user profiles, stored as JSON strings in a SharedPreferences file under
 * platform id plus user id and loaded on the first getInstance call. It mirrors the token cache,
 * but removes a user by building a probe from a token's platform and user id.
 */
package com.fenrilin.core;

import android.content.Context;
import android.text.TextUtils;

import com.fenrilin.utils.BSUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BSUserInfo {
	
	private static volatile boolean isInit = false;
	
	private Set<UserInfo> userInfoSet;
	
	private BSUserInfo () {
		// Starts empty; getInstance replaces it with the loaded set.
		userInfoSet = new HashSet<UserInfo>();
	}

	private static final class BSUserInfoGenerator {
		private static BSUserInfo instance = new BSUserInfo();
	}

	public static BSUserInfo getInstance(Context context) {
	
		if (!isInit) {
			// Locks on BSTokenInfo.class, so the first loads of the two caches share one lock and
			// cannot run at the same time.
			synchronized (BSTokenInfo.class) {
				if (!isInit) {
					Collection<?> setObj = BSUtils.getUserInfoSharedPreference(context).getAll().values();
					
					Set<UserInfo> tmpSet = new HashSet<UserInfo>();
					
					for(Object obj : setObj) {
						tmpSet.add(new UserInfo((String) obj));
					}
					
					BSUserInfoGenerator.instance.userInfoSet = tmpSet;
					isInit = true;
				}
			}
			
		}
		
		return BSUserInfoGenerator.instance;
	}
	
	/**
	 * 通过Platform获得用户信息，比如获取对应Platform上的所有用户
	 * 
	 * @param context context
	 * @param platformType 所属平台
	 * @return 若存在，返回对应的UserInfo列表，否则为空
	 */
	public Set<UserInfo> getUserInfoByPlatform(Context context, PlatformType platformType) {
		
		Set<UserInfo> tmpInfo = new HashSet<UserInfo>();
		
		for(UserInfo userInfo : userInfoSet) {
			if(userInfo.getPlatform() == platformType) {
				tmpInfo.add(userInfo);
			}
		}
		
		return tmpInfo;
	}
	
	public void saveUserInfo(Context context, UserInfo userInfo) {
		
		if(userInfo != null) {
			// Remove then add so the set keeps this object rather than an equal older one.
			userInfoSet.remove(userInfo);
			userInfoSet.add(userInfo);
			BSUtils.getUserInfoSharedPreference(context)
				.edit()
				.putString(userInfo.getPlatform().getPlatformId() + userInfo.getUserID(), userInfo.getJsonString())
				.commit();
		}
	}
	
	public void removeTokenInfo(Context context, TokenInfo tokenInfo) {
		
		if(tokenInfo != null) {
			// Users are equal by platform and user id, so this one stands for the cached entry.
			UserInfo userInfo = new UserInfo();
			userInfo.setPlatform(tokenInfo.getPlatform());
			userInfo.setUserId(tokenInfo.getUserID());
			userInfoSet.remove(userInfo);
			BSUtils.getUserInfoSharedPreference(context)
				.edit()
				.remove(tokenInfo.getPlatform().getPlatformId() + tokenInfo.getUserID())
				.commit();
		}
	}
	
	public void removeTokenInfo(Context context, String platformId, String userId) {

		if (!TextUtils.isEmpty(platformId) && !TextUtils.isEmpty(userId)) {
			// Only the user id and platform are filled in, with the platform looked up through
			// PlatformType.getPlatfromById; the other fields stay null.
			removeTokenInfo(context,
					new TokenInfo(null, null, null, null, userId, PlatformType.getPlatfromById(platformId)));
		}
	}

	/**
	 * 返回所有用户信息
	 * 
	 * @param context context
	 */
	public Set<UserInfo> getAllTokenInfo(Context context) {
		// Returns the live set, unlike BSTokenInfo.getAllTokenInfo, so changes made by the caller
		// reach the cache.
		return userInfoSet;
	}
	
	public String getBindUserName(Context context, PlatformType platform) {
		// Reads the general preference file, not the user file; returns null when no name is
		// stored, and the platform must be non-null.
		return BSUtils.getSharedPreference(context)
			.getString(platform.getPlatformId() + "_user_name", null);
	}
	
}
