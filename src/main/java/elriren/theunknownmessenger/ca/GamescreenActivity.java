/*
 * Runs a scripted text-message conversation between the player and an unknown contact, and keeps
 * it in shared preferences across launches. A message count under key "null" in "number" indexes
 * every stored line, with the text in "playermsg" and the sender in "player"; _LoadMsgs rebuilds
 * the list shown in listview1 from them. The conversation's stage (unknownsmsgnum, saved as
 * "umsgs") and the number of the player's last reply (plyrchoicenum, saved as "pmsgs") decide what
 * happens next. Sending a reply stores it, then _unknown_msgs or _unknown_msgs2 schedule chains of
 * one-shot tasks on the shared Timer: the contact answers, the player's name is restored and the
 * next two replies are offered, with each task moving onto the UI thread before it touches views
 * or preferences. Tutorial flags, a timed notification and dialogs that finish the screen split
 * the story across separate openings of this screen.
 */
package elriren.theunknownmessenger.ca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each opening resumes from the saved stage. onStop finishes the activity, so anything not yet
 * committed to preferences is lost once the screen leaves view.
 */
public class GamescreenActivity extends AppCompatActivity {
	
	/**
	 * A single timer thread runs every delayed step of the conversation, and tasks run in order of
	 * their due times. onDestroy cancels it along with every pending task.
	 */
	private Timer _timer = new Timer();
	
	/**
	 * Set only by _players_choices, to the wording of a reply number.
	 */
	private String player_choice = "";
	/**
	 * Sender name written next to the next stored line. It is switched to "UNKNOWN" while a
	 * contact line is saved, then restored from the "username" preference, so the send handlers
	 * store the player's name.
	 */
	private String username = "";
	private String title = "";
	private String message = "";
	private String unknown_msg = "";
	
	private HashMap<String, Object> send = new HashMap<>();
	/**
	 * Running index used only inside _LoadMsgs and reset to zero at its start.
	 */
	private double msgnum = 0;
	/**
	 * Conversation stage, from 0 to 9 in this code. It is raised inside the delayed tasks, not
	 * when they are scheduled, so the stage checks that run right after a send still see the old
	 * value.
	 */
	private double unknownsmsgnum = 0;
	/**
	 * Number of the reply last picked in the drop-down, from 1 to 11. The stage handlers branch on
	 * it to choose the contact's answer.
	 */
	private double plyrchoicenum = 0;
	private boolean isAppInstalled = false;
	
	private ArrayList<String> unknown_messages = new ArrayList<>();
	private ArrayList<String> players_messages = new ArrayList<>();
	/**
	 * Rows for listview1, each a map with "usermsg" (text) and "names" (sender). It is rebuilt in
	 * place, and every adapter built here wraps this same list.
	 */
	private ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
	/**
	 * Replies offered in the drop-down, normally two at a time. It is cleared on send and refilled
	 * by the delayed tasks or by _set_string_msgs.
	 */
	private ArrayList<String> plyrchoices = new ArrayList<>();
	
	/**
	 * Holds only the most recently created task. Older tasks keep running on _timer after t moves
	 * on, so t can't reach an earlier step.
	 */
	private TimerTask t;
	private Intent home = new Intent();
	private Calendar time = Calendar.getInstance();
	private Intent opengoogleplay = new Intent();
	
