/*
 * Shows the user's own task list, TaskContent.MyITEMS, in a RecyclerView, with swipe-to-refresh
 * turned off and an upload button that runs the host activity's uploadLog. Tapping a row opens
 * that task's detail, either in a side container or in ItemDetailActivity. A "recycle" callback
 * rebuilds the adapter and marks the list as changed, so that onPause pushes the new list through
 * getDeviceInfo.updateMyList. onAttach must have captured a MainActivity before any of these
 * handlers fire.
 */
package net.syvitor.milab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;

public class MyListFragment extends Fragment {

    /**
     * Set only by the adapter's "recycle" callback and never reset here, so once it is true every
     * later onPause sends the list again.
     */
    private boolean listChange;

    /**
     * True when the inflated layout contains item_detail_container; it decides whether a tapped
     * row opens its detail in place or in a new activity.
     */
    private boolean mTwoPane;

    /**
     * Stays null if the host is not a MainActivity, and then the upload button, the onPause update
     * and the single-pane detail launch would all fail.
     */
    private MainActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity=(MainActivity) context;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);
        if (view.findViewById(R.id.item_detail_container) != null) {
            // If the detail container view is present, the activity is in two-pane mode.
            mTwoPane = true;
        }
        //disable swip to update
        SwipeRefreshLayout srl = view.findViewById(R.id.pull_refresh);
        srl.setEnabled(false);
        // initialize recycleview
        RecyclerView recyclerView = view.findViewById(R.id.item_list);
        setupRecyclerView(recyclerView);
        //initiate upload button
        MaterialButton upload = view.findViewById((R.id.list_btn));
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.uploadLog.run();
            }
        });
        // initiate guide dialog
        if (TaskContent.MyITEMS.isEmpty()){
            CustomizedDialog dialog_task = CustomizedDialog.newInstance(1,
                    "Hello! " + StatusVariable.username,
                    "You do not have any task yet.\n" +
                            "Go to Task Panel to customize your panel.",
                    null, "ok");
            dialog_task.show(getFragmentManager(), "add_tasks");
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The argument is false only for the guest user, compared without regard to case, so
        // "Guest" counts as well.
        if (listChange){
            mActivity.getDeviceInfo.updateMyList(
                    !StatusVariable.username.equalsIgnoreCase("guest"));
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The adapter is built over TaskContent.MyITEMS with the "remove" mode string; its
        // callback reports either "recycle" or a task id.
        recyclerView.setAdapter(new MainActivity.SimpleItemRecyclerViewAdapter(TaskContent.MyITEMS, "remove", new MainActivity.taskListener() {
            @Override
            public void taskAction(String id) {
                if (id.equalsIgnoreCase("recycle")){
                    // Installs a fresh adapter over the same shared list so the view shows its
                    // current contents, then flags the change for onPause.
                    setupRecyclerView(recyclerView);
                    listChange = true;
                } else{
                    // Both branches hand over the id under the same "item_id" key.
                    if (mTwoPane) {
                        Bundle arguments = new Bundle();
                        arguments.putString("item_id", id);
                        ItemDetailFragment fragment = new ItemDetailFragment();
                        fragment.setArguments(arguments);
                        getFragmentManager().beginTransaction()
                                .replace(R.id.item_detail_container, fragment)
                                .commit();
                    } else {
                        Intent intent = new Intent(mActivity, ItemDetailActivity.class);
                        intent.putExtra("item_id", id);
                        mActivity.startActivity(intent);
                    }
                }
            }
        }));
    }
}
