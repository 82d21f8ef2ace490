/*
 * Lets the user type an app code, saves it in shared preferences under apputility_last_code, and
 * passes it upper-cased to MainActivity.launch. onCreate builds the screen and prefills the field
 * with the saved code. It then clears the image cache and loads configuration before the
 * pending-handler check, so an automatic submission runs only after both. A code is submitted by
 * the button, by the keyboard's send action through a simulated button click, or at once when
 * TheChurchApp.pendingHandler is set.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmetra.thechurchapp.life360church.R;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;

import java.util.Calendar;

/**
 * Asks for an app code and redirects to {@link MainActivity} after one is entered.
 */
public class AppUtilityActivity extends Activity
{
    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Phones are locked to sensor portrait; tablets keep the orientation the system chooses.
        if (!DeviceUtil.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.utility);

        showKeyboard();
        bindSubmitButton();
        setupInputField();
        showVersion();
        showCopyright();

        ImageLoader.clearCache();

        // This must stay before the pending-handler check below, which may call submitCode
        // immediately.
        TheChurchApp.loadConfiguration();

        // Auto-launch immediately if we have a pending content handler.
        if (TheChurchApp.pendingHandler != null)
            submitCode();
    }

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    private void bindSubmitButton()
    {
        getSubmitButton().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button and the keyboard's send action both end up here, because the editor
                // listener performs a click on this button.
                submitCode();
            }
        });
    }

    private void saveLastCode(String appCode)
    {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString("apputility_last_code", appCode);
        // commit writes synchronously, so the code is stored before launch runs.
        editor.commit();
    }

    private void setupInputField()
    {
        getInputField().setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The listener returns true for every action, so actions other than send are
                // consumed without doing anything.
                if (actionId == EditorInfo.IME_ACTION_SEND) getSubmitButton().performClick();
                return true;
            }
        });
        // Prefilling here means an automatic submission in onCreate resends the last saved code;
        // with nothing saved, the field falls back to the default given in loadLastCode.
        getInputField().setText(loadLastCode());
    }

    private void showVersion()
    {
        TextView versionTextView = (TextView) findViewById(R.id.utility_version);
        // The version text is a fixed literal formatted into the utility_version resource; the
        // step is skipped if the layout has no such view.
        if (versionTextView != null)
            versionTextView.setText(String.format(getResources().getString(R.string.utility_version), "3.4.2"));
    }

    private void showCopyright()
    {
        TextView copyrightTextView = (TextView) findViewById(R.id.utility_copyright);
        if (copyrightTextView != null)
            copyrightTextView.setText(String.format(getResources().getString(R.string.utility_copyright), Calendar.getInstance().get(Calendar.YEAR)));
    }

    private void submitCode()
    {
        // Registers this activity with TheChurchApp before the code is stored and launched.
        TheChurchApp.setActivity(this);

        // The code is upper-cased before saving and launching, so "abc" is stored and launched as
        // "ABC", and the field is prefilled in that form next time.
        String code = getInputField().getText().toString().toUpperCase();

        saveLastCode(code);

        MainActivity.launch(code, this, 0);
    }

    private String loadLastCode()
    {
        return TheChurchApp.getPreferences().getString("apputility_last_code", "");
    }

    private EditText getInputField()
    {
        return (EditText) findViewById(R.id.utility_input);
    }

    private ImageButton getSubmitButton()
    {
        return (ImageButton) findViewById(R.id.utility_submit);
    }

    private void showKeyboard()
    {
        AppInfo.showSoftKeyboard(getInputField(), this);
    }
}
