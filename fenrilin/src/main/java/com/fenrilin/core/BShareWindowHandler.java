package com.fenrilin.core;

/**
 * 窗体控制类: told when a share window closes.
 */
public interface BShareWindowHandler {

	void onWindowClose(Object window);
}
