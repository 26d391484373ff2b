/*
 * Runs an app self-update flow: it reads URLs from MConsCalculate.propertiesMap, asks a version
 * endpoint for the newest version code, compares it with the installed versionCode, and either
 * hands control back to the loading activity or offers to download a newer package. Steps are
 * chained through eventHandler messages, so check() only posts message 1, either directly or from
 * an external command callback. The download runs on a worker thread that streams into a temp file
 * in the cache directory, updates a progress dialog, and opens the installer only when the
 * archive's package name and signatures match the running app. Shared state includes strURL, which
 * the version response or a callback may overwrite, newVersionCode, and the Looper passed to
 * check(), which is quit once no update is needed.
 */
package com.renlalia.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.renlalia.R;
import com.renlalia.client.MConsCalculate;
import com.renlalia.v2.LodingActivity;
import com.renlalia.v2.Utils;
import com.renlalia.v2.application.MGameApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import xiaoyi.earth.com.CommonUtils;
import xiaoyi.earth.com.ICallback;

/**
 * check version of the app{@code check(); }<br \> check
 * the app's version. if has a new version ,it will download and install the update.<br \> 检查app的更新, 如果有新版本，将下载并安装更新
 */
public class MyAutoUpdate {

	private static final String TAG = "AutoUpdate";
    /**
     * Keys of the launching intent's extras, read by checkhtc().
     */
    private static final String MD5_KEY = "MD5";
    private static final String USER_ID = "USER_ID";
    private static final String GAME_ID = "GAME_ID";
    private static final String PKG_NAME = "PACKAGE";
    private static final String TIME = "TIME";

	/**
	 * Filled from the launching intent by checkhtc() and copied into MGameApplication there.
	 */
	private String userId;

	private String key;

	private String gameId;

	private String pkgString;

	private String time;
	
	/**
	 * Supplies context, dialogs, the launching intent and package info; it is cast to
	 * LodingActivity for pay_code 28 and when no update is needed, so it must be one in those
	 * paths.
	 */
	public Activity activity = null;

	/**
	 * Set by getCurrentVersion() in the constructor; stays 0 if the package lookup fails.
	 */
	public int versionCode = 0;

	/**
	 * -1 is the failure result of getNewVersion(); message 1 shows retryCheck() on -1.
	 */
	public int newVersionCode = -1;// 新版本号

	public String versionName = "";// 当前版本名

	/**
	 * Last URL handed to downloadTheFile(), compared against the next request.
	 */
	private String currentFilePath = "";// 当前下载文件地址

	/**
	 * Absolute path of the downloaded temp package, which delFile() removes.
	 */
	private String currentTempFilePath = "";

	private String fileExtension = "";

	/**
	 * Derived from strURL in downloadTheFile() and used as the temp file prefix.
	 */
	private String fileName = "";

	/**
	 * Content length reported by the connection; URLConnection gives -1 when the server sends
	 * none.
	 */
	int fileSize = 0;// 文件大小

	int downLoadFileSize = 0;// 已下载字节数

	boolean enabled = true;

	/**
	 * Created by showWaitDialog() before the download starts; the worker thread closes it, so it
	 * must exist before downloadTheFile() runs.
	 */
	private ProgressBarDialog progressDialog;

	private String versionCheckURL;

	/**
	 * Download URL: starts from the properties map, then may be replaced by an external command
	 * callback and again by a second line in the version response.
	 */
	private String strURL;

	/**
	 * Stored by check() and quit by message 4 when the installed version is current.
	 */
	private Looper loop;

	/**
	 * 初始化并读取当前版本
	 * 
	 * @param activity
	 *            Activity
	 */
	public MyAutoUpdate(Activity activity) {

		// propertiesMap must already hold strURL and versionCheckURL, because they are read only
		// here, at construction.
		this.activity = activity;
		strURL = MConsCalculate.propertiesMap.get("strURL");
		versionCheckURL=MConsCalculate.propertiesMap.get("versionCheckURL");
		getCurrentVersion();

	}

