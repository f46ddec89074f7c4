/*
 * Wraps the ONE store in-app purchase client for a Cocos2d-x Lua game, with one static
 * PurchaseClient that every method uses. initOneStore builds the client once and connects it.
 * launchPurchase stores the Lua callback ids and starts the purchase flow; on success it
 * re-queries owned purchases through checkBillingSupportedAndLoadPurchases, which reports each one
 * to Lua. consumeOne later consumes the purchases whose developer payload matches. Results reach
 * Lua on the GL thread through resultBackToLua, and release terminates the client so a later
 * initOneStore builds a new one.
 */
package org.cocos2dx.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;

public class OneStorePlayManager {
	/**
	 * Passed to launchPurchaseFlowAsync; onActivityResult acts only on results carrying this code.
	 */
	private static final int PURCHASE_REQUEST_CODE = 2001;
	/**
	 * IAP API version passed to every PurchaseClient call.
	 */
	private static final int IAP_API_VERSION = 5;

	private static String Tag = "onestore";
	private static final String TAG = "OneStorePlayManager";
	/**
	 * Guards client creation so repeated initOneStore calls reuse the same client; release sets it
	 * back to false.
	 */
	private static boolean mIsInit = false;
	private static String mPublicKey;
	/**
	 * Lua function id for a successful purchase; 0 means none is pending, and it is reset to 0
	 * once the first purchase has been reported.
	 */
	private static int m_paySuccFunctionId;
	/**
	 * Lua function id called with "1" by each failure path of the purchase flow.
	 */
	private static int m_payFailFunctionId;

	@SuppressLint("StaticFieldLeak")
	private static PurchaseClient mPurchaseClient;
	String productType = IapEnum.ProductType.IN_APP.getType();

	/**
	 * Only creates the client; connecting is left to initOneStore.
	 */
	private static void init(Context context, String base64PublicKey) {
		mPurchaseClient = new PurchaseClient(context, base64PublicKey);
		mPublicKey = base64PublicKey;
	}

