/*
 * Lists the user's favorite stops, opens the estimated-times screen for a tapped stop and lets the
 * user remove several stops at once. Loader 0 restarts on each resume. onLoadFinished copies each
 * favorites row into a FavoriteBusStop list, which the BaseAdapter serves with the stop number as
 * the item id. Selecting rows through the touch listener removes them from the list and the
 * provider, then opens a dialog with their names and numbers. The fragment also loads a banner ad
 * in onViewCreated and forwards pause, resume and destroy to it.
 */
package app.busstops.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.ui.dialogs.DeleteStopsDialog;
import app.loaders.UriCursorLoader;
import app.busstops.model.CursorPair;
import app.busstops.model.FavoriteBusStop;
import app.busstops.widget.ListSelectionTouchListener;
import app.util.LogUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.melnykov.fab.FloatingActionButton;
import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract;
import com.alnoria.android.busalicante.ui.activities.BusLinesEstimatedTimeActivity;
import com.alnoria.android.busalicante.ui.activities.SearchActivity;
import com.alnoria.android.busalicante.ui.activities.TransitfyActivity;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Este fragment muestra la lista de paradas favoritas indicadas por el usuario. Las paradas se
 * obtienen de la base de datos mediante un Loader y, una vez completada la carga, se notifica al
 * adaptador de lista para que muestre los datos correspondientes. Para añadir paradas favoritas
 * se emplea un FloatingActionButton que lanza el Intent {@code SearchActivity}.
 */

public class FavoriteBusStopsFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<CursorPair>
{
	private static final String TAG = LogUtils.makeLogTag(FavoriteBusStopsFragment.class);

	/**
	 * The column order fixes the indexes read in onLoadFinished: 1 is the stop number, 2 the stop
	 * name and 3 the lines text.
	 */
	public interface FavoriteProjection
	{
		String[] projection = new String[] {"_id",
			"favorite_bus_stop",
			"bus_stop_name",
			"bus_lines_by_bus_stop"
		};
	}

	 private FavoriteBusStopsAdapter adapter;
	 private AdView adView;
	 private TextView emptyView;
	 private ProgressBar progressBar;
	 private FloatingActionButton fab;
	 private MaterialButton installButton;

	 /**
	  * The id is the stop number from the adapter's getItemId, and the name comes from the
	  * FavoriteBusStop at this position. No line id is sent from here.
	  */
	 @Override
	 public void onListItemClick(ListView list, View v, int position, long id)
	 {
		 Intent intent = new Intent(getActivity(), BusLinesEstimatedTimeActivity.class);
		 intent.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStop", (int) id);

		  FavoriteBusStop fav = (FavoriteBusStop) list.getAdapter().getItem(position);
		 String stopName = fav.getBusStopName();
		  intent.putExtra("com.alnoria.tus.fragments.BusLinesEstimatedTime.BusStopName", stopName);

		  startActivity(intent);
	 }

	 // Called by the LoaderManager when a new Loader needs to be created

	 @Override
	 public Loader<CursorPair> onCreateLoader(int loaderId, Bundle args)
	 {
		 // Queries the favorites ordered by stop number. The bundle is ignored, and onResume
		 // passes null for it.
		 LogUtils.log(TAG, "onCreateLoader");
		 return new UriCursorLoader(getActivity(), BusAlicanteContract.FavoriteBusStops.CONTENT_URI,
                                        FavoriteProjection.projection, null, null,
                                        "favorite_bus_stop ASC", false);

	 }

	 @Override
	 public void onLoaderReset(Loader<CursorPair> loader)
	 {
		 LogUtils.log(TAG, "onLoaderReset");

		 // Only loader 0 clears the list, which leaves the adapter with a count of zero.
		 if (loader.getId() == 0)
			adapter.setFavorites(null);
	 }

