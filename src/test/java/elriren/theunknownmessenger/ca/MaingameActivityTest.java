/*
 * Finds the app's launcher activity through the package manager instead of naming it, then fills
 * in a name, picks male and taps the button. It checks that the name and picture code were saved
 * to "player" and that the chat screen was started next.
 */
package elriren.theunknownmessenger.ca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.RadioButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaingameActivityTest {
	
	@Test
	public void launcherSavesThePlayerAndOpensTheChat() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		// Class.forName loads the resolved launcher class, and asSubclass lets Robolectric build
		// it as an Activity with the launch intent.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		
		((EditText) activity.findViewById(R.id.username)).setText("Sam");
		((RadioButton) activity.findViewById(R.id.male)).performClick();
		// The handler commits synchronously, so the preferences can be read right after the click.
		activity.findViewById(R.id.messages).performClick();
		
		SharedPreferences player = context.getSharedPreferences("player", Context.MODE_PRIVATE);
		assertEquals("Sam", player.getString("username", ""));
		assertEquals("0", player.getString("img", ""));
		// Robolectric records the started intent instead of launching it, so the target class can
		// be checked.
		assertEquals(GamescreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
