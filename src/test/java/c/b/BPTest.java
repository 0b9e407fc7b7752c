/*
 * Calls BP's static methods straight from Robolectric tests: the check on the money amount, the
 * installed-app version check against packages added with UnityHelperTest.install, and the debug
 * call that passes through to the core.
 */
package c.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.bmob.pay.UnityHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** BP used directly, without Unity. */
@RunWith(RobolectricTestRunner.class)
public class BPTest {

	@Test
	public void payWithNegativeMoneyFails() {
		// A one-slot array lets the anonymous listener write the code back, because it may only
		// capture effectively final locals.
		final int[] code = {0};
		BP.pay("coins", "100 coins", -1, false, new PListener() {
			public void fail(int c, String error) { code[0] = c; }
			public void orderId(String orderId) { }
			public void succeed() { }
			public void unknow() { }
		});
		assertEquals(10003, code[0]);
	}

	@Test
	public void appIsUpToDateAtOrAboveMinimum() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityHelperTest.install(activity, "com.tencent.mm", 10);
		// The app is installed at version 10, so minimums 9 and 10 pass, 11 fails, and a package
		// that was never installed gives false.
		assertTrue(BP.isAppUpToDate(activity, "com.tencent.mm", 9));
		assertTrue(BP.isAppUpToDate(activity, "com.tencent.mm", 10));
		assertFalse(BP.isAppUpToDate(activity, "com.tencent.mm", 11));
		assertFalse(BP.isAppUpToDate(activity, "com.example.absent", 1));
	}

	@Test
	public void debugFunctionReturnsTheCoreAnswer() {
		BP.init("test-app-key");
		// PayCore answers action 5 with the name followed by Arrays.toString of the remaining
		// arguments, which gives "ping" and then "[1, x]".
		assertEquals("ping[1, x]", BP.debugFunction("ping", 1, "x"));
	}
}
