package br.com.alsavel.gloobplay.support;

import android.support.v7.widget.GridLayoutManager;

import br.com.alsavel.gloobplay.adapters.ExpandableVideosAdapter;

/**
 * Season rows take the whole width of the program grid; episode rows take one cell.
 */
public class ExpandableSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final ExpandableVideosAdapter mAdapter;
    private final GridLayoutManager mManager;

    public ExpandableSpanSizeLookup(ExpandableVideosAdapter adapter, GridLayoutManager manager) {
        mAdapter = adapter;
        mManager = manager;
    }

    @Override
    public int getSpanSize(int position) {
        return mAdapter.isHeader(position) ? mManager.getSpanCount() : 1;
    }
}