	/**
	 * 初始化 服务
	 * 
	 * @param context
	 * @param base64PublicKey
	 */
	public static void initOneStore(final Activity context, final String base64PublicKey) {
		Log.d(Tag, "initOneStore a");
		// Only the first call, or the first after release, builds the client, so later calls keep
		// the original context and key even if different ones are passed.
		if (!mIsInit) {
			Log.d(Tag, "initOneStore b");
			init(context, base64PublicKey);
			mIsInit = true;
		}
		Log.d(Tag, "initOneStore c");
		// connect runs on every call, even when already initialized; the listener only logs, so
		// connection state is not tracked here.
		if (mPurchaseClient != null) {
			Log.d(Tag, "initOneStore d");
			// 连接到OneStore并获取onConnected响应
			mPurchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {

				@Override
				public void onErrorNeedUpdateException() {
					Log.d(Tag, "connect onErrorNeedUpdateException");
				}

				@Override
				public void onDisconnected() {
					Log.d(Tag, "connect onDisconnected");
				}

				@Override
				public void onConnected() {
					Log.d(Tag, "connect onConnected");
				}
			});
		} else {
			Log.d(Tag, "initOneStore e");
		}
	}

	public static void checkBillingSupportedAndLoadPurchases(final Context context, final String productType) {
		Log.d("KRActivity", "payKrOnestore g");
		// Returns without notifying Lua when initOneStore has not run.
		if (mPurchaseClient == null) {
			Log.d(TAG, "isBillingSupportedAsync , PurchaseClient is not initialized");
			return;
		}
		// Purchases are queried only after billing support is confirmed.
		mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, new PurchaseClient.BillingSupportedListener() {

			@Override
			public void onSuccess() {
				Log.d(TAG, "payKrOnestore , onSuccess");
				// continuationKey is ignored, so only the list returned in this first response is
				// processed.
				mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, new PurchaseClient.QueryPurchaseListener() {
					// 查询已购买的商品，将结果交给 Lua 处理

					@Override

					public void onSuccess(List<PurchaseData> purchasedList, String continuationKey) {
						Log.d(TAG, "payKrOnestore onSuccess, " + purchasedList.toString());
						for (PurchaseData purchaseData : purchasedList) {
							// Fields are joined with "====", e.g. payload "p1", product "gem_100",
							// order "ORD1" gives "p1====gem_100====ORD1".
							final String ret = purchaseData.getDeveloperPayload() + "====" + purchaseData.getProductId() + "===="
									+ purchaseData.getOrderId();
							// The first purchase goes to the pending callback, which is then
							// cleared, so later items go to the global g_krOneGetGoods. With two
							// purchases and pending id 7, the first reaches function 7 and the
							// second reaches g_krOneGetGoods.
							if (m_paySuccFunctionId == 0) {
								Log.d(TAG, "payKrOnestore onSuccess, aa");
								Cocos2dxHelper.runOnGLThread(new Runnable() {
									@Override
									public void run() {
										Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("g_krOneGetGoods", ret);
									}
								});
							} else {
								Log.d(TAG, "payKrOnestore onSuccess, bb");
								resultBackToLua(m_paySuccFunctionId, ret);
								m_paySuccFunctionId = 0;
							}
						}

					}

					@Override
					public void onError(IapResult result) {
						Log.d(TAG, "queryPurchasesAsync onError, " + result.toString());

					}

					@Override
					public void onErrorRemoteException() {
						Log.d(TAG, "queryPurchasesAsync onError, onErrorRemoteException");

					}

					@Override
					public void onErrorSecurityException() {
						Log.d(TAG, "queryPurchasesAsync onError, onErrorSecurityException");

					}

					@Override
					public void onErrorNeedUpdateException() {
						Log.d(TAG, "queryPurchasesAsync onError, onErrorNeedUpdateException");

						// The cast requires the caller to have passed an Activity.
						PurchaseClient.launchUpdateOrInstallFlow((Activity) context);
					}
				});

			}

			@Override
			public void onError(IapResult result) {
				Log.d(TAG, "isBillingSupportedAsync onError, " + result.toString());

			}

			@Override
			public void onErrorRemoteException() {
				Log.d(TAG, "isBillingSupportedAsync onError, onErrorRemoteException");

			}

			@Override
			public void onErrorSecurityException() {
				Log.d(TAG, "isBillingSupportedAsync onError, onErrorSecurityException");

			}

			@Override
			public void onErrorNeedUpdateException() {
				Log.d(TAG, "isBillingSupportedAsync onError, onErrorNeedUpdateException");
				PurchaseClient.launchUpdateOrInstallFlow((Activity) context);
			}
		});

	}

	public static void consumeOne(final Context context, final String productType, final String developerPayload) {
		// Uses mPurchaseClient without a null check, so initOneStore must have run first.
		mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, new PurchaseClient.QueryPurchaseListener() {
			// 查询已购买的商品，消耗与 developerPayload 匹配的商品
			@Override
			public void onSuccess(List<PurchaseData> purchasedList, String continuationKey) {
				Log.d(TAG, "payKrOnestore onSuccess, " + purchasedList.toString());
				for (PurchaseData purchaseData : purchasedList) {
					Log.d(TAG, "payKrOnestore " + purchaseData.getDeveloperPayload());
					// Every purchase in the list whose payload equals developerPayload is
					// consumed, not just the first one.
					if (purchaseData.getDeveloperPayload().equals(developerPayload)) {
						Log.d(TAG, "payKrOnestore succ " + purchaseData.getDeveloperPayload());
						consumeItem((Activity) context, purchaseData);
					}
				}
			}

			@Override
			public void onError(IapResult result) {
				Log.d(TAG, "queryPurchasesAsync onError, " + result.toString());
			}

			@Override
			public void onErrorRemoteException() {
				Log.d(TAG, "queryPurchasesAsync onError, onErrorRemoteException");
			}

			@Override
			public void onErrorSecurityException() {
				Log.d(TAG, "queryPurchasesAsync onError, onErrorSecurityException");
			}

			@Override
			public void onErrorNeedUpdateException() {
				Log.d(TAG, "queryPurchasesAsync onError, onErrorNeedUpdateException");
				PurchaseClient.launchUpdateOrInstallFlow((Activity) context);
			}
		});
	}

	private static void consumeItem(final Activity context, final PurchaseData purchaseData) {
		// 使用从queryPurchasesAsync方法返回的PurchaseData对象来消耗商品
		if (mPurchaseClient == null) {
			Log.e(TAG, "PurchaseClient is not initialized");
			return;
		}
		// Consume results are only logged; Lua is not told whether consumption succeeded.
		mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, new PurchaseClient.ConsumeListener() {
			@Override
			public void onSuccess(PurchaseData purchaseData) {// 消耗成功回调
				Log.e(TAG, "consumeAsync===success");
			}

			@Override
			public void onError(IapResult result) {
				Log.e(TAG, "consumeAsync onError,  \u6d88\u8d39\u9519\u8bef" + result.toString());
			}

			@Override
			public void onErrorRemoteException() {
				Log.e(TAG, "consumeAsync onError,  \u6d88\u8d39\u8fde\u63a5\u5931\u8d25");
			}

			@Override
			public void onErrorSecurityException() {
				Log.e(TAG, "consumeAsync onError,  \u6d88\u8d39\u5e94\u7528\u72b6\u6001\u5f02\u5e38\u4e0b\u8bf7\u6c42\u652f\u4ed8");
			}

			@Override
			public void onErrorNeedUpdateException() {
				Log.e(TAG, "consumeAsync onError,  \u6d88\u8d39\u4ea7\u54c1\u9700\u8981\u66f4\u65b0");
			}
		});
	}

	/**
	 * onActivityResult
	 * 
	 * @param context
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public static void onActivityResult(final Context context, int requestCode, int resultCode, final Intent data) {
		// Results with any other request code are ignored.
		if (requestCode == PURCHASE_REQUEST_CODE) {
			// On RESULT_OK the intent goes to the client's handlePurchaseData; the Gson-parsed
			// copy below is used only for logging.
			if (resultCode == Activity.RESULT_OK) {
				// 将购买结果交给 PurchaseClient 处理
				if (!mPurchaseClient.handlePurchaseData(data)) {
					Log.e(TAG, "onActivityResult handlePurchaseData false ");
				} else {
					String signature = data.getStringExtra("purchaseSignature");
					String dataExtra = data.getStringExtra("purchaseData");
					PurchaseData purchaseData = new Gson().fromJson(dataExtra, PurchaseData.class);
					if (purchaseData != null) {
						Log.e(TAG, "onActivityResult handlePurchaseData true " + purchaseData.toString() + "===" + signature);
					}
				}
			} else {
				Log.e(TAG, "onActivityResult user canceled");
			}
		}
	}
	
	/**
	 * A functionId of 0 means no callback is registered. The call is posted to the GL thread, and
	 * the Lua reference is released right after it runs.
	 */
	public static void resultBackToLua(final int functionId, final String result) {
		if (functionId == 0) {
			return;
		}
		AppActivity.instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, result);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(functionId);
			}
		});
	}

	public static void launchPurchase(final Activity context, final String productId, final String devPayLoad, final String price,
			int p_paySuccFunctionId, int p_payFailFunctionID) {
		// Stored in static fields so the async listeners and the later purchase query can reach
		// them; a new purchase overwrites ids still pending from an earlier one.
		m_paySuccFunctionId = p_paySuccFunctionId;
		m_payFailFunctionId = p_payFailFunctionID;
		// With no client, nothing is launched and neither Lua callback fires.
		if(mPurchaseClient!=null){
			mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, context, PURCHASE_REQUEST_CODE, productId, "", "inapp", devPayLoad,
					"", false, new PurchaseClient.PurchaseFlowListener() {

						@Override
						public void onSuccess(PurchaseData purchaseData) {// 支付成功回调
							Log.e(TAG, "launchPurchaseFlowAsy======= " + purchaseData.getDeveloperPayload() + "====" + devPayLoad);
							// price must parse as a float or Float.parseFloat throws; the currency
							// is fixed to KRW.
							AppsFlyerHelper.trackPurchase(purchaseData.getProductId(), Float.parseFloat(price), "KRW");
							// Success is not reported to Lua here; the re-query delivers it
							// through m_paySuccFunctionId.
							checkBillingSupportedAndLoadPurchases(context, "inapp");// 查看是否有未消耗的掉单
							
						}

						@Override
						public void onError(IapResult result) {// 其他原因支付失败
							Log.e(TAG, "launchPurchaseFlowAsync onError, " + result.toString());
							// Each failure path sends the same result "1" to Lua.
							resultBackToLua(m_payFailFunctionId, "1");

						}

						@Override
						public void onErrorRemoteException() {// 支付连接失败

							Log.e(TAG, "launchPurchaseFlowAsync onError=====onErrorRemoteException");
							resultBackToLua(m_payFailFunctionId, "1");

						}

						@Override
						public void onErrorSecurityException() {// 支付应用状态异常下请求支付

							Log.e(TAG, "launchPurchaseFlowAsync onError=====onErrorSecurityException");
							resultBackToLua(m_payFailFunctionId, "1");

						}

						@Override
						public void onErrorNeedUpdateException() {// 支付产品需要更新
							Log.e(TAG, "launchPurchaseFlowAsync onError=====onErrorNeedUpdateException");
							resultBackToLua(m_payFailFunctionId, "1");
							// The update or install flow starts after the failure has been
							// reported to Lua.
							PurchaseClient.launchUpdateOrInstallFlow(context);
						}
					});
		}
		
	}

	/**
	 * 注销服务
	 */
	public static void release() {
		// Cleared first so the next initOneStore creates and connects a fresh client after
		// terminate.
		mIsInit = false;
		if (mPurchaseClient != null) {
			mPurchaseClient.terminate();
			mPurchaseClient = null;
		}
	}
}
