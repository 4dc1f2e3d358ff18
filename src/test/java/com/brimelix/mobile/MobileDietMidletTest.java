/*
 * Runs the diet MIDlet end to end inside MicroEmulator's headless launcher by firing its own
 * commands on its own screens, then checks screen titles, list rows, serving records and upload
 * output. Helpers pick list rows and send SELECT_COMMAND, poll until a screen is current, and
 * flatten a List into pipe-joined rows. Records are read and seeded directly through
 * ServingLogStore under the store name myServingLog. Several tests seed yesterday's log, and
 * optionally today's, then restart the MIDlet so that it loads that state. Upload tests read the
 * file the MIDlet writes, or start a separate HTTP process on port 8080 and read the lines it
 * prints.
 */
package com.brimelix.mobile;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's headless launcher through its own
 * commands and screens. Every test starts with empty in-memory record stores.
 */
public class MobileDietMidletTest {
	/**
	 * The file upload writes here, under the c root of the emulator's file system implementation
	 * in the user's home directory.
	 */
	private static final File SERVING_FILE = new File(System.getProperty("user.home"),
			".microemulator/filesystem/c/Serving.txt");
	private MobileDietMidlet midlet;
	/**
	 * Formatted with the MIDlet's own getDateFormated so that it compares equal to the history
	 * rows and the uploaded dates.
	 */
	private String today;

