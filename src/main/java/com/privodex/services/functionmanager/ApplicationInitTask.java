/*
 * Fetches the start-up configuration and spreads it over the app. The reply's system login block,
 * country list, promotion, special tags and loyalty data are copied into the Session given to the
 * constructor and into AppPreferences. onPreExecute keeps an optional user hash from the first
 * parameter, and setServiceCall sends it with the app type. doInBackground then runs the call and
 * applies each setting in a fixed sequence. The first exception ends the sequence and the task
 * returns null, while everything already written stays written.
 */
package com.privodex.services.functionmanager;

import android.app.Activity;
import android.util.Log;

import com.privodex.model.CallTrackingText;
import com.privodex.model.Loyalty;
import com.privodex.model.Session;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.PedidosYaClient;
import com.privodex.utils.Pair;
import com.privodex.utils.AppPreferences;

import java.util.ArrayList;

import unnamed.R;

public class ApplicationInitTask extends PedidosYaClient<ApplicationInitResult> {
	/**
	 * Default value of the app query parameter.
	 */
	private String app = "android";
	/**
	 * Stays null unless onPreExecute receives a non-empty String; Retrofit then leaves the hash
	 * out of the query.
	 */
	private String userHash;

	/**
	 * Receives most of the parsed settings; the one-argument constructor leaves it null.
	 */
	private Session mSession;

	public ApplicationInitTask(Activity context) {
		super(context, ApplicationInitResult.class);
	}

	public ApplicationInitTask(Activity context, Session session) {
		super(context, JSONClient.DialogType.NONE, ApplicationInitResult.class);

		mSession = session;
	}

	public ApplicationInitTask(Activity context, Session session,
			JSONClient.DialogType dialogType) {
		super(context, dialogType, ApplicationInitResult.class);

		// Replaces the default app value with the app_type string resource; the two shorter
		// constructors keep the default.
		this.app = context.getString(R.string.app_type);

		mSession = session;
	}

	// Seteamos la query que le vamos a enviar al Servicio
	@Override
	protected void onPreExecute(Object[] params) {
		try {
			// A missing first parameter or a non-String one throws here; the catch logs it and
			// userHash stays null.
			String aux_userHash = (String) params[0];
			// An empty hash is ignored the same way as null.
			if (aux_userHash != null && !aux_userHash.equals("")) {
				this.userHash = aux_userHash;
			}

		} catch (Exception ex) {
			Log.v("AppInit", "no user hash");
		}
	}

	// creamos la llamada al servicio con los parametros de la query
	@Override
	protected void setServiceCall() {
		serviceCall = retrofit.create(ApplicationInitInterface.class)
				.getApplicationInit(this.app, this.userHash);
	}

