/*
 * Opens the event preference screen: it titles the activity "<preferences title> : <event word>"
 * and replaces its content view with a new ExPref.
 */
package org.cydelin.ex;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.cydelin.cnote.R;

public class ExPrefActivity extends FragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String title = getString(R.string.preferences_title)
        + " : " + getString(R.string.gxWordEvent);
    setTitle(title);

    getFragmentManager().beginTransaction()
        .replace(android.R.id.content, new ExPref()).commit();
  }

}
