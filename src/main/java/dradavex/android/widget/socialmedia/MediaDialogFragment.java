/*
 * Shows a rating dialog and routes the user by the rating: 4 or more opens the app's store page,
 * and anything lower opens FeedbackTabAct. The last rating lives in the static Constants.mRating,
 * which all instances share. When that rating is above 0, the dialog offers only a dismiss button;
 * otherwise it also offers a positive button that calls submitRating. onSaveInstanceState stores
 * the bar value so that onCreateDialog can restore it after the fragment is recreated.
 */
package dradavex.android.widget.socialmedia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dradavex.android.widget.R;
import dradavex.android.widget.tools.Constants;
import dradavex.android.widget.tools.NetworkUtil;

public class MediaDialogFragment extends DialogFragment {

	private RatingBar mRatingBar;
	LinearLayout ratingBarLayout;
	Context context;
	MediaDialogFragment dialogfragment;
	int mNum = 0;

	// creates a new instance of the fragment
	public static MediaDialogFragment newInstance() {
		return new MediaDialogFragment();
	}

	/**
	 * Removes any fragment already tagged "dialog" and shows a fresh non-cancelable instance in
	 * the same transaction, so repeated calls replace the dialog rather than stack it.
	 */
	public void showNonCancelable(FragmentManager fm) {

		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		dialogfragment = MediaDialogFragment.newInstance();
		dialogfragment.setCancelable(false); // the dialog can't be cancelled by the user
		dialogfragment.show(ft, "dialog");
		dialogfragment.setStyle(MediaDialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

	}

	@Override
	public void show(FragmentManager fm, String tag) {

		super.show(fm, tag);

		return;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		context = getActivity().getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		final View view = inflater.inflate(R.layout.media_fragment_dialog, null);
		mRatingBar = view.findViewById(R.id.ratingBar1);
		ratingBarLayout = view.findViewById(R.id.LL2);

		// The bar is hidden whenever mRating is 0 or more, so it is visible only while the stored
		// rating is negative.
		if (Constants.mRating >= 0) {
			if (mRatingBar != null) {
				mRatingBar.setVisibility(RatingBar.GONE);
			}
		}

		// A positive stored rating means a rating was already recorded, so the dialog offers only
		// the negative button.
		if (Constants.mRating > 0) {

			mRatingBar.setRating(Constants.mRating);

			builder.setView(view);
			
			builder.setNegativeButton(getString(R.string.dialog_negative_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		} else {

			// Restores the value saved by onSaveInstanceState after the fragment is recreated.
			if (savedInstanceState != null) {

				if (savedInstanceState.containsKey("KEY_SAVE_RATING_BAR_VALUE")) {

					mRatingBar.setRating(savedInstanceState.getFloat("KEY_SAVE_RATING_BAR_VALUE"));
				}
			}

			builder.setView(view);
			builder.setPositiveButton(getString(R.string.dialog_positive_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					// Accepting leaves the routing to submitRating, which reads the bar's current rating.
					submitRating(view);
					dialog.dismiss();

				}
			});
			builder.setNegativeButton(getString(R.string.dialog_negative_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					dialog.cancel();
				}
			});
		}

		return builder.create();
	}
	
	
	/**
	 * Attaches a listener that stores each rating change and submits at once, without waiting for
	 * the positive button.
	 */
	public void addListenerOnRatingBar(final View view) {

		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {

				Constants.mRating = mRatingBar.getRating();

				submitRating(view);

			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Keeps the bar's value when it is above 0, and otherwise the shared stored rating; for
		// example, a bar at 0 with mRating at -1 saves -1.
		float tempRating = mRatingBar.getRating() > 0 ? mRatingBar.getRating() : Constants.mRating;
		outState.putFloat("KEY_SAVE_RATING_BAR_VALUE", tempRating);
		super.onSaveInstanceState(outState);
	}

	private void openStorePage() {

		Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
		Intent gotoGooglePlay = new Intent(Intent.ACTION_VIEW, uri);
		// Needed because the intent is started from the application context rather than from an
		// activity.
		gotoGooglePlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(gotoGooglePlay);
			getActivity().finish();
		} catch (ActivityNotFoundException e) {
			
			// When no app can handle the market URI, a NetworkUtil dialog is shown instead.
			NetworkUtil.showDialog(context);
		}
	}

	public void submitRating(final View view) {
		
		// Recorded before any view changes, so the routing below and later dialogs see the new
		// rating.
		Constants.mRating = mRatingBar.getRating();
		try{
		
		
		mRatingBar.setVisibility(RatingBar.GONE);
		ratingBarLayout.removeView(mRatingBar);
		ratingBarLayout.setVisibility(LinearLayout.GONE);
		dismiss();
		
		// user is more than satisfied
		if (Constants.mRating >= 4 || Constants.mRating < 0) {
			// For example, 4.0 or 5.0 goes to the store and 3.5 goes to the feedback screen.
			openStorePage();
		} else {
			
			 Intent intent = new Intent(context, FeedbackTabAct.class); startActivity(intent);
			}
			
		
		}
		catch(Exception e){
			e.printStackTrace();
			// Any failure while hiding views or starting the next screen still closes the dialog.
			dismiss(); 
		}

	}

}
