/*
 * Shows a map whose centre, under a fixed pin, is the place being chosen; confirming returns the
 * camera target as a Pair of latitude and longitude, together with the session. Launch extras
 * decide where the map starts: a single street centres on it, other street lists or an address
 * start a geocoding search by city and country, and bare coordinates centre on them. A list lets
 * the user jump between candidate streets. Each map drag lifts and drops the pin, then schedules a
 * static-map pixel test that hides the confirm button over water. latitude and longitude, written
 * by the camera listener, are shared by the confirm handler and that test.
 */
package com.privodex.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.privodex.activities.customviews.OddCitiesMapViewGroup;
import com.privodex.model.Address;
import com.privodex.model.City;
import com.privodex.model.Session;
import com.privodex.model.Street;
import com.privodex.services.core.JSONClient;
import com.privodex.services.core.ServiceTaskCallback;
import com.privodex.services.core.WebClient;
import com.privodex.services.googlemaps.Geometry;
import com.privodex.services.googlemaps.GoogleFindLocationResult;
import com.privodex.services.googlemaps.GoogleFindLocationTask;
import com.privodex.utils.Pair;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import unnamed.R;
import unnamed.OddCitiesMapCallback;
import unnamed.OddCitiesMapListener;
import unnamed.StreetAdapter2;

/**
 * Activity that lets the user pick a location on a map and returns its coordinates.
 */
