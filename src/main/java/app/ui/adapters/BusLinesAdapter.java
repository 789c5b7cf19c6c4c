/*
 * Binds a cursor of bus lines to list rows and to the sticky section headers of a
 * StickyListHeadersListView. newView inflates a row and stores a holder in its tag, bindView fills
 * it from the cursor by column index, and getHeaderId and getHeaderView group rows by the
 * type-of-line text in column 4. The column indices assume the BusLinesColumns projection order
 * used by BusStopInfoFragment.
 */
package app.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.alnoria.android.busalicante.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BusLinesAdapter extends CursorAdapter implements StickyListHeadersAdapter {

	private LayoutInflater inflater;
	private Context context;

	private class LineViewHolder {
		TextView lineNumber;
		TextView lineName;
		TextView routesNumber;
	}

	private class HeaderViewHolder {
		TextView title;
	}

	public BusLinesAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Rows with equal type text get the same id, so consecutive rows of one type share a header;
	 * this grouping relies on the query sorting by type.
	 */
	@Override
	public long getHeaderId(int position) {
		Cursor cursor = (Cursor) getItem(position);
		// Column 4 holds the type of line
		String title = cursor.getString(4);
		return title.hashCode();
	}


	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;

		View view;

		if (convertView == null) {

			holder = new HeaderViewHolder();

			view = inflater.inflate(R.layout.list_view_header_material, parent, false);

			holder.title = view.findViewById(R.id.header);
			holder.title.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Medium.ttf"));
			view.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
			view = convertView;
		}

		Cursor cursor = (Cursor) getItem(position);

		// Positions the cursor on this row before the title is read from column 4.
		cursor.moveToPosition(position);

		holder.title.setText(cursor.getString(4));

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		LineViewHolder holder = (LineViewHolder) view.getTag();

		holder.lineNumber.setText(cursor
				.getString(2));
		holder.lineName.setText(cursor
				.getString(3));
		int routesNumber = cursor
				.getInt(5);

		// Exactly 1 selects the singular string, while 0 and larger counts use the plural; for
		// example, 3 gives "3 " followed by the multiple routes string.
		String text = context.getString(R.string.multiples_routes);
		if (routesNumber == 1)
			text = context.getString(R.string.single_route);
		holder.routesNumber.setText(routesNumber + " " + text);

	}

	/**
	 * CursorAdapter's getItemId returns 0 when there is no valid cursor or the position cannot be
	 * reached, and that 0 is kept. Otherwise the line id in column 1 is returned instead of _id.
	 */
	@Override
	public long getItemId(int position) {
		if (super.getItemId(position) != 0) {
			Cursor cursor = (Cursor) getItem(position);
			return cursor.getInt(1);
		}
		return 0;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.item_list_lines, parent, false);

		LineViewHolder holder = new LineViewHolder();

		holder.lineNumber = view
				.findViewById(R.id.bus_line_number);
		holder.lineName = view.findViewById(R.id.bus_line_name);
		holder.routesNumber = view.findViewById(R.id.number_of_routes);

		view.setTag(holder);

		return view;
	}
}
