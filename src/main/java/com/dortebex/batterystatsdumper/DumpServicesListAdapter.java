package com.dortebex.batterystatsdumper;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

/**
 * Shows one checkbox row per service name. The check and disable arrays are shared with the caller
 * and indexed by list position. Clicks write straight into the check array, which is how the
 * caller reads the selection back.
 */
public class DumpServicesListAdapter extends RecyclerView.Adapter<DumpServicesListAdapter.ViewHolder> {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        // each data item is just a string in this case
        public CheckBox mCheckedItemBox;
        public TextView mCheckedItemText;

        public ViewHolder(View v) {
            super( v );
            mCheckedItemBox = (CheckBox) v.findViewById( R.id.checkedItemBox );
            mCheckedItemText = (TextView) v.findViewById( R.id.checkedItemText );
            // Both the box and the label toggle the row.
            mCheckedItemBox.setOnClickListener( this );
            mCheckedItemText.setOnClickListener( this );
        }

        void bind(int position) {
            mCheckedItemText.setText( mDataset.get( position ) );
            // Rows are recycled, so every bind must reset the check and enabled state. A missing
            // entry means unchecked and enabled.
            mCheckedItemBox.setChecked( mItemCheckStateArray.get( position, false ) );
            boolean isItemDisabled = mItemDisableStateArray.get( position, false );
            mCheckedItemText.setEnabled(!isItemDisabled);
            mCheckedItemBox.setEnabled(!isItemDisabled);
        }

        @Override
        public void onClick( View v )
        {
            int adapterPosition = getAdapterPosition();
            // On a click on the box, the box has already toggled itself, so this is the new state.
            // On a click on the label, the state is flipped here.
            boolean currentCheckState = mCheckedItemBox.isChecked();

            // CheckBox is a subclass of TextView, so this test must come before the TextView test.
            if( v instanceof CheckBox )
            {
                mItemCheckStateArray.put( adapterPosition, currentCheckState );
            } else if( v instanceof TextView )
            {
                mCheckedItemBox.setChecked( !currentCheckState );
                mItemCheckStateArray.put( adapterPosition, !currentCheckState );
            }
        }
    }

    private List<String> mDataset;
    private SparseBooleanArray mItemCheckStateArray;
    private SparseBooleanArray mItemDisableStateArray;

    // Provide a suitable constructor (depends on the kind of dataset)
    public DumpServicesListAdapter( List<String> dataset, SparseBooleanArray checkStateArray, SparseBooleanArray disableStateArray )
    {
        mDataset = dataset;
        mItemCheckStateArray = checkStateArray;
        mItemDisableStateArray = disableStateArray;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent,
                                         int viewType )
    {
        View v = LayoutInflater.from( parent.getContext() )
                .inflate( R.layout.recyclerview_row, parent, false );
        ViewHolder vh = new ViewHolder( v );
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder( ViewHolder holder, int position )
    {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.bind( position );
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        return mDataset.size();
    }

    /**
     * Returns the shared array itself, which reflects every click.
     */
    public SparseBooleanArray getCheckedStateArray()
    {
        return mItemCheckStateArray;
    }
}