	/**
	 * 检查版本
	 */
	public void check(Looper loop) {
		// Kept for message 4, which quits this Looper when no update is needed.
		this.loop = loop;
		Utils.debug("loading3..." );
		
		// Integer.parseInt throws NumberFormatException unless pay_code is a decimal integer, so
		// the key must be present and numeric.
		int payCode = Integer.parseInt(MConsCalculate.propertiesMap.get("pay_code"));
		// For pay_code 26, checkhtc() must succeed before the network check; it makes a blocking
		// HTTP POST on the calling thread, and on failure only checkhtcDialog() is shown, so no
		// message is posted.
		if (payCode==26) {
			if(!checkhtc()){
				checkhtcDialog();
			}else {
				// Without a network, only the dialog is shown; the flow waits on the user's choice
				// there.
				if (!Utils.isNetworkAvailable(activity)) {
					CheckNetwork();
				}else {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
					sp.getString("mgame_dec_of_des","0");
					if ("1".equals("0")) {
						eventHandler.sendEmptyMessage(3);
					}else{
						if (payCode==28) {
							//sdk版本
							CommonUtils.sendCommand(10002, "com.freeskysdk.demo.FreeSkySdkDemo", activity, 1, 
									((LodingActivity)activity).eventHandler, new ICallback<String>() {

										@Override
										public void callback(int resultCode, String msg, Object... args) {
											Utils.debug("update","-------callback------"+msg);
											// The callback's text becomes the download URL;
											// getNewVersion() may still replace it if the version
											// response has a second line.
											strURL = msg;
											eventHandler.sendEmptyMessage(1);
										}
								
							});
						}else if (payCode==2) {
							CommonUtils.sendCommand(10002, "com.nd.commplatform.activity1.ND91Utils", activity, 2, 
									new ICallback<String>() {

										@Override
										public void callback(int resultCode, String msg, Object... args) {
											Utils.debug("update","-------callback------"+msg);
											strURL = msg;
											eventHandler.sendEmptyMessage(1);
										}
								
							});
						}else{
							eventHandler.sendEmptyMessage(1);
						}
					}	
				}
			}			
		}else {
			// Other pay codes skip the checkhtc() step and go straight to the network check.
			if (!Utils.isNetworkAvailable(activity)) {
				CheckNetwork();
			}else {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
				sp.getString("mgame_dec_of_des","0");
				if ("1".equals("0")) {
					eventHandler.sendEmptyMessage(3);
				}else{
					// pay_code 28 and 2 first send command 10002 naming a class, and the version
					// check (message 1) starts only from its callback; every other code posts
					// message 1 at once.
					if (payCode==28) {
						//sdk版本
						CommonUtils.sendCommand(10002, "com.freeskysdk.demo.FreeSkySdkDemo", activity, 1, 
								((LodingActivity)activity).eventHandler, new ICallback<String>() {

									@Override
									public void callback(int resultCode, String msg, Object... args) {
										Utils.debug("update","-------callback------"+msg);
										strURL = msg;
										eventHandler.sendEmptyMessage(1);
									}
							
						});
					}else if (payCode==2) {
						CommonUtils.sendCommand(10002, "com.nd.commplatform.activity1.ND91Utils", activity, 2, 
								new ICallback<String>() {

									@Override
									public void callback(int resultCode, String msg, Object... args) {
										Utils.debug("update","-------callback------"+msg);
										strURL = msg;
										eventHandler.sendEmptyMessage(1);
									}
							
						});
					}else{
						eventHandler.sendEmptyMessage(1);
					}
				}	
			}
		}
		
	}

	/**
	 * 显示说明
	 */
	private void showDesOfRes() {
		// Inflated with no parent because the dialog supplies the container through setView.
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		View descriptionView = layoutInflater.inflate(R.layout.description_of_responsibilities, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.msg_211));
		builder.setView(descriptionView);

		AlertDialog dialog = builder.create();

