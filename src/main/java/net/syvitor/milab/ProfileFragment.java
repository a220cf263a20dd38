/*
 * Profile screen that shows the current username and one button whose role follows
 * StatusVariable.logged. When logged out, the button navigates to the login destination; when
 * logged in, it opens a confirmation dialog built from the milab_dialog layout. Confirming logout
 * resets the shared status to guest, wipes the activity's MyPrefs, broadcasts "MILab.Status.User"
 * and updates the activity's bar label. It then rebuilds MyITEMS from the full task list and sends
 * it with updateMyList(false). setUsername must run after the views are found, and again whenever
 * the login state changes.
 */
package net.syvitor.milab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.button.MaterialButton;

public class ProfileFragment extends Fragment {

    private TextView usernameView;
    private MaterialButton button;
    private View root;
    /**
     * Holds the dialog currently shown; the Cancel and Logout handlers dismiss it through this
     * field, which is assigned just before show().
     */
    private AlertDialog dialog;

    /**
     * Stays null if the host is not a MainActivity, and then the logout steps that use it would
     * fail.
     */
    private MainActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity=(MainActivity) context;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_profile, container, false);
        usernameView = root.findViewById(R.id.profile_user);
        button = root.findViewById(R.id.profile_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logged flag is read at click time, so the same button acts as login or
                // logout depending on the shared state at that moment.
                if (!StatusVariable.logged){
                    // not logged in: go to the login page
                    Navigation.findNavController(root).navigate(R.id.user_login);
                } else {
                    LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                    final View mView = mLayoutInflater.inflate(R.layout.milab_dialog, null);
                    TextView dTitle = mView.findViewById(R.id.dialog_title);
                    dTitle.setText(getResources().getString(R.string.logout));
                    TextView dText = mView.findViewById(R.id.dialog_text);
                    dText.setText(getResources().getString(R.string.logout_message));
                    AppCompatButton dClose = mView.findViewById(R.id.dialog_close);
                    dClose.setText(getResources().getString(R.string.cancel));
                    dClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    AppCompatButton dAction = mView.findViewById(R.id.dialog_action);
                    dAction.setText(getResources().getString(R.string.logout));
                    dAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The status is reset before setUsername is called, so the label reads
                            // "guest" and the button text switches to login.
                            StatusVariable.username = "guest";
                            StatusVariable.logged = false;
                            setUsername();
                            SharedPreferences.Editor mEditor = mActivity.MyPrefs.edit();
                            // clear() drops every key stored in MyPrefs, and apply() writes the
                            // change in the background.
                            mEditor.clear();
                            mEditor.apply();
                            Intent intent = new Intent("MILab.Status.User");
                            mActivity.sendBroadcast(intent);
                            mActivity.barUser.setText(StatusVariable.username);
                            // when use logout, reset tasklist
                            TaskContent.MyITEMS.clear();
                            for (TaskContent.TaskItem item: TaskContent.ITEMS){
                                if (!item.name.toLowerCase().contains("demo") &&
                                        !item.name.toLowerCase().contains("test") &&
                                        !item.name.toLowerCase().contains("guest")){
                                    TaskContent.MyITEMS.add(item);
                                }
                            }
                            // false is passed because the user is now the guest, which matches the
                            // rule in the list fragment's onPause.
                            mActivity.getDeviceInfo.updateMyList(false);
                        }
                    });
                    mBuilder.setView(mView);
                    dialog = mBuilder.create();
                    dialog.show();
                }
            }
        });
        setUsername();
        return root;
    }

    /**
     * Called from onCreateView and after logout; it reads StatusVariable at call time and shows
     * whatever the shared state holds then.
     */
    private void setUsername(){
        usernameView.setText(StatusVariable.username);
        String text = StatusVariable.logged?
                getActivity().getResources().getString(R.string.logout):
                getActivity().getResources().getString(R.string.login);
        button.setText(text);
    }
}
