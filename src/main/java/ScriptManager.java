/*
 * Loads compiled scene scripts into one flat list of instructions and runs them against the shared
 * game state, map, sprites and dialog queue. A static template table, built once, maps each
 * numeric command id to a name, a list of argument types and a flag that marks commands opening a
 * conditional block. loadScript parses each stored tag into its own Sequence with typed arguments.
 * A second pass then groups the ranges between script or Function headers and finish into
 * toggleable scripts and callable functions. updateScripts gives every enabled script one pass,
 * and callFunction runs a named function through a temporary copy. Both step through advanceScript
 * and executeCommand, where a false result holds a script on a waiting instruction and
 * conditionals jump to their matching else or endif.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class ScriptManager 
{
	//	GLOBAL REFERENCES
	private GameScreen game;
	private ConstantsTable state;
	private SpriteManager sprites;
	private DialogQueue resources;
	private GameMap map;
	
	//	SCRIPT LISTS
	public static Sequence[] commands;
	/**
	 * Object flags in bit order. Bit i of a mapObject or addItem mask selects entry i, and several
	 * commands test fixed indexes, so the entries must keep this order.
	 */
	public static ActionEntry[] objectProperties;
	/**
	 * Every parsed instruction of the loaded file. The start, current and end values of scripts
	 * and functions are indexes into this list.
	 */
	Vector instructions; //	ALL ACTIONS IN ALL SCRIPTS
	private int position; //	TEMP HELPER VARIABLE
	/**
	 * scripts holds ToggleItem entries opened by 'script' headers, and functions holds MenuItem
	 * entries opened by 'Function' headers. loadScript fills both, and reset empties both.
	 */
	private Vector scripts,	functions;
	/**
	 * Dialog owner id that showText captures when the message queue is empty; it is -1 until the
	 * first capture.
	 */
	private int speakerId;
	
	//	TEMPORARY GLOBALS
	private boolean combined;
	
	//	INIT AND RELEASE
	public ScriptManager(GameScreen screen, ConstantsTable table, DialogQueue dialogQueue, SpriteManager spriteManager)
	{
		game = screen;
		state = table;
		resources = dialogQueue;
		sprites = spriteManager;
		speakerId = -1;
		combined = false;
		
		//	CREATE DYNAMIC VECTORS
		instructions = new Vector();
		scripts = new Vector();
		functions = new Vector();
		//	INSTANTIATE STATIC COMMAND SYNTAX ARRAY IF NOT ALREADY DONE SO
		if (commands == null)
		{
			// Only the first instance builds the static tables; later instances reuse them as they
			// are.
			initCommands();
		}
	}
	
	public void startScene(GameMap gameMap, String scene)
	{
		// reset sets map to null, so the new map must be stored after it. The scene name is the
		// Function label run once the file is loaded.
		reset();
		map = gameMap;
		loadScript(gameMap.scriptFile);
		callFunction(scene);
	}
	
	public void startScriptFile(String filename, String function)
	{
		// reset leaves map null on this path, so code in the called function can't use map-based
		// commands.
		reset();
		loadScript(filename);
		callFunction(function);
	}
	
	/**
	 * Empties the loaded program: instructions, scripts and functions, and drops the map. The
	 * static tables and the shared state object are left as they are.
	 */
	public void reset()
	{
		map = null;
		if (instructions != null)
			instructions.removeAllElements();
		if (scripts != null)
			scripts.removeAllElements();
		if (functions != null)
			functions.removeAllElements();
		
		//	PERFORM CLEAN UP
		System.gc();
	}
	
	/**
	 * Drops the shared references before reset. After this call, commands that use game, state,
	 * resources or sprites can't run on this instance.
	 */
	public void release()
	{
		game = null;
		state = null;
		resources = null;
		sprites = null;
		reset();
	}
	
	/**
	 * Builds the command templates and the object flag table. Each Sequence gets a name, its id
	 * and its argument count. Each append adds one argument type: 0 for text kept in strValue, or
	 * 1 for a number in intValue or a '#name' variable resolved at run time. Setting dirty marks a
	 * conditional, which findEndIf and findElse count as an opened block.
	 */
	private void initCommands()
	{
		// Ids 0 to 110 fill the array. loadScript indexes it by the id read from the file, so an
		// id outside that range fails loading.
		commands = new Sequence[111];
		
		commands[0] = new Sequence("getPlayerPosition", 0, 3);
		commands[0].append(0);
		commands[0].append(0);
		commands[0].append(0);
		
		// executeCommand swaps the last two arguments when it passes them to map.setTile.
		commands[1] = new Sequence("setTile", 1, 4);
		commands[1].append(1);
		commands[1].append(1);
		commands[1].append(1);
		commands[1].append(1);
		
		// Function header. Its argument is the label that callFunction and findFunction match, and
		// the next finish closes it.
		commands[2] = new Sequence("Function", 2, 1);
		commands[2].append(0);
		
		// finish closes the open script or function range; running it has no effect.
		commands[3] = new Sequence("finish", 3, 0);
		
		commands[4] = new Sequence("addPlayer", 4, 3);
		commands[4].append(0);
		commands[4].append(1);
		commands[4].append(1);
		
		commands[5] = new Sequence("deletePlayer", 5, 1);
		commands[5].append(0);
		
		commands[6] = new Sequence("setPlayerPosition", 6, 3);
		commands[6].append(0);
		commands[6].append(1);
		commands[6].append(1);
		
		commands[7] = new Sequence("activatePlayer", 7, 1);
		commands[7].append(0);
		
		commands[8] = new Sequence("print", 8, 1);
		commands[8].append(0);
		
		commands[9] = new Sequence("ifPlayerPosition", 9, 3);
		commands[9].append(0);
		commands[9].append(1);
		commands[9].append(1);
		// Every conditional below is flagged the same way, so the block scanners can pair it with
		// its endif.
		commands[9].dirty = true;
		
		commands[10] = new Sequence("endif", 10, 0);
		
		commands[11] = new Sequence("addIntVar", 11, 2);
		commands[11].append(0);
		commands[11].append(1);
		
		commands[12] = new Sequence("setIntVar", 12, 2);
		commands[12].append(0);
		commands[12].append(1);
		
		commands[13] = new Sequence("ifIntVar", 13, 2);
		commands[13].append(0);
		commands[13].append(1);
		commands[13].dirty = true;
		
		commands[14] = new Sequence("addTimer", 14, 2);
		commands[14].append(0);
		commands[14].append(1);
		
		commands[15] = new Sequence("startTimer", 15, 1);
		commands[15].append(0);
		
		commands[16] = new Sequence("stopTimer", 16, 1);
		commands[16].append(0);
		
		commands[17] = new Sequence("setTimer", 17, 2);
		commands[17].append(0);
		commands[17].append(1);
		
		commands[18] = new Sequence("ifTimer", 18, 2);
		commands[18].append(0);
		commands[18].append(1);
		commands[18].dirty = true;
		
		commands[19] = new Sequence("resetTimer", 19, 1);
		commands[19].append(0);
		
		// else takes no arguments. findElse only picks an else at the same nesting depth as the if
		// being tested.
		commands[20] = new Sequence("else", 20, 0);
		
		// Script header. Its label is the name used by activateScript, stopScript, waitForScript
		// and mapObject. Scripts start disabled.
		commands[21] = new Sequence("script", 21, 1);
		commands[21].append(0);

		commands[22] = new Sequence("waitForPlayerMove", 22, 1);
		commands[22].append(0);
		
		commands[23] = new Sequence("playerMove", 23, 4);
		commands[23].append(0);
		commands[23].append(1);
		commands[23].append(1);
		commands[23].append(1);
		
		// repeat sends an enabled script back to its header.
		commands[24] = new Sequence("repeat", 24, 0);
		
		commands[25] = new Sequence("callFunction", 25, 1);
		commands[25].append(0);
		
		commands[26] = new Sequence("activateScript", 26, 1);
		commands[26].append(0);
		
		commands[27] = new Sequence("stopScript", 27, 1);
		commands[27].append(0);
		
		commands[28] = new Sequence("stopPlayerMove", 28, 1);
		commands[28].append(0);
		
		commands[29] = new Sequence("startPlayerMove", 29, 1);
		commands[29].append(0);
		
		commands[30] = new Sequence("IncrementIntVar", 30, 2);
		commands[30].append(0);
		commands[30].append(1);
		
		commands[31] = new Sequence("DecrementIntVar", 31, 2);
		commands[31].append(0);
		commands[31].append(1);
		
		// Flagged as a conditional, but executeCommand takes no branch for it. Its body therefore
		// runs, and its endif still closes it for the scanners.
		commands[32] = new Sequence("ifKeyPressed", 32, 1);
		commands[32].append(0);
		commands[32].dirty = true;
		
		// Arguments are the object name, a text id and a flag mask over objectProperties.
		commands[33] = new Sequence("mapObject", 33, 3);
		commands[33].append(0);
		commands[33].append(1);
		commands[33].append(1);
		
		commands[34] = new Sequence("ifAction", 34, 1);
		commands[34].append(0);
		commands[34].dirty = true;
		
		commands[35] = new Sequence("setPlayerImage", 35, 2);
		commands[35].append(0);
		commands[35].append(1);
		
		commands[36] = new Sequence("disableObject", 36, 1);
		commands[36].append(0);
		
		commands[37] = new Sequence("enableObject", 37, 1);
		commands[37].append(0);
		
		commands[38] = new Sequence("mapTileToObject", 38, 5);
		commands[38].append(0);
		commands[38].append(1);
		commands[38].append(1);
		commands[38].append(1);
		commands[38].append(1);
		
		commands[39] = new Sequence("setObjectPosition", 39, 3);
		commands[39].append(0);
		commands[39].append(1);
		commands[39].append(1);
		
		commands[40] = new Sequence("ifObjectPosition", 40, 3);
		commands[40].append(0);
		commands[40].append(1);
		commands[40].append(1);
		commands[40].dirty = true;
		
		commands[41] = new Sequence("getObjectPosition", 41, 3);
		commands[41].append(0);
		commands[41].append(0);
		commands[41].append(0);
		
		// Both arguments are numbers, so either may be a '#name' variable, which is resolved
		// before the comparison.
		commands[42] = new Sequence("ifSmaller", 42, 2);
		commands[42].append(1);
		commands[42].append(1);
		commands[42].dirty = true;
		
		commands[43] = new Sequence("ifBigger", 43, 2);
		commands[43].append(1);
		commands[43].append(1);
		commands[43].dirty = true;
		
		commands[44] = new Sequence("deleteObjectTiles", 44, 1);
		commands[44].append(0);
		
		commands[45] = new Sequence("deleteObject", 45, 1);
		commands[45].append(0);
		
		commands[46] = new Sequence("addObjectToInventory", 46, 1);
		commands[46].append(0);
		
		commands[47] = new Sequence("setPlayerSpeed", 47, 2);
		commands[47].append(0);
		commands[47].append(1);
		
		commands[48] = new Sequence("getPlayerSpeed", 48, 2);
		commands[48].append(0);
		commands[48].append(0);
		
		commands[49] = new Sequence("addItem", 49, 3);
		commands[49].append(0);
		commands[49].append(1);
		commands[49].append(1);
		
		commands[50] = new Sequence("setItemIcon", 50, 2);
		commands[50].append(0);
		commands[50].append(1);
		
		commands[51] = new Sequence("deleteItem", 51, 1);
		commands[51].append(0);
		
		commands[52] = new Sequence("ifCombine", 52, 1);
		commands[52].append(0);
		commands[52].dirty = true;
		
		commands[53] = new Sequence("combine", 53, 3);
		commands[53].append(0);
		commands[53].append(0);
		commands[53].append(0);
		
		commands[54] = new Sequence("printInteger", 54, 1);
		commands[54].append(1);
		
		commands[55] = new Sequence("deleteObjectActions", 55, 1);
		commands[55].append(0);
		
		commands[56] = new Sequence("objectMove", 56, 4);
		commands[56].append(0);
		commands[56].append(1);
		commands[56].append(1);
		commands[56].append(1);
		
		commands[57] = new Sequence("showText", 57, 2);
		commands[57].append(0);
		commands[57].append(1);
		
		commands[58] = new Sequence("showTextSpeaker", 58, 3);
		commands[58].append(1);
		commands[58].append(1);
		commands[58].append(1);
		
		commands[59] = new Sequence("addChoice", 59, 2);
		commands[59].append(1);
		commands[59].append(0);
		
		// Arguments are a number and a name, passed unchanged to GameScreen.setPendingMap.
		commands[60] = new Sequence("loadMap", 60, 2);
		commands[60].append(1);
		commands[60].append(0);
		
		commands[61] = new Sequence("setPlayerSprite", 61, 2);
		commands[61].append(0);
		commands[61].append(0);
		
		commands[62] = new Sequence("loadSprite", 62, 1);
		commands[62].append(0);
		
		commands[63] = new Sequence("createSpriteInstance", 63, 2);
		commands[63].append(0);
		commands[63].append(0);
		
		commands[64] = new Sequence("playSpriteInstance", 64, 6);
		commands[64].append(0);
		commands[64].append(1);
		commands[64].append(1);
		commands[64].append(0);
		commands[64].append(1);
		commands[64].append(1);
		
		commands[65] = new Sequence("setSpriteInstanceFrame", 65, 7);
		commands[65].append(0);
		commands[65].append(1);
		commands[65].append(1);
		commands[65].append(0);
		commands[65].append(1);
		commands[65].append(1);
		commands[65].append(1);
		
		commands[66] = new Sequence("setPlayerName", 66, 2);
		commands[66].append(0);
		commands[66].append(1);
		
		commands[67] = new Sequence("setPlayerDirection", 67, 2);
		commands[67].append(0);
		commands[67].append(1);
		
		commands[68] = new Sequence("cameraMoveToPosition", 68, 3);
		commands[68].append(1);
		commands[68].append(1);
		commands[68].append(1);
		
		commands[69] = new Sequence("cameraFollowObject", 69, 2);
		commands[69].append(0);
		commands[69].append(1);
		
		commands[70] = new Sequence("cameraFollowActor", 70, 2);
		commands[70].append(0);
		commands[70].append(1);
		
		commands[71] = new Sequence("cameraReset", 71, 0);

		// The count argument is a number, so it may also be a '#name' variable.
		commands[72] = new Sequence("IfInventoryItemCount", 72, 2);
		commands[72].append(0);
		commands[72].append(1);
		commands[72].dirty = true;

		commands[73] = new Sequence("WaitForDialogs", 73, 0);
		commands[74] = new Sequence("showObject", 74, 1);
		commands[74].append(0);

		commands[75] = new Sequence("hideObject", 75, 1);
		commands[75].append(0);

		commands[76] = new Sequence("disablePlayers", 76, 0);

		commands[77] = new Sequence("startCutscene", 77, 0);
		commands[78] = new Sequence("endCutscene", 78, 0);

		commands[79] = new Sequence("setItemMax", 79, 2);
		commands[79].append(0);
		commands[79].append(1);

		commands[80] = new Sequence("deleteItems", 80, 2);
		commands[80].append(0);
		commands[80].append(1);

		commands[81] = new Sequence("addObjectsToInventory", 81, 2);
		commands[81].append(0);
		commands[81].append(1);
		
		commands[82] = new Sequence("stopSpriteInstance", 82, 1);
		commands[82].append(0);
		
		commands[83] = new Sequence("waitForSpriteAnim", 83, 1);
		commands[83].append(0);
		
		commands[84] = new Sequence("cameraShake", 84, 2);
		commands[84].append(1);
		commands[84].append(1);

		commands[85] = new Sequence("waitForObjectMove", 85, 1);
		commands[85].append(0);

		// All six arguments are numbers. The first two are tile coordinates that executeCommand
		// scales by the tile size.
		commands[86] = new Sequence("paintAudioText", 86, 6);
		commands[86].append(1);
		commands[86].append(1);
		commands[86].append(1);
		commands[86].append(1);
		commands[86].append(1);
		commands[86].append(1);
		
		commands[87] = new Sequence("waitForAudioTextEffects", 87, 0);
		
		commands[88] = new Sequence("deleteObjectProperty", 88, 2);
		commands[88].append(0);
		commands[88].append(1);
		
		commands[89] = new Sequence("waitForTimer", 89, 2);
		commands[89].append(0);
		commands[89].append(1);
		
		commands[90] = new Sequence("deleteAudioTextEffects", 90, 0);
		
		commands[91] = new Sequence("setPlayerState", 91, 2);
		commands[91].append(0);
		commands[91].append(0);
		
		commands[92] = new Sequence("loadMapWithTime", 92, 3);
		commands[92].append(1);
		commands[92].append(0);
		commands[92].append(1);
		
		commands[93] = new Sequence("deleteSpriteInstance", 93, 1);
		commands[93].append(0);
		
		commands[94] = new Sequence("disableAutoPlayerAnim", 94, 1);
		commands[94].append(0);
		
		commands[95] = new Sequence("enableAutoPlayerAnim", 95, 1);
		commands[95].append(0);
		
		commands[96] = new Sequence("deleteInventory", 96, 0);
		
		commands[97] = new Sequence("initCameraPosition", 97, 2);
		commands[97].append(1);
		commands[97].append(1);

		commands[98] = new Sequence("playMusic", 98, 2);
		commands[98].append(1);
		commands[98].append(1);

		commands[99] = new Sequence("playSfx", 99, 1);
		commands[99].append(1);

		commands[100] = new Sequence("stopAudio", 100, 0);

		commands[101] = new Sequence("vibrate", 101, 1);
		commands[101].append(1);

		commands[102] = new Sequence("ifPlayerDirection", 102, 2);
		commands[102].append(0);
		commands[102].append(1);
		commands[102].dirty = true;

		commands[103] = new Sequence("enableFX", 103, 1);
		commands[103].append(1);
		
		commands[104] = new Sequence("endGame", 104, 0);
		
		commands[105] = new Sequence("waitForScript", 105, 1);
		commands[105].append(0);
		
		commands[106] = new Sequence("setPlayerOffsetX", 106, 2);
		commands[106].append(0);
		commands[106].append(1);
		
		commands[107] = new Sequence("setPlayerOffsetY", 107, 2);
		commands[107].append(0);
		commands[107].append(1);
		
		commands[108] = new Sequence("setPlayerShadow", 108, 2);
		commands[108].append(0);
		commands[108].append(1);
		
		commands[109] = new Sequence("getRandomXPos", 109, 1);
		commands[109].append(0);
		
		commands[110] = new Sequence("getRandomYPos", 110, 1);
		commands[110].append(0);		
		
		//	NORMALIZE COMMAND NAMES TO LOWER CASE
		for(int i=0; i<commands.length; i++)
			commands[i].name = commands[i].name.toLowerCase();
		
		// Indexes 1 to 6 are tested by mapObject, and 2 and 5 by mapTileToObject.
		// deleteObjectProperty indexes this array directly. The first seven entries carry -1 and
		// false; the last six carry their own numbers and true.
		objectProperties = new ActionEntry[13];
		objectProperties[0] = new ActionEntry("NONE", -1, false, -1);	
		objectProperties[1] = new ActionEntry("OVER", -1, false, -1);
		objectProperties[2] = new ActionEntry("MOVEABLE", -1, false, -1);
		objectProperties[3] = new ActionEntry("PUSHABLE_X", -1, false, -1);
		objectProperties[4] = new ActionEntry("PUSHABLE_Y", -1, false, -1);
		objectProperties[5] = new ActionEntry("HIDEABLE", -1, false, -1);
		objectProperties[6] = new ActionEntry("COLLISION", -1, false, -1);
		objectProperties[7] = new ActionEntry("COMBINE",  5, true, 3);
		objectProperties[8] = new ActionEntry("TAKE",  4, true, 2);
		objectProperties[9] = new ActionEntry("TALKTO", 3, true, 4);
		objectProperties[10] = new ActionEntry("USEWITH", 2, true, 0);
		objectProperties[11] = new ActionEntry("USE", 1, true, 0);
		objectProperties[12] = new ActionEntry("LOOKAT", 0, true, 1);
	}

	/**
	 * Reads the resource into instructions, then builds the script and function ranges over them.
	 * Ranges use absolute indexes into instructions, so the file is expected to load into an empty
	 * list, as startScene and startScriptFile ensure by calling reset first.
	 */
	private void loadScript(String filename) 
	{
		ToggleItem item = null;
		MenuItem function = null;
		String commandName = "";
		DataInputStream in;
		
		try 
		{
			//	OPEN STREAM
			InputStream rsc = getClass().getResourceAsStream(filename);

			in = new DataInputStream(rsc);
			
			String temp = "", tag = "";
			// The stream starts with the instruction count, followed by one UTF tag per
			// instruction.
			int total = in.readInt();
			int id = 0;
			for (int i=0; i < total; i++)
			{
				//	LOAD TYPE CODE
				tag = in.readUTF();
				// The text before '(' is the decimal command id, e.g. tag "12(lives,3)" gives id
				// 12, setIntVar. A tag that starts with '(' yields null, and parseInt then throws,
				// which the catch below reports.
				commandName = parseCommandName(tag);
				id = Integer.parseInt(commandName);
				
				// Each instruction gets its own Sequence. Values written into its arguments, at
				// load time or run time (resolved variables, playerMove's speed), belong to that
				// instruction and not to the template.
				Sequence command = new Sequence(commands[id].name, id, commands[id].hasFrames() ? commands[id].frames.length : 0);

				command.dirty = commands[id].dirty;
				
				if (command.hasFrames())
				{
					//	PARSE ARGUMENTS
					temp = tag.substring(tag.indexOf("(")+1);
					// Arguments are read one character at a time after '('. Each ',' or ')' ends
					// an argument, so argument text can't contain either. For "12(lives,3)" the
					// ',' stores "lives" as frame 0, and the ')' stores 3 as frame 1.
					int index = 0;
					StringBuffer str = new StringBuffer();
					
					for (int j=0; j < temp.length(); j++)
					{
						if (temp.charAt(j) != ',' && temp.charAt(j) != ')')
							str.append( temp.charAt(j) );
						else
						{
							// The argument type comes from the template. A tag with more arguments
							// than the template runs past the frames array, and loading fails.
							command.frames[index].type = commands[id].frames[index].type; 
							
							if (command.frames[index].type == 0)
							{
								command.frames[index].strValue = str.toString();
							}
							else if (command.frames[index].type == 1)
							{
								// A number argument that doesn't parse, such as "#lives", is kept
								// in strValue. executeCommand treats a non-null strValue on a
								// number argument as a variable reference every time the
								// instruction runs.
								try
								{
									command.frames[index].intValue = Integer.parseInt(str.toString());
								}
								catch (NumberFormatException ex)
								{
									command.frames[index].strValue = str.toString();
								}
							}
							
							index += 1;
							// Empties the buffer for the next argument.
							str.delete(0, str.length());
						}
					}
				}
				instructions.addElement(command);
			}
			
			//	CLOSE STREAM
			in.close();
			in = null;
			System.gc();
		}
		catch (Exception ex)
		{
			// Any failure while opening or parsing becomes a RuntimeException that names the file
			// and the cause's message and class. This includes a missing resource, a bad id and
			// too many arguments.
			throw new RuntimeException( new StringBuffer().append("ScriptManager.loadScript() \"")
											.append(filename)
											.append("\" [msg: \"")
											.append(ex.getMessage())
											.append("\" class: ")
											.append(ex.getClass().getName())
											.append("]").toString() );
		}
		
		//	BUILD SCRIPT STRUCTURE
		int startIf = 0, endIf = 0;
		
		// A script (21) or Function (2) header opens a range at its own index, and the next finish
		// (3) closes it at its index. Start and end therefore point at the header and at the
		// finish.
		for (int i=0; i < instructions.size(); i++)
		{
			Sequence command = (Sequence)instructions.elementAt(i);
			
			if (command.hasFrames())
			{
				// Only a header with arguments can open a range, and its label is the first
				// argument. A second header before a finish replaces the open one of its kind.
				if ( isEqual(command.typeCode, 21) )
				{
					startIf = i;
					item = new ToggleItem();
					item.start = startIf;
					item.current = item.start;
					item.label = command.frames[0].strValue;
				}
				else if ( isEqual(command.typeCode, 2) )
				{
					startIf = i;
					function = new MenuItem();
					function.start = startIf;
					function.current = function.start;
					function.label = command.frames[0].strValue;
				}
			}
			
			if ( isEqual(command.typeCode, 3) )
			{
				// When both kinds are open, a finish closes the script first. Scripts are stored
				// disabled until activateScript or mapObject enables them. A finish with nothing
				// open is ignored.
				if (item != null)
				{
					endIf = i;
					item.end = endIf;
					item.selected = false;
					scripts.addElement(item);
					item = null;
				}
				else if (function != null)
				{
					endIf = i;
					function.end = endIf;
					functions.addElement(function);
					function = null;
				}
			}
		}
		
		//	PERFORM CLEANUP
		System.gc();
	}
	
	/**
	 * Turns a '#name' argument into the current value of int variable name, e.g. "#lives" reads
	 * variable lives. Text without the leading '#' logs a warning and yields 0, and so does null.
	 */
	private int resolveVariable(String source)
	{
		int index = 0;
		if (source != null)
		{
			if (source.length() > 0 && source.charAt(0) == '#')
			{
				if (source.length() > 0)
				{
					String variable = source.substring(1);
					index = state.findInt(variable);
				}
			}
			else
			{
				logWarning( new StringBuffer().append("Wrong format ")
									.append(source).toString() );
			}
		}
		return index;
	}

	//
	//	SCRIPT LIST API
	public void setScriptEnabled(String name, boolean value)
	{
		// Enabling rewinds the script to its header, so reactivating it restarts it from the top.
		// Disabling keeps current, but updateScripts skips the script. Unknown names do nothing.
		ToggleItem item = findScript(name);
		if (item != null)
		{
			item.selected = value;
			if (value)
				item.current = item.start;
		}
	}
	
	/**
	 * Linear search by exact label; when labels repeat, the first match wins.
	 */
	public ToggleItem findScript(String name)
	{
		ToggleItem retVal = null;
		for (int i=0; i < scripts.size(); i++)
		{
			ToggleItem script = (ToggleItem)scripts.elementAt(i);
			if (script.label.equals(name))
			{
				retVal = script;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Linear search by exact label; when labels repeat, the first match wins.
	 */
	public MenuItem findFunction(String name)
	{
		MenuItem retVal = null;
		for (int i=0; i < functions.size(); i++)
		{
			MenuItem obj = (MenuItem)functions.elementAt(i);
			if (obj.label.equals(name))
			{
				retVal = obj;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Gives every enabled script one pass, in list order. combined is reset first so it reflects
	 * only this pass. Once a combination succeeds, pendingCombine is cleared on that script and on
	 * every later one in the loop. pendingAction is cleared on all scripts, run or not, so an
	 * action is seen for one pass only.
	 */
	public void updateScripts()
	{
		combined = false;
		for (int i=0; i < scripts.size(); i++)
		{
			ToggleItem script = (ToggleItem)scripts.elementAt(i);
			
			if (script.selected)
				advanceScript(script);
			
			if (combined)
				script.pendingCombine = null;
			
			script.pendingAction = null;
		}
	}
	
	/**
	 * Runs every function whose label matches, each through a fresh ToggleItem. The stored
	 * MenuItem's current never moves, so each call starts at the header. The copy is dropped after
	 * one advanceScript pass, so a wait command inside a function holds only for the steps left in
	 * that pass.
	 */
	public void callFunction(String name)
	{
		for (int i=0; i < functions.size(); i++)
		{
			MenuItem function = (MenuItem)functions.elementAt(i);
			if (function.label.equals(name))
			{
				ToggleItem temp = new ToggleItem();
				temp.current = function.current;
				temp.end = function.end;
				temp.start = function.start;
				temp.label = function.label;
				temp.selected = true;
				// pendingAction carries the action name set by setFunctionOwner, and pendingCombine
				// carries the partner key set by linkItems or linkObjectItem. ifAction and ifCombine
				// test these.
				temp.pendingAction = function.pendingAction;
				temp.pendingCombine = function.pendingCombine;
				advanceScript(temp);
			}
			
			// Pending values are cleared on every function in the list, matched or not.
			// pendingCombine is cleared only when a combination has succeeded. A nested
			// callFunction from command 25 clears them as well.
			if(combined)
				function.pendingCombine = null;
			function.pendingAction = null;
		}
	}
	
	//
	//	PRIVATE CALLS	
	private void advanceScript(ToggleItem item)
	{
		// Executes up to end minus start steps, beginning at current; for start 4 and end 9 that
		// is five steps. A true result moves on to the next instruction. A false result leaves
		// current in place and uses up a step, which is how wait commands hold. current is capped
		// at end, so a finished script sits on its finish instruction and re-runs it with no
		// effect.
		for (int i=(item.start + 1); i <= item.end; i++)
		{
			if ( executeCommand( (Sequence)instructions.elementAt(item.current), item) )
				item.current++;
			
			//	DONE
			if (item.current > item.end)
				item.current = item.end;
		}
	}
	
	/**
	 * Runs one instruction and returns whether the script should move past it. Most commands
	 * return true. Wait commands return false while their condition holds. Conditionals call
	 * branchOn, which may move current onto an else or endif before the caller's increment.
	 */
	private boolean executeCommand(Sequence command, ToggleItem item)
	{
		//	PRESCAN FOR INTERPOLATION OPERATOR
		if (command.hasFrames())
		{
			// Number arguments kept as text at load time are resolved on each run, so a '#name'
			// argument sees the variable's value at this moment. The result overwrites intValue,
			// but strValue stays, so the next run resolves again.
			int index = 0;
			for (int i=0; i < command.frames.length; i++)
			{
				//	ONLY INT EXPRESSION DO SUPPORT THE INTERPOLATION OPERATOR
				if (command.frames[i].type == 1
					&& command.frames[i].strValue != null)
				{
					index = resolveVariable(command.frames[i].strValue);
					command.frames[i].intValue = index;
				}
			}
		}
		
		// Writes the actor's tile column and row into the int variables named by arguments 1 and
		// 2. It uses the same conversion as ifPlayerPosition, so a value read here matches that
		// test.
		if ( isEqual(command.typeCode, 0) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				//	DETERMINE INDEX
				int temp = TileCollider.mulFixed(actor.getX(), map.getTileWidth()) / map.getTileWidth();
				state.setInt(command.frames[1].strValue, temp);
				
				//	DETERMINE INTEGER POSITION
				temp = TileCollider.mulFixed(actor.getY(), map.getTileHeight()) / map.getTileHeight();
				state.setInt(command.frames[2].strValue, temp);
			}
			else
				logWarning( new StringBuffer().append("Actor ")
								.append(command.frames[0].strValue)
								.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 1) )
		{
			// Script arguments 2 and 3 reach map.setTile in swapped order.
			map.setTile(command.frames[0].intValue, command.frames[1].intValue, 
					command.frames[3].intValue, command.frames[2].intValue);
		}
		else if ( isEqual(command.typeCode, 4) )
		{
			//	add actor -> param0 name param1 x param2 y
			Pointer actor = state.findPointer(command.frames[0].strValue);
			// Only a new name creates an actor; an existing one keeps its place. Tile coordinates
			// are shifted left by 8, so tile 3 becomes 768. The actor starts inactive until
			// activatePlayer.
			if (actor == null)
			{
				actor = new Pointer();
				actor.name = command.frames[0].strValue;
				actor.moveToX(command.frames[1].intValue << 8, map);
				actor.moveToY(command.frames[2].intValue << 8, map);
				actor.active = false;
				
				state.addPointer(actor);
			}
		}
		else if ( isEqual(command.typeCode, 5) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				state.removePointer(command.frames[0].strValue);
			}
			else
				logWarning( new StringBuffer().append("Actor ")
								.append(command.frames[0].strValue)
								.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 6) )
		{
			// Uses the same shift by 8 as addPlayer, so arguments are tile coordinates.
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				actor.moveToX(command.frames[1].intValue << 8, map);
				actor.moveToY(command.frames[2].intValue << 8, map);
			}
			else
				logWarning( new StringBuffer().append("Actor ")
								.append(command.frames[0].strValue)
								.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 7) )
		{
			// setCurrentActor makes this actor the only active one; an unknown name also clears
			// state.player.
			if (!setCurrentActor(command.frames[0].strValue))
				logWarning( new StringBuffer().append("Actor ")
								.append(command.frames[0].strValue)
								.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 8) )
		{
			Object obj;
			obj = state.findPointer(command.frames[0].strValue);
			obj = state.findInt(command.frames[0].strValue);
			obj = state.findTimer(command.frames[0].strValue);
		}
		else if ( isEqual(command.typeCode, 9) )
		{
			// A missing actor counts as false, so execution jumps to the else or the endif.
			Pointer actor = state.findPointer(command.frames[0].strValue);
			boolean result = false;
			if (actor != null)
			{
				//	RESULT
				int tempX = TileCollider.mulFixed(actor.getX(), map.getTileWidth()) / map.getTileWidth();
				int tempY = TileCollider.mulFixed(actor.getY(), map.getTileHeight()) / map.getTileHeight();
				
				result = (tempX == command.frames[1].intValue) && (tempY == command.frames[2].intValue);
			}
			else
				logWarning( new StringBuffer().append("Actor ")
					.append(command.frames[0].strValue)
					.append(" not found").toString() );

			branchOn(result, item);
		}
		else if ( isEqual(command.typeCode, 10) )
		{
			//	END IF
		}
		else if ( isEqual(command.typeCode, 11) )
		{
			state.setInt(command.frames[0].strValue, command.frames[1].intValue);
		}
		else if ( isEqual(command.typeCode, 12) )
		{
			state.setInt(command.frames[0].strValue, command.frames[1].intValue);
		}
		else if ( isEqual(command.typeCode, 13) )
		{
			// Equality test against the number argument. A missing variable logs and counts as
			// false.
			Integer actor = state.findInt(command.frames[0].strValue);
			boolean result = false;
			if (actor != null)
			{
				//	RESULT
				result = (command.frames[1].intValue == actor.intValue());
			}
			else
				logWarning( new StringBuffer().append("Integer ")
					.append(command.frames[0].strValue)
					.append(" not found").toString() );

			branchOn(result, item);
		}
		else if ( isEqual(command.typeCode, 14) )
		{
			//	ADD TIMER	
			if ( state.findTimer(command.frames[0].strValue) == null)
			{
				// A timer is created only when none has this label, so a repeated addTimer keeps
				// the existing one.
				StopWatch temp = new StopWatch();
				temp.label = command.frames[0].strValue;
				
				state.addTimer(temp);
			}
		}
		else if ( isEqual(command.typeCode, 15) )
		{
			StopWatch counter = state.findTimer(command.frames[0].strValue);
			if (counter != null)
			{
				counter.start();
			}
			else
				logWarning( new StringBuffer().append("Timer ")
					.append(command.frames[0].strValue)
					.append(" not found").toString() );

		}
		else if ( isEqual(command.typeCode, 16) )
		{
			StopWatch counter = state.findTimer(command.frames[0].strValue);
			if (counter != null)
			{
				counter.stop();
			}
		}
		else if ( isEqual(command.typeCode, 17) )
		{
			StopWatch counter = state.findTimer(command.frames[0].strValue);
			if (counter != null)
			{
				// elapsed is written after start(), so the given value replaces what start() left
				// there.
				counter.start();
				counter.elapsed = command.frames[1].intValue;
			}
			
		}
		else if ( isEqual(command.typeCode, 18) )
		{
			// True once elapsed reaches the value, e.g. value 2000 passes at 2000 elapsed and
			// fails at 1999.
			StopWatch counter = state.findTimer(command.frames[0].strValue);
			boolean result = false;
			if (counter != null)
			{
				//	RESULT
				result = counter.getElapsed() >= command.frames[1].intValue;
			}
			else
				logWarning( new StringBuffer().append("Actor ")
					.append(command.frames[0].strValue)
					.append(" not found").toString() );

			branchOn(result, item);
		}
		else if ( isEqual(command.typeCode, 19) )
		{
			StopWatch counter = state.findTimer(command.frames[0].strValue);
			if (counter != null)
			{
				counter.stop();
				counter.start();
			}
		}
		else if ( isEqual(command.typeCode, 20) )
		{
			// Reached only when the then-branch ran, because a false condition jumps past the
			// else. It moves current to the matching endif.
			skipToElse(item);
		}
		else if ( isEqual(command.typeCode, 22) )
		{
			// Holds the script here while the actor walks. A missing actor logs and lets the
			// script continue.
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				//	NOTE :: END OF FRAME 
				return !actor.walking;
			}
			else
				logWarning( new StringBuffer().append("Actor ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 23) )
		{
			// The destination is built with divFixed and the tile size, in the same form that
			// objectMove and the sprite commands use. moveStart records the actor's current
			// position before the move is queued.
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				Position destination = new Position();
				destination.column = TileCollider.divFixed(command.frames[1].intValue * map.getTileWidth(), map.getTileWidth());
				destination.row = TileCollider.divFixed(command.frames[2].intValue * map.getTileHeight(), map.getTileHeight());
				actor.moveStart.column = actor.getX();
				actor.moveStart.row = actor.getY();
				// A negative speed argument means "use the actor's current speed". The value is
				// written back into the instruction, so later runs reuse that first value.
				if (command.frames[3].intValue < 0)
					command.frames[3].intValue = actor.speed;
				actor.queueMove(destination, command.frames[3].intValue);
			}
			else
				logWarning( new StringBuffer().append("Actor ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			
		}
		else if ( isEqual(command.typeCode, 24) )
		{
			// Setting current to start puts the script on its header, and the caller's increment
			// continues at the first instruction after it. pendingAction is cleared so the
			// restarted pass doesn't see the same action again.
			if (item.selected)
			{
				item.current = item.start;
				item.pendingAction = null;
			}
		}
		else if ( isEqual(command.typeCode, 25) )
		{
			// The called function runs its one pass inside this step, with the pending values
			// stored on its MenuItem.
			callFunction(command.frames[0].strValue);
		}
		else if ( isEqual(command.typeCode, 26) )
		{
			setScriptEnabled(command.frames[0].strValue, true);
		}
		else if ( isEqual(command.typeCode, 27) )
		{
			setScriptEnabled(command.frames[0].strValue, false);
		}
		else if ( isEqual(command.typeCode, 28) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				// Sets paused on the actor; startPlayerMove below clears it.
				actor.paused = true;
			}
			else
				logWarning( new StringBuffer().append("Actor ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			
		}
		else if ( isEqual(command.typeCode, 29) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				actor.paused = false;
			}
			else
				logWarning( new StringBuffer().append("Actor ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			
		}
		else if ( isEqual(command.typeCode, 30) )
		{
			//	INCREMENT VAR X BY CONST
			Integer actor = state.findInt(command.frames[0].strValue);
			// Adds the amount, which may be a '#name' variable. A missing variable logs and
			// changes nothing.
			if (actor != null)
			{
				int temp = actor.intValue();
				temp = temp + command.frames[1].intValue;
				state.setInt(command.frames[0].strValue, temp);
			}
			else
				logWarning( new StringBuffer().append("Int ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 31) )
		{
			Integer actor = state.findInt(command.frames[0].strValue);
			if (actor != null)
			{
				int temp = actor.intValue();
				temp = temp - command.frames[1].intValue;
				state.setInt(command.frames[0].strValue, temp);
			}
			else
				logWarning( new StringBuffer().append("Int ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );

		}
		else if ( isEqual(command.typeCode, 32) )
		{
			// Prints a note and returns true without branching, so the guarded lines run.
			System.out.println("NOTE: Call of unsupported Command 'ifKeyPressed' ");
		}
		else if ( isEqual(command.typeCode, 33) )
		{
			//	MAP INTERACTIVE SCENE OBJECT
			Widget object = map.findWidget(command.frames[0].strValue);
			// Rebuilds the object's flags from scratch. options is cleared, the label comes from
			// text id argument 1, and each set bit i of argument 2 adds objectProperties[i]. For
			// mask 0x104, bits 2 and 8 add MOVEABLE and TAKE and mark the object moveable.
			if (object != null)
			{
				object.options.removeAllElements();
				object.label = resources.texts.getText(command.frames[1].intValue);
				
				int bits = command.frames[2].intValue;
				boolean moveable = false;
				boolean pushableX = false;
				boolean pushableY = false;
				boolean collision = false;
				boolean hideable = false;
				
				//	INITIAL OPTION SETUP
				for(int i=0; i < objectProperties.length; i++)
				{
					if ((bits & (1 << i)) != 0)
					{
						//	SETUP VISUALS
						if (i == 1) //	MAP ON TOP
							object.over = true;
						
						//	SETUP BEHAVIOR
						if (i == 2) //	MOVEABLE
							moveable = true;
						
						if (i == 3) //	PUSHABLE_X
							pushableX = true;
						
						if (i == 4) //	PUSHABLE_Y
							pushableY = true;
						
						if (i == 5) //	HIDEABLE
							hideable = true;
						
						if (i == 6) //	COLLISION
							collision = true;

						//	ADD FLAG TO WIDGET
						object.options.addElement(objectProperties[i]);
					}
				}
				
				//	ADD INTERACTION MAP
				if (moveable || hideable)
				{
					// Only moveable or hideable objects get a touch area. The flag values are
					// copied onto it, and it joins map.triggers, the list deleteObject later
					// removes it from.
					TouchPad touchPad = new TouchPad(object.caption, object);
					//	GLOBAL INIT
					touchPad.resume();
					touchPad.pushableX = pushableX;
					touchPad.pushableY = pushableY;
					touchPad.hideable = hideable;
					touchPad.moveable = moveable;
					touchPad.solid = collision;
					
					//	DEFAULT AREA
					touchPad.hitBox = TileCollider.scaleRect(map.getTileWidth(), map.getTileHeight(),
							10, 10, 90, 90);
					
					//	ADD TO LIST
					map.triggers.addElement(touchPad);
					
					if (moveable)
					{
						// A moveable object is linked to the actor named by the object's caption,
						// if such an actor exists.
						Pointer actor = state.findPointer(object.caption);
						if (actor != null)
						{
							actor.widget = object;
						}
					}
				}
				
				// Enables the script whose label equals the object name, so each mapped object can
				// drive its own script.
				setScriptEnabled(command.frames[0].strValue, true);
			}
			else
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );

		}
		else if ( isEqual(command.typeCode, 34) )
		{
			boolean result = false;
			// Compares argument 0 with the action name stored for this run. No pending action
			// counts as false.
			if (item.pendingAction != null)
			{
				result = command.frames[0].strValue.equals(item.pendingAction);
			}
			branchOn(result, item);
		}
		else if ( isEqual(command.typeCode, 35) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				actor.portrait = command.frames[1].intValue;
			}
			else
				logWarning( new StringBuffer().append("Actor ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );

		}
		else if ( isEqual(command.typeCode, 36) )
		{
			//	MAP INTERACTIVE SCENE OBJECT
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
			{
				object.enabled = false;
			}
			else
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );

		}
		else if ( isEqual(command.typeCode, 37) )
		{
			//	MAP INTERACTIVE SCENE OBJECT
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
			{
				object.enabled = true;
			}
			else
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );

		}
		else if ( isEqual(command.typeCode, 38) )
		{
			//	MAP OBJECT TILE TO PLAYER
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
			{
				boolean moveable = false;
				boolean hideable = false;
				
				//	PRESCAN PROPERTIES
				for(int i=0; i < object.options.size(); i++)
				{
					ActionEntry flag = (ActionEntry)object.options.elementAt(i);
					
					if(flag.name.equals(objectProperties[2].name))
					{
						moveable = true;
					}
					
					if(flag.name.equals(objectProperties[5].name))
					{
						hideable = true;
					}
				}
				
				// The object is checked for MOVEABLE (index 2) and HIDEABLE (index 5). Without
				// either, the tile becomes one of the object's tiles. With either, the map cell is
				// cleared and the tile is handed to the object's touch area.
				if (!moveable && !hideable)
				{
					Bounds bounds = new Bounds();
					bounds.x = command.frames[1].intValue;
					bounds.y = command.frames[2].intValue;
					bounds.layer = command.frames[3].intValue;
					bounds.tile = map.getTile(bounds.x, bounds.y, bounds.layer);
					bounds.layerType = map.getLayerType(bounds.layer);
					
					object.addTile(bounds);
				}
				else
				{
					//	REPLACE MAP CELL WITH TILE MAP
					Bounds bounds = new Bounds();
					bounds.x = command.frames[1].intValue;
					bounds.y = command.frames[2].intValue;
					bounds.layer = command.frames[3].intValue;
					// The tile is read before setTile below clears the cell to 0, so the touch
					// area receives the original tile.
					bounds.tile = map.getTile(bounds.x, bounds.y, bounds.layer);
					bounds.layerType = map.getLayerType(bounds.layer);
					
					map.setTile(command.frames[1].intValue, command.frames[2].intValue, 0, command.frames[3].intValue);
					
					//	SWAP TILEMAP WITH TOUCHPAD
					TouchPad touchPad = map.findTouchPad(command.frames[0].strValue);
					if (touchPad != null)
					{
						// Layer type 0 feeds the down points and type 1 the up points. Other types
						// keep no copy of the cleared tile.
						if (bounds.layerType == 0)
						{
							touchPad.addDownPoint(bounds.x, bounds.y, bounds.tile);
						}
						else if(bounds.layerType == 1)
						{
							touchPad.addUpPoint(bounds.x, bounds.y, bounds.tile);
						}
					}
				}

			}
			else
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 39) )
		{
			//	MAP INTERACTIVE SCENE OBJECT
			boolean result = moveObject(command.frames[0].strValue,
			                            command.frames[1].intValue, 
			                            command.frames[2].intValue);
			// moveObject reports only whether the widget exists. A touch area with the same key is
			// moved even when the widget is missing.
			if (!result)
			{
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			}

		}
		else if ( isEqual(command.typeCode, 40) )
		{
			// A missing object logs but takes no branch, so the body of this if runs.
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
			{
				boolean result = (command.frames[1].intValue == object.getCellX(map)
						&& command.frames[2].intValue == object.getCellY(map)); 
				branchOn(result, item);
			}
			else
			{
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			}
		}
		else if ( isEqual(command.typeCode, 41) )
		{
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
			{
				state.setInt(command.frames[1].strValue, object.getCellX(map));
				state.setInt(command.frames[2].strValue, object.getCellY(map));
			}
			else
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 42) )
		{
			branchOn((command.frames[0].intValue < command.frames[1].intValue), item);
		}
		else if ( isEqual(command.typeCode, 43) )
		{
			branchOn((command.frames[0].intValue > command.frames[1].intValue), item);
		}
		else if ( isEqual(command.typeCode, 44) )
		{
			// Makes the same layout(map, -1, -1, 0) call as deleteObject. It doesn't disable the
			// object or remove its touch area.
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
			{
				object.layout(map, -1, -1, 0);
			}
			else
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 45) )
		{
			//	DELETE OBJECT
			boolean result = deleteObject(command.frames[0].strValue);
			// On success, the name plus a ';' separator is appended to the per-map record at index
			// map.id - 1, so map ids must be at least 1. For example, a record "chest;" becomes
			// "chest;door;" after door is deleted.
			if (!result)
			{
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			}
			else
			{
				//	SAVE STATE
				StringBuffer temp = new StringBuffer(game.deletedObjects[map.id - 1]);
				//	APPEND
				temp.append(command.frames[0].strValue);
				temp.append(';');
				
				//	UPDATE
				game.deletedObjects[map.id - 1] = temp.toString();
			}
		}
		else if ( isEqual(command.typeCode, 46) )
		{
			//	ADD OBJECT
			ListEntry item2 = state.findItemDefinition(command.frames[0].strValue);
			if (item2 != null)
			{
				state.addItemToInventory(item2);
			}
			else
			{
				logWarning( new StringBuffer().append("Item definition ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			}
			
		}
		else if ( isEqual(command.typeCode, 47) )
		{
			//	SET PLAYER SPEED	
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				actor.setSpeed(command.frames[1].intValue);
			}
			else
				logWarning( new StringBuffer().append("Actor ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 48) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				state.setInt(command.frames[1].strValue, actor.getStep());
			}
			else
				logWarning( new StringBuffer().append("Actor ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
		}
		else if ( isEqual(command.typeCode, 49) )
		{
			//	ADD ITEM
			ListEntry item2 = new ListEntry(0, command.frames[0].strValue, 
					resources.texts.getText(command.frames[1].intValue));
			
			// Builds a new entry from the key and text id. For each set bit it adds the matching
			// objectProperties entry, as mapObject's mask does, then appends the entry to the item
			// list.
			int flags = command.frames[2].intValue;
			
			//	ADD FLAG TO WIDGET
			for(int i=0; i < objectProperties.length; i++)
			{
				if ((flags & (1 << i)) != 0)
					item2.items.addElement(objectProperties[i]);
			}
			
			state.getItems().addElement(item2);
		}
		else if ( isEqual(command.typeCode, 50) )
		{
			//	SET ITEM ICON
			ListEntry item2 = state.findItemDefinition(command.frames[0].strValue);
			if (item2 != null)
			{
				item2.index = command.frames[1].intValue;
			}
			else
			{
				logWarning( new StringBuffer().append("Item definition ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			}
		}
		else if ( isEqual(command.typeCode, 51) )
		{
			//	REMOVE OBJECT
			ListEntry item2 = state.findInventoryItem(command.frames[0].strValue);
			// Removes one through removeItem. A missing item is ignored without a warning.
			if (item2 != null)
			{
				state.removeItem(item2);
			}
		}
		else if ( isEqual(command.typeCode, 52) )
		{
			//	TEST FOR COMBINATION
			boolean result = false;
			
			// Matches argument 0 against the stored partner key. A match also sets combined, so
			// updateScripts or callFunction clears that key after this run.
			if (item.pendingCombine != null)
			{
				result = command.frames[0].strValue.equals(item.pendingCombine);
			}
			
			branchOn(result, item);
			
			if (result)
				combined = true;
		}
		else if ( isEqual(command.typeCode, 53) )
		{
			//	REPLACE OBJECTS WITH USING FILTER
			ListEntry objectA = state.findInventoryItem(command.frames[0].strValue);
			ListEntry objectB = state.findInventoryItem(command.frames[1].strValue);
			ListEntry objectC = state.findItemDefinition(command.frames[2].strValue);
			
			// All three must exist: A and B in the inventory and C as a definition. Only then are
			// A and B removed and C added. Otherwise nothing changes and a warning is logged.
			if ((objectA != null) && (objectB != null) && (objectC != null))
			{
				state.removeItem(objectA);
				state.removeItem(objectB);
				state.addItemToInventory(objectC);
				
				combined = true;
			}
			else
			{
				logWarning( new StringBuffer().append("Combination Error for ")
									.append(command.frames[0].strValue)
									.append(" + ")
									.append(command.frames[1].strValue)
									.append(" -> ")
									.append(command.frames[2].strValue).toString() );
			}
		}
		else if ( isEqual(command.typeCode, 54) )
		{
			//	PRINT INTEGER HAS NO EFFECT
		}
		else if ( isEqual(command.typeCode, 55) )
		{
			//	CLEAR OBJECT FUNCTIONS
			Widget object = map.findWidget(command.frames[0].strValue);
			// Drops every flag and action of the object and pauses its touch area. The widget's
			// enabled state isn't changed.
			if (object != null)
			{
				object.options.removeAllElements();
				TouchPad touchPad = map.findTouchPad(command.frames[0].strValue);
				if (touchPad != null)
				{
					touchPad.pause();
				}
			}
			else
			{
				logWarning( new StringBuffer().append("Map Object ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			}
		}
		else if ( isEqual(command.typeCode, 56) )
		{
			// The move starts from the touch area's primary point. Unlike playerMove, a negative
			// speed is passed on unchanged.
			TouchPad touchPad = map.findTouchPad(command.frames[0].strValue);
			if (touchPad != null)
			{
				Position target = new Position();
				target.column = TileCollider.divFixed(command.frames[1].intValue * map.getTileWidth(), map.getTileWidth());
				target.row = TileCollider.divFixed(command.frames[2].intValue * map.getTileHeight(), map.getTileHeight());
				
				touchPad.moveStart.column = touchPad.getPrimaryPoint().column;
				touchPad.moveStart.row = touchPad.getPrimaryPoint().row;
				
				//	QUEUE MOVE
				touchPad.queueMove(target, command.frames[3].intValue);
			}
			else
			{
				logWarning( new StringBuffer().append("Map Object ")
						.append(command.frames[0].strValue)
						.append(" not found").toString() );
			}
		}
		else if ( isEqual(command.typeCode, 57) )
		{
			//	SHOW MESSAGE
			Pointer object = state.findPointer(command.frames[0].strValue);
			// The speaker id is taken from game.state only when the queue is empty, so every
			// message added while others wait shares the first one's id. A missing actor adds
			// nothing and logs nothing.
			if (object != null)
			{
				if(resources.messages.size() == 0)
					speakerId = game.state;
				
				//	ADD
				resources.enqueue( resources.texts.getText(command.frames[1].intValue), object, speakerId);
			}
			
		}
		else if ( isEqual(command.typeCode, 58) )
		{
			//	SHOW TEXT WITH SPEAKER HAS NO EFFECT
		}
		else if ( isEqual(command.typeCode, 59) )
		{
			// Option text comes from text id argument 0; argument 1 is stored with it as given.
			resources.addOption( resources.texts.getText(command.frames[0].intValue), command.frames[1].strValue);
		}
		else if ( isEqual(command.typeCode, 60) )
		{
			// Only records the pending map through GameScreen; the script carries on with its next
			// step.
			GameScreen.setPendingMap(command.frames[0].intValue, command.frames[1].strValue);
		}
		else if ( isEqual(command.typeCode, 61) )
		{
			// Both the sprite type named by argument 1 and the actor named by argument 0 must
			// exist. The actor's size becomes the type's cell size, and its bounds are scaled from
			// that size.
			SpriteDefinition type = sprites.findType(command.frames[1].strValue);
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (type != null && actor != null)
			{
				actor.sprite = new Animator(type, "");
				actor.sprite.state = 1;
				
				actor.size.column = type.cellWidth;
				actor.size.row = type.cellHeight;
				
				actor.bounds = TileCollider.scaleRect(type.cellWidth, type.cellHeight, 30, 70, 70, 99);
			}
		}
		else if ( isEqual(command.typeCode, 62) )
		{
			boolean result = sprites.loadImages(command.frames[0].strValue);
			if (!result)
			{
				logWarning( new StringBuffer().append("Sprite ")
						.append(command.frames[0].strValue)
						.append(" not found.").toString() );
			}
		}
		else if ( isEqual(command.typeCode, 63) )
		{
			// New instances start disabled until playSpriteInstance enables them.
			SpriteDefinition type = sprites.findType(command.frames[1].strValue);
			if (type != null)
			{
				Animator sprite = new Animator(type, command.frames[0].strValue);
				sprite.enabled = false;
				
				sprites.addSprite(sprite);
			}
			else
			{
				logWarning( new StringBuffer().append("Sprite ")
						.append(command.frames[0].strValue)
						.append(" not found. ").toString() );
			}
		}
		else if ( isEqual(command.typeCode, 64) )
		{
			// Arguments are the instance name, tile x and y, a state name, a direction and a
			// layer. The instance is set to play and enabled.
			Animator sprite = sprites.findSprite(command.frames[0].strValue);
			if (sprite != null)
			{
				sprite.x = TileCollider.divFixed(command.frames[1].intValue * map.getTileWidth(), map.getTileWidth());
				sprite.y = TileCollider.divFixed(command.frames[2].intValue * map.getTileHeight(), map.getTileHeight());
				sprite.setState(command.frames[3].strValue);
				sprite.direction = command.frames[4].intValue;
				sprite.layer = command.frames[5].intValue;
				
				 //	PLAY
				sprite.state = 1;
				sprite.enabled = true;
			}
		}
		else if ( isEqual(command.typeCode, 65) )
		{
			// Places the instance like playSpriteInstance and adds a fixed frame, with state 0.
			// enabled isn't changed, so an instance that was never played stays disabled.
			Animator sprite = sprites.findSprite(command.frames[0].strValue);
			if (sprite != null)
			{
				sprite.x = TileCollider.divFixed(command.frames[1].intValue * map.getTileWidth(), map.getTileWidth());
				sprite.y = TileCollider.divFixed(command.frames[2].intValue * map.getTileHeight(), map.getTileHeight());
				sprite.setState(command.frames[3].strValue);
				sprite.direction = command.frames[4].intValue;
				sprite.frame = command.frames[5].intValue;
				sprite.layer = command.frames[6].intValue;
				
				//	STOP
				sprite.state = 0;
			}
		}
		else if ( isEqual(command.typeCode, 66) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				actor.label = resources.texts.getText(command.frames[1].intValue);
			}
		}
		else if ( isEqual(command.typeCode, 67) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				// Needs a sprite on the actor. Values outside 0 to 7 set sprite.direction but
				// leave dirX and dirY unchanged.
				Animator sprite = actor.sprite;
				if (sprite != null)
				{
					sprite.direction = command.frames[1].intValue;
					
					// Directions 0 to 7 map to the direction pair (dirX, dirY). ifPlayerDirection
					// tests the same pairs, so the two tables must stay in step.
					switch(sprite.direction)
					{
						case 0:
						{
							actor.dirX = 0;
							actor.dirY = 1;
						}
						break;
						case 1:
						{
							actor.dirX = -1;
							actor.dirY = 1;
						}
						break;
						case 2:
						{
							actor.dirX = -1;
							actor.dirY = 0;
						}
						break;
						case 3:
						{
							actor.dirX = -1;
							actor.dirY = -1;
						}
						break;
						case 4:
						{
							actor.dirX = 0;
							actor.dirY = -1;
						}
						break;
						case 5:
						{
							actor.dirX = 1;
							actor.dirY = -1;
						}
						break;
						case 6:
						{
							actor.dirX = 1;
							actor.dirY = 0;
						}
						break;
						case 7:
						{
							actor.dirX = 1;
							actor.dirY = 1;
						}
						break;
						default:
						break;
					}
				}
			}
		}
		else if ( isEqual(command.typeCode, 68) )
		{
			// resetCamera runs before a new focus is set, here and in both follow commands. The
			// last argument becomes cameraLimit.
			game.resetCamera();
			game.focusPoint = new Position(command.frames[0].intValue, command.frames[1].intValue);
			game.cameraLimit = command.frames[2].intValue;
		}
		else if ( isEqual(command.typeCode, 69) )
		{
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
			{
				game.resetCamera();
				game.focusObject = object;
				game.cameraLimit = command.frames[1].intValue;
			}
		}
		else if ( isEqual(command.typeCode, 70) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				game.resetCamera();
				game.focusActor = actor;
				game.cameraLimit = command.frames[1].intValue;
			}
		}
		else if ( isEqual(command.typeCode, 71) )
		{
			game.resetCamera();
		}
		else if ( isEqual(command.typeCode, 72) )
		{
			// Count 0 tests that the item is absent: absent with 0 is true, present with 0 is
			// false. Otherwise the item must be present with a count at or above the value, e.g.
			// count 3 passes for 2 and fails for 4.
			ListEntry entry = state.findInventoryItem(command.frames[0].strValue);
			boolean result = false;
			if (entry != null)
			{
				if(command.frames[1].intValue == 0)
					result = false;
				else
					result = entry.count >= command.frames[1].intValue;
			}
			else
				result = (command.frames[1].intValue == 0);
			
			branchOn(result, item);
		}
		else if ( isEqual(command.typeCode, 73) )
		{
			// Holds until the dialog message queue is empty.
			if (resources.messages.size() > 0)
				return false;
			else
				return true;
		}
		else if ( isEqual(command.typeCode, 74) )
		{
			// Acts on both parts that share this name: the touch area becomes active and the
			// widget enabled. Either part may be missing.
			TouchPad touchPad = map.findTouchPad(command.frames[0].strValue);
			if (touchPad != null)
				touchPad.active = true;
			
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
				object.enabled = true;
		}
		else if ( isEqual(command.typeCode, 75) )
		{
			TouchPad touchPad = map.findTouchPad(command.frames[0].strValue);
			if (touchPad != null)
				touchPad.active = false;
			
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
				object.enabled = false;
		}
		else if ( isEqual(command.typeCode, 76) )
		{
			// Marks every actor inactive and stops the current player's walking before
			// state.player is cleared.
			for(int i=0; i < state.getPointers().size(); i++)
			{
				((Pointer)state.getPointers().elementAt(i)).active = false;
			}
			
			if (state.player != null)
				state.player.walking = false;
			
			state.player = null;
		}
		else if ( isEqual(command.typeCode, 77) )
		{
			game.startCutscene();
		}
		else if ( isEqual(command.typeCode, 78) )
		{
			game.endCutscene();
		}
		else if ( isEqual(command.typeCode, 79) )
		{
			ListEntry entry = state.findItemDefinition(command.frames[0].strValue);
			if (entry != null)
			{
				entry.lastIndex = command.frames[1].intValue;          
			}
		}
		else if ( isEqual(command.typeCode, 80) )
		{
			ListEntry entry = state.findInventoryItem(command.frames[0].strValue);
			if (entry != null)
			{
				// Removes the same entry the given number of times; a count of 0 or less removes
				// nothing.
				for(int i=0; i < command.frames[1].intValue; i++)
					state.removeItem(entry);
			}
		}
		else if ( isEqual(command.typeCode, 81) )
		{
			ListEntry entry = state.findItemDefinition(command.frames[0].strValue);
			if (entry != null)
			{
				for(int i=0; i < command.frames[1].intValue; i++)
					state.addItemToInventory(entry);
			}
			else
			{
				logWarning( new StringBuffer().append("Item definition ")
									.append(command.frames[0].strValue)
									.append(" not found").toString() );
			}
		}
		else if ( isEqual(command.typeCode, 82) )
		{
			Animator sprite = sprites.findSprite(command.frames[0].strValue);
			if (sprite != null)
			{
				sprite.state = 0;
			}
		}
		else if ( isEqual(command.typeCode, 83) )
		{
			Animator sprite = sprites.findSprite(command.frames[0].strValue);
			if (sprite != null)
			{
				// Holds until the instance reports finished. A missing instance lets the script
				// continue.
				return sprite.finished;
			}
		}
		else if ( isEqual(command.typeCode, 84) )
		{
			game.shakeCamera(command.frames[0].intValue, command.frames[1].intValue);
		}
		else if ( isEqual(command.typeCode, 85) )
		{
			TouchPad touchPad = map.findTouchPad(command.frames[0].strValue);
			if (touchPad != null)
			{
				return touchPad.hasMoves() == false;
			}
		}
		else if ( isEqual(command.typeCode, 86) )
		{
			// The first two arguments are tile coordinates multiplied by the tile width and
			// height, e.g. column 2 with 16-pixel tiles gives 32. The other four go to Particle
			// unchanged.
			Particle audioText = new Particle(command.frames[0].intValue * map.getTileWidth(),
			                                  command.frames[1].intValue * map.getTileHeight(),
			                                  command.frames[2].intValue, command.frames[3].intValue,
			                                  command.frames[4].intValue, command.frames[5].intValue);
			
			resources.effects.addElement(audioText);
		}
		else if ( isEqual(command.typeCode, 87) )
		{
			if (resources.effects.size() > 0)
				return false;
		}
		else if ( isEqual(command.typeCode, 88) )
		{
			//	DELETE OBJECT PROPERTY
			Widget object = map.findWidget(command.frames[0].strValue);
			if (object != null)
			{
				// Argument 1 indexes objectProperties, so it must be 0 to 12. options holds these
				// same shared entries, so the matching one is removed.
				object.options.removeElement(objectProperties[command.frames[1].intValue]);
			}
		}
		else if ( isEqual(command.typeCode, 89) )
		{
			StopWatch timer = state.findTimer(command.frames[0].strValue);
			if (timer != null)
			{
				//	NOTE::END OF FRAME
				return timer.getElapsed() >= command.frames[1].intValue;
			}
		}
		else if ( isEqual(command.typeCode, 90) )
		{
			resources.effects.removeAllElements();
		}
		else if ( isEqual(command.typeCode, 91) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			// Applies only while the actor isn't auto-animating, and needs a sprite set earlier by
			// setPlayerSprite.
			if (actor != null && !actor.autoAnimate)
			{
				actor.sprite.setState(command.frames[1].strValue);
			}
		}
		else if ( isEqual(command.typeCode, 92) )
		{
			// The time of day is stored in CONST_TIME_OF_DAY before the pending map is recorded.
			int timeOfDay = command.frames[2].intValue;
			state.setInt("CONST_TIME_OF_DAY", timeOfDay);
			GameScreen.setPendingMap(command.frames[0].intValue, command.frames[1].strValue);
		}
		else if ( isEqual(command.typeCode, 93) )
		{
			Animator sprite = sprites.findSprite(command.frames[0].strValue);
			if (sprite != null)
			{
				sprites.activeSprites.removeElement(sprite);
			}
		}
		else if ( isEqual(command.typeCode, 94) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null && actor.autoAnimate)
			{
				actor.autoAnimate = false;
			}
		}
		else if ( isEqual(command.typeCode, 95) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				actor.autoAnimate = true;
			}
		}
		else if ( isEqual(command.typeCode, 96) )
		{
			// Clears only the bank at state.bankIndex.
			state.skillBanks[state.bankIndex].removeAllElements();
		}
		else if ( isEqual(command.typeCode, 97) )
		{
			GameScreen.pendingTarget = new Position(TileCollider.divFixed(command.frames[0].intValue * map.getTileWidth(), map.getTileWidth()),
			                                        TileCollider.divFixed(command.frames[1].intValue * map.getTileHeight(), map.getTileHeight()));

		}
		else if ( isEqual(command.typeCode, 98) )
		{
			// The second argument matters only as -1, which passes true.
			SoundManager.playMusic(command.frames[0].intValue, command.frames[1].intValue == -1);
		}
		else if ( isEqual(command.typeCode, 99) )
		{
			SoundManager.requestEffect(command.frames[0].intValue);
		}
		else if ( isEqual(command.typeCode, 100) )
		{
			SoundManager.stopMusic();
		}
		else if ( isEqual(command.typeCode, 101) )
		{
			SoundManager.vibrate2(command.frames[0].intValue);
		}
		else if ( isEqual(command.typeCode, 102) )
		{
			// Tests the same direction pairs that setPlayerDirection writes. A missing actor or a
			// value outside 0 to 7 counts as false.
			Pointer actor = state.findPointer(command.frames[0].strValue);
			boolean result = false;
			if (actor != null)
			{
				switch(command.frames[1].intValue)
				{
					case 0:
					{
						result = actor.dirX == 0 && actor.dirY == 1;
					}
					break;
					case 1:
					{
						result = actor.dirX == -1 && actor.dirY == 1;
					}
					break;
					case 2:
					{
						result = actor.dirX == -1 && actor.dirY == 0;
					}
					break;
					case 3:
					{
						result = actor.dirX == -1 && actor.dirY == -1;
					}
					break;
					case 4:
					{
						result = actor.dirX == 0 && actor.dirY == -1;
					}
					break;
					case 5:
					{
						result = actor.dirX == 1 && actor.dirY == -1;
					}
					break;
					case 6:
					{
						result = actor.dirX == 1 && actor.dirY == 0;
					}
					break;
					case 7:
					{
						result = actor.dirX == 1 && actor.dirY == 1;
					}
					break;
					default:
					break;
				}
			}
			
			branchOn(result, item);
		}
		else if ( isEqual(command.typeCode, 103) )
		{
			// Only the value 1 turns effects on; any other value turns them off.
			map.fxEnabled = (command.frames[0].intValue == 1);
		}
		else if ( isEqual(command.typeCode, 104) )
		{
			game.startFadeOut();
		}
		else if ( isEqual(command.typeCode, 105) )
		{
			// Holds until the named script is disabled. An unknown name lets the script continue.
			ToggleItem other = findScript(command.frames[0].strValue);
			if(other != null)
				return !other.selected;
		}
		else if ( isEqual(command.typeCode, 106) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				// Adds the raw value to the position with no shift by 8, so in setPlayerPosition's
				// scale, 128 is half of one tile step.
				actor.moveToX(actor.getX() + command.frames[1].intValue, map);
			}
		}
		else if ( isEqual(command.typeCode, 107) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				actor.moveToY(actor.getY() + command.frames[1].intValue, map);
			}
		}
		else if ( isEqual(command.typeCode, 108) )
		{
			Pointer actor = state.findPointer(command.frames[0].strValue);
			if (actor != null)
			{
				actor.shadow = command.frames[1].intValue == 1;
			}
		}
		else if ( isEqual(command.typeCode, 109) )
		{
			// nextInt returns 0 to width minus 1, so map.width must be positive.
			state.setInt(command.frames[0].strValue, GameScreen.random.nextInt(map.width));
		}
		else if ( isEqual(command.typeCode, 110) )
		{
			state.setInt(command.frames[0].strValue, GameScreen.random.nextInt(map.height));
		}
		
		return true;
	}
	
	/**
	 * Clears the object's tiles, disables it and takes its touch area out of map.triggers. When no
	 * widget has this key it changes nothing and returns false.
	 */
	public boolean deleteObject(String key)
	{
		Widget object = map.findWidget(key);
		if (object != null)
		{
			object.layout(map, -1, -1, 0);
			object.enabled = false;
			
			TouchPad touchPad = map.findTouchPad(key);
			if (touchPad != null)
			{
				// The touch area is removed from the map list and also made passable, since other
				// references may still hold it.
				map.triggers.removeElement(map.findTouchPad(key));
				touchPad.solid = false;
			}
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Lays the widget out at cell i, j and places any touch area with the same key at the matching
	 * spot, scaled by the tile size. The touch area moves even when the widget is missing, but the
	 * result reports only the widget.
	 */
	public boolean moveObject(String key, int i, int j)
	{
		Widget object = map.findWidget(key);
		if (object != null)
		{
			object.layout(map, i, j, 0);
		}
		
		//	TRY TO FIND AND MOVE TOUCHPAD
		TouchPad touchPad = map.findTouchPad(key);
		
		if (touchPad != null)
		{
			touchPad.placeAll(TileCollider.divFixed(map.getTileWidth(), map.getTileWidth()) * i,
			                  TileCollider.divFixed(map.getTileHeight(), map.getTileHeight()) * j,
			                  map.getTileWidth(), map.getTileHeight());
		}
		
		return (object != null);
	}
	
	/**
	 * Makes one actor the only active one and the player. An unknown key clears state.player but
	 * leaves every actor's active flag as it was.
	 */
	public boolean setCurrentActor(String key)
	{
		Pointer actor = state.findPointer(key);
		if (actor != null)
		{
			for(int i=0; i < state.getPointers().size(); i++)
			{
				((Pointer)state.getPointers().elementAt(i)).active = false;
			}
			
			actor.active = true;
			state.player = actor;
			
			return true;
		}
		else
			state.player = null;
		
		return false;
	}
	
	//	CONDITIONAL CALLS
	private boolean branchOn(boolean condition, ToggleItem item)
	{
		// On a false condition, moves current to the matching else, or to the endif when there is
		// none, so the caller's increment starts just past it. On true, current stays, and the
		// next step enters the body.
		boolean retVal = true;
		if (!condition)
		{
			int index = findElse(item.current);
			item.current += index - item.current;
			retVal = false;
		}
		return retVal;
	}
	
	private void skipToElse(ToggleItem item)
	{
		// Moves current to the endif that closes the block this else belongs to.
		int index = findEndIf(item.current);
		item.current += index - item.current;
	}
	
	//	DEBUG
	private void logWarning(String str)
	{
	}
	
	/**
	 * Scans forward from n + 1, going one level deeper at each conditional and one level up at
	 * each endif. It stops at the endif that drops the count below zero. For n = 5 with an if at
	 * 6, an endif at 7 and an endif at 8, the count goes 1, 0, -1, and 8 is returned. Every block
	 * needs its endif later in instructions.
	 */
	private int findEndIf(int n)
	{
		int index = n;
		int rank = 0;
		boolean done = false;
		
		while (!done)
		{
			index++;
			
			Sequence tempSequence = (Sequence)instructions.elementAt(index);
			
			if (tempSequence.dirty)
				rank++;
			if ( isEqual(tempSequence.typeCode, 10) )
				rank--;
			
			if (rank < 0)
				done = true;
		}
		
		return index;
	}
	
	/**
	 * Looks between n and its matching endif for an else at depth 0, ignoring any inside nested
	 * conditionals, and returns the endif index when none is found. The loop doesn't stop at a
	 * match, so the last depth-0 else wins.
	 */
	private int findElse(int n)
	{
		int index = n;
		int rank = 0;
		int start = index;
		int end = findEndIf(index);
		int retVal = end;
		
		for (int i= start; i < end; i++) 
		{
			index++;
			
			Sequence tempSequence = (Sequence)instructions.elementAt(index);
			
			if (tempSequence.dirty)
				rank++;
			
			if ( isEqual(tempSequence.typeCode, 10) )
				rank--;
			
			if ( isEqual(tempSequence.typeCode, 20) )
			{
				if (rank == 0)
					retVal = index;
			}
		}
		
		return retVal;
	}	
	
	private boolean isEqual(int a, int b)
	{
		return a == b;
	}
	
	/**
	 * Returns the text before the first '(', or the whole string when there is none. A string that
	 * starts with '(' gives null.
	 */
	public static String parseCommandName(String source)
	{
		String retVal = null;
		int index = source.indexOf("(", 0);
		if (index < 0)
			index = source.length();
		if (index > 0)
			retVal = source.substring(0, index);
		return retVal;
	}
	
	//	LOGIC CALLS
	public void setFunctionOwner(String function, ActionEntry owner)
	{
		// Stores the action's name as the function's pendingAction. For example, passing
		// objectProperties[11] makes ifAction(USE) true in that function's next callFunction run.
		MenuItem item = findFunction(function);
		if (item != null)
		{
			item.pendingAction = owner.name;
		}
		else
			logWarning( new StringBuffer().append("Function ")
					.append(function)
					.append(" not found").toString() );
	}
	
	public void linkItems(ListEntry a, ListEntry b)
	{
		// Links both ways: the function named by a's key gets b's key, and the one named by b's
		// key gets a's. Either function can then test ifCombine against the other item. A missing
		// function is skipped.
		MenuItem item = findFunction(a.key);
		MenuItem item2 = findFunction(b.key);
		
		if (item != null)
		{
			item.pendingCombine = b.key;
		}
		
		if (item2 != null)
		{
			item2.pendingCombine = a.key;
		}
	}
	
	public void linkObjectItem(Widget obj, ListEntry item) 
	{
		// One-way link: only the function named by the object's caption gets the item's key.
		MenuItem function = findFunction(obj.caption);
		if (function != null)
		{
			function.pendingCombine = item.key;
		}
	}
	
	//	QUERY
	public boolean isCombined()
	{
		// Reports the flag as of the latest updateScripts pass, including any ifCombine or combine
		// match run since then.
		return combined;
	}
}
