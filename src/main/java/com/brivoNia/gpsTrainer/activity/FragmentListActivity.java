package com.brivoNia.gpsTrainer.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A support-library FragmentActivity that behaves like android.app.ListActivity. The layout given by
 * getSupportLayoutResourceId must hold a ListView with the id android.R.id.list, and may hold a view
 * with the id android.R.id.empty that is shown while the list has no rows.
 */
public abstract class FragmentListActivity extends FragmentActivity {

    private ListAdapter mAdapter;
    private ListView mList;

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView) parent, v, position, id);
        }
    };

    /**
     * @return the layout used when the list is needed before setContentView was called.
     */
    protected abstract int getSupportLayoutResourceId();

    /**
     * Called when a row of the list is clicked; does nothing here.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Binds the list (and its empty view) each time the content view changes.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View emptyView = findViewById(android.R.id.empty);
        mList = (ListView) findViewById(android.R.id.list);
        if (mList == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }
        if (emptyView != null) {
            mList.setEmptyView(emptyView);
        }
        mList.setOnItemClickListener(mOnClickListener);
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }

    public void setListAdapter(ListAdapter adapter) {
        ensureList();
        mAdapter = adapter;
        mList.setAdapter(adapter);
    }

    public ListView getListView() {
        ensureList();
        return mList;
    }

    public int getSelectedItemPosition() {
        ensureList();
        return mList.getSelectedItemPosition();
    }

    private void ensureList() {
        if (mList != null) {
            return;
        }
        setContentView(getSupportLayoutResourceId());
    }
}
