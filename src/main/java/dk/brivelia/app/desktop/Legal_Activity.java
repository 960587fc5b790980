package dk.brivelia.app.desktop;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

public class Legal_Activity extends BaseActivity
{
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legal);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.title_legal);
        String infoText = getString(R.string.text_about_version);
        // The version is a literal here, not read from the package, so it changes only when this
        // line is edited.
        infoText += " 3.7.5";
        infoText += "\n";
        infoText += "\n";
        infoText += getString(R.string.text_about_copyright);
        TextView infoTextView = (TextView)findViewById(R.id.legal_text);
        infoTextView.setText(infoText);

    }
}
