/*
 * Carries one app's package name, icon, label and upload and download byte counts. Every field has
 * a setter, but only the two byte counts can be read back.
 */
package com.melvetro.huangqiu.dawm.traffic;

import android.graphics.drawable.Drawable;

public final class AppTrafficInfo {
	private String packageName;// 应用包名
	private Drawable icon;// 应用图标
	private String label;// 应用名称
	/**
	 * AppInfoReader fills this from the TrafficStats per-uid transmit total.
	 */
	private long uploadBytes;// 上传所占流量
	private long downloadBytes;// 下载所占流量

	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final long getUploadBytes() {
		return uploadBytes;
	}

	public final void setUploadBytes(long uploadBytes) {
		this.uploadBytes = uploadBytes;
	}

	public final long getDownloadBytes() {
		return downloadBytes;
	}

	public final void setDownloadBytes(long downloadBytes) {
		this.downloadBytes = downloadBytes;
	}

	public final void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
