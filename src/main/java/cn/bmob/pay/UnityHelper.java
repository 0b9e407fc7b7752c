/*
 * Bridges calls from Unity to the BP payment API and reports results by sending messages to a
 * named Unity game object. pay parses the amount and picks a client from payType. payNow checks
 * that the matching payment app is installed, starts a fixed companion activity and calls BP.pay
 * with a listener whose callbacks become OnPay_* messages. query does the same for order status
 * with OnQuery_* messages. Steps that need a context use UnityPlayer.currentActivity, so a Unity
 * activity must be current.
 */
package cn.bmob.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import c.b.BP;
import c.b.PListener;
import c.b.QListener;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UnityHelper {
	/**
	 * Each constant names a method on the Unity side that UnitySendMessage calls on the target
	 * object.
	 */
	private static final String OnPay_Fail = "OnPay_Fail";
	private static final String OnPay_Succeed = "OnPay_Succeed";
	private static final String OnPay_OrderId = "OnPay_OrderId";
	private static final String OnQuery_Succeed = "OnQuery_Succeed";
	private static final String OnQuery_Fail = "OnQuery_Fail";
	/**
	 * Returns true only if the package is installed. Otherwise it tries to open the store page,
	 * then falls back to url, ignores any failure and returns false so the caller aborts.
	 */
	private static boolean checkPackageInstalled(String pkgName, String url) {
		boolean ok = false;
		Context ctx = getContext();
		try {
			ctx.getPackageManager().getPackageInfo(pkgName, 0);
			ok = true;
		} catch (PackageManager.NameNotFoundException e) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + pkgName));
				ctx.startActivity(intent);
			} catch (Exception ee) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					ctx.startActivity(intent);
				} catch (Exception eee) {

				}
			}
		}
		return ok;
	}
	private static Context getContext() {
		return UnityPlayer.currentActivity;
	}
	public static void init(String appKey){
		BP.init(appKey);
	}
	/**
	 * Copies the asset into the app files directory as fileName plus ".apk", replacing any old
	 * copy, then asks the system to open it as a package archive. It is made readable by everyone
	 * because the installer reads it through a file URI. Any exception is only printed.
	 */
	private static void installBmobPayPlugin(String fileName){
		final Context ctx = getContext() ;
		try {
			InputStream in = ctx.getAssets().open(fileName) ;
			File apkFile = new File(ctx.getFilesDir(), fileName+".apk") ;
			if(apkFile.exists()){
				apkFile.delete() ;
			}
			apkFile.createNewFile()  ;
			FileOutputStream out = new FileOutputStream(apkFile) ;
			byte[]buffer = new byte[1024] ;
			int len = 0;
			// The loop ends when read returns -1 at end of stream.
			while((len = in.read(buffer)) > 0){
				out.write(buffer, 0, len);
			}
			out.close() ;
			in.close() ;
			apkFile.setReadable(true, false) ;
			Intent intent = new Intent(Intent.ACTION_VIEW) ;
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
			intent.setDataAndType(Uri.parse("file://"+apkFile), "application/vnd.android.package-archive");
			ctx.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * An unparsable amount sends "-4:" plus a message and stops. A payType of exactly "0" selects
	 * the first client; any other value, including null, selects the second.
	 */
	public static void pay(String orderName,String orderDesc,String money,String payType,final String gameObject){
		double price = 1 ;
		try {
			price = Double.parseDouble(money);
		} catch (Throwable e) {
			UnityPlayer.UnitySendMessage(gameObject, OnPay_Fail, "-4:金额格式错误");
			return ;
		}
		payNow(orderName, orderDesc, price,TextUtils.equals("0",payType),gameObject);
	}
	
	public static void payNow(String orderName,String orderDesc,double price,boolean isAlipay,final String gameObject){
		Context act = getContext();
		if (isAlipay) {
			boolean ok = checkPackageInstalled("com.eg.android.AlipayGphone", "https://www.alipay.com");
			if (!ok) {
				UnityPlayer.UnitySendMessage(gameObject, OnPay_Fail, "-1:请安装支付宝客户端");
				return;
			}
		} else {
			boolean ok = checkPackageInstalled("com.tencent.mm", "http://weixin.qq.com");
			if (!ok) {
				UnityPlayer.UnitySendMessage(gameObject, OnPay_Fail, "-1:请安装微信客户端");
				return;
			}
		}
		// A failed launch of the companion activity is only printed, and the payment still goes
		// ahead.
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName("com.bmob.app.sport","com.bmob.app.sport.wxapi.BmobActivity");
			intent.setComponent(cn);
			act.startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		BP.pay(orderName, orderDesc, price,isAlipay, new PListener(){
			@Override
			public void fail(int code, String error) {
				// The message goes out first, then the bundled "bp.db" asset is installed. Other
				// codes are forwarded as code and text, so fail(10005, msg) sends "10005:msg".
				if(code == -3/*要求插件*/){
					UnityPlayer.UnitySendMessage(gameObject, OnPay_Fail, code+":"+"监测到你尚未安装支付插件,无法进行支付,请先安装插件(已打包在本地,无流量消耗),安装结束后重新支付");
					installBmobPayPlugin("bp.db") ;
					return ;
				}
				UnityPlayer.UnitySendMessage(gameObject, OnPay_Fail, code+":"+error);
			}
			@Override
			public void orderId(String orderId) {
				UnityPlayer.UnitySendMessage(gameObject, OnPay_OrderId, orderId);
			}
			public void succeed() {
				UnityPlayer.UnitySendMessage(gameObject, OnPay_Succeed, "");
			}
			@Override
			public void unknow() {
				
			}
		});

	}
	
	/**
	 * BP.query reports empty order ids and an unready state through this listener, so both arrive
	 * as OnQuery_Fail messages in "code:error" form.
	 */
	public static void query(String orderId,final String gameObject){
		BP.query(orderId, new QListener(){
			@Override
			public void fail(int code, String error) {
				UnityPlayer.UnitySendMessage(gameObject, OnQuery_Fail, code+":"+error);
			}
			@Override
			public void succeed(String status) {
				UnityPlayer.UnitySendMessage(gameObject, OnQuery_Succeed, status);
			}
		});
	}
}
