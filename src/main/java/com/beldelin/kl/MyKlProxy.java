/*
 * Wraps the BeldelinProxy, TorlaRia, GoogleSdk, GooglePlaySdk, BeldelinNoticeUtil and CommonSdkApi
 * calls behind one object that the game layer calls into, turning SDK results into plain ints and
 * JSON strings handed back through the nested callback interfaces. The host must assign
 * mainActivity and mainContext before anything else, because most calls pass one of them to the
 * SDK; it then calls init and forwards the activity lifecycle events. Every login path (doLogin,
 * reLogin, showLogin, showReLogin) ends in onLoginComplete, which records login_info_entity and
 * reports to loginlistener. Role data, BI events and monitor metrics are packed into Bundles,
 * EventData objects or string maps before they are submitted, and the role and BI submissions are
 * posted to the UI thread.
 */
package com.beldelin.kl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.billingclient.api.ProductDetails;
import com.arkgames.conversion.proxy.ConversionAdManager;
import com.arkgames.modulebase.CommonSdkApi;
import com.arkgames.modulebase.data.EventData;
import com.arkgames.utils.CommonUtils;
import com.torlaria.platform.android.BeldeLinLoginDialog;
import com.torlaria.platform.android.BeldelinEntity;
import com.torlaria.platform.android.BeldelinNoticeUtil;
import com.torlaria.platform.android.BeldelinProxy;
import com.torlaria.platform.android.BeldelinServerListEntity;
import com.torlaria.platform.android.TorlaRia;
import com.torlaria.platform.android.BeldelinToastUtil;
import com.torlaria.platform.android.google.GooglePlaySdk;
import com.torlaria.platform.android.google.GoogleSdk;
import com.torlaria.platform.widget.BeldelinDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyKlProxy {
	public static final String SUBMIT_TYPE = "submitType";
	public static final String CREATE_ROLE = "createRole";
	public static final String LEVEL_UP = "upgrade";
	public static final String ROLE_LEVEL = "roleLevel";
	/**
	 * Host activity used for SDK calls, dialogs and runOnUiThread. The constructor leaves it null,
	 * so it must be assigned before init or any other call that uses it.
	 */
	public Activity mainActivity=null;
	/**
	 * Context for toasts, dialogs and the system location, language and device-id lookups. Like
	 * mainActivity, it must be assigned by the host.
	 */
	public Context mainContext=null;
	/**
	 * The Bundle from the latest successful SubmitData parse, with gameName added.
	 */
	public Bundle roleinfo_data=null;
	/**
	 * Receives every login result through onLoginComplete. No setter is shown, so the host assigns
	 * it directly before any login completes.
	 */
	public LoginListener loginlistener=null;
	/**
	 * Entity from the last successful login. onLoginComplete sets it to null when a login fails.
	 */
	public BeldelinEntity login_info_entity=null;
	/**
	 * Default payment channel that BIEventData writes into PURCHASE events. A paymentChannel key
	 * in the event JSON replaces it.
	 */
	public String beldelin_channel="";

	public MyKlProxy()
	{   
		Log.i("zyx","klswift proxy");
	}
	//初始化，在qt主界面的接口初始化中调用klproxy.init(XX)
	public void init(final String af_userid,initCallback callback)
	{

		// The SDK init is run on the UI thread. The call returns at once, and the result arrives
		// later through callback.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The lambda's retCode 0 means success. Any other value is treated as failure.
					BeldelinProxy.getInstance().init(mainActivity, af_userid, (retCode, data) -> {

						if (retCode == 0) {
							//隐私政策同意后才启用oaid
							CommonSdkApi.initAfterPrivacyAgreed(mainActivity, (code, msg) ->
									ConversionAdManager.getIdAsync(mainActivity, "oaid", (key, value) -> {}));
						}
						else{
							// The toast is posted through CommonUtils.runOnUiThread, so it shows
							// on the UI thread whichever thread the SDK uses for this callback.
							CommonUtils.runOnUiThread(() -> {
								Toast.makeText(mainActivity,"初始化失败",Toast.LENGTH_SHORT).show();
							});
						}

						// The caller is told the outcome for both success and failure, with the
						// SDK's retCode and data passed unchanged.
						callback.onComplete(retCode, data);
					});
				} catch (Exception e) {
					// If BeldelinProxy.init throws, callback is never called. The stack trace is
					// only logged and toasted.
					Log.i("zyx","init err:"+e);
					BeldelinToastUtil.showMessage(mainActivity, Log.getStackTraceString(e));
				}
				
			}
		});
	}
	/**
	 *设置游戏后台退出登陆监听。
	 */
	public interface LogoutListener {
		/**
		 * 游戏后台帐号已退出。
		 */
		void onLogout(String data);
	}
	/**
	 * Adapts the SDK's Object payload to a String using toString, so the SDK must pass a non-null
	 * data object.
	 */
	public void setLogoutListener(final LogoutListener listener)
	{
		BeldelinProxy.getInstance().setLogoutListener(new com.torlaria.platform.android.TorlaRia.LogoutListener() {
			
			@Override
			public void onLogout(Object data) {
				listener.onLogout(data.toString());
			}
		});
	}

	/**
	 * Passes the SDK's purchase result codes and message straight through to the game's listener.
	 */
	public void setPurchaseSuccessListener(final PurchaseListener listener)
	{
		BeldelinProxy.getInstance().setPurchaseSuccessListener(new com.torlaria.platform.android.TorlaRia.PurchaseListener() {

			@Override
			public void onComplete(int retCode, String retMsg) {
				listener.onComplete(retCode, retMsg);
			}
		});
	}

	public interface PurchaseListener {
		/**
		 * 完成收据操作。
		 * @param retCode retCode
		 * @param retMsg retMsg
		 */
		void onComplete (int retCode, String retMsg);
	}

	public void dopayother3(int tmountInCent,String partnersOrderId,PurchaseListener listener)
	{
	}
	/**
	 * Flattens the login entity into the JSON object the game receives: token, name, id, new-user
	 * flag and the last areas. It also stores the entity in login_info_entity as a side effect.
	 */
	JSONObject GetUserInfo(BeldelinEntity entity)
	{
		
		login_info_entity=entity;
		String klsso=entity.getAccessToken();
		String username=entity.getUname();
		String userid=entity.getUserId();
		String lastareas=entity.getLastLoginAreas();
		String lastgamearea=entity.getGameArea();
		boolean isnew=entity.getIsNewUser();

		JSONObject object = new JSONObject();
		try
		{
			object.put("klsso",klsso);
			object.put("username",username);
			object.put("userid",userid);
			object.put("isnew",isnew);
			object.put("last_areas",lastareas);
			object.put("last_gamearea",lastgamearea);
		}catch (JSONException e) {
			// If a put fails, the exception is only logged, and the object is returned with
			// whichever fields were added before the failure.
			Log.i("zyx json error",e.toString());
		}
		return object;
	}
	/**
	 * Common sink for all login flows. Success (retcode 0) sends the JSON from GetUserInfo as
	 * retMsg. Failure clears the stored entity and sends the SDK message unchanged.
	 */
	void onLoginComplete(int retcode,String msg,BeldelinEntity entity)
	{
		if(retcode==0)
		{
			JSONObject object =GetUserInfo(entity);
			
			login_info_entity=entity;
			
			// loginlistener must be non-null here. Nothing in this class assigns it.
			loginlistener.onComplete(retcode, object.toString());
		}
		else
		{
			login_info_entity=null;
			loginlistener.onComplete(retcode, msg);
		}
		
	}
	public interface LoginListener {
        /**
         * 完成登录操作。
         * @param retCode retCode
         * @param retMsg retMsg
         */
        void onComplete (int retCode, String retMsg);
	}
	public void doLogin() {
		// The SDK login runs with mainActivity, and the result is routed through onLoginComplete.
		BeldelinProxy.getInstance().doLogin(mainActivity, new com.torlaria.platform.android.TorlaRia.LoginListener() {
			@Override
			public void onComplete(int retCode, String retMsg, BeldelinEntity entity) {

		        onLoginComplete(retCode, retMsg, entity);
		        
		    }
		});
	}
	public void reLogin() {
		// Same result handling as doLogin, but it starts the SDK's re-login flow.
		BeldelinProxy.getInstance().reLogin(mainActivity, new com.torlaria.platform.android.TorlaRia.LoginListener() {
			@Override
			public void onComplete(int retCode, String retMsg, BeldelinEntity entity) {

		        onLoginComplete(retCode, retMsg, entity);
		        
		    }
		});
	}
	/**
	 * Passes the chosen server id to the SDK. A failure is logged and shown as a toast instead of
	 * being thrown to the caller.
	 */
	public void setBeldelinServerId(String serverid)
	{
		try {
			BeldelinProxy.getInstance().setBeldelinServerId(serverid,mainActivity);
		} catch (Exception e) {
			Log.i("zyx",e.toString());
			BeldelinToastUtil.showMessage(mainActivity, e.toString());
		}
	}
	/**
	 * 购买业务
	 * @param activity
	 * @param productName
	 * @param productId
	 * @param subsidiaryOrder
	 * @param cpunitPrice
	 * @param payUnitRatio
	 * @param cpOrderNo
	 * @param listener
	 */
	public void purchase(final Activity activity, final String productName, final String productId, final String subsidiaryOrder,
						   final int cpunitPrice, final int payUnitRatio, final String cpOrderNo,
						    final PurchaseDialogListener listener) {
		try {
			// All purchase parameters are forwarded unchanged. Only the listener is adapted to the
			// SDK's listener type.
			BeldelinProxy.getInstance().purchase(activity, productName, productId, subsidiaryOrder, cpunitPrice, payUnitRatio, cpOrderNo,
			        

			        	new com.torlaria.platform.android.TorlaRia.PurchaseDialogListener() {


			              @Override
			              public void onComplete(int retCode, String retMsg) {
			                  listener.onComplete(retCode, retMsg);
			              }
			        }
			    
			    );

		} catch (Exception e) {

            // If the SDK throws synchronously, listener is never called. The error is only logged
            // and toasted.
            Log.i("zyx","dopay err:"+e);
            BeldelinToastUtil.showMessage(activity, e.toString());
		}
	}
	public interface PurchaseDialogListener {
        /**
         * 完成购买业务操作。
         * @param retCode retCode
         * @param retMsg retMsg
         */
        void onComplete (int retCode, String retMsg);
	}
	//exit
	public interface ExitCallback {
        /**
         * 游戏退出。
         */
        void onComplete ();
        /**
         * 游戏取消推出。
         */
        void onCancel();
	}
	/**
	 * Exit has two paths. Either the SDK handles it and calls onComplete, or it calls onNodialog,
	 * and this code then builds its own confirm dialog from the given title and button texts.
	 */
	public void exit(final String title,final String canceltext,final String suretext,final ExitCallback exitCallback)
	{
		 BeldelinProxy.getInstance().exit(mainActivity, new com.torlaria.platform.android.TorlaRia.ExitCallback() {
	            @Override
	            public void onNodialog() {
	            	// The fallback dialog uses mainContext, so mainContext must be set. Cancel
	            	// maps to exitCallback.onCancel and confirm maps to exitCallback.onComplete.
	            	BeldelinDialog dialog = new BeldelinDialog(mainContext);
	            	dialog.setTitle(title);
	            	dialog.setNegativeButton(canceltext, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	exitCallback.onCancel();
	                	}
	              	});
	            	
	            	dialog.setPositiveButton(suretext, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	exitCallback.onComplete();
	                    }
	                });
	            	dialog.show();
	            	
	            }
	            
	            @Override
	            public void onComplete() {
	            	// When the SDK handled the exit itself, the game is told to finish without
	            	// showing any dialog.
	            	exitCallback.onComplete();
	            }
	        });
	}

	/**
	 * Submits the caller's Bundle directly on the calling thread. Unlike SubmitData, it does no
	 * JSON parsing, adds no gameName and does not update roleinfo_data.
	 */
	public void submitRoleInfo(Activity activity,Bundle gameRoleInfo)
	{
		BeldelinProxy.getInstance().submitRoleInfo(activity, gameRoleInfo);
	}	
	public void showMessage(Context context ,String msg)
	{
		BeldelinToastUtil.showMessage(context, msg);
	}
	
	/**
	 * 获取系统归属地。
	 *
	 * @return 系统归属地
	 */
	public String getSystemLocation()
	{
		return TorlaRia.getSystemLocation(mainContext);
	}

	/**
	 * 获取系统语言。
	 *
	 * @return 系统语言
	 */
	public String getSystemLang()
	{
		return TorlaRia.getSystemLang(mainContext);
	}
	public void setLocation(String location)
	{
		TorlaRia.setLocation(location);
	}
	public String getLocation()
	{
		return TorlaRia.getLocation();
	}
	public void setLang(String lang)
	{
		TorlaRia.setLang(lang);
	}
	public String getLang()
	{
		return TorlaRia.getLang();
	}
	/**
	 * The third argument is null, so no result listener is attached to the web view.
	 */
	public void ShowWeb(String url)
	{
		BeldelinProxy.getInstance().showWeb(mainActivity, url, null);
	}

	public void setCompany(String company)
	{
		TorlaRia.setCompany(company);
	}
	public void setLogId(String logid)
	{
		TorlaRia.setLogId(logid);
	}
	public interface GetIpInfoListener{
		void onComplete(int retCode, String retMsg);
	}
	/**
	 * The country-by-IP lookup result is forwarded as is. If the call throws synchronously,
	 * listener is not called.
	 */
	public void GetIpInfo(final GetIpInfoListener listener){
	//获取IP地址国家
		Log.i("zyx","GetIpInfo");
		try{
			TorlaRia.getCountyInfoByIP(new com.torlaria.platform.android.TorlaRia.DialogListener() {
				@Override
				public void onComplete(int retCode, String retMsg) {
					listener.onComplete(retCode, retMsg);
				}
			
			 });
		} catch (Exception e) {
			Log.i("zyx","GetIpInfo err:\n"+e);
		}
	}

	public interface GetServerListListener {
		void onComplete(int retCode, String retMsg);
	}
	/**
	 * Turns the SDK's server entities into a JSON array string, one object per server, keyed with
	 * the names the game reads.
	 */
	public void GetServerList(final GetServerListListener listener)
	{
		Log.i("zyx","getserverlist");
		// The trailing true is a flag of TorlaRia.getServerList and is forwarded unchanged.
		TorlaRia.getServerList(mainActivity,new com.torlaria.platform.android.TorlaRia.GetServerListListener() {
            @Override
            public void onComplete(int retCode, String retMsg, final ArrayList<BeldelinServerListEntity> ksles, String serverJsonStr) {

                JSONArray jsonarray=new JSONArray();
                try{
                    for (BeldelinServerListEntity kle : ksles) {

                        JSONObject jsonobj=new JSONObject();
                        jsonobj.put("Id",kle.getId());
                        jsonobj.put("ProductId",kle.getProductId());
                        jsonobj.put("RegionId",kle.getRegionId());
                        jsonobj.put("RunningStatus",kle.getRunningStatus());
                        jsonobj.put("OnlineStatus",kle.getOnlineStatus());
                        jsonobj.put("ActivitiesStatus",kle.getActivitiesStatus());
                        jsonobj.put("ServerName",kle.getServerName());
                        jsonobj.put("ServerHost",kle.getServerHost());
                        jsonobj.put("ServerPort",kle.getServerPort());
                        // The key is written literally as getServerDate, unlike the other keys,
                        // and consumers must read it by that exact name.
                        jsonobj.put("getServerDate",kle.getServerDate());
                        jsonobj.put("ServerStatus",kle.getServerStatus());
                        jsonobj.put("ServerUrl",kle.getServerUrl());
                    	jsonobj.put("CheckServer",kle.getMjCheckServer());
                        jsonobj.put("Inited",kle.getInited());
                        jsonobj.put("InitedTime",kle.getInitedTime());
                        jsonobj.put("IsPrivate",kle.getIsPrivate());
                        jsonobj.put("Is_recommend",kle.getIs_recommend());
                        jsonobj.put("ServerSort",kle.getServerSort());
                        // A server's roleinfo is stored as the string form of its JSON array, not
                        // as a nested array, so the game must parse it a second time. The key is
                        // left out when the SDK gives no role info.
                        JSONArray roleinfo=kle.getRoleInfo();
                        if(roleinfo!=null){
                        	jsonobj.put("roleinfo",roleinfo.toString());
                        }
                        
                        
                        jsonarray.put(jsonobj);
                        
                    }
				} catch (JSONException e) {
					// A JSONException ends the loop, but the servers already added are still sent
					// below.
					Log.i("zyx","serverlist err:\n"+e);
				}

                // The listener is always called with the SDK's retCode. With zero servers it
                // receives "[]".
                listener.onComplete(retCode, jsonarray.toString());
                
            }
        }, true);
	}
	/**
	 * If no one is logged in, this opens the login flow instead of the user center, and the login
	 * result then goes to loginlistener.
	 */
	public void ShowUserCenter()
	{
		if(TorlaRia.isLogin())
		{
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					try{
						TorlaRia.showAppUserCenter(mainContext, new com.torlaria.platform.android.TorlaRia.DialogListener() {
							@Override
							public void onComplete(int retCode, String retMsg) {
                                // The user-center result is only logged and is not passed back to
                                // the game.
                                Log.i("zyx","show user center:retCode"+retCode+" retMsg:"+retMsg);
							}
						});
					} catch (Exception e) {
                        Log.i("zyx",e.toString());
                        BeldelinToastUtil.showMessage(mainContext, e.toString());
					}
				} 
			});
		}
		else
		{
			doLogin();
		}
	}
	public void SetLoginType(String logintype)
	{
		TorlaRia.setLoginType(logintype);
	}

	public interface GoogleSdkCallback {
		void onComplete(int retCode, String retMsg);
	}
	/**
	 * Unlocks a Google Play Games achievement through GoogleSdk and forwards its code and message.
	 */
	public void unlockAchievements(final String achievementId, final GoogleSdkCallback callback){
		GoogleSdk.unlockAchievements(mainActivity, achievementId, new com.torlaria.platform.android.google.GoogleSdk.Callback() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				callback.onComplete(retCode,retMsg);
			}
		});
	}
	/**
	 * Adds incrementAmount steps to an incremental achievement and forwards the SDK's result.
	 */
	public void incrementAchievements(final String achievementId, final int incrementAmount, final GoogleSdkCallback callback)
	{
		GoogleSdk.incrementAchievements(mainActivity, achievementId, incrementAmount, new com.torlaria.platform.android.google.GoogleSdk.Callback() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				callback.onComplete(retCode, retMsg);
			}
		});
	}
	public void showAchievements()
	{
		GoogleSdk.showAchievements(mainActivity);
	}
	public void showLeaderboards(String Leaderboardsid)
	{
		try {
			GoogleSdk.showLeaderboards(mainActivity, Leaderboardsid);
		} catch (Exception e) {
            Log.i("zyx",e.toString());
            BeldelinToastUtil.showMessage(mainActivity, e.toString());
		}
	}
	/**
	 * name is not passed to GoogleSdk. The score is submitted with only the leaderboard id and
	 * value.
	 */
	public void submitScore(String Leaderboardsid,int score,final String name,final GoogleSdkCallback callback)
	{
		try {
			GoogleSdk.submitScore(mainActivity, Leaderboardsid, score, new com.torlaria.platform.android.google.GoogleSdk.Callback() {
				@Override
				public void onComplete(int retCode, String retMsg) {
					Log.i("zyx","submitScore:retCode:"+retCode+"|retMsg:"+retMsg);
					callback.onComplete(retCode, retMsg);
				}
			});
		} catch (Exception e) {
            Log.i("zyx",e.toString());
		}
	}
	/**
	 * notShowAuth is passed through to GoogleSdk.connectGoogle, and its result is forwarded.
	 */
	public void connectGoogle(boolean notShowAuth,final GoogleSdkCallback callback)
	{
		GoogleSdk.connectGoogle(mainActivity, notShowAuth, new com.torlaria.platform.android.google.GoogleSdk.Callback() {
			@Override
			public void onComplete(int retCode, String retMsg) {
				callback.onComplete(retCode, retMsg);
			}
	    });
	}

	public interface PushCallback {
		/**
		 * Called when a message is delivered.
		 * @param batchId
		 *        	the batch of the message.
		 * @param ext
		 *        	<em>ext</em> field which is set when creating batch.
		 * @param appEvent
		 *        	appEvent which is set when creating batch.
		 */
		void onMessageRecived(String batchId, String ext, String appEvent);
	}

	/**
	 * Forwards each push message's three fields separately. pushMsg_addlistener registers through
	 * the same setter.
	 */
	public void setOnMessageRecived(final PushCallback callback)
	{
		BeldelinNoticeUtil.setOnMessageRecived(new BeldelinNoticeUtil.PushCallback() {

			@Override
			public void onMessageRecived(String batchId, String ext, String appEvent) {
				
				callback.onMessageRecived(batchId, ext, appEvent);
			}
	    });
	}
	/**
	 * Returns whatever token string BeldelinNoticeUtil.refreshToken yields for mainContext.
	 */
	public String GetGooglePushToken()
	{
		
		return BeldelinNoticeUtil.refreshToken(mainContext);
	}


	/**
	 * Runs the TorlaRia app-login screen, and the result goes through the same onLoginComplete
	 * path as doLogin.
	 */
	public void showLogin() {
		TorlaRia.BeldelinAppLogin(mainActivity, new com.torlaria.platform.android.TorlaRia.LoginListener() {
			
			@Override
			public void onComplete (int retCode, String retMsg, BeldelinEntity entity) {
				onLoginComplete(retCode, retMsg, entity);
			} });
	}
	/**
	 * Behaves the same as reLogin.
	 */
	public void showReLogin()
	{
		BeldelinProxy.getInstance().reLogin(mainActivity, new com.torlaria.platform.android.TorlaRia.LoginListener() {
			
			@Override
			public void onComplete (int retCode, String retMsg, BeldelinEntity entity) {
				onLoginComplete(retCode, retMsg, entity);
			} });
	}
	public interface showBindCallback {
		void OnComplete(int retCode, String retMsg);
	}
	/**
	 * The bound entity is discarded, so a successful bind does not update login_info_entity and
	 * does not notify loginlistener.
	 */
	public void showBind(final showBindCallback listener)
	{
		TorlaRia.BeldelinAppBind(mainActivity, new com.torlaria.platform.android.TorlaRia.LoginListener() {
			@Override
			public void onComplete (int retCode, String retMsg, BeldelinEntity entity) {
				listener.OnComplete(retCode, retMsg);
			} });
	}

	public int getIndulgeTime()
	{
		return TorlaRia.getIndulgeTime();
	}
	/**
	 * These lifecycle methods must be called from the host activity's matching callbacks. Each one
	 * only forwards to BeldelinProxy.
	 */
	public void onNewIntent(final Activity activity, final Intent intent) {
		BeldelinProxy.getInstance().onNewIntent(activity, intent);
	}
	public void onStart(final Activity activity) {
		BeldelinProxy.getInstance().onStart(activity);
		
	}
	public void onStop(final Activity activity) {
		BeldelinProxy.getInstance().onStop(activity);
		
	}
	public void onResume(final Activity activity) {
		BeldelinProxy.getInstance().onResume(activity);
	}
	public void onPause(final Activity activity) {
		BeldelinProxy.getInstance().onPause(activity);
		
	}
	public void onRestart(final Activity activity) {
		BeldelinProxy.getInstance().onRestart(activity);
		
	}
	public void onDestroy(final Activity activity) {
		BeldelinProxy.getInstance().onDestroy(activity);
	}
	public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		BeldelinProxy.getInstance().onActivityResult(activity, requestCode, resultCode, data);
		
	}

	public interface GetProductInfoCallback{
		void onComplete(int retCode, String retMsg);
	}
	/**
	 * Queries Google Play for one-time ("inapp") products and returns a JSON array of currency,
	 * formatted price, price in micros and product id.
	 */
	public void GetProductInfo(ArrayList<String> skulist,final GetProductInfoCallback listener){
		Log.i("zyx","GetProductInfo skulist="+skulist.toString());
		try {
			
			// skulist is logged first with toString, so a null list throws there and is caught by
			// the outer catch before any query is made.
			GooglePlaySdk.getInstance().getSkuDetails(mainActivity, skulist, "inapp", new com.torlaria.platform.android.google.GooglePlaySdk.QuerySkuListener() {
				@Override
				public void onFinished(int retCode, final List<ProductDetails> skuDetailsList) {
					try {
						Log.i("zyx","onSkuDetailsResponse skuDetailsList="+skuDetailsList);
				        // A non-zero retCode, a null list and an empty list all go to the else
				        // branch, which reports the retCode with an empty string.
				        if (retCode == 0 && skuDetailsList != null && skuDetailsList.size() > 0)
				        {
							JSONArray sendarray=new JSONArray();
							
							for (ProductDetails sku:skuDetailsList)
							{
								JSONObject jsonobj=new JSONObject();
								
								// getOneTimePurchaseOfferDetails exists only for one-time
								// products. If it is missing and a call here throws, the inner
								// catch logs the error and the listener gets no callback.
								jsonobj.put("currency_code",sku.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
								jsonobj.put("price",sku.getOneTimePurchaseOfferDetails().getFormattedPrice());
								// Billing reports amounts in micro-units, so 1.99 in the store
								// currency is sent as 1990000.
								jsonobj.put("price_amount",sku.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
								jsonobj.put("sku",sku.getProductId());
								sendarray.put(jsonobj);
							}
							Log.i("zyx","onSkuDetailsResponse ok,sendstr:"+sendarray.toString());

							listener.onComplete(retCode, sendarray.toString());
				        }
				        else
				        {
							Log.i("zyx","get onSkuDetailsResponse  errcode:"+retCode);
							listener.onComplete(retCode,"");
				        }
					} catch (Exception e) {
						Log.i("zyx",e.toString());
					}
					
				}

			});
		} catch (Exception e) {
			Log.i("zyx","GetGoogleProductInfo:"+e);
		}
	}	
	/**
	 * Maps eventType onto an EventData type, fills in the user and server details from TorlaRia,
	 * overlays fields from the JSON datastring, then reports the event on the UI thread.
	 */
	public void BIEventData(String eventType,String datastring)
	{
		EventData.DataType type = null;
        try {
        	// Only LOGIN, CREATE_ROLE, ENTER_GAME, LEVEL_UP and PURCHASE are matched. Any other
        	// string leaves type null, and null is then passed to the EventData constructor.
        	if (eventType.equals("LOGIN")) {
				type = EventData.DataType.LOGIN;
			} else if (eventType.equals("CREATE_ROLE")) {
				type = EventData.DataType.CREATE_ROLE;
			} else if (eventType.equals("ENTER_GAME")) {
				type = EventData.DataType.ENTERGAME;
			} else if (eventType.equals("LEVEL_UP")) {
				type = EventData.DataType.LEVEL_UP;
			} else if (eventType.equals("PURCHASE")) {
				type = EventData.DataType.PURCHASE;
			}
        	final EventData eventData = new EventData(type);
        	// If TorlaRia.getUserEntity() fails here, the outer catch only logs the error and no
        	// event is reported.
        	eventData.setLoginType(TorlaRia.getUserEntity().getLoginType());//用户登录渠道
        	eventData.setAccount(TorlaRia.getUserEntity().getUname());//用户账号
        	eventData.setUserId(TorlaRia.getUserEntity().getUserId());//用户账号ID
        	eventData.setServerId(TorlaRia.getServerId());//用户选择的区服id
        	if (type == EventData.DataType.LOGIN) {
            	eventData.setRegisterSuccess(true);//注册成功
			} else if (type == EventData.DataType.PURCHASE) {
				// The default payment channel is set before the JSON is read, so a paymentChannel
				// key in datastring replaces it.
				eventData.setPaymentChannel(beldelin_channel);//支付渠道
				eventData.setPurchaseState(EventData.PurchaseState.PAY_SUCCESS);//支付状态
			}
            
    		// A null or empty datastring skips the overlay, and the event is sent with only the
    		// base fields.
    		if(datastring!=null && !datastring.isEmpty())
    		{
    	    	JSONObject jsonObj = new JSONObject(new JSONTokener(datastring));
    	        Iterator<String> it = jsonObj.keys();
    			while(it.hasNext())
    			{
    				String bieventkey = it.next();
    				// getString stores each value as a string, so a numeric JSON value such as 12
    				// becomes "12" before the integer fields are parsed.
    				String bieventvalue = jsonObj.getString(bieventkey);
    		        if (bieventkey.equals("roleId")) {
    					eventData.setRoleId(bieventvalue);//游戏角色id roleId
    	        	}
    		        else if (bieventkey.equals("roleName")) {
    					eventData.setRoleName(bieventvalue);//游戏角色名字 roleName
    	        	}
    		        else if (bieventkey.equals("level")) {
    					// level, goodsNum and price are parsed as int. A non-integer such as "1.5"
    					// throws, the outer catch logs it and the event is not reported.
    					eventData.setLevel(Integer.parseInt(bieventvalue));//玩家当前级别 level
    	        	}
    	  	        else if (bieventkey.equals("rolePower")) {
    	  				eventData.setRolePower(bieventvalue);//玩家当前战斗力rolePower
    	  	    	}
    		        else if (bieventkey.equals("vipLevel")) {
    					eventData.setVipLevel(bieventvalue);//玩家当前VIP级别vipLevel
    	        	}
    		        else if (bieventkey.equals("orderId")) {
    					eventData.setOrderId(bieventvalue);//订单号orderId
    	        	}
    	  	        else if (bieventkey.equals("goodsType")) {
    	  				eventData.setGoodsType(bieventvalue);//商品类型goodsType
    	  	    	}
    	  	        else if (bieventkey.equals("goodsName")) {
    	  				eventData.setGoodsName(bieventvalue);//商品名goodsName
    	  	    	}
    	  	        else if (bieventkey.equals("goodsId")) {
    	  				eventData.setGoodsId(bieventvalue);//商品id goodsId
    	  	    	}
    	  	        else if (bieventkey.equals("goodsNum")) {
    	  	        	eventData.setGoodsNum(Integer.parseInt(bieventvalue));//玩家当前商品数量goodsNum
    	  	    	}
    	  	        else if (bieventkey.equals("paymentChannel")) {
    	  				eventData.setPaymentChannel(bieventvalue);//支付渠道paymentChannel
    	  	    	}
    	  	        else if (bieventkey.equals("currency")) {
    	  				eventData.setCurrency(bieventvalue);//货币名称currency
    	  	    	}
    	  	        else if (bieventkey.equals("price")) {
    	  				// Keys not listed above are ignored without any error.
    	  				eventData.setPrice(Integer.parseInt(bieventvalue));//商品价格price
    	  	    	}
    			}
            }
			Log.i("zyx","BIEventData:"+datastring);
        	// Only reportEvent runs on the UI thread, and its failures are logged by the inner
        	// catch. Parsing failures were already caught by the outer catch before this point.
        	mainActivity.runOnUiThread(new Runnable() {
				public void run() {
		            try {
			            CommonSdkApi.reportEvent(mainActivity, eventData);
					}catch (Exception e){
						Log.i("zyx","BIEventData fail:"+e);
					}
				}
			});
        	
		} catch (Exception e) {
			Log.i("zyx","runOnUiThread fail:"+e);
		}
	
	}
	/**
	 * Parses a flat JSON object into a role Bundle, with every value stored as a string except
	 * roleCTime, adds appname as gameName, stores the Bundle in roleinfo_data and submits it on
	 * the UI thread.
	 */
	public void SubmitData(String datastring,String appname)
	{
		try {
			Bundle gameRoleInfo=new Bundle();
    		
	    	// Invalid JSON throws here, and the outer catch logs it, so nothing is submitted and
	    	// roleinfo_data keeps its old value.
	    	JSONObject jsonObj = new JSONObject(new JSONTokener(datastring));
	        Iterator<String> it = jsonObj.keys();

			while(it.hasNext())
			{
				String datakey = it.next();
				String datavalue = jsonObj.getString(datakey);
				if (datakey.equals("roleCTime"))
				{
					// roleCTime is parsed as an int and then widened to long. "1700000000" fits
					// within int's maximum of 2147483647, but a millisecond timestamp does not,
					// and it would throw and stop the whole submission.
					gameRoleInfo.putLong("roleCTime", Integer.parseInt(datavalue));
				} else
				{
					gameRoleInfo.putString(datakey, datavalue);
				}
            }
			
			// roleinfo_data points to the same Bundle that is submitted, so adding gameName here
			// also puts it into the submitted data.
			roleinfo_data=gameRoleInfo;
			roleinfo_data.putString("gameName",appname);
			Log.i("zyx","main gameRoleInfo:"+gameRoleInfo);
        	// The runnable sends this call's bundle, so a second SubmitData call made before it runs
        	// doesn't replace the first role.
        	mainActivity.runOnUiThread(new Runnable() {
				public void run() {
		            try {
		            	BeldelinProxy.getInstance().submitRoleInfo(mainActivity, gameRoleInfo);
					}catch (Exception e){
						Log.i("zyx","submitRoleInfo fail:"+e);
					}
				}
			});
        	
		} catch (Exception e) {
			Log.i("zyx","runOnUiThread fail:"+e);
		}
	}
	public void SetProductArea(String areaname)
	{
		TorlaRia.setProductArea(areaname);
	}
	public String GetProductArea()
	{
		return TorlaRia.getProductArea();
	}
	public interface ShowEuPrivacyback {
		void onComplete(int result);
	}
	/**
	 * Shows a consent dialog that cannot be cancelled by touch. Accept reports 0 and Back reports
	 * 1. The detail button opens url and reports nothing.
	 */
	public void ShowEuPrivacy(final String title,final String content,final String btnaccept,final String btndetail,final String url,final ShowEuPrivacyback listener)
	{
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				BeldelinDialog dialog = new BeldelinDialog(mainActivity,true);
            	// Because the dialog cannot be cancelled, Back does not close it by default. The
            	// key listener below handles Back.
            	dialog.setCancelable(false);
            	dialog.setTitle(title);
            	dialog.setMessage(content);
            	dialog.setPositiveButton(btnaccept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	Log.i("zyx", "ShowEuPrivacy accept");
        				
        				listener.onComplete(0);
                    }
                });
            	// The false argument is passed to BeldelinDialog.setNegativeButton. The detail
            	// button shows the web page and does not send a result to listener.
            	dialog.setNegativeButton(btndetail, false,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	new BeldeLinLoginDialog(mainActivity, url).showWeb(new com.torlaria.platform.android.TorlaRia.DialogListener() {
							
							@Override
							public void onComplete(int retCode, String retMsg) {
								
							}
						});
						
                	}
              	});
            	//如果点击的事back，则也认为是拒绝
            	dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
				    @Override  
				    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {   
				        // Returning true consumes Back. Other keys return false, so the dialog's
				        // default handling still applies to them.
				        if(keyCode == KeyEvent.KEYCODE_BACK){   
				        	dialog.dismiss();
						    listener.onComplete(1);
						    Log.i("zyx", "back");
				            return true;
	
				        }else {
				            return false;
				        }
				    }   
				});
            	dialog.show();
				
			} 
		});
	}
	/**
	 * Callback that receives each push message as a JSON string.
	 */
	public interface pushMsg_addlistenerCallback {
		void OnMsg(String message);
	}
	/**
	 * This registers through the same BeldelinNoticeUtil setter as setOnMessageRecived. Here the
	 * three fields are packed into one JSON string with the keys batchid, ext and appEvent.
	 */
	public void pushMsg_addlistener(final pushMsg_addlistenerCallback listener)
	{
		try {
			BeldelinNoticeUtil.setOnMessageRecived(new BeldelinNoticeUtil.PushCallback() {
				@Override
				public void onMessageRecived(String batchId, String ext, String appEvent) {
					JSONObject object = new JSONObject();
					try
					{
						object.put("batchid",batchId);
						object.put("ext",ext);
						object.put("appEvent",appEvent);
					}catch (JSONException e) {
						Log.i("zyx json error",e.toString());
					}
					listener.OnMsg(object.toString());
					
				}
			});
		} catch (Exception e) {
			Log.i("zyx",e.toString());
		}	
	}
	
	public String GetProductAreaInfo()
	{
		
		return TorlaRia.getProductAreaInfo();
	}
	/**
	 * Returns the result of TorlaRia.checkUid for the given uid.
	 */
	public boolean CheckUid(String uid)
	{
		
		return TorlaRia.checkUid(uid);
	}
	/**
	 * A failure from the SDK logout is logged and not passed to the caller.
	 */
	public void facebookLogout()
	{
		try {
			TorlaRia.facebookLogout(mainActivity);
		} catch (Exception e) {
			Log.i("zyx","facebookLogout:"+e);
		}
		
	}
	//获取facebook 姓名
    public String getFbUserName(){
    	try {
    		return TorlaRia.getUserEntity().getFbUserName();
    	} catch (Exception e) {
			Log.i("zyx",e.toString());
    	}
		return "";
    }
    /**
     * Returns an empty string if the lookup throws, like getFbUserName.
     */
    public String getOfficialName(){
    	try {
    		return TorlaRia.getUserEntity().getOfficialName();
    	} catch (Exception e) {
			Log.i("zyx",e.toString());
    	}
		return "";
    }
    //获取google 姓名
    public String getGgUserName(){
    	try {
    		return TorlaRia.getUserEntity().getGgUserName();
    	} catch (Exception e) {
			Log.i("zyx",e.toString());
    	}
		return "";
    }
	/**
	 * Reports to the push service that the message batch was opened. Any failure is only logged.
	 */
	public void pushMsg_open(String batchid)
	{
		try {
			BeldelinNoticeUtil.reportMsgOpened(mainActivity, batchid);
			
		} catch (Exception e) {
			Log.i("zyx",e.toString());	
		}
	}
	/**
	 * Reports to the push service that the message batch was closed. Any failure is only logged.
	 */
	public void pushMsg_close(String batchid)
	{
		try {
			BeldelinNoticeUtil.reportMsgClosed(mainActivity, batchid);
			
		} catch (Exception e) {
			Log.i("zyx",e.toString());	
		}
	}
	public String GetDnsip(String Dns)
	{
		return TorlaRia.getHttpDnsIp(Dns);
	}

	//是否绑定账号
	public boolean isBindAccount(){
	    String fbName=TorlaRia.getUserEntity().getFbUserName();
	    String ggUsername=TorlaRia.getUserEntity().getGgUserName();
	    String officialName=TorlaRia.getUserEntity().getOfficialName();
	    String email=TorlaRia.getUserEntity().getEmail();
	    String mobile=TorlaRia.getUserEntity().getMobile();
	    Log.i("zyx","isBindAccount fb:"+fbName+" gg:"+ggUsername+" off:"+officialName+" email:"+email+" phone:"+mobile);
	    return !TextUtils.isEmpty(fbName) || !TextUtils.isEmpty(ggUsername) || !TextUtils.isEmpty(officialName) || !TextUtils.isEmpty(email) || !TextUtils.isEmpty(mobile);

    }
    public String GetOpenUDID(){
		return TorlaRia.getOpenUDID(mainContext);

    }

    public interface bindEmailCodeback {
	    void onComplete(int retCode, String retMsg);
    }

    public boolean isBindEmailForGame(){
	    return false;
    }

    public void bindEmailCode(String email, String email_code, final bindEmailCodeback listener){
    }

	public interface getBindMobileCodeback {
    	void onComplete(int retCode,String retMsg);
	}
	public boolean isBindingPhoneForGame(){
	    return false;
    }
	public void getBindMobileCode(String phoneCode, final getBindMobileCodeback listener){
    }

	public interface bindMobilephoneBack {
    	void onComplete(int retCode,String retMsg);
	}
	public void bindMobilephone(String phoneNum, String phoneCode, final bindMobilephoneBack listener){
    }

	/**
	 * 删除玩家帐号结果回调接口。
	 */
	public interface DelAccountListener {
		public void onComplete(int retCode, String retMsg);
	}

	public void autologin(String channelid){
	}

	public void getEmailCode(String email_name,final getEmailCodeBack listener){
	}

    public interface getEmailCodeBack {
		void onComplete(int retCode,String retMsg);
	}

    public void setInheritByPwd(String userCode,String inheritpwd){
    }

    public void getInheritPwd(String userCode,final getInheritPwdCallback listener){}


    public interface getInheritPwdCallback {
		void onComplete(String inheritpwd);
	}

    public interface getUserCodeCallback {
		void onComplete(Bitmap bitmap);
	}

    /**
     * The SDK's delete-account dialog is started on the UI thread, and its code and message are
     * forwarded to listener.
     */
    public void showDestroyDialog(final DelAccountListener listener){
	    mainActivity.runOnUiThread(new Runnable() {
			public void run() {
	            try {
	            	
	            	TorlaRia.showDestroyDialog(mainActivity, new com.torlaria.platform.android.TorlaRia.DialogListener() {
						
						@Override
						public void onComplete(int retCode, String retMsg) {
							listener.onComplete(retCode, retMsg);
						}
					});
				} catch (Exception e) {
		            // If the dialog call throws, listener is not called.
		            Log.i("zyx", e.toString());
				}
	            
				
			}
		});
    }

    public void getUserCode(final getUserCodeCallback listener){
    }

	// 网络监控事件上报
	public void reportMonitorNet(String regionId, long roleId, int serverId, String pingNetList, String pingPknetList){
		
		Map<String,String> extraData = new HashMap<>();
		extraData.put("event_name","monitor_net");
		extraData.put("region_id",regionId);
		extraData.put("role_id",String.valueOf(roleId));
		extraData.put("server_id",String.valueOf(serverId));
		extraData.put("ping_net_list",pingNetList);
		extraData.put("ping_pknet_list",pingPknetList);
		reportMonitorEvent(extraData);
		
	}

	// 离开场景时的帧率、内存、网络延迟监控上报
	public void reportMonitorLeaveScene(long roleId,int serverId,String initQuality,String sceneId,String sceneName,int fpsGear,String toSceneId,String doneMainTaskId,int totalTime,int fpsAvg,
										int fpsLowRate,int memAvg,int memHighRate,int netdelayAvg,int netdelayHighRate,int lastfpsAvg,
										int lastfpsLowRate,int lastmemAvg,int lastmemHighRate,int lastnetdelayAvg,
										int lastnetdelayHighRate){
		
		// String parameters are put into the map unchanged, so a null argument becomes a null
		// value in the map.
		Map<String,String> extraData = new HashMap<>();
		extraData.put("event_name","monitor_leavescene");
		extraData.put("role_id",String.valueOf(roleId));
		extraData.put("server_id",String.valueOf(serverId));
		extraData.put("init_quality",initQuality);
		extraData.put("scene_id",sceneId);
		extraData.put("scene_name",sceneName);
		extraData.put("fps_gear",String.valueOf(fpsGear));
		extraData.put("to_scene_id",toSceneId);
		extraData.put("done_main_task_id",doneMainTaskId);
		extraData.put("total_time",String.valueOf(totalTime));
		extraData.put("fps_avg",String.valueOf(fpsAvg));
		extraData.put("mem_avg",String.valueOf(memAvg));
		extraData.put("fps_low_rate",String.valueOf(fpsLowRate));
		extraData.put("mem_high_rate",String.valueOf(memHighRate));
		extraData.put("netdelay_avg",String.valueOf(netdelayAvg));
		extraData.put("netdelay_high_rate",String.valueOf(netdelayHighRate));
		extraData.put("lastfps_avg",String.valueOf(lastfpsAvg));
		extraData.put("lastfps_low_rate",String.valueOf(lastfpsLowRate));
		extraData.put("lastmem_avg",String.valueOf(lastmemAvg));
		extraData.put("lastmem_high_rate",String.valueOf(lastmemHighRate));
		extraData.put("lastnetdelay_avg",String.valueOf(lastnetdelayAvg));
		extraData.put("lastnetdelay_high_rate",String.valueOf(lastnetdelayHighRate));
		reportMonitorEvent(extraData);
		
	}

	// 资源下载监控上报
	public void reportMonitorDownload(long roleId,int serverId,String sceneId,String sceneName,int sceneNum,long sceneSize,String resourceName,int resourceNum,
										long resourceSize,long useTime,long speed,int status,int resourceType,int errCode,String errExt){
		
		// Numeric sizes, times and codes are sent as their decimal strings, for example a speed of
		// 2048 is sent as "2048".
		Map<String,String> extraData = new HashMap<>();
		extraData.put("event_name","monitor_download");
		extraData.put("role_id",String.valueOf(roleId));
		extraData.put("server_id",String.valueOf(serverId));
		extraData.put("scene_id",sceneId);
		extraData.put("scene_name",sceneName);
		extraData.put("scene_num",String.valueOf(sceneNum));
		extraData.put("scene_size",String.valueOf(sceneSize));
		extraData.put("resource_name",resourceName);
		extraData.put("resource_num",String.valueOf(resourceNum));
		extraData.put("resource_size",String.valueOf(resourceSize));
		extraData.put("use_time",String.valueOf(useTime));
		extraData.put("speed",String.valueOf(speed));
		extraData.put("status",String.valueOf(status));
		extraData.put("resource_type",String.valueOf(resourceType));
		extraData.put("err_code",String.valueOf(errCode));
		extraData.put("err_ext",errExt);
		reportMonitorEvent(extraData);
		
	}

	// 断线重连监控上报
	public void reportMonitorReconnect(long roleId,int serverId,String sceneId,long useTime,String doneMainTaskId,long reconnFocusSec,long rerconnOnlineSec,int rerconnNum,int status){
		// The rerconn_ keys are spelled the same way as the parameter names.
		Map<String,String> extraData = new HashMap<>();
		extraData.put("event_name","monitor_reconnect");
		extraData.put("role_id",String.valueOf(roleId));
		extraData.put("server_id",String.valueOf(serverId));
		extraData.put("scene_id",sceneId);
		extraData.put("use_time",String.valueOf(useTime));
		extraData.put("done_main_task_id",doneMainTaskId);
		extraData.put("reconn_focus_sec",String.valueOf(reconnFocusSec));
		extraData.put("rerconn_online_sec",String.valueOf(rerconnOnlineSec));
		extraData.put("rerconn_num",String.valueOf(rerconnNum));
		extraData.put("status",String.valueOf(status));
		reportMonitorEvent(extraData);
	}

	/**
	 * Common exit point for all monitor events, which calls CommonSdkApi with mainActivity.
	 */
	public void reportMonitorEvent(Map<String,String> extraData){
		CommonSdkApi.reportMonitorEvent(mainActivity, extraData);
	}

	/**
	 * Receives init's retCode, where 0 means success, together with the SDK's data object.
	 */
	public interface initCallback {
		void onComplete(int retCode, Object data);
	}
}
