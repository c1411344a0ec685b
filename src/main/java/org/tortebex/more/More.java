/*
 * Shows the about text in a single TextView under the about title, and is opened by the Back key
 * of NoiseReader.
 */
package org.tortebex.more;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.tortebex.noisereader.R;

/*!
 * the about screen that the Back key of NoiseReader opens
 *
 * */
public class More extends Activity
{

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.about);
		
		// No layout resource is used, so this TextView becomes the whole content view.
		TextView aboutText = new TextView(this);
		aboutText.setText(R.string.about_str);
		setContentView(aboutText);
	}
}
