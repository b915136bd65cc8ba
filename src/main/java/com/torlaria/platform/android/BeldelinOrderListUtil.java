/*
 * Keeps a disk-backed queue of pending payment orders and reports each to a payment server,
 * retrying on a timed schedule until the server settles it. An order is written as a file before
 * its request is sent, and the file is deleted on a settling reply code or when it gets too old. A
 * looper thread started by doUnFinishedPurchase walks the nums delay table and re-submits every
 * saved file on each step through the same platFormPurchase path used for new orders. The
 * singleton's orderList directory must be set by getInstance with a non-null Context before
 * anything touches the queue.
 */
package com.torlaria.platform.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class BeldelinOrderListUtil {
	private static BeldelinOrderListUtil instance = null;
	private final static String		TAG = "BeldelinOrderListUtil";
	/** 
	 * 获取KunlunOrderListUtil实例
	 * @param context
	 * @return instance of BeldelinOrderListUtil
	 */
	public synchronized static BeldelinOrderListUtil getInstance(Context context){
		// The directory is only set once, and only when a Context with a files directory is given;
		// with a null Context, orderList stays null until a later call supplies one.
		if(instance == null) instance = new BeldelinOrderListUtil();
		if(instance.orderList == null&&context!=null) {
			if(context.getFilesDir() != null){
				instance.orderList = new File(context.getFilesDir().toString()+"/"+"beldelin_order_list"+"/");
				instance.orderList.mkdirs();
			}
		}
		return instance;
	}
	
	
	//存订单的文件夹
	private File 			orderList;
	
	private void handleList(){
		int length = 0;
		File[] files = orderList.listFiles();
		if(files!=null){
			for(File file : files){
				// Each saved file holds the URL-encoded order; filePath tells saveOrderDate this
				// is a replay of an existing file rather than a new order.
				Bundle params = BeldelinUtil.decodeUrl(BeldelinUtil.readFile(file));
				params.putString("filePath", file.getPath());
				platFormPurchase(params);

			}
			length = files.length;
		}
		BeldelinUtil.logd(TAG, "handleList:"+length);
	}
	
	/**
	 * Delays in milliseconds between steps: entry k is the wait after handling message k, so the
	 * first pass comes 15000 ms after the reset and the 14 later gaps add up to about 70 minutes.
	 */
	private static final int[] nums = new int[]{
		15000,
		30000,30000,30000,30000,30000,30000,30000,
		40000,60000,
		120000,300000,600000,1200000,1800000,
	};
	private Handler mHandler;
		
	/**
	 * Runs on the looper thread and steps through the table: message 0 clears anything queued and
	 * starts the sequence, and messages 1 to 15 each re-submit the whole queue. Message 15
	 * schedules nothing more, because 15 is not below nums.length.
	 */
	private Handler.Callback callback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(mHandler == null || orderList == null)return false;
			BeldelinUtil.logd(TAG, "callback:"+msg.what);
			if(msg.what == 0){//删除多余的信息
				mHandler.removeCallbacksAndMessages(null);
			}else{
				handleList();
			}
			if(msg.what<nums.length){
				mHandler.sendEmptyMessageDelayed(msg.what + 1, nums[msg.what]);
			}
			return true;
		}
	};

	private BeldelinOrderListUtil(){
	}
	
	/**
	 * The first call starts a dedicated looper thread that owns mHandler. Later calls send message
	 * 0 again, which cancels any pending step and restarts the schedule from the start.
	 */
	public synchronized void doUnFinishedPurchase() {		
		if(mHandler==null){
			new Thread(){
				public void run() {
					Looper.prepare();
					mHandler = new Handler(Looper.myLooper(),callback);
					mHandler.sendEmptyMessage(0);
					Looper.loop();
				};
			}.start();
		}else{
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Returns the order_id of each saved order that matches the filters, joined by commas; an
	 * empty user_id or roleId matches any value. For example, two matching files with order ids A
	 * and B give "A,B", and no match gives "".
	 */
	String getOrderListId(String user_id,String roleId) {
		StringBuilder ids = new StringBuilder();
		File[] files = orderList.listFiles();
		if(files!=null){
			for(File file : files){
				Bundle params = BeldelinUtil.decodeUrl(BeldelinUtil.readFile(file));
				if((TextUtils.isEmpty(user_id) || user_id.equals(params.get("user_id"))) && (TextUtils.isEmpty(roleId) || roleId.equals(params.get("rid")))){
					ids.append(params.get("order_id"));
					ids.append(",");
				}
			}
		}
		if(ids.length()>0){
			ids.deleteCharAt(ids.length()-1);
		}
		return ids.toString();
	}
	
	/**
	 * Sends the order off the caller's thread, then restarts the retry schedule. It turns the
	 * "code:message" result into listener arguments. isDigitsOnly rejects the minus sign, so a
	 * result such as "-2:Channel is null." reaches the listener as -1 with "Channel is null.".
	 * Only the text up to the next colon is kept as the message.
	 */
	public void platFormPurchase(final Bundle params,final TorlaRia.PurchaseListener listener){
		new Thread(){
			public void run() {
				String data = platFormPurchase(params);
				String[] datas = data.split(":");
				doUnFinishedPurchase();
				if(listener!=null) {
					int retcode = -1;
					String retmsg = "Error data.";
					if(TextUtils.isDigitsOnly(datas[0])){
						retcode = Integer.valueOf(datas[0]);
					}
					if(datas.length>1){
						retmsg = datas[1];
					}
					listener.onComplete(retcode,retmsg);
				};
			};
		}.start();
	}
	
	String url = "";
	private static final String PAY_REGION = "https://pay-region.example/checkorder.php";
	
	/**
	 * 
	 * @param params	如果params中含有times,则支付接口的-sdk-api会被times替换。
	 */
	public String platFormPurchase(Bundle params) {
		
		// Returns "code:message". Negative codes come from this method's own checks and
		// exceptions, and any other code is the server's retcode.
		if(params == null)return "-1:"+"Parameters is null.";
		String channel = params.getString("channel");
		if(TextUtils.isEmpty(channel)) return "-2:"+"Channel is null.";
		url = getPlatFormUrl(channel);
		if(TextUtils.isEmpty(url)) return "-4:"+"Url is empty.";
		// The order is saved to disk before the network call, so a failed or unanswered request
		// still leaves a file for handleList to retry.
		File saveFile = saveOrderDate(params);
		if(url.equals(PAY_REGION)){
			// For the fallback region URL, a saved order older than two hours loses its file, but
			// the request is still sent this once.
			if(saveFile!=null&&saveFile.exists()){

				try {
					long time = Long.parseLong(params.getString("time"));
					if(System.currentTimeMillis() - time > 2*60*60*1000){
						saveFile.delete();
					}
				} catch (Exception e) {
				}
			}
		}
		try {
			
			// A "times" value replaces the "-sdk-api" part of the URL. It is removed afterwards so
			// it is not posted as a parameter.
			if(params.containsKey("times")){
				url = url.replace("-sdk-api", params.getString("times"));
				params.remove("times");
			}
			
			params.putString("server_id", TorlaRia.getServerId());
			//参数中添加游戏角色信息
			String role_id = "";
			String role_name = "";
			String unique_key = "";
			if (BeldelinProxy.getInstance().getGameRoleInfo() != null) {
				if (BeldelinProxy.getInstance().getGameRoleInfo().getString("roleId") != null) {
					role_id = BeldelinProxy.getInstance().getGameRoleInfo().getString("roleId");
				}
				if (BeldelinProxy.getInstance().getGameRoleInfo().getString("roleName") != null) {
					role_name = BeldelinProxy.getInstance().getGameRoleInfo().getString("roleName");
				}
				if (BeldelinProxy.getInstance().getGameRoleInfo().getString("unique_key") != null) {
					unique_key = BeldelinProxy.getInstance().getGameRoleInfo().getString("unique_key");
				}
			}
			params.putString("role_id",role_id);
			params.putString("role_name",role_name);
			params.putString("unique_key",unique_key);
			Log.d("==============","role_id:"+role_id+"role_name"+role_name+"unique_key:"+unique_key);
			String response = BeldelinUtil.openUrl(url, "POST", params,"");
			JSONObject json = BeldelinUtil.parseJson(response);
			int retcode = json.getInt("retcode");
			String retmsg = json.getString("retmsg");
			JSONObject data = json.optJSONObject("data");
			// These four codes end retrying by deleting the saved file; any other code keeps the
			// file queued.
			if((retcode==0||retcode==205||retcode==400||retcode==603) &&saveFile!=null&&saveFile.exists()){
				saveFile.delete();
				BeldelinUtil.logd(TAG, ":delete file:"+saveFile);
			}
			if(retcode == 0&&data!=null) {						
				if(TorlaRia.BELDELIN_PURCHASE_SUCCESS_LISTENER != null){
					TorlaRia.BELDELIN_PURCHASE_SUCCESS_LISTENER.onComplete(0, response);
				}
				
				BeldelinSdkTracker.paySucc(data.optString("pay_coins"), data.optString("history_id"), channel);
			}
			return retcode+":"+retmsg;
		} catch (IOException e) {
			return "-1001:Error:" + e.getClass().getSimpleName();
		} catch (Exception e) {
			BeldelinUtil.logd(TAG, ":platFormPurchase error:"+e.getMessage());
			return "-5:"+"Error:" + e.getClass().getSimpleName() + ".Please wait.";
		}
	}

	/**
	 * A configured location URL overrides every channel and gets the channel appended as a query
	 * parameter. Google Play uses its configured interface name with the v6 script, the other
	 * listed stores use their own name, and any unknown channel falls back to PAY_REGION.
	 */
	private String getPlatFormUrl(String channel) {
		String url = BeldelinConf.getConf().sdkPayInterfaceUrl().s("location");
		if(!"".equals(url)){
			return url + "&channel=" + channel;
		}
		if("googleplay".equals(channel)){
			return TorlaRia.getPayInterfaceUrl(BeldelinConf.getConf().googleplayInterfaceName(), "/payinterfacev6.php");
		} 
		if("onestore".equals(channel)){
			return TorlaRia.getPayInterfaceUrl(channel, "/payinterface.php");
		} 
		if("samsung".equals(channel)){
			return TorlaRia.getPayInterfaceUrl(channel, "/payinterface.php");
		} 
		if("xiaomi".equals(channel)){
			return TorlaRia.getPayInterfaceUrl(channel, "/payinterface.php");
		} 
		if("amazon".equals(channel)){
			return TorlaRia.getPayInterfaceUrl(channel, "/payinterface.php");
		}
		if("aptoide".equals(channel)){
			return TorlaRia.getPayInterfaceUrl(channel, "/payinterface.php");
		}

		return PAY_REGION;
	}

	/**
	 * Fills missing user and role fields, then either stores a new order or checks the age of a
	 * replayed one. It returns the order's file, or null for a new order whose write gives no
	 * file.
	 */
	private synchronized File saveOrderDate(Bundle params){
		if(TextUtils.isEmpty(params.getString("user_id"))){
			params.putString("user_id", TorlaRia.getUserId());
		}
		if(TextUtils.isEmpty(params.getString("user_name"))){
			params.putString("user_name", TorlaRia.getUname());
		}
		if(TextUtils.isEmpty(params.getString("rid"))){
			params.putString("rid", TorlaRia.getServerId());
		}
		File file = null;
		if(params.containsKey("filePath")){
			file = new File(params.getString("filePath"));
		}
		// No "time" means a new order: it gets a timestamp and is written under the MD5 of its
		// encoded form. Orders with identical parameters and timestamp therefore share one file.
		if(!params.containsKey("time")){
			params.putString("time", ""+System.currentTimeMillis());
			String key = BeldelinUtil.encodeUrl(params);
			file = BeldelinUtil.writeFile(orderList+"/"+BeldelinUtil.md5(key), key);
			BeldelinUtil.logd(TAG, ":writeFile:"+file+params);
		}else{
			if(file!=null&&file.exists()){
				// filePath is dropped so it is not posted. A time that fails to parse stays 0, so
				// such a file counts as older than seven days and is deleted.
				params.remove("filePath");
				long time = 0;
				try {
					time = Long.parseLong(params.getString("time"));
				} catch (Exception e) {
				}
				if(System.currentTimeMillis() - time > 7*24*60*60*1000){
					file.delete();
				}
			}
		}
		// These config values are added after the file is written, so they are sent with each
		// request but are never saved in the queued order.
		params.putString("ac_id", BeldelinConf.getParam("acid"));
		params.putString("pid", BeldelinConf.getParam("pid"));
		params.putString("package", BeldelinConf.getParam("package"));
		params.putString("pay_platform", BeldelinConf.getParam("domain"));
		params.putString("uniqueIdentifier", BeldelinConf.getParam("openUDID"));
		return file;
	}
}
