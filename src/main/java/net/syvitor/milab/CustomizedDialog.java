/*
 * Builds one of three dialog layouts from arguments kept in a Bundle, so the settings survive when
 * the system recreates the fragment. newInstance stores the type, title, message and button texts;
 * onCreateDialog reads them back and inflates the alert, notification or progress layout into an
 * AlertDialog. showIn defers show() onto the host view's message queue. Types 0 and 1 close
 * through their own button, while type 2 wires no button at all.
 */
package net.syvitor.milab;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class CustomizedDialog extends DialogFragment {

    @Override
    public void onAttach(Context context) throws ClassCastException {
        super.onAttach(context);

    }


    /**
     * Values go into arguments rather than fields because a recreated DialogFragment gets its
     * arguments back but not its fields.
     */
    public static CustomizedDialog newInstance(int type, String title, String message, String action, String close){
        CustomizedDialog dialog = new CustomizedDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("action", action);
        args.putString("close", close);
        dialog.setArguments(args);
        return dialog;
    }


    /**
     * Shows this dialog over the host fragment from any thread: on the UI thread, and only while the
     * host is still shown.
     */
    void showIn(final Fragment host, final String tag) {
        View view = host.getView();
        // post runs the lambda later on the UI thread; if the host has no view at this moment,
        // nothing is posted and the dialog never appears.
        if (view != null) view.post(() -> {
            // isAdded is checked again inside the task because the host may have been removed
            // between posting and running.
            if (host.isAdded()) show(host.getParentFragmentManager(), tag);
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both stay null for any type other than 0, 1 or 2, which makes the method return null.
        AlertDialog.Builder builder = null;
        View dialogView = null;

        // Relies on creation through newInstance; without arguments getArguments() is null and
        // this line throws.
        int type = getArguments().getInt("type");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String action = getArguments().getString("action");
        String close = getArguments().getString("close");

        switch (type){
            case 0:
                builder = new AlertDialog.Builder(getActivity());
                // Inflated with a null parent because the AlertDialog supplies its own container
                // through setView.
                dialogView = getActivity().getLayoutInflater().inflate(R.layout.milab_alert, null);
                TextView alertMessage = dialogView.findViewById(R.id.alert_message);
                alertMessage.setText(message);
                AppCompatButton alertButton = dialogView.findViewById(R.id.alert_button);
                alertButton.setText(close);
                alertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                break;
            case 1:
                builder = new AlertDialog.Builder(getActivity());
                dialogView = getActivity().getLayoutInflater().inflate(R.layout.milab_notification, null);
                TextView notifyTitle = dialogView.findViewById(R.id.notify_title);
                notifyTitle.setText(title);
                TextView notifyText = dialogView.findViewById(R.id.notify_text);
                notifyText.setText(message);
                AppCompatButton notifyCloseButton = dialogView.findViewById(R.id.notify_button);
                notifyCloseButton.setText(close);
                notifyCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                break;
            case 2:
                // The progress variant uses the custom_progress_dialog theme, shows only the
                // message and has no button, so closing it is left to the code that showed it or
                // to cancelling.
                builder = new AlertDialog.Builder(getActivity(), R.style.custom_progress_dialog);
                dialogView = getActivity().getLayoutInflater().inflate(R.layout.milab_progress, null);
                TextView progressText = dialogView.findViewById(R.id.progress_text);
                progressText.setText(message);
                break;
        }


        if(builder != null) {
            builder.setView(dialogView);
            return builder.create();
        }

        return null;
    }


}
