/*
 * Keeps one process-wide registry of payment channels, builds them by reflection from config,
 * forwards host Activity lifecycle events to every channel and routes store operations to the
 * single selected channel. Each channel reports back through this object as its
 * ZenPaymentListener. Every callback turns its result into a code and/or JSON string and hands it
 * to a native method from a Runnable posted through TortaNix.AsyncRunOnGLThread.
 * createChannelsFromConfig has to run first so that the context, the selected channel and the
 * enable flag are set, and purchase is refused while the flag is false.
 */
package com.brilano.paymentsmall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brilano.thirdparty.R;
import com.brilano.tortanix.TortaNix;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenPaymentChannelManager implements ZenPaymentListener 
{
    private final static String TAG = "zenpaymentchannelmanager";
    
    /**
     * Host Activity taken from the manager config; passed to each channel's init and used to build
     * the error dialog in purchase. Stays null until createChannelsFromConfig runs.
     */
    private Activity m_context = null;
    /**
     * Lazily created singleton; onDestory clears it, so the next getInstance builds a fresh
     * manager with no channels.
     */
    private static   ZenPaymentChannelManager s_instance = null;
    private          List<ZenPaymentChannel> m_channels = null;
    /**
     * Channel that receives purchase, consume, restore and subscription calls; while null those
     * calls only log an error, and purchase also shows a dialog.
     */
    private          ZenPaymentChannel m_selected_channel = null;
    /**
     * Gate checked only by purchase; starts false and is later set from config.enable.
     */
    private          Boolean m_enable = false;
    
    private ZenPaymentChannelManager()
    {
        m_channels = new ArrayList<ZenPaymentChannel>();
        m_enable   = false;
    }
    
    public static ZenPaymentChannelManager getInstance()
    {
        if (s_instance == null) {
            s_instance = new ZenPaymentChannelManager();
        }
        return s_instance;
    }
    
    /**
     * Builds each configured channel in list order: the class is loaded by name, created through
     * its no-arg constructor, initialized with this manager as listener, then registered. A
     * channel flagged selected wins, and if several are flagged, the last one wins; is_default is
     * only a fallback. Example: configs [A default, B selected] yield B, while [A default, C
     * default] yield C, because each later default overwrites default_selected. A selection left
     * by an earlier call stays unless a new channel is flagged selected.
     */
    public void createChannelsFromConfig(ZenPaymentChannelManagerConfig config)
    {
        m_context           = config.context;
        
        ZenPaymentChannel default_selected = null;
        
        for (ZenPaymentChannelConfig channel_config : config.channel_configs) {
            try {
                // Any exception here, such as an unknown class, a missing no-arg constructor, a
                // wrong type or a throw from init, skips only this channel; it is never registered
                // and the loop moves on.
                ZenPaymentChannel paymentChannel = (ZenPaymentChannel)Class.forName(channel_config.channel_class_name).newInstance();
                paymentChannel.init(channel_config, m_context, this);
                registerNewPaymentChannel(paymentChannel);
                
                if (channel_config.selected) {
                    m_selected_channel = paymentChannel;
                } else if (channel_config.is_default) {
                    default_selected = paymentChannel;
                }
            } catch (Exception e) {
                 if (e != null)
                 {
                    e.printStackTrace();
                 }
            }
        }
                
        // The fallback applies only when nothing is selected; if no config sets either flag on a
        // first call, the selection stays null and purchase reports code 2.
        if (m_selected_channel == null) {
            m_selected_channel = default_selected;
        }
        
        // The enable flag is applied even when no channel could be built.
        setEnable(config.enable);
    }
    
    /**
     * Adds one channel later, reusing the context stored by createChannelsFromConfig. Here
     * is_default takes effect only when nothing is selected yet. So a late default never displaces
     * an existing choice, while a late selected channel always does.
     */
    public void addChannelFromConfig(ZenPaymentChannelConfig channel_config)
    {
        try {
            ZenPaymentChannel paymentChannel = (ZenPaymentChannel)Class.forName(channel_config.channel_class_name).newInstance();
            paymentChannel.init(channel_config, m_context, this);
            registerNewPaymentChannel(paymentChannel);
                
            if (channel_config.selected) {
                m_selected_channel = paymentChannel;
            } else if (channel_config.is_default && m_selected_channel == null) {
                m_selected_channel = paymentChannel;
            }
        } catch (Exception e) {
             if (e != null)
             {
                e.printStackTrace();
             }
        }
    }
    
    /**
     * Appends with no duplicate check; a channel registered twice receives every lifecycle event
     * and requestProducts call twice.
     */
    public void registerNewPaymentChannel(ZenPaymentChannel paymentChannel)
    {
        m_channels.add(paymentChannel);
    }

    /**
     * Reflects only the enable flag; it does not check whether a channel is selected.
     */
    public boolean CanPurchase() {
        return m_enable;
    }
    
    public void setEnable(Boolean enable) {
        m_enable = enable;
    }
    
    public void onCreate(Bundle savedInstanceState)
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            paymentChannel.onCreate(savedInstanceState);
        }
    }
    
    public void onStart()
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            paymentChannel.onStart();
        }
    }
    
    public void onStop()
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            paymentChannel.onStop();
        }
    }
    
    public void onPause()
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            paymentChannel.onPause();
        }
    }
    
    public void onResume()
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            paymentChannel.onResume();
        }
    }
    
    /**
     * Offers the result to channels in registration order and stops at the first that claims it,
     * so later channels never see it; false means no channel handled it.
     */
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            if (paymentChannel.onActivityResult(requestCode, responseCode, intent)) {
                return true;
            }
        }
        return false;
    }
    
    public void onNewIntent(Intent intent)
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            paymentChannel.onNewIntent(intent);
        }
    }
    
    /**
     * Destroys every channel and drops the singleton; this object keeps its list and selection,
     * but getInstance afterwards returns a new, empty manager.
     */
    public void onDestory()
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            paymentChannel.onDestroy();
        }
        s_instance = null;
    }
    
    /**
     * Product queries go to every registered channel, not only the selected one, so each channel
     * answers through onReceiveProducts and native code may get one list per channel.
     */
    public void requestProducts(final String[] skuArr, final String[] skuSubsArray)
    {
        for (ZenPaymentChannel paymentChannel : m_channels) {
            paymentChannel.requestProducts(skuArr, skuSubsArray);
        }
        
    }

    /**
     * Codes passed to onPurchaseFinished here are 1 when payment is disabled and 2 when no channel
     * is selected; both reach native code with a failReason JSON.
     */
    public void purchase(String strSku)
    {
        if (!CanPurchase()) {
            onPurchaseFinished(1, null, "payment is not enabled");
            return;
        }
        if (m_selected_channel == null) {
            Log.e(TAG, "Cannot find suitable payment channel");
            // A dialog failure is only logged; the finally block still reports code 2, so the
            // caller gets a purchase result either way.
            try {
                AlertDialog.Builder error_dialog = new AlertDialog.Builder(m_context);
                String iap_not_available = m_context.getString(R.string.error_iap);
                error_dialog.setMessage(iap_not_available);
                error_dialog.setTitle(m_context.getString(R.string.error_title));
                error_dialog.setPositiveButton(m_context.getString(R.string.error_button), null);
                error_dialog.setCancelable(true);
                error_dialog.create().show();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                onPurchaseFinished(2, null, "no payment channel");
            }
        } else {
            // The outcome arrives later from the channel through onPurchaseFinished.
            m_selected_channel.purchase(strSku);
            Log.i(TAG, "Buy using " + m_selected_channel.getPaymentChannelName());
        }
    }
    
    /**
     * Like consume, restore and registerSubscriptionGroup below, this only logs when no channel is
     * selected, so no listener callback and no native call follow in that case.
     */
    public void getUnverifiedReceiptList()
    {
        if (m_selected_channel == null) {
            Log.e(TAG, "Cannot find suitable payment channel");
        } else {
            m_selected_channel.getUnverifiedReceiptList();
            Log.i(TAG, "getUnverifiedReceiptList using " + m_selected_channel.getPaymentChannelName());
        }
    }
    
    public void consume(String purchaseId)
    {        
        if (m_selected_channel == null) {
            Log.e(TAG, "Cannot find suitable payment channel");
        } else {
            m_selected_channel.consume(purchaseId);
            Log.i(TAG, "consume using " + m_selected_channel.getPaymentChannelName());
        }
    }
    
    public void restore()
    {
        if (m_selected_channel == null) {
            Log.e(TAG, "Cannot find suitable payment channel");
        } else {
            m_selected_channel.restore();
            Log.i(TAG, "restore purchase");
        }
    }
    
    public void registerSubscriptionGroup(String groupName, String[] groupSkuArray)
    {
        if (m_selected_channel == null) {
            Log.e(TAG, "Cannot find suitable payment channel");
        } else {
            m_selected_channel.registerSubscriptionGroup(groupName, groupSkuArray);
            Log.i(TAG, "register subscription group using " + m_selected_channel.getPaymentChannelName());
        }
    }
    
    //
    // Payment NotifyHandler
    //
    @Override
    public void onPurchaseFinished(final int result, final ZenPaymentPurchaseData purchaseInfo, final String errorMsg) 
    {
        // The payload is built inside the posted Runnable. A result of 0 sends purchaseId,
        // productId, receipt and signature. Any other result sends {"failReason": errorMsg} with
        // the same code. Example: purchase while disabled leads to
        // NativeDidCompletedTransaction(1, "{\"failReason\":\"payment is not enabled\"}").
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            public void run() {
                if (result == 0) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("purchaseId", purchaseInfo.getPurchaseId());
                        json.put("productId", purchaseInfo.getProductId());
                        json.put("receipt", purchaseInfo.getReceipt());
                        json.put("signature", purchaseInfo.getSignature());
                        NativeDidCompletedTransaction(result, json.toString()); //0 is success
                    } catch (JSONException e) {
                         e.printStackTrace();
                         // On a JSON error the code becomes 1 and the data is a plain string
                         // rather than JSON.
                         NativeDidCompletedTransaction(1, "internal error"); //1 is failed
                    }
                } else {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("failReason", errorMsg);
                        NativeDidCompletedTransaction(result, json.toString());
                    } catch (JSONException e) {
                        NativeDidCompletedTransaction(1, "internal error");
                    }
                }
            }
        });
    }
    
    @Override
    public void onReceiveProducts(final int result, final List<ZenPaymentSkuData> products, final String errorMsg) 
    {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            public void run() {
                // Only a zero result is forwarded; for any other result nothing reaches native
                // code.
                if (result == 0) {
                    try {
                        // Each product becomes an object with productId, title, description, price
                        // and introductoryPrice, kept in the channel's order; a JSON error drops
                        // the whole list.
                        JSONArray jarray = new JSONArray();
                        for (ZenPaymentSkuData product : products) {
                            JSONObject jobj_product = new JSONObject();
                                     jobj_product.put("productId", product.getProductId());
                                     jobj_product.put("title", product.getTitle());
                                     jobj_product.put("description", product.getDescription());
                                     jobj_product.put("price", product.getPrice());
                                     jobj_product.put("introductoryPrice", product.getIntroductoryPrice());
                            jarray.put(jobj_product);
                        }
                        NativeOnGetProductList(jarray.toString());
                     } catch (JSONException e) {
                         e.printStackTrace();
                     }
                }
            }
        });
    }
    
    @Override
    public void onGetUnverifiedReceiptList(final List<ZenPaymentPurchaseData> purchaseInfos, final String errorMsg)
    {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            public void run() {
                // A null or empty list sends nothing, so native code gets no callback in that
                // case.
                if (purchaseInfos == null || purchaseInfos.size() <= 0)
                    return;
            
                JSONArray jarray = new JSONArray();
                try {
                    for (ZenPaymentPurchaseData purchaseInfo : purchaseInfos) {
                        JSONObject jobj_receipt = new JSONObject();
                        jobj_receipt.put("purchaseId", purchaseInfo.getPurchaseId());
                        jobj_receipt.put("productId", purchaseInfo.getProductId());
                        jobj_receipt.put("receipt",   purchaseInfo.getReceipt());
                        jobj_receipt.put("signature", purchaseInfo.getSignature());
                        jarray.put(jobj_receipt);
                    }
                    NativeOnGetUnverifiedReceiptList(jarray.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConsume(final int result, String errorMsg)
    {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            public void run() {
            // Only the result code crosses to native code; errorMsg is not passed on.
            NativeOnConsumeTransaction(result);
            }
        });
    }
    
    @Override
    public void onRestore(final ZenPaymentPurchaseData purchaseInfo)
    {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            public void run() {
            // Runs once per restored purchase reported by the channel; the JSON is sent even after
            // a put fails, holding whatever fields were added before the error.
            JSONObject json = new JSONObject();
            try {
                json.put("purchaseId", purchaseInfo.getPurchaseId());
                json.put("productId",  purchaseInfo.getProductId());
                json.put("receipt",    purchaseInfo.getReceipt());
                json.put("signature",  purchaseInfo.getSignature());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            NativeOnRestore(json.toString());
            }
        });
    }

    @Override
    public void onRestoreFinish(final int result)
    {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            public void run() {
            // Only the final result code is passed on; individual purchases arrive separately
            // through onRestore.
            NativeOnRestoreFinish(result);
            }
        });
    }
    
    @Override
    public void onGetSubscriptionList(final List<ZenPaymentPurchaseData> subscriptionList, final String errorMsg)
    {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            public void run() {
            // Unlike onGetUnverifiedReceiptList, an empty list is still sent, as "[]".
            JSONArray jarray = new JSONArray();
            try {
                for (ZenPaymentPurchaseData subscription : subscriptionList) {
                    JSONObject jobj_receipt = new JSONObject();
                    jobj_receipt.put("purchaseId", subscription.getPurchaseId());
                    jobj_receipt.put("productId", subscription.getProductId());
                    jobj_receipt.put("receipt",   subscription.getReceipt());
                    jobj_receipt.put("signature", subscription.getSignature());
                    jarray.put(jobj_receipt);
                }
                NativeOnGetSubscriptionList(jarray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            }
        });
    }
    
    /**
     * Implemented in native code; each receives a result code, a JSON string built above, or both.
     */
    protected static native void NativeDidCompletedTransaction(int ret, String data);
    protected static native void NativeOnGetProductList(String data);
    protected static native void NativeOnGetUnverifiedReceiptList(String data);
    protected static native void NativeOnConsumeTransaction(int ret);
    protected static native void NativeOnRestore(String data);
    protected static native void NativeOnRestoreFinish(int ret);
    protected static native void NativeOnGetSubscriptionList(String data);
}
