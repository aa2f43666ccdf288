/*
 * Lets the user choose which system services get dumped. On each resume a background task runs
 * "dumpsys -l", drops blank lines, lines with an inner space and hidden names, and fills a
 * checkbox list. Names saved under the "dump_services" preference are pre-checked, or the default
 * set when nothing is stored, and must-dump services are checked and disabled. On pause, if the
 * task has finished, the checked names are written back to that preference; an unfinished task is
 * cancelled and nothing is saved. The adapter keeps references to the fragment's check and disable
 * arrays, so row clicks change the state the fragment later reads.
 */
package com.dortebex.batterystatsdumper;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DumpConfigFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private DumpServicesListAdapter mAdapter;

    private View   mLoadingView;
    private TextView mProgressBarText;

    /**
     * Recreated on every resume and set to null on pause; its status at pause decides whether the
     * selection is saved.
     */
    private AsyncTask<Void, Integer, List<String>> mLoadServicesTask;
    private List<String> mDataSet = new ArrayList<>();
    /**
     * Both arrays are keyed by position in mDataSet, not by service name, and are rebuilt on every
     * load.
     */
    private SparseBooleanArray  mItemCheckStateArray;
    private SparseBooleanArray mItemDisableStateArray;

    /**
     * The hide set filters the list, the must set forces entries checked and disabled, and the
     * default set is the fallback when no preference is stored.
     */
    private Set<String> defaultDumpServiceSet;
    private Set<String> mustDumpServiceSet;
    private Set<String> hideServiceSet;

    public DumpConfigFragment()
    {
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu(true);
        defaultDumpServiceSet = new HashSet<>( Arrays.asList(getResources().getStringArray( R.array.default_dump_service) ));
        mustDumpServiceSet = new HashSet<>( Arrays.asList(getResources().getStringArray( R.array.must_dump_service) ));
        hideServiceSet = new HashSet<>( Arrays.asList(getResources().getStringArray(R.array.hide_service) ));
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_dump_config, container, false );
        mLoadingView = view.findViewById( R.id.loadingView );
        mProgressBarText = (TextView) view.findViewById( R.id.progressBarText );
        mRecyclerView = (RecyclerView) view.findViewById( R.id.recyclerView );

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager( getContext() );
        mRecyclerView.setLayoutManager( mLayoutManager );

        // The list stays hidden until onPostExecute has bound it and applied the saved check
        // state.
        mRecyclerView.setVisibility(View.GONE);
        mLoadingView.setVisibility( View.VISIBLE );

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().getActionBar().setTitle( R.string.fragment_title_config );
        getActivity().getActionBar().setDisplayHomeAsUpEnabled( true );

        // Cancels any earlier load still held here so that only one task feeds the views.
        if(mLoadServicesTask != null)
        {
            mLoadServicesTask.cancel( true );
            mLoadServicesTask = null;
        }
        mLoadServicesTask = new LoadServicesTask();
        mLoadServicesTask.execute();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mLoadServicesTask != null)
        {
            // Saving only after the load has finished keeps the check array's positions matched to
            // mDataSet.
            if (mLoadServicesTask.getStatus() == AsyncTask.Status.FINISHED)
            {
                // If the adapter is null the empty set is stored, which replaces the default set
                // on the next load.
                Set<String> services = new HashSet<String>();
                if (mAdapter != null && mDataSet != null)
                {
                    SparseBooleanArray checkedStateArray = mAdapter.getCheckedStateArray();
                    for (int i = 0; i < mDataSet.size(); i++)
                    {
                        // Positions never put in the array read as false. For example, with
                        // mDataSet [a, b, c] and checks {0: true, 2: true}, the saved set is {a,
                        // c}.
                        if (checkedStateArray.get( i, false ))
                        {
                            services.add( mDataSet.get( i ) );
                        }
                    }
                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( getContext() ).edit();
                editor.putStringSet( "dump_services", services );
                // commit writes synchronously, so the set is stored before the next load reads it.
                editor.commit();

            } else // if mLoadServicesTask is running then cancel it since we will not need the result
            {
                mLoadServicesTask.cancel( true );
            }
            mLoadServicesTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        int id = item.getItemId();

        if( id == android.R.id.home )
        {
            getFragmentManager().popBackStack();
        }

        // Returns true for every item, so all menu selections are consumed here.
        return true;
    }

    private class LoadServicesTask extends AsyncTask<Void, Integer, List<String>>
    {
        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility( View.VISIBLE );
            mRecyclerView.setVisibility( View.GONE );
            if(mProgressBarText != null)
            {
                mProgressBarText.setText( getString( R.string.progress_bar_text ) );
            }
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> serviceNames = new ArrayList<String>();
            try {
                String tmp;
                Process process = Runtime.getRuntime().exec("dumpsys -l");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while ( (tmp = reader.readLine()) != null)
                {
                    String serviceName = tmp.trim();
                    // Lines are trimmed first, so a line with only surrounding spaces is kept, but
                    // any name with an inner space is skipped.
                    if( serviceName.contains(" ") || hideServiceSet.contains( serviceName ) )
                        continue;
                    serviceNames.add( serviceName );
                    // Passes the running count so the progress text can show how many names have
                    // arrived.
                    publishProgress( serviceNames.size() );
                }
                process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return serviceNames;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            if( mProgressBarText != null )
            {
                // The count picks the plural form and also fills the text's placeholder.
                mProgressBarText.setText(getResources().getQuantityString( R.plurals.progress_bar_receiving_text, values[0], values[0] ) );
            }
        }

        @Override
        protected void onPostExecute(List<String> result)
        {
            mDataSet = result;
            mItemCheckStateArray  = new SparseBooleanArray( mDataSet.size() );
            mItemDisableStateArray  = new SparseBooleanArray( mDataSet.size() );
            // specify an adapter
            mAdapter = new DumpServicesListAdapter( mDataSet, mItemCheckStateArray, mItemDisableStateArray );
            mRecyclerView.setAdapter( mAdapter );

            // Stored names that are missing from the current list return -1 from indexOf and are
            // ignored.
            Set<String> selectedServices = PreferenceManager.getDefaultSharedPreferences( getContext() ).getStringSet( "dump_services", defaultDumpServiceSet );
            mItemCheckStateArray.clear();
            for( String service: selectedServices )
            {
                int index = mDataSet.indexOf( service );
                if( index != -1 )
                    mItemCheckStateArray.put(index, true);
            }

            // Runs after the saved choices so that must-dump services end up checked even if they
            // were unchecked when last saved.
            for( String mustDumpService: mustDumpServiceSet )
            {
                int index = mDataSet.indexOf( mustDumpService );
                if( index != -1 )
                {
                    mItemDisableStateArray.put(index, true);
                    mItemCheckStateArray.put(index, true);
                }
            }

            // Refreshes rows that may have been bound before the check and disable states were
            // filled.
            mAdapter.notifyDataSetChanged();

            mLoadingView.setVisibility( View.GONE );
            mRecyclerView.setVisibility( View.VISIBLE );
        }
    }
}
