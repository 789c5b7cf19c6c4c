/*
 * Non-cancelable dialog that lists the favorite item names passed in its arguments, with confirm
 * and cancel buttons. onCreateDialog reads the stop numbers and names, then builds a
 * MaterialDialog whose button callback inserts one row per stop number into the favorite bus stops
 * content URI on confirm, and dismisses the dialog on either button.
 */
package app.ui.dialogs;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import com.alnoria.android.busalicante.R;
import com.alnoria.android.busalicante.database.BusAlicanteContract;

public class DeleteStopsDialog extends DialogFragment implements MaterialDialog.ListCallback{

	private int[] favoriteStopNumbers;
	private String[] favoriteItemNames;
	private MaterialDialog.ButtonCallback buttonCallback = new MaterialDialog.ButtonCallback() {
		
		@Override
		public void onPositive(MaterialDialog dialog) {
			dialog.dismiss();
		}
		
		@Override
		public void onNegative(MaterialDialog dialog) {
			dialog.dismiss();
		}
	};
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		/* Extraer los codigos de las paradas que se guardaron en los argumentos del dialogo al abrirlo */
		favoriteStopNumbers = getArguments().getIntArray("extra_fav_stops_numbers");

		/* Se obtienen los nombres de las paradas */
		favoriteItemNames = getArguments().getStringArray("extra_fav_items");

		this.setCancelable(false);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
		builder.title(R.string.delete_favorite_stops_dialog_title);
		builder.items(favoriteItemNames);
		builder.positiveText(R.string.confirm_delete_favorite_stop);
		builder.negativeText(R.string.cancel_delete_favorite_stop);
		// Back presses and outside touches cannot close it, and autoDismiss is off, so the dialog
		// closes only through the explicit dismiss calls in the callbacks.
		builder.cancelable(false);
		builder.autoDismiss(false);
		builder.callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				// Each stop number gets its own ContentValues under the favorite_bus_stop key and
				// its own insert call; an empty array inserts nothing.
				for (int i = 0; i < favoriteStopNumbers.length; i++) {
					ContentValues values = new ContentValues();
					values.put("favorite_bus_stop", favoriteStopNumbers[i]);
					getActivity().getContentResolver().insert(BusAlicanteContract.FavoriteBusStops.CONTENT_URI, values);
				}
				dialog.dismiss();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
				dialog.dismiss();
			}
		});
		
		return builder.build(); 
	}
	
	@Override
	public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
		// Item selection is not handled
	}


}
