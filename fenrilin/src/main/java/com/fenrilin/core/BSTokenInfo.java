/*
 * Process-wide cache of OAuth tokens backed by a SharedPreferences file, holding one JSON string
 * per token keyed by platform id plus user id. getInstance loads every stored value into an
 * in-memory set on first call, and each later change updates the set and commits the same key to
 * preferences. Lookups filter the set, while removals walk a copy from getAllTokenInfo as they
 * delete from the live set. Saving first drops any token stored for the same platform and user, so
 * each such pair keeps one entry.
 */
package com.fenrilin.core;

import android.content.Context;
import android.text.TextUtils;

import com.fenrilin.utils.BSUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class BSTokenInfo {
	
	/**
	 * Set only after the set is loaded; it is volatile so other threads that see true also see the
	 * loaded set.
	 */
	private static volatile boolean isInit = false;
	
	/**
	 * Null until getInstance loads it; the instance can only be obtained through getInstance, so
	 * every instance method runs after that load.
	 */
	private Set<TokenInfo> tokenInfoSet;
	
	private BSTokenInfo () {
	}

	/**
	 * Holder class: the JVM creates the instance lazily and only once, on first access.
	 */
	private static final class BSTokenInfoGenerator {
		private static final BSTokenInfo instance = new BSTokenInfo();
	}

	public static BSTokenInfo getInstance(Context context) {
		
		if (!isInit) {
			synchronized (BSTokenInfo.class) {
				if (!isInit) {
					// Every value in the file is taken as a token JSON string; any value of
					// another type would fail the cast.
					Collection<?> setObj = BSUtils.getOauthSharedPreference(context).getAll().values();
					
					Set<TokenInfo> tmpSet = new HashSet<TokenInfo>();
					
					for(Object obj : setObj) {
						tmpSet.add(new TokenInfo((String) obj));
					}
					
					// The full set is built before it is published, so readers never see a partly
					// filled set.
					BSTokenInfoGenerator.instance.tokenInfoSet = tmpSet;
					isInit = true;
				}
			}
			
		}

		return BSTokenInfoGenerator.instance;
	}

	/**
	 * Linear scan over a copy; the first match wins, and null is returned when none matches. A
	 * null token matches tokens whose getToken is null.
	 */
	public TokenInfo getTokenInfoByToken(Context context, String token) {
		
		for(TokenInfo tokenInfo : getAllTokenInfo(context)) {
			if(TextUtils.equals(tokenInfo.getToken(), token)) {
				return tokenInfo;
			}
		}
		return null;
	}
	
	/**
	 * 获得特定平台和特定Appkey的TokenInfo（应用级重复，比如同一个QQ的不同应用）
	 * 
	 * @param context context
	 * @param platformType 所属平台
	 * @param appKey appKey
	 * @return 若存在，返回对应的TokenInfo，否则为空
	 */
	public Set<TokenInfo> getTokenInfoByPlatformAndAppKey(Context context, PlatformType platformType, String appKey) {
		
		Set<TokenInfo> tmpInfo = new HashSet<TokenInfo>();
		
		// Platforms are compared by identity, which is exact for enum constants. The result is a
		// new set, empty when nothing matches.
		for(TokenInfo tokenInfo : tokenInfoSet) {
			if(tokenInfo.getPlatform() == platformType &&
					TextUtils.equals(tokenInfo.getAppKey(), appKey)) {
				tmpInfo.add(tokenInfo);
			}
		}
		
		return tmpInfo;
	}
	
	/**
	 * 通过Platform获得授权信息，比如获取对应Platform上的所有用户的token
	 * 
	 * @param context context
	 * @param platformType 所属平台
	 * @return 若存在，返回对应的TokenInfo列表，否则为空
	 */
	public Set<TokenInfo> getTokenInfoByPlatform(Context context, PlatformType platformType) {
		
		Set<TokenInfo> tmpInfo = new HashSet<TokenInfo>();
		
		for(TokenInfo tokenInfo : tokenInfoSet) {
			if(tokenInfo.getPlatform() == platformType) {
				tmpInfo.add(tokenInfo);
			}
		}
		
		return tmpInfo;
	}
	
	public void saveTokenInfo(Context context, TokenInfo tokenInfo) {
		
		// Null is ignored.
		if(tokenInfo != null) {
			// A token kept before under the same key is replaced, in the cache as in preferences.
			removeTokenInfoByPlatformAndUserID(context, tokenInfo.getPlatform().getPlatformId(),
					tokenInfo.getUserID());
			// HashSet.add keeps an equal element that is already present, so removing first makes
			// the set hold this new object.
			tokenInfoSet.remove(tokenInfo);
			tokenInfoSet.add(tokenInfo);
			// The key is the platform id followed by the user id with no separator, so id "p" and
			// user "42" give "p42"; every removal rebuilds the key the same way.
			BSUtils.getOauthSharedPreference(context)
				.edit()
				.putString(tokenInfo.getPlatform().getPlatformId() + tokenInfo.getUserID(), tokenInfo.getJsonString())
				.commit();
		}
	}
	
	public void updateTokenInfo(Context context, TokenInfo oldTokenInfo, TokenInfo newTokenInfo) {
		if(oldTokenInfo != null && newTokenInfo != null) {
			// A token kept before under the new key is replaced.
			removeTokenInfoByPlatformAndUserID(context, newTokenInfo.getPlatform().getPlatformId(),
					newTokenInfo.getUserID());
			tokenInfoSet.remove(oldTokenInfo);
			tokenInfoSet.add(newTokenInfo);
			// The old token's key goes, and the new JSON is written under the new token's key, as
			// the removals look it up.
			BSUtils.getOauthSharedPreference(context)
				.edit()
				.remove(oldTokenInfo.getPlatform().getPlatformId() + oldTokenInfo.getUserID())
				.putString(
						newTokenInfo.getPlatform().getPlatformId() + newTokenInfo.getUserID(),
						newTokenInfo.getJsonString())
				.commit();
		}
		
	}
	
	/**
	 * tokenInfo must be non-null and have a platform, since its key is built from them.
	 */
	public void removeTokenInfo(Context context, TokenInfo tokenInfo) {
		
		tokenInfoSet.remove(tokenInfo);
		BSUtils.getOauthSharedPreference(context)
			.edit()
			.remove(tokenInfo.getPlatform().getPlatformId() + tokenInfo.getUserID())
			.commit();
	}

	public void removeTokenInfoByPlatformAndAppKey(Context context, String platformId, String appKey) {

		if (!TextUtils.isEmpty(platformId) && !TextUtils.isEmpty(appKey)) {
			// Iterates a copy so that removing from tokenInfoSet inside the loop does not disturb
			// the iteration; each match commits its own edit.
			for (TokenInfo tokenInfo : getAllTokenInfo(context)) {
				if (TextUtils.equals(tokenInfo.getPlatform().getPlatformId(), platformId) &&
						TextUtils.equals(tokenInfo.getAppKey(), appKey)) {
					tokenInfoSet.remove(tokenInfo);
					BSUtils.getOauthSharedPreference(context)
						.edit()
						.remove(tokenInfo.getPlatform().getPlatformId() + tokenInfo.getUserID())
						.commit();
				}
			}
		}
	}
	
	public void removeTokenInfoByPlatformAndUserID(Context context, String platformId, String userId) {

		// A blank platform id or user id makes this do nothing.
		if (!TextUtils.isEmpty(platformId) && !TextUtils.isEmpty(userId)) {
			for (TokenInfo tokenInfo : getAllTokenInfo(context)) {
				if (TextUtils.equals(tokenInfo.getPlatform().getPlatformId(), platformId) &&
						TextUtils.equals(tokenInfo.getUserID(), userId)) {
					tokenInfoSet.remove(tokenInfo);
					BSUtils.getOauthSharedPreference(context)
						.edit()
						.remove(tokenInfo.getPlatform().getPlatformId() + tokenInfo.getUserID())
						.commit();
				}
			}
		}
	}
	
	/**
	 * 删除某平台的授权信息
	 * 
	 * @param context context
	 * @param platformType 平台
	 */
	public void removeTokenInfoByPlatform(Context context, PlatformType platformType) {
		
		// A null platform does nothing.
		if (platformType != null) {
			for (TokenInfo tokenInfo : getAllTokenInfo(context)) {
				if (tokenInfo.getPlatform() == platformType) {
					tokenInfoSet.remove(tokenInfo);
					BSUtils.getOauthSharedPreference(context)
						.edit()
						.remove(tokenInfo.getPlatform().getPlatformId() + tokenInfo.getUserID())
						.commit();
				}
			}
		}
	}
	
	/**
	 * 返回所有授权信息的副本
	 * 
	 * @param context context
	 */
	public Set<TokenInfo> getAllTokenInfo(Context context) {
		// Returns a copy, so callers and removal loops cannot change the cache through it.
		return new HashSet<TokenInfo>(tokenInfoSet);
	}
	
	/**
	 * 清除所有账户信息
	 * 
	 * @param context context
	 */
	public void removeAllTokenInfo(Context context) {
		// Clears every key in the token preference file as well as the cache.
		tokenInfoSet.clear();
		BSUtils.getOauthSharedPreference(context)
			.edit()
			.clear()
			.commit();
	}

}
