package app.busstops.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.LogUtils;
import app.model.BusStop2;
import app.prefs.NearbyPrefs;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract;
import com.alnoria.android.busalicante.ui.activities.BusLinesEstimatedTimeActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clase NearbyStopsFragment
 *
 * Descripcion:
 * Fragment para visualizar las paradas más cercanas en una lista y en un mapa.
 *
 */

public class NearbyStopsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.InfoWindowAdapter, SwipeRefreshLayout.OnRefreshListener, OnMapReadyCallback {

	private static final String TAG = NearbyStopsFragment.class.getSimpleName();

	private MapView mapView;

	private GoogleMap googleMap;

	private ListView listView;

	private TextView emptyView;

	private ProgressBar progressBar;

	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Variable con la ultima localizacion del usuario
 	 */
	private Location lastLocation;

	/**
	 * Diferentes objetos necesarios para el funcionamiento de la API de Google Maps y
	 * la localización, así como para el almacenamiento de los items en la lista.
	 */
	private Map<Marker, BusStop2> stopsByMarker;

	private NearbyStopsAdapter adapter;

	GoogleApiClient googleApiClient;

	private View infoWindow;

	/**
	 * Every marker shares this one listener. A marker with no entry in stopsByMarker is ignored.
	 */
	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker poi) {
			BusStop2 busStop = stopsByMarker.get(poi);

			if(busStop != null) {
				Intent i = new Intent(getActivity(), BusLinesEstimatedTimeActivity.class);

				i.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop", busStop.getNumber());
				i.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName", busStop.getName());

				startActivity(i);
			}
        }
    };

	/**
	 * Interfaz para las columnas de la Base de Datos
	 */
	private interface NearbyStopColumns {
		/**
		 * addStopMarkers reads these columns by position: 1 number, 2 name, 3 latitude, 4
		 * longitude.
		 */
		String[] STOP_COLUMNS = {
				"_id",
				"bus_stop_number",
				"bus_stop_name",
				"bus_stop_latitude",
				"bus_stop_longitude"
		};
	}

	/**
	 * Dialog de manera estatica para mensajes de error
	 * de Google Play Services
	 */
	public static class ErrorDialogFragment extends DialogFragment {

		/**
		 * Dialog de varible global
		 */
		private Dialog dialog = null;

		/**
		 * Setter para pasar el dialog y que sea mostrado en la función onCreateDialog
		 */
		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * Override de la función base onCreateDialog
		 *
		 * Retorna el dialog asignado con setDialog
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Returns whatever setDialog stored. A fragment recreated without it shows nothing.
			if (dialog == null) {
				setShowsDialog(false);
			}
			return dialog;
		}
	}

	/**
	 * Metodo para añadir las paradas cercanas al mapa.
	 * Propiedades:
	 *     - Icono
	 *     - Posición
	 *
	 * @param cursor Cursor para saber las paradas cercanas
	 * @param latitude Propia latitud del usuario
	 * @param longitude Propia longitud del usuario
	 * @return Lista de paradas
	 */
	private List<BusStop2> addStopMarkers(Cursor cursor, double latitude, double longitude) {
		List<BusStop2> busStops = new ArrayList<>();

		// Remuevo todos los marcadores del mapa.
		googleMap.clear();

		// Limpiando los items de la lista de paradas cercanas.
		stopsByMarker.clear();

		// An empty cursor leaves the map without markers and returns an empty list.
		if (cursor.moveToFirst()) {
			// Resultado del calculo de la distancia hasta cada parada.
			float[] coordinates = new float[1];

			// Icono para los Markers
			BitmapDescriptor iconMarker = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_map);

			// Each row becomes one list entry and one marker, both sharing the same BusStop2. The
			// info window therefore shows the same stop as the list.
			do {
				double latitudeStop = cursor.getDouble(3);
				double longitudeStop = cursor.getDouble(4);

				String busStopName = cursor.getString(2);
				int busStopNumber = cursor.getInt(1);

				// The distance in meters is written into coordinates[0]. The array is reused for
				// every row.
				Location.distanceBetween(latitude, longitude, latitudeStop, longitudeStop, coordinates);

				// The value is truncated toward zero, e.g. 123.9 m becomes 123.
				int meters = (int) coordinates[0];

				BusStop2 busStop = new BusStop2(busStopName, busStopNumber, meters);

				busStops.add(busStop);

				MarkerOptions markerOptions = new MarkerOptions();

				markerOptions.position(new LatLng(latitudeStop, longitudeStop));
				markerOptions.icon(iconMarker);

				Marker marker = googleMap.addMarker(markerOptions);

				googleMap.setOnInfoWindowClickListener(infoWindowClickListener);

				stopsByMarker.put(marker, busStop);
			} while (cursor.moveToNext());
		}
		return busStops;
	}

	/**
	 * Metodo que obtiene la última localización del usuario.
	 */
	private Location lastKnownLocation() {
		// Without the fine location permission this returns null, which callers treat the same as
		// an unknown location.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		} else {
			return null;
		}
	}

	private void initMap() {
		// The map is requested in every case. The next step only runs when checkPlayServices
		// returns true.
		mapView.getMapAsync(this);

		if (checkPlayServices()) {
			googleApiClient.connect();
		}
	}


	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display the error dialog provided by Google Play services.
	 */
	private boolean checkPlayServices() {
		// Any code other than SUCCESS returns false, whether or not a dialog could be shown.
		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());

		if (errorCode != ConnectionResult.SUCCESS) {
			// Get the error dialog from Google Play services
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
					errorCode, getActivity(), 9000);

			// If Google Play services can provide an error dialog
			if (errorDialog != null) {
				// Create a new DialogFragment in which to show the error dialog
				ErrorDialogFragment errorFragment = new ErrorDialogFragment();

				// Set the dialog in the DialogFragment
				errorFragment.setDialog(errorDialog);

				// Show the error dialog in the DialogFragment

				errorFragment.show(getFragmentManager(), "Location Updates");
				return false;
			}

		} else {
			LogUtils.log("Location Updates",
					"Google Play services is available.");
			return true;
		}
		return false;
	}

	/**
	 * Metodo para la conversión de metros a latitud
	 * @param meters Metros para la conversión
	 * @return Double de metros a latitud
	 */
	public static double metersToLatDegrees(double meters) {
		// A fixed divisor, independent of latitude: 500 m gives 500 / 110540 ≈ 0.004523 degrees.
		return meters / 110540.0d;
	}

	/**
	 * Metodo para la conversion de metros a longitud
	 * @param meters Metros para la conversión
	 * @param latitude Latitud que se utilizará para el cálculo de la longitud
	 * @return Double de metros a longitud
	 */
	public static double metersToLngDegrees(double meters, double latitude) {
		double k = 20037508.342789244d;
		// The divisor shrinks with cos(latitude), so the same distance spans more degrees away
		// from the equator. For example, 500 m at latitude 60 gives 90000 / (k × 0.5) ≈ 0.008983
		// degrees. At ±90 the cosine reaches zero and the result has no bound.
		return meters * 180 / (k * Math.cos(latitude * Math.PI / 180));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// onPause clears lastLocation. A result delivered after a pause therefore lands in the
		// else branch and shows location_not_found.
		if (lastLocation != null) {
			List<BusStop2> busStops = addStopMarkers(cursor, lastLocation.getLatitude(), lastLocation.getLongitude());
			adapter.setStops(busStops);

			progressBar.setVisibility(View.GONE);

			// The camera only moves to the user when at least one stop was found. Otherwise it
			// keeps its current view.
			if(adapter.getCount() != 0) {
				emptyView.setVisibility(View.GONE);

				// Zoom 17 is closer than the starting zoom 14 set in onMapReady.
				CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 17);

				googleMap.moveCamera(center);
			}else{
				emptyView.setText(R.string.no_nearest_bus_stops);
				emptyView.setVisibility(View.VISIBLE);
			}
		}else{
			progressBar.setVisibility(View.GONE);
			emptyView.setText(R.string.location_not_found);
			emptyView.setVisibility(View.VISIBLE);
		}
		// This runs on every path, so a refresh started by a swipe always stops here.
		swipeRefresh.setRefreshing(false);
	}

	@Override
	public void onConnectionSuspended(int cause) {}

	/**
	 * Metodo para errores de conexiones
	 *
	 * @param result ConnectionResult con el problema de la conexión
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			// Uses request code 9000, the same one checkPlayServices passes for its error dialog.
			try {
				// Start an Activity that tries to resolve the error
				result.startResolutionForResult(getActivity(), 9000);

			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getActivity(), "Disculpe. El sistema de localizacion fallo. Codigo: " + result.getErrorCode(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Metodo del adaptador de ventanas de información que no
	 * proporciona vista propia.
	 *
	 * @param marker Marker seleccionado
	 * @return NULL
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Metodo para retornar la vista personalizada para la ventana de información
	 *
	 * Vista personalizada:
	 *  - Número de la parada
	 *  - Nombre de la parada
	 *  - Lineas de la parada
	 *
	 * @param marker Marker con la información necesaria
	 * @return View con la vista personalizada
	 */
	@Override
	public View getInfoContents(Marker marker) {
		// The view is inflated once and reused. Every call rebinds all three fields, so nothing
		// from the previous marker remains.
		if (infoWindow == null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			infoWindow = inflater.inflate(R.layout.info_window_bus_stop, null);
		}

		TextView stopNumber = infoWindow.findViewById(R.id.infoWindowStopNumber);
		TextView stopName = infoWindow.findViewById(R.id.infoWindowStopName);
		TextView lines = infoWindow.findViewById(R.id.infoWindowLines);

		// Markers are only created in addStopMarkers, which registers each one here.
		BusStop2 busStop = stopsByMarker.get(marker);

		String busStopName = busStop.getName();
		int busStopNumber = busStop.getNumber();

		stopNumber.setText(busStopNumber + "");
		stopName.setText(busStopName);

		Uri uri = BusAlicanteContract.BusLines.buildUriForBusStop(busStopNumber);

		// This query runs synchronously every time an info window is built. Column 2 of each row
		// is appended.
		Cursor cursor = getActivity().getContentResolver().query(uri, BusStopInfoFragment.BusLinesColumns.COLUMNS, null, null, null);

		StringBuilder linesStr = new StringBuilder();
		// With no rows, the lines field is set to an empty string.
		if (cursor.moveToFirst()) {
			do{
				String line = cursor.getString(2);
				// Each line is followed by two spaces, and the final pair is trimmed below. For
				// example, "21  24  " becomes "21  24".
				linesStr.append(line).append("  ");
			} while (cursor.moveToNext());

			// Remuevo el separador final de la ultima linea
			if (linesStr.length() > 2) {
				linesStr.setLength(linesStr.length() - 2);
			}
		}
		cursor.close();

		lines.setText(linesStr.toString());

		return infoWindow;
	}

	/**
	 * Metodo de callback cuando el mapa está listo para ser usado.
	 * Propiedades:
	 * 	- Tipo del mapa
	 *  - Ubicación por defecto
	 * 	- Tamaño del Zoom
	 * 	- Elementos de la UI
	 * 	- Ventana de información de las paradas
	 *
	 * También se comprueba si el usuario habilita el mostrar su ubicación en el mapa,
	 * si es negado manualmente la peticion del permiso, la ubicación no será habilitada.
	 *
	 * @param map Mapa preparado para su uso
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		if (googleMap == null) {
			Toast.makeText(getActivity(), "Hay problemas para crear el mapa", Toast.LENGTH_SHORT).show();
		} else {
			// This is only enabled when fine location is granted. The rest of the setup runs
			// either way.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
				googleMap.setMyLocationEnabled(true);
			}

			// Información de las paradas.
			googleMap.setInfoWindowAdapter(this);

			// Elementos de la UI.
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			googleMap.getUiSettings().setMapToolbarEnabled(false);

			// A fixed starting view at zoom 14. onLoadFinished recenters on the user at zoom 17 if
			// stops are found.
			CameraPosition fromPosition = new CameraPosition(new LatLng(38.35111, -0.48703), 14, 0, 0);
			googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(fromPosition));

			googleMap.setMapType(NearbyPrefs.getMapType(getActivity()));

			// A connection made before the map was ready loads the stops now.
			if (googleApiClient.isConnected()) {
				onConnected(null);
			}
		}
	}

	/**
	 * Metodo usado cuando GoogleAPIClient fue conectado.
	 *
	 * @param bundle Bundle con comandos para consultas
	 */
	@Override
	public void onConnected(Bundle bundle) {
		// The stops go on the map: onMapReady calls this again once the map is there.
		if (googleMap == null) {
			return;
		}

		// Every failure path writes a reason into the empty view: missing permission or no known
		// location.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			lastLocation = lastKnownLocation();

			if (lastLocation != null) {
				Bundle b = new Bundle();
				b.putDouble("latitude", lastLocation.getLatitude());
				b.putDouble("longitude", lastLocation.getLongitude());

				// Loader id 0. onCreateLoader reads both keys from this bundle unconditionally, so
				// it must always be passed.
				getLoaderManager().restartLoader(0, b, this);
			} else {
				LogUtils.log(TAG, "No se encontro localizacion");

				progressBar.setVisibility(View.GONE);

				emptyView.setText(R.string.location_not_found);
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			progressBar.setVisibility(View.GONE);

			emptyView.setText(R.string.no_location_permission);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creación del {@link CursorLoader} para las paradas cercanas
	 *
	 * @param id Identificador del Loader
	 * @param bundle Bundle con la latitud y longitud
	 * @return Loader de las paradas cercanas
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Cargando latitud y longitud del bundle.
		double latitud = bundle.getDouble("latitude");
		double longitud = bundle.getDouble("longitude");

		// El rango que puede tener la parada cercana
		int range = NearbyPrefs.getRange(getActivity());

		// Limites superior y inferior de las paradas.
		double latitudeBoundUp = latitud + metersToLatDegrees(range);
		// The range is treated as meters. The box is a rectangle, so stops in its corners can lie
		// up to about 1.41 × range away, and the distance shown is the real one.
		double latitudeBoundDown = latitud - metersToLatDegrees(range);

		double longitudeBoundOut = longitud + metersToLngDegrees(range, latitud);
		double longitudeBoundIn = longitud - metersToLngDegrees(range, latitud);

		// The comparisons are strict, so a stop lying exactly on an edge is excluded.
		String selection = "bus_stop_latitude > ? AND " +
				"bus_stop_latitude < ? AND " +
				"bus_stop_longitude > ? AND " +
				"bus_stop_longitude < ?";

		// Argumentos de la selección
		String[] selectionArgs = new String[]{
				latitudeBoundDown + "",
				latitudeBoundUp + "",
				longitudeBoundIn + "",
				longitudeBoundOut + ""
		};

		/**
		 * Creando y retornando el {@link CursorLoader} que contenga las columnas que cumplan todas las condiciones de la query.
		 */
		return new CursorLoader(
				getActivity(),
				BusAlicanteContract.BusStops.CONTENT_URI,
				NearbyStopColumns.STOP_COLUMNS,
				selection,
				selectionArgs, null
		);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Sets the list to null, so getCount returns 0.
		adapter.clear();
	}

	/**
	 * Metodo para la creación y asignación del adaptador y
	 * añadido de los Markers en el mapa.
	 *
	 * @param savedInstanceState State para la recuperación de los atributos del fragmento.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Starts with no list, and the count stays 0 until setStops is called.
		adapter = new NearbyStopsAdapter(getActivity(), R.layout.item_list_bus_stop_nearest, null);

		listView.setAdapter(adapter);
		progressBar.setVisibility(View.VISIBLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
				Intent i = new Intent(getActivity(), BusLinesEstimatedTimeActivity.class);

				// The cast holds because getItem returns the list entries themselves.
				BusStop2 busStop = (BusStop2) parent.getItemAtPosition(position);

				i.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop", busStop.getNumber());
				i.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName", busStop.getName());

				startActivity(i);
			}
		});

		// Created before the permission request, because initMap and the later loads put markers
		// into it.
		stopsByMarker = new HashMap<>();

		Dexter.withContext(getActivity())
				.withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				.withListener(new CompositePermissionListener(new PermissionListener() {
					@Override
					public void onPermissionGranted(PermissionGrantedResponse response) {
						initMap();
					}

					@Override
					public void onPermissionDenied(PermissionDeniedResponse response) {
						// Sin el permiso de localización también se inicializa el mapa.
						initMap();
					}

					@Override
					public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
																   PermissionToken token) {
						token.continuePermissionRequest();
					}
				}))
				.check();
	}

	/**
	 * Clase interna a NearbyStopFragment para la creación del
	 * Adapter de las Paradas Cercanas en la ListView.
	 */
	private class NearbyStopsAdapter extends BaseAdapter {
		// Contexto de la actividad
		private Context context;

		// Lista de BusStops
		private List<BusStop2> stops;

		/**
		 * Constructor de NearbyStopsAdapter
		 *
		 * @param context Contexto (Activity)
		 * @param resource Layout a utilizar
		 * @param stops Lista de paradas
		 */
		public NearbyStopsAdapter(Context context, int resource, List<BusStop2> stops) {
			this.context = context;
			this.stops = stops;

			if (stops != null) {
				// Sorts in place in BusStop2's natural order, so the caller's list is reordered
				// too.
				Collections.sort(stops);
			}
		}

		/**
		 * Metodo para limpiar la lista de BusStops
		 *
		 * Se usa cuando se reinicia el Loader.
		 */
		public void clear() {
			// After this, getCount returns 0 and getItem returns null.
			if (this.stops != null) {
				this.stops.clear();
			}
			this.stops = null;
		}

		/**
		 * Metodo para cambiar el contenido de la lista de BusStops
		 *
		 * @param stops Nueva lista de BusStop
		 */
		public void setStops(List<BusStop2> stops) {
			// Una lista nula se ignora; para vaciar la lista se usa clear().
			if (stops != null) {
				// Sorts in place in BusStop2's natural order, so the caller's list is reordered
				// too.
				Collections.sort(stops);
				this.stops = stops;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return stops != null ? stops.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return stops != null ? stops.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The stop number is used as the item id, or -1 when there is no list.
			return stops != null ? stops.get(position).getNumber() : -1;
		}

		/**
		 * stops is non-null whenever a view is requested, because getCount returns 0 otherwise.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				// Si nos pasan null como vista antigua, creamos una nueva usando el layout
				LayoutInflater inflater = (LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = inflater.inflate(R.layout.item_list_bus_stop_nearest, parent, false);
			}

			// Se conectan las vistas de item_list_bus_stop_nearest
			TextView busStopNumber = v.findViewById(R.id.bus_stop_nearest_number);
			TextView busStopName = v.findViewById(R.id.bus_stop_nearest_name);
			TextView busStopMeters = v.findViewById(R.id.bus_stop_nearest_meters);

			// Creandop un BusStop que se sacará de la lista de BusStops dependiendo de la posición.
			BusStop2 busStop = stops.get(position);

			// Metiendo los valores en las vistas correspondientes.
			busStopNumber.setText(String.valueOf(busStop.getNumber()));
			busStopName.setText(busStop.getName());
			busStopMeters.setText(busStop.getMeters() + "m");

			return v;
		}
	}

	/**
	 * Metodo de onCreate de NearbyStopsFragment.
	 *
	 * @param savedInstanceState Estado de la actividad
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Metodo para inflar el View del fragmento y los datos necesarios para
	 * la ActionBar.
	 *
	 * @param inflater Inflater del sistema
	 * @param container ViewGroup
	 * @param bundle Estado del fragmento
	 * @return View para los mapas cercanos
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View view = inflater.inflate(R.layout.map_fragment, container, false);

		emptyView = view.findViewById(R.id.empty_view);
		progressBar = view.findViewById(R.id.loadingList);
		listView = view.findViewById(R.id.list);
		mapView = view.findViewById(R.id.map);
		swipeRefresh = view.findViewById(R.id.swipe_container);
		TextView tvListView = view.findViewById(R.id.header_list_view);

		// The font file must exist under assets/fonts, otherwise createFromAsset throws. It is
		// reloaded on every view creation.
		tvListView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Medium.ttf"));

		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(R.color.color_primary);

		// Título para el fragmento
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.getSupportActionBar().setTitle("Paradas cercanas");

		// Inicializando los mapas y el MapView
		MapsInitializer.initialize(getActivity());
		mapView.onCreate(bundle);

		// Built once per fragment instance and kept when the view is recreated.
		if (googleApiClient == null) {

			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());

			builder.addConnectionCallbacks(this);
			builder.addOnConnectionFailedListener(this);
			builder.addApi(LocationServices.API);
			googleApiClient = builder.build();

		}

		return view;
	}

	/**
	 * Metodo de onDestroy, limpia los recursos usados por el MapView
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * Metodo de onLowMemory para liberar recursos
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	/**
	 * Metodo de detención de recursos y actividad en segundo plano
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();

		// Cleared so no later result uses a location from before the pause. onConnected and
		// onRefresh fetch a fresh one.
		lastLocation = null;
	}

	/**
	 * Metodo de reanudación de la actividad
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * Metodo de guardado de los datos del mapa en un bundle
	 *
	 * @param outState Bundle para guardado de datos
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * Reconnects the client that onStop disconnected, once initMap has run; onConnected then
	 * reloads the nearby stops.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (googleMap != null) {
			googleApiClient.connect();
		}
	}

	/**
	 * Metodo de detención de los servicios de localización
	 */
	@Override
	public void onStop() {
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
		super.onStop();
	}

	/**
	 * Actualizar las Paradas cercanas. Se recupera la ultima localizacion
	 * y se vuelve a realizar el {@link CursorLoader}
	 */
	@Override
	public void onRefresh() {
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			lastLocation = lastKnownLocation();

			// With permission but no known location, nothing is reloaded and the spinner stops.
			if (lastLocation != null) {
				Bundle b = new Bundle();
				b.putDouble("latitude", lastLocation.getLatitude());
				b.putDouble("longitude", lastLocation.getLongitude());

				getLoaderManager().restartLoader(0, b, this);
			} else {
				swipeRefresh.setRefreshing(false);
			}
		} else {
			// Without permission it is requested again, and only a grant triggers a reload.
			Dexter.withContext(getActivity())
					.withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					.withListener(new CompositePermissionListener(new PermissionListener() {
						@Override
						public void onPermissionGranted(PermissionGrantedResponse response) {
							lastLocation = lastKnownLocation();

							if (lastLocation != null) {
								Bundle b = new Bundle();
								b.putDouble("latitude", lastLocation.getLatitude());
								b.putDouble("longitude", lastLocation.getLongitude());

								getLoaderManager().restartLoader(0, b, NearbyStopsFragment.this);
							} else {
								swipeRefresh.setRefreshing(false);
							}
						}

						@Override
						public void onPermissionDenied(PermissionDeniedResponse response) {
							progressBar.setVisibility(View.GONE);

							emptyView.setText(R.string.no_location_permission);
							emptyView.setVisibility(View.VISIBLE);
							// Stops the refresh indicator started by the swipe, since no load will
							// follow.
							swipeRefresh.setRefreshing(false);

						}

						@Override
						public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
																	   PermissionToken token) {
							token.continuePermissionRequest();
						}
					}))
					.check();
		}
	}
}