	@Override
	protected ApplicationInitResult doInBackground(Object... params) {
		ApplicationInitResult result = null;
		try {
			this.serviceName = ApplicationInitInterface.serviceName;
			result = super.callWS(params);

			// The token is trimmed first, then every occurrence of the word Bearer is removed
			// before the token is stored.
			String token =
					result.getLoginSystemResult().getAPIToken().trim()
							.replace("Bearer", "");
			AppPreferences.setApiToken(context.getApplicationContext(), token);

            // Six keys are copied in this block, a staging and a production key for each of the
            // ar, br and cl groups. Any missing nested block throws and ends the whole method.
            if(result.getLoginSystemResult().getMercadoPagoKeys() != null) {

                String key_ar_stg = result.getLoginSystemResult().getMercadoPagoKeys().getAr_key().getStg_key().getKey();
                AppPreferences.setStgKeyAr(context.getApplicationContext(), key_ar_stg);
                String key_ar_prod = result.getLoginSystemResult().getMercadoPagoKeys().getAr_key().getProd_key().getKey();
                AppPreferences.setProdKeyAr(context.getApplicationContext(), key_ar_prod);
                String key_br_stg = result.getLoginSystemResult().getMercadoPagoKeys().getBr_key().getStg_key().getKey();
                AppPreferences.setStgKeyBr(context.getApplicationContext(), key_br_stg);
                String key_br_prod = result.getLoginSystemResult().getMercadoPagoKeys().getBr_key().getProd_key().getKey();
                AppPreferences.setProdKeyBr(context.getApplicationContext(), key_br_prod);
                String key_cl_stg = result.getLoginSystemResult().getMercadoPagoKeys().getCl_key().getStg_key().getKey();
                AppPreferences.setStgKeyCl(context.getApplicationContext(), key_cl_stg);
                String key_cl_prod = result.getLoginSystemResult().getMercadoPagoKeys().getCl_key().getProd_key().getKey();
                AppPreferences.setProdKeyCl(context.getApplicationContext(), key_cl_prod);
            }

            // These two key sets go only to the session, and only when present, so the session
            // keeps its earlier value otherwise.
            if(result.getLoginSystemResult().getVisaNetKeys() != null)
                mSession.setVisanetKeys(result.getLoginSystemResult().getVisaNetKeys());

            if(result.getLoginSystemResult().getEdenredKeys() != null)
                mSession.setEdenredKeys(result.getLoginSystemResult().getEdenredKeys());

            // A null flag leaves the stored preference unchanged; a non-null value is unboxed and
            // saved.
            if(result.getLoginSystemResult().isGoogleTagManager() != null) {
                boolean useGtmDh = result.getLoginSystemResult().isGoogleTagManager();

                AppPreferences.setUseGtmDh(context.getApplicationContext(),
                        useGtmDh);
            }

            String countryEnableNewCategories = result.getLoginSystemResult().getCountryEnableNewCategories();
            // A comma list such as "a,b" becomes two entries, and split doesn't trim them. A null
            // or blank list leaves the session untouched.
            if (countryEnableNewCategories != null && !countryEnableNewCategories.trim().equals("") && mSession != null){
                mSession.setCountryEnableNewCategories(countryEnableNewCategories.split(","));
            }

            boolean lastOrderConfirmed = result.getLoginSystemResult().isLastOrderConfirmed();

            AppPreferences
                    .setLastOrderConfirmed(
                            context.getApplicationContext(), lastOrderConfirmed);

            mSession.setAvailableCuntries(result.getCountries());
            mSession.setCitiesMapperMode(result.getLoginSystemResult()
                    .getCities());
            mSession.setPromotion(result.getPromotion());
            // Special tags are optional; the tags dictionary is only replaced when the block is
            // present.
            if (result.getSpecialTags() != null)
                mSession.setTagsDictionary(result.getSpecialTags()
                        .initTagsDictionary());

            boolean amplitudeEnabled = result.getLoginSystemResult()
                    .isAmplitude();
            String amplitudeKey = result.getLoginSystemResult()
                    .getAmplitudeKey();

            AppPreferences.setAmplitudeEnabled(
                    context.getApplicationContext(), amplitudeEnabled);
            AppPreferences.setAmplitudeKey(context.getApplicationContext(),
                    amplitudeKey);

            // Collects one (currency, code) pair per country, whether or not that country is
            // selected.
            ArrayList<Pair> currencies = new ArrayList<Pair>();

            // The country whose code equals the country_code string resource becomes the selected
            // country and is saved with its code and id. If several match, the last one wins.
            // Example: with countries A and B where only B matches, B is selected and currencies
            // holds two pairs.
            for (int i = 0; i < result.getCountries().size(); i++) {
                if (result
                        .getCountries()
                        .get(i)
                        .getCode()
                        .equals(context
                                .getString(R.string.country_code))) {
                    mSession.setSelectedCountry(result.getCountries().get(i));
                    AppPreferences.setCountry(
                            context.getApplicationContext(), result
                                    .getCountries().get(i));
                    AppPreferences.setCityCode(context.getApplicationContext(),
                            result.getCountries().get(i).getCode());
                    AppPreferences.setCityId(context.getApplicationContext(),
                            result.getCountries().get(i).getId());
                }

                currencies.add(new Pair(result.getCountries().get(i)
                        .getCurrency(), result.getCountries().get(i).getCode()));
            }

            AppPreferences.setCurrencies(context.getApplicationContext(),
                    currencies);

            String[] countryEnableSMS = result.getLoginSystemResult().getCountryEnableSMS();
            // Unlike the comma lists around it, this value already arrives as an array and only
            // needs to be non-null.
            if (countryEnableSMS != null && mSession != null) {
                mSession.setCountriesEnableSMS(countryEnableSMS);
            }

            String countryEnableExitPoll = result.getLoginSystemResult().getCountryEnableExitPoll();
            if (countryEnableExitPoll != null && !countryEnableExitPoll.trim().equals("") && mSession != null) {
                mSession.setCountryEnableExitPoll(countryEnableExitPoll.split(","));
            }

            String countryEnabledCallTracking = result.getLoginSystemResult().getCountryEnabledCallTracking();
            if (countryEnabledCallTracking != null && !countryEnabledCallTracking.trim().equals("") && mSession != null) {
                mSession.setCountryEnableCallTracking(countryEnabledCallTracking.split(","));
            }

            String countryOptionalReviewComments = result.getLoginSystemResult().getCountryOptionalReviewComments();
            if (countryOptionalReviewComments != null && !countryOptionalReviewComments.trim().equals("") && mSession != null) {
                mSession.setCountryOptionalReviewComments(countryOptionalReviewComments.split(","));
            }

            Loyalty loyalty = result.getLoyalty();
            // This flag is copied every time, while loyalty data replaces the session's value only
            // when present.
            mSession.setHideUserOrdersCountInComments(result.getLoginSystemResult().isHideUserOrdersCountInComments());
            if (loyalty != null) {
                mSession.setLoyalty(loyalty);
            }

            ArrayList<CallTrackingText> callTrackingText = result.getLoginSystemResult().getCallTrackingText();
            if (callTrackingText != null) {
                mSession.setCallTrackingText(callTrackingText);
            }

            // The remaining values are copied as they are, with no presence checks.
            mSession.setHomeBannersAutoRotation(result.getLoginSystemResult().isHomeBannersAutoRotation());
            mSession.setHomeBannersRotationDelay(result.getLoginSystemResult().getHomeBannersRotationDelay());
            mSession.setHomeFPAutoRotation(result.getLoginSystemResult().isHomeFPAutoRotation());
            mSession.setHomeFPRotationDelay(result.getLoginSystemResult().getHomeFPRotationDelay());
            mSession.setFeaturedProductsEnabled(result.getLoginSystemResult().isFeaturedProductsEnabled());
            mSession.setNoSmsFlowEnabled(result.getLoginSystemResult().isNoSmsFlowEnabled());

            mSession.setConfirmMapLimit(result.getLoginSystemResult().getConfirmMapLimit());

            mSession.setMundipaggAmexEnabled(result.getLoginSystemResult().isMundipaggAmexEnabled());

            mSession.setDecidirEnabled(result.getLoginSystemResult().isDecidirEnabled());

        } catch (Exception e) {
			e.printStackTrace();
			// Setting result to null here makes any failure after the call return null too, even
			// though a response arrived.
			result = null;
		}
		return result;
	}
}
