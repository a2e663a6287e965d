/*
 * Shows an array of SlidingGridItem in a GridView and forwards taps to the parent app fragment.
 * newInstance stores the array in the fragment arguments. onCreateView reads the array back and
 * finds the grid, then onActivityCreated attaches the adapter and click listener. If reading the
 * arguments throws, the app is restored through restoreApp(true), posted to run later.
 */
package com.evrelio.pearson.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrelio.pearson.R;
import com.evrelio.pearson.adapters.ParentSlidingGridAdapter;
import com.evrelio.pearson.content.AppDetails;
import com.evrelio.pearson.content.parent.SlidingGridItem;

import java.util.Arrays;

public class ParentSlidingGridFragment extends BaseFragment {

	private static final String TAG = ParentSlidingGridFragment.class.getSimpleName();
	private static final String GRID_ITEMS = "Grid_Items";

	private GridView gridView;
	/**
	 * Starts empty; onCreateView replaces it with a typed copy of the arguments, or with null if
	 * the arguments hold no array.
	 */
	private SlidingGridItem[] gridItems = new SlidingGridItem[0];
	private Activity activity;

	public static ParentSlidingGridFragment newInstance(SlidingGridItem[] gridInfoData){		
		ParentSlidingGridFragment ret = new ParentSlidingGridFragment();
		Bundle bundle = new Bundle(1);
		bundle.putParcelableArray(GRID_ITEMS, gridInfoData);
		ret.setArguments(bundle);		
		return ret;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.custom_grid, container, false);

		try{
			Parcelable[] parcels = getArguments().getParcelableArray(GRID_ITEMS);
			// getParcelableArray returns a Parcelable[]; Arrays.copyOf with
			// SlidingGridItem[].class builds an array of the element type, where a direct cast
			// would throw ClassCastException.
			gridItems = parcels == null ? null : Arrays.copyOf(parcels, parcels.length, SlidingGridItem[].class);
			activity = getActivity();
			gridView = (GridView) view.findViewById(R.id.sliding_grid_view);
		} catch (Exception ex){
			Log.e(TAG, "Exception opening ParentSlidingGridFragment: "+ex);
			// Posting defers restoreApp until onCreateView has returned, rather than running it
			// during view creation.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					AppDetails.baseActivity.restoreApp(true);
				}
			});
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// activity is assigned only after the argument copy in onCreateView succeeds, so a failed
		// setup skips building the adapter.
		if(activity != null)
		{
			ParentSlidingGridAdapter adapter = new ParentSlidingGridAdapter(activity, gridItems);

			if(gridView != null){
				gridView.setAdapter(adapter);
			}
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onGridItemClick(position);
				}
			});
		}
	}


	private void onGridItemClick(int appPosition){
		// The grid position is passed on unchanged to the parent app fragment.
		AppDetails.parentAppFragment.handleCellClick(appPosition);
	}

}
