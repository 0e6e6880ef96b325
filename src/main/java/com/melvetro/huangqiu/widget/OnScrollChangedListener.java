/*
 * A callback interface whose single method receives two int values, named l and t, when a scroll
 * changes.
 */
package com.melvetro.huangqiu.widget;

public interface OnScrollChangedListener {

	public void onScrollChanged(int l, int t);

}
