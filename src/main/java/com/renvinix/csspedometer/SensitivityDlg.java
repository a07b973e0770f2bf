/*
 * Shows a text-entry dialog for one of two thresholds. On OK it checks the entry, writes
 * PedoMainActivity's static threshold, updates the given TextView and commits the value to the
 * preferences file PedoMainActivity reads at start. The four-argument constructor serves the step
 * dialog, which converts between the stored SHAKE_THRESHOLD and a 0-100 sensitivity in both
 * directions. The two-argument constructor serves the GPS dialog, which edits GPS_THRESHOLD in
 * feet directly. NumberInput, Show and Refuse are shared by both dialogs.
 */
package com.renvinix.csspedometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The step sensitivity and GPS accuracy dialogs of PedoMainActivity. OK sets the threshold, shows
 * it in the given TextView and keeps it in PedoMainActivity's preferences; Cancel changes nothing.
 */
public class SensitivityDlg
{
    private Context  mContext = null;
    private TextView mTextView = null;
    /**
     * mShakeThreshold only sets the figure shown when the step dialog opens; what is saved comes
     * from PedoMainActivity.SHAKE_THRESHOLD.
     */
    private int      mShakeThreshold = 0;
    private int      mMaxThreshold = 0;

    public SensitivityDlg(Context context, TextView textShowSens, int shakeThreshold, int maxThreshold)
    {
        mContext = context;
        mTextView = textShowSens;
        mShakeThreshold = shakeThreshold;
        mMaxThreshold = maxThreshold;
    }

    /**
     * Leaves both thresholds at 0; the GPS dialog uses neither.
     */
    public SensitivityDlg(Context context, TextView textShowGPSSens)
    {
        mContext = context;
        mTextView = textShowGPSSens;
    }

    // SHAKE_THRESHOLD (100..4000) as the 0-100 figure PedoMainActivity shows
    private int Sensitivity(int threshold)
    {
        // Computed in double and truncated, so a larger threshold gives a smaller figure. With
        // mMaxThreshold 4000, threshold 1270 gives 100*2630/3900 = 67.4, shown as 67, and
        // threshold 100 gives 97, never 100.
        return (int)(100.0 * ((mMaxThreshold - threshold - 100.0) / (mMaxThreshold - 100.0)));
    }

    public void showSettingsAlert()
    {
        final EditText input = NumberInput("Step sensitivity, 0 (least) to 100 (most)", Integer.toString(Sensitivity(mShakeThreshold)), InputType.TYPE_CLASS_NUMBER);
        Show("Step Sensitivity", input, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                int sensitivity;
                // An empty or non-numeric entry becomes -1, so it falls into the range refusal
                // below. The dialog still closes, so the user must open it again.
                try { sensitivity = Integer.parseInt(input.getText().toString()); }
                catch (NumberFormatException e) { sensitivity = -1; }
                if (sensitivity < 0 || sensitivity > 100)
                {
                    Refuse("Enter a sensitivity from 0 to 100");
                    return;
                }
                // The most sensitive figures would go below the lowest threshold, 100.
                PedoMainActivity.SHAKE_THRESHOLD = Math.max(100, mMaxThreshold - 100 - sensitivity * (mMaxThreshold - 100) / 100);
                // The screen shows the figure recomputed from the stored threshold, which can
                // differ from what was typed: 100 comes back as 97.
                mTextView.setText(Integer.toString(Sensitivity(PedoMainActivity.SHAKE_THRESHOLD)));
                // commit writes synchronously, so the value is stored before the next launch reads
                // it.
                Preferences().edit().putInt("SHAKE_THRESHOLD", PedoMainActivity.SHAKE_THRESHOLD).commit();
            }
        });
    }

    public void showGPSSettingsAlert()
    {
        final EditText input = NumberInput("Ignore GPS fixes less accurate than (feet)", Float.toString(PedoMainActivity.GPS_THRESHOLD), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        Show("GPS Accuracy", input, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                try
                {
                    // The static changes only when the whole entry parses; on failure it keeps its
                    // old value.
                    PedoMainActivity.GPS_THRESHOLD = Float.parseFloat(input.getText().toString());
                }
                catch (NumberFormatException e)
                {
                    Refuse("Enter the accuracy in feet");
                    return;
                }
                // Float.toString gives "30.5" for 30.5 and "90.0" for 90.
                mTextView.setText(Float.toString(PedoMainActivity.GPS_THRESHOLD));
                Preferences().edit().putFloat("GPS_THRESHOLD", PedoMainActivity.GPS_THRESHOLD).commit();
            }
        });
    }

    private EditText NumberInput(String hint, String value, int inputType)
    {
        EditText input = new EditText(mContext);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setText(value);
        return input;
    }

    private void Show(String title, EditText input, DialogInterface.OnClickListener onOK)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(title);
        alert.setView(input);
        alert.setPositiveButton("OK", onOK);
        // Cancel leaves the threshold, the screen and the preferences unchanged.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {   }
        });
        alert.show();
    }

    private void Refuse(String message)
    {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    // The preferences PedoMainActivity reads at start (its getPreferences file).
    private SharedPreferences Preferences()
    {
        return mContext.getSharedPreferences("PedoMainActivity", Context.MODE_PRIVATE);
    }
}
