/*
 * Drives UnityHelper with the string arguments Unity's scripts pass, on a Robolectric device. Each
 * setUp builds a fresh activity, publishes it through UnityPlayer.currentActivity and runs init,
 * so every test starts initialised. Unity's replies are read back from the Android log as
 * "GameObject.Method: payload" lines. The payment type "0" means Alipay and "1" means WeChat. The
 * helpers install and messages are shared with BPTest and PlayExample.
 */
package cn.bmob.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import c.b.BP;
import c.b.PListener;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** UnityHelper as Unity's scripts call it; Unity's messages are read back from the log. */
@RunWith(RobolectricTestRunner.class)
public class UnityHelperTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// UnityHelper reaches the device only through this static, so it must be set before any
		// UnityHelper call.
		UnityPlayer.currentActivity = activity;
		UnityHelper.init("test-app-key");
	}

	/** Installs pkgName at versionCode on the Robolectric device. */
	public static void install(Activity activity, String pkgName, int versionCode) {
		// Only packageName and versionCode are filled in, which is all that the presence and
		// version checks read.
		PackageInfo info = new PackageInfo();
		info.packageName = pkgName;
		info.versionCode = versionCode;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** What Unity has received so far, in order. */
	static List<String> messages() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			out.add(item.msg);
		}
		return out;
	}

	@Test(expected = IllegalArgumentException.class)
	public void initWithoutAppKeyThrows() {
		// An empty app key is refused with IllegalArgumentException.
		UnityHelper.init("");
	}

	@Test
	public void payWithBadMoneyFailsAlone() {
		// "abc" does not parse as money, so the reply is a single -4 failure and no order id.
		UnityHelper.pay("coins", "100 coins", "abc", "1", "Shop");
		assertEquals(List.of("Shop.OnPay_Fail: -4:金额格式错误"), messages());
	}

	@Test
	public void payWithoutTheAppOpensItsStorePage() {
		String[][] cases = {
				{"0", "com.eg.android.AlipayGphone", "-1:请安装支付宝客户端"},
				{"1", "com.tencent.mm", "-1:请安装微信客户端"}};
		for (String[] c : cases) {
			// The log is cleared so that each case's assertion sees only its own message.
			ShadowLog.reset();
			UnityHelper.pay("coins", "100 coins", "6", c[0], "Shop");
			assertEquals(List.of("Shop.OnPay_Fail: " + c[2]), messages());
			// With the app missing, pay also opens the market page whose id is that app's package.
			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals("market://details?id=" + c[1], store.getDataString());
		}
	}

	@Test
	public void payWithWeChatGivesOrderIdThenUnpaid() {
		// Version 1 is enough for the WeChat payment to reach the core.
		install(activity, "com.tencent.mm", 1);
		UnityHelper.pay("coins", "100 coins", "6", "1", "Shop");
		List<String> got = messages();
		assertEquals(2, got.size());
		// The id is cut after the prefix, and the next line checks that the first message really
		// carried that prefix.
		String orderId = got.get(0).substring("Shop.OnPay_OrderId: ".length());
		assertEquals("Shop.OnPay_OrderId: " + orderId, got.get(0));
		// PayCore never takes money, so the order id is always followed by the -2 unpaid failure.
		assertEquals("Shop.OnPay_Fail: -2:order " + orderId + " was not paid", got.get(1));
	}

	@Test
	public void queryAnswersStatusOfMadeOrdersOnly() {
		install(activity, "com.tencent.mm", 1);
		UnityHelper.pay("coins", "100 coins", "6", "1", "Shop");
		String orderId = messages().get(0).substring("Shop.OnPay_OrderId: ".length());
		// Cleared so that only the query answers remain.
		ShadowLog.reset();
		UnityHelper.query(orderId, "Shop");
		// An id that was never made gives the core's -5, but an empty id is turned away with 5277
		// instead.
		UnityHelper.query("never-made", "Shop");
		UnityHelper.query("", "Shop");
		assertEquals(List.of("Shop.OnQuery_Succeed: NOTPAY",
				"Shop.OnQuery_Fail: -5:no order never-made",
				"Shop.OnQuery_Fail: 5277:order id cannot be null"), messages());
	}

	@Test
	public void payNeedingPluginInstallsBundledPlugin() throws Exception {
		// Alipay is present but the plugin package is not, and the -3 text Unity receives differs
		// from the core's own message.
		install(activity, "com.eg.android.AlipayGphone", 1);
		UnityHelper.pay("coins", "100 coins", "6", "0", "Shop");
		assertEquals(List.of("Shop.OnPay_Fail: -3:监测到你尚未安装支付插件,无法进行支付,请先安装插件(已打包在本地,无流量消耗),安装结束后重新支付"),
				messages());
		// The bundled asset bp.db must be copied byte for byte to bp.db.apk in the files
		// directory.
		File apk = new File(activity.getFilesDir(), "bp.db.apk");
		try (InputStream in = activity.getAssets().open("bp.db")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
		}
		boolean installer = false;
		// Every started activity is drained, and any one that views an APK counts as the
		// installer.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			installer |= Intent.ACTION_VIEW.equals(i.getAction())
					&& "application/vnd.android.package-archive".equals(i.getType());
		}
		assertTrue(installer);
	}

	/**
	 * Stands in for the core during paidOrderSendsSucceed, whatever the action: it calls succeed
	 * on the PListener in slot 4, the slot PayCore.pay reads.
	 */
	public static Object paid(int action, Object[] args) {
		((PListener) args[4]).succeed();
		return null;
	}

	@Test
	public void paidOrderSendsSucceed() throws Exception {
		install(activity, "com.tencent.mm", 1);
		// BP.Met is private and static, so it is swapped by reflection and restored in finally so
		// that later tests get PayCore again.
		Field met = BP.class.getDeclaredField("Met");
		met.setAccessible(true);
		Object core = met.get(null);
		met.set(null, UnityHelperTest.class.getMethod("paid", int.class, Object[].class));
		try {
			UnityHelper.pay("coins", "100 coins", "6", "1", "Shop");
		} finally {
			met.set(null, core);
		}
		// Only the succeed message arrives, with an empty payload, because paid never calls
		// orderId.
		assertEquals(List.of("Shop.OnPay_Succeed: "), messages());
	}
}
