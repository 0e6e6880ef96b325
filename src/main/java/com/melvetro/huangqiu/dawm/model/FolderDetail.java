/*
 * Holds one folder's path, name, cover image and images; equality compares paths ignoring case.
 */
package com.melvetro.huangqiu.dawm.model;

import java.util.List;

public class FolderDetail {
	public String path;		// 文件夹路径
	public String name;
	public ImageDetail cover;	// 封面图片
	public List<ImageDetail> images;
	
	/**
	 * 判定相等，根据文件夹路径判定
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean ret = false;
		try
		{
			FolderDetail c = (FolderDetail)o;
			ret = this.path.equalsIgnoreCase(c.path);
		} catch (ClassCastException e)
		{
			e.printStackTrace();
			// A non-FolderDetail argument falls back to Object identity, so the result is false.
			ret = super.equals(o);
		}
		return ret;
	}
}