public class OddCitiesMapActivity extends BaseActivity implements OnMapReadyCallback, OddCitiesMapListener,
		OddCitiesMapCallback {

	ViewGroup container;
	GoogleMap googleMap;
	LinearLayout confirmPanel;
	Button confirmButton;
	OddCitiesMapViewGroup mapOverlay;
	ImageView pinImage;
	ImageView pinShadow;
	ListView streetList;
	LinearLayout headerLayout;
	TextView titleView;
	TextView subtitleView;
	TextView hintView;
	StreetAdapter2 streetAdapter;

	ArrayList<Street> streets;
	City city;
	Address address;

	private GoogleFindLocationTask locationTask;

	/**
	 * Counts fallback geocoding searches: startLocationSearch sends the street only while it is 0,
	 * and handleLocationResult allows at most one retry.
	 */
	int retryCount = 0;
	/**
	 * Hold the latest camera target; they stay 0.0 until the first camera change, so confirming
	 * before one returns (0.0, 0.0).
	 */
	double latitude = 0.0f;
	double longitude = 0.0f;
	Pair<Double, Double> coordinates;
	/**
	 * Replaced in onCreate by 50 dp in pixels, for example 100 at a density of 2.0; both pin
	 * animations move by this many pixels.
	 */
	int pinOffset = 50;
	/**
	 * Zoom for jumping to a tapped street; onMapReady also centres at 15, while geocoded places
	 * use 13.
	 */
	private int zoomLevel = 15;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_odd_cities_map);
		container = (ViewGroup) findViewById(R.id.odd_cities_container);

		pinOffset = (int) (50.0f * displayMetrics.density);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map_fragment);
		// googleMap stays null until onMapReady is called back, so every handler that reads it
		// relies on the map being ready first.
		mapFragment.getMapAsync(this);
		confirmPanel = (LinearLayout) findViewById(R.id.confirm_panel);
		mapOverlay = (OddCitiesMapViewGroup) findViewById(R.id.map_overlay);
		// The activity is passed to the overlay in both roles it implements, OddCitiesMapListener
		// and OddCitiesMapCallback.
		mapOverlay.setListeners(this, this);
		headerLayout = (LinearLayout) findViewById(R.id.header_layout);
		titleView = (TextView) findViewById(R.id.title_text);
		subtitleView = (TextView) findViewById(R.id.subtitle_text);
		hintView = (TextView) findViewById(R.id.hint_text);
		pinImage = (ImageView) findViewById(R.id.pin_image);
		pinShadow = (ImageView) findViewById(R.id.pin_shadow);
		confirmButton = (Button) findViewById(R.id.confirm_button);
		streetList = (ListView) findViewById(R.id.street_list);

		titleView.setTypeface(robotoLight);
		subtitleView.setTypeface(robotoBold);
		hintView.setTypeface(robotoLight);
		confirmButton.setTypeface(robotoRegular);

		setupCustomActionBar(getString(R.string.odd_cities_title), false, container, false);

		Intent intent = getIntent();
		// Each key read here must match the one written in onSaveInstanceState.
		if (savedInstanceState != null) {
			session = (Session) savedInstanceState.getSerializable("extra_session");
			streets = (ArrayList<Street>) savedInstanceState.getSerializable("extra_street");
			address = (Address) savedInstanceState.getSerializable("extra_address");
			city = (City) savedInstanceState.getSerializable("extra_city");
			coordinates = (Pair<Double, Double>) savedInstanceState.getSerializable("coordinates");
		} else {
			session = (Session) intent.getSerializableExtra("extra_session");
			streets = (ArrayList<Street>) intent.getSerializableExtra("extra_street");
			address = (Address) intent.getSerializableExtra("extra_address");
			city = (City) intent.getSerializableExtra("extra_city");
			coordinates = (Pair<Double, Double>) intent.getSerializableExtra("coordinates");
		}
		// The street list appears only with at least one street; the hint is hidden and the titles
		// use the single or multiple wording by count.
		if ((streets != null) && (streets.size() >= 1)) {

			hintView.setVisibility(View.GONE);

			if (streets.size() == 1) {
				titleView.setText(getString(R.string.single_street_title));
				subtitleView.setText(getString(R.string.single_street_subtitle));
			} else {
				titleView.setText(getString(R.string.multiple_streets_title));
				subtitleView.setText(getString(R.string.multiple_streets_subtitle));
			}

			streetList.setVisibility(View.VISIBLE);
			streetList.bringToFront();

			streetAdapter = new StreetAdapter2(this, streets, robotoLight, robotoRegular);
			streetList.setAdapter(streetAdapter);

			streetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					StreetAdapter2 adapter = (StreetAdapter2) parent.getAdapter();
					Street clickedStreet = adapter.getItem(position);

					// Selection is exclusive: every street is cleared before the tapped one is
					// marked, then the adapter redraws.
					for (int i = 0; i < adapter.getCount(); i++) {
						adapter.getItem(i).setSelected(false);
					}
					clickedStreet.setSelected(true);
					adapter.notifyDataSetChanged();
					// A street missing either coordinate only changes selection; the map, button
					// and titles stay as they were. Coordinates are strings parsed with
					// Double.parseDouble.
					if ((clickedStreet.getLatitude() != null) && (clickedStreet.getLongitude() != null)) {
						LatLng coords = new LatLng(Double.parseDouble(clickedStreet.getLatitude()),
								Double.parseDouble(clickedStreet.getLongitude()));
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, zoomLevel));
						// Shows the confirm button again in case an earlier water check hid it.
						if (confirmButton.getVisibility() == View.GONE) {
							confirmButton.setVisibility(View.VISIBLE);
						}

						// Always true here, since the list exists only when streets has an entry,
						// so any tap with coordinates switches to the single-street wording.
						if (streets.size() >= 1) {
							titleView.setText(getString(R.string.single_street_title));
							subtitleView.setText(getString(R.string.single_street_subtitle));
						}
					}

				}
			});
		}

	}

	@Override
	public void onMapReady(GoogleMap map) {
		LatLng position = null;
		googleMap = map;

		// Cases are checked in order: exactly one street with coordinates gives the position; a
		// street without them, a street list of any other size, or an address, starts a search; coordinates count only without streets and
		// address. With none of these the map stays put.
		if ((streets != null) && (streets.size() == 1)) {
			if ((streets.get(0).getLatitude() != null) && (streets.get(0).getLongitude() != null)) {
				position = new LatLng(Double.valueOf(streets.get(0).getLatitude()).doubleValue(),
						Double.valueOf(streets.get(0).getLongitude()).doubleValue());
			} else {
				startLocationSearch();
			}
		} else if ((streets != null) && ((streets.size() == 0) || (streets.size() > 1))) {
			startLocationSearch();
		} else if (address != null) {
			startLocationSearch();
		} else if (coordinates != null) {
			position = new LatLng(coordinates.first().doubleValue(), coordinates.second().doubleValue());
		}

		confirmPanel.setVisibility(View.VISIBLE);

		googleMap.setMyLocationEnabled(false);
		// position is set only in the single-street and coordinates cases; searched places are
		// applied later in handleLocationResult.
		if (position != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
		}

		// The camera target feeds latitude and longitude, which the confirm handler and the water
		// test read.
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				latitude = cameraPosition.target.latitude;
				longitude = cameraPosition.target.longitude;
			}
		});

	}

	public void onConfirmOddCityClick(View v) {
		Intent i = new Intent();
		// Returns the current camera target, not the coordinates the activity was started with.
		i.putExtra("coordinates", new Pair<Double, Double>(latitude, longitude));
		i.putExtra("extra_session", session);
		setResult(RESULT_OK, i);
		finish();
	}

	private ServiceTaskCallback<GoogleFindLocationResult> locationCallback = new ServiceTaskCallback<GoogleFindLocationResult>() {
		@Override
		public void onSuccess(GoogleFindLocationResult result) {
			handleLocationResult(result);
		}

		public void handleLocationResult(GoogleFindLocationResult result) {
			Geometry geo = null;
			// With several results the first typed both "locality" and "political" is used; a
			// single result is used as is; otherwise geo stays null.
			if (result.getResults().size() > 1) {
				for (int i = 0; i < result.getResults().size(); i++) {
					if (result.getResults().get(i).getTypes().contains("locality")
							&& result.getResults().get(i).getTypes().contains("political")) {
						geo = result.getResults().get(i).getGeometry();
						break;
					}
				}
			} else if (result.getResults().size() == 1) {
				geo = result.getResults().get(0).getGeometry();
			}

			if (geo != null) {
				LatLng coords = new LatLng(geo.getLocation().getLatitude(), geo.getLocation()
						.getLongitude());

				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 13.0f));
			} else {
				// Retrying needs an address: the first miss raises retryCount to 1 and searches
				// city and country only; a second miss stops, since retryCount is no longer below
				// 1.
				if (address != null) {
					if (retryCount < 1) {
						retryCount++;
						startLocationSearch();
					}
				}
			}

		}

		@Override
		public void onFail() {
			// Any exception from showing the dialog is printed instead of leaving the callback.
			try {
				showDialog(59);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRefreshToken() {
			initApplication();
		}
	};

	private void startLocationSearch() {
		// A new task is built for each search; the field keeps the latest so onDestroy can cancel
		// it.
		locationTask = new GoogleFindLocationTask(this, JSONClient.DialogType.NORMAL);
		locationTask.setCallback(locationCallback);
		// Example: with a street and retryCount 0 the query carries street, city name and country
		// name; after a retry, or with a null or empty street, only city and country are sent.
		// city must be non-null in every branch.
		if ((address != null) && (address.getStreet() != null) && (!address.getStreet().equals(""))) {
			if (retryCount == 0) {
				locationTask.execute("", address.getStreet(), city.getName(), "", city
						.getCountry().getName());
			} else {
				locationTask.execute("", "", city.getName(), "", city.getCountry().getName());
			}
		} else {
			locationTask.execute("", "", city.getName(), "", city.getCountry().getName());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		this.setIntent(newIntent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("extra_session", session);
		outState.putSerializable("extra_street", streets);
		outState.putSerializable("extra_city", city);
		// These are the incoming coordinates; the current camera target in latitude and longitude
		// is not saved.
		outState.putSerializable("coordinates", coordinates);
		outState.putSerializable("extra_address", address);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		i.putExtra("extra_session", session);
		// Back and home return RESULT_CANCELED but still hand the session back.
		setResult(RESULT_CANCELED, i);
		finish();
	}

	private void liftPin() {

		// Raises the pin by pinOffset pixels over 500 ms; fillAfter keeps it raised until dropPin
		// replaces the animation.
		TranslateAnimation pinLift = new TranslateAnimation(0, 0, 0, -pinOffset);
		pinLift.setDuration(500);
		pinLift.setFillAfter(true);
		pinLift.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// The shadow narrows to half its width about its horizontal centre and bottom edge, height
		// unchanged, alongside the lift.
		ScaleAnimation shadowGrow = new ScaleAnimation(1.0f, 0.5f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		shadowGrow.setFillAfter(true);
		shadowGrow.setDuration(500);

		pinShadow.startAnimation(shadowGrow);
		pinImage.startAnimation(pinLift);
	}

	private void dropPin() {
		// Reverses liftPin: the pin falls from -pinOffset back to rest with a bounce in 450 ms,
		// and the shadow widens from half to full in 400 ms.
		TranslateAnimation pinDrop = new TranslateAnimation(0, 0, -pinOffset, 0);
		pinDrop.setInterpolator(new BounceInterpolator());
		pinDrop.setDuration(450);
		pinDrop.setFillAfter(true);
		pinDrop.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		ScaleAnimation shadowGrow = new ScaleAnimation(0.5f, 1.0f, 1.0f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		shadowGrow.setFillAfter(true);
		shadowGrow.setDuration(400);
		shadowGrow.setInterpolator(new BounceInterpolator());

		pinShadow.startAnimation(shadowGrow);
		pinImage.startAnimation(pinDrop);
	}

	@Override
	public void onMapDragStarted() {
		// streetAdapter exists exactly when streets is non-empty, because onCreate creates it
		// under the same condition, so this guard also keeps the adapter call off null.
		if (streets != null && streets.size() > 0) {
			for (Street street : streets) {
				street.setSelected(false);
			}
			streetAdapter.notifyDataSetChanged();
		}
		liftPin();
	}

	@Override
	public void onMapDragEnded() {
		dropPin();
		// The water test runs 800 ms after the drop; onDestroy removes any run still pending.
		handler.postDelayed(waterCheckRunnable, 800);
	}

	Handler handler = new Handler();
	Runnable waterCheckRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// An exception while starting the task is printed and ignored, leaving the confirm
				// button as it was.
				new WaterCheckTask().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the latest geocoding task with its dialog and removes a pending water check when
		// the activity goes away.
		if (locationTask != null) {
			locationTask.cancelDialog();
			locationTask.cancel(true);
		}
		if (handler != null) {
			handler.removeCallbacks(waterCheckRunnable);
		}
	}

	class WaterCheckTask extends AsyncTask<Void, Void, Boolean> {

		private Exception error;

		@Override
		protected Boolean doInBackground(Void... params) {
			return checkForWater(params);
		}

		protected Boolean checkForWater(Void... info) {
			// Gives true or false from the pixel test, or null when the request or decoding
			// throws; latitude and longitude are read once when the URL is built.
			Boolean water = null;
			try {

				// A one-pixel static map with water drawn in a fixed colour tells whether the centre is water
				URL url = new URL(
						WebClient.GOOGLE_STATIC_MAPS_API + "?scale=2&center="
								+ latitude
								+ ","
								+ longitude
								+ "&zoom=13&size=1x1&sensor=false&maptype=roadmap&style=feature:water%7Csaturation:100%7Chue:0x2200ff");
				URLConnection connection = url.openConnection();
				InputStream pinContent = null;
				try {
					pinContent = connection.getInputStream();
					Bitmap image = BitmapFactory.decodeStream(pinContent);
					int[] onePixel = new int[image.getWidth() * image.getHeight()];
					// Only the top-left pixel is copied into the array, and its colour is compared
					// with one fixed value.
					image.getPixels(onePixel, 0, image.getWidth(), 0, 0, 1, 1);

					if (onePixel[0] == -4475905) {
						water = true;
					} else {
						water = false;
					}
				} finally {
					if (connection instanceof HttpURLConnection) {
						((HttpURLConnection) connection).disconnect();
					}
					if (pinContent != null) {
						pinContent.close();
					}
				}

			} catch (Exception e) {
				this.error = e;
				water = null;
			}
			return water;

		}

		protected void showWaterResult(Boolean isWaterPicker) {
			// true hides the confirm button with a short toast, false shows it, and null from a
			// failed request leaves it unchanged.
			if ((isWaterPicker != null) && (isWaterPicker.booleanValue() == true)) {
				Toast.makeText(getApplicationContext(), getString(R.string.water_selected_message),
						Toast.LENGTH_SHORT).show();
				confirmButton.setVisibility(View.GONE);
			} else if ((isWaterPicker != null) && (isWaterPicker.booleanValue() != true)) {
				confirmButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showWaterResult(result);
		}
	}

	public void onZoomInClick(View v) {
		googleMap.moveCamera(CameraUpdateFactory.zoomIn());
	}

	public void onZoomOutClick(View v) {
		googleMap.moveCamera(CameraUpdateFactory.zoomOut());
	}

	@Override
	public void onLocationSearchRequested() {
		startLocationSearch();
	}

}
