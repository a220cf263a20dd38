/*
 * Shows a two-field problem report form whose button hands one semicolon-joined message, together
 * with the hosting activity, to UploadLogs.
 */
package net.syvitor.milab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class ReportFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_report,container,false);

        final EditText issue = root.findViewById(R.id.issue);
        final EditText description = root.findViewById(R.id.description);

        Button report = root.findViewById(R.id.send_report);
        report.setText(R.string.report);

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field becomes "--" so neither part after device_log is empty; issue
                // "crash" with no description gives "device_log;crash;--".
                String issueTmp = issue.getText().toString().length() == 0 ? "--" : issue.getText().toString();
                String descriptionTmp = description.getText().toString().length() == 0 ? "--" : description.getText().toString();
                // The UploadLogs instance is built from the activity and the message, and no
                // reference to it is kept.
                new UploadLogs(getActivity(), "device_log" + ";" + issueTmp + ";" + descriptionTmp);
            }
        });
        return root;
    }
}
