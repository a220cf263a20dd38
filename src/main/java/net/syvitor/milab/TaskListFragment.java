/*
 * Shows the task list in a RecyclerView built over TaskContent.ITEMS, with pull-to-refresh and a
 * refresh button both routed through one listener. A refresh runs MainActivity.fetchJson on the
 * thread pool with the attached activity's session values; its callback stops the spinner,
 * rebuilds the adapter, updates local preferences and asks getDeviceInfo for installed tasks.
 * Adapter callbacks either rebuild the list, mark it as changed, or open an item's detail, in a
 * side pane when the layout has one and in a new activity otherwise. If the list was marked
 * changed, pausing sorts MyITEMS and passes it to updateMyList.
 */
package net.syvitor.milab;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

import java.util.Collections;

public class TaskListFragment extends Fragment {
    private MainActivity mActivity;
    private boolean mTwoPane;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean addItem = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // mActivity stays null when the host is another activity, and the refresh, pause and
        // one-pane detail paths all dereference it, so this fragment relies on a MainActivity
        // host.
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // If the detail container view is present, then the
        // activity should be in two-pane mode.
        mTwoPane = rootView.findViewById(R.id.item_detail_container) != null;


        swipeRefreshLayout = rootView.findViewById(R.id.pull_refresh);
        // The listener field is initialised at construction, so it already exists when the view is
        // built here.
        swipeRefreshLayout.setOnRefreshListener(listener);

        // Set up the RecyclerView
        recyclerView = rootView.findViewById(R.id.item_list);
        setupRecyclerView(recyclerView);

        MaterialButton list_btn = rootView.findViewById(R.id.list_btn);
        list_btn.setText(getResources().getString(R.string.refresh));
        list_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The spinner is switched on by hand because calling onRefresh directly does not
                // show it; only a user pull does that.
                swipeRefreshLayout.setRefreshing(true);
                listener.onRefresh();

            }
        });

        return rootView;
    }


    private SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

            // The colours are set again on each refresh, from the button or from a pull.
            swipeRefreshLayout.setColorSchemeColors(Color.WHITE);
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.colorPrimary));

            new MainActivity.fetchJson(
                    new MainActivity.taskListener() {
                        @Override
                        public void taskAction(String action) {

                            swipeRefreshLayout.setRefreshing(false);

                            // A new adapter is built so the list shows TaskContent.ITEMS as it
                            // stands after the fetch.
                            setupRecyclerView(recyclerView);
                            new SharedPreferencesManager(mActivity).updateLocalPreferences();

                            mActivity.getDeviceInfo.getInstalledTask();


                        }
                    }, mActivity.sessionid, mActivity.csrftoken, mActivity.expDate, mActivity.curDate)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        }
    };

    @Override
    public void onPause() {
        super.onPause();

        // addItem is set by the "recycle" and "sort" actions and never cleared, so once set, every
        // later pause repeats the sort and the update.
        if(addItem) {

            Collections.sort(TaskContent.MyITEMS);
            // The flag is true unless the user name is "guest" in any letter case, the same test
            // Valuestore uses for the logged-in state.
            mActivity.getDeviceInfo.updateMyList(!StatusVariable.username.equalsIgnoreCase("guest"));

        }

    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {

        MainActivity.SimpleItemRecyclerViewAdapter adapter = new MainActivity.SimpleItemRecyclerViewAdapter(TaskContent.ITEMS, "add", new MainActivity.taskListener() {
            @Override
            public void taskAction(String action) {

                // The "recycle" action rebuilds the adapter and marks the list, and "sort" only
                // marks it. Any other string is taken as an item id, so an action of "42" opens
                // the detail for item "42".
                switch (action) {
                    case "recycle":
                        setupRecyclerView(recyclerView);
                        addItem = true;
                        break;
                    case "sort":
                        addItem = true;
                        break;
                    default:
                        if (mTwoPane) {
                            Bundle arguments = new Bundle();
                            arguments.putString("item_id", action);
                            ItemDetailFragment fragment = new ItemDetailFragment();
                            fragment.setArguments(arguments);
                            // replace swaps out any detail fragment already in the pane, so the
                            // pane holds at most one item.
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.item_detail_container, fragment)
                                    .commit();
                        } else {
                            // In one-pane layouts the same id travels as the "item_id" extra to a
                            // separate detail activity.
                            Intent intent = new Intent(mActivity, ItemDetailActivity.class);
                            intent.putExtra("item_id", action);
                            mActivity.startActivity(intent);
                        }
                        break;
                }


            }
        });
        recyclerView.setAdapter(adapter);

    }

}
