/*
 * Static entry point that gates payment and order-query requests on an initialization state kept
 * in CurrentStep. init checks the key and the class names, then runs doInit on the main thread to
 * load the native library. pay and query check their arguments and ask getErrDesc whether the
 * state allows a call. If it does, they forward an action code and an argument array through
 * invoke to the reflective Method held in Met; if not, they report the error to the listener.
 */
package c.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class BP {
	
	private static final int Err_Init = 10005 ;
	private static final int FinishStep = 100 ;
	/**
	 * Read as a java.lang.reflect.Method and invoked with a null receiver, so it must hold a
	 * static method that takes an int action and an Object array.
	 */
	private static volatile Object Met ;
	private static float PAY_SDK_V = 11.0f ;
	private static volatile String AppKey ;
	/**
	 * 0 means init was never called, 1 means loading started, and 2 means the library load failed;
	 * getErrDesc treats FinishStep as done.
	 */
	private static volatile int CurrentStep = 0 ;
	public static volatile String channel = "171019" ; 
	
	/**
	 * Prepends funName to the arguments and sends them as action 5, so debugFunction("x", a, b)
	 * passes {"x", a, b}.
	 */
	public static final Object debugFunction(String funName,Object...obs){
		Object[]cmd = new Object[obs.length+1] ; 
		cmd[0] = funName ; 
		System.arraycopy(obs, 0, cmd, 1, obs.length);
		return invoke(5,cmd);
	}
	
	
	/**
	 * The lock and the CurrentStep check let only the first caller load. The step is set to 1
	 * before loading, so even a failed load blocks any later retry.
	 */
	private static final synchronized void doInit(){
		if(CurrentStep > 0){
			return ;
		}
		try {
			CurrentStep = 1 ;
			System.loadLibrary("bmobwpay");
		} catch (Throwable e) {
			// An UnknownError leaves the step at 1, which getErrDesc reports as unfinished rather
			// than as a load failure.
			if(!(e instanceof UnknownError)){
				CurrentStep = 2 ;
			}
			Log.e("BmobPay", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null only when the step equals FinishStep and Met is set; every other state yields a
	 * message.
	 */
	private static final String getErrDesc(){
		String err = null ; 
		if(CurrentStep == FinishStep){
			if(null == Met){
				err = "发生了严重错误，请汇报给客服人员" ;
			}
		}else{
			switch (CurrentStep) {
			case 0:
				err = "未调用初始化方法" ;
				break;
			case 2:
				err = "so文件加载失败，请检查项目结构或混淆规则，并观察Logcat" ;
				break ;
			default:
				err = "初始化尚未结束或失败,错误类型:"+CurrentStep ;
				break;
			}
		}
		return err ;
	}
	
	public static final float getPaySdkVersion(){
		return PAY_SDK_V ;
	}
	
	public static final void init(String appKey){
		if(TextUtils.isEmpty(appKey)){
			throw new IllegalArgumentException("AppKey不能为空") ;
		}
		if(!(BP.class.getName().equals("c.b.BP")) 
			|| !(PListener.class.getName().equals("c.b.PListener"))
			|| !(QListener.class.getName().equals("c.b.QListener"))){
			throw new IllegalArgumentException("请不要混淆c.b.*") ;
		}
		try {
			PListener.class.getDeclaredMethod("orderId", String.class) ;
		} catch (Throwable e) {
			throw new IllegalArgumentException("请不要混淆c.b.*") ;
		}
		// The class-name checks above run on every call, but only the first successful call stores
		// the key and starts loading.
		if(CurrentStep > 0){
			return ;
		}
		AppKey = appKey ;
		Runnable runnable = new Runnable() {
			public void run() {
				doInit();
			}
		};
		// From a background thread the load is posted to the main looper, so right after init
		// returns the step may still be 0.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
	
	/**
	 * Failures of the reflective call are logged and turned into null, so no exception reaches
	 * callers.
	 */
	private static final Object invoke(int action,Object []args){
		Object o = null ;
		String err = getErrDesc();
		if(null == err){
			try {
				Method m = (Method) Met ;
				o = m.invoke(null,action,args) ;
			} catch (Throwable e) {
				Log.e("BmobPay", e.getMessage());
			}
		}else{
			Log.e("BmobPay", err);
		}
		return o ;
	}
	
	/**
	 * Any lookup failure, such as a package that is not installed, yields false.
	 */
	public static final boolean isAppUpToDate(Context context,String pkgName,int minVersion){
		boolean is = false ;
		try {
			is = context.getPackageManager().getPackageInfo(pkgName, 0).versionCode >= minVersion ;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return is ;
	}
	
	public static final void pay(String name,String desc,double money,boolean shouldPlugin,PListener payListener){
		if(null == payListener){
			return ;
		}
		// Zero passes this check; only negative amounts are rejected.
		if(money < 0){
			payListener.fail(10003, "money cannot be less than 0");
			return ;
		}
		String err = getErrDesc();
		if(null == err){
			invoke(1, new Object[]{name,desc,money,shouldPlugin,payListener}) ;
		}else{
			payListener.fail(Err_Init, err);
		}
	}
	
	public static final void query(String orderId,QListener queryListener){
		if(null == queryListener){
			return ;
		}
		if(TextUtils.isEmpty(orderId)){
			queryListener.fail(5277, "order id cannot be null");
			return ;
		}
		String err = getErrDesc();
		if(null == err){
			invoke(2,  new Object[]{orderId,queryListener}) ;
		}else{
			queryListener.fail(Err_Init, err);
		}
	}
}
