/*
 * Runs a daily food-group serving tracker on a MIDP phone. One MIDlet builds every screen lazily,
 * sends every command through commandAction, and keeps two record stores: "myServingLog" with one
 * record per food group per day, and "myServingSetting" with numbered settings (1 username, 2 goal
 * row, 3 key, 4 last sync time). On start it opens the log and either runs a first-run setup (sex,
 * weight, intro) that picks a CALORIE_TABLE row, or lists today's four group records, adding them
 * first when the first record it reads is from another day. Choosing a group and a serving size
 * rewrites that record's left and eaten amounts in place, and the goal screen rewrites all four
 * records with the new row. History pages through the shared enumeration one day at a time, each
 * day's note lives on the record at lastIndex, and uploads send records from the saved sync time
 * on, to a file or an HTTP POST, on a background thread.
 */
package com.brimelix.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MobileDietMidlet extends MIDlet implements CommandListener {
	private Command exitCommand;
	private List mainList;
	private Command mainExitCommand;
	private Command deleteAllCommand;
	private Form deleteAllForm;
	private StringItem confirmItem;
	private Command deleteAllOkCommand;
	private Command deleteAllBackCommand;
	private Alert doneAlert;
	private List servingSizeList;
	private Command servingSizeBackCommand;
	private List sexList;
	private List weightRangeList;
	private Command sexCancelCommand;
	private Command weightRangeBackCommand;
	private Form introForm;
	private TextField introTextField;
	private Command introOkCommand;
	private Form visualCueForm;
	private TextField spareTextField;
	private StringItem visualCueItem;
	private Command visualCueBackCommand;
	private Command adjustGoalCommand;
	private List adjustGoalList;
	private Command adjustGoalBackCommand;
	private TextBox enterKeyBox;
	private Command enterKeyOkCommand;
	private Form wrongKeyForm;
	private StringItem wrongKeyItem;
	private Command wrongKeyExitCommand;
	private Ticker ticker;
	private List syncList;
	private Command uploadFileCommand;
	private Command uploadNetworkCommand;
	private Command usernameCommand;
	private Command setSyncDateCommand;
	private Command syncBackCommand;
	private TextBox usernameBox;
	private Command usernameOkCommand;
	private Command usernameBackCommand;
	private TextBox writeToFileBox;
	private Command startCommand;

	private Command writeBackCommand;
	private Form syncDateForm;
	private DateField syncDateField;
	private Command syncDateOkCommand;
	private Command syncDateBackCommand;
	private Command uploadCommand;
	private Command noteCommand;
	private TextBox noteBox;
	private Command noteOkCommand;
	private Form noWriteForm;
	private StringItem noWriteItem;
	private Command noteBackCommand;
	private Command noWriteExitCommand;
	private List historyList;
	private Command historyCancelCommand;
	private Command historyCommand;

	/**
	 * Wraps the "myServingLog" store. startApp opens it and destroyApp and delete all close it,
	 * while editRecord, loadNote and saveNote open the same store by name with RecordStore
	 * directly.
	 */
	private ServingLogStore logStore = null;
	private ServingRecord editingRecord;
	/**
	 * Scratch record reused by startApp, addDayRecords, rebuildMainList, rebuildHistory and
	 * WriteToFile. editingRecord and noteRecord play the same role for editRecord and the note
	 * methods.
	 */
	private ServingRecord record;
	private ServingRecord noteRecord;
	/**
	 * Shared cursor over the log. rebuildMainList and the history command rebuild it, and
	 * rebuildHistory leaves it on the first record of the next day so the following page starts
	 * there.
	 */
	private RecordEnumeration recordEnum;

	/**
	 * Scratch values that addDayRecords fills for each group before passing them to setValues.
	 */
	public String nextIndex;
	public String todayDate;
	public String groupName;
	public String amount;
	public String blankField;
	public String goalAmount;
	public String blankNote;
	public String zeroValue;
	/**
	 * Time stamp in milliseconds of the last record written by addDayRecords or editRecord; -1
	 * until one of them runs.
	 */
	public long timeMillis = -1;

	// Calendar holding the current date and time
	private Calendar today;

	/**
	 * Date string of the day last read or created, in getDateFormated form, compared with
	 * todayDate to decide whether today's records exist.
	 */
	private String lastDate = "";
	/**
	 * Value of the microedition.platform property; its first two characters choose between tab
	 * padding and "..." in list rows.
	 */
	private String platform = "";
	/**
	 * Serving-size label chosen last. editRecord stores it as the record's serving size so undo
	 * knows how much to give back, and empties it for undo and goal changes.
	 */
	private String servingText = "";
	private String goalText = "";
	private String padding = "";
	private String suffix = "";
	/**
	 * Date shown at the head of the history list; rebuildHistory advances it to the next date the
	 * enumeration reaches.
	 */
	private String historyDate;
	/**
	 * Either "Main" or "History", set before the note box opens so that note OK returns to the
	 * screen it came from.
	 */
	private String returnTo;
	
	/**
	 * Row of CALORIE_TABLE in use, 1 to 5, persisted as setting 2.
	 */
	private int goalIndex;
	private int lastIndex; // last serving log index for current date
	/**
	 * Today's lastIndex, saved before history paging overwrites lastIndex and restored when
	 * history is cancelled.
	 */
	private int savedLastIndex;
	/**
	 * Lower time bound in milliseconds for uploads, loaded from setting 4; it stays 0 while that
	 * setting is empty.
	 */
	private long syncFrom = 0;

	/**
	 * Row 0 holds the column heads, and its columns 1 to 4 are the four group names. Rows 1 to 5
	 * each give a calorie level in column 0 and the daily servings per group; with goalIndex 3 a
	 * new day gets Veg 5, Fruits 5, Carbo 6, Protein 5.
	 */
	private static final String[][] CALORIE_TABLE = { {
			"Level", "Veg", "Fruits  ", "Carbo", "Protein" }, {
			"1200", "4", "3", "4", "3" }, {
			"1400", "4", "4", "5", "4" }, {
			"1600", "5", "5", "6", "5" }, {
			"1800", "5", "5", "7", "6" }, {
			"2000", "5", "5", "8", "7" } };

	private void showMain() {
		getDisplay().setCurrent(get_Main());
	}

	/**
	 * Dispatches first on the screen that raised the command and then on the command. Each handled
	 * case shows the next screen and returns; unmatched commands fall through to the final return
	 * with nothing changed.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (disp == mainList) {
			if (cmd == mainExitCommand){
				exitMIDlet();
				return;
			}
			else if (cmd == deleteAllCommand) {
				getDisplay().setCurrent(get_DeleteAll());
				return;
			} else if (cmd == List.SELECT_COMMAND) {
				// Main rows are 0 the header, 1 to 4 the groups and the last the Last meal line.
				// Group rows open serving sizes, the last row opens today's note and the header
				// shows the intro text.
				if (mainList.getSelectedIndex() > 0
						&& mainList.getSelectedIndex() < mainList.size() - 1) {
					getDisplay().setCurrent(get_ServingSize());
					// Preselects the "1" entry so that a plain select logs one serving.
					get_ServingSize().setSelectedIndex(1, true);
					return;
				} else if (mainList.getSelectedIndex() == mainList.size() - 1) {
					returnTo = "Main";
					// Today's note is kept on the record whose id is lastIndex, the first group of
					// the day.
					get_Note().setString(loadNote(lastIndex));
					getDisplay().setCurrent(get_Note());
					return;
				}
				getDisplay().setCurrent(get_Intro());
				return;
			} else if (cmd == adjustGoalCommand) {
				// List entry 0 is table row 1, so the current row is shown one lower.
				get_AdjustGoal().setSelectedIndex(goalIndex - 1, true);
				getDisplay().setCurrent(get_AdjustGoal());
				return;
			} else if (cmd == uploadCommand) {
				getDisplay().setCurrent(get_SyncList());
				return;
			} else if (cmd == historyCommand) {
				// Restarts the shared enumeration so history begins from the first record, the one
				// startApp treats as newest. lastIndex is saved because rebuildHistory overwrites
				// it with the shown day's ids.
				recordEnum.rebuild();
				historyDate = lastDate;
				savedLastIndex = lastIndex;
				rebuildHistory();
				getDisplay().setCurrent(get_History());
				return;
			}
		} else if (disp == deleteAllForm) {
			if (cmd == deleteAllBackCommand) {
				getDisplay().setCurrent(get_Main());
				return;
			} else if (cmd == deleteAllOkCommand) {
				try {
					// The enumeration and the store are released first, because RMS refuses to
					// delete a store that is still open. servingText is cleared so rebuilt rows
					// carry no old size.
					recordEnum.destroy();
					logStore.close();
					servingText = "";
					RecordStore.deleteRecordStore("myServingLog");
				} catch (Exception err) {
					System.out.println(err + " at delete all log");
				}
				// rebuildMainList only appends and inserts, so the old rows must go before
				// startApp runs again.
				get_Main().deleteAll();
			
				// With the log gone, startApp creates an empty one, sees next record id 1 and
				// restarts the setup screens. The settings store is not deleted, so username, key
				// and sync time remain.
				startApp();
				
				return;
			}
		} else if (disp == servingSizeList) {
			if (cmd == servingSizeBackCommand) {
				getDisplay().setCurrent(get_Main());
				return;
			} else if (cmd == List.SELECT_COMMAND) {
				String label = servingSizeList.getString(servingSizeList.getSelectedIndex());
				// Branches on the label text, so renaming an entry in get_ServingSize changes
				// behaviour here; any other label is parsed as a number by editRecord.
				if (label.equals("Undo last")) {
					// Maps the selected group row to its record id. With today's ids 9 to 12 and
					// lastIndex 9, row 3 gives 9 + 3 - 1 = 11.
					editRecord(lastIndex + get_Main().getSelectedIndex() - 1, 2);
				} else if (label.equals("Visual Cue")) {
					// The cue text follows the main list row, 1 to 4 for the four groups.
					switch (get_Main().getSelectedIndex()) {
					case 1:
						get_visualCueItem().setLabel("Vegatables");
						get_visualCueItem().setText("1 cup cook or 2 cups raw");
						break;
					case 2:
						get_visualCueItem().setLabel("Fruits ");
						get_visualCueItem().setText("The size of a tennis ball");
						break;
					case 3:
						get_visualCueItem().setLabel("Carbohydrates");
						get_visualCueItem().setText("1/2 cup grain or 1/2 bagel or 1 slice bread");
						break;
					case 4:
						get_visualCueItem().setLabel("Protein ");
						get_visualCueItem().setText("Meat the size of a deck of cards or 1 cup milk or 1/2 cup beans");
						break;
					}
					getDisplay().setCurrent(get_VisualCue());
					return;
				} else {
					editRecord(lastIndex + get_Main().getSelectedIndex() - 1, 1);
				}
				// After a serving or an undo, the main list, already updated by editRecord, is
				// shown again.
				getDisplay().setCurrent(get_Main());
				return;
			}
		} else if (disp == sexList) {
			if (cmd == sexCancelCommand) {
				exitMIDlet();
				return;
			} else if (cmd == List.SELECT_COMMAND) {
				getDisplay().setCurrent(get_WeightRange());
				return;
			}
		} else if (disp == weightRangeList) {
			if (cmd == weightRangeBackCommand) {
				getDisplay().setCurrent(get_Sex());
				return;
			} else {
				getDisplay().setCurrent(get_Intro());
				return;
			}
		} else if (disp == introForm) {
			if (cmd == introOkCommand) {
				// Next record id 1 means the log is empty, so this is first-run setup and today's
				// records must be created. When the intro is opened later from the main header, OK
				// only closes it.
				if (logStore.nextRecordId() == 1 ) {
					// Women take the weight row index plus 1 and men plus 2, so the goal row runs
					// 1 to 4. A man in between gives 1 + 2 = 3, the 1600 level.
					if (get_Sex().getSelectedIndex() == 0)
						goalText = Integer.toString(get_WeightRange()
								.getSelectedIndex() + 1);
					else goalText = Integer.toString(get_WeightRange()
							.getSelectedIndex() + 2);
					
					saveSetting(2, goalText);
					goalIndex = Integer.parseInt(goalText);
					// From here on goalText holds the calorie level, not the row number that was
					// saved.
					goalText = CALORIE_TABLE[goalIndex][0];
					get_Main().setTitle(
							"Today Calorie Goal: " + goalText);
					addDayRecords();
					rebuildMainList();
				}
				getDisplay().setCurrent(get_Main());
				return;
			}
		} else if (disp == visualCueForm) {
			if (cmd == visualCueBackCommand){
				get_ServingSize().setSelectedIndex(1, true);
				getDisplay().setCurrent(get_ServingSize());
				return;
			}
		} else if (disp == adjustGoalList) {
			if (cmd == adjustGoalBackCommand) {
				getDisplay().setCurrent(get_Main());
				return;
			} else if (cmd == List.SELECT_COMMAND) {
				// Adjust-goal entry i is table row i + 1, so choosing 1800 (entry 3) gives row 4.
				goalIndex = get_AdjustGoal().getSelectedIndex() + 1;
				goalText = CALORIE_TABLE[goalIndex][0];
				mainList.setTitle("Today Calorie Goal: " + goalText);
				saveSetting(2, Integer.toString(goalIndex));
				// Rewrites each of today's four group records, lastIndex to lastIndex + 3, with
				// case 3. That case recomputes what is left from the new row and what was eaten.
				for (int i = 1; i < CALORIE_TABLE[goalIndex].length; i++) {
					editRecord(lastIndex + i - 1, 3);
				}
				getDisplay().setCurrent(get_Main());
				return;
			}
		} else if (disp == enterKeyBox) {
			if (cmd == enterKeyOkCommand) {
				// checkKey saves a valid key, and the day that startApp skipped is then created
				// here.
				if (checkKey(get_EnterKey().getString())) {
					addDayRecords();
					rebuildMainList();
					showMain();
				} else
					getDisplay().setCurrent(get_WrongKey());
				return;
			}
		} else if (disp == wrongKeyForm) {
			if (cmd == wrongKeyExitCommand) {
				exitMIDlet();
				return;
			}
		} else if (disp == syncList) {
			if (cmd == syncBackCommand) {
				getDisplay().setCurrent(get_Main());
				return;
			} else if (cmd == List.SELECT_COMMAND) {
				// Cases follow the order of the entries in get_SyncList. Both upload choices first
				// ask for a username while setting 1 is empty.
				switch (get_SyncList().getSelectedIndex()) {
				case 0:
					// upload via file
					if (loadSetting(1).equals(""))
						getDisplay().setCurrent(get_Username());
					else
						getDisplay().setCurrent(get_WriteToFile());
					return;
				case 1:
					// upload via network
					if (loadSetting(1).equals(""))
						getDisplay().setCurrent(get_Username());
					else {
						// The title doubles as the mode flag: the Start thread runs the network
						// upload only when it reads this exact title.
						get_WriteToFile().setTitle("Network Upload");
						getDisplay().setCurrent(get_WriteToFile());
					}
					return;
				case 2:
					// username
					get_Username().setString(loadSetting(1));
					getDisplay().setCurrent(get_Username());
					return;
				case 3:
					// set sync date
					if (!loadSetting(4).equals(""))
						syncFrom = Long.parseLong(loadSetting(4));
					// With no saved sync time, syncFrom keeps its current value, 0 at first, so
					// the field then starts at the epoch.
					Date d = new Date(syncFrom);
					get_SetSyncDateField().setDate(d);
					getDisplay().setCurrent(get_SetSyncDate());
					return;
				}
			}
		} else if (disp == usernameBox) {
			if (cmd == usernameOkCommand) {
				saveSetting(1, get_Username().getString());
				getDisplay().setCurrent(get_SyncList());
				return;
			} else if (cmd == usernameBackCommand) {
				getDisplay().setCurrent(get_SyncList());
				return;
			}
		} else if (disp == writeToFileBox) {
			if (cmd == startCommand) {
				// upload off the event thread, one at a time, so the screen and any permission prompt still show
				new Thread() {
					public void run() {
						// Locks on the MIDlet so that a second Start waits for the running upload
						// instead of interleaving with it.
						synchronized (MobileDietMidlet.this) {
							if (get_WriteToFile().getTitle().equals("Network Upload"))
								UploadViaNetwork();
							else
								WriteToFile();
						}
					}
				}.start();
				return;
			}else if (cmd == writeBackCommand){
				// Dropping the box makes the next get_WriteToFile build a fresh one with the
				// default title and with Start back. A finished upload removes Start, and the
				// network choice changes the title.
				writeToFileBox = null;		
				getDisplay().setCurrent(get_Main());
				return;
			}
		} else if (disp == syncDateForm) {
			if (cmd == syncDateBackCommand) {
				getDisplay().setCurrent(get_SyncList());
				return;
			} else if (cmd == syncDateOkCommand) {
				// Stores the chosen moment as milliseconds in setting 4, the lower bound of the
				// next upload.
				saveSetting(4, Long.toString(get_SetSyncDateField().getDate()
						.getTime()));
				getDisplay().setCurrent(get_SyncList());
				return;
			}
		} else if (disp == noteBox) {
			if (cmd == noteOkCommand) {
				try {
					// The note goes to the record at lastIndex: today's first group when opened
					// from the main list, or the shown day's when opened from history.
					saveNote(lastIndex);
				} catch (Exception ex) {
					System.out.println(ex + " at saveNote...");
				}
				if (returnTo.equals("Main")) {
					getDisplay().setCurrent(get_Main());
					return;
				} else if (returnTo.equals("History")) {
					String note = loadNote(lastIndex);
					int length = get_History().size();
					// The last history row is the note row, and it flips between "<Add Note>" and
					// "Note: ..." to match what was saved. Both prefixes are five characters,
					// which the substring relies on.
					if (get_History().getString(length - 1).substring(0, 5).equals("<Add ")) {
						if (!note.equals("")) {
							get_History().set(length - 1, "Note: " + note, null);
							get_History().setSelectedIndex(0, true);
						}
					} else if (get_History().getString(length - 1).substring(0, 5).equals("Note:")){
						if (note.equals("")) {
							get_History().set(length - 1, "<Add Note>", null);
							get_History().setSelectedIndex(0, true);
						} else {
							get_History().set(length - 1, "Note: " + note, null);
						}
					}
					get_History().setSelectedIndex(0, true);
					getDisplay().setCurrent(get_History());
					return;
				}
			}
		} else if (disp == noWriteForm) {
			if (cmd == noWriteExitCommand) {
				exitMIDlet();
				return;
			}
		} else if (disp == historyList) {
			if (cmd == historyCancelCommand) {
				// Puts back today's lastIndex, which history paging replaced with an older day's.
				lastIndex = savedLastIndex;
				getDisplay().setCurrent(get_Main());
				return;
			} else if (cmd == List.SELECT_COMMAND) {
				// Row 0 shows the day's date. Selecting it pages to the next day while the
				// enumeration has records left, and does nothing at the end.
				if (get_History().getSelectedIndex() == 0) {
					if (recordEnum.hasNextElement()) {
						rebuildHistory();
					} else
						return;
				} else {
					// Only the note row starts with one of these prefixes, so group rows do
					// nothing. An "<Add " row opens an empty box.
					if (get_History().getString(get_History().getSelectedIndex()).substring(0, 5).equals("<Add "))
					{
						returnTo = "History";
						get_Note().setString("");
						getDisplay().setCurrent(get_Note());
						return;
					} else if (get_History().getString(get_History().getSelectedIndex()).substring(0, 5).equals("Note:")) {
						returnTo = "History";
						get_Note().setString(loadNote(lastIndex));
						getDisplay().setCurrent(get_Note());
					}
				}
			}
		}
		return;
	}

	
	public Display getDisplay() {
		return Display.getDisplay(this);
	}

	
	/**
	 * Releases the log through destroyApp before telling the platform the MIDlet has ended.
	 */
	public void exitMIDlet() {
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}

	
	/**
	 * Returns an initiliazed instance of exitCommand component.
	 * @return the initialized component instance
	 */
	public Command get_exitCommand() {
		if (exitCommand == null) {
			exitCommand = new Command("Exit", Command.EXIT, 1);
		}
		return exitCommand;
	}

	
	/**
	 * Created empty. rebuildMainList fills it with the header, the four group rows and the Last
	 * meal line, and sets its title from goalText.
	 */
	public List get_Main() {
		if (mainList == null) {
			mainList = new List("Today Calorie Goal: ", Choice.IMPLICIT,
					new String[0], new Image[0]);
			mainList.addCommand(get_mainExitCommand());
			mainList.addCommand(get_deleteAllCommand());
			mainList.addCommand(get_adjustGoalCommand());
			mainList.addCommand(get_uploadCommand());
			mainList.addCommand(get_historyCommand());
			mainList.setCommandListener(this);
		}
		return mainList;
	}

	
	public Command get_mainExitCommand() {
		if (mainExitCommand == null) {
			mainExitCommand = new Command("Exit", Command.BACK, 1);
		}
		return mainExitCommand;
	}

	
	public Command get_deleteAllCommand() {
		if (deleteAllCommand == null) {
			deleteAllCommand = new Command("Delete all", Command.ITEM, 5);
		}
		return deleteAllCommand;
	}

	
	public Form get_DeleteAll() {
		if (deleteAllForm == null) {

			deleteAllForm = new Form("Delete All", new Item[] { get_confirmItem() });
			deleteAllForm.addCommand(get_deleteAllOkCommand());
			deleteAllForm.addCommand(get_deleteAllBackCommand());
			deleteAllForm.setCommandListener(this);
		}
		return deleteAllForm;
	}

	
	public StringItem get_confirmItem() {
		if (confirmItem == null) {

			confirmItem = new StringItem("Confirm", "Do you want to erase all log?");
		}
		return confirmItem;
	}

	
	public Command get_deleteAllOkCommand() {
		if (deleteAllOkCommand == null) {

			deleteAllOkCommand = new Command("Ok", Command.OK, 1);
		}
		return deleteAllOkCommand;
	}

	
	public Command get_deleteAllBackCommand() {
		if (deleteAllBackCommand == null) {
			deleteAllBackCommand = new Command("Back", Command.BACK, 1);
		}
		return deleteAllBackCommand;
	}

	
	public Alert get_Done() {
		if (doneAlert == null) {

			doneAlert = new Alert(null, "Done!", null, AlertType.INFO);
			doneAlert.setTimeout(700);
		}
		return doneAlert;
	}

	
	/**
	 * Entry order matters. Index 1 ("1") is preselected by callers, the numeric labels are parsed
	 * as serving sizes, and the last two are matched by text.
	 */
	public List get_ServingSize() {
		if (servingSizeList == null) {

			servingSizeList = new List("Serving Size", Choice.IMPLICIT,
					new String[0], new Image[0]);
			servingSizeList.addCommand(get_servingSizeBackCommand());
			servingSizeList.setCommandListener(this);
			servingSizeList.append("0.5", null);
			servingSizeList.append("1", null);
			servingSizeList.append("2", null);
			servingSizeList.append("Visual Cue", null);
			servingSizeList.append("Undo last", null);
		}
		return servingSizeList;
	}

	
	public Command get_servingSizeBackCommand() {
		if (servingSizeBackCommand == null) {
			servingSizeBackCommand = new Command("Back", Command.BACK, 1);
		}
		return servingSizeBackCommand;
	}

	
	/**
	 * The selected index is read at intro OK: 0 (Women) and 1 (Men) choose the offset added to the
	 * weight index.
	 */
	public List get_Sex() {
		if (sexList == null) {
			sexList = new List("Select", Choice.IMPLICIT,
					new String[0], new Image[0]);
			sexList.addCommand(get_sexCancelCommand());
			sexList.setCommandListener(this);
			sexList.append("Women", null);
			sexList.append("Men", null);
		}
		return sexList;
	}

	
	public List get_WeightRange() {
		if (weightRangeList == null) {
			weightRangeList = new List("Weight", Choice.IMPLICIT,
					new String[0], new Image[0]);
			weightRangeList.addCommand(get_weightRangeBackCommand());
			weightRangeList.setCommandListener(this);
			weightRangeList.append("Below 250lb (113kg)", null);
			weightRangeList.append("In between", null);
			weightRangeList.append("Above 300lb (136kg)", null);
		}
		return weightRangeList;
	}

	
	public Command get_sexCancelCommand() {
		if (sexCancelCommand == null) {
			sexCancelCommand = new Command("Cancel", Command.CANCEL, 1);
		}
		return sexCancelCommand;
	}

	
	public Command get_weightRangeBackCommand() {
		if (weightRangeBackCommand == null) {
			weightRangeBackCommand = new Command("Back", Command.BACK, 1);
		}
		return weightRangeBackCommand;
	}

	
	public Form get_Intro() {
		if (introForm == null) {
			introForm = new Form("Thank You Very Much", new Item[] { get_introTextField() });
			introForm.addCommand(get_introOkCommand());
			introForm.setCommandListener(this);
		}
		return introForm;
	}

	
	public TextField get_introTextField() {
		if (introTextField == null) {
			introTextField = new TextField("How it work?", "Mobile Diet indicates how many servings you should eat from each food groups. At each meal, select the food group you consume. Aim to have zero balance  for each group at the end of the day. Once you reach your small weight goal or find your weight changing too fast, you can adjust your daily calorie goal. Visit www.dietsync.example/fitness for update.", 500, TextField.ANY);
		}
		return introTextField;
	}

	
	public Command get_introOkCommand() {
		if (introOkCommand == null) {
			introOkCommand = new Command("Ok", Command.OK, 1);
		}
		return introOkCommand;
	}

	
	public Form get_VisualCue() {
		if (visualCueForm == null) {
			visualCueForm = new Form("1 Serving Size", new Item[] { get_visualCueItem() });
			visualCueForm.addCommand(get_visualCueBackCommand());
			visualCueForm.setCommandListener(this);
		}
		return visualCueForm;
	}

	
	public TextField get_spareTextField() {
		if (spareTextField == null) {
			spareTextField = new TextField("textField2", null, 120, TextField.ANY);
		}
		return spareTextField;
	}

	
	public StringItem get_visualCueItem() {
		if (visualCueItem == null) {
			visualCueItem = new StringItem("Vegetables", "1 cup cook or 2 cups raw");
		}
		return visualCueItem;
	}

	
	public Command get_visualCueBackCommand() {
		if (visualCueBackCommand == null) {
			visualCueBackCommand = new Command("Back", Command.BACK, 1);
		}
		return visualCueBackCommand;
	}

	
	public Command get_adjustGoalCommand() {
		if (adjustGoalCommand == null) {
			adjustGoalCommand = new Command("Adjust goal", Command.ITEM, 4);
		}
		return adjustGoalCommand;
	}

	
	/**
	 * Entries mirror column 0 of CALORIE_TABLE rows 1 to 5, so the entry index plus one is the
	 * table row.
	 */
	public List get_AdjustGoal() {
		if (adjustGoalList == null) {
			adjustGoalList = new List("Set Calorie Goal", Choice.IMPLICIT,
					new String[0], new Image[0]);
			adjustGoalList.addCommand(get_adjustGoalBackCommand());
			adjustGoalList.setCommandListener(this);
			adjustGoalList.append("1200", null);
			adjustGoalList.append("1400", null);
			adjustGoalList.append("1600", null);
			adjustGoalList.append("1800", null);
			adjustGoalList.append("2000", null);
		}
		return adjustGoalList;
	}

	
	public Command get_adjustGoalBackCommand() {
		if (adjustGoalBackCommand == null) {
			adjustGoalBackCommand = new Command("Back", Command.BACK, 1);
		}
		return adjustGoalBackCommand;
	}

	
	/**
	 * Shown by startApp when a new day starts with no saved key and betaexpire returns true.
	 */
	public TextBox get_EnterKey() {
		if (enterKeyBox == null) {
			enterKeyBox = new TextBox("Enter Key", null, 120, TextField.ANY);
			enterKeyBox.addCommand(get_enterKeyOkCommand());
			enterKeyBox.setCommandListener(this);
			enterKeyBox.setTicker(get_ticker());
		}
		return enterKeyBox;
	}

	
	public Command get_enterKeyOkCommand() {
		if (enterKeyOkCommand == null) {
			enterKeyOkCommand = new Command("Ok", Command.OK, 1);
		}
		return enterKeyOkCommand;
	}

	
	public Form get_WrongKey() {
		if (wrongKeyForm == null) {
			wrongKeyForm = new Form("Mobile Diet", new Item[] { get_wrongKeyItem() });
			wrongKeyForm.addCommand(get_wrongKeyExitCommand());
			wrongKeyForm.setCommandListener(this);
		}
		return wrongKeyForm;
	}

	
	public StringItem get_wrongKeyItem() {
		if (wrongKeyItem == null) {
			wrongKeyItem = new StringItem("How to get a key?", "Visit www.dietsync.example/fitness for a key.");
		}
		return wrongKeyItem;
	}

	
	public Command get_wrongKeyExitCommand() {
		if (wrongKeyExitCommand == null) {
			wrongKeyExitCommand = new Command("Exit", Command.EXIT, 1);
		}
		return wrongKeyExitCommand;
	}

	
	public Ticker get_ticker() {
		if (ticker == null) {
			ticker = new Ticker("Get a key at www.dietsync.example/fitness");
		}
		return ticker;
	}

	
	/**
	 * The four entries line up with cases 0 to 3 of the sync switch in commandAction.
	 */
	public List get_SyncList() {
		if (syncList == null) {
			syncList = new List("Upload", Choice.IMPLICIT,
					new String[] { "Via file",
							"Via network",
							"Username", "Set sync date" },
					new Image[] { null, null, null, null });
			syncList.addCommand(get_syncBackCommand());
			syncList.setCommandListener(this);
			syncList.setSelectedFlags(new boolean[] { false, false, false, false });
		}
		return syncList;
	}

	/**
	 * Returns an initiliazed instance of uploadFileCommand component.
	 * @return the initialized component instance
	 */
	public Command get_uploadFileCommand() {
		if (uploadFileCommand == null) {

			uploadFileCommand = new Command("Upload via file", Command.ITEM, 1);
		}
		return uploadFileCommand;
	}

	/**
	 * Returns an initiliazed instance of uploadNetworkCommand component.
	 * @return the initialized component instance
	 */
	public Command get_uploadNetworkCommand() {
		if (uploadNetworkCommand == null) {

			uploadNetworkCommand = new Command("Upload via netork", Command.ITEM, 1);
		}
		return uploadNetworkCommand;
	}

	
	public Command get_usernameCommand() {
		if (usernameCommand == null) {
			usernameCommand = new Command("Username", Command.ITEM, 1);
		}
		return usernameCommand;
	}

	
	public Command get_setSyncDateCommand() {
		if (setSyncDateCommand == null) {
			setSyncDateCommand = new Command("Set sync date", Command.ITEM, 1);
		}
		return setSyncDateCommand;
	}

	
	public Command get_syncBackCommand() {
		if (syncBackCommand == null) {
			syncBackCommand = new Command("Back", Command.BACK, 1);
		}
		return syncBackCommand;
	}

	
	public TextBox get_Username() {
		if (usernameBox == null) {
			usernameBox = new TextBox("Enter username:", "", 120, TextField.ANY);
			usernameBox.addCommand(get_usernameOkCommand());
			usernameBox.addCommand(get_usernameBackCommand());
			usernameBox.setCommandListener(this);
		}
		return usernameBox;
	}

	
	public Command get_usernameOkCommand() {
		if (usernameOkCommand == null) {

			usernameOkCommand = new Command("Ok", Command.OK, 1);
		}
		return usernameOkCommand;
	}

	
	public Command get_usernameBackCommand() {
		if (usernameBackCommand == null) {

			usernameBackCommand = new Command("Back", Command.BACK, 1);
		}
		return usernameBackCommand;
	}

	
	/**
	 * Serves both uploads as their status screen: its title picks file or network, and the
	 * SyncStatus.show calls write progress to it.
	 */
	public TextBox get_WriteToFile() {
		if (writeToFileBox == null) {

			writeToFileBox = new TextBox("To serving.txt", "", 300, TextField.ANY);
			writeToFileBox.addCommand(get_startCommand());
			writeToFileBox.addCommand(get_writeBackCommand());
			writeToFileBox.setCommandListener(this);
		}
		return writeToFileBox;
	}

	
	public Command get_startCommand() {
		if (startCommand == null) {

			startCommand = new Command("Start", Command.OK, 1);
		}
		return startCommand;
	}

	
	public Command get_writeBackCommand() {
		if (writeBackCommand == null) {

			writeBackCommand = new Command("Back", Command.OK, 1);
		}
		return writeBackCommand;
	}

	
	public Form get_SetSyncDate() {
		if (syncDateForm == null) {

			syncDateForm = new Form("Set Sync Date", new Item[] { get_SetSyncDateField() });
			syncDateForm.addCommand(get_syncDateOkCommand());
			syncDateForm.addCommand(get_syncDateBackCommand());
			syncDateForm.setCommandListener(this);
		}
		return syncDateForm;
	}

	
	public DateField get_SetSyncDateField() {
		if (syncDateField == null) {

			syncDateField = new DateField("Sync from", DateField.DATE_TIME);
		}
		return syncDateField;
	}

	
	public Command get_syncDateOkCommand() {
		if (syncDateOkCommand == null) {

			syncDateOkCommand = new Command("Ok", Command.OK, 1);
		}
		return syncDateOkCommand;
	}

	
	public Command get_syncDateBackCommand() {
		if (syncDateBackCommand == null) {

			syncDateBackCommand = new Command("Back", Command.BACK, 1);
		}
		return syncDateBackCommand;
	}

	
	public Command get_uploadCommand() {
		if (uploadCommand == null) {

			uploadCommand = new Command("Upload", Command.ITEM, 2);
		}
		return uploadCommand;
	}

	/**
	 * Returns an initiliazed instance of noteCommand component.
	 * @return the initialized component instance
	 */
	public Command get_noteCommand() {
		if (noteCommand == null) {

			noteCommand = new Command("Note", Command.ITEM, 3);
		}
		return noteCommand;
	}

	/**
	 * Returns an initiliazed instance of noteBox component.
	 * @return the initialized component instance
	 */
	public TextBox get_Note() {
		if (noteBox == null) {

			noteBox = new TextBox("Enter note:", "", 300, TextField.ANY);
			noteBox.addCommand(get_noteOkCommand());
			noteBox.setCommandListener(this);
		}
		return noteBox;
	}

	/**
	 * Returns an initiliazed instance of noteOkCommand component.
	 * @return the initialized component instance
	 */
	public Command get_noteOkCommand() {
		if (noteOkCommand == null) {

			noteOkCommand = new Command("Ok", Command.OK, 1);
		}
		return noteOkCommand;
	}

	/**
	 * Returns an initiliazed instance of noWriteForm component.
	 * @return the initialized component instance
	 */
	public Form get_NoWriteAccess() {
		if (noWriteForm == null) {

			noWriteForm = new Form("Instruction", new Item[] { get_noWriteItem() });
			noWriteForm.addCommand(get_noWriteExitCommand());
			noWriteForm.setCommandListener(this);
		}
		return noWriteForm;
	}

	/**
	 * Returns an initiliazed instance of noWriteItem component.
	 * @return the initialized component instance
	 */
	public StringItem get_noWriteItem() {
		if (noWriteItem == null) {

			noWriteItem = new StringItem("No write access", "Exit application > goto application folder > scroll to application >  Options > Application access > Data access > Add and edit data > Select Ask every time. Try again!");
		}
		return noWriteItem;
	}

	/**
	 * Returns an initiliazed instance of noteBackCommand component.
	 * @return the initialized component instance
	 */
	public Command get_noteBackCommand() {
		if (noteBackCommand == null) {

			noteBackCommand = new Command("Back", Command.BACK, 1);
		}
		return noteBackCommand;
	}

	/**
	 * Returns an initiliazed instance of noWriteExitCommand component.
	 * @return the initialized component instance
	 */
	public Command get_noWriteExitCommand() {
		if (noWriteExitCommand == null) {

			noWriteExitCommand = new Command("Exit", Command.BACK, 1);
		}
		return noWriteExitCommand;
	}

	
	
	/**
	 * Rows are the date at 0, then the day's groups, then a note row last; text wrap lets long
	 * rows wrap.
	 */
	public List get_History() {
		if (historyList == null) {

			historyList = new List("History", Choice.IMPLICIT, new String[0], new Image[0]);
			historyList.addCommand(get_historyCancelCommand());
			historyList.setCommandListener(this);
			historyList.setSelectedFlags(new boolean[0]);
			historyList.setFitPolicy(Choice.TEXT_WRAP_ON);
		}
		return historyList;
	}

	
	public Command get_historyCancelCommand() {
		if (historyCancelCommand == null) {

			historyCancelCommand = new Command("Cancel", Command.BACK, 1);
		}
		return historyCancelCommand;
	}

	
	public Command get_historyCommand() {
		if (historyCommand == null) {

			historyCommand = new Command("History", Command.ITEM, 1);
		}
		return historyCommand;
	}

	/**
	 * Opens the log and picks the first screen. The setup screens appear when the log is empty,
	 * and the key prompt appears on a new day when no key is stored and betaexpire holds.
	 * Otherwise the main list appears, after four records for today are added if the first record
	 * is from another day. Any exception is printed and leaves the current screen unchanged.
	 */
	public void startApp() {
		try {
			
			platform = System.getProperty("microedition.platform");
			
			logStore = new ServingLogStore("myServingLog");
			today = Calendar.getInstance();
			todayDate = getDateFormated(today);
			recordEnum = logStore.newEnumeration();
			if (logStore.nextRecordId() == 1) {
				getDisplay().setCurrent(get_Sex());
				return;
			}
			// The first record the enumeration returns is taken as the newest, and its date
			// decides whether today already has records.
			record = new ServingRecord(recordEnum.nextRecord());
			lastDate = record.date;
			goalIndex = Integer.parseInt(loadSetting(2));
			goalText = CALORIE_TABLE[goalIndex][0];
			if (todayDate.equals(lastDate)) {
				rebuildMainList();
			} else {
				// loadSetting returns an empty string for a missing setting, so an empty setting 3
				// means no key has been entered.
				if (loadSetting(3).equals("") && betaexpire()) {
					getDisplay().setCurrent(get_EnterKey());
					return;
				} else {
					addDayRecords();
					rebuildMainList();
				}
			}
			showMain();
			return;
		} catch (Exception ex) {
			System.out.println(ex + " at startup...");
		}
		return;
	}
	
	/**
	 * Builds a calendar from now with month, day and year replaced by fixed values, and reports
	 * whether today is past that moment; the time of day stays that of now.
	 */
	public boolean betaexpire() {
		Calendar expiry = Calendar.getInstance();
		expiry.set(Calendar.MONTH, 2);
		expiry.set(Calendar.DAY_OF_MONTH, 1);
		expiry.set(Calendar.YEAR, 2007);
		Date current = today.getTime();
		return (expiry.before(today));
	}

	public void pauseApp() {
	}

	/**
	 * Called by the platform and by exitMIDlet; failures while releasing are printed and ignored.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			recordEnum.destroy();
			logStore.close();
		} catch (Exception ex) {
			System.out.println(ex + " at destroyApp theServingLogDB");
		}
	}

	/**
	 * Returns weekday, month and zero-padded day, as in "Mon Mar 05". The year is not part of it,
	 * and this string is what records store and compare as their date.
	 */
	public String getDateFormated(Calendar c) {
		String dateStr = null;
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			dateStr = "Sun ";
			break;
		case Calendar.MONDAY:
			dateStr = "Mon ";
			break;
		case Calendar.TUESDAY:
			dateStr = "Tue ";
			break;
		case Calendar.WEDNESDAY:
			dateStr = "Wed ";
			break;
		case Calendar.THURSDAY:
			dateStr = "Thu ";
			break;
		case Calendar.FRIDAY:
			dateStr = "Fri ";
			break;
		case Calendar.SATURDAY:
			dateStr = "Sat ";
			break;
		}

		switch (c.get(Calendar.MONTH)) {
		case Calendar.JANUARY:
			dateStr += "Jan ";
			break;
		case Calendar.FEBRUARY:
			dateStr += "Feb ";
			break;
		case Calendar.MARCH:
			dateStr += "Mar ";
			break;
		case Calendar.APRIL:
			dateStr += "Apr ";
			break;
		case Calendar.MAY:
			dateStr += "May ";
			break;
		case Calendar.JUNE:
			dateStr += "Jun ";
			break;
		case Calendar.JULY:
			dateStr += "Jul ";
			break;
		case Calendar.AUGUST:
			dateStr += "Aug ";
			break;
		case Calendar.SEPTEMBER:
			dateStr += "Sep ";
			break;
		case Calendar.OCTOBER:
			dateStr += "Oct ";
			break;
		case Calendar.NOVEMBER:
			dateStr += "Nov ";
			break;
		case Calendar.DECEMBER:
			dateStr += "Dec ";
			break;
		}

		int day = c.get(Calendar.DATE);
		String dayString = Integer.toString(day);
		if (dayString.length() == 1) {
			dayString = "0" + dayString;
		}
		dateStr += dayString;
		return dateStr;
	}

	/**
	 * Appends one record per group for today, storing as id what nextRecordId reports just before
	 * each add. Amount and goal both start at the row's servings, serving size and note are empty,
	 * and eaten is "0". With row 2, Veg starts at 4 and Carbo at 5.
	 */
	private void addDayRecords() {
		for (int i = 1; i < CALORIE_TABLE[goalIndex].length; i++) {
			record = new ServingRecord();
			nextIndex = Integer.toString(logStore.nextRecordId());
			groupName = CALORIE_TABLE[0][i];
			amount = CALORIE_TABLE[goalIndex][i];
			blankField = "";
			goalAmount = amount;
			zeroValue = "0";
			blankNote = "";
			// Every record of the day gets the same time stamp, the moment `today` was last read.
			timeMillis = today.getTime().getTime();
			record.setValues(nextIndex, todayDate, groupName, amount,
					blankField, goalAmount, zeroValue, blankNote, timeMillis);
			logStore.addRecord(record);
		}
		lastDate = todayDate;
	}

	/**
	 * Restarts the enumeration and walks it while records carry todayDate, stopping at the first
	 * other date. Each record is inserted at row 1, so the last one visited ends up on top and
	 * lastIndex ends as its id. The row-to-id arithmetic in commandAction and editRecord needs
	 * that id to be the Veg record, with the other three following it in id.
	 */
	private void rebuildMainList() {
		// add all preexisting log of the day
		try {
			recordEnum.rebuild();
			long maxt = 0;
			get_Main().setTitle("Today Calorie Goal: " + goalText);
			get_Main().append("Group\t\tServing", null);
			while (recordEnum.hasNextElement()) {
				record = new ServingRecord(recordEnum.nextRecord());
				// Tracks the latest time among the records visited, including the record that ends
				// the walk.
				if (record.time > maxt)
					maxt = record.time;
				if (record.date.equals(todayDate)) {
					if (record.group.length() > 4)
						padding = "\t\t";
					else 
						padding = "\t\t\t";
					// Three tabs for "Veg" and two for longer names, or "..." when the platform
					// string does not start with "No".
					if (!platform.substring(0, 2).equals("No"))
						padding = "...";
					get_Main().insert(1, record.group + padding
							+ record.amount + " " + servingText, null);
					lastIndex = Integer.parseInt(record.id);
				} else
					break;
			}
			// With no records visited, maxt stays 0 and the line shows the epoch in local time.
			// Only minutes are padded, so the line reads 7:05, not 07:05.
			Date d = new Date(maxt);
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			String minuteString = Integer.toString(c.get(Calendar.MINUTE));
			if (minuteString.length() == 1)
				minuteString = "0" + minuteString;
			String date = Integer.toString(c.get(Calendar.HOUR_OF_DAY))
					+ ":" + minuteString;
			get_Main().append("Last meal " + date, null);
			// Selects the first group row rather than the header.
			get_Main().setSelectedIndex(1, true);
		} catch (Exception ex) {
			System.out.println(ex + " at displayservinglog...");
		}
		return;
	}

	/**
	 * Reads the record, recomputes amount (servings left) and remaining (servings eaten), updates
	 * the matching main row and writes the whole record back under its id. Case 1 logs the
	 * selected serving, case 2 undoes the last one using the size stored with the record, and case
	 * 3 applies the current goal row. Errors are printed, and the store is closed either way.
	 */
	private void editRecord(int index, int editCase) {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			rs = RecordStore.openRecordStore("myServingLog", true);
			editingRecord = new ServingRecord(rs.getRecord(index));
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(editingRecord.id);
			dos.writeUTF(editingRecord.date);
			dos.writeUTF(editingRecord.group);
			float servingSize;
			float newAmount;
			float newRemaining;
			int adjustedGoal = 0;
			// Main row and table column of this group: index lastIndex gives 1 (Veg) and lastIndex
			// + 3 gives 4 (Protein).
			int groupIndex = index - lastIndex + 1;
			// An amount of 4 with size 0.5 becomes 3.5 left and 0.5 eaten, and "0.5" is stored for
			// undo.
			if (editCase == 1) { // serving eaten
				servingText = get_ServingSize().getString(
						get_ServingSize().getSelectedIndex());
				servingSize = Float.parseFloat(servingText);
				newAmount = Float.parseFloat(editingRecord.amount)
						- servingSize;
				newRemaining = Float.parseFloat(editingRecord.remaining)
						+ servingSize;
			} else if (editCase == 2) { // undo
				servingText = "";
				// Adds back the size stored by the last serving. servingText is emptied, so the
				// record holds no size after an undo.
				servingSize = Float.parseFloat(editingRecord.servingSize);
				newAmount = Float.parseFloat(editingRecord.amount)
						+ servingSize;
				newRemaining = Float.parseFloat(editingRecord.remaining)
						- servingSize;
			} else { // adjust goal
				servingText = "";
				// Keeps what was eaten and sets what is left to the new goal minus it: Carbo
				// moving to row 4 (7) with 2 eaten leaves 5.
				adjustedGoal = Integer.parseInt(CALORIE_TABLE[goalIndex][groupIndex]);
				newRemaining = Float.parseFloat(editingRecord.remaining);
				newAmount = adjustedGoal - newRemaining;
			}
			if (editingRecord.group.length() > 4)
				padding = "\t\t";
			else 
				padding = "\t\t\t";
			if (!platform.substring(0, 2).equals("No"))
				padding = "...";
			String newAmountstr = Float.toString(newAmount);
			String newRemainingstr = Float.toString(newRemaining);
			
			
			// Drops a trailing ".0" so that whole numbers show as 3 rather than 3.0; 3.5 contains
			// no ".0" and is kept.
			int i = newAmountstr.indexOf(".0");
			if (i > -1)
				newAmountstr = newAmountstr.substring(0, i);
			int j = newRemainingstr.indexOf(".0");
			if (j > -1)
				newRemainingstr = newRemainingstr.substring(0, j);
			
			if (editCase == 1) 
				suffix = " (-" + servingText + ")";
				else suffix = "";

			// Goal changes update rows that were not the one selected, so they address the row by
			// groupIndex; the other cases update the selected row.
			if (editCase == 3){
				get_Main().set(groupIndex, editingRecord.group + padding + newAmountstr + suffix, null);
			} else
				get_Main().set(get_Main().getSelectedIndex(), editingRecord.group + padding + newAmountstr + suffix, null);
			
			// Continues the write order id, date, group, amount, serving size, goal, remaining,
			// note, time, the same order saveNote uses. Case 3 writes the new goal, and the other
			// cases keep the old one.
			dos.writeUTF(newAmountstr);
			dos.writeUTF(servingText);
			if (editCase == 3)
				dos.writeUTF(Integer.toString(adjustedGoal));
				else dos.writeUTF(editingRecord.goal);
			dos.writeUTF(newRemainingstr);
			dos.writeUTF(editingRecord.note);
			// The edit time becomes the record's time, which the Last meal line reads. today is
			// refreshed here too, and later addDayRecords calls use it as their time stamp.
			today = Calendar.getInstance();
			timeMillis = today.getTime().getTime();
			dos.writeLong(timeMillis);
			byte[] b = baos.toByteArray();
			rs.setRecord(Integer.parseInt(editingRecord.id), b, 0, b.length);
		} catch (Exception ex) {
			System.out.println(ex + " at saveEditLog");
		}
		try {
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads setting recordID from "myServingSetting" as one UTF string, creating the store if
	 * needed. A missing record or any other failure yields an empty string, which callers treat as
	 * not set.
	 */
	private static String loadSetting(int recordID) {
		RecordStore rs = null;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		String fromStore = "";
		try {
			rs = RecordStore.openRecordStore("myServingSetting", true);
			byte[] b = rs.getRecord(recordID);
			bais = new ByteArrayInputStream(b);
			dis = new DataInputStream(bais);
			fromStore = dis.readUTF();
			dis.close();
			bais.close();
			rs.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(ex + "at restoreMainList...");
		}
		return fromStore;
	}
	
	
	/**
	 * Writes content as one UTF string into record recordID of "myServingSetting". RMS record ids
	 * run upward from 1, so when the record does not exist yet the store is padded with
	 * empty-string records until it does, and the record is then written.
	 */
	public static void saveSetting(int recordID, String content) {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] b = null;

		try {
			rs = RecordStore.openRecordStore("myServingSetting", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(content);
			b = baos.toByteArray();
			rs.setRecord(recordID, b, 0, b.length);
		} catch (InvalidRecordIDException invalidrecord) {			
			// pad the store with empty records up to recordID, then store the content
			int lastAvaRecord;
			try {
				// For an empty store and recordID 4, the next id is 1, so records 1 to 4 are added
				// as empty strings and record 4 is then overwritten.
				for (lastAvaRecord = rs.getNextRecordID(); lastAvaRecord < (recordID + 1); lastAvaRecord++) {
					ByteArrayOutputStream fillerBaos = new ByteArrayOutputStream();
					DataOutputStream fillerDos = new DataOutputStream(fillerBaos);
					fillerDos.writeUTF("");
					byte[] filler = fillerBaos.toByteArray();
					rs.addRecord(filler, 0, filler.length);
					fillerDos.close();
					fillerBaos.close();
				}
				rs.setRecord(recordID, b, 0, b.length);	
			} catch (Exception ex) {				
				System.out.println(invalidrecord + "at saveMySetting InvalidRecordId...");
			}
		} catch (Exception ex) {			
			System.out.println(ex + "at saveMySetting...");
		}
		try {
			dos.close();
			baos.close();
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Accepts only a four-character code. The first two and the last two characters are parsed as
	 * numbers, offset, and set as day of month and month on a calendar taken from now. The key
	 * passes when that moment lies less than 7 days from now in either direction, and it is then
	 * saved as setting 3. Any parse error returns false.
	 */
	private boolean checkKey(String code) {
		try {
			if (code.length() != 4) return false;
			int expiryDay = 0;
			// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is within int range before widening
			// to long.
			long expiryLength = 60*24*7*60*1000; // 7 days
			String dayStr = code.substring(0, 2);
			String monthStr = code.substring(2);
			int day = Integer.parseInt(dayStr);
			expiryDay = Integer.parseInt(monthStr);
			int month = expiryDay - 1;
			Calendar expiry = Calendar.getInstance();
			expiry.set(Calendar.MONTH, month - 47);
			expiry.set(Calendar.DAY_OF_MONTH, day - 12);
						
			Calendar current = Calendar.getInstance();
			
			int expDate = expiry.get(Calendar.DAY_OF_MONTH);
			int expMonth = expiry.get(Calendar.MONTH);
			int expYear = expiry.get(Calendar.YEAR);
			int currDate = current.get(Calendar.DAY_OF_MONTH);
			int currMonth = current.get(Calendar.MONTH);
			int currYear = current.get(Calendar.YEAR);
			
			// The difference is absolute, so a moment slightly in the past and one slightly in the
			// future both count.
			long diff = Math.abs(current.getTime().getTime() - expiry.getTime().getTime());
			if (diff >= expiryLength) return false;
			saveSetting(3, get_EnterKey().getString());
				return true;
		} catch (Exception ex) {
			System.out.println(ex + " at activation...");
			return false;
		}
	}
		
	/**
	 * Runs on the Start thread. Writes every record from the sync time on into Serving.txt,
	 * replacing any older file, then saves the current time as setting 4 so the next upload starts
	 * there. A failure leaves setting 4 and the Start command as they were, and a
	 * SecurityException sends the user to the no-access instructions.
	 */
	public void WriteToFile() {
		try {
			SyncStatus.show("Check new meal...", get_WriteToFile());
			RecordEnumeration re;
			//get all meals from last upload	 
			if (!loadSetting(4).equals(""))
				syncFrom = Long.parseLong(loadSetting(4));
			int num = 0;
			FileConnection fc = null;
			DataOutputStream dos = null;
			// num is the count written into the header, so it has to match the records written
			// below.
			re = logStore.enumerateFrom(syncFrom);
			if ((num = re.numRecords()) == 0) {
				// With nothing new, Start is removed and the enumeration is released before
				// returning.
				SyncStatus.show("No new records to upload!", get_WriteToFile());
				get_WriteToFile().removeCommand(get_startCommand());
				re.destroy();
				return;
			}
			SyncStatus
					.show("Check File Connection API...", get_WriteToFile());
			boolean fileApiAvailable = System
					.getProperty("microedition.io.file.FileConnection.version") != null;

			// The file API reports its version in this system property; without it a
			// RuntimeException goes to the failure message.
			if (!fileApiAvailable) {
				throw new RuntimeException("File Connection API is not available");
			} else
				SyncStatus
						.show("Found File Connection!", get_WriteToFile());

			String defaultPathName;
			String platform = System.getProperty("microedition.platform");

			// The first two characters of the platform pick which fileconn directory property to
			// use, and the file name is appended to that path.
			if (platform.substring(0, 2).equals("So")) // SonyEricsson models
				defaultPathName = System
						.getProperty("fileconn.dir.photos");
			else
				defaultPathName = System
						.getProperty("fileconn.dir.graphics");
			fc = (FileConnection) Connector.open(defaultPathName
					+ "Serving.txt");
			
			// Any older file is deleted so that the new one holds only this upload.
			if (fc.exists())
				fc.delete();
			fc.create();

			dos = fc.openDataOutputStream();
			SyncStatus.show("Start writing...", get_WriteToFile());

			// write version number
			dos.writeInt(2);

			// write total no. of records
			dos.writeInt(num);

			// write username
			dos.writeUTF(loadSetting(1));

			// write each serving record
			while (re.hasPreviousElement()) {
				// Walks the enumeration backwards, writing seven fields per record; id and serving
				// size are not sent.
				record = new ServingRecord(re.previousRecord());
				dos.writeUTF(record.date);
				dos.writeUTF(record.group);
				dos.writeUTF(record.amount);
				dos.writeUTF(record.goal);
				dos.writeUTF(record.remaining);
				dos.writeUTF(record.note);
				dos.writeLong(record.time);
			}
			dos.flush();
			dos.close();
			fc.close();
			re.destroy();
			SyncStatus.show("Finish writing serving.txt file to", get_WriteToFile());
			SyncStatus.show("phone graphics or picture folder!", get_WriteToFile());	
			// Saved only after the file is closed, so a failed write sends the same records again
			// next time.
			saveSetting(4, Long.toString(System.currentTimeMillis()));
		}

		catch (SecurityException err) {
			// Shown when the platform refuses file access; the only command on the instruction
			// screen exits.
			SyncStatus.show("No Data Access...", get_WriteToFile());
			getDisplay().setCurrent(get_NoWriteAccess());
			return;
		}

		catch (Exception e) {
			SyncStatus.show("FAILED with"
					+ e.getClass() + ":" + e.getMessage(), get_WriteToFile());
			return;
		}	
		SyncStatus.show("Please copy serving.txt to PC", get_WriteToFile());
		SyncStatus.show("and upload at www.dietsync.example/fitness  ...success!", get_WriteToFile());
		get_WriteToFile().removeCommand(get_startCommand());	
}
	
	/**
	 * Sends the same stream as WriteToFile (version 2, count, username, seven fields per record)
	 * as the body of an HTTP POST, and treats any reply other than 200 as failure. The sync time
	 * is saved only on success. The finally block closes what was opened and removes Start in
	 * every outcome, including when nothing is new.
	 */
	public void UploadViaNetwork() {
		
		//save time of this backup once done
		HttpConnection c = null;
		DataOutputStream dos = null;
		RecordEnumeration re = null;

		String url = "http://www.dietsync.example:8080/WorkOut/MWTServer";

		// get all records from the time of last upload 
		try {
			SyncStatus.show("Checking new records...", get_WriteToFile());
			int num = 0;

			if (!loadSetting(4).equals(""))
				syncFrom = Long.parseLong(loadSetting(4));
	
			re = logStore.enumerateFrom(syncFrom);	
			
			if ((num = re.numRecords()) == 0) {
				SyncStatus.show("No new records to upload!", get_WriteToFile());
				re.destroy();
				return;
			}
			
			SyncStatus.show("Check Network Connection API...", get_WriteToFile());

			// Create a HttpConnection connection object
			c = (HttpConnection) Connector.open(url);

			// Set the POST method.
			c.setRequestMethod(HttpConnection.POST);

			// Opening the output stream fixes the request method, so POST has to be set before
			// this line.
			dos = c.openDataOutputStream();
			//write
			SyncStatus.show("Start writing...", get_WriteToFile());

			// write version number
			dos.writeInt(2);

			// write total no. of records
			dos.writeInt(num);

			// write username
			dos.writeUTF(loadSetting(1));
				while (re.hasPreviousElement()) {
					ServingRecord sent = new ServingRecord(re.previousRecord());
					dos.writeUTF(sent.date);
					dos.writeUTF(sent.group);
					dos.writeUTF(sent.amount);
					dos.writeUTF(sent.goal);
					dos.writeUTF(sent.remaining);
					dos.writeUTF(sent.note);
					dos.writeLong(sent.time);
				}
			dos.flush();

			int responseCode;
			// getResponseCode sends the request and waits for the reply. A code other than 200 is
			// turned into an IOException so the shared failure message reports it.
			if ((responseCode = c.getResponseCode()) != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP response code: " + responseCode);
			}
			// report success and remember the sync time
			SyncStatus.show("Upload Done!", get_WriteToFile());
			SyncStatus.show("View your records at www.dietsync.example/fitness now.", get_WriteToFile());
			saveSetting(4, Long.toString(System.currentTimeMillis()));
			
			// the security policy does not grant access to the network
		} catch (SecurityException err) {
			SyncStatus.show("No Network Access...", get_WriteToFile());
			return;
			// some other exceptions
		} catch (Exception err) {
			SyncStatus.show("FAILED with"
					+ err.getClass() + ":" + err.getMessage(), get_WriteToFile());
			return;
		}
		finally {
			try {
				if (c != null) {
					c.close();
				}
				if (dos != null) {
					dos.close();

				}
				if (re != null) {
					re.destroy();
				}

			} catch (Exception ex) {
				System.out.println(ex + "... at http send");
			}
			// Start goes away even after a failure, so retrying means going back, which rebuilds
			// the box.
			get_WriteToFile().removeCommand(get_startCommand());
		}

	}
	
	/**
	 * Reads the note field of log record index, opening the store by name.
	 */
	private String loadNote(int index) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("myServingLog", true);
			noteRecord = new ServingRecord(rs.getRecord(index));
			rs.closeRecordStore();		
		} catch (Exception ex){
			System.out.println(ex + "at restoreNote... ");
		}
		return noteRecord.note;
	}
	
	/**
	 * Rewrites record index with every field unchanged except the note, which comes from the note
	 * box; the time stamp is kept. Store errors propagate to the caller, which prints them.
	 */
	private void saveNote(int index) throws Exception {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		rs = RecordStore.openRecordStore("myServingLog", true);
		noteRecord = new ServingRecord(rs.getRecord(index));
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(noteRecord.id);
			dos.writeUTF(noteRecord.date);
			dos.writeUTF(noteRecord.group);
			dos.writeUTF(noteRecord.amount);
			dos.writeUTF(noteRecord.servingSize);
			dos.writeUTF(noteRecord.goal);
			dos.writeUTF(noteRecord.remaining);
			dos.writeUTF(get_Note().getString());
			dos.writeLong(noteRecord.time);
		} catch (IOException e) {
			System.out.println(e + " at write note outstream");
		}
		byte[] b = baos.toByteArray();
		rs.setRecord(Integer.parseInt(noteRecord.id), b, 0, b.length);
		rs.closeRecordStore();
	}
	
	/**
	 * Clears the history list and fills it with day historyDate, starting from the enumeration's
	 * current position. Each group is inserted at row 1, and lastIndex is set to its id. On the
	 * first record of another day it stores that date and steps back one, so the next call begins
	 * with that record. The last row shows the note of record lastIndex or an add prompt.
	 */
	private void rebuildHistory() {
		try {
			get_History().deleteAll();
			get_History().append(historyDate, null);
			while (recordEnum.hasNextElement()) {
				record = new ServingRecord(recordEnum.nextRecord());
				if (record.date.equals(historyDate)) {
					if (record.group.length() > 4)
						padding = "\t\t";
					else 
						padding = "\t\t\t";
					if (!platform.substring(0, 2).equals("No"))
						padding = "...";
					get_History().insert(1, record.group + padding
							+ record.amount, null);
					lastIndex = Integer.parseInt(record.id);
				} else {
					historyDate = record.date;
					// Without this step the record that ended the walk would be skipped by the
					// next page.
					recordEnum.previousRecord();
					break;
				}
			}
			String note = loadNote(lastIndex);
			if (note.equals("")) {
				get_History().append("<Add Note>", null);
			} else 
				get_History().append("Note: " + note, null);
			get_History().setSelectedIndex(0, true);
		} catch (Exception ex) {
			System.out.println(ex + " at displayhistory...");
		}
		return;
	}
}
