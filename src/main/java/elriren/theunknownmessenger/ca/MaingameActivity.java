/*
 * Stores the player's name and gender pick from the start screen in the private "player"
 * preferences, then opens the chat screen. onCreate inflates the layout and calls initialize,
 * which binds the views and opens the preferences before it attaches the button listener. The
 * listener writes with commit, which is synchronous, so the values are saved before the next
 * screen starts and reads them.
 */
package elriren.theunknownmessenger.ca;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class MaingameActivity extends AppCompatActivity {
	
	/**
	 * One Intent reused on every tap; setClass sets the same target each time, so repeated taps
	 * open the chat screen again.
	 */
	private Intent messages_screen = new Intent();
	
	private EditText username;
	private RadioButton male;
	private RadioButton female;
	private Button messages;
	private SharedPreferences player;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.maingame);
		initialize();
	}
	
	private void initialize() {
		username = (EditText) findViewById(R.id.username);
		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
		messages = (Button) findViewById(R.id.messages);
		player = getSharedPreferences("player", Activity.MODE_PRIVATE);
		
		// The chat screen reads the player's name and picture from these two keys: "img" is "0"
		// for male and "1" for female.
		messages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Each key is written by its own edit and commit. An empty name field is still
				// saved, as an empty string.
				player.edit().putString("username", username.getText().toString()).commit();
				// Only the male button is checked here, so if neither button is checked, the else
				// branch still stores "1".
				if (male.isChecked()) {
					player.edit().putString("img", "0").commit();
				}
				else {
					player.edit().putString("img", "1").commit();
				}
				messages_screen.setClass(getApplicationContext(), GamescreenActivity.class);
				startActivity(messages_screen);
			}
		});
	}
}
