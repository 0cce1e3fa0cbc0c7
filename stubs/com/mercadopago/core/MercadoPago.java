// Stand-in for the MercadoPago SDK (not served): builder, the card brand list and card
// tokenisation. No payment service is contacted: a card is tokenised by the app's own backend
// (POST <WebClient.WS>mp/card_tokens?public_key=<key>), and the answer comes back through the
// Retrofit 1.9 callback on the main thread, as the SDK does.
package com.mercadopago.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mercadopago.model.CardToken;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.model.SavedCardToken;
import com.mercadopago.model.Token;
import com.privodex.services.core.WebClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedByteArray;

public class MercadoPago {

    /** Path under the backend base URL that turns card data into a token. */
    public static final String CARD_TOKENS_PATH = "mp/card_tokens";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    private MercadoPago(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public static class Builder {
        private Context context;
        private String publicKey;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public MercadoPago build() {
            if (context == null) {
                throw new IllegalStateException("context is null");
            }
            if (publicKey == null) {
                throw new IllegalStateException("public key is null");
            }
            return new MercadoPago(context, publicKey);
        }
    }

    /**
     * The card brands the SDK knows, with their number prefixes, lengths and security code length.
     */
    public void getPaymentMethods(final Callback<List<PaymentMethod>> callback) {
        // A fixed list of seven brands is posted back with no request made, whereas the SDK loads
        // the payment methods from the MercadoPago API for the public key.
        final List<PaymentMethod> methods = new ArrayList<PaymentMethod>();
        methods.add(new PaymentMethod("visa", "Visa", "4", new int[] {13, 16}, 3, true));
        methods.add(new PaymentMethod("master", "Mastercard", "5[1-5]|2(2[2-9]|[3-6]|7[01]|720)", new int[] {16}, 3, true));
        methods.add(new PaymentMethod("amex", "American Express", "3[47]", new int[] {15}, 4, true));
        methods.add(new PaymentMethod("diners", "Diners", "3(0[0-5]|[68])", new int[] {14, 16}, 3, true));
        methods.add(new PaymentMethod("naranja", "Naranja", "589562", new int[] {16}, 3, false));
        methods.add(new PaymentMethod("nativa", "Nativa", "546553|520053|527601|531847|554472", new int[] {16}, 3, true));
        methods.add(new PaymentMethod("argencard", "Argencard", "501105", new int[] {16}, 3, false));
        final Response response = new Response("mercadopago:payment_methods", 200, "OK",
                Collections.<Header>emptyList(), null);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.success(methods, response);
            }
        });
    }

    public void createToken(SavedCardToken savedCardToken, Callback<Token> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("card_id", savedCardToken.getCardId());
        body.addProperty("security_code", savedCardToken.getSecurityCode());
        postCardToken(body, callback);
    }

    public void createToken(CardToken cardToken, Callback<Token> callback) {
        JsonObject identification = new JsonObject();
        identification.addProperty("type", cardToken.getIdentificationType());
        identification.addProperty("number", cardToken.getIdentificationNumber());
        JsonObject cardholder = new JsonObject();
        cardholder.addProperty("name", cardToken.getCardholderName());
        cardholder.add("identification", identification);

        JsonObject body = new JsonObject();
        body.addProperty("card_number", cardToken.getCardNumber());
        body.addProperty("expiration_month", cardToken.getExpirationMonth());
        body.addProperty("expiration_year", cardToken.getExpirationYear());
        body.addProperty("security_code", cardToken.getSecurityCode());
        body.add("cardholder", cardholder);
        postCardToken(body, callback);
    }

    private void postCardToken(JsonObject body, final Callback<Token> callback) {
        final String url = HttpUrl.parse(WebClient.WS + CARD_TOKENS_PATH).newBuilder()
                .addQueryParameter("public_key", publicKey).build().toString();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, gson.toJson(body)))
                .build();

        HTTP.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                deliverFailure(callback, RetrofitError.networkError(url, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response httpResponse) {
                byte[] bytes;
                try {
                    bytes = httpResponse.body() == null ? new byte[0] : httpResponse.body().bytes();
                } catch (IOException e) {
                    deliverFailure(callback, RetrofitError.networkError(url, e));
                    return;
                } finally {
                    httpResponse.close();
                }

                List<Header> headers = new ArrayList<Header>();
                for (String name : httpResponse.headers().names()) {
                    headers.add(new Header(name, httpResponse.header(name)));
                }
                String mimeType = httpResponse.header("Content-Type", "application/json");
                final Response response = new Response(url, httpResponse.code(), httpResponse.message(),
                        headers, new TypedByteArray(mimeType, bytes));

                if (!httpResponse.isSuccessful()) {
                    deliverFailure(callback, RetrofitError.httpError(url, response, new GsonConverter(gson), Token.class));
                    return;
                }

                String tokenId = null;
                try {
                    JsonElement id = new JsonParser().parse(new String(bytes, "UTF-8")).getAsJsonObject().get("id");
                    if (id != null && !id.isJsonNull()) {
                        tokenId = id.getAsString();
                    }
                } catch (Exception e) {
                    deliverFailure(callback, RetrofitError.unexpectedError(url, e));
                    return;
                }
                if (tokenId == null) {
                    deliverFailure(callback, RetrofitError.unexpectedError(url, new IllegalStateException("token without id")));
                    return;
                }

                // Only the id is taken from the answer, whereas the SDK converts the whole JSON
                // body into its Token.
                final Token token = new Token(tokenId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.success(token, response);
                    }
                });
            }
        });
    }

    private void deliverFailure(final Callback<Token> callback, final RetrofitError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.failure(error);
            }
        });
    }
}
