/*
 * Shows a small untitled dialog with three actions on one piece of text: send it through the
 * system share chooser, hand it to a companion search app chosen by language, or hand it to a
 * second companion app. The constructor stores the text and language and prepares a plain-text
 * send intent. onCreate inflates the layout, makes this object the listener of all three buttons
 * and disables the ones the platform or language can't serve. onClick routes by button id. When a
 * companion app isn't installed, a toast tells the user and the store page for its package is
 * opened.
 */
package info.meltanix.onenesspathfinder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import info.meltanix.core.essentials.SystemEssentialsAndroid;

public class ShareActionsDialog extends Dialog implements
        android.view.View.OnClickListener {

    // Text
    private final String txt;
    /**
     * Language code: "ar" keeps the SearchHadith button enabled, and "en" or "tr" pick their own
     * search package. Any other code uses the third package.
     */
    private final String lang;

    // Intent
    private Intent shareIntent;

    public Dialog dialog;
    public Context context;

    public Button share;
    public Button search;
    public Button searchHadith;

    public ShareActionsDialog(Context context, String text, String lang) {
        super(context);
        this.context = context;
        this.txt = text;
        this.lang = lang;
        // Built once here but filled only when Share is tapped; the other two buttons build their
        // own intents.
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.share_actions_dialog);

        share = (Button) findViewById(R.id.shareActionButton_Share);
        search = (Button) findViewById(R.id.shareActionButton_Search);
        searchHadith = (Button) findViewById(R.id.shareActionButton_SearchHadith);
        share.setOnClickListener(this);
        search.setOnClickListener(this);
        searchHadith.setOnClickListener(this);

        // The search button is disabled below API level 10, and the SearchHadith button stays
        // enabled only for "ar".
        if (SystemEssentialsAndroid.ANDROID_API_CODE < 10) {
            search.setEnabled(false);
        }
        if (!lang.equals("ar")) {
            searchHadith.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareActionButton_Share: {
                // The subject is the app name and the body is the text; the chooser title comes
                // from the ShareSend string.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
                context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.ShareSend)));
                break;
            }
            case R.id.shareActionButton_Search: {
                // Every language other than en and tr, including ar, falls back to the third
                // package.
                final String engine;
                if (lang.equals("en")) {
                    engine = "info.meltanix.ayahseeker";
                } else if (lang.equals("tr")) {
                    engine = "info.meltanix.ayetbulur";
                } else {
                    engine = "info.meltanix.ayahfilter";
                }

                // getLaunchIntentForPackage returns null when the package isn't installed, which
                // selects the store branch below.
                final Intent i = context.getPackageManager().getLaunchIntentForPackage(engine);
                try {
                    if (i != null) {
                        // The text travels in the inputString extra. CLEAR_TOP closes any
                        // activities above the target if it is already running in the task.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("inputString", txt);
                        context.startActivity(i);
                        this.dismiss();
                    } else {
                        if (engine.equals("info.meltanix.ayahseeker")) {
                            Toast.makeText(context, "You need to install Ayah Seeker to use this feature.", Toast.LENGTH_LONG).show();
                        } else if (engine.equals("info.meltanix.ayetbulur")) {
                            Toast.makeText(context, "Bu özelliği kullanabilmek için Ayet Bulur uygulamasını yüklemeniz gerekmektedir.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.RequiresAyahFilter), Toast.LENGTH_LONG).show();
                        }
                        // NEW_TASK lets the store page start from any context. Any exception from
                        // starting either activity is caught below and ignored.
                        Intent in = new Intent(Intent.ACTION_VIEW);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        in.setData(Uri.parse("market://details?id=" + engine));
                        context.startActivity(in);
                        this.dismiss();
                    }
                } catch (Exception e) {
                }
                break;
            }
            case R.id.shareActionButton_SearchHadith: {
                final Intent i = context.getPackageManager().getLaunchIntentForPackage("info.meltanix.ahadith");
                try {
                    if (i != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("inputString", txt);
                        context.startActivity(i);
                        this.dismiss();
                    } else {
                        Toast.makeText(context, context.getString(R.string.RequiresAhadith), Toast.LENGTH_LONG).show();
                        Intent in = new Intent(Intent.ACTION_VIEW);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        in.setData(Uri.parse("market://details?id=info.meltanix.ahadith"));
                        context.startActivity(in);
                        this.dismiss();
                    }
                } catch (Exception e) {
                }
                break;
            }
        }
        // Closes the dialog after every button, including after Share opens the chooser or after
        // an exception was swallowed above.
        this.dismiss();
    }
}