		dialog.setButton(
				DialogInterface.BUTTON_POSITIVE,
				activity.getResources().getString(R.string.msg_213),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
						// commit() writes the flag synchronously before the version check is
						// posted.
						sp.edit().putString("mgame_dec_of_des", "1").commit();
						eventHandler.sendEmptyMessage(1);
					}
				});
		dialog.setButton(
				DialogInterface.BUTTON_NEUTRAL,
				activity.getResources().getString(R.string.msg_212),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The neutral button leaves the app instead of accepting.
						Utils.exitApp(21);
					}
				});

		dialog.show();
	}

	/**
	 * 检查网络状态
	 */
	public void CheckNetwork() {
		AlertDialog adNetworkCheck = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.msg_76))
				.setMessage(activity.getString(R.string.msg_77))
				.setPositiveButton(activity.getString(R.string.helptab_settings),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The "/" action is replaced by setAction below; the explicit
								// component decides which screen opens.
								Intent mIntent = new Intent("/");
								ComponentName comp = new ComponentName(
										"com.android.settings",
										"com.android.settings.WirelessSettings");
								mIntent.setComponent(comp);
								mIntent.setAction("android.intent.action.VIEW");
								mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(mIntent);
								// Opening settings also ends the app, so the user must relaunch
								// after enabling a network.
								Utils.exitApp(22);
							}
						})
				.setNeutralButton(activity.getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Utils.exitApp(23);
							}
						}).show();
		// Attached after show(); it covers the back key and touches outside the dialog, which
		// cancel it.
		adNetworkCheck
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Utils.exitApp(34);
					}
				});
	}

	/**
	 * 检查网络状态
	 */
	public void CheckNetwork2() {
		// Same prompt as CheckNetwork() with other strings; here the cancel button calls
		// dialog.cancel(), which fires the OnCancelListener below and so reaches
		// Utils.exitApp(25).
		AlertDialog adNetworkCheck2 = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.loading_55))
				.setMessage(activity.getString(R.string.msg_106))
				.setPositiveButton(activity.getString(R.string.helptab_settings),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent mIntent = new Intent("/");
								ComponentName comp = new ComponentName(
										"com.android.settings",
										"com.android.settings.WirelessSettings");
								mIntent.setComponent(comp);
								mIntent.setAction("android.intent.action.VIEW");
								mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								activity.startActivity(mIntent);
								// Ends the process directly rather than through Utils.exitApp.
								System.exit(0);
							}
						})
				.setNeutralButton(activity.getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).show();
		adNetworkCheck2
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Utils.exitApp(25);
					}
				});
	}

	public void checkhtcDialog() {
		AlertDialog adHtcCheck = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.htc_1))
				.setMessage(activity.getString(R.string.htc_2))
				.setPositiveButton(activity.getString(R.string.msg_95),
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								// cancel() fires the listener below, so confirming this dialog
								// still calls Utils.exitApp(101).
								dialog.cancel();
							}
						}).show();
		adHtcCheck
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Utils.exitApp(101);
					}
				});
	}

	/**
	 * 检查版本出错处理
	 */
	public void retryCheck() {
		AlertDialog adRetry = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.msg_78))
				.setMessage(activity.getString(R.string.msg_79))
				.setPositiveButton(activity.getString(R.string.msg_80),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// Retrying posts message 1 again, so getNewVersion() makes up to
								// three more attempts.
								eventHandler.sendEmptyMessage(1);
							}
						})
				.setNeutralButton(activity.getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancelling fires the listener below, which calls
								// Utils.exitApp(26).
								dialog.cancel();
							}
						}).show();
		adRetry.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.exitApp(26);
			}
		});
	}

	/**
	 * 没有SD卡尝试更新的处理
	 */
	public void downLoadForNoSD() {
		AlertDialog adNoSD = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.msg_81))
				.setIcon(R.drawable.icon)
				.setMessage(activity.getString(R.string.msg_82))
				.setPositiveButton(activity.getString(R.string.msg_83),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Starts the store page and then cancels, so the cancel listener
								// below also calls Utils.exitApp(27) after the store opens.
								updateByMarket();
								dialog.cancel();
							}
						})
				.setNeutralButton(activity.getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						}).show();
		adNoSD.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.exitApp(27);
			}
		});
	}

	/**
	 * 显示更新提示信息，以及确认按钮
	 */
	public void showUpdateDialog() {
		// msg_84 is formatted with the installed and the new version code, in that order.
		String msg = activity
				.getString(R.string.msg_84, versionCode, newVersionCode);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.msg_85))
				.setIcon(R.drawable.icon)
				.setMessage(msg)
				.setPositiveButton(activity.getString(R.string.tex_48),
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// The progress dialog must exist before downloadTheFile() starts
								// the worker that updates and closes it.
								showWaitDialog();
								downloadTheFile(strURL);
							}
						});
	
			builder.setNegativeButton(activity.getString(R.string.t_132),
					new android.content.DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Closes the leftover stream fields before leaving the app.
							close();
							Utils.exitApp(28);
							dialog.cancel();
						}
					});
		
		builder.show();
	}
	
	/**
	 * 显示下载提示
	 */
	public void showWaitDialog() {
        progressDialog = new ProgressBarDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.msg_87));
		// Not cancelable, so the user cannot close it mid-download; only the worker thread closes
		// it.
		progressDialog.setCancelable(false);
        progressDialog.show();
	}

	public int getNewVersion() {
		// Up to three attempts; each failure sleeps one second before the next.
		int times = 0, maxTimes = 3;
		int version = -1;
		while (times < maxTimes) {
			times++;
			try// 捕获连接异常，尝试maxTimes去连接服务器
			{

				// The first element must be the version number as text; an optional second element
				// is the download URL. For example ["12"] returns 12 and keeps strURL, and ["12",
				// a URL] also sets strURL.
				List<String> v = Utils.executeHttpGet(versionCheckURL,
						true);
				if(v.size()<1)
				{
					// An empty response returns -1 at once, with no retry.
					return -1;
				}else if(v.size()>1)
				{
					// strURL is set before the version is parsed, so a response whose first line
					// fails to parse still changes the URL.
					strURL=v.get(1);
				}
				Utils.debug("strURL-------", "----------"+strURL);
				// A non-numeric first line throws NumberFormatException, which takes the retry
				// path; after three such failures the method returns -1.
				version = Integer.valueOf(v.get(0).trim());
				
			} catch (Exception e) {
				close();
				try {
					Thread.sleep(1000);// 连接异常处理 线程睡眠1秒
				} catch (InterruptedException e1) {
				}
				Utils.debug(TAG, "times: " + times);
				continue;
			}
			return version;
		}
		return version;
	}

	/**
	 * 关闭输入输出流
	 */
	public void close() {
		// Only the conn, is and bis fields are touched; doDownloadTheFile() uses locals of the
		// same names, so its streams are not closed here.
		conn = null;
		try {
			if (this.is != null)
				is.close();
			if (bis != null)
				bis.close();
		} catch (IOException e) {
		}
	}
	
	URLConnection conn = null;

	InputStream is = null;

	BufferedInputStream bis = null;

	/**
	 * 得到当前应用的versionCode和versionName
	 */
	public void getCurrentVersion() {
		try {
			// Flags 0 fetch only basic info; a NameNotFoundException leaves versionCode at 0 and
			// versionName empty.
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
	}

	/**
	 * 下载文件
	 * 
	 * @param strPath
	 *            String
	 */
	private void downloadTheFile(String strPath) {
		try {
			// 从URL自动获得拓展名和含拓展名文件名
			fileExtension = strURL.substring(strURL.lastIndexOf(".") + 1,
					strURL.length()).toLowerCase();
			// If the last "." comes before the last "/", or there is no ".", substring throws and
			// the outer catch posts message 5.
			fileName = strURL.substring(strURL.lastIndexOf("/") + 1,
					strURL.lastIndexOf("."));
			if (strPath.equals(currentFilePath)) {
				doDownloadTheFile(strPath);
			}
			currentFilePath = strPath;
			// Failures on the worker thread close the progress dialog and post message 5, so the
			// error dialog is shown on the handler's thread.
			Runnable r = new Runnable(){
				@Override
				public void run() {
					try {
						doDownloadTheFile(strPath);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						progressDialog.dismiss();
						eventHandler.sendEmptyMessage(5);
					}
				}
			};
			Thread t = new Thread (r);
			t.start();
		} catch (Exception e) {
			// Failures before the thread starts also end in message 5.
			eventHandler.sendMessage(eventHandler.obtainMessage(5));
		}
	}

	/**
	 * 下载文件线程
	 * 
	 * @param strPath
	 *            String
	 * @throws Exception
	 */
	private void doDownloadTheFile(String strPath) throws Exception {
		Utils.debug(TAG, "getDataSource()");
		// Only http or https URLs go on; any other only logs.
		if(!URLUtil.isNetworkUrl(strPath)) {
			Utils.debug(TAG, "getDataSource() It's a wrong URL!");
		}else {
			URL myURL = new URL(strPath);
			URLConnection conn = myURL.openConnection();
			conn.connect();
			fileSize = conn.getContentLength();// 根据响应获取文件大小
			// With no Content-Length, fileSize is -1 and any free-space result passes; a shortfall
			// closes the progress dialog and posts message 2.
			if (!(size() >= fileSize))// 判断是否有足够的空间
			{
				progressDialog.cancel();
				progressDialog.dismiss();
				eventHandler.sendEmptyMessage(2);
				return;
			}
			InputStream is = conn.getInputStream();
			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			// 把数据存入路径+文件名
			File myTempFile = File.createTempFile(fileName, ".apk", activity.getCacheDir());
			currentTempFilePath = myTempFile.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(myTempFile);
			// 把数据写入文件
			downLoadFileSize=0;
			// Reads 128 bytes at a time until read() returns -1 at end of stream, or 0.
			byte buf[] = new byte[128];
			do {
				// 循环读取
				int numread = is.read(buf);
				downLoadFileSize += numread;
				if (numread <= 0) {
					Utils.debug(TAG, "getDataSource() Download  ok...");
					progressDialog.cancel();
					progressDialog.dismiss();
					// At end of stream the package is opened only if it matches this app;
					// otherwise the temp file is deleted and message 5 posted.
					if (hasSameSignature(myTempFile)) {
						openFile(myTempFile);
					} else {
						myTempFile.delete();
						eventHandler.sendEmptyMessage(5);
					}
					break;
				}
				fos.write(buf, 0, numread);
				// 更新当前的下载状态
				progressDialog.setMax(fileSize);
				progressDialog.setProgress(downLoadFileSize);
				
			} while (true);
			// Reached only after the loop ends normally; an exception inside the loop propagates
			// to the worker's catch.
			try {
				fos.close();
				is.close();
			} catch (Exception ex) {
				Log.e(TAG, "getDataSource() error: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * 确认下载的安装包与当前应用包名相同且签名一致
	 */
	private boolean hasSameSignature(File f) {
		try {
			PackageManager pm = activity.getPackageManager();
			// Parses the downloaded package; null or no signatures means it cannot be verified, so
			// the result is false.
			PackageInfo archive = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs both signature arrays to have the same length, order and equal
			// elements, and the package names must also match.
			return activity.getPackageName().equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private boolean checkhtc() {
		boolean checkhtc = false;
		Utils.debug("check htc");
		// All five extras are stored, null or not, before any check runs.
		Intent receiveIntent = activity.getIntent();
		userId = receiveIntent.getStringExtra(USER_ID);
		key = receiveIntent.getStringExtra(MD5_KEY);
		gameId = receiveIntent.getStringExtra(GAME_ID);
		pkgString = receiveIntent.getStringExtra(PKG_NAME);
		time = receiveIntent.getStringExtra(TIME);
		MGameApplication.Instance().setUserId(userId);
		MGameApplication.Instance().setKey(key);
		MGameApplication.Instance().setGameId(gameId);
		MGameApplication.Instance().setPkgString(pkgString);
		MGameApplication.Instance().setTime(time);
        String url = MConsCalculate.propertiesMap.get("htcCheckURL");
        // With no key the POST is skipped and the method returns false.
        if (key != null && !key.equals("")) {
                try {
                        HttpPost httpPost = new HttpPost(url);
                        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                        nvps.add(new BasicNameValuePair("userId", userId));
                        nvps.add(new BasicNameValuePair("key", key));
                        nvps.add(new BasicNameValuePair("gameId", gameId));
                        // userId, key and gameId are sent as a UTF-8 form body, with 10-second
                        // connect and socket timeouts set below.
                        httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        httpClient.getParams().setParameter("http.connection.timeout", 10000);
                        httpClient.getParams().setParameter("http.socket.timeout", 10000);

                        HttpResponse response = httpClient.execute(httpPost);
                        String strResult = EntityUtils.toString(response.getEntity());

                        Utils.debug("2------------------------" + strResult+"--");
                        // Success means the trimmed response body is exactly "success".
                        if(strResult.trim().equals("success")) {
                        	Utils.debug("2------------------------" + strResult);
                        	checkhtc=true;
                        }else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                String strResult1 = EntityUtils.toString(response.getEntity());
                                Utils.debug("1------------------------" + strResult1);
                                if(strResult.trim().equals("success"))
                                checkhtc = true;
                        }
                } catch (Exception e) {
                }

        }
		// Any exception during the request leaves the result false.
		return checkhtc;
	}

	/**
	 * 打开文件
	 * 
	 * @param f
	 *            File
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		// The authority must match a FileProvider the app declares whose paths cover the cache
		// directory; getUriForFile throws IllegalArgumentException otherwise.
		intent.setDataAndType(FileProvider.getUriForFile(activity, "com.renlalia.fileprovider", f), type);
		// Lets the activity that handles the view intent read the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		activity.startActivity(intent);
	}

	/**
	 * 删除临时文件
	 */
	public void delFile() {
		Utils.debug(TAG, "The TempFile(" + currentTempFilePath
				+ ") was deleted.");
		// Uses the path of the last downloaded temp file.
		File myFile = new File(currentTempFilePath);
		// 如果文件存在,删除它
		if (myFile.exists()) {
			myFile.delete();
		}
	}

	/**
	 * 根据扩展名判断文件类型
	 * 
	 * @param f
	 *            File
	 * @return String
	 */
	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		// 取得扩展名
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		// 按扩展名的类型决定MimeType
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		// 非apk时使用通配子类型
		if (end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;

	}

	/**
	 * 下载出错提示
	 */
	public void downloadErrorDialog() {
		AlertDialog adDownloadError = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.msg_87))
				.setMessage(activity.getString(R.string.n_44))
				.setNeutralButton(activity.getString(R.string.msg_95),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancelling fires the listener below, so closing the error dialog
								// calls Utils.exitApp(26).
								dialog.cancel();
							}
						}).show();
		adDownloadError.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.exitApp(26);
			}
		});
	}

	/**
	 * 获取SD卡剩余空间
	 * 
	 * @return long
	 */
	private long size() {
		// 取得sdcard文件路径
		File path = Environment.getExternalStorageDirectory();
		// Free bytes on external storage are available blocks times block size, in long to avoid
		// int overflow; 100,000 blocks of 4096 bytes give 409,600,000.
		StatFs stat = new StatFs(path.getPath());
		// 获取block的SIZE
		long blockSize = stat.getBlockSize();
		// 空闲的Block的数量
		long availableBlocks = stat.getAvailableBlocks();
		// 返回字节数
		return availableBlocks * blockSize;
	}

	/**
	 * 空间不足提示
	 */
	private void alert() {
		AlertDialog adNoSpace = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.msg_88))
				.setIcon(R.drawable.icon)
				.setMessage(activity.getString(R.string.msg_89))
				.setPositiveButton(activity.getString(R.string.server_btnOK),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancelling fires the listener below, which calls
								// Utils.exitApp(29).
								dialog.cancel();
							}

						}).show();
		adNoSpace.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.exitApp(29);
			}
		});
	}

	/**
	 * 处理消息 1：检查版本 2：空间不足 3：显示说明 4：提示更新 5：下载出错
	 */
	public Handler eventHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The Handler is built with the no-argument constructor, so it is bound to the Looper
			// of the thread that built this object, and every case, including the blocking HTTP in
			// case 1, runs there.
			switch (msg.what) {

			case 1:// 请求网络, 获取文件更新信息
				// Blocks for up to three requests plus one-second pauses.
				newVersionCode = getNewVersion();
				if(newVersionCode==-1)
				{
					retryCheck();
				}else {
					eventHandler.sendMessage(eventHandler.obtainMessage(4));
				}
				
				return;
			case 2:// 空间不足
				alert();
				return;
			case 3:// 显示说明
				showDesOfRes();
				return;
			case 4:// 弹出更新提示
				// Only a strictly higher server version starts an update: installed 5 and server 6
				// prompts, while server 5 or lower continues loading.
				if (newVersionCode > versionCode) {
					// Without an SD card the user is sent to the store instead of downloading.
					if (Utils.hasSdcard()) {
						showUpdateDialog();// 等待用户选择确定更新否
					} else// 没有SD卡的处理
					{
						downLoadForNoSD();// 使用Android Market更新
					}
				} else if (newVersionCode<=versionCode) {
					Utils.debug("loading4..." );
					// Stops the Looper passed to check() and tells the loading activity to carry
					// on with message 1.
					loop.quit();
					((LodingActivity)activity).eventHandler.sendEmptyMessage(1);
				}
				break;
			case 5:// 下载出错, 提示
				downloadErrorDialog();
				break;

			}
		}

	};

	/**
	 * 通过Android Market更新程序
	 */
	private void updateByMarket() {
		// Opens the store page for this package; with no app to handle market URIs, startActivity
		// throws ActivityNotFoundException.
		Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+MGameApplication.Instance()
				.getPackageName()));
		activity.startActivity(updateIntent);
	}
}
