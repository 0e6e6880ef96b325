// Stand-in for the GeTui push SDK's DownloadRequest: a file a push message asks to download, with the
// name to save it under, its notification icon (a "file://name.ext" drawable or a file path) and
// whether to show its progress.
package com.igexin.core.feature.action.download.task;

import com.igexin.core.base.bean.PushMessageInfo;

public class DownloadRequest {

	private final PushMessageInfo messageInfo;
	private final String url;
	private final String name;
	private final String iconUrl;
	private final String iconPath;
	private final boolean showProgress;

	public DownloadRequest(PushMessageInfo messageInfo, String url, String name, String iconUrl, String iconPath,
			boolean showProgress) {
		this.messageInfo = messageInfo;
		this.url = url;
		this.name = name;
		this.iconUrl = iconUrl;
		this.iconPath = iconPath;
		this.showProgress = showProgress;
	}

	public PushMessageInfo getMessageInfo() {
		return messageInfo;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getIconPath() {
		return iconPath;
	}

	public boolean isShowProgress() {
		return showProgress;
	}
}
