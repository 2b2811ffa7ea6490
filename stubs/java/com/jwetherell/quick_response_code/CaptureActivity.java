// Stand-in for the QR code scanner com.jwetherell.quick_response_code.CaptureActivity: no camera;
// the screen only says that scanning is not possible in this build.
package com.jwetherell.quick_response_code;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The camera scanner screen. */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only shows a notice; the library's screen scans with the camera.
		TextView text = new TextView(this);
		text.setText("QR code scanning is not available in this build");
		setContentView(text);
	}
}
