// Stand-in for the payment service behind the native core bmobwpay (see stubs/native). The core
// hands BP this class's invoke as BP.Met. It keeps orders in memory and never takes money: every
// order stays unpaid. Not packaged in the jar.
package paycore;

import android.app.ActivityThread;
import android.content.pm.PackageManager;

import c.b.PListener;
import c.b.QListener;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PayCore {
	public static final String PLUGIN_PACKAGE = "com.bmob.app.sport";
	public static final String NOT_PAID = "NOTPAY";
	private static final int Err_Plugin = -3;
	private static final int Err_NotPaid = -2;
	private static final int Err_NoOrder = -5;
	private static final Map<String, String> Orders = new ConcurrentHashMap<String, String>();

	/** Action 1 pay, 2 query, 5 debug, as BP.invoke hands them on. */
	public static Object invoke(int action, Object[] args) {
		switch (action) {
		case 1:
			pay((Boolean) args[3], (PListener) args[4]);
			return null;
		case 2:
			query((String) args[0], (QListener) args[1]);
			return null;
		case 5:
			return args[0] + Arrays.toString(Arrays.copyOfRange(args, 1, args.length));
		default:
			throw new IllegalArgumentException("unknown action " + action);
		}
	}

	private static void pay(boolean shouldPlugin, PListener listener) {
		if (shouldPlugin && !isInstalled(PLUGIN_PACKAGE)) {
			listener.fail(Err_Plugin, "payment plugin " + PLUGIN_PACKAGE + " is not installed");
			return;
		}
		String orderId = UUID.randomUUID().toString().replace("-", "");
		Orders.put(orderId, NOT_PAID);
		listener.orderId(orderId);
		listener.fail(Err_NotPaid, "order " + orderId + " was not paid");
	}

	private static void query(String orderId, QListener listener) {
		String status = Orders.get(orderId);
		if (status == null) {
			listener.fail(Err_NoOrder, "no order " + orderId);
		} else {
			listener.succeed(status);
		}
	}

	private static boolean isInstalled(String pkgName) {
		try {
			ActivityThread.currentApplication().getPackageManager().getPackageInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
