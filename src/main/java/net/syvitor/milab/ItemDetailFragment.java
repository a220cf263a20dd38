/*
 * Shows one task's details in two steps: onCreate looks the task up once from the fragment's
 * arguments, and onCreateView, which the fragment runs after it, fills the activity title and the
 * text view from that task.
 */
package net.syvitor.milab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows the task named by the "item_id" argument, as held in TaskContent.ITEM_MAP.
 */
public class ItemDetailFragment extends Fragment {

    private TaskContent.TaskItem mItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("item_id")) {
            // An id that is missing from ITEM_MAP leaves mItem null, which onCreateView treats
            // like having no argument: the layout is returned bare and the title is left alone.
            mItem = TaskContent.ITEM_MAP.get(getArguments().getString("item_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.item_detail, container, false);
        if (mItem != null) {
            // The text puts name, description, version and plugin on separate lines, with the
            // plugin's name and version joined by a space.
            getActivity().setTitle(mItem.name);
            ((TextView) rootView.findViewById(R.id.item_detail)).setText(mItem.name + "\n" + mItem.description
                    + "\nVersion: " + mItem.taskversion + "\nPlugin: " + mItem.pluginName + " " + mItem.pluginversion);
        }
        return rootView;
    }
}