	@Before
	public void startEmulator() {
		// The file system implementation is what the file upload writes through, and the system
		// class loader lets the cast on the next line and the direct get_ calls use the same class
		// the emulator loaded.
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem",
				"--appclassloader", "system", "com.brimelix.mobile.MobileDietMidlet" });
		midlet = (MobileDietMidlet) MIDletBridge.getCurrentMIDlet();
		today = midlet.getDateFormated(Calendar.getInstance());
	}

	/**
	 * The old reference still points at the ended instance, so the field has to be read again from
	 * the bridge.
	 */
	private void restart() {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (MobileDietMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * setSelectedIndex alone fires no command, so the SELECT_COMMAND that an implicit List would
	 * send on a key press is delivered by hand.
	 */
	private void select(List list, int index) {
		list.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	/**
	 * Polls about 2 seconds (100 × 20 ms), because a screen change may only take effect later on
	 * the emulator's event thread.
	 */
	private void assertShown(Displayable screen) throws InterruptedException {
		for (int i = 0; i < 100 && midlet.getDisplay().getCurrent() != screen; i++)
			Thread.sleep(20);
		assertSame(screen, midlet.getDisplay().getCurrent());
	}

	/**
	 * Each row is followed by '|', so an empty list gives "" and rows "a" and "b" give "a|b|";
	 * this is why the patterns below end with an escaped bar.
	 */
	private static String rows(List list) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			text.append(list.getString(i)).append('|');
		return text.toString();
	}

	/** First run as a man "In between": goal 1600. */
	private void firstRun() {
		select(midlet.get_Sex(), 1);
		select(midlet.get_WeightRange(), 1);
		midlet.commandAction(midlet.get_introOkCommand(), midlet.get_Intro());
	}

	/** Logs one serving of the main list's row. */
	private void eat(int row, int size) {
		// Rows 1 to 4 are the groups. The tests show size 0 takes off 0.5, 1 takes off 1, 2 takes
		// off 2, 3 opens the visual cue and 4 undoes the last serving.
		select(midlet.get_Main(), row);
		select(midlet.get_ServingSize(), size);
	}

	/**
	 * The enumeration runs from the highest id down and compares ids as strings. If the id is
	 * absent, nextRecord throws once the records run out.
	 */
	private static ServingRecord record(int id) throws Exception {
		RecordEnumeration all = new ServingLogStore("myServingLog").newEnumeration();
		ServingRecord record;
		do
			record = new ServingRecord(all.nextRecord());
		while (!record.id.equals(Integer.toString(id)));
		return record;
	}

	/** Writes a day's four records at goal 1600 through the log store, as the MIDlet adds them. */
	private static void writeDay(String date, long time, String note) {
		// Each id is taken from nextRecordId just before its add, so the stored id field matches
		// the store's record id. Yesterday gets 1 to 4 and today 5 to 8. Goal equals amount and
		// remaining is "0", so nothing is eaten, and only the Veg record carries the note.
		ServingLogStore store = new ServingLogStore("myServingLog");
		String[] groups = { "Veg", "Fruits  ", "Carbo", "Protein" };
		String[] amounts = { "5", "5", "6", "5" };
		for (int i = 0; i < 4; i++) {
			ServingRecord record = new ServingRecord();
			record.setValues(Integer.toString(store.nextRecordId()), date, groups[i], amounts[i], "",
					amounts[i], "0", i == 0 ? note : "", time);
			store.addRecord(record);
		}
	}

	/** Starts anew on a log of yesterday's records, with today's after them where asked. */
	private String startAfterYesterday(boolean withToday) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		writeDay(midlet.getDateFormated(yesterday), yesterday.getTime().getTime(), "pizza");
		if (withToday)
			writeDay(today, System.currentTimeMillis(), "");
		MobileDietMidlet.saveSetting(2, "3");
		midlet.exitMIDlet();
		restart();
		// Returned so that tests can compare it with the date row of the history list.
		return midlet.getDateFormated(yesterday);
	}

	// first run, restart

	@Test
	public void firstRunShowsTheGoalAndTheFourGroups() throws Exception {
		assertShown(midlet.get_Sex());
		firstRun();
		assertShown(midlet.get_Main());
		assertEquals("Today Calorie Goal: 1600", midlet.get_Main().getTitle());
		// Expected rows: the header, then each group as name, "...", amount and a trailing space,
		// then a "Last meal" row with an h:mm time.
		assertTrue(rows(midlet.get_Main()), rows(midlet.get_Main()).matches(
				"Group\t\tServing\\|Veg...5 \\|Fruits  ...5 \\|Carbo...6 \\|Protein...5 \\|Last meal \\d+:\\d\\d\\|"));
	}

	@Test
	public void exitAndRestartOnTheSameDayShowTheSameLog() throws Exception {
		firstRun();
		String log = rows(midlet.get_Main());
		MobileDietMidlet first = midlet;
		midlet.commandAction(midlet.get_mainExitCommand(), midlet.get_Main());
		// The exit command ends the MIDlet, so the bridge no longer holds the same instance.
		assertNotSame(first, MIDletBridge.getCurrentMIDlet());
		restart();
		assertShown(midlet.get_Main());
		assertEquals("Today Calorie Goal: 1600", midlet.get_Main().getTitle());
		assertEquals(log, rows(midlet.get_Main()));
	}

	// daily log

	@Test
	public void aServingLowersTheGroupAndIsKept() throws Exception {
		firstRun();
		eat(1, 0);
		// The row shows the new amount and the change in parentheses; after the restart only the
		// amount is shown. Veg is record 1 because first run writes the groups in row order.
		assertEquals("Veg...4.5 (-0.5)", midlet.get_Main().getString(1));
		assertEquals("0.5", record(1).remaining);
		midlet.exitMIDlet();
		restart();
		assertEquals("Veg...4.5 ", midlet.get_Main().getString(1));
	}

	@Test
	public void undoPutsTheLastServingBackOnce() throws Exception {
		firstRun();
		eat(4, 2);
		assertEquals("Protein...3 (-2)", midlet.get_Main().getString(4));
		// Undo restores the 2 servings, and a second undo changes nothing, so only the last
		// serving can be put back.
		eat(4, 4);
		assertEquals("Protein...5", midlet.get_Main().getString(4));
		eat(4, 4);
		assertEquals("Protein...5", midlet.get_Main().getString(4));
		assertEquals("0", record(4).remaining);
	}

	@Test
	public void visualCueShowsTheGroupsServing() throws Exception {
		firstRun();
		eat(2, 3);
		assertShown(midlet.get_VisualCue());
		assertEquals("1 Serving Size", midlet.get_VisualCue().getTitle());
		assertEquals("The size of a tennis ball", midlet.get_visualCueItem().getText());
		midlet.commandAction(midlet.get_visualCueBackCommand(), midlet.get_VisualCue());
		assertShown(midlet.get_ServingSize());
	}

	@Test
	public void adjustedGoalSetsEachGroupLessWhatWasEaten() throws Exception {
		firstRun();
		eat(3, 1);
		midlet.commandAction(midlet.get_adjustGoalCommand(), midlet.get_Main());
		assertShown(midlet.get_AdjustGoal());
		// Index 2 is preselected because it matches the current 1600 goal. Index 4 then gives
		// 2000, and Carbo still counts the one serving eaten before the change.
		assertEquals(2, midlet.get_AdjustGoal().getSelectedIndex());
		select(midlet.get_AdjustGoal(), 4);
		midlet.exitMIDlet();
		restart();
		assertEquals("Today Calorie Goal: 2000", midlet.get_Main().getTitle());
		assertTrue(rows(midlet.get_Main()).startsWith("Group\t\tServing|Veg...5 |Fruits  ...5 |Carbo...7 |Protein...7 |"));
	}

	@Test
	public void todaysNoteIsSavedAndShownAgain() throws Exception {
		firstRun();
		select(midlet.get_Main(), 5);
		assertShown(midlet.get_Note());
		assertEquals("", midlet.get_Note().getString());
		midlet.get_Note().setString("oats at noon");
		midlet.commandAction(midlet.get_noteOkCommand(), midlet.get_Note());
		assertShown(midlet.get_Main());
		// Clearing the box first proves that the second select reloads the saved note, rather than
		// showing text left in the TextBox.
		midlet.get_Note().setString("");
		select(midlet.get_Main(), 5);
		assertEquals("oats at noon", midlet.get_Note().getString());
	}

	@Test
	public void helpShowsTheIntroAndAddsNoRecords() throws Exception {
		firstRun();
		select(midlet.get_Main(), 0);
		assertShown(midlet.get_Intro());
		assertEquals("How it work?", midlet.get_introTextField().getLabel());
		midlet.commandAction(midlet.get_introOkCommand(), midlet.get_Intro());
		assertShown(midlet.get_Main());
		// An id of 5 next means that only first run's four records exist.
		assertEquals(5, new ServingLogStore("myServingLog").nextRecordId());
	}

	@Test
	public void historyOnTheFirstDayShowsToday() throws Exception {
		firstRun();
		midlet.commandAction(midlet.get_historyCommand(), midlet.get_Main());
		assertShown(midlet.get_History());
		assertEquals(today + "|Veg...5|Fruits  ...5|Carbo...6|Protein...5|<Add Note>|", rows(midlet.get_History()));
	}

	@Test
	public void historyWalksBackADayAndEditsItsNote() throws Exception {
		String yesterday = startAfterYesterday(true);
		List history = midlet.get_History();
		midlet.commandAction(midlet.get_historyCommand(), midlet.get_Main());
		assertEquals(today, history.getString(0));
		// Row 5 of the history opens the note of the day shown, and row 0 steps back a day. A
		// second step on yesterday stays there, since no earlier records exist.
		select(history, 5);
		midlet.get_Note().setString("soup");
		midlet.commandAction(midlet.get_noteOkCommand(), midlet.get_Note());
		assertEquals("Note: soup", history.getString(5));
		select(history, 0);
		assertEquals(yesterday + "|Veg...5|Fruits  ...5|Carbo...6|Protein...5|Note: pizza|", rows(history));
		select(history, 0);
		assertEquals(yesterday, history.getString(0));
		select(history, 5);
		assertEquals("pizza", midlet.get_Note().getString());
		midlet.get_Note().setString("");
		midlet.commandAction(midlet.get_noteOkCommand(), midlet.get_Note());
		assertShown(history);
		assertEquals("<Add Note>", history.getString(5));
		midlet.commandAction(midlet.get_historyCancelCommand(), history);
		eat(1, 1);
		// Today's Veg is record 5, so the serving updated today's existing record, left
		// yesterday's record 1 alone and kept today's note.
		assertEquals("4", record(5).amount);
		assertEquals("5", record(1).amount);
		assertEquals("soup", record(5).note);
	}

	// upload

	@Test
	public void uploadAsksForAUsernameUntilOneIsSaved() throws Exception {
		firstRun();
		List sync = midlet.get_SyncList();
		select(sync, 0);
		assertShown(midlet.get_Username());
		// Confirming an empty username saves nothing, so the next upload choice asks again; index
		// 2 opens the saved name for editing.
		midlet.commandAction(midlet.get_usernameOkCommand(), midlet.get_Username());
		select(sync, 1);
		assertShown(midlet.get_Username());
		midlet.get_Username().setString("ann");
		midlet.commandAction(midlet.get_usernameOkCommand(), midlet.get_Username());
		midlet.get_Username().setString("");
		select(sync, 2);
		assertEquals("ann", midlet.get_Username().getString());
		select(sync, 0);
		assertShown(midlet.get_WriteToFile());
	}

	/** Waits for the upload's thread, which takes the Start command off its screen as it ends. */
	private String awaitUpload() throws Exception {
		// getCommands is not public, so it is reached by reflection. The loop polls up to about 5
		// seconds and returns the status text even if Start is still shown.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (int i = 0; i < 250 && ((Vector) commands.invoke(midlet.get_WriteToFile())).contains(midlet.get_startCommand()); i++)
			Thread.sleep(20);
		return midlet.get_WriteToFile().getString();
	}

	/**
	 * via is the sync list index: 0 writes the file and 1 posts to the network.
	 */
	private String upload(int via) throws Exception {
		select(midlet.get_SyncList(), via);
		midlet.commandAction(midlet.get_startCommand(), midlet.get_WriteToFile());
		String status = awaitUpload();
		midlet.commandAction(midlet.get_writeBackCommand(), midlet.get_WriteToFile());
		return status;
	}

	@Test
	public void fileUploadWritesTheNewRecordsOldestFirst() throws Exception {
		firstRun();
		eat(1, 1);
		// Index 1 holds the username, as the uploads below send "ann" without the Username screen.
		MobileDietMidlet.saveSetting(1, "ann");
		SERVING_FILE.delete();
		String status = upload(0);
		assertTrue(status, status.startsWith("Check new meal...\n"));
		assertTrue(status, status.endsWith("...success!"));
		DataInputStream in = new DataInputStream(new FileInputStream(SERVING_FILE));
		// Layout: version 2, the record count, the username, then per record the date, group,
		// amount, goal, remaining, note and time; the id and serving size are not written. Reading
		// ids 1 to 4 in order checks the oldest-first order, and read() returning -1 checks that
		// nothing follows.
		assertEquals(2, in.readInt());
		assertEquals(4, in.readInt());
		assertEquals("ann", in.readUTF());
		String[] groups = { "Veg", "Fruits  ", "Carbo", "Protein" };
		for (int id = 1; id <= 4; id++) {
			ServingRecord record = record(id);
			assertEquals(today, in.readUTF());
			assertEquals(groups[id - 1], in.readUTF());
			assertEquals(record.amount, in.readUTF());
			assertEquals(record.goal, in.readUTF());
			assertEquals(record.remaining, in.readUTF());
			assertEquals(record.note, in.readUTF());
			assertEquals(record.time, in.readLong());
		}
		assertEquals(-1, in.read());
		in.close();
		// A second upload finds nothing, since the first one moved the sync date past these
		// records.
		assertTrue(upload(0).endsWith("No new records to upload!"));
	}

	@Test
	public void syncDateLimitsTheUploadToLaterRecords() throws Exception {
		startAfterYesterday(true);
		MobileDietMidlet.saveSetting(1, "ann");
		select(midlet.get_SyncList(), 3);
		// The sync date reads as epoch 0 when none is saved. One hour ago excludes yesterday's
		// records, timed a day back, and keeps today's four, written seconds earlier.
		assertEquals(0, midlet.get_SetSyncDateField().getDate().getTime());
		midlet.get_SetSyncDateField().setDate(new Date(System.currentTimeMillis() - 3600000));
		midlet.commandAction(midlet.get_syncDateOkCommand(), midlet.get_SetSyncDate());
		upload(0);
		DataInputStream in = new DataInputStream(new FileInputStream(SERVING_FILE));
		in.readInt();
		assertEquals(4, in.readInt());
		in.readUTF();
		assertEquals(today, in.readUTF());
		in.close();
	}

	@Test
	public void networkUploadPostsTheRecordsToTheServer() throws Exception {
		firstRun();
		eat(1, 1);
		MobileDietMidlet.saveSetting(1, "ann");
		// Runs the single source file in source-file mode. Merged error output means a failed
		// start shows up in the first readLine rather than blocking.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/UploadServer.java").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Waiting for this line ensures the server is bound before the upload connects.
			assertEquals("Upload server listening on port 8080", out.readLine());
			String status = upload(1);
			assertTrue(status, status.contains("\nUpload Done!\n"));
			// The server trims the group, so "Fruits  " prints as "Fruits". After eating one
			// serving, Veg shows amount 4, goal 5 and remaining 1.
			assertEquals("ann: " + today + " Veg amount 4 goal 5 remaining 1 note '' time " + record(1).time,
					out.readLine());
			assertTrue(out.readLine().startsWith("ann: " + today + " Fruits amount 5"));
			assertTrue(out.readLine().startsWith("ann: " + today + " Carbo amount 6"));
			assertTrue(out.readLine().startsWith("ann: " + today + " Protein amount 5"));
			assertTrue(upload(1).endsWith("No new records to upload!"));
		} finally {
			// Destroying and waiting frees port 8080 for later tests that bind it.
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void networkUploadWaitsOffTheEventThreadAndAFailureKeepsTheSyncDate() throws Exception {
		firstRun();
		MobileDietMidlet.saveSetting(1, "ann");
		// a server that takes the upload and never answers; the timer frees a Start that waits for it
		final ServerSocket silent = new ServerSocket(8080);
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					silent.close();
				} catch (IOException e) {
				}
			}
		}, 2000);
		select(midlet.get_SyncList(), 1);
		midlet.commandAction(midlet.get_startCommand(), midlet.get_WriteToFile());
		// The timer closes the socket after 2 seconds; if Start had blocked on the answer, the
		// socket would already be closed when it returned.
		assertFalse("Start waited for the server's answer", silent.isClosed());
		silent.close();
		timer.cancel();
		String status = awaitUpload();
		assertTrue(status, status.contains("\nFAILED with"));
		select(midlet.get_SyncList(), 3);
		// After the failed upload the sync date is still epoch 0, so a failure does not advance
		// it.
		assertEquals(0, midlet.get_SetSyncDateField().getDate().getTime());
	}

	// delete all, key, exit

	@Test
	public void deleteAllAsksThenStartsOver() throws Exception {
		firstRun();
		eat(1, 1);
		midlet.commandAction(midlet.get_deleteAllCommand(), midlet.get_Main());
		assertShown(midlet.get_DeleteAll());
		assertEquals("Do you want to erase all log?", midlet.get_confirmItem().getText());
		midlet.commandAction(midlet.get_deleteAllBackCommand(), midlet.get_DeleteAll());
		assertShown(midlet.get_Main());
		// Back leaves the log untouched: record 1 still shows the eaten serving.
		assertEquals("4", record(1).amount);
		midlet.commandAction(midlet.get_deleteAllCommand(), midlet.get_Main());
		midlet.commandAction(midlet.get_deleteAllOkCommand(), midlet.get_DeleteAll());
		assertShown(midlet.get_Sex());
		firstRun();
		assertEquals("Veg...5 ", midlet.get_Main().getString(1));
		// The ids restart at 1 after deleting all, so only the new first run's four records exist.
		assertEquals(5, new ServingLogStore("myServingLog").nextRecordId());
	}

	@Test
	public void aNewDayWithoutKeyAsksForOneAndRefusesWrongKeys() throws Exception {
		startAfterYesterday(false);
		assertShown(midlet.get_EnterKey());
		// Empty, too short, non-digit and a well-formed but wrong key are each refused.
		String[] wrongKeys = { "", "123", "12a4", "0101" };
		for (int i = 0; i < wrongKeys.length; i++) {
			midlet.get_EnterKey().setString(wrongKeys[i]);
			midlet.commandAction(midlet.get_enterKeyOkCommand(), midlet.get_EnterKey());
			assertShown(midlet.get_WrongKey());
			assertEquals("How to get a key?", midlet.get_wrongKeyItem().getLabel());
			// The test puts the key screen back itself before the next try.
			midlet.getDisplay().setCurrent(midlet.get_EnterKey());
		}
		// Refused keys add no records: only yesterday's four exist.
		assertEquals(5, new ServingLogStore("myServingLog").nextRecordId());
		MobileDietMidlet ended = midlet;
		midlet.commandAction(midlet.get_wrongKeyExitCommand(), midlet.get_WrongKey());
		assertNotSame(ended, MIDletBridge.getCurrentMIDlet());
	}
}