	 /**
	  * The adapter starts empty and the spinner stays visible until onLoadFinished. The load
	  * itself starts in onResume.
	  */
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState)
	 {
		 super.onActivityCreated(savedInstanceState);

		 // Create an empty adapter we will use to display the loaded data.
		 adapter = new FavoriteBusStopsAdapter(getActivity().getApplicationContext(), null);
		 setListAdapter(adapter);

		 progressBar.setVisibility(View.VISIBLE);
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	 {
		 View v = inflater.inflate(R.layout.bus_stop_favorites_fragment, container, false);

		 progressBar = v.findViewById(R.id.loadingList);
		 emptyView = v.findViewById(R.id.empty_view);

            installButton = v.findViewById(R.id.btnInstallTransitfy);
            installButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {

                    Intent i = new Intent(getActivity(), TransitfyActivity.class);
                    startActivity(i);

                }
            });

	 ListView listView = v.findViewById(android.R.id.list);

        // Positions arrive highest first, so each removal leaves the positions still waiting
        // pointing at the same items. With positions 4 and 1, item 4 goes first, then item 1,
        // which has not shifted.
        ListSelectionTouchListener listSelectionTouchListener = new ListSelectionTouchListener(listView, new ListSelectionTouchListener.SelectionCallbacks()
        {
            // Todas las posiciones se pueden seleccionar
            @Override
            public boolean canSelect(int position)
            {
                return true;
            }

            // Borramos las paradas seleccionadas
            @Override
            public void onItemsSelected(ListView listView, int[] reversedSortedPositions)
            {
                FavoriteBusStop[] favs = new FavoriteBusStop[reversedSortedPositions.length];
                String[] favString = new String[reversedSortedPositions.length];
                int[] favStopNumber = new int[reversedSortedPositions.length];

                int i = 0;

                for (int position : reversedSortedPositions)
                {
                    // Reads the item before removeFavorite takes it out of the list at this same
                    // position.
                    favs[i] = (FavoriteBusStop) adapter.getItem(position);
                    favString[i] = favs[i].getBusStopName();
                    favStopNumber[i] = favs[i].getBusStopNumber();

                    // Deletes the favorite from the provider right away, before any dialog is
                    // shown.
                    adapter.removeFavorite(position);
                    i++;
                }

                adapter.notifyDataSetChanged();

                // The dialog receives the removed stops' names and numbers in the same
                // highest-first order, under these two keys.
                Bundle args = new Bundle();
                args.putStringArray("extra_fav_items", favString);
                args.putIntArray("extra_fav_stops_numbers", favStopNumber);

                DeleteStopsDialog dialog = new DeleteStopsDialog();
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "DELETE_STOPS");
            }
        });

        // The same object handles touches for selection and supplies the scroll listener that goes
        // with it.
        listView.setOnTouchListener(listSelectionTouchListener);
        listView.setOnScrollListener(listSelectionTouchListener.makeScrollListener());

		 fab = v.findViewById(R.id.fab);
        fab.attachToListView(listView);

		 // Opens the search screen. The list reloads on the next onResume, which picks up any
		 // change made there.
		 fab.setOnClickListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 Intent intent = new Intent(getActivity(), SearchActivity.class);
				 startActivity(intent);
			 }
		 });

        // Mostramos el título de la sección
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.drawer_favorite_bus_stop);

		 return v;
	 }

    /**
     * adView is bound in onViewCreated, which runs before onResume, onPause and onDestroy, so it
     * is set whenever these lifecycle calls reach it.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        adView.destroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        adView.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Uses the fragment's loader manager with id 0, the id onLoaderReset checks.
        getLoaderManager().restartLoader(0, null, this);

        adView.resume();
    }

	 /**
	  * The ad view is made visible once an ad has loaded.
	  */
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState)
	 {
		 super.onViewCreated(view, savedInstanceState);
		 // Gather a reference to our AdView...
		 adView = view.findViewById(R.id.ads);
		 AdRequest adRequest = new AdRequest.Builder().build();

		 // Begin loading your Ad here.
		 adView.setAdListener(new AdListener()
		 {
			 @Override
			 public void onAdLoaded()
			 {
				 super.onAdLoaded();
				 adView.setVisibility(View.VISIBLE);
			 }
		 });
		 adView.loadAd(adRequest);
	 }

	 /**
	  * List-backed adapter. setFavorites replaces the whole list, while removeFavorite edits it in
	  * place and deletes the favorite from the provider.
	  */
	 private class FavoriteBusStopsAdapter extends BaseAdapter
	 {
		 private class FavoriteViewHolder
		 {
			 TextView stopNumber;
			 TextView stopName;
			 TextView linesText;
		 }

		 private LayoutInflater inflater;

		 private List<FavoriteBusStop> favoriteBusStops;

		 public FavoriteBusStopsAdapter(Context context, List<FavoriteBusStop> favorites)
		 {
			 inflater = LayoutInflater.from(context);
			 favoriteBusStops = favorites;
		 }

		 /**
		  * Reads the stop number before removing the entry, then deletes the favorite keyed by
		  * that number. The caller has to call notifyDataSetChanged afterwards.
		  */
		 public void removeFavorite(int position)
		 {
			 int stopNumber = ((FavoriteBusStop) this.getItem(position)).getBusStopNumber();
			 favoriteBusStops.remove(position);

			 // Borramos la parada de autobús de la base de datos
			 ContentResolver contentResolver = getActivity().getContentResolver();
			 contentResolver.delete(BusAlicanteContract.FavoriteBusStops.buildUriForId(stopNumber), null, null);
		 }

		 /**
		  * Empties the previous list before adopting the new one. A null argument makes getCount
		  * return zero.
		  */
		 public void setFavorites(List<FavoriteBusStop> favoritesList)
		 {
			 LogUtils.log(TAG, " setFavoriteBusStops: " + favoritesList);

			 if (favoriteBusStops != null)
				favoriteBusStops.clear();

			 favoriteBusStops = favoritesList;

			 notifyDataSetChanged();
		 }

		 @Override
		 public int getCount()
		 {
			 return(favoriteBusStops != null) ? favoriteBusStops.size() : 0;
		 }

		 @Override
		 public Object getItem(int position)
		 {
			 return(favoriteBusStops != null) ? favoriteBusStops.get(position) : 0;
		 }

		 /**
		  * Returns the stop number as the id, or -1 when no list is set.
		  */
		 @Override
		 public long getItemId(int position)
		 {
			 return(favoriteBusStops != null) ? favoriteBusStops.get(position).getBusStopNumber() : -1L;
		 }

		 /**
		  * A recycled view reuses the holder stored in its tag; only a new view is inflated and
		  * has its children looked up.
		  */
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent)
		 {
			 FavoriteViewHolder holder;

			 if (convertView == null)
			 {
				 convertView = inflater.inflate(R.layout.item_list_favorite_bus_stop, parent, false);

				 holder = new FavoriteViewHolder();

				 holder.stopNumber = convertView.findViewById(R.id.bus_stop_number);
				 holder.stopName = convertView.findViewById(R.id.bus_stop_name);
				 holder.linesText = convertView.findViewById(R.id.lines_for_bus_stop);

				 convertView.setTag(holder);
			 }
			 else
			 {
				 holder = (FavoriteViewHolder) convertView.getTag();
			 }

			 FavoriteBusStop fav = (FavoriteBusStop) getItem(position);
			 int stopNumber = fav.getBusStopNumber();

			 holder.stopNumber.setText("" + stopNumber);
			 holder.stopName.setText(fav.getBusStopName());

			 String linesText = fav.getBusLines();
			 holder.linesText.setText(linesText);

			 return convertView;
		 }
	 }

	 /**
	  * Rebuilds the list from the favorites cursor: each row becomes a FavoriteBusStop with the
	  * number, name and lines from columns 1 to 3.
	  */
	 @Override
	 public void onLoadFinished(Loader<CursorPair> loader, CursorPair data)
	 {
		 LogUtils.log(TAG, "onLoadFinished");

		 progressBar.setVisibility(View.GONE);

		 List<FavoriteBusStop> busStopsFavorite = new ArrayList<>();

		 // Reads from the first row, also when the loader delivers a cursor it delivered before. An
		 // empty cursor leaves the list empty and shows the empty view.
		 if (data.cursor.moveToFirst())
		 {
			 do
			 {
				 FavoriteBusStop fav = new FavoriteBusStop(data.cursor.getInt(1),
				                                           data.cursor.getString(2),
				                                           data.cursor.getString(3));
				 busStopsFavorite.add(fav);
			 } while (data.cursor.moveToNext());
		 }

		 // mostramos los datos al usuario
		 adapter.setFavorites(busStopsFavorite);

		 // mostramos un mensaje de lista vacía
		 if (adapter.getCount() == 0)
		 {
			 emptyView.setVisibility(View.VISIBLE);
		 }
		 else
			 emptyView.setVisibility(View.GONE);
	 }
}
