/*
 * Cannot be instantiated, and reset is empty, so calling it at any time has no effect.
 */
package com.melvetro.huangqiu.dawm;

/**
 * 版本更新界面的状态。应用在更新界面之外不记录任何更新状态，关闭界面时没有需要清除的内容。
 */
final class UpdateState {

	private UpdateState() {
	}

	static void reset() {
	}
}
