/*
 * Connects the game-facing proxy interface to TorlaRia's login, purchase and Google Play calls,
 * and adds work tied to the Activity lifecycle. After a successful login, a Timer polls a
 * configured endpoint every five minutes and stores the returned minutes value as indulgeTime.
 * onStop cancels this polling and onRestart starts it again. Purchases need a logged-in user.
 * Pending Google Play purchases are queried once a server id has been set, both then and on later
 * resumes. When the pay channel from the manifest metadata is "onestore", destroy and
 * activity-result events are forwarded by reflection to that store's class.
 */
package com.torlaria.platform.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class BeldelinProxyStubImpl implements BeldelinProxyStub {

    private static final String TAG = "BeldelinProxyStubImpl";
    private Timer timer;
    protected BeldelinProxy beldelinProxy;
    private String payChannel; //渠道商
    /**
     * 游戏serverid
     */
    private String serverId;
    private Activity activity;

    @Override
    public void init(final Activity activity, String productId, TorlaRia.initCallback initCallback) {
        this.activity = activity;
        BeldelinUtil.logd(TAG, "init");

        beldelinProxy = BeldelinProxy.getInstance();
        // payChannel is read once here. The onestore forwarding in onDestroy and onActivityResult
        // depends on this value, so init must run first.
        payChannel = beldelinProxy.getMetaData().getString("Beldelin.payChannel");

        TorlaRia.getProductInfo(activity, productId, initCallback);
        TorlaRia.googlePlayInit(activity);
    }

    @Override
    public void doLogin(final Activity context, final TorlaRia.LoginListener loginListener) {
        BeldelinUtil.logd(TAG, "login");
        // Wraps the caller's listener so indulge-time polling is set up before the game sees the
        // login result.
        TorlaRia.login(context, new TorlaRia.LoginListener(){

            @Override
            public void onComplete(int errorCode, String errorMsg, BeldelinEntity userEntity) {
                setIndulgeTime(userEntity);
                loginListener.onComplete(errorCode, errorMsg, userEntity);
            }});
    }

    /**
     * Polling starts only for a successful login that has a configured URL and a non-empty id
     * card, and whose indulge value is not "3". Any of these failing leaves an existing timer
     * running.
     */
    private void setIndulgeTime(final BeldelinEntity beldelinEntity){
        if(beldelinEntity==null){
            return;
        }
        // 验证失败
        if(beldelinEntity.getRetCode() !=0){
            return;
        }
        // 未设置验证地址
        if(BeldelinConf.getConf().getIndulgeTimeUrl().s().equals("")){
            return;
        }
        // 玩家没有输入身份证
        if("".equals(beldelinEntity.getIdcard())){
            return;
        }
        // 不获取3  直接登录后获取
        if("3".equals(beldelinEntity.getIndulge())){
            return;
        }
        // Any earlier timer is cancelled first, so at most one poll runs per instance.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            BeldelinUtil.logd(TAG, "timer setIndulgeTime cancel");
        }
        timer = new Timer();

        // The first request goes out after one second, then every five minutes. Only an all-digit,
        // non-empty response is stored; anything else, or an exception, leaves indulgeTime
        // unchanged.
        timer.schedule(new TimerTask() {
            public void run() {
                BeldelinUtil.logd(TAG, "setIndulgeTime TimerTask run");
                String url = BeldelinConf.getConf().getIndulgeTimeUrl().s("&d=1&i=", beldelinEntity.getIdcard(), "&s=", beldelinEntity.getS(), "&p=", TorlaRia.getProductId());
                String response = "";
                try {
                    response = BeldelinUtil.openUrl(url, "GET", null, "");
                    if (!TextUtils.isEmpty(response) && TextUtils.isDigitsOnly(response)) {
                        BeldelinConf.setParam("indulgeTime", Integer.valueOf(response));
                    }
                } catch (Exception e) {
                    BeldelinUtil.logd(TAG,":onException:"+e.getMessage());
                }
            }
        }, 1000, 5 * 60 * 1000);
    }

    @Override
    public void reLogin(Activity context, TorlaRia.LoginListener loginListener) {
        BeldelinUtil.logd(TAG, "relogin");
        // A limit of exactly 10000 stops the relogin with -1009, before any logout happens.
        if (Integer.parseInt(BeldelinConf.getParam("auto_conversion_time_limit")) == 10000) {
            loginListener.onComplete(-1009, "auto_conversion_time_limit is 10000,login page doesnt work.", null);
            return;
        }
        // The session is logged out and the game's logout listener is told before the relogin flow
        // opens.
        TorlaRia.logout(context);
        if(beldelinProxy.logoutListener!=null){
            beldelinProxy.logoutListener.onLogout("success");
        }
        TorlaRia.BeldelinAppReLogin(context, loginListener);
    }

    @Override
    public void purchase(Activity activity1, String arg1, String argv, String arg2, final int cur_buy_count, int arg3, String arg4, TorlaRia.PurchaseDialogListener purchasedialoglistener, final TorlaRia.OrderTrack orderTrack ) {
        BeldelinUtil.logd(TAG, "activity:" + activity1.toString() + "purchase:" + arg1 + "," + cur_buy_count + "," + arg3 + "," + arg4);
        // arg3 is only logged; the other values are passed on with argv as the product name and
        // arg2 as the description.
        beldelinPurchase(activity1,arg1,argv,arg2,cur_buy_count,arg4,purchasedialoglistener,orderTrack);
    }

    /**
     * 昆仑sdk自有渠道支付流程
     * @param activity
     * @param productId
     * @param productName
     * @param productDesc
     * @param cur_buy_count
     * @param cp_order
     * @param purchasedialoglistener
     * @param orderTrack
     */
    private void beldelinPurchase(Activity activity, String productId, String productName, String productDesc, int cur_buy_count, String cp_order, TorlaRia.PurchaseDialogListener purchasedialoglistener, TorlaRia.OrderTrack orderTrack) {
        // Without a login, the caller gets -1004 and a toast, and no purchase is prepared.
        if (TorlaRia.IS_LOGIN) {
            TorlaRia.prepareSingleChannelPurchase(activity, cp_order, purchasedialoglistener, orderTrack);
            TorlaRia.googlePlayPurchase(activity,productName,productDesc);
        } else {
            String msg = "please use TorlaRia.checkUid() before purchase.";
            BeldelinToastUtil.showMessage(activity, msg);
            purchasedialoglistener.onComplete(-1004, msg);
        }
    }
    @Override
    public void exit(final Activity context, final TorlaRia.ExitCallback beldelinExitCallback) {
        BeldelinUtil.logd(TAG, "exit");
        // The exit flow runs on the UI thread, whatever thread called exit.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BeldelinUser.getInstance().exit(context, beldelinExitCallback);
            }
        });
    }

    @Override
    public void onCreate(Application application) {
        BeldelinUtil.logd(TAG, "onCreate");
    }

    @Override
    public void onStop(Activity activity) {
        BeldelinUtil.logd(TAG, "onStop");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            BeldelinUtil.logd(TAG, "timer onStop cancel");
        }
    }

    @Override
    public void onResume(Activity activity) {
        BeldelinUtil.logd(TAG, "onResume");
        // serverId is set only by setBeldelinServerId, so no delayed purchase query runs before that
        // call.
        if (!TextUtils.isEmpty(serverId) && TorlaRia.IS_LOGIN){
            // The query is delayed by five seconds on the toast utility's handler and uses the
            // Activity passed to onResume.
            BeldelinToastUtil.handler.postDelayed(() -> TorlaRia.googleQueryPurchasesAsync(activity),5000);
        }else {
            BeldelinUtil.logd(TAG, "onResume serverId is empty");
        }

    }

    @Override
    public void onPause(Activity activity) {
        BeldelinUtil.logd(TAG, "onPause");
    }

    @Override
    public void onRestart(Activity activity) {
        BeldelinUtil.logd(TAG, "onRestart");
        setIndulgeTime(TorlaRia.getUserEntity());
    }

    @Override
    public void onDestroy(Activity activity) {
        BeldelinUtil.logd(TAG, "onDestroy");
        if("onestore".equals(payChannel)){
            try {
                // The getInstance lookup is static, so the class object passed as receiver is
                // ignored. Any reflection failure is logged and not rethrown.
                Class cls = Class.forName("com.beldelin.platform.android.onestore.OnestoreIAP");
                Method method = cls.getMethod("getInstance", Activity.class);
                Object object = method.invoke(cls, activity);
                method = cls.getDeclaredMethod("onDestroy");
                method.invoke(object);
            } catch (Exception e) {
                Log.e(TAG,"onestore onDestroy:" + e.getMessage()+":", e);
            }
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        BeldelinUtil.logd(TAG, "onActivityResult: requestCode="+requestCode+",resultCode="+resultCode+",data="+data);
        if("onestore".equals(payChannel)){
            try {
                Class cls = Class.forName("com.beldelin.platform.android.onestore.OnestoreIAP");
                Method method = cls.getMethod("getInstance", Activity.class);
                Object object = method.invoke(cls, activity);
                // The method is looked up with boxed Integer parameters, and the int arguments are
                // autoboxed to match.
                method = cls.getDeclaredMethod("onActivityResult", Integer.class, Integer.class, Intent.class);
                method.invoke(object, requestCode, resultCode, data);
            } catch (Exception e) {
                Log.e(TAG,"onestore onActivityResult:" + e.getMessage()+":", e);
            }
        }
    }

    /**
     * Setting the id only triggers a purchase query when already logged in, using the Activity
     * stored by init.
     */
    public void setBeldelinServerId(String s) {
        serverId = s;
        BeldelinUtil.logd(TAG, "setBeldelinServerId:" + serverId);
        if (TorlaRia.IS_LOGIN){
            TorlaRia.googleQueryPurchasesAsync(activity);
        }
    }
}
