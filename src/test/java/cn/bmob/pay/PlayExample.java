/*
 * Plays UnityHelper the way a game would. It installs WeChat and Alipay at version 1, then makes
 * one payment with each app. It then queries the order that the WeChat payment made and prints
 * every Unity message in the order it arrived.
 */
package cn.bmob.pay;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's Unity part on a Robolectric device with WeChat and Alipay but no
 * payment plugin, and prints what Unity would receive. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
	@Test
	public void play() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		UnityHelperTest.install(activity, "com.tencent.mm", 1);
		UnityHelperTest.install(activity, "com.eg.android.AlipayGphone", 1);
		UnityHelper.init("example-app-key");
		// "1" picks WeChat, which sends an order id and then the unpaid failure.
		UnityHelper.pay("coins", "100 coins", "6", "1", "Shop");
		// "0" picks Alipay, which stops at -3 because the payment plugin is absent, so it makes no
		// order.
		UnityHelper.pay("coins", "100 coins", "6", "0", "Shop");
		String orderId = null;
		// The last OnPay_OrderId message wins, and only the WeChat payment sends one.
		for (String message : UnityHelperTest.messages()) {
			if (message.startsWith("Shop.OnPay_OrderId: ")) {
				orderId = message.substring("Shop.OnPay_OrderId: ".length());
			}
		}
		UnityHelper.query(orderId, "Shop");
		for (String message : UnityHelperTest.messages()) {
			System.out.println("Unity receives " + message);
		}
	}
}
