/*
 * Application subclass whose onCreate stores itself in a static field, installs CrashHandler with
 * the application context, configures the shared universal image loader and logs a traffic entry.
 * It also exposes saved location values (longitude, latitude, city, district), all kept as strings
 * in the default SharedPreferences. A DatabaseHelper is created on first request. Static builders
 * return DisplayImageOptions for general images, icons, memory-cached images and ads. getInstance
 * returns null until onCreate has run.
 */
package com.melvetro.huangqiu.dawm.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.melvetro.huangqiu.dawm.R;
import com.melvetro.huangqiu.dawm.traffic.TrafficLogger;
import com.melvetro.huangqiu.dawm.util.DatabaseHelper;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * @desc  应用程序
 */
public class DawmApplication extends Application {

	/**
	 * Assigned in onCreate; static callers that run before then get null.
	 */
	private static DawmApplication instance = null;

	/**
	 * Stays null until the first getDataManager call.
	 */
	private DatabaseHelper dataManager = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so code run later in this method can already use getInstance.
		instance = this;
		
		// Crash Handler
		CrashHandler crashHandler = CrashHandler.getInstance();  
		// Installed before the remaining setup, so a crash during image loader setup already goes
		// through CrashHandler.
		crashHandler.init(getApplicationContext());
		
		// 图片加载器
		File cacheDir = StorageUtils.getOwnCacheDirectory(this, "imageloader/Cache");
		// Two loader threads are replaced by three, memory is held in weak references capped at 2
		// MB, and the queue is LIFO so the newest request loads first. The disk cache is limited
		// to 50 MB in total, and images use createDefaultOptions unless a call passes its own.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
    			.threadPoolSize(3)
    			.threadPriority(3)
    			.memoryCache(new WeakMemoryCache())
    			.denyCacheImageMultipleSizesInMemory()
    			.memoryCacheSize(2 * 1024 * 1024)		// 设置了 缓存的内存大小 为2M
    			.discCacheSize(50 * 1024 * 1024)		// 缓存到文件的最大数据50M
    			.discCacheFileNameGenerator(new Md5FileNameGenerator()) // 将保存的时候的URI名称用MD5 加密
    			.tasksProcessingOrder(QueueProcessingType.LIFO)
    			.discCacheFileCount(100)				// 缓存的文件数量
    			.discCache(new TotalSizeLimitedDiscCache(cacheDir, 50 * 1024 * 1024))
    			.defaultDisplayImageOptions(createDefaultOptions())
    			.build();
    	// The image loader singleton has to be initialized here before any image display call
    	// elsewhere uses it.
    	ImageLoader.getInstance().init(config);
		
