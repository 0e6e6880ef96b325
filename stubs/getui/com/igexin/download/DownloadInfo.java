// Stand-in for the GeTui push SDK's DownloadInfo: one download whose notification is posted under
// id << 11, with its title and how many of its bytes have arrived.
package com.igexin.download;

public class DownloadInfo {

	public final int id;
	public final String title;
	public final long currentBytes;
	public final long totalBytes;

	public DownloadInfo(int id, String title, long currentBytes, long totalBytes) {
		this.id = id;
		this.title = title;
		this.currentBytes = currentBytes;
		this.totalBytes = totalBytes;
	}
}