	private Toolbar _toolbar;
	private LinearLayout linear1;
	private LinearLayout linear10;
	private LinearLayout linear2;
	private LinearLayout linear5;
	private TextView date_time;
	private ListView listview1;
	private LinearLayout spinnerbg;
	private TextView unknowncontact;
	private ImageView imageview1;
	private Spinner spinnerchoices;
	private LinearLayout linear_bottom;
	private LinearLayout linear3;
	private EditText edittext;
	private LinearLayout linear4;
	private ImageView attachfile_new;
	private ImageView emoji_new;
	private TextView message_count;
	private ImageView send_message;
	/**
	 * This text button is hidden in initializeLogic, but its enabled flag still gates sending: the
	 * send icon checks it, and each stage turns it on only when new replies are offered.
	 */
	private TextView sendmessage;
	/**
	 * Keys used here: "umsgs" for the stage, "pmsgs" for the reply number, "tut1" and "tut2" for
	 * the tutorials, and "download" and "downloaded" as flags.
	 */
	private SharedPreferences gamesave;
	/**
	 * Its key "null" holds the count of stored lines as a whole-number string. Each new line's
	 * index is the count at the moment it is written.
	 */
	private SharedPreferences number;
	/**
	 * Line text, keyed by index as a string: "0", "1" and so on.
	 */
	private SharedPreferences playermsg;
	/**
	 * Sender of each line under the same index keys. The same store also holds "username" and
	 * "img" for the player.
	 */
	private SharedPreferences player;
	private SharedPreferences names;
	private AlertDialog.Builder dia;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.gamescreen);
		initialize();
		initializeLogic();
	}
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
	
	@Override
	public void onBackPressed() {
		// CLEAR_TOP brings back an existing main game screen and closes whatever sits above it,
		// rather than stacking another copy; this screen then finishes.
		home.setClass(getApplicationContext(), MaingameActivity.class);
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(home);
		finish();
	}
	
	private void initialize() {
		_toolbar = (Toolbar) findViewById(R.id._toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The toolbar's up arrow takes the same path as the back key.
		_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		linear1 = (LinearLayout) findViewById(R.id.linear1);
		linear10 = (LinearLayout) findViewById(R.id.linear10);
		linear2 = (LinearLayout) findViewById(R.id.linear2);
		linear5 = (LinearLayout) findViewById(R.id.linear5);
		date_time = (TextView) findViewById(R.id.date_time);
		listview1 = (ListView) findViewById(R.id.listview1);
		spinnerbg = (LinearLayout) findViewById(R.id.spinnerbg);
		unknowncontact = (TextView) findViewById(R.id.unknowncontact);
		imageview1 = (ImageView) findViewById(R.id.imageview1);
		spinnerchoices = (Spinner) findViewById(R.id.spinnerchoices);
		linear_bottom = (LinearLayout) findViewById(R.id.linear_bottom);
		linear3 = (LinearLayout) findViewById(R.id.linear3);
		edittext = (EditText) findViewById(R.id.edittext);
		linear4 = (LinearLayout) findViewById(R.id.linear4);
		attachfile_new = (ImageView) findViewById(R.id.attachfile_new);
		emoji_new = (ImageView) findViewById(R.id.emoji_new);
		message_count = (TextView) findViewById(R.id.message_count);
		send_message = (ImageView) findViewById(R.id.send_message);
		sendmessage = (TextView) findViewById(R.id.sendmessage);
		gamesave = getSharedPreferences("gamesave", Activity.MODE_PRIVATE);
		number = getSharedPreferences("number", Activity.MODE_PRIVATE);
		playermsg = getSharedPreferences("playermsg", Activity.MODE_PRIVATE);
		player = getSharedPreferences("player", Activity.MODE_PRIVATE);
		names = getSharedPreferences("names", Activity.MODE_PRIVATE);
		dia = new AlertDialog.Builder(this);
		
		// Copies the chosen reply into the edit text and turns its exact wording into a reply
		// number, which is saved at once as "pmsgs" so it survives the screen closing. Wording
		// that matches none of these leaves plyrchoicenum and "pmsgs" as they were.
		spinnerchoices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> _param1, View _param2, int _position, long _param4) {
				// The position indexes plyrchoices, the list the drop-down's current adapter was
				// built from.
				edittext.setText(plyrchoices.get(_position));
				if (edittext.getText().toString().equals("Who is this?!")) {
					plyrchoicenum = 1;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("Sorry I don't reply to unknown numbers?!")) {
					plyrchoicenum = 2;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("Don't text me again please.")) {
					plyrchoicenum = 3;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("I can't help if I don't know you.")) {
					plyrchoicenum = 4;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("What can I do to help?")) {
					plyrchoicenum = 5;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("I can't help sorry. Bye!")) {
					plyrchoicenum = 6;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("Okay what else?")) {
					plyrchoicenum = 7;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("What will happen if I don't collect enough?")) {
					plyrchoicenum = 8;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("Okay...")) {
					plyrchoicenum = 9;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("Hello again...")) {
					plyrchoicenum = 10;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
				if (edittext.getText().toString().equals("How much longer before I find out who you are?")) {
					plyrchoicenum = 11;
					gamesave.edit().putString("pmsgs", String.valueOf((long)(plyrchoicenum))).commit();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> _param1) {
				
			}
		});
		
		edittext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Selects one of the current choices at random. The drop-down's listener above then
				// shows it and saves its number. getRandom is inclusive at both ends.
				if (plyrchoices.size() > 0) {
					spinnerchoices.setSelection(SketchwareUtil.getRandom(0, plyrchoices.size() - 1));
				}
			}
		});
		
		send_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The icon obeys the text button's state, so a second tap sends nothing while the
				// text button is disabled.
				if (!sendmessage.isEnabled()) {
					return;
				}
				// An empty edit text means no reply has been picked yet, so only a toast appears.
				if (!edittext.getText().toString().equals("")) {
					// Stays disabled until the next pair of replies is offered, which blocks a
					// second send of the same turn.
					sendmessage.setEnabled(false);
					// The reply is stored under the current count. For example, with a count of 3
					// the text goes to key "3" in playermsg, the player's name to key "3" in
					// player, and the count becomes 4. Writing before raising the count keeps
					// index and count in step.
					playermsg.edit().putString(number.getString("null", ""), edittext.getText().toString()).commit();
					player.edit().putString(number.getString("null", ""), username).commit();
					// The count is read back, parsed as a double, raised by one and stored again
					// as a whole-number string.
					number.edit().putString("null", String.valueOf((long)(Double.parseDouble(number.getString("null", "")) + 1))).commit();
					_LoadMsgs();
					listview1.setAdapter(new Listview1Adapter(messages));
					// The old replies are dropped before _unknown_msgs schedules the contact's
					// answer, whose tasks add the new pair.
					plyrchoices.clear();
					// Runs while the stage is not yet raised, so only the block for the current
					// stage schedules any work.
					_unknown_msgs();
				}
				else {
					SketchwareUtil.showMessage(getApplicationContext(), "YOU NEED TO PICK A REPLY");
				}
			}
		});
		
		sendmessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Same steps as the send icon's listener, without its enabled check.
				if (!edittext.getText().toString().equals("")) {
					sendmessage.setEnabled(false);
					playermsg.edit().putString(number.getString("null", ""), edittext.getText().toString()).commit();
					player.edit().putString(number.getString("null", ""), username).commit();
					number.edit().putString("null", String.valueOf((long)(Double.parseDouble(number.getString("null", "")) + 1))).commit();
					_LoadMsgs();
					listview1.setAdapter(new Listview1Adapter(messages));
					plyrchoices.clear();
					_unknown_msgs();
				}
				else {
					SketchwareUtil.showMessage(getApplicationContext(), "YOU NEED TO PICK A REPLY");
				}
			}
		});
	}
	
	private void initializeLogic() {
		// Zero for both animations turns off the transition for this opening.
		overridePendingTransition(0,0);
		// Keeps the display on while this screen is showing, so a timed step isn't missed while
		// the screen is asleep.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		sendmessage.setVisibility(View.GONE);
		time = Calendar.getInstance();
		// The banner shows today's date as day:month:year between dashes, read once when the
		// screen opens.
		date_time.setText("-------------".concat(new SimpleDateFormat("dd:MMM:yyyy").format(time.getTime()).concat("-------------")));
		_setfonts();
		setTitle("New Message");
		username = player.getString("username", "");
		// Title of every notification posted from here; the text comes from unknown_msg.
		title = "UNKNOWN sent a message...";
		message = unknown_msg;
		// Keeps the newest message at the bottom and scrolls to it whenever the list changes.
		listview1.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listview1.setStackFromBottom(true);
		// Runs every second. It posts a notification once the clock reads 11:52 while the contact
		// is at stage 2, then cancels itself (cancel() is this task's own, not whatever t holds).
		// The check is on an exact minute, so the notification only fires if the screen is open
		// during that minute.
		t = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						time = Calendar.getInstance();
						if (new SimpleDateFormat("HH:mm").format(time.getTime()).equals("11:52") && unknownsmsgnum == 2) {
							cancel();
							_notifications();
						}
					}
				});
			}
		};
		// Starts at once and repeats every 1000 ms until the task cancels itself or the timer is
		// cancelled.
		_timer.scheduleAtFixedRate(t, 0, 1000);
		// A first run has no count yet, so it is set to "0" and there is nothing to load. Later
		// runs rebuild the list from the stored lines.
		if (number.getString("null", "").equals("")) {
			number.edit().putString("null", "0").commit();
		}
		else {
			_LoadMsgs();
			listview1.setAdapter(new Listview1Adapter(messages));
		}
		// Empty means no saved stage. A stored value is read back as a number, so "4" becomes 4.0.
		if (gamesave.getString("umsgs", "").equals("")) {
			unknownsmsgnum = 0;
		}
		else {
			unknownsmsgnum = Double.parseDouble(gamesave.getString("umsgs", ""));
		}
		if (gamesave.getString("pmsgs", "").equals("")) {
			plyrchoicenum = 0;
		}
		else {
			plyrchoicenum = Double.parseDouble(gamesave.getString("pmsgs", ""));
		}
		listview1.setVerticalScrollBarEnabled(false);
		this.listview1.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.listview1.setStackFromBottom(true);
		// Order matters here. The stage and reply number must be loaded first; _onCreateUMsgs may
		// then show a tutorial or schedule the contact's first line; and _set_string_msgs restores
		// the replies for a stage that was already waiting on the player.
		_onCreateUMsgs();
		_set_string_msgs();
		// Shows the loaded stage in message_count.
		_set_txt(message_count);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Finishing on stop ends the screen whenever it leaves view; the next opening rebuilds
		// everything from preferences.
		finish();
	}
	
	@Override
	public void onDestroy() {
		// The timer's thread and its pending and repeating tasks end with the screen.
		super.onDestroy();
		_timer.cancel();
	}
	private void _actionbar () {
		getActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFF0000));
	}
	
	/**
	 * Posts the "UNKNOWN sent a message..." notification, using the contact's current line as its
	 * text. It also marks the first tutorial as seen through "tut1", so _onCreateUMsgs skips that
	 * tutorial afterwards.
	 */
	private void _notifications() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.notifyicon);
		builder.setContentTitle(title);
		message = unknown_msg;
		builder.setContentText(message);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		// The notification is posted with id 1, so a newer one replaces any that is still showing.
		NotificationManager notification = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Setting "tut1" here, and not in the tutorial dialog, is what lets the next opening skip
		// the first tutorial.
		gamesave.edit().putString("tut1", "true").commit();
		// Tapping the notification reopens this screen.
		builder.setContentIntent(
		PendingIntent.getActivity(
		this, 0, new Intent(getApplicationContext(), GamescreenActivity.class),
		Intent.FLAG_ACTIVITY_NEW_TASK)).setAutoCancel(true);
		
		// Now post the notification
		
		notification.notify(1, builder.build());
	}
	
	
	private void _LoadMsgs() {
		messages.clear();
		msgnum = 0;
		for(int _repeat39 = 0; _repeat39 < (int)(Double.parseDouble(number.getString("null", ""))); _repeat39++) {
			{
				HashMap<String, Object> _item = new HashMap<>();
				_item.put("usermsg", "");
				messages.add(_item);
			}
			{
				HashMap<String, Object> _item = new HashMap<>();
				_item.put("names", "");
				messages.add(_item);
			}
		}
		for(int _repeat47 = 0; _repeat47 < (int)(Double.parseDouble(number.getString("null", ""))); _repeat47++) {
			// msgnum walks from 0 to n-1 and doubles as the preference key, written without a
			// decimal part.
			messages.get((int)msgnum).put("usermsg", playermsg.getString(String.valueOf((long)(msgnum)), ""));
			messages.get((int)msgnum).put("names", player.getString(String.valueOf((long)(msgnum)), ""));
			msgnum++;
		}
		for(int _repeat54 = 0; _repeat54 < (int)(Double.parseDouble(number.getString("null", ""))); _repeat54++) {
			messages.remove((messages.size() - 1));
		}
	}
	
	
	private void _unknown_msgs() {
		if (unknownsmsgnum == 1) {
			t = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The stage is raised inside the task. The checks for later stages
							// below were already passed when this task was scheduled, so they
							// don't fire again for the same send.
							_increase_unknownmsgs();
							// Marks the line about to be saved as the contact's, which also makes
							// the adapter draw it on the left.
							username = "UNKNOWN";
							if (plyrchoicenum == 1) {
								_set_unknown_msg(2);
							}
							if (plyrchoicenum == 2) {
								_set_unknown_msg(3);
							}
							_save_msgs();
							_LoadMsgs();
							listview1.setAdapter(new Listview1Adapter(messages));
							t = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Restoring the name here means the player's next send
											// is stored under the player's own name.
											username = player.getString("username", "");
											t = new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															plyrchoices.add("Don't text me again please.");
															plyrchoices.add("I can't help if I don't know you.");
															// A new adapter is built over the same plyrchoices
															// list so the drop-down shows the fresh pair.
															spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
															// Sending is enabled again only now, once the new
															// pair is in the drop-down.
															sendmessage.setEnabled(true);
														}
													});
												}
											};
											_timer.schedule(t, 1000);
										}
									});
								}
							};
							// A 1 ms delay puts this step in the timer's next slot, after the
							// current task has returned.
							_timer.schedule(t, 1);
							_set_txt(message_count);
						}
					});
				}
			};
			_timer.schedule(t, 1000);
		}
		if (unknownsmsgnum == 2) {
			t = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_increase_unknownmsgs();
							username = "UNKNOWN";
							if (plyrchoicenum == 3) {
								_set_unknown_msg(4);
							}
							if (plyrchoicenum == 4) {
								_set_unknown_msg(5);
							}
							_save_msgs();
							_LoadMsgs();
							listview1.setAdapter(new Listview1Adapter(messages));
							t = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											username = player.getString("username", "");
											t = new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															plyrchoices.add("What can I do to help?");
															plyrchoices.add("I can't help sorry. Bye!");
															spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
															sendmessage.setEnabled(true);
														}
													});
												}
											};
											_timer.schedule(t, 1000);
										}
									});
								}
							};
							_timer.schedule(t, 1);
							_set_txt(message_count);
						}
					});
				}
			};
			_timer.schedule(t, 1000);
		}
		if (unknownsmsgnum == 3) {
			t = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_increase_unknownmsgs();
							username = "UNKNOWN";
							if (plyrchoicenum == 5) {
								_set_unknown_msg(6);
							}
							if (plyrchoicenum == 6) {
								// Reply 6 ends the game. _gameover clears the save and finishes
								// the screen after 2000 ms, but the rest of this task still runs
								// first.
								_gameover();
							}
							_save_msgs();
							_LoadMsgs();
							listview1.setAdapter(new Listview1Adapter(messages));
							t = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											username = player.getString("username", "");
											t = new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															plyrchoices.add("Okay what else?");
															plyrchoices.add("What will happen if I don't collect enough?");
															spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
															sendmessage.setEnabled(true);
														}
													});
												}
											};
											_timer.schedule(t, 1000);
										}
									});
								}
							};
							_timer.schedule(t, 1);
							_set_txt(message_count);
						}
					});
				}
			};
			_timer.schedule(t, 1000);
		}
		if (unknownsmsgnum == 4) {
			t = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_increase_unknownmsgs();
							username = "UNKNOWN";
							if (plyrchoicenum == 7) {
								_set_unknown_msg(7);
							}
							if (plyrchoicenum == 8) {
								_set_unknown_msg(7);
							}
							_save_msgs();
							_LoadMsgs();
							listview1.setAdapter(new Listview1Adapter(messages));
							t = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											username = player.getString("username", "");
											t = new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// Replies 9 and 6, which _unknown_msgs2 answers once
															// the stage reaches 5.
															plyrchoices.add("Okay...");
															plyrchoices.add("I can't help sorry. Bye!");
															spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
															sendmessage.setEnabled(true);
														}
													});
												}
											};
											_timer.schedule(t, 1000);
										}
									});
								}
							};
							_timer.schedule(t, 1);
							_set_txt(message_count);
						}
					});
				}
			};
			_timer.schedule(t, 1000);
		}
		// This always runs after the stage checks above, so stages 5, 7 and 8 are handled there.
		_unknown_msgs2();
	}
	
	private void _set_unknown_msg(final double _var) {
		if (_var == 1) {
			unknown_msg = "HELLO IS ANYONE THERE?";
		}
		if (_var == 2) {
			unknown_msg = "CAN YOU HELP ME?";
		}
		if (_var == 3) {
			unknown_msg = "PLEASE DON'T GO!";
		}
		if (_var == 4) {
			unknown_msg = "WHAT IF I TOLD YOU I'M IN GRAVE DANGER?";
		}
		if (_var == 5) {
			unknown_msg = "I NEED YOU TO FOLLOW A SET OF STEPS WHEN I SEND THEM, CAN YOU DO THIS FOR ME?";
		}
		if (_var == 6) {
			unknown_msg = "STEP 1: CLICK OK WHEN THE MESSAGE APPEARS AND BEFORE THE TIME RUNS OUT I NEED YOU TO COLLECT AS MANY ITEMS YOU CAN AS WE'LL NEED THEM TO HELP SAVE ME!";
		}
		if (_var == 7) {
			unknown_msg = "YOU WILL FIND OUT, PLEASE JUST CLICK THE BUTTON AS WE ARE RUNNING OUT OF TIME! ";
		}
		if (_var == 8) {
			unknown_msg = "GREAT YOU CLICKED IT.  DID YOU DOWNLOAD THE GAME? ";
		}
		if (_var == 9) {
			unknown_msg = "PLEASE DOWNLOAD THE GAME TO CONTINUE HELPING ME.";
		}
		if (_var == 10) {
			unknown_msg = "GREAT CLICKED THE BUTTON!  THANK YOU!! YOUR NEXT SET OF STEPS WILL BE SENT WHEN READY, KEEP AN EYE ON YOUR PHONE NOTIFICATIONS!";
		}
		if (_var == 11) {
			unknown_msg = "I'M GLAD YOU STUCK AROUND THIS LONG,  ARE YOU READY FOR YOUR NEXT SET OF STEPS?";
		}
		if (_var == 12) {
			unknown_msg = "SOON BUT I NEED YOU TO FOLLOW THESE STEPS,  ARE YOU READY FOR THE NEXT SET OF STEPS?";
		}
	}
	
	
	/**
	 * Maps reply numbers 1 to 9 back to their wording in player_choice and stores the number in
	 * plyrchoicenum. The numbering matches the drop-down listener in initialize.
	 */
	private void _players_choices(final double _var) {
		plyrchoicenum = _var;
		if (plyrchoicenum == 1) {
			player_choice = "Who is this?!";
		}
		if (plyrchoicenum == 2) {
			player_choice = "Sorry I don't reply to unknown numbers?!";
		}
		if (plyrchoicenum == 3) {
			player_choice = "Don't text me again please.";
		}
		if (plyrchoicenum == 4) {
			player_choice = "I can't help if I don't know you.";
		}
		if (plyrchoicenum == 5) {
			player_choice = "What can I do to help?";
		}
		if (plyrchoicenum == 6) {
			player_choice = "I can't help sorry. Bye!";
		}
		if (plyrchoicenum == 7) {
			player_choice = "Okay what else?";
		}
		if (plyrchoicenum == 8) {
			player_choice = "What will happen if I don't collect enough?";
		}
		if (plyrchoicenum == 9) {
			player_choice = "Okay...";
		}
	}
	
	
	/**
	 * Refills the two choices for stages 1 to 5 and 8 when the screen opens. This restores the
	 * choices that were showing when the screen last closed.
	 */
	private void _set_string_msgs() {
		if (unknownsmsgnum == 1) {
			plyrchoices.add("Who is this?!");
			plyrchoices.add("Sorry I don't reply to unknown numbers?!");
			spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
		}
		if (unknownsmsgnum == 2) {
			plyrchoices.add("Don't text me again please.");
			plyrchoices.add("I can't help if I don't know you.");
			spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
		}
		if (unknownsmsgnum == 3) {
			plyrchoices.add("What can I do to help?");
			plyrchoices.add("I can't help sorry. Bye!");
			spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
		}
		if (unknownsmsgnum == 4) {
			plyrchoices.add("Okay what else?");
			plyrchoices.add("What will happen if I don't collect enough?");
			spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
		}
		if (unknownsmsgnum == 5) {
			plyrchoices.add("Okay...");
			plyrchoices.add("I can't help sorry. Bye!");
			spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
		}
		// Stage 8's pair matches what the stage 7 step offers, so reopening at stage 8 still shows
		// both replies. Stages 6 and 7 add none here, because _onCreateUMsgs handles them.
		if (unknownsmsgnum == 8) {
			plyrchoices.add("Hello again...");
			plyrchoices.add("How much longer before I find out who you are?");
			spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
		}
	}
	
	
	/**
	 * Writes the stage as a whole number; for example, 3.0 shows as "3".
	 */
	private void _set_txt(final TextView _text) {
		_text.setText(String.valueOf((long)(unknownsmsgnum)));
	}
	
	
	/**
	 * Handles stages 5, 7 and 8. At stage 5, reply 9 shows a dialog whose button moves to the next
	 * stage, saves it, sets "download" and closes the screen. Reply 6 ends the game.
	 */
	private void _unknown_msgs2() {
		// At stage 5 the stage changes only when the dialog's button is pressed. The dialog can't
		// be cancelled or dismissed by a touch outside it, so that button is the only way forward
		// for reply 9.
		if (unknownsmsgnum == 5) {
			t = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							username = "UNKNOWN";
							if (plyrchoicenum == 9) {
								final AlertDialog.Builder dialogan; final View dialoglayout21 = getLayoutInflater().inflate(R.layout.customdialog, null);
								dialoglayout21.setBackgroundColor(0xFF000000);
								dialogan = new AlertDialog.Builder(GamescreenActivity.this);
								dialogan.setView(dialoglayout21);
								final AlertDialog dialogitem = dialogan.create();
								dialogitem.setCanceledOnTouchOutside(false);
								dialogitem.setCancelable(false);
								dialogitem.show();
								LinearLayout lineardialog = (LinearLayout) dialoglayout21.findViewById(R.id.lineardialog);
								TextView textview21 = (TextView) dialoglayout21.findViewById(R.id.textview1);
								Button Button21 = (Button) dialoglayout21.findViewById(R.id.button1);
								Button21.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialogitem.dismiss();
										// The stage goes from 5 to 6 in memory at once. The 250 ms
										// task then saves it, so the next opening runs the stage 6
										// step in _onCreateUMsgs.
										unknownsmsgnum++;
										t = new TimerTask() {
											@Override
											public void run() {
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														gamesave.edit().putString("umsgs", String.valueOf((long)(unknownsmsgnum))).commit();
														gamesave.edit().putString("download", "true").commit();
														finish();
													}
												});
											}
										};
										_timer.schedule(t, 250);
									}
								});
								Button21.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.ITALIC);
								textview21.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.ITALIC);
								// One drawable is shared by the dialog body and its button, giving
								// both a black fill, rounded corners and a white border.
								GradientDrawable gdd21 = new GradientDrawable(); gdd21.setColor(0xFF000000);    gdd21.setCornerRadius(10);    gdd21.setStroke(2, 0xFFFFFFFF);   lineardialog.setBackground(gdd21);    Button21.setBackground(gdd21);
							}
							if (plyrchoicenum == 6) {
								_gameover();
							}
							// Shows the stage, which stays at 5 until the dialog's button raises
							// it.
							_set_txt(message_count);
						}
					});
				}
			};
			_timer.schedule(t, 1000);
		}
		// At stage 7 the contact's line 10 is sent after a notification and the stage moves to 8.
		// The block below answers the stage 8 replies.
		if (unknownsmsgnum == 7) {
			sendmessage.setEnabled(false);
			_notifications();
			t = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_increase_unknownmsgs();
							username = "UNKNOWN";
							_set_unknown_msg(10);
							_save_msgs();
							_LoadMsgs();
							listview1.setAdapter(new Listview1Adapter(messages));
							t = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											username = player.getString("username", "");
											t = new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															t = new TimerTask() {
																@Override
																public void run() {
																	runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			time = Calendar.getInstance();
																			// "hhmm" is a 12-hour clock read as a number. For
																			// example, 1:21 gives 121 and 9:59 gives 959. The
																			// window of more than 120 and less than 1000
																			// therefore matches twice a day, in the morning and
																			// the evening. This task repeats every second until
																			// the first pass inside the window adds the two
																			// choices. cancel() is this task's own, so it stops
																			// only this task.
																			if (Double.parseDouble(new SimpleDateFormat("hhmm").format(time.getTime())) > 120 && Double.parseDouble(new SimpleDateFormat("hhmm").format(time.getTime())) < 1000) {
																				plyrchoices.add("Hello again...");
																				plyrchoices.add("How much longer before I find out who you are?");
																				spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
																				sendmessage.setEnabled(true);
																				cancel();
																			}
																			else {
																				sendmessage.setEnabled(true);
																			}
																		}
																	});
																}
															};
															// Repeats every 1000 ms from now. Outside the
															// window, each tick enables sending without adding
															// any replies.
															_timer.scheduleAtFixedRate(t, 0, 1000);
														}
													});
												}
											};
											// The gap here is 3000 ms, where the other stages use
											// 1000 ms.
											_timer.schedule(t, 3000);
										}
									});
								}
							};
							_timer.schedule(t, 1);
							_set_txt(message_count);
						}
					});
				}
			};
			_timer.schedule(t, 1000);
		}
		if (unknownsmsgnum == 8) {
			t = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_increase_unknownmsgs();
							username = "UNKNOWN";
							if (plyrchoicenum == 10) {
								_set_unknown_msg(11);
							}
							if (plyrchoicenum == 11) {
								_set_unknown_msg(12);
							}
							_save_msgs();
							_LoadMsgs();
							listview1.setAdapter(new Listview1Adapter(messages));
							t = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											username = player.getString("username", "");
											t = new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															plyrchoices.add("Tell me what's next.");
															plyrchoices.add("I have to go, hope someone else can help.");
															spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
															sendmessage.setEnabled(true);
														}
													});
												}
											};
											_timer.schedule(t, 1000);
										}
									});
								}
							};
							_timer.schedule(t, 1);
							_set_txt(message_count);
						}
					});
				}
			};
			_timer.schedule(t, 1000);
		}
	}
	
	
	/**
	 * Ends the game. Replies are cleared and sending is disabled at once; after 2000 ms the stage,
	 * reply number, message count and both tutorial flags are removed and the screen finishes.
	 * With the count gone, the next opening resets it to "0" so _LoadMsgs reads none of the old
	 * lines, and with "tut1" gone the first tutorial shows again.
	 */
	private void _gameover() {
		plyrchoices.clear();
		sendmessage.setEnabled(false);
		t = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gamesave.edit().remove("pmsgs").commit();
						gamesave.edit().remove("umsgs").commit();
						// The key removed here is the current count used as an index. It is read
						// before the next line removes the count itself.
						playermsg.edit().remove(number.getString("null", "")).commit();
						number.edit().remove("null").commit();
						gamesave.edit().remove("tut1").commit();
						gamesave.edit().remove("tut2").commit();
						finish();
					}
				});
			}
		};
		_timer.schedule(t, 2000);
	}
	
	
	/**
	 * Shows the custom dialog, whose button ends the game through _gameover, and at the same time
	 * tries to open another app by its package name.
	 */
	private void _check() {
		final AlertDialog.Builder dialogan; final View dialoglayout81 = getLayoutInflater().inflate(R.layout.customdialog, null);
		dialoglayout81.setBackgroundColor(0xFF000000);
		dialogan = new AlertDialog.Builder(GamescreenActivity.this);
		dialogan.setView(dialoglayout81);
		final AlertDialog dialogitem = dialogan.create();
		dialogitem.setCanceledOnTouchOutside(false);
		dialogitem.setCancelable(false);
		dialogitem.show();
		TextView textview81 = (TextView) dialoglayout81.findViewById(R.id.textview1);
		Button Button81 = (Button) dialoglayout81.findViewById(R.id.button1);
		Button81.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogitem.dismiss();
				_gameover();
			}
		});
		// getLaunchIntentForPackage returns null when no app with that package is installed or the
		// app has no launcher entry.
		Intent i = getPackageManager().getLaunchIntentForPackage("com.boxygames.oakmystery");
		if (i != null) {
			startActivity(i);
		}
		// Store page for the same package, used when launching the app fails.
		opengoogleplay.setAction(Intent.ACTION_VIEW);
		opengoogleplay.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.boxygames.oakmystery"));
		// Falls back to the store page when the game is not installed
		try {
			startActivity(i);
		}
		catch (Exception e) {
			startActivity(opengoogleplay);
		}
		
	}
	
	
	private void _onCreateUMsgs() {
		if (gamesave.getString("tut1", "").equals("")) {
			_notifications();
			final AlertDialog.Builder dialogan; final View dialoglayout59 = getLayoutInflater().inflate(R.layout.tutorialdialog, null);
			dialoglayout59.setBackgroundColor(0xFF000000);
			dialogan = new AlertDialog.Builder(GamescreenActivity.this);
			dialogan.setView(dialoglayout59);
			final AlertDialog dialogitem = dialogan.create();
			dialogitem.setCanceledOnTouchOutside(false);
			dialogitem.setCancelable(false);
			dialogitem.show();
			LinearLayout tutorialbg = (LinearLayout) dialoglayout59.findViewById(R.id.tutorialbg);
			TextView textview21 = (TextView) dialoglayout59.findViewById(R.id.textview1);
			ImageView imageview21 = (ImageView) dialoglayout59.findViewById(R.id.imageview1);
			Button Button21 = (Button) dialoglayout59.findViewById(R.id.button1);
			Button21.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogitem.dismiss();
					t = new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									finish();
								}
							});
						}
					};
					_timer.schedule(t, 1000);
				}
			});
			Button21.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.ITALIC);
			textview21.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.ITALIC);
			// The tutorial gets a red rounded background with a white border and its first image.
			imageview21.setImageResource(R.drawable.tu1new); GradientDrawable gdd21 = new GradientDrawable(); gdd21.setColor(0xFFFF0000);    gdd21.setCornerRadius(10);    gdd21.setStroke(2, 0xFFFFFFFF);   tutorialbg.setBackground(gdd21);
		}
		else {
			if (unknownsmsgnum == 0) {
				// Sending stays off while the contact's first line and the replies are set up.
				sendmessage.setEnabled(false);
				t = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								unknownsmsgnum++;
								username = "UNKNOWN";
								_set_unknown_msg(1);
								gamesave.edit().putString("umsgs", String.valueOf((long)(unknownsmsgnum))).commit();
								playermsg.edit().putString(number.getString("null", ""), unknown_msg).commit();
								player.edit().putString(number.getString("null", ""), username).commit();
								number.edit().putString("null", String.valueOf((long)(Double.parseDouble(number.getString("null", "")) + 1))).commit();
								_LoadMsgs();
								listview1.setAdapter(new Listview1Adapter(messages));
								t = new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												username = player.getString("username", "");
												t = new TimerTask() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																plyrchoices.add("Who is this?!");
																plyrchoices.add("Sorry I don't reply to unknown numbers?!");
																spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
																t = new TimerTask() {
																	@Override
																	public void run() {
																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				// The second tutorial shows only once. Dismissing it
																				// sets "tut2" after 1000 ms and enables sending.
																				if (gamesave.getString("tut2", "").equals("")) {
																					final AlertDialog.Builder dialogan; final View dialoglayout22 = getLayoutInflater().inflate(R.layout.tutorialdialog, null);
																					dialoglayout22.setBackgroundColor(0xFF000000);
																					dialogan = new AlertDialog.Builder(GamescreenActivity.this);
																					dialogan.setView(dialoglayout22);
																					final AlertDialog dialogitem = dialogan.create();
																					dialogitem.setCanceledOnTouchOutside(false);
																					dialogitem.setCancelable(false);
																					dialogitem.show();
																					TextView textview22 = (TextView) dialoglayout22.findViewById(R.id.textview1);
																					ImageView imageview22 = (ImageView) dialoglayout22.findViewById(R.id.imageview1);
																					Button Button22 = (Button) dialoglayout22.findViewById(R.id.button1);
																					Button22.setOnClickListener(new View.OnClickListener() {
																						@Override
																						public void onClick(View v) {
																							dialogitem.dismiss();
																							t = new TimerTask() {
																								@Override
																								public void run() {
																									runOnUiThread(new Runnable() {
																										@Override
																										public void run() {
																											gamesave.edit().putString("tut2", "true").commit();
																											sendmessage.setEnabled(true);
																										}
																									});
																								}
																							};
																							_timer.schedule(t, 1000);
																						}
																					});
																					Button22.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.ITALIC);
																					textview22.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.ITALIC);
																					textview22.setText("Click the drop-down to choose your responses");
																					imageview22.setImageResource(R.drawable.tut2new);
																				}
																				else {
																					sendmessage.setEnabled(false);
																				}
																			}
																		});
																	}
																};
																_timer.schedule(t, 1000);
															}
														});
													}
												};
												// The replies appear 3000 ms after the name is
												// restored, and the tutorial check runs 1000 ms
												// after that.
												_timer.schedule(t, 3000);
											}
										});
									}
								};
								_timer.schedule(t, 1);
								_set_txt(message_count);
							}
						});
					}
				};
				_timer.schedule(t, 1000);
			}
			if (unknownsmsgnum == 6) {
				unknownsmsgnum++;
				gamesave.edit().putString("umsgs", String.valueOf((long)(unknownsmsgnum))).commit();
				_set_unknown_msg(9);
				// Flags that the stage 6 step has run.
				gamesave.edit().putString("downloaded", "true").commit();
			}
			if (unknownsmsgnum == 7) {
				sendmessage.setEnabled(false);
				_notifications();
				t = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								unknownsmsgnum++;
								username = "UNKNOWN";
								_set_unknown_msg(10);
								gamesave.edit().putString("umsgs", String.valueOf((long)(unknownsmsgnum))).commit();
								playermsg.edit().putString(number.getString("null", ""), unknown_msg).commit();
								player.edit().putString(number.getString("null", ""), username).commit();
								number.edit().putString("null", String.valueOf((long)(Double.parseDouble(number.getString("null", "")) + 1))).commit();
								_LoadMsgs();
								listview1.setAdapter(new Listview1Adapter(messages));
								t = new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												username = player.getString("username", "");
												t = new TimerTask() {
													@Override
													public void run() {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																time = Calendar.getInstance();
																// Same 12-hour window as in _unknown_msgs2, except
																// the upper bound here is 800.
																if (Double.parseDouble(new SimpleDateFormat("hhmm").format(time.getTime())) > 120 && Double.parseDouble(new SimpleDateFormat("hhmm").format(time.getTime())) < 800) {
																	plyrchoices.add("Hello again...");
																	plyrchoices.add("How much longer before I find out who you are?");
																	spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
																	sendmessage.setEnabled(true);
																}
																else {
																	sendmessage.setEnabled(true);
																}
															}
														});
													}
												};
												// This check runs once, 3000 ms after the name is
												// restored, and does not repeat.
												_timer.schedule(t, 3000);
											}
										});
									}
								};
								_timer.schedule(t, 1);
								_set_txt(message_count);
							}
						});
					}
				};
				_timer.schedule(t, 1000);
			}
		}
	}
	
	
	/**
	 * Applies the bundled font in bold to the contact name, input, send text, stage counter and
	 * date banner; each call loads the font from assets again.
	 */
	private void _setfonts() {
		unknowncontact.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.BOLD);
		edittext.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.BOLD);
		sendmessage.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.BOLD);
		message_count.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.BOLD);
		date_time.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.BOLD);
	}
	
	
	/**
	 * Picks the contact's avatar from the saved stage in "umsgs", read from preferences on each
	 * call rather than from unknownsmsgnum. Stages 0 to 2 share one image, each of stages 3 to 8
	 * has its own, and other stages set none, so a reused row keeps its old image. Every contact
	 * row shows the avatar for the current stage. "umsgs" must hold a number.
	 */
	private void _set_unknown_imgs(final ImageView _image) {
		if (Double.parseDouble(gamesave.getString("umsgs", "")) == 0 || Double.parseDouble(gamesave.getString("umsgs", "")) == 1) {
			_image.setImageResource(R.drawable.pic26);
		}
		if (Double.parseDouble(gamesave.getString("umsgs", "")) == 2) {
			_image.setImageResource(R.drawable.pic26);
		}
		if (Double.parseDouble(gamesave.getString("umsgs", "")) == 3) {
			_image.setImageResource(R.drawable.pic25);
		}
		if (Double.parseDouble(gamesave.getString("umsgs", "")) == 4) {
			_image.setImageResource(R.drawable.pic24);
		}
		if (Double.parseDouble(gamesave.getString("umsgs", "")) == 5) {
			_image.setImageResource(R.drawable.pic23);
		}
		if (Double.parseDouble(gamesave.getString("umsgs", "")) == 6) {
			_image.setImageResource(R.drawable.pic22);
		}
		if (Double.parseDouble(gamesave.getString("umsgs", "")) == 7) {
			_image.setImageResource(R.drawable.pic21);
		}
		if (Double.parseDouble(gamesave.getString("umsgs", "")) == 8) {
			_image.setImageResource(R.drawable.pic20);
		}
	}
	
	
	/**
	 * Shows plyrchoicenum, not the stage, in the unknowncontact view.
	 */
	private void _increase_unknownmsgs() {
		unknownsmsgnum++;
		unknowncontact.setText(String.valueOf((long)(plyrchoicenum)));
	}
	
	
	/**
	 * Saves the raised stage, appends unknown_msg with the current username at the current count,
	 * then raises the count. Callers set username to "UNKNOWN" first so the row is drawn as the
	 * contact's. For a count of 5, the line goes under key "5" and the count becomes 6.
	 */
	private void _save_msgs() {
		gamesave.edit().putString("umsgs", String.valueOf((long)(unknownsmsgnum))).commit();
		playermsg.edit().putString(number.getString("null", ""), unknown_msg).commit();
		player.edit().putString(number.getString("null", ""), username).commit();
		number.edit().putString("null", String.valueOf((long)(Double.parseDouble(number.getString("null", "")) + 1))).commit();
	}
	
	
	private void _backup_save() {
		final AlertDialog.Builder dialogan; final View dialoglayout79 = getLayoutInflater().inflate(R.layout.customdialog, null);
		dialoglayout79.setBackgroundColor(0xFF000000);
		dialogan = new AlertDialog.Builder(GamescreenActivity.this);
		dialogan.setView(dialoglayout79);
		final AlertDialog dialogitem = dialogan.create();
		dialogitem.setCanceledOnTouchOutside(false);
		dialogitem.setCancelable(false);
		dialogitem.show();
		LinearLayout lineardialog = (LinearLayout) dialoglayout79.findViewById(R.id.lineardialog);
		TextView textview79 = (TextView) dialoglayout79.findViewById(R.id.textview1);
		Button Button79 = (Button) dialoglayout79.findViewById(R.id.button1);
		Button79.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogitem.dismiss();
				unknownsmsgnum++;
				t = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gamesave.edit().putString("umsgs", String.valueOf((long)(unknownsmsgnum))).commit();
								gamesave.edit().putString("download", "true").commit();
								opengoogleplay.setAction(Intent.ACTION_VIEW);
								opengoogleplay.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.boxygames.oakmystery"));
								opengoogleplay.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(opengoogleplay);
								finish();
							}
						});
					}
				};
				_timer.schedule(t, 1000);
			}
		});
		Button79.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.ITALIC);
		textview79.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.ITALIC);
		GradientDrawable gdd79 = new GradientDrawable(); gdd79.setColor(0xFF000000);    gdd79.setCornerRadius(10);    gdd79.setStroke(2, 0xFFFFFFFF);   lineardialog.setBackground(gdd79);    Button79.setBackground(gdd79);
		if (unknownsmsgnum == 6) {
			Intent i = getPackageManager().getLaunchIntentForPackage("com.boxygames.oakmystery");
			if (i != null) {
				gamesave.edit().putString("downloaded", "true").commit();
				unknownsmsgnum++;
				gamesave.edit().putString("umsgs", String.valueOf((long)(unknownsmsgnum))).commit();
			}
			else {
				_set_unknown_msg(9);
			}
			opengoogleplay.setAction(Intent.ACTION_VIEW);
			opengoogleplay.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.boxygames.oakmystery"));
			// Falls back to the store page when the game is not installed
			try {
				startActivity(i);
			}
			catch (Exception e) {
				startActivity(opengoogleplay);
			}
		}
		if (unknownsmsgnum == 7) {
			sendmessage.setEnabled(false);
			_notifications();
			t = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							unknownsmsgnum++;
							username = "UNKNOWN";
							_set_unknown_msg(10);
							gamesave.edit().putString("umsgs", String.valueOf((long)(unknownsmsgnum))).commit();
							playermsg.edit().putString(number.getString("null", ""), unknown_msg).commit();
							player.edit().putString(number.getString("null", ""), username).commit();
							number.edit().putString("null", String.valueOf((long)(Double.parseDouble(number.getString("null", "")) + 1))).commit();
							_LoadMsgs();
							listview1.setAdapter(new Listview1Adapter(messages));
							t = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											username = player.getString("username", "");
											t = new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															time = Calendar.getInstance();
															if (Double.parseDouble(new SimpleDateFormat("hhmm").format(time.getTime())) > 120 && Double.parseDouble(new SimpleDateFormat("hhmm").format(time.getTime())) < 800) {
																plyrchoices.add("Hello again...");
																plyrchoices.add("How much longer before I find out who you are?");
																spinnerchoices.setAdapter(new ArrayAdapter(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, plyrchoices));
																sendmessage.setEnabled(true);
															}
															else {
																sendmessage.setEnabled(true);
															}
														}
													});
												}
											};
											_timer.schedule(t, 3000);
										}
									});
								}
							};
							_timer.schedule(t, 1);
							_set_txt(message_count);
						}
					});
				}
			};
			_timer.schedule(t, 1000);
		}
	}
	
	/**
	 * Draws each stored line as a row. The contact's rows (sender "UNKNOWN") align left with the
	 * stage avatar; the player's rows align right, with an avatar chosen by the "img" preference.
	 */
	public class Listview1Adapter extends BaseAdapter {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Listview1Adapter(ArrayList<HashMap<String, Object>> _arr) {
			// Keeps a reference to the given list; every caller here passes messages.
			_data = _arr;
		}
		
		@Override
		public int getCount() {
			return _data.size();
		}
		
		@Override
		public HashMap<String, Object> getItem(int _index) {
			return _data.get(_index);
		}
		
		@Override
		public long getItemId(int _index) {
			return _index;
		}
		
		@Override
		public View getView(final int _position, View _v, ViewGroup _container) {
			LayoutInflater _inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View _view = _v;
			// Reuses a recycled row when one is given and inflates a new one only when there is
			// none.
			if (_view == null) {
				_view = _inflater.inflate(R.layout.custommessage, null);
			}
			
			final LinearLayout linear2 = (LinearLayout) _view.findViewById(R.id.linear2);
			final LinearLayout linearmainback = (LinearLayout) _view.findViewById(R.id.linearmainback);
			final ImageView img = (ImageView) _view.findViewById(R.id.img);
			final TextView name = (TextView) _view.findViewById(R.id.name);
			final LinearLayout linear1 = (LinearLayout) _view.findViewById(R.id.linear1);
			final TextView textview2 = (TextView) _view.findViewById(R.id.textview2);
			
			// Reads from messages, the same list every adapter here is built with, so _data and
			// messages agree.
			textview2.setText(messages.get(_position).get("usermsg").toString());
			name.setText(messages.get(_position).get("names").toString());
			// The stored sender name alone decides the side, so any row named "UNKNOWN" is drawn
			// as the contact's.
			if (name.getText().toString().equals("UNKNOWN")) {
				linearmainback.setGravity(Gravity.LEFT);
				_set_unknown_imgs(img);
			}
			else {
				linearmainback.setGravity(Gravity.RIGHT);
				// "0" picks one avatar; any other value, a missing one included, picks the other.
				if (player.getString("img", "").equals("0")) {
					img.setImageResource(R.drawable.malecontaftimg);
				}
				else {
					img.setImageResource(R.drawable.femalecontactimg);
				}
			}
			name.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.BOLD);
			textview2.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/sle.ttf"), Typeface.BOLD);
			
			return _view;
		}
	}
	
	@Deprecated
	public void showMessage(String _s) {
		// Short toast on the application context.
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// Position is relative to the window; index 0 holds x and index 1 holds y.
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Inclusive of both ends: for 0 and 1, nextInt(2) returns 0 or 1.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Keeps only the positions whose checked flag is true, returned as doubles.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input) {
		// Converts a dp value to pixels using the screen's density.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels() {
		// Width of the display in pixels, from the current resources.
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}
}