    	// request traffic logger
		TrafficLogger.logTraffic("DawmApplication请求：onCreate");
	}
	
	public static DawmApplication getInstance() {
		return instance;
	}
	
	/**
	 * Read under the key "longtitude", spelled as setLongitude writes it. A missing or blank value
	 * returns 0.0, and a non-numeric string makes Double.parseDouble throw NumberFormatException.
	 */
	public final double getLongitude() {
		SharedPreferences userSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String longtitude = userSharedPreferences
				.getString("longtitude", "");
		if (longtitude != null && !longtitude.trim().equals("")) {
			return Double.parseDouble(userSharedPreferences.getString(
					"longtitude", ""));
		} else {
			return 0.0;
		}
	}

	/**
	 * String.valueOf stores, for example, 121.47 as "121.47", which getLongitude parses back to
	 * 121.47; commit writes synchronously.
	 */
	public final void setLongitude(double longtitude) {
		SharedPreferences userSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		userSharedPreferences.edit()
				.putString("longtitude", String.valueOf(longtitude))
				.commit();
	}

	/**
	 * Same scheme as getLongitude, under the key "latitude", with 0.0 for missing or blank.
	 */
	public final double getLatitude() {
		SharedPreferences userSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String latitude = userSharedPreferences.getString("latitude", "");
		if (latitude != null && !latitude.trim().equals("")) {
			return Double.parseDouble(userSharedPreferences.getString("latitude", ""));
		} else {
			return 0.0;
		}
	}

	public final void setLatitude(double latitude) {
		SharedPreferences userSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		userSharedPreferences.edit().putString("latitude", String.valueOf(latitude)).commit();
	}

	/**
	 * Returns "上海市" when no city has been saved.
	 */
	public final String getCity() {
		SharedPreferences userSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		return userSharedPreferences.getString("city",
				"上海市");
	}

	/**
	 * Null or blank names are ignored, so the previously saved city, or the default, stays.
	 */
	public final void setCity(String cityName) {
		if (cityName != null && !cityName.trim().equals("")) {
			SharedPreferences userSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			userSharedPreferences.edit()
					.putString("city", cityName).commit();
		}
	}
	
	/**
	 * Returns an empty string when no district has been saved.
	 */
	public final String getDistrict() {
		SharedPreferences userSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		return userSharedPreferences.getString("district", "");
	}

	/**
	 * Null or blank names are skipped, as in setCity.
	 */
	public final void setDistrict(String districtName) {
		if (districtName != null && !districtName.trim().equals("")) {
			SharedPreferences userSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			userSharedPreferences.edit()
					.putString("district", districtName).commit();
		}
	}
	
	/**
	 * Built with the application context on the first call; later calls return the same helper.
	 */
	public final DatabaseHelper getDataManager() {
		if (dataManager == null) {
			dataManager = new DatabaseHelper(getApplicationContext());
		}
		return dataManager;
	}
	
	/**
	 * 清除图片缓存
	 */
	public static void clearImageCache() {
		// Empties both the disk and memory caches of the shared loader, then asks the VM to run
		// garbage collection.
		ImageLoader iml = ImageLoader.getInstance();
		iml.clearDiscCache();
		iml.clearMemoryCache();
		System.gc();
	}
	
    /**
     * 图片展示的默认设置
     */
    public static DisplayImageOptions createDefaultOptions() {
    	// Shows a stub while loading and one placeholder for an empty URI or a failure. It caches
    	// on disk only, fades images in over 400 ms and downsamples with IN_SAMPLE_INT. RGB_565
    	// uses 2 bytes per pixel instead of 4.
    	return new DisplayImageOptions.Builder()
        .showStubImage(android.R.drawable.ic_menu_rotate)
        .showImageForEmptyUri(R.drawable.friends_sends_pictures_no)
        .showImageOnFail(R.drawable.friends_sends_pictures_no)
        .cacheOnDisc(true)
        .displayer(new FadeInBitmapDisplayer(400))		//渐变的展示
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }
    
    /**
     * 图标展示的默认设置
     */
    public static DisplayImageOptions createIconOptions() {    	
    	// Same as createDefaultOptions, except that the system rotate drawable is shown in all
    	// three states.
    	return new DisplayImageOptions.Builder()
        .showStubImage(android.R.drawable.ic_menu_rotate)
        .showImageForEmptyUri(android.R.drawable.ic_menu_rotate)
        .showImageOnFail(android.R.drawable.ic_menu_rotate)
        .cacheOnDisc(true)
        .displayer(new FadeInBitmapDisplayer(400))		//渐变的展示
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }

    /**
    * 图标展示的默认设置
    */
    public static DisplayImageOptions createMemoryCacheOptions() {
    	// Adds in-memory caching and shows images without the fade.
    	return new DisplayImageOptions.Builder()
        .showStubImage(android.R.drawable.ic_menu_rotate)
        .showImageForEmptyUri(android.R.drawable.ic_menu_rotate)
        .showImageOnFail(android.R.drawable.ic_menu_rotate)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .displayer(new SimpleBitmapDisplayer())
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }
    
    /**
    * Ad image 设置
    */
    public static DisplayImageOptions createAdOptions() {
        // Shows the ad drawable in every state, caches in memory and on disk, and leaves the
        // displayer at the loader's default.
        return new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.dawm_ad)
        .showImageForEmptyUri(R.drawable.dawm_ad)
        .showImageOnFail(R.drawable.dawm_ad)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
    }
}
