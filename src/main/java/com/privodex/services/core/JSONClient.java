/*
 * Runs one web-service request for a subclass and turns the HTTP reply into a typed result for a
 * callback. A subclass sets serviceName and implements onPreExecute(Object[]) and setServiceCall.
 * callService calls that onPreExecute with its arguments and then post. post picks a base URL,
 * builds an OkHttp client and a Retrofit instance with a Gson converter, has setServiceCall create
 * serviceCall, and executes it synchronously. The status code and server message are copied into
 * the result, and onPostExecute routes it to onSuccess, onFail or onRefreshToken, shows a toast,
 * or opens the service-unavailable screen. The same instance also owns the progress dialog and its
 * timed loader animation.
 */
package com.privodex.services.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privodex.activities.BaseActivity;
import com.privodex.activities.ServiceNotAvailableActivity;
import com.privodex.utils.AppPreferences;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import unnamed.R;
import unnamed.FabricLogger;
import retrofit2.converter.gson.GsonConverterFactory;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.Call;

/**
 * The Class JSONClient.
 *
 * @param <C> the generic type
 */
public abstract class JSONClient<C extends WSResult> extends
		AsyncTask<Object, Void, C> {

	private static final String TAG = "FoodOrders";
	protected double GsonBuilderVersion = 1.0;
    /**
     * Set only in post when the status is not 200. onPostExecute reads it for a null result to
     * choose between the unavailable screen (503), a token refresh (403) and onFail. It stays 0
     * until a non-200 reply has been seen.
     */
    private int errorCode;
    private String stringRequest = "";
    /**
     * Used for preferences, toasts and starting activities. onPostExecute sets it to null at its
     * end, so getContext returns null afterwards.
     */
    protected Activity context;
    /**
     * Created by PedidosYaClient's no-argument onPreExecute for the NORMAL and CUSTOM dialog
     * types. Dismissed in onPostExecute or cancelDialog.
     */
    protected ProgressDialog dialog;
    /**
     * Chooses the base URL in post; left empty, it falls through to WebClient.WS.
     */
    public String serviceName = "";

    /**
     * Rebuilt on every post call, just before setServiceCall, which creates serviceCall from it.
     */
    protected Retrofit retrofit;
    /**
     * Assigned by setServiceCall. post executes it and logs its request URL, and cancelCall
     * cancels it.
     */
    protected Call<C> serviceCall;

    /**
     * Null until setCallback is called; with no callback, onPostExecute only dismisses the dialog.
     */
    protected ServiceTaskCallback<C> callback;

    /**
     * Used to create an empty result by reflection when a reply has no usable body, so C needs an
     * accessible no-argument constructor.
     */
    private final Class<C> resultClass;

    /**
     * Switches the restaurant-related services in post from WebClient.WS1_5 to WebClient.WS2.
     */
    public boolean countryEnableNewCategories = false;

	/**
	 * NONE means no dialog; the two-argument constructor keeps this default.
	 */
	public DialogType dialogType = DialogType.NONE;

    /**
     * Filled from string resources by the CUSTOM branch of PedidosYaClient.onPreExecute before
     * animateLoader runs, because the delayed loader steps read these fields seconds later.
     */
    protected String loader_loading_restos = "";
    protected String loader_still_loading_restos = "";

    /**
     * Constructor of JSONClient
     * @param context The Context reference
     * @param tipoDialog The dialog type to show while the webservice is processing the request
     */
	public JSONClient(Activity context,DialogType tipoDialog, Class<C> resultClass) {
        super();
        this.resultClass = resultClass;
		this.context = context;
		this.callback = null;
		this.dialogType=tipoDialog;
	}

    /**
     * Constructor of JSONClient
     * @param context The Context reference
     */
    public JSONClient(Activity context, Class<C> resultClass) {
        super();
        this.resultClass = resultClass;
        this.context = context;
        this.callback = null;
    }

    /**
     * Called by callService with its arguments before the request is built, so a subclass can keep
     * the parameters that setServiceCall puts into the call. It is separate from AsyncTask's
     * no-argument onPreExecute.
     */
    protected abstract void onPreExecute(Object[] parameters);

	/**
	 * Must assign serviceCall using the retrofit field, which post builds just before calling
	 * this. post executes serviceCall right after it returns.
	 */
	protected abstract void setServiceCall();


    /**
     * Execute the service and return the result
     * @param params The parameters to execute the service
     * @return The Object returned by the WebService
     */
	public C callService(Object... params) {

		// Runs on the calling thread, since post blocks on execute. Any exception from the
		// subclass hook or from post, including a WsException, becomes a null return, so callers
		// detect failure by null.
		C result = null;
		try {
			this.onPreExecute(params);
			result = this.post();
		} catch (final Exception e) {
			e.printStackTrace();
            // onPostExecute reports the null result to the callback, on the main thread.
            return null;
		}
		return result;
	}


	@SuppressWarnings("unchecked")
	protected C post() throws Exception {


        // Base URL selection by serviceName. For example, SearchRestaurantsClient goes to WS1_5
        // when countryEnableNewCategories is false and to WS2 when it is true. GetCitiesClient
        // always uses WS2, and any other name keeps WS.
        String webService = WebClient.WS;

        if (serviceName.equals("GetCitiesClient"))
            webService = WebClient.WS2;
        else if ((serviceName.equals("SearchRestaurantsClient") || serviceName.equals("GetFavoriteRestaurantsClient") || serviceName.equals("GetRestaurantByIDClient") || serviceName.equals("GetRestaurantByLinkClient") || serviceName.equals("GetRestaurantGroupsClient")) && !countryEnableNewCategories ) {
            webService = WebClient.WS1_5;
        } else if ((serviceName.equals("SearchRestaurantsClient") || serviceName.equals("GetFavoriteRestaurantsClient") || serviceName.equals("GetRestaurantByIDClient") || serviceName.equals("GetRestaurantByLinkClient") || serviceName.equals("GetRestaurantGroupsClient")) && countryEnableNewCategories) {
            webService = WebClient.WS2;
        }

        // Checked after the first chain, so the two geocoding client names override any earlier
        // choice with the Google Maps geocoding base URL.
        if (serviceName.equals("GoogleFindLoctionClient") || serviceName.equals("GoogleFindCountryClient"))
            webService = WebClient.GOOGLE_MAPS_API;


        // Stores the chosen base URL in preferences before the request, so it is recorded even if
        // the call then fails.
        AppPreferences.setUrl(getContext(),webService);


		C wsError = null;
		String stringResult = "";
		try {

            // Logs full request and response bodies only while the show-requests preference is on;
            // otherwise logging is off.
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

            if (AppPreferences.isShowRequests(context))
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            else
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            // Connect, read and write may each take up to 30 seconds, so one attempt can block for
            // that long per phase.
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS);

            httpClient.addInterceptor(loggingInterceptor);

            // Added after the logging interceptor, and application interceptors run in the order
            // added. The logged request therefore does not include the headers this one adds.
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // Read each time a request passes through, so a token saved after a refresh is
                    // picked up by the next request.
                    String authorization = AppPreferences.getApiToken(context);

                    Request request;

                    // A null or empty token sends the request without an Authorization header.
                    // Content-Type is set either way, and the original method and body are kept.
                    if (authorization==null || authorization.equals(""))
                        request = original.newBuilder()
                            .header("Content-Type","application/json; charset=utf-8")
                            .method(original.method(), original.body())
                            .build();
                    else
                        request = original.newBuilder()
                                .header("Authorization", authorization)
                                .header("Content-Type","application/json; charset=utf-8")
                                .method(original.method(), original.body())
                                .build();

                    return chain.proceed(request);
                }
            });

            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setVersion(GsonBuilderVersion);
            // Expects a date, a literal T, a time to the second and a numeric zone offset such as
            // -0300.
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Gson gson = gsonBuilder.create();

            retrofit = new Retrofit.Builder()
                            .baseUrl(webService)
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .client(httpClient.build())
                            .build();

            // Must come after retrofit is assigned, because the subclass creates serviceCall from
            // it.
            setServiceCall();

            // Blocks until the reply arrives or a timeout fires, so this must not run on the main
            // thread.
            retrofit2.Response<C> response = serviceCall.execute();

            // For a non-2xx reply Retrofit leaves body null and puts the payload in errorBody. An
            // empty result is created in that case so the status and message can still be carried
            // back.
            C body = response.body();

            if (body==null && response.errorBody()!=null)
                body = resultClass.newInstance();


            Integer codigoRespuesta = response.code();

            Log.e("API STATUS CODE", String.valueOf(codigoRespuesta));

            // raw().toString() gives a summary of protocol, code, message and URL, not the body.
            stringResult = response.raw().toString();

            if (AppPreferences.isShowRequests(context))
                Log.e("API RESULT",stringResult);


            // Saves the final request URL, including any query string Retrofit built.
            AppPreferences.setRequest(getContext(), serviceCall.request().url().toString());

            // Reached only when the reply had neither a body nor an error body; the catch below
            // turns this into a failure.
            if (body == null)
                throw new Exception("Error in retrive webservice data");

            // These are the values for a 200 reply: the HTTP reason phrase and status. For any
            // other status they are replaced below.
            body.msg = response.message();
            body.responseCode = response.code();


            // Any status other than 200, including other 2xx codes, counts as an error. For
            // example, a 400 whose error JSON has code RST_CLOSED ends with responseCode 400 and
            // msg RST_CLOSED, which onPostExecute passes to onSuccess unchanged.
            if (codigoRespuesta != 200) {
                wsError = resultClass.newInstance();
                wsError.responseCode = codigoRespuesta;
                wsError.msg = parseErrorMessage(response);
                errorCode = codigoRespuesta;
            }

            // Stores the result's toString output as the response text in preferences.
            AppPreferences.setResponse(getContext(), body.toString());

            // Copies the error status and parsed code onto the result and logs it. The result is
            // still returned normally, so an error reply reaches onPostExecute as a non-null
            // result.
            if (wsError != null) {
                body.responseCode = wsError.responseCode;
                body.msg = wsError.msg;
                FabricLogger.logWsException(wsError,null,serviceCall.request().url().toString(),serviceName);
            }

            return body;

		} catch (Exception e) {

            // Logs the failure with the status if one was recorded, then wraps it. The code is 0
            // when the failure happened before a non-200 status was recorded.
            FabricLogger.logWsException(wsError,e,serviceCall.request().url().toString(),serviceName);

            throw new WsException(e, wsError != null ? wsError.responseCode : 0);
		}
	}

    /**
     * Returns the "code" field of the error JSON, or null if reading fails or the body is empty
     * or not JSON, such as a 503 page.
     */
    private String parseErrorMessage(retrofit2.Response<C> response) {

        ResponseBody body = response.errorBody();

        String key;
        try {
            // ResponseBody.string() reads and closes the stream, so the error body can be read
            // only once.
            String stringBody = body.string();
            key = new Gson().fromJson(stringBody,WSError.class).getCode();
        } catch (IOException | RuntimeException e) {
            key = null;
            e.printStackTrace();
        }

        return key;
    }

    @Override
    protected void onPostExecute(C result) {

        try
        {

            // Dismissed before any callback runs, so the callback can show its own UI.
            if (dialog!=null)
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

            // A result with responseCode 200 goes to onSuccess as is. A null result means
            // callService caught an exception. Any other code is handled by the switch below.
            if (callback!=null)
                if (result!=null && result.responseCode == 200) {
                    if(result!=null) {
                        callback.onSuccess(result);
                    }
                }
                else
                {
                    if (result==null)
                    {
                        // errorCode is reset so a later null result on this instance does not
                        // reopen the screen. The static AppPreferences.forceRefresh flag keeps the
                        // screen from opening again while it is set, whichever client hits the
                        // 503.
                        if (errorCode==503)
                        {
                            errorCode=0;
                            if (!AppPreferences.forceRefresh) {
                                AppPreferences.forceRefresh = true;
                                Intent intent = new Intent(context, ServiceNotAvailableActivity.class);
                                // startActivityForResult delivers the screen's outcome to this
                                // activity's onActivityResult with request code 101.
                                context.startActivityForResult(intent, 101);
                            }
                        }
                        else if (errorCode==403) {
                            callback.onRefreshToken();
                        }
                        else
                            callback.onFail();
                    }
                    else
                    {
                        // A non-200 result that keeps its status carries a known error key in msg
                        // for the screen to handle. A result reset to responseCode 0 means the
                        // error was already shown in a toast or the key was not recognised.
                        switch (result.responseCode) {
                            case 400:
                                // Known keys for a 400 pass through with status 400 and the key in
                                // msg. An unknown key is shown raw in a toast and the status
                                // becomes 0.
                                if (result.msg != null) {
                                    if (result.msg.equals("USR_EXISTING_EMAIL")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("USR_INVALID_EMAIL")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("USR_INCORRECT_PASSWORD")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("USR_INVALID_IDENTITYCARD")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("USR_INVALID_CREDENTIALS")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("RVW_CANT_REVIEW")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("RST_CLOSED")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("RST_OPENS_LATER")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("RST_NO_PREORDER")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("RST_NOT_ONLINE")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("ORD_INVALID_DELIVERY_DATE")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("USR_INVALID_MOBILE")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("CEP_NOT_FOUND")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("USR_NOT_EXISTS")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("USR_FACEBOOK_NO_MAIL")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("ORDER_INVALID_DATA")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("CEP_NOT_EXISTS")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("NOT_AUTHORIZED")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("INSUFICIENT_AMOUNT")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("REQUIRES_CALL")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("INVALID_COUNTRY")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("BAD_CARD_NUMBER")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("BAD_DATE")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("BAD_SECURITY_CODE")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("BAD_OTHER")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("STAMPS_FAIL")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("MISSING_RESTAURANT_CONFIG")) {
                                        callback.onSuccess(result);
                                    } else {
                                        Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show();
                                        result.responseCode = 0;
                                        callback.onSuccess(result);
                                    }
                                }
                                else {
                                    // A 400 with no parsable key in its error body shows the
                                    // generic error toast.
                                    Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
                                    result.responseCode = 0;
                                    callback.onSuccess(result);
                                }

                                break;
                            case 401:
                                // Only USR_FACEBOOK and USR_INVALID_CREDENTIALS keep status 401.
                                // Any other key becomes 0 without a toast.
                                if (result.msg != null) {
                                    if (result.msg.equals("USR_FACEBOOK")) {
                                        callback.onSuccess(result);
                                    } else if (result.msg.equals("USR_INVALID_CREDENTIALS")) {
                                        callback.onSuccess(result);
                                    }
                                    else {
                                        result.responseCode = 0;
                                        callback.onSuccess(result);
                                    }
                                }
                                else {
                                    Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show();
                                    result.responseCode = 0;
                                    callback.onSuccess(result);
                                }

                                break;
                            case 403:
                                // A 403 with a body asks for a token refresh, the same as a null
                                // result after a 403.
                                callback.onRefreshToken();
                                break;
                            case 404:
                                // Only CEP_NOT_FOUND keeps the 404; anything else gets the generic
                                // toast and status 0.
                                if (result.msg != null && result.msg.equals("CEP_NOT_FOUND")) {
                                    callback.onSuccess(result);
                                }
                                else {
                                    Toast.makeText(context,R.string.generic_error, Toast.LENGTH_SHORT).show();
                                    result.responseCode=0;
                                    callback.onSuccess(result);
                                }
                                break;
                            case 500:
                                Toast.makeText(context,R.string.generic_error, Toast.LENGTH_SHORT).show();
                                result.responseCode=0;
                                callback.onSuccess(result);
                                break;
                            // Only the service-unavailable screen is opened, and only while
                            // AppPreferences.forceRefresh is unset. No callback method runs for
                            // this code.
                            case 503:
                                if (!AppPreferences.forceRefresh) {
                                    AppPreferences.forceRefresh = true;
                                    Intent intent = new Intent(context, ServiceNotAvailableActivity.class);
                                    context.startActivityForResult(intent, 101);
                                }
                                break;
                            default:
                                // Any other status, such as 302 or 502, shows the unexpected-error
                                // toast and is passed on with status 0.
                                Toast.makeText(context,R.string.unexpected_error, Toast.LENGTH_SHORT).show();
                                result.responseCode=0;
                                callback.onSuccess(result);
                                break;
                        }
                    }
                }

            // Drops the activity reference after delivery; this also runs when callback is null.
            context = null;
        } catch (Exception e)
        {
            // Exceptions from the callback or UI calls are printed, not rethrown. If one occurs
            // before the line above, context stays set.
            e.printStackTrace();
        }
	}

	@Override
	protected void onCancelled() {
		// Dismisses the dialog first, then cancels the HTTP call so a blocked execute in post ends
		// with an exception.
		cancelDialog();
		cancelCall();
	}


	public Context getContext() {
		return this.context;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public void setCallback(ServiceTaskCallback<C> callback) {
		this.callback = callback;
	}

	/**
	 * Can be called when no dialog exists. The reference is cleared even if dismiss throws, so a
	 * later call does not try again.
	 */
	public void cancelDialog() {
        try {
            if (this.dialog != null) {
                if (this.dialog.isShowing())
                    this.dialog.dismiss();
                this.dialog = null;
            }
        } catch (Exception e) {
            this.dialog = null;
        }
	}

	/**
	 * Does nothing until setServiceCall has created a call.
	 */
	public void cancelCall() {
        if (this.serviceCall!=null)
		    this.serviceCall.cancel();
	}

    /**
     * Needs the dialog already showing the custom loader layout, and context must be a
     * BaseActivity whose layout contains lay_up; PedidosYaClient's CUSTOM branch sets up both
     * before calling this. From the start, the frame animation begins after the image view's next
     * layout pass, the first message appears at 2.5 s, the second at 5 s, and at 12.5 s the
     * animation stops and the connecting panel replaces the loading panel.
     */
    protected void animateLoader()
    {
        final RelativeLayout layUp = (RelativeLayout) context.findViewById(R.id.lay_up);

        final ImageView loaderImageView = (ImageView)dialog.findViewById(R.id.loader_image);
        final TextView loaderTextView = (TextView)dialog.findViewById(R.id.loader_text);
        loaderTextView.setTypeface(((BaseActivity) context).robotoRegular);
        final LinearLayout linearLayoutLoaderLoading = (LinearLayout)dialog.findViewById(R.id.loader_loading);
        final LinearLayout linearLayoutLoaderConnecting = (LinearLayout)dialog.findViewById(R.id.loader_connecting);

        TextView nombreRestoDia = (TextView)layUp.findViewById(R.id.restaurant_name);
        TextView nombreDir = (TextView)layUp.findViewById(R.id.address_name);
        nombreRestoDia.setTypeface(((BaseActivity) context).robotoRegular);
        nombreDir.setTypeface(((BaseActivity) context).robotoRegular);

        Button buttonCancel = (Button)dialog.findViewById(R.id.button_cancel);
        // This button does not cancel the request. It hides the text and restarts the loader
        // sequence from the beginning.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loaderTextView.setVisibility(View.INVISIBLE);
                setGifAnimation(loaderImageView,loaderTextView,linearLayoutLoaderLoading,linearLayoutLoaderConnecting);
            }
        });
        buttonCancel.setTypeface(((BaseActivity) context).robotoRegular);

        setGifAnimation(loaderImageView,loaderTextView,linearLayoutLoaderLoading,linearLayoutLoaderConnecting);

    }

    private void setGifAnimation(final ImageView loaderImageView,final TextView loaderTextView,final LinearLayout linearLayoutLoaderLoading,final LinearLayout linearLayoutLoaderConnecting)
    {
        linearLayoutLoaderLoading.setVisibility(View.VISIBLE);
        linearLayoutLoaderConnecting.setVisibility(View.GONE);
        // Setting the resource as background is what makes getBackground return the
        // AnimationDrawable cast below.
        loaderImageView.setBackgroundResource(R.drawable.loader_animation);
        // Started through post so the frame animation begins once the view is attached; the text
        // timers are chained from there.
        loaderImageView.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) loaderImageView.getBackground();
                frameAnimation.start();
                setLoadingRestosAnimation(loaderImageView,loaderTextView,linearLayoutLoaderLoading,linearLayoutLoaderConnecting);
            }
        });
    }

    private void setLoadingRestosAnimation(final ImageView loaderImageView,final TextView loaderTextView,final LinearLayout linearLayoutLoaderLoading,final LinearLayout linearLayoutLoaderConnecting)
    {
        // After 2500 ms, shows the first loader message and schedules the next step.
        loaderTextView.postDelayed(new Runnable() {
           @Override
           public void run() {
               loaderTextView.setText(loader_loading_restos);
               loaderTextView.setVisibility(View.VISIBLE);
               setStillLoadingRestosAnimation(loaderImageView,loaderTextView,linearLayoutLoaderLoading,linearLayoutLoaderConnecting);
           }
        }, 2500);
    }

    private void setStillLoadingRestosAnimation(final ImageView loaderImageView,final TextView loaderTextView,final LinearLayout linearLayoutLoaderLoading,final LinearLayout linearLayoutLoaderConnecting)
    {
        // Another 2500 ms later, swaps in the second message; the text stays visible.
        loaderTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loaderTextView.setText(loader_still_loading_restos);
                setThunderBolt(loaderImageView,linearLayoutLoaderLoading,linearLayoutLoaderConnecting);
            }
        }, 2500);
    }

    private void setThunderBolt(final ImageView loaderImageView,final LinearLayout linearLayoutLoaderLoading,final LinearLayout linearLayoutLoaderConnecting)
    {
        // 7500 ms after the second message, stops the frame animation and swaps the loading panel
        // for the connecting panel.
        linearLayoutLoaderLoading.postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) loaderImageView.getBackground();
                frameAnimation.stop();
                linearLayoutLoaderLoading.setVisibility(View.GONE);
                linearLayoutLoaderConnecting.setVisibility(View.VISIBLE);
            }
        }, 7500);
    }

	/**
	 * Selects what PedidosYaClient.onPreExecute shows: NORMAL a tinted progress spinner, CUSTOM
	 * the animated loader, NONE nothing.
	 */
	public enum DialogType {
		NORMAL,
        CUSTOM,
		NONE
	}
}
