package com.melvetro.network.netroid.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Answers kept on disk, one file per url holding its expiry time then its bytes; the oldest files
 * go when the folder outgrows maxCacheSize.
 */
public class DiskCache {

	private final File rootDirectory;
	private final long maxCacheSize;

	public DiskCache(File rootDirectory, long maxCacheSize) {
		this.rootDirectory = rootDirectory;
		this.maxCacheSize = maxCacheSize;
	}

	private File fileFor(String key) {
		return new File(rootDirectory, Integer.toHexString(key.hashCode()) + "_" + key.length());
	}

	/** The bytes kept for key, or null when missing or expired. */
	public synchronized byte[] get(String key) {
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				if (in.readLong() < System.currentTimeMillis()) {
					file.delete();
					return null;
				}
				byte[] data = new byte[(int) file.length() - 8];
				in.readFully(data);
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			file.delete();
			return null;
		}
	}

	public synchronized void put(String key, byte[] data, long expireAt) {
		rootDirectory.mkdirs();
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(fileFor(key)));
			try {
				out.writeLong(expireAt);
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return;
		}
		File[] files = rootDirectory.listFiles();
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File left, File right) {
				return Long.compare(left.lastModified(), right.lastModified());
			}
		});
		for (int i = 0; total > maxCacheSize && i < files.length; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
