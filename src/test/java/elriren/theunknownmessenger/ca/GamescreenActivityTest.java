/*
 * Robolectric tests that drive the chat screen through its stages. Each test seeds the preference
 * files the screen reads, builds the activity and lets real time pass so the screen's timers post
 * its lines. open does the seeding and records every screen it builds, so the @After method can
 * cancel each screen's "_timer" by reflection and restore the default time zone. after sleeps in
 * 10 ms steps and idles the main looper, and clockAt moves the default zone to fake the hour.
 * Assertions read the list and spinner adapters, notification id 1, the latest dialog and toasts.
 */
package elriren.theunknownmessenger.ca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GamescreenActivityTest {
	
	/**
	 * JUnit builds a new instance for each test, so these handles are opened fresh per test; they
	 * name the files the screen reads and writes.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences gamesave = context.getSharedPreferences("gamesave", Context.MODE_PRIVATE);
	private final SharedPreferences number = context.getSharedPreferences("number", Context.MODE_PRIVATE);
	private final SharedPreferences playermsg = context.getSharedPreferences("playermsg", Context.MODE_PRIVATE);
	private final SharedPreferences player = context.getSharedPreferences("player", Context.MODE_PRIVATE);
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Some tests call open twice, so both screens are kept for teardown.
	 */
	private final List<GamescreenActivity> opened = new ArrayList<>();
	private ActivityController<GamescreenActivity> controller;
	private GamescreenActivity activity;
	
	/** The screens' timers outlive them: they are stopped here so that nothing they post lands in the next test. */
	@After
	public void stopTimersAndRestoreZone() throws Exception {
		// The field is private, so it is read by reflection; if it were renamed, getDeclaredField
		// would throw and teardown would fail.
		Field timer = GamescreenActivity.class.getDeclaredField("_timer");
		timer.setAccessible(true);
		for (GamescreenActivity screen : opened) {
			((Timer) timer.get(screen)).cancel();
		}
		// Drains work already posted to the looper before the zone is restored.
		after(50);
		TimeZone.setDefault(zone);
	}
	
	/** Saves the first tutorial as seen, the stage (unless null) and the rows as sender, text pairs, then opens the screen. */
	private void open(String stage, String... rows) {
		// "Sam" is what the tests expect as the player's sender name in rows, and "0" selects the
		// male picture.
		player.edit().putString("username", "Sam").putString("img", "0").commit();
		// With tut1 set, the screen skips the first-run path that
		// firstOpenNotifiesAndShowsTheTutorial checks, where the tutorial ends with the screen
		// closing.
		gamesave.edit().putString("tut1", "true").commit();
		// A null stage leaves "umsgs" and the row count unset, so the screen starts from its
		// opening line.
		if (stage != null) {
			gamesave.edit().putString("umsgs", stage).commit();
			// Rows come in sender, text pairs, so the count is half the array: open("3",
			// "UNKNOWN", "A", "Sam", "B") stores "2". Integer division drops an odd trailing
			// element.
			number.edit().putString("null", String.valueOf(rows.length / 2)).commit();
		}
		// Row i goes under key String.valueOf(i) in two files: "player" holds the sender and
		// "playermsg" holds the text. These numeric keys sit next to "username" and "img" in
		// "player".
		for (int i = 0; i < rows.length / 2; i++) {
			player.edit().putString(String.valueOf(i), rows[2 * i]).commit();
			playermsg.edit().putString(String.valueOf(i), rows[2 * i + 1]).commit();
		}
		// setup runs create, start and resume. The controller is kept so that a test can pause,
		// stop and destroy the screen later.
		controller = Robolectric.buildActivity(GamescreenActivity.class).setup();
		activity = controller.get();
		opened.add(activity);
	}
	
	/** Lets the screen's timers and the main looper run for the given time. */
	private void after(long millis) throws InterruptedException {
		// The wall clock is used because the timers run on their own threads. do-while idles at
		// least once, even for a tiny duration.
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(10);
			// Runs everything due on the main looper, including work the timer threads posted to
			// it.
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}
	
	/** Sets the default zone so that the local clock reads hours:minutes, 10 seconds into the minute. */
	private void clockAt(int hours, int minutes) {
		long day = 24 * 3600000L;
		// The offset is the target local time of day minus the current UTC time of day, taken
		// modulo one day. Example: UTC now 10:00:00 (36,000,000 ms), target 04:00:10 (14,410,000
		// ms); the difference is -21,590,000, which floorMod turns into 64,810,000.
		long offset = Math.floorMod((hours * 60 + minutes) * 60000L + 10000 - System.currentTimeMillis() % day, day);
		// Offsets of half a day or more are folded down into the -12 h to +12 h range: 64,810,000
		// becomes -21,590,000, so local time reads 04:00:10. Starting 10 s into the minute leaves
		// about 50 s before the minute changes.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "test"));
	}
	
	private <T extends View> T view(int id) {
		// Unchecked cast; T is inferred from the assignment at the call site.
		return (T) activity.findViewById(id);
	}
	
	private List<String> rows() {
		// Each item is a map whose "names" and "usermsg" entries form "sender: text". A missing
		// adapter gives an empty list.
		List<String> rows = new ArrayList<>();
		Adapter adapter = ((ListView) view(R.id.listview1)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			HashMap<String, Object> row = (HashMap<String, Object>) adapter.getItem(i);
			rows.add(row.get("names") + ": " + row.get("usermsg"));
		}
		return rows;
	}
	
	private List<String> choices() {
		List<String> choices = new ArrayList<>();
		Adapter adapter = ((Spinner) view(R.id.spinnerchoices)).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			choices.add((String) adapter.getItem(i));
		}
		return choices;
	}
	
	/** Picks the choice from the drop-down and taps the send icon. */
	private void send(String choice) throws InterruptedException {
		((Spinner) view(R.id.spinnerchoices)).setSelection(choices().indexOf(choice));
		// The spinner may post its selection callback instead of calling it directly, so this
		// pause lets the screen see the pick before the tap.
		after(100);
		view(R.id.send_message).performClick();
	}
	
	private Notification notification() {
		// getNotification returns null when nothing was posted with id 1, which
		// notifiesAt1152OnlyAtStage2 relies on.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}
	
	private void clickOk(Dialog dialog) {
		dialog.findViewById(R.id.button1).performClick();
	}
	
	private void assertGameOver() {
		// A finished game removes the stage, reply and both tutorial keys and the row count, and
		// closes the screen.
		for (String key : new String[] {"umsgs", "pmsgs", "tut1", "tut2"}) {
			assertFalse(key, gamesave.contains(key));
		}
		assertFalse(number.contains("null"));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void firstOpenNotifiesAndShowsTheTutorial() throws Exception {
		// Nothing is seeded here, so the screen takes its first-run path. After OK, it closes
		// between 500 and 1300 ms later.
		activity = Robolectric.buildActivity(GamescreenActivity.class).setup().get();
		opened.add(activity);
		Notification notification = notification();
		assertEquals("UNKNOWN sent a message...", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(GamescreenActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("true", gamesave.getString("tut1", ""));
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		clickOk(tutorial);
		after(500);
		assertFalse(activity.isFinishing());
		after(800);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void openingLineLeadsToTheDropDownTutorial() throws Exception {
		open(null);
		// Both sides format today's date with the same pattern, so only a day change during the
		// test could make them differ.
		assertEquals("-------------" + new SimpleDateFormat("dd:MMM:yyyy").format(new Date()) + "-------------", ((TextView) view(R.id.date_time)).getText().toString());
		assertEquals("New Message", activity.getSupportActionBar().getTitle().toString());
		// About 1.3 s after opening, the first line arrives, the stage becomes "1" and the count
		// shows 1. The choices follow by 4.3 s and the drop-down tutorial by 5.3 s; OK on that
		// tutorial sets tut2 and enables sending.
		after(1300);
		assertEquals(Arrays.asList("UNKNOWN: HELLO IS ANYONE THERE?"), rows());
		assertEquals("1", gamesave.getString("umsgs", ""));
		assertEquals("1", ((TextView) view(R.id.message_count)).getText().toString());
		after(3000);
		assertEquals(Arrays.asList("Who is this?!", "Sorry I don't reply to unknown numbers?!"), choices());
		after(1000);
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertEquals("Click the drop-down to choose your responses", ((TextView) tutorial.findViewById(R.id.textview1)).getText().toString());
		clickOk(tutorial);
		after(1300);
		assertEquals("true", gamesave.getString("tut2", ""));
		assertTrue(view(R.id.sendmessage).isEnabled());
	}
	
	@Test
	public void pickingAndSendingAtStage1() throws Exception {
		open("1", "UNKNOWN", "HELLO IS ANYONE THERE?");
		send("Sorry I don't reply to unknown numbers?!");
		// The extra tap checks that tapping again adds no second player row; "pmsgs" records which
		// reply was sent.
		view(R.id.send_message).performClick();
		assertEquals("2", gamesave.getString("pmsgs", ""));
		assertEquals(Arrays.asList("UNKNOWN: HELLO IS ANYONE THERE?", "Sam: Sorry I don't reply to unknown numbers?!"), rows());
		after(1300);
		assertEquals("UNKNOWN: PLEASE DON'T GO!", rows().get(2));
		assertEquals(3, rows().size());
		assertEquals("2", gamesave.getString("umsgs", ""));
		after(1000);
		assertEquals(Arrays.asList("Don't text me again please.", "I can't help if I don't know you."), choices());
	}
	
	@Test
	public void sendingAnEmptyReplyAsksForOne() throws Exception {
		// Stage 9 with no rows stores a count of "0". An empty send shows the toast, and the
		// unchanged count shows no row was added.
		open("9");
		view(R.id.send_message).performClick();
		assertEquals("YOU NEED TO PICK A REPLY", ShadowToast.getTextOfLatestToast());
		assertEquals("0", number.getString("null", ""));
	}
	
	@Test
	public void tappingTheReplyFieldPicksOneOfTheCurrentChoices() throws Exception {
		open("3", "UNKNOWN", "PLEASE DON'T GO!");
		view(R.id.edittext).performClick();
		after(100);
		String reply = ((TextView) view(R.id.edittext)).getText().toString();
		assertTrue(reply, choices().contains(reply));
		assertEquals(reply.equals("What can I do to help?") ? "5" : "6", gamesave.getString("pmsgs", ""));
		
		// At stage 9 there are no choices, so tapping the field leaves it empty.
		open("9");
		view(R.id.edittext).performClick();
		assertEquals("", ((TextView) view(R.id.edittext)).getText().toString());
	}
	
	@Test
	public void theContactAnswersStages2To4() throws Exception {
		// Each row lists the stage, the reply to send, the start of the contact's answer and the
		// first new choice.
		String[][] stages = {
			{"2", "Don't text me again please.", "WHAT IF I TOLD YOU I'M IN GRAVE DANGER?", "What can I do to help?"},
			{"3", "What can I do to help?", "STEP 1: CLICK OK WHEN THE MESSAGE APPEARS", "Okay what else?"},
			{"4", "What will happen if I don't collect enough?", "YOU WILL FIND OUT, PLEASE JUST CLICK THE BUTTON", "Okay..."},
		};
		for (String[] stage : stages) {
			open(stage[0], "UNKNOWN", "HELLO IS ANYONE THERE?");
			send(stage[1]);
			after(2300);
			// startsWith, because the contact's full lines are longer than the listed prefix.
			assertTrue(rows().get(2), rows().get(2).startsWith("UNKNOWN: " + stage[2]));
			assertEquals(String.valueOf(Integer.parseInt(stage[0]) + 1), gamesave.getString("umsgs", ""));
			assertEquals(stage[3], choices().get(0));
			assertEquals(2, choices().size());
		}
	}
	
	@Test
	public void stage5ReopenOffersItsChoicesAndTheDownloadDialogMovesOn() throws Exception {
		// Reopening at stage 5 offers its choices straight from the saved stage. "Okay..." leads
		// to a download dialog whose OK sets stage "6", sets "download" and closes the screen.
		open("5", "UNKNOWN", "YOU WILL FIND OUT, PLEASE JUST CLICK THE BUTTON AS WE ARE RUNNING OUT OF TIME! ");
		assertEquals(Arrays.asList("Okay...", "I can't help sorry. Bye!"), choices());
		send("Okay...");
		after(1300);
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download.isShowing());
		clickOk(download);
		after(500);
		assertEquals("6", gamesave.getString("umsgs", ""));
		assertEquals("true", gamesave.getString("download", ""));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void leavingAtStage5EndsTheGame() throws Exception {
		// The drop-down tutorial is marked as seen before opening.
		gamesave.edit().putString("tut2", "true").commit();
		open("5", "UNKNOWN", "YOU WILL FIND OUT, PLEASE JUST CLICK THE BUTTON AS WE ARE RUNNING OUT OF TIME! ");
		send("I can't help sorry. Bye!");
		after(3300);
		assertGameOver();
	}
	
	@Test
	public void leavingAtStage3EndsTheGameAndClearsBothTutorials() throws Exception {
		gamesave.edit().putString("tut2", "true").commit();
		open("3", "UNKNOWN", "PLEASE DON'T GO!");
		send("I can't help sorry. Bye!");
		// After 1.3 s the game has not ended yet, and by 3.3 s it has, with both tutorial keys
		// gone.
		after(1300);
		assertTrue(gamesave.contains("tut1"));
		after(2000);
		assertGameOver();
	}
	
	@Test
	public void backFromTheDownloadSendsLine10AndOffersChoicesInTheWindow() throws Exception {
		// At 04:00, stage 6 marks "downloaded", notifies, sends the line that moves the stage to
		// "8" and then offers two choices. At 09:00 no choices are offered, although sending is
		// still enabled.
		clockAt(4, 0);
		open("6");
		assertEquals("true", gamesave.getString("downloaded", ""));
		assertEquals("UNKNOWN sent a message...", notification().extras.getString(Notification.EXTRA_TITLE));
		after(1300);
		assertTrue(rows().get(0).startsWith("UNKNOWN: GREAT CLICKED THE BUTTON!"));
		assertEquals("8", gamesave.getString("umsgs", ""));
		after(3000);
		assertEquals(Arrays.asList("Hello again...", "How much longer before I find out who you are?"), choices());
		assertTrue(view(R.id.sendmessage).isEnabled());
		
		clockAt(9, 0);
		open("6");
		after(4300);
		assertEquals(Arrays.asList(), choices());
		assertTrue(view(R.id.sendmessage).isEnabled());
	}
	
	@Test
	public void stage8AnswersEachReplyWithItsOwnLine() throws Exception {
		// Each row gives the expected reply code, the reply and the contact's exact answer,
		// including the double space. Both replies then reach stage 9 with the same next choices.
		String[][] replies = {
			{"10", "Hello again...", "UNKNOWN: I'M GLAD YOU STUCK AROUND THIS LONG,  ARE YOU READY FOR YOUR NEXT SET OF STEPS?"},
			{"11", "How much longer before I find out who you are?", "UNKNOWN: SOON BUT I NEED YOU TO FOLLOW THESE STEPS,  ARE YOU READY FOR THE NEXT SET OF STEPS?"},
		};
		for (String[] reply : replies) {
			open("8", "UNKNOWN", "GREAT CLICKED THE BUTTON!");
			assertEquals(Arrays.asList("Hello again...", "How much longer before I find out who you are?"), choices());
			send(reply[1]);
			assertEquals(reply[0], gamesave.getString("pmsgs", ""));
			after(1300);
			assertEquals(Arrays.asList("UNKNOWN: GREAT CLICKED THE BUTTON!", "Sam: " + reply[1], reply[2]), rows());
			assertEquals("9", gamesave.getString("umsgs", ""));
			after(4000);
			assertEquals(Arrays.asList("Tell me what's next.", "I have to go, hope someone else can help."), choices());
		}
	}
	
	@Test
	public void notifiesAt1152OnlyAtStage2() throws Exception {
		// At stage 2, nothing is posted at 11:53, but a notification is posted at 11:52.
		clockAt(11, 53);
		open("2");
		after(1500);
		assertNull(notification());
		
		clockAt(11, 52);
		open("2");
		after(1500);
		assertEquals("UNKNOWN sent a message...", notification().extras.getString(Notification.EXTRA_TITLE));
	}
	
	@Test
	public void backAndTheUpArrowReturnToTheMainScreen() throws Exception {
		open("2");
		// Back starts the main screen with exactly FLAG_ACTIVITY_CLEAR_TOP and closes this one.
		activity.onBackPressed();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MaingameActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
		assertTrue(activity.isFinishing());
		
		open("2");
		android.support.v7.widget.Toolbar toolbar = view(R.id._toolbar);
		// The up arrow is the toolbar child that is an ImageButton, so each such child is clicked.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertEquals(MaingameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void chatRowsSitBySender() throws Exception {
		open("3", "UNKNOWN", "PLEASE DON'T GO!", "Sam", "What can I do to help?");
		ListView list = view(R.id.listview1);
		// Contact rows sit on the left with pic25 until the stage reaches "8", then pic20. Player
		// rows sit on the right with the male or female picture chosen by "img". Rebuilding a row
		// after a preference change shows the adapter reads these values each time it builds one.
		View unknown = list.getAdapter().getView(0, null, list);
		assertEquals(Gravity.LEFT, ((LinearLayout) unknown.findViewById(R.id.linearmainback)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.pic25, picture(unknown));
		gamesave.edit().putString("umsgs", "8").commit();
		assertEquals(R.drawable.pic20, picture(list.getAdapter().getView(0, null, list)));
		View sam = list.getAdapter().getView(1, null, list);
		assertEquals(Gravity.RIGHT, ((LinearLayout) sam.findViewById(R.id.linearmainback)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(R.drawable.malecontaftimg, picture(sam));
		player.edit().putString("img", "1").commit();
		assertEquals(R.drawable.femalecontactimg, picture(list.getAdapter().getView(1, null, list)));
	}
	
	private int picture(View row) {
		// getCreatedFromResId tells which drawable resource the row's picture came from.
		return shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
	}
	
	@Test
	public void stoppingFinishesAndReopeningRestoresTheStage() throws Exception {
		// Three saved rows restore the list, the count and the stage-3 choices.
		open("3", "UNKNOWN", "PLEASE DON'T GO!", "Sam", "I can't help if I don't know you.", "UNKNOWN", "I NEED YOU TO FOLLOW A SET OF STEPS");
		assertEquals(Arrays.asList("UNKNOWN: PLEASE DON'T GO!", "Sam: I can't help if I don't know you.", "UNKNOWN: I NEED YOU TO FOLLOW A SET OF STEPS"), rows());
		assertEquals("3", ((TextView) view(R.id.message_count)).getText().toString());
		assertEquals(Arrays.asList("What can I do to help?", "I can't help sorry. Bye!"), choices());
		send("What can I do to help?");
		// Stopping closes the screen. Even 1.3 s after destroy, the stage stays "3" while the
		// count is "4", so the sent reply was saved but no answer was added.
		controller.pause().stop();
		assertTrue(activity.isFinishing());
		controller.destroy();
		after(1300);
		assertEquals("3", gamesave.getString("umsgs", ""));
		assertEquals("4", number.getString("null", ""));
	}
}
