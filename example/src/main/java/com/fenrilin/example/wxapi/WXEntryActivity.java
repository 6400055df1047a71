package com.fenrilin.example.wxapi;

import android.os.Bundle;

import com.fenrilin.core.BaseWXEntryActivity;

/** Receives WeChat's answer; the base class reports it as a WECHAT share-complete event. */
public class WXEntryActivity extends BaseWXEntryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
