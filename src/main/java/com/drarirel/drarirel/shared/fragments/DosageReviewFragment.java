/*
 * Lists the stashed hourly dose records and opens a details screen for the one tapped. The adapter
 * is made once, in onCreate, and reloaded on every onStart. Because of this, a record deleted or
 * sent on the details screen drops out of the list when the user comes back. A tap passes both the
 * list position and the adapter's item to a new DosageReviewDetailsFragment.
 */
package com.drarirel.drarirel.shared.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drarirel.drarirel.R;
import com.drarirel.drarirel.TabbedDrarirelActivity;
import com.drarirel.drarirel.api.HourlyRecordRequestBody;
import com.drarirel.drarirel.shared.fragments.adapters.DosageReviewFragmentAdapter;

public class DosageReviewFragment extends TaskedFragment {
    public static final String TAG = DosageReviewFragment.class.getSimpleName();

    private DosageReviewFragmentAdapter adapter;

    public DosageReviewFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter belongs to the fragment, not to the view, so it is reused when the view is
        // recreated.
        adapter = new DosageReviewFragmentAdapter(getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dosage_review, null);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showDetails(i);
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        writeLog(TAG, "onStart");

        // The list is reloaded on every start, which picks up stash changes made while another
        // screen was shown.
        refreshData();
    }

    @Override
    public void onResume() {
        super.onResume();

        writeLog(TAG, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();

        writeLog(TAG, "onStop");
    }

    private void refreshData() {
        adapter.refreshData();
        // The adapter is notified after its data is reloaded, so the ListView redraws with the new
        // rows.
        adapter.notifyDataSetChanged();
    }

    private void showDetails(int index) {
        if (!isAdded()) {
            return;
        }

        //==== avoid triggering show details when one is already shown ====

        TabbedDrarirelActivity host = (TabbedDrarirelActivity) getActivity();
        // The host must be a TabbedDrarirelActivity, or the cast fails. This check ignores a second
        // tap while the details are already shown.
        if (host.isFragmentShown(DosageReviewDetailsFragment.TAG)) {
            return;
        }

        //==== show details ====

        DosageReviewDetailsFragment frag = new DosageReviewDetailsFragment();
        // The list position becomes the index that the details screen later uses to remove the
        // record from the stash.
        frag.setIndex(index);
        frag.setData((HourlyRecordRequestBody) adapter.getItem(index));

        host.switchToFragment(frag, DosageReviewDetailsFragment.TAG, true);
    }
}
