/*
 * Acts as both the about screen and a share shortcut, chosen by the action of the launching
 * intent. A SHARE_APP action sends a plain-text store link to another app and closes at once. Any
 * other action shows the about layout, whose buttons are handled in onClick: one opens the site
 * URL from resources, the other the store page.
 */
package org.nortavo.livewallpaperpumpkin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class About extends Activity implements View.OnClickListener {

    private Button btnWebSite;
    private Button btnFullVersion;

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnWebSite:
                Uri uriUrl = Uri.parse(getResources().getString(R.string.site_url));
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(browserIntent);
                break;
            case R.id.btnFullVersion:
                browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("market://details?id=org.nortavo.livewallpaperpumpkin"));
                startActivity(browserIntent);
                break;
        }
    }

    /**
     * super.onCreate is still called on the share path because an Activity must call it; finish
     * then closes this activity before any layout is set.
     */
    protected void onCreate(Bundle bundle) {
        if (getIntent().getAction().equals("org.nortavo.livewallpaperpumpkin.SHARE_APP")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://market.android.com/details?id=" + getPackageName());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
            startActivity(sendIntent);
            super.onCreate(bundle);
            finish();
        } else {
            super.onCreate(bundle);
            setContentView(R.layout.about);
            btnWebSite = findViewById(R.id.btnWebSite);
            btnFullVersion = findViewById(R.id.btnFullVersion);

            btnWebSite.setOnClickListener(this);
            btnFullVersion.setOnClickListener(this);

            // The full-version button is wired like the other one but hidden, so its onClick case
            // runs only if this visibility is changed.
            btnFullVersion.setVisibility(View.GONE);
        }
    }
}
