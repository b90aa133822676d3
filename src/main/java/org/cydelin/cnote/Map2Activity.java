/*
 * Shows a Google map, pins a starting city, and lets the user add further places picked from
 * MapsPlaceActivity as red-outlined areas or single pins. onCreate builds the layout and title
 * bar, adds a MapFragment and requests the map asynchronously; onMapReady stores the GoogleMap,
 * clears it and pins the start city. The add button opens MapsPlaceActivity for a result, and
 * onActivityResult either recenters on a place already shown or parses the returned coordinate
 * text into micro-degree pairs, adds a city or area, and fits the camera around every place.
 * gPlaces, keyed by title, is the state shared by marker taps, the action dialog and zoomToSeeAll,
 * and it is kept in step with what is drawn on the map. gMap stays null until onMapReady runs, and
 * result handling relies on it having been set.
 */
package org.cydelin.cnote;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBaseFragmentActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class Map2Activity extends MyBaseFragmentActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, MyDialogFragmentList.Callback {
	private static final String TAG = "Map2Activity";
	/**
	 * Zoom used only when recentering on a place that is already shown; onMapReady uses its own
	 * literal zoom values.
	 */
	private final int DEFAULT_ZOOM_LEVEL = 8;

	private LinearLayout titleLayout;
	private TextView titleTextView;
	private String lang;
	/**
	 * Set in onCreate to the free edition sharing the default edition's language, then passed to
	 * MapsPlaceActivity and Name3Activity.
	 */
	private String editionCode = "";

	// ---------- [GOOGLE PLAY SERVICE]
	private GoogleMap gMap;
	/**
	 * Keyed by place title, which is also the marker title, so onInfoWindowClick can find a place
	 * from its tapped marker.
	 */
	private final HashMap<String, Place> gPlaces = new HashMap<String, Place>();
	/**
	 * Remembered when an info window is tapped, so that onFinish can act on the same place after
	 * the dialog returns.
	 */
	private Place onInfoPlace;
	// ----------

    /**
     * The Class Place.
     */
    private static class Place {
        /**
         * onActivityResult handles only 0 as a city; every other type value falls to its default
         * branch and becomes an area.
         */
        private static final int TYPE_CITY = 0;
        private static final int TYPE_AREA = 1;
        private final String title;
        /**
         * Holds degrees, not micro-degrees: one point for a city, the polygon vertices for an
         * area; zoomToSeeAll includes them all.
         */
        private final List<LatLng> points = new ArrayList<LatLng>();
        private Marker marker;
        private Polygon polygon;
        private final int type;

        public Place(int type, String title) {
            this.type = type;
            this.title = title;
        }

        /**
         * Inputs are micro-degrees, and dividing by the double 1e6 keeps the fraction, e.g.
         * 31785384 becomes 31.785384.
         */
        public void addPoint(int latitude, int longitude) {
            points.add(new LatLng(latitude / 1e6, longitude / 1e6));
        }

        /**
         * Only builds the options; the caller adds them to the map and hands the resulting Marker
         * to setMarker.
         */
        public MarkerOptions addMarkerOptions(int latitude, int longitude) {
            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(latitude / 1e6, longitude / 1e6));
            markerOptions.title(title);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.img_pin_cross));
            return markerOptions;
        }

        public List<LatLng> getPoints() {
            return points;
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        public void setPolygon(Polygon polygon) {
            this.polygon = polygon;
        }

        /**
         * Needs setMarker to have been called first, because marker is null until then.
         */
        public LatLng getMarkerPosition() {
            return marker.getPosition();
        }
    }
	
    /**
     * Instantiates a new map2 activity.
     */
    public Map2Activity() {
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        // Skips the back handling if the activity is already finishing, so finish is not requested
        // a second time.
        if (!isFinishing()) {
            super.onBackPressed();
            finish();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both feature requests run before setContentView, which a window feature request must
        // precede.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // no title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 1. *** SetContentView ***
        LayoutInflater layoutInitInflate = LayoutInflater.from(this);
        View layoutInit = layoutInitInflate.inflate(R.layout.activity_map, null);
        setContentView(layoutInit);
        findViewById(R.id.xmlBody).setBackgroundColor(MyTheme.getWallpaperColor(this));

        // Google Play Service
        MapFragment mapFragment = MapFragment.newInstance();
        // The commit is applied later, so the map is not read from the fragment here but delivered
        // through getMapAsync.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frameMapView, mapFragment, "mapFragment");
        fragmentTransaction.commit();
        
        // 2. *** OnCreate Button ***
        titleLayout = (LinearLayout) MyTool.getLayout(this, R.layout.gx_action_bar);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AxTools.dp2px(44.0F));
        titleLayout.setLayoutParams(layoutParams);
        titleLayout.setBackgroundColor(MyTheme.getWallpaperColor(this));
        View view = titleLayout.findViewById(R.id.xmlActionBarHorizontalLine);
        view.setBackgroundColor(MyTheme.getColor(titleLayout.getContext(), R.color.gxWallpaperBlackLightLine));
        // Must run before the title text is set further down, because it assigns titleTextView.
        onCreateButton();
        FrameLayout mapTitlePanel = (FrameLayout) findViewById(R.id.mapTitlePanel);
        mapTitlePanel.addView(titleLayout);
        
        // 3. *** Map Initialize ***
        try {
			MapsInitializer.initialize(this);
		} catch (Exception e) {
			Toast.makeText(this, "Google Play Services not being installed. Please install it.", Toast.LENGTH_LONG).show();
			AxDebug.error(TAG, "NoPlayServices" + e.getMessage());
			finish();
		}
		// 3. *** Map Setup ***
        mapFragment.getMapAsync(this); // invokes onMapReady()
        
		// 4. *** OnCreate Display ***
        editionCode = MyDB.getFreeEditionCodeWithSameLang(MyDB.getDefaultEditionCode());
		titleTextView.setText(getResources().getString(R.string.MainBtnMap) + 
				" (" + MyDB.getEditionName(editionCode) + ")");
		// The language comes from the default edition, not from editionCode; onMapReady uses it to
		// choose the start city's title.
		lang = MyDB.getEditionLang(MyDB.getDefaultEditionCode());
	}
    
	// ---------- [CONTROLLER] ----------

	/**
	 * Creates the each button.
	 *
	 * @param buttonId the button id
	 *
	 * @return the image button
	 */
	private ImageButton onCreateEachBtn(final int buttonId) {
    	ImageButton button = (ImageButton) titleLayout.findViewById(buttonId);
    	button.setVisibility(View.GONE);
    	return button;
	}

    /**
     * On create button.
     */
    private void onCreateButton() {
    	titleTextView = (TextView) titleLayout.findViewById(R.id.title_txt);
    	final ImageButton addBtn = (ImageButton) titleLayout.findViewById(R.id.title_btn_add);
    	addBtn.setVisibility(View.VISIBLE);
    	// Opens the place picker for the current edition; the picked place comes back through
    	// onActivityResult.
    	addBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			// Without a connection only a toast is shown and the picker is not opened.
			if (!AxTools.isOnline(Map2Activity.this)) { Toast.makeText(Map2Activity.this, R.string.MsgNoInternet,Toast.LENGTH_SHORT).show(); return; }
			Intent intent = new Intent(Map2Activity.this, MapsPlaceActivity.class);
			intent.putExtra("extraEdition", editionCode);
			intent.putExtra("extraAnimation", R.anim.slide_in_right);
			// Request code REQUEST_BX_MAP must match the check in onActivityResult.
			startActivityForResult(intent, MyConst.REQUEST_BX_MAP);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    	}});
    	// A short press finishes this activity; a long press vibrates and jumps to MainActivity
    	// instead.
    	ImageButton iBtn = (ImageButton) titleLayout.findViewById(R.id.title_btn_back); // Back or Home Button
    	iBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
    		onClickBack(v);
    	}});
    	iBtn.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View v) {
    		return onClickHome(v);
    	}});
    } 

	/**
	 * On activity result.
	 *
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param data the data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MapsPlaceActivity sets RESULT_CANCELED in its onCreate, so backing out of the picker
		// without a choice is ignored here.
		if (requestCode == MyConst.REQUEST_BX_MAP && resultCode == RESULT_OK && data != null) {
			// The key is the place title and serves as both the gPlaces key and the marker title.
			String key = data.getStringExtra("extraKey");
			// A place that is already pinned is only recentered on, not added again.
			if (isShown(key)) {
				gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						gPlaces.get(key).getMarkerPosition(), DEFAULT_ZOOM_LEVEL));
			} else {
				// The tag is expected to be an integer matching the Place type constants; text
				// that is not a number throws NumberFormatException.
				final int type = Integer.parseInt(data.getStringExtra("extraTag"));
				String tagValue = data.getStringExtra("extraTagValue");
				if (tagValue == null || tagValue.equals("")) {
					AxDebug.fix(this, "getStringExtra:" + key);
				} else {
					// The value alternates latitude and longitude in degrees, e.g.
					// "31.5,35.2,31.6,35.3" yields four values, which form two pairs.
					String[] points = tagValue.split(",");
					int size = points.length;
					// An odd count drops the last value, e.g. five values give size 4 and two
					// pairs.
					if (size / 2 * 2 != size) {
						size = size - 1;
					} 
					AxDebug.info(this, points.length + "," + (size / 2) + " type:" + type);
					double[][] locations = new double[size / 2][2];
					int counter = 0;
					for (int i = 0; i < size; i = i + 2, counter++) {
						try {
							AxDebug.info(this, i + ".Place_" + key + "_Points_" + points[i] + "_" + points[i + 1]);
							// Anything from a slash onward is discarded, e.g. "31.5/2" becomes
							// "31.5".
							int idx = points[i].indexOf("/");
							if (idx >= 0) {
								points[i] = points[i].substring(0, idx);
							}
							idx = points[i + 1].indexOf("/");
							if (idx >= 0) {
								points[i + 1] = points[i + 1].substring(0, idx);
							}
							// Scaled to micro-degrees to match the int inputs of addCity and
							// addArea, e.g. 31.5 becomes 31500000.
							locations[counter][0] = Double.valueOf(points[i]) * 1000000;
							locations[counter][1] = Double.valueOf(points[i + 1]) * 1000000;
						} catch (Exception ne) {
							AxDebug.error(this, i + ".Place_" + key + "_Points_" + points[i] + "_" + points[i + 1] + "***Error***");
							AxDebug.fix(this, "Place_" + key + "_Points_" + points[i] + "_" + points[i + 1]);
							// Undoes the loop's counter++ so the next good pair overwrites this
							// row; counter therefore ends as the number of pairs that parsed.
							counter--;
						}
					}
					// counter is 0 when no pair of values could be parsed.
					if (counter == 0) {
						return;
					}
					switch (type) {
					case Place.TYPE_CITY:
						// A city uses only the first parsed pair, even when more pairs were sent.
						addCity(key, (int) locations[0][0], (int) locations[0][1]);
						break;
					default:
						// copyOf trims the unused trailing rows left behind when some pairs failed
						// to parse.
						addArea(key, Arrays.copyOf(locations, counter));
						break;
					}
					zoomToSeeAll();
				}
			}
		}
	}

	/**
	 * On click back.
	 *
	 * @param view the view
	 */
	private void onClickBack(View view) {
    	finish();
	}

	/**
	 * On click home.
	 *
	 * @param view the view
	 *
	 * @return true, if successful
	 */
	@SuppressLint("InlinedApi")
	private boolean onClickHome(View view) {
    	AxDebug.debug(this, "Vibrate");
    	AxTools.vibrate(this);
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(AxTools.getTopActivityFlags());
        startActivity(mainIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
	}
	
	/**
	 * On info window click.
	 *
	 * @param marker the marker
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		AxDebug.debug(this);
		// Marker titles equal gPlaces keys, so only markers created by addCity or addArea are
		// found here.
		onInfoPlace = gPlaces.get(marker.getTitle());
		if (onInfoPlace != null) {
			Resources resources = this.getResources();
			String[] actions = {
					resources.getString(R.string.BtnScripture)
					, resources.getString(R.string.BtnDelete)
					, resources.getString(R.string.BtnDeleteAll)
			};
			// Offers three actions whose indexes 0, 1 and 2 are handled by onFinish.
			MyDialogFragmentList.newInstance(this, this, onInfoPlace.title, 0, actions, -1).show();
		}
	}

	@Override
	public void onFinish(MyDialogFragmentList dialog, int selectedPosition) {
		// -1 means nothing was chosen; the method returns here without dismissing the dialog.
		if (selectedPosition == -1) {
			return;
		}
		switch (selectedPosition) {
		case 0: {
			Intent intent = new Intent(this, Name3Activity.class);
			intent.putExtra("extraEdition", editionCode);
			intent.putExtra("extraKey", onInfoPlace.title);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		} case 1: {
			// Only areas carry a polygon; a city's polygon field stays null.
			if (onInfoPlace.type == Place.TYPE_AREA) {
				onInfoPlace.polygon.remove();
			}
			onInfoPlace.marker.remove();
			gPlaces.remove(onInfoPlace.title);
			break;
		} case 2: {
			// Clears the start city too; gMap.clear removes every marker and polygon at once.
			gPlaces.clear();
			gMap.clear();
			break;
		}}
		dialog.dismiss();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Clearing here drops every place added so far and re-pins only the starting city.
		if (googleMap == null) {
			Toast.makeText(this, "Google Map is not ready. Try Later.", Toast.LENGTH_LONG).show();
			AxDebug.error(TAG, "Google Map is not ready");
			finish();
			return;
		}
		gMap = googleMap;
        gMap.clear();
        // Registers this activity so a tap on an info window reaches onInfoWindowClick.
        gMap.setOnInfoWindowClickListener(this);
        gPlaces.clear();
        final String cityName = lang.equalsIgnoreCase("eng") ? "Jerusalem" : "\u8036\u8def\u6492\u51b7"; 
        // Micro-degrees, which Place.addPoint turns into 31.785384, 35.211868.
        addCity(cityName, 31785384, 35211868);
        gMap.getUiSettings().setZoomControlsEnabled(false);
		// After 200 ms the camera is placed on the start city at zoom 3 and then animated to zoom
		// 8 over 2000 ms.
		AxTools.runLater(200, new Runnable() { @Override public void run() {
			
			gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gPlaces.get(cityName).getMarkerPosition(), 3));
			gMap.animateCamera(CameraUpdateFactory.zoomTo(8), 2000, null);
			
		}});
	}

	/**
	 * On resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Only warns; the activity stays open without a connection.
		if (!AxTools.isOnline(this)) {
			Toast.makeText(this, R.string.MsgNoInternet, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Adds the city.
	 *
	 * @param title the title
	 * @param latitude the latitude
	 * @param longitude the longitude
	 */
	private void addCity(String title, int latitude, int longitude) { // latitude,longitude * 1000000
		try {
			Place place = new Place(Place.TYPE_CITY, title);
			place.addPoint(latitude, longitude);
			MarkerOptions markerOptions = place.addMarkerOptions(latitude, longitude);
			markerOptions.visible(true);
			// Throws if gMap is still null; the catch then shows a toast and the place is never
			// stored in gPlaces.
			Marker myMarker = gMap.addMarker(markerOptions);
			myMarker.showInfoWindow();
			place.setMarker(myMarker);
			// A title that is already present replaces the earlier entry in the map of places.
			gPlaces.put(title, place);
		} catch (Exception e) {
			Toast.makeText(this, "Google Map is not ready to pin city. Try Later.", Toast.LENGTH_LONG).show();
			AxDebug.error(TAG, "PinCity" + e.getMessage());
		}
	}

	/**
	 * Adds the area.
	 *
	 * @param title the title
	 * @param locations the locations
	 */
	private void addArea(String title, double[][] locations) {  // latitude,longitude * 1000000
		try {
			Place place = new Place(Place.TYPE_AREA, title);
			for (double[] location : locations) {
				// The cast drops any fraction of a micro-degree before addPoint converts back to
				// degrees.
				place.addPoint((int) location[0], (int) location[1]);
			}
			List<LatLng> points = place.getPoints();
			PolygonOptions polygonOptions = new PolygonOptions();
			for (int i = 0; i < points.size(); i++) {
				polygonOptions.add(points.get(i));
			}
            polygonOptions.strokeColor(Color.RED);
            polygonOptions.strokeWidth(3);
            Polygon polygon = gMap.addPolygon(polygonOptions);
            place.setPolygon(polygon);   
            // The area's marker sits on its first vertex and is converted back to micro-degrees
            // for addMarkerOptions.
            final LatLng tailPoint = points.get(0);
			MarkerOptions markerOptions = place.addMarkerOptions((int)(tailPoint.latitude * 1e6), (int)(tailPoint.longitude * 1e6));
			markerOptions.visible(true);
			Marker myMarker = gMap.addMarker(markerOptions);
			myMarker.showInfoWindow();
			place.setMarker(myMarker);
			gPlaces.put(title, place);
			AxDebug.debug(TAG, "AddAreaCompleted");
		} catch (Exception e) {
			Toast.makeText(this, "Google Map is not ready to pin area. Try Later.", Toast.LENGTH_LONG).show();
			AxDebug.error(TAG, "PinArea=" + e.getMessage());
		}
	}
    
	/**
	 * Checks if is shown.
	 *
	 * @param key the key
	 *
	 * @return true, if is shown
	 */
    private boolean isShown(String key) {
		return gPlaces.containsKey(key);
	}

    /**
     * Zoom to see all.
     */
    private void zoomToSeeAll() {
    	// LatLngBounds.Builder.build throws when nothing was included, so an empty map of places
    	// returns early.
    	if (gPlaces.size() == 0) {
    		return;
    	}
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        String key = "";
        for (Map.Entry<String, Place> item : gPlaces.entrySet()) {
        	Place place = item.getValue();
        	// key serves only as a log label; appending stops once it reaches 50 characters,
        	// though the last title can push it past that.
        	if (key.length() < 50) {
        		key += place.title + "(" + place.type + ")";
        	}
        	List<LatLng> points = place.getPoints();
        	for (int i = 0; i < points.size(); i++) {
                builder.include(points.get(i));
        	}
		}
        final LatLngBounds bounds = builder.build();
        try {
            // newLatLngBounds with padding needs a laid-out map and throws IllegalStateException
            // before that, so the fallback waits for onMapLoaded.
            gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        } catch (IllegalStateException e) {
        	Log.e(TAG,"zoomToSellAll");
        	// move the camera once the map has loaded
    		try {
        	     gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() { @Override public void onMapLoaded() {
        	    	 gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
        	     }});
            } catch (Exception e2) {
            	AxDebug.error(TAG, "zoomToSeeAll_place_" + key + " " + e2.getMessage());
    		}
        }
    }
	
}
