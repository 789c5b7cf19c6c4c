/*
 * Lists the bus lines that serve one stop, grouped under sticky headers by type of line.
 * onActivityCreated reads the stop id from the activity intent and starts a CursorLoader with id
 * 1000, which queries the lines URI for that stop using the BusLinesColumns projection.
 * onLoadFinished swaps the cursor into BusLinesAdapter and shows the empty view when there are no
 * rows.
 */
package app.busstops.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract;

import app.ui.adapters.BusLinesAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BusStopInfoFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Projection order matters: BusLinesAdapter reads these by index, with 1 as line id, 2 as
	 * number, 3 as name, 4 as type of line and 5 as routes count.
	 */
	public interface BusLinesColumns {
		String[] COLUMNS = {
				"_id",
				"line_id",
				"line_number",
				"line_name",
				"type_of_line",
				"routes_number"};
	}
	
	private StickyListHeadersListView listView;
	private BusLinesAdapter adapter;
	private ProgressBar progressBar;
	private TextView emptyView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.bus_stop_information_fragment, container, false);

		listView = view.findViewById(R.id.list);
		progressBar = view.findViewById(R.id.loadingList);
		emptyView = view.findViewById(R.id.empty_view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		adapter = new BusLinesAdapter(getActivity(), null, 0);
		
		listView.setAdapter(adapter);

		Bundle args = new Bundle();
		args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop",
				getActivity()
						.getIntent()
						.getExtras()
						.getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop"));
		
		progressBar.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		getLoaderManager().initLoader(1000, args, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		int busStopId = args.getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop");
		// Sorting by type first keeps the rows of one type contiguous, which the adapter's header
		// ids need in order to group them; order_number then orders the lines within a type.
		return new CursorLoader(getActivity(), BusAlicanteContract.BusLines.buildUriForBusStop(busStopId),
				BusLinesColumns.COLUMNS, null, null, "type_of_lines.type_id ASC, order_number ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		progressBar.setVisibility(View.GONE);
		
		// swapCursor does not close the old cursor, leaving that to the loader that owns it.
		adapter.swapCursor(cursor);
		
		if (adapter.getCount() == 0)
			emptyView.setVisibility(View.VISIBLE);
		else 
			emptyView.setVisibility(View.GONE);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
