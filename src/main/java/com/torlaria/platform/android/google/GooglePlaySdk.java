package com.torlaria.platform.android.google;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList;
import com.torlaria.platform.android.BeldelinConf;
import com.torlaria.platform.android.BeldelinDataEntity;
import com.torlaria.platform.android.BeldelinLang;
import com.torlaria.platform.android.BeldelinOrderListUtil;
import com.torlaria.platform.android.TorlaRia;
import com.torlaria.platform.android.BeldelinToastUtil;
import com.torlaria.platform.android.BeldelinTrackingUtills;
import com.torlaria.platform.android.BeldelinUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GooglePlaySdk {

    private static final GooglePlaySdk instance = new GooglePlaySdk();
    /**
     * Static and created at most once by getBillingClient. doGooglePurchase, consume, consumeSubs,
     * queryPurchasesAsync and getSkuDetailsConnected use this field directly, so getBillingClient
     * must have run first; in the shown call paths an isReady check through getBillingClient
     * always comes earlier.
     */
    private static volatile com.android.billingclient.api.BillingClient billingClient;
    private static final String TAG = "beldelin.GooglePlaySdk";
    /**
     * Prefix for every tracking action name, e.g. "GoogleVPurchase" or "GoogleVConsumePurchase".
     */
    public static final String payTag = "GoogleV";
    public static GooglePlaySdk getInstance() {
        return instance;
    }
    /**
     * Replaced with a fresh Bundle holding goodsId at each purchase call. Reports from later
     * asynchronous callbacks, including consume, read whichever Bundle is current when they run.
     */
    Bundle extParams = new Bundle();

    // 当前购买的商品类型（inapp / subs），决定消耗时是否按订阅处理
    private String mPurchaseTyep = BillingClient.ProductType.INAPP;

    private Context context;

    /**
     * Registered on the billing client in getBillingClient, so it receives the outcome of every
     * billing flow. Only the first purchase's order id is reported, but the whole list is
     * consumed.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
        String purchaseErr = BeldelinTrackingUtills.getInstance(context).getErrTag(payTag + "Purchase");
        String purchaseTag = BeldelinTrackingUtills.getInstance(context).getSuccessTag(payTag + "Purchase");
        Log.w(TAG,"purchasesUpdatedListener,"+billingResult + " listSize:" + (list != null ? list.size() : 0));
        BeldelinToastUtil.hideProgressDialog();
        // An OK code with a null or empty list does not take this branch. It reaches the final
        // else, so purchaseClose gets code 0 along with the debug message.
        if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && list != null && list.size() > 0) {
            TorlaRia.purchaseClose(0, "success");
            String beldelinOrderId = getBeldelinOrderId(list.get(0));
            BeldelinUtil.logd(TAG, " report success action  beldelinOrderId:"+beldelinOrderId);
            BeldelinTrackingUtills.getInstance(context).reportAction(purchaseTag, beldelinOrderId, "", extParams);
            // There is no listener because nothing waits on this consume.
            consumeAsync(context, list, null);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            TorlaRia.purchaseClose(-1005, "-1005:User cancelled");
            String purchaseCancel = BeldelinTrackingUtills.getInstance(context).getCancelTag(payTag + "Purchase");
            BeldelinTrackingUtills.getInstance(context).reportAction(purchaseCancel, "-1005:User cancelled", "", extParams);
        } else {
            TorlaRia.purchaseClose(billingResult.getResponseCode(), billingResult.getDebugMessage());
            BeldelinTrackingUtills.getInstance(context).reportAction(purchaseErr, billingResult.getResponseCode() + billingResult.getDebugMessage(), "", extParams);
        }
    };

    /**
     * String.split treats this as a regex, but it contains no metacharacters, so it matches
     * literally.
     */
    private static final String REG_SEG = "@kun@lun@";

    /**
     * For profile ids built by doGooglePurchase this is "", since nothing follows the separator.
     */
    private String getPartenersOrderId(com.android.billingclient.api.Purchase purchase) {
        return getObfuscatedProfileId(purchase)[1];
    }

    private String getBeldelinOrderId(com.android.billingclient.api.Purchase purchase) {
        return getObfuscatedProfileId(purchase)[0];
    }

    /**
     * Profile id layout is beldelin order id, REG_SEG, then partner order id. Each case returns two
     * elements, so index 0 and 1 are always safe for the callers. Null purchase, missing
     * identifiers or an empty value all give {"", ""}.
     */
    private String[] getObfuscatedProfileId(com.android.billingclient.api.Purchase purchase) {
        if (purchase == null) {
            return new String[]{"", ""};
        }
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers == null) {
            return new String[]{"", ""};
        }

        String value = accountIdentifiers.getObfuscatedProfileId();
        if (TextUtils.isEmpty(value)) {
            return new String[]{"", ""};
        }
        // split drops trailing empty strings. "123@kun@lun@" gives ["123"], and the next branch
        // pads it to {"123", ""}. A value with more than two segments is returned as is, with all
        // of its parts.
        String[] result = value.split(REG_SEG);
        // The array can be empty. "@kun@lun@", built from an empty order id, splits to length 0,
        // so this falls through to {"", ""}.
        if (result != null && result.length > 0) {
            if (result.length == 1) {
                return new String[]{result[0], ""};
            } else {
                return result;
            }
        }
        return new String[]{"", ""};
    }
    // 初始化，设置回调函数
    public void init(Context context) {
        // The stored context is read by purchasesUpdatedListener and by the reconnect in
        // queryPurchasesAsync. The connection is started here with no callback.
        this.context = context;
        connectBillingClient(context, null);
    }

    /**
     * When the client is already ready, an OK result is delivered at once, so callers follow the
     * same path as after a fresh connection. Otherwise the callbacks are forwarded, and a
     * disconnect also starts retryConnectBillingClient.
     */
    private void connectBillingClient(final Context context, final BillingClientStateListener billingClientStateListener) {
        if(getBillingClient(context).isReady()) {
            Log.d(TAG, "isReady");
            if(billingClientStateListener != null) {
                billingClientStateListener.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
            }
            return;
        }
        getBillingClient(context).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "connectBillingClient onBillingServiceDisconnected");
                if(billingClientStateListener != null) {
                    billingClientStateListener.onBillingServiceDisconnected();
                }
                retryConnectBillingClient(context);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.w(TAG, "connectBillingClient billingResult," + billingResult);
                if(billingClientStateListener != null) {
                    billingClientStateListener.onBillingSetupFinished(billingResult);
                }
            }
        });
    }

    /**
     * Makes at most three startConnection calls and stops early once a callback has stored an OK
     * setup in the flag. retryCount goes 1→2→3→4, so the loop ends after the third attempt.
     * Exceptions thrown by startConnection are printed and do not stop the loop.
     */
    private void retryConnectBillingClient(final Context context) {
        final AtomicBoolean isConnectionEstablished = new AtomicBoolean(false);

        int retryCount = 1;
        do {
            try {
                getBillingClient(context).startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "retryConnectBillingClient onBillingServiceDisconnected");
                        isConnectionEstablished.set(false);
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        Log.d(TAG, "retryConnectBillingClient onBillingSetupFinished billingResult," + billingResult);
                        isConnectionEstablished.set(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
                    }
                });
            } catch(Exception e) {
                e.printStackTrace();
            }
        } while(++retryCount <= 3 && !isConnectionEstablished.get());
    }


    /**
     * Synchronized so concurrent first calls build only one client. The first caller's context is
     * the one used, and the listener attached here receives all purchase updates.
     */
    private synchronized BillingClient getBillingClient(final Context context) {
        if(billingClient == null) {
            billingClient = com.android.billingclient.api.BillingClient.newBuilder(context)
                            .setListener(purchasesUpdatedListener)
                            .enablePendingPurchases()
                            .build();
        }
        return billingClient;
    }


    /**
     * puschaseType is the product type used for the detail query and later stored in
     * mPurchaseTyep. goodsType and age go only into the order request. The progress dialog shown
     * here is hidden by preparePurchase, by the purchase callback or on connection failure.
     */
    public void purchase ( final Activity activity, final String goodsId, final int age, final String puschaseType, final String goodsType){

        BeldelinToastUtil.showProgressDialog(activity, "", BeldelinLang.getInstance().loading());
        extParams = new Bundle();

        extParams.putString("goodsId", goodsId);
        BeldelinTrackingUtills.getInstance(activity).reportAction(payTag + "Payment", goodsId, "", extParams);

        if (!getBillingClient(activity).isReady()){
            Log.w(TAG, "billingClient is not ready");
            connectBillingClient(activity, new BillingClientStateListener(){
                @Override
                public void onBillingServiceDisconnected() {
                    Log.e(TAG, "purchase onBillingServiceDisconnected");
                    BeldelinToastUtil.hideProgressDialog();
                    TorlaRia.purchaseClose(-1001, "onBillingServiceDisconnected");
                    activity.runOnUiThread(()->{
                        Toast.makeText(activity,"BillingServiceDisconnected, please restart GooglePlay and try again!", Toast.LENGTH_SHORT).show();
                    });

                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Fallback that hides the dialog after 6000 ms on the path that had to
                        // connect first.
                        BeldelinToastUtil.handler.postDelayed(() -> BeldelinToastUtil.hideProgressDialog(), 6000);
                        // onFinish runs only after any pending in-app purchases have gone through
                        // consume, so the new order is requested after that drain.
                        queryPurchasesAsync(activity, () -> {
                            preparePurchase(activity, goodsId, age, puschaseType, goodsType);
                        });
                    } else {
                        BeldelinToastUtil.hideProgressDialog();
                        TorlaRia.purchaseClose(-1006, "Unknown purchase response "+billingResult);
                    }
                }
            });
        }else {
            Log.w(TAG, "billingClient has been ready");
            queryPurchasesAsync(activity, () -> {
                preparePurchase(activity, goodsId, age, puschaseType, goodsType);
            });
        }
    }

    /**
     * Runs on a new thread because getOrder's result is used synchronously here. UI work is handed
     * back through runOnUiThread or BeldelinToastUtil.
     */
    private void preparePurchase ( final Activity activity, final String goodsId, int age, String puschaseType, final String goodsType){
        new Thread(() -> {
            // Each entry joins key and value with a quote, colon and quote. For example, goodsId
            // "g1" becomes goodsId":"g1. The outer quotes are not added here.
            List<String> kvList = new ArrayList<>();
            kvList.add("goodsId\":\"" + goodsId);
            kvList.add("afid\":\"" + BeldelinConf.getParam("Beldelin_afid"));
            kvList.add("goodsType\":\"" + goodsType);
            kvList.add("deviceInfo\":\"" + Build.BRAND + " " + Build.MODEL);
            kvList.add("support\":\"" + "true");
            kvList.add("V\":\"" + "5");
            // An age of zero or less leaves the key out.
            if (age > 0) {
                kvList.add("age\":\"" + age);
            }

            // The extension list is handed over before getOrder is called on this same thread.
            TorlaRia.setPayOrderExt(kvList);
            // getOrder returns its result directly, which is why this whole block runs off the UI
            // thread.
            BeldelinDataEntity kde = TorlaRia.getOrder("googleplay");
            BeldelinTrackingUtills.getInstance(activity).reportAction(payTag + "GetOrder", goodsId, "", extParams);
            String orderSuccTag = BeldelinTrackingUtills.getInstance(activity).getSuccessTag(payTag + "GetOrder");
            String orderErrTag = BeldelinTrackingUtills.getInstance(activity).getErrTag(payTag + "GetOrder");
            BeldelinToastUtil.hideProgressDialog();
            // 88888 closes the purchase with the server message and nothing else: no toast and no
            // error report, unlike other non-zero codes.
            if (kde.getRetCode() == 88888) {
                TorlaRia.purchaseClose(88888, kde.getRetMsg());
                return;
            } else if (kde.getRetCode() != 0) {
                BeldelinUtil.logd(TAG, "kde:" + kde.getRetCode() + " " + kde.getRetMsg());
                BeldelinToastUtil.showMessage(activity, kde.getRetMsg());
                TorlaRia.purchaseClose(kde.getRetCode(), kde.getRetMsg());
                BeldelinTrackingUtills.getInstance(activity).reportAction(orderErrTag, kde.getData() + kde.getRetMsg(), "", extParams);
                return;
            }

            try {
                // Missing or unparsable data, or a missing order_id key, lands in the catch block
                // and closes with -1006.
                String beldelinOrderId = BeldelinUtil.parseJson(kde.getData()).getString("order_id");
                BeldelinTrackingUtills.getInstance(activity).reportAction(orderSuccTag, beldelinOrderId, "", extParams);
                TorlaRia.notifyOrderTrack("150", beldelinOrderId);

                // The billing flow is launched with the activity from the UI thread.
                activity.runOnUiThread(() -> {
                    doGooglePurchase(activity, goodsId, puschaseType, kde, beldelinOrderId);
                });
            } catch (Exception e) {
                TorlaRia.purchaseClose(-1006, "Unknown purchase response");
                BeldelinUtil.logd(TAG, e.getMessage());
            }
        }).start();
    }

    /**
     * Queries details for goodsId alone with the given type. A null or empty result closes with
     * -1007 and the response code, e.g. "4 _  get products detail info empty".
     */
    private void doGooglePurchase(final Activity activity, final String goodsId, String puschaseType, BeldelinDataEntity kde, String beldelinOrderId){
        ArrayList<String> skuList= new ArrayList<String>();
        skuList.add(goodsId);
        getSkuDetails(activity, skuList, puschaseType, (responseCode, skuDetailsList) -> {
            if(skuDetailsList == null || skuDetailsList.size() == 0) {
                String msg = responseCode + " _  get products detail info empty";
                TorlaRia.purchaseClose(-1007, msg);
                BeldelinUtil.logd(TAG, "getSkuDetails:" + msg);
                return;
            }
            ImmutableList productDetailsParamsList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                            .setProductDetails(skuDetailsList.get(0))
                            .build()
            );
            // The trailing separator leaves the partner part empty. Decoding this value later
            // yields {beldelinOrderId, ""}.
            String profileId = beldelinOrderId+REG_SEG;
            BeldelinUtil.logd(TAG, "setObfuscatedAccountId:"+TorlaRia.getUserId()+" setObfuscatedProfileId:"+profileId);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .setObfuscatedAccountId(TorlaRia.getUserId())
                    .setObfuscatedProfileId(profileId)
                    .build();
            // Launch the billing flow
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            Log.d(TAG, "doGooglePurchase billingResult:"+billingResult);
            // A non-OK launch result is only logged here.
            if(BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                try {
                    // Set only after a successful launch, so the consume that follows this
                    // purchase sees its type.
                    mPurchaseTyep = puschaseType;
                    BeldelinTrackingUtills.getInstance(activity).reportAction(payTag + "Purchase", beldelinOrderId, "", extParams);
                } catch (Exception e) {
                    TorlaRia.purchaseClose(-1006, "Unknown purchase response");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * consume calls it once after its loop, and queryPurchasesAsync or consumeAsync call it
     * directly when there is nothing to consume.
     */
    public interface ConsumeListener {
        void onFinish();
    }

    /**
     * Lists owned purchases of type INAPP only, whatever mPurchaseTyep holds, and passes any it
     * finds through consumeAsync.
     */
    private void queryPurchasesAsync(final Activity activity, final ConsumeListener consumeListener) {
        // This branch reconnects and returns without calling consumeListener, so a purchase
        // waiting on it does not continue.
        if(!getBillingClient(activity).isReady()) {
            Log.w(TAG, "billingClient is not ready, connnect again");
            // Reconnects using the context stored by init, not the activity.
            connectBillingClient(context, null);
            return;
        }
        Log.w(TAG, "start queryPurchasesAsync");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, list) -> {
                    BeldelinUtil.logd(TAG, "queryPurchasesAsync,billingResult" + billingResult + " list:" + list);
                    if (list != null && list.size() > 0) {
                        Log.w(TAG, "list size:" + list.size());
                        consumeAsync(activity, list, consumeListener);
                    }else{
                        if(consumeListener != null)
                            consumeListener.onFinish();
                    }
                });
    }


    /**
     * Public entry that drains owned in-app purchases with no follow-up.
     */
    public void queryPurchasesAsync(final Activity activity) {
        queryPurchasesAsync(activity, null);
    }


    //消耗商品
    private void consumeAsync(final Context context, final List<com.android.billingclient.api.Purchase> list, final ConsumeListener listener){
        if(list == null || list.size()<=0){
            if(listener != null)
                listener.onFinish();
            return;
        }
        // consume calls platFormPurchase, which returns its result directly, so the loop runs on a
        // new thread; the listener is also called from that thread.
        new Thread(() -> consume(context, list, listener)).start();
    }

    //消费商品
    private void consume(final Context context, final List<com.android.billingclient.api.Purchase> list, final ConsumeListener listener) {
        String consumeErrTag = BeldelinTrackingUtills.getInstance(context).getErrTag(payTag + "ConsumePurchase");
        String consumeSuccTag = BeldelinTrackingUtills.getInstance(context).getSuccessTag(payTag + "ConsumePurchase");
        for (com.android.billingclient.api.Purchase purchase : list) {
            BeldelinUtil.logd(TAG, "consume purchase, purchase_state:" + purchase.getPurchaseState());
            BeldelinUtil.logd(TAG, "consume purchase, originalJson:" + purchase.getOriginalJson());

            BeldelinUtil.logd(TAG, "consume purchase, getProducts:" + purchase.getProducts());
            BeldelinUtil.logd(TAG, "consume purchase, beldelinOrderId:" + getBeldelinOrderId(purchase));
            BeldelinTrackingUtills.getInstance(context).reportAction(payTag + "ConsumePurchase", purchase.getOrderId(), "", extParams);
            String beldelinOrderId = getBeldelinOrderId(purchase);

            Bundle bundle = new Bundle();
            bundle.putString("channel", "googleplay");
            bundle.putString("signture_data", purchase.getOriginalJson());
            bundle.putString("signture", purchase.getSignature());
            // Only the first product is sent, joined to the order id, e.g. "gem_100___123".
            bundle.putString("goods_id", purchase.getProducts().get(0) + "___" + beldelinOrderId);
            bundle.putString("order_id", beldelinOrderId);

            bundle.putString("country_code", TorlaRia.getSystemLocation(context));

            // 订阅商品需额外带上订阅标记和 purchaseToken
            if(BillingClient.ProductType.SUBS.equals(mPurchaseTyep)){
                bundle.putString("subscription", "new");
                bundle.putString("purchaseToken", purchase.getPurchaseToken());
            }

            String result = BeldelinOrderListUtil.getInstance(context).platFormPurchase(bundle);
            // Retries while the reply contains "-1001" anywhere. i takes the values 2, 3 and 4, so
            // there are at most four calls in all.
            if (result.contains("-1001")) {
                int i = 2;
                while (i < 5) {
                    BeldelinUtil.logd(TAG, "消耗异常，重试");
                    result = BeldelinOrderListUtil.getInstance(context).platFormPurchase(bundle);
                    if (!result.contains("-1001")) {
                        break;
                    }
                    i++;
                }
            }
            BeldelinUtil.logd(TAG, "platFormPurchase return:" + result);
            // The code is the text before the first colon, e.g. "-5:bad" gives "-5". A reply with
            // no colon is used whole.
            String code = result.split(":")[0];
            // Skipping consume leaves the purchase owned, so a later queryPurchasesAsync drain
            // returns it again and it is resent.
            if (code.equals("-1001")
                    || code.equals("-5")) {
                // 服务端校验失败，不消耗
                BeldelinUtil.logd(TAG, "no consume");
                BeldelinTrackingUtills.getInstance(context).reportAction(consumeErrTag, purchase.getOrderId(), "", extParams);
            } else {
                //消耗
                com.android.billingclient.api.ConsumeParams consumeParams = com.android.billingclient.api.ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Runs asynchronously and only reports the outcome. onFinish further down can run
                // before these callbacks do.
                com.android.billingclient.api.ConsumeResponseListener listener2 = (billingResult, outToken) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        BeldelinUtil.logd(TAG, "消耗商品：" + billingResult.getResponseCode());
                        BeldelinTrackingUtills.getInstance(context).reportAction(consumeSuccTag, purchase.getOrderId(), "", extParams);
                    } else {
                        BeldelinTrackingUtills.getInstance(context).reportError(consumeErrTag, billingResult.getResponseCode() + billingResult.getDebugMessage() + " purchaseToken:" + outToken, "GooglePlaySdk.consume");
                    }
                };
                billingClient.consumeAsync(consumeParams, listener2);
            }

            //订阅商品 需要 acknoledge
            if(BillingClient.ProductType.SUBS.equals(mPurchaseTyep)){
                consumeSubs(context, purchase);
            }
        }

        if(listener != null)
            listener.onFinish();
    }

    /**
     * Acknowledges only when the purchase is not yet acknowledged. The result is only logged.
     */
    public void consumeSubs(final Context context, final com.android.billingclient.api.Purchase purchase){
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                    billingResult -> {
                        BeldelinUtil.logd(TAG, "订阅消耗商品：" + billingResult.getResponseCode());
                    };
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * responseCode is the billing response code, or -1001 when the service disconnects while
     * connecting. In both error cases the list is empty.
     */
    public interface QuerySkuListener{
        void onFinished(int responseCode, List<com.android.billingclient.api.ProductDetails> productDetailsList);
    }
    /**
     * Connects first if needed. A setup failure reaches the listener with its code and an empty
     * list, and never runs the query.
     */
    public void getSkuDetails(final Activity activity, final ArrayList<String> skuList, String puschaseType, final QuerySkuListener listener){
        Log.d(TAG, "skuList:"+skuList);

        if(!getBillingClient(activity).isReady()) {
            connectBillingClient(activity, new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Log.e(TAG,"getSkuDetails, onBillingServiceDisconnected");
                    listener.onFinished(-1001, new ArrayList<>());
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.e(TAG, "getSkuDetails, onBillingSetupFinished billingResult:" + billingResult);
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        getSkuDetailsConnected(activity, skuList, puschaseType, listener);
                    }else{
                        listener.onFinished(billingResult.getResponseCode(), new ArrayList<>());
                    }
                }
            });
        }else {
            getSkuDetailsConnected(activity, skuList, puschaseType, listener);
        }
    }

    /**
     * Builds one Product per id, all with the same puschaseType. The query's code and list are
     * passed to the listener unchanged.
     */
    private void getSkuDetailsConnected(final Activity activity, final ArrayList<String> skuList, String puschaseType, final QuerySkuListener listener){
        List<com.android.billingclient.api.QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId:skuList) {
            com.android.billingclient.api.QueryProductDetailsParams.Product product = com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(puschaseType)
                    .build();
            productList.add(product);
        }
        com.android.billingclient.api.QueryProductDetailsParams queryProductDetailsParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, list) -> {
                    BeldelinUtil.logd(TAG, "queryProductDetailsAsync:"+billingResult+" list:"+list);
                    listener.onFinished(billingResult.getResponseCode(), list);
                });
    }
}
