/*
 * Queries, launches, installs and inspects Android packages through PackageManager using static
 * methods, most of which take their context from MyApp. Installation goes one of two ways:
 * installApkSilent first checks through hasInstallPermission that this app is a system app holding
 * INSTALL_PACKAGES, then runs the pm tool and looks for "success" in its output, while
 * installApkNormal hands the file to the system installer screen. The archive helpers read
 * signatures, icons, labels and version data from APK files that are not installed, using
 * reflection on hidden framework classes where the public API offers no route. Most methods catch
 * every exception, print it and return false or null.
 */
package com.dalrarel.browser.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dalrarel.browser.MyApp;
import com.dalrarel.browser.log.StatisticsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PackageUtil {

	public static final int STATE_UNINSTALL = 0;// 未安装
	public static final int STATE_INSTALLED = 1;// 已安装
	public static final int STATE_INSTALLED_OLD_VERSION = 2;// 已安装旧版本
	public static final int STATE_INSTALLED_NEW_VERSION = 3;// 已安装新版本

	public static final int TYPE_MOVE_TO_ROM = 1; // 移动到手机
	public static final int TYPE_MOVE_TO_SDCARD = 2; // 移动到存储卡
	public static final int TYPE_CANNOT_MOVE = 3; // 无法移动

	/**
	 * Plain holder filled by getAppSnippet with what an APK file shows about itself; any field can
	 * stay null when that part could not be read.
	 */
	public static class AppSnippet {
		public CharSequence label;
		public Drawable icon;
		public String packageName;
		public String versionName;
		public int versionCode;
	}

	/**
	 * 判断是否安装
	 * 
	 * @param packageName
	 * @return
	 */
	public static boolean isInstalledApk(String packageName) {
		boolean bInstalled = false;
		try {
			// getPackageInfo throws when the package is not installed; the catch turns that into
			// false, as does an empty name.
			if (!TextUtils.isEmpty(packageName)) {
				Context sContext = MyApp.getInstance()
						.getApplicationContext();
				PackageInfo sPackageInfo = sContext.getPackageManager()
						.getPackageInfo(packageName, 0);
				if (sPackageInfo != null) {
					bInstalled = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bInstalled;
	}
	
	public static boolean isInstalledApk(String packageName, int versionCode) {
		boolean bInstalled = false;
		try {
			if (!TextUtils.isEmpty(packageName)) {
				Context sContext = MyApp.getInstance()
						.getApplicationContext();
				PackageInfo sPackageInfo = sContext.getPackageManager()
						.getPackageInfo(packageName, 0);
				if (sPackageInfo != null) {
					// Accepts equal or newer builds: with version 12 installed, asking for 12
					// gives true and asking for 13 gives false.
					if(sPackageInfo.versionCode >= versionCode){
						bInstalled = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bInstalled;
	}

	public static PackageInfo getInstalledApkInfo(String packageName) {
		PackageInfo sPackageInfo = null;
		try {
			if (!TextUtils.isEmpty(packageName)) {
				Context sContext = MyApp.getInstance()
						.getApplicationContext();
				sPackageInfo = sContext.getPackageManager().getPackageInfo(
						packageName, 0);
				if (sPackageInfo == null) {
					sPackageInfo = null;
				}
			}
		} catch (Exception e) {
			sPackageInfo = null;
			e.printStackTrace();
		}
		return sPackageInfo;
	}

	/**
	 * 静默安装App
	 * 
	 * @param path
	 * @return
	 */
	public static boolean installApkSilent(String path) {
		boolean isSilent = false;
		try {
			// Both steps must pass: without the permission the pm tool is never run, and any
			// output lacking "success" in any letter case counts as failure.
			if (hasInstallPermission()) {
				String sRet = installApkForSilent(path);
				if (!TextUtils.isEmpty(sRet)) {
					if (sRet.toLowerCase().contains("success")) {// 不区分大小写
						isSilent = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSilent;
	}

	/**
	 * 判断是否有安装权限(签名)
	 * 
	 * @return 是否有权限
	 */
	@SuppressLint("NewApi")
	private static boolean hasInstallPermission() {
		try {
			// 检查自身是否是系统应用
			String sPackageName = MyApp.getInstance().getPackageName();
			PackageManager sPackageManager = MyApp.getInstance()
					.getPackageManager();
			PackageInfo sPackageInfo = sPackageManager.getPackageInfo(
					sPackageName, PackageManager.GET_PERMISSIONS);
			// Only system apps, or system apps later updated, can go on; any other app falls
			// through to false.
			if ((sPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
					|| (sPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
				// 是系统应用
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// 直接检查权限
					String[] sPermissions = sPackageInfo.requestedPermissions;
					for (int i = 0; i < sPermissions.length; i++) {
						if (Manifest.permission.INSTALL_PACKAGES
								.equals(sPermissions[i])) {
							// 已声明安装权限，返回是否已被授予
							return (sPackageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) > 0;
						}
					}
					return false;// 没有安装权限
				} else {
					// 在/system/app下找到自身的APK，如果其声明了
					// android.permission.INSTALL_PACKAGES权限就认为是可以安装的
					File sDirFile = new File("/system/app");
					if (sDirFile != null && sDirFile.exists()) {
						File[] sFiles = sDirFile.listFiles();
						// 遍历目录下的文件
						for (File sFile : sFiles) {
							if (sFile != null && sFile.length() > 0
									&& sFile.getName().endsWith(".apk")) {
								try {
									sPackageInfo = sPackageManager
											.getPackageArchiveInfo(
													sFile.getAbsolutePath(),
													PackageManager.GET_PERMISSIONS);
									if (sPackageInfo != null
											&& sPackageName
													.equals(sPackageInfo.packageName)) {
										for (int i = 0; i < sPackageInfo.requestedPermissions.length; i++) {
											if (Manifest.permission.INSTALL_PACKAGES
													.equals(sPackageInfo.requestedPermissions[i])) {
												return true;
											}
										}
									}
								} catch (Exception ex2) {
									// 忽略错误的APK
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 静默安装
	 * 
	 * @param path
	 * @return
	 */
	private static String installApkForSilent(String path) {
		String sRet = "";
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			// 静默安装命令
			process = new ProcessBuilder("pm", "install", "-r", path).start();
			// 捕获错误流
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			errIs = process.getErrorStream();
			int read = -1;
			// Standard error is read to its end before standard output, and both are joined into
			// one buffer, e.g. empty stderr and "Success" on stdout give "\nSuccess".
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			baos.write("\n".getBytes()); // 换行一下，否则会与下面的输出流混在一起
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}
			byte[] data = baos.toByteArray();
			sRet = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// destroy runs on every path so the pm process is not left running once its streams
			// are closed.
			if (process != null) {
				process.destroy();
			}
		}
		return sRet;
	}

	/**
	 * 普通安装
	 * 
	 * @param filePath
	 */
	public static void installApkNormal(String filePath) {
		try {
			Context sContext = MyApp.getInstance().getApplicationContext();
			File file = new File(filePath);
			Intent intent = new Intent();
			// The flag is needed because the activity is started from the application context
			// rather than from an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			sContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开应用详细信息界面
	 * 
	 * @param packageName
	 */
	public static void openAppDetailInfo(Context context, String packageName) {
		try {
			// The settings page is opened only for an installed package; otherwise nothing happens
			// and no error is reported.
			if (isInstalledApk(packageName)) {
				Uri sPackageUri = Uri.parse("package:" + packageName);
				Intent sIntent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						sPackageUri);
				sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(sIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动应用
	 * 
	 * @param packageName
	 * @param pageId
	 */
	public static boolean startApp(String packageName, long pageId) {
		boolean isShow = false;
		if (startApp(packageName)) {
			isShow = true;
		}
		// The launch is logged with its page id only when an activity was actually started.
		if (isShow) {
			StatisticsUtil.addOpenAppLog(packageName, pageId);
		}
		return isShow;
	}

	/**
	 * 启动应用
	 * 
	 * @param packageName
	 * @return
	 */
	private static boolean startApp(String packageName) {
		try {
			Context sContext = MyApp.getInstance().getApplicationContext();
			boolean isInstalled = isInstalledApk(packageName);
			if (!isInstalled) {
				return false;
			}
			PackageManager packageManager = sContext.getPackageManager();
			Intent intent = packageManager
					.getLaunchIntentForPackage(packageName);
			// getLaunchIntentForPackage gives null for a package with no launcher activity, which
			// ends as false.
			if (intent != null) {
				sContext.startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 判断是否用户安装的App
	 * 
	 * @param context
	 * @param pkg
	 * @return
	 */
	public static boolean isUserApp(Context context, String pkg) {
		boolean yes = false;
		try {
			PackageInfo sPackageInfo = context.getPackageManager()
					.getPackageInfo(pkg, 0);
			if (sPackageInfo != null) {
				// True for any non-system app, and also for a system app the user has updated; a
				// missing package ends as false through the catch.
				if ((sPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
						|| (sPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
					yes = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return yes;
	}

	/**
	 * 获取系统签名
	 * 
	 * @param context
	 * @return
	 */
	public static String getSystemSignature(Context context) {
		try {
			File sDirFile = new File("/system/framework");
			// Returns the first signer of the first APK in /system/framework that yields
			// signatures, as the hex text from toCharsString, or null if none does or the
			// directory is missing.
			if (sDirFile != null && sDirFile.isDirectory()) {
				File[] sFiles = sDirFile.listFiles();
				// 遍历目录下的文件
				for (File sFile : sFiles) {
					if (sFile.getName().endsWith(".apk")) {
						Signature[] signs = getSignature(context,
								sFile.getAbsolutePath());
						if (signs != null && signs.length > 0) {
							return signs[0].toCharsString();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取apk签名
	 * @param context
	 * @param apkPath
	 * @return
	 */
	public static String getApkSignatureWithPath(Context context, String apkPath) {
		try {
			// 获取应用签名
			Signature[] signs = getSignature(context, apkPath);
			if (signs != null && signs.length > 0) {
				return signs[0].toCharsString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取apk签名
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static String getApkSignatureWithPackageName(Context context, String packageName) {
		try {
			// Reads the installed package's signatures; a package that is not installed ends as
			// null through the catch.
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if (pi.signatures != null && pi.signatures.length > 0) {
				return pi.signatures[0].toCharsString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取应用签名
	 * 
	 * @param context
	 * @param path
	 * @return
	 */
	private static Signature[] getSignature(Context context, String path) {
		PackageManager packageManager = context.getPackageManager();
		// If the archive cannot be parsed, pi is null and reading its signatures throws; each
		// caller's catch turns that into a null result.
		PackageInfo pi = packageManager.getPackageArchiveInfo(path,
				PackageManager.GET_SIGNATURES);
		return pi.signatures;
	}

	/**
	 * 读取apk文件的图标、名称、包名和版本信息
	 * 
	 * @param context
	 * @param uri
	 * @return
	 */
	public static AppSnippet getAppSnippet(Context context, Uri uri) {
		AppSnippet sAppSnippet = null;
		try {
			String mArchiveFilePath = uri.getPath();
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(mArchiveFilePath, 1);
			// The resources are built before the null check on pi, so an unparsable file still
			// pays for that setup before null is returned.
			Resources pRes = PackageUtil
					.getUninstalledApkResources(context, mArchiveFilePath);
			if (pi == null) {
				return sAppSnippet;
			}
			sAppSnippet = new AppSnippet();
			// pRes may fall back to this app's own resources, in which case the archive's icon id
			// can resolve wrongly or throw, and null is returned.
			sAppSnippet.icon = pRes.getDrawable(pi.applicationInfo.icon);
			sAppSnippet.packageName = pi.packageName;
			sAppSnippet.versionName = pi.versionName;
			sAppSnippet.versionCode = pi.versionCode;
			try {
				// The cast fails for a label that is not a plain String and falls back to the
				// PackageManager label; if that also throws, label stays null while the other
				// fields keep their values.
				sAppSnippet.label = (String) pRes.getText(pi.applicationInfo.labelRes);
			} catch (Exception e) {
				try {
					sAppSnippet.label = pm
							.getApplicationLabel(pi.applicationInfo);
				} catch (Exception e1) {
				}
			}
		} catch (Exception e) {
			// Any failure while filling the snippet throws the partly filled object away, so
			// callers get either a full snippet or null.
			sAppSnippet = null;
		}
		return sAppSnippet;
	}

	/**
	 * 获取未安装apk文件的资源文件 创建一个新的 要安装的 apk到 resources 可以获取适合当前手机的资源
	 * 没有这句话，当前使用默认的resources,和应用所在的resources不匹配，可能获取的不是最合适当前手机的resource
	 * 
	 * @param cx
	 * @param mArchiveFilePath
	 * @return
	 */
	public static Resources getUninstalledApkResources(Context cx,
			String mArchiveFilePath) {
		Resources pRes = null;
		// An empty path or a missing file falls back to this app's own resources rather than null,
		// so callers never receive null here.
		if (TextUtils.isEmpty(mArchiveFilePath)) {
			return cx.getResources();
		}
		File mArchiveFile = new File(mArchiveFilePath);
		if (!mArchiveFile.exists()) {
			return cx.getResources();
		}
		String PATH_AssetManager = "android.content.res.AssetManager";
		try {

			@SuppressWarnings("rawtypes")
			Class[] typeArgs_t = new Class[1];
			typeArgs_t[0] = String.class;

			Object[] valueArgs_t = new Object[1];
			valueArgs_t[0] = mArchiveFilePath;

			// A fresh AssetManager pointed at the archive through the hidden addAssetPath method
			// lets resource ids from that APK resolve against its own files.
			Class<?> assetMagCls = Class.forName(PATH_AssetManager);
			Object assetMag = assetMagCls.newInstance();
			@SuppressWarnings("rawtypes")
			Class[] typeArgs = new Class[1];
			typeArgs[0] = String.class;
			Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
					"addAssetPath", typeArgs);
			Object[] valueArgs = new Object[1];
			valueArgs[0] = mArchiveFilePath;
			assetMag_addAssetPathMtd.invoke(assetMag, valueArgs);

			@SuppressWarnings({ "unchecked", "rawtypes" })
			Class<Resources> c = Resources.class;
			Resources res = cx.getResources();
			typeArgs = new Class[3];
			typeArgs[0] = assetMag.getClass();
			typeArgs[1] = res.getDisplayMetrics().getClass();
			typeArgs[2] = res.getConfiguration().getClass();
			Constructor<Resources> resCt = c.getConstructor(typeArgs);
			valueArgs = new Object[3];
			valueArgs[0] = assetMag;
			valueArgs[1] = res.getDisplayMetrics();
			valueArgs[2] = res.getConfiguration();
			pRes = resCt.newInstance(valueArgs);
		} catch (Exception e) {
			e.printStackTrace();
			pRes = cx.getResources();
		}
		return pRes;
	}

	public static ApplicationInfo getUninstalledApkInfo(Context cx,
			String mArchiveFilePath) {
		ApplicationInfo pApp = null;
		try {
			// Uses the hidden PackageParser class: construct it with the archive path, call
			// parsePackage with the file, the path, default display metrics and flags 0, then read
			// the applicationInfo field of the parsed result.
			String PATH_PackageParser = "android.content.pm.PackageParser";
			Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
			Class<?>[] typeArgs = new Class<?>[1];
			typeArgs[0] = String.class;
			Constructor<?> pkgParserCt = pkgParserCls
					.getConstructor(typeArgs);
			Object[] valueArgs = new Object[1];
			valueArgs[0] = mArchiveFilePath;
			Object pkgParser = pkgParserCt.newInstance(valueArgs);
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			typeArgs = new Class[4];
			typeArgs[0] = File.class;
			typeArgs[1] = String.class;
			typeArgs[2] = DisplayMetrics.class;
			typeArgs[3] = Integer.TYPE;
			Method pkgParser_parsePackageMtd = pkgParserCls
					.getDeclaredMethod("parsePackage", typeArgs);
			valueArgs = new Object[4];
			valueArgs[0] = new File(mArchiveFilePath);
			valueArgs[1] = mArchiveFilePath;
			valueArgs[2] = metrics;
			valueArgs[3] = 0;
			Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser,
					valueArgs);
			Field appInfoFld = pkgParserPkg.getClass().getDeclaredField(
					"applicationInfo");
			pApp = (ApplicationInfo) appInfoFld.get(pkgParserPkg);
		} catch (Exception e) {
			// Any failure, including parsePackage returning null so that getClass throws, ends
			// with null.
			e.printStackTrace();
			pApp = null;
		}
		return pApp;
	}
}
