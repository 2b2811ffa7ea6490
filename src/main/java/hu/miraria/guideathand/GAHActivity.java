/*
 * Base activity that defers layout and listener setup until a loading dialog is on screen.
 * onCreate shows a transient layout and marks the layout as pending, and onStart marks listener
 * binding as pending. onResume shows the dialog and, 100 ms later, runs setupLayout once per
 * creation and bindListeners once per start, then initViews on every resume, and then hides the
 * dialog. Subclasses override these hooks plus handleBack, which receives the back key. Each
 * instance owns a BitmapCache that is cleared on destroy.
 */
package hu.miraria.guideathand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand_varmuzeum.R;

import app.web.BitmapCache;
import app.web.ViewInflater;

import lifecycle.BackPressListener;

import localization.Localizer;

public class GAHActivity
  extends Activity
  implements BackPressListener
{
  private boolean layoutPending = false;
  private boolean bindPending = false;
  private AlertDialog progressDialog;
  
  protected BitmapCache bitmapCache = new BitmapCache();
  /**
   * Setting this to true leaves the dialog open for one hideLoadingDialog call, which then resets
   * it.
   */
  protected boolean keepDialogOpen = false;
  
  
  
  @Override
  public void handleBack()
  {
    finish();
  }
  
  
  public void onDataMissing()
  {}
  
  
  protected void hideLoadingDialog()
  {
    try
    {
      // If progressDialog is null, the exception is caught and logged here.
      if (!keepDialogOpen) progressDialog.dismiss();
      keepDialogOpen = false;
    }
    catch (Exception e)
    {
      Log.e("GAHActivity", "Cannot dismiss dialog!", e);
    }
  }
  
  
  protected void setupLayout()
  {}
  
  
  protected void initViews()
  {}
  
  
  
  protected void bindListeners()
  {}
  
  
  protected View inflateView(int layoutResId)
  {
    return ViewInflater.inflate(this, layoutResId);
  }
  

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.transient_layout);
    
    bitmapCache = new BitmapCache();
    layoutPending = true;
  }
  
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    try
    {
      bitmapCache.clear(true);
    }
    catch (Exception e)
    {
      Log.e(getClass().getName(), "Cannot clear bitmap cache!", e);
    }
  }
  
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back is consumed and routed to handleBack, so the subclass decides what happens; the default
    // handleBack finishes the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      handleBack();
      return true;
    }
    else return super.onKeyDown(keyCode, event);
  }
  
  
  @SuppressLint("NewApi")
  @Override
  protected void onResume()
  {
    super.onResume();

    String loadingMessage =
      ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(Localizer.class).getString("loading");
    
    // A missing or empty translation gives the message "Loading ...".
    if (loadingMessage == null || "".equals(loadingMessage)) loadingMessage = "Loading";
    
    // A new dialog is built on every resume, replacing the reference to the previous one.
    progressDialog = new AlertDialog.Builder(this)
      .setMessage(loadingMessage + " ...").show();
    
    // Run the pending setup steps shortly after the loading dialog is shown
    new Handler().postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        // Layout runs before binding because bindListeners looks up views inside the layout that
        // setupLayout set.
        if (layoutPending)
        {
          layoutPending = false;
          setupLayout();
        }
        
        if (bindPending)
        {
          bindPending = false;
          bindListeners();
        }
        
        // initViews runs on every resume, unlike the two one-shot steps above.
        initViews();
        
        hideLoadingDialog();
      }
    }, 100);
  }
  
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // onStart always precedes onResume, so this flag is set before the delayed runnable checks it.
    bindPending = true;
  }


  @Override
  public void setContentView(int layoutResID)
  {
    // Each layout id goes through ViewInflater and is then set as a View, which calls the other
    // setContentView overload, not this one.
    setContentView(inflateView(layoutResID));
  }
}
