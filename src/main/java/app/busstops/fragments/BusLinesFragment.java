package app.busstops.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.ui.adapters.BusLinesAdapter;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract;
import com.alnoria.android.busalicante.ui.activities.BusStopsActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Clase BusLinesFragment
 *
 * Descripcion:
 * Fragment que contiene la lista de lineas de autobus separadas por
 * tipos de lineas.
 */

@SuppressLint("DefaultLocale")
public class BusLinesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Controles de la interfaz de usuario
	 */
	private StickyListHeadersListView listView;

	private ProgressBar progressBar;

	/**
	 * Adaptador de la lista de lineas de autobus
	 */
	private BusLinesAdapter adapter;

	/**
	 * Metodo de callback en el momento en el que el fragmento ha terminado de ser cargado
	 *
	 * @param savedInstanceState Bundle para guardar los atributos del fragmento
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with no cursor. Rows only appear once onLoadFinished hands one over.
		adapter = new BusLinesAdapter(getActivity(), null, 0);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getActivity(), BusStopsActivity.class);

				// The row id is narrowed from long to int. The receiving activity must read it as
				// an int under this exact key.
				i.putExtra("com.alnoria.tus.fragments.BusStopsFragment.BusLineId", (int) id);

				// Indices 2 and 3 follow the LINE_COLUMNS order (line_number, line_name).
				// Reordering that array changes what is sent.
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				String lineNumber = cursor.getString(2);
				String lineName = cursor.getString(3);

				i.putExtra("com.alnoria.tus.fragments.BusStopsFragment.buslinenumber", lineNumber);
				i.putExtra("com.alnoria.tus.fragments.BusStopsFragment.buslinename", lineName);

				startActivity(i);
			}
		});

		// The bar stays visible until onLoadFinished hides it.
		progressBar.setVisibility(View.VISIBLE);

		// Loader id 1 with null arguments. onCreateLoader reads neither, so the query is always
		// the same.
		getLoaderManager().initLoader(1, null, this);
	}

	/**
	 *
	 * @param inflater LayoutInflater para inflar la vista del fragmento
	 * @param container Contenedor del View
	 * @param savedInstanceState Instancia de los atributos guardados del fragmento
	 * @return View del fragmento
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bus_lines_fragment, container, false);

		listView = view.findViewById(R.id.list);

		progressBar = view.findViewById(R.id.loadingList);

		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.getSupportActionBar().setTitle(R.string.drawer_lines_bus_stop);

		return view;
	}

	/**
	 * This is the projection for the query. The click handler reads columns by position, so this
	 * order must not change.
	 */
	public interface BusLineColumns {
		String[] LINE_COLUMNS = { "_id", "line_id", "line_number", "line_name", "type_of_line", "routes_number" };
	}

	/**
	 * Al entrar en este metodo significa que el Content Provider ha terminado de cargar los datos,
	 * por tanto, se oculta el progreso y se pasa el cursor al adaptador
	 * con el método {@link BusLinesAdapter#swapCursor(Cursor)}.
	 *
	 * @param loader Loader
	 * @param data Datos recuperados por el {@link CursorLoader} en un cursor.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		progressBar.setVisibility(View.GONE);
		adapter.swapCursor(data);
	}

	/**
	 * Metodo para el reinicio del Loader
	 *
	 * @param loader Loader
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Reset hands the adapter null in place of the previous cursor.
		adapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows are grouped by line type first, then ordered by order_number within each type. This
		// keeps each type's lines together under one header.
		return new CursorLoader(
				getActivity(),
				BusAlicanteContract.BusLines.getTypeOfLinesWithRoutesUri(), // uri para TypeOfLine
				BusLineColumns.LINE_COLUMNS,
				null,
				null,
				"type_of_lines.type_id ASC, order_number ASC"
		);
	}
}
