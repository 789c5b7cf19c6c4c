/*
 * Shows the arrival estimates for one bus stop as a list, with a pull-to-refresh gesture and a
 * menu to sort by line or by time. The stop id comes from the hosting activity's intent extras and
 * the sort order from the "sort_estimates_by" preference; both go into a Bundle that
 * onCreateLoader turns into a LineScheduleLoader with loader id 0. onActivityCreated starts the
 * load, onRefresh and the sort menu restart it, and onLoadFinished hands the list to the inner
 * adapter and switches between progress bar, list and empty message. onCreateView must run before
 * onActivityCreated, because the latter uses the views it finds.
 */
package app.busstops.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnoria.android.busalicante.R;

import app.loaders.LineScheduleLoader;
import app.model.RouteTimes;
import android.util.Log;

import java.util.List;

public class BusLinesEstimatesFragment extends ListFragment implements
	LoaderManager.LoaderCallbacks<List<RouteTimes>>, SwipeRefreshLayout.OnRefreshListener{

	private ListView listView;
	private EstimatesAdapter adapter;
	private TextView emptyView;
	private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
	/**
	 * Loaded once in onActivityCreated from the app assets and applied to the route name of every
	 * row inflated afterwards.
	 */
	private Typeface typeface;

	/**
	 * Adapter over the loader's RouteTimes list; a null list counts as empty, which is how it
	 * starts and how onLoaderReset leaves it.
	 */
	private class EstimatesAdapter extends BaseAdapter {

		private Context context;
		private List<RouteTimes> estimates;

		private class EstimateViewHolder {
			TextView lineNumber;
			TextView routeName;
			TextView firstMinutes;
			TextView firstMeters;
			TextView secondMinutes;
			TextView secondMeters;

			ImageView firstIcon;
			ImageView secondIcon;
		}

		public EstimatesAdapter(Context context,
				List<RouteTimes> estimates) {
			this.context = context;
			this.estimates = estimates;
		}

		/**
		 * Replaces the list reference and notifies the ListView so it redraws with the new data.
		 */
		public void setEstimates(List<RouteTimes> estimates) {
			this.estimates = estimates;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return estimates != null ? estimates.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return estimates != null ? estimates.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EstimateViewHolder holder;
			// Rows are recycled: only a new view pays for inflation, the view lookups and the icon
			// tint, and the holder stored in the tag lets reused views skip findViewById.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.item_list_bus_lines_estimated_time, parent, false);

				holder = new EstimateViewHolder();

				holder.firstIcon = convertView
						.findViewById(R.id.firstIconTime);
				holder.secondIcon = convertView
						.findViewById(R.id.secondIconTime);

				holder.lineNumber = convertView
						.findViewById(R.id.bus_line_estimate_number);

				holder.firstMinutes = convertView
						.findViewById(R.id.fisrt_bus_line_estimate_name);

				holder.firstMeters = convertView
						.findViewById(R.id.first_bus_line_estimate_meters);

				holder.secondMinutes = convertView
						.findViewById(R.id.second_bus_line_estimate_name);

				holder.secondMeters = convertView
						.findViewById(R.id.second_bus_line_estimate_meters);

				holder.routeName = convertView
						.findViewById(R.id.route);

				holder.firstIcon.setColorFilter(getResources().getColor(
						R.color.color_primary));
				holder.secondIcon.setColorFilter(getResources().getColor(
						R.color.color_primary));

				holder.routeName.setTypeface(typeface);
				
				convertView.setTag(holder);
			} else {
				holder = (EstimateViewHolder) convertView.getTag();
			}

			String sMeters = getString(R.string.meters);

			// With a null list getCount is 0, so the list requests no rows and this cast never
			// sees the null that getItem would return.
			RouteTimes estimate = (RouteTimes) getItem(position);

			holder.lineNumber.setText(estimate.getLineNumber());
			holder.routeName.setText(getString(R.string.to_route) + " "
					+ estimate.getRouteName());

			// Distance is hidden when meters is negative, independently of the seconds check
			// below, so a row can show minutes without a distance.
			holder.firstMeters.setVisibility(estimate.getFirstEstimate().getMeters() >= 0 ? View.VISIBLE
					: View.GONE);

			// A negative seconds value means no estimate, and both texts become "-". Otherwise
			// minutes are seconds / 60 with integer division: 150 seconds gives "2 min", and 420
			// meters gives "420" followed by the meters string.
			if (estimate.getFirstEstimate().getSeconds() >= 0) {
				holder.firstMinutes.setText(String.valueOf(estimate.getFirstEstimate().getSeconds() / 60)
						+ " min");
				holder.firstMeters.setText(String.valueOf(estimate.getFirstEstimate().getMeters()) + sMeters);
			} else {
				holder.firstMinutes.setText("-");
				holder.firstMeters.setText("-");
			}

			// The second bus follows the same rules as the first.
			holder.secondMeters.setVisibility(estimate.getSecondEstimate().getMeters() >= 0 ? View.VISIBLE
					: View.GONE);

			if (estimate.getSecondEstimate().getSeconds() >= 0) {
				holder.secondMinutes.setText(String.valueOf(estimate.getSecondEstimate().getSeconds() / 60)
						+ " min");
				holder.secondMeters.setText(String.valueOf(estimate.getSecondEstimate().getMeters()) + sMeters);
			} else {
				holder.secondMinutes.setText("-");
				holder.secondMeters.setText("-");
			}

			return convertView;
		}
	}
	
	/**
	 * Pull-to-refresh handler: rebuilds the arguments from the intent extra and the saved sort
	 * order, then calls restartLoader, which discards the current loader's result and loads again
	 * instead of reusing it.
	 */
	@Override
	public void onRefresh() {

		// Default 2 (sort by time) applies when the preference was never saved; every read of this
		// key uses the same default.
		SharedPreferences preferences = getActivity().getSharedPreferences("preferencias", Context.MODE_PRIVATE);

		Bundle args = new Bundle();
		// getExtras() must be non-null; if the stop id key is missing, getInt yields 0.
		args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop",
				getActivity()
						.getIntent()
						.getExtras()
						.getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop"));
		args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.SortBy",
				preferences.getInt("sort_estimates_by", 2));
		
		getLoaderManager().restartLoader(0, args, this);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);

		// Starts with no data, so getCount is 0 until the first load finishes.
		adapter = new EstimatesAdapter(getActivity(), null);
		
		setListAdapter(adapter);
		typeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/Roboto-Medium.ttf");
		SharedPreferences preferences = getActivity().getSharedPreferences("preferencias", Context.MODE_PRIVATE);

		Bundle args = new Bundle();
		args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop",
				getActivity()
						.getIntent()
						.getExtras()
						.getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop"));
		args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.SortBy",
				preferences.getInt("sort_estimates_by", 2));
		
		// Only the progress bar is visible while the first load runs; onLoadFinished reverses
		// this.
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		
		// initLoader reuses an existing loader with id 0, for example after a configuration
		// change, and redelivers its last result instead of loading again.
		getLoaderManager().initLoader(0, args, this);
	}
	
	@Override
	public Loader<List<RouteTimes>> onCreateLoader(int id, Bundle args) {
		
		// Both values come from the Bundle built by onActivityCreated, onRefresh or
		// onOptionsItemSelected; the sort order falls back to 2 if it is absent.
		int busStopId = args.getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop");
		int sortOrder = args.getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.SortBy", 2);
		Log.d("Pruebas", "Sort by: " + sortOrder);
		return new LineScheduleLoader(getActivity(), busStopId, sortOrder);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_estimates, menu);
		SharedPreferences preferences = getActivity().getSharedPreferences("preferencias", Context.MODE_PRIVATE);
		// 1 = sorted by lines, 2 = sorted by time
		int sortOrder = preferences.getInt("sort_estimates_by", 2);
		// Any saved value other than 2 checks the sort-by-lines item.
		if (sortOrder == 2)
			menu.findItem(R.id.sort_by_time).setChecked(true);
		else 
			menu.findItem(R.id.sort_by_lines).setChecked(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Bundle args = null;
		
		// Tapping the item that is already checked returns early without reloading. Otherwise the
		// new order is saved with commit, which writes synchronously, and break leads to the
		// restartLoader call below.
		switch (item.getItemId()) {
		case R.id.sort_by_lines:
			if (!item.isChecked()) {
				
				getActivity().getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit()
						.putInt("sort_estimates_by", 1).commit();
				
				args = new Bundle();
				args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop",
						getActivity()
								.getIntent()
								.getExtras()
								.getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop"));
				args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.SortBy", 
						1);
				break;
			}
			return true;
			
		case R.id.sort_by_time:
			if (!item.isChecked()) {

				getActivity().getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit()
						.putInt("sort_estimates_by", 2).commit();

				args = new Bundle();
				args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop",
						getActivity()
								.getIntent()
								.getExtras()
								.getInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop"));
				args.putInt("com.alnoria.tus.fragments.BusLinesEstimatedTime.SortBy",
						2);
				break;
			}
			return true;

		// Any other menu item is reported as handled without doing anything.
		default:
			return true;
		}
			
		// Reached only through the break of a sort item that was not yet checked, so args is
		// always set here.
		getLoaderManager().restartLoader(0, args, this);
		// Marks the chosen item checked, so a second tap on it takes the early return above.
		item.setChecked(true);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.bus_lines_estimated_time_fragment, container, false);
		
		// ListFragment requires the list in a custom layout to have the id android.R.id.list.
		progressBar = view.findViewById(R.id.loadingList);
		emptyView = view.findViewById(R.id.empty_view);
        listView = view.findViewById(android.R.id.list);

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.color_primary);

		return view;
	}

	/**
	 * A null result selects the network problems message, and an empty list selects the
	 * no-estimate message; the empty view is shown only when the adapter count is 0. The list is
	 * made visible either way, and the refresh spinner is stopped whether or not the load came
	 * from a pull.
	 */
	@Override
	public void onLoadFinished(Loader<List<RouteTimes>> loader,
							   List<RouteTimes> estimates) {
		adapter.setEstimates(estimates);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		emptyView.setText(estimates == null ? R.string.network_problems
				: R.string.no_estimate_available);

		if (adapter.getCount() == 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.GONE);

        swipeRefresh.setRefreshing(false);

	}
	
	/**
	 * Clears the adapter so it holds no reference to the list the loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<List<RouteTimes>> loader) {
		adapter.setEstimates(null);
	}

}
