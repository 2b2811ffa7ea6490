/*
 * Shows the license text for the current language and, on acceptance, starts the first-run content
 * download that leads on to MainActivity. setupLayout loads the text file from the data path into
 * the text view; a read failure is only logged and leaves the view as inflated. The accept button
 * sends the language and a "first_run" event to DownloadActivity. If the download cannot be
 * started, an alert is shown whose button ends the process.
 */
package hu.miraria.guideathand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand_varmuzeum.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import config.AppConfig;

import app.web.StreamUtils;
import app.web.ActivityHelper;

import localization.Localizer;

public class EulaActivity
  extends GAHActivity
{
  
  @Override
  protected void setupLayout()
  {
    setContentView(R.layout.eula);
    
    final Localizer localizer =
      ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(Localizer.class);
    ActivityHelper.setup(this);
    
    try
    {
      // With language "en" the file name is "eula_en.txt", resolved through AppConfig.getDataPath.
      File eulaFile = new File(AppConfig.getDataPath("eula_" + localizer.getLanguage() + ".txt"));
      // The bytes are decoded with the platform default charset.
      String eulaHtml = new String(StreamUtils.readBytes(new FileInputStream(eulaFile)));
      ((TextView)findViewById(R.id.eula_text)).setText(eulaHtml);
    }
    catch (Exception e)
    {
      Log.e(getClass().getName(), "Cannot read eula!", e);
    }
    
    findViewById(R.id.eula_accept_button).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        HashMap<String, String> dataSpecs = new HashMap<String, String>();
        dataSpecs.put("lang", localizer.getLanguage());
        dataSpecs.put("event", "first_run");

        // The assignment inside the argument list records this activity in DownloadActivity's
        // static previousActivity field before startDownload runs.
        if (!DownloadActivity.startDownload(
          DownloadActivity.previousActivity = EulaActivity.this, MainActivity.class,
          dataSpecs, null, false, 1, true, true))
        {
          new AlertDialog.Builder(EulaActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage("Nem lehet tartalmat letölteni!")
            .setPositiveButton("OK", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // System.exit ends the whole process, not just this activity.
              System.exit(0);
            }
          }).show();
        }
      }
    });
  }
}
