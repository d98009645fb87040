import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameScreen is the top-level gameplay controller. It owns the current map, the
// script runners, input states, dialogs, selection menus, save/load glue,
// and the per-frame camera update.
public class GameScreen {
   // Default maximum camera step distance in fixed-point camera units.
   public static int DEFAULT_CAMERA_LIMIT = 16384;

   // Facing direction values assigned to facing when a map is entered.
   public static int FACING_NONE = 0;
   public static int FACING_UP = 1;
   public static int FACING_RIGHT = 2;
   public static int FACING_DOWN = 3;
   public static int FACING_LEFT = 4;

   // Static icons and pulse glows are loaded once for the selected item menu.
   public static Image[] actionIcons = new Image[5];
   public static Image[][] actionGlows = new Image[4][];
   public static int iconHeight;
   public static int iconWidth;

   // Inventory icon and dialog portrait sprite sheets.
   private SpriteSheet inventoryImage;
   private SpriteSheet portraitImage;

   // Current gameplay UI state and active map.
   public int state = -1;
   private GameMap currentMap = null;
   private static int pendingMapId = -1;
   private static String scriptName = null;

   // Camera state: the lock flag set while shaking and the smoothed camera position.
   private boolean cameraLocked = false;
   public static int facing = 0;
   private Position camera;
   // Maximum smoothing distance in fixed-point camera units.
   public int cameraLimit = DEFAULT_CAMERA_LIMIT;

   public static Position pendingTarget = null;
   public Widget focusObject = null;
   public Position focusPoint = null;
   public Pointer focusActor = null;
   private boolean titleVisible = false;
   private int titleTimer = 0;
   public String[] deletedObjects;
   public boolean cutscene = false;
   private int barOffset = 0;
   // Bar fade pacing values.
   private int barSpeed = 100;
   public boolean fadingOut = false;
   int fadeStep = 100;
   int fadeLevel = 0;

   // Camera shake timer and range.
   private long shakeStart = 0L;
   private long shakeDuration = 0L;
   int shakeRange = 0;

   // Random generator used for camera shake and fallback phrases.
   public static final TimeSeededRandom random = new TimeSeededRandom();

   // Core systems shared by all gameplay UI states.
   private DialogQueue dialogQueue;
   private DialogText dialogTexts;
   private SpriteManager spriteRenderer;

   // Two script managers isolate map-owned object callbacks from scene/global scripts.
   public ScriptManager initScriptRunner;
   public ScriptManager scriptRunner;
   public ConstantsTable constants;

   // The item/action carousel and current selection cursor.
   public Carousel scrollMenu;
   boolean targetingMode = false;
   private ListEntry selectedItem = null;
   private ListEntry secondItem = null;
   public ActionEntry pendingAction = null;
   private int selectedIndex = -1;
   private int selectedActionType = 0;
   private String[] descriptionLines = null;
   private String[] hintLines = null;

   // UI redraw/animation flags for action menu entrance and exit.
   private static boolean needsRedraw = false;
   private String[] randomPhrases;
   private static int SLIDE_DURATION = 250;
   private boolean menuAnimating = false;
   private int animTimer = 0;
   private boolean animForward = false;
   private int iconFrame = 0;

   // Constructs the game screen and loads shared resources used by all maps.
   public GameScreen() {
      try {
         loadImages();

         // Advance the loading screen after the first static-resource bundle.
         GameView.advanceProgress();
         this.constants = new ConstantsTable();
         this.dialogTexts = new DialogText();
         this.dialogQueue = new DialogQueue(this, this.dialogTexts, this.portraitImage);

         // Advance loading after dialog/portraits finish.
         GameView.advanceProgress();
         this.spriteRenderer = new SpriteManager();
         this.camera = new Position();
         this.deletedObjects = new String[this.dialogTexts.count];

         for(int i = 0; i < this.deletedObjects.length; ++i) {
            this.deletedObjects[i] = new String();
         }

         this.randomPhrases = StringTable.getArray(0);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Loads map display data, resolved assets, dialog section, script init, and start actors.
   public void loadMap(int mapId) {
      // When no map has been loaded yet, 0 is recorded as the previous map.
      if (this.currentMap == null) {
         // Remember the previous map id.
         this.constants.setInt("CONST_LAST_MAP", 0);
      } else {
         this.constants.setInt("CONST_LAST_MAP", this.currentMap.id);
      }

      // Remove old map resources before the next map is resolved and allocated.
      this.unloadMap();

      // Clear any camera target left over from before the map was loaded.
      pendingTarget = null;
      // The map file, the script file and the id all derive from mapId. For example, map 3 loads
      // "/3.exm" and "/3.msx".
      this.currentMap = TileCollider.createLevel("/" + mapId + ".exm", mapId, "/" + mapId + ".msx", GameView.screenWidth, GameView.screenHeight, this.constants.findInt("CONST_TIME_OF_DAY").intValue());

      // At least one tile row and large enough to cover the soft-key bar.
      GameView.cutsceneBarHeight = Math.max(this.currentMap.getTileHeight(), GameView.iconHeight + 2 + 1);

      // Advance the loading screen after the map display file is parsed.
      GameView.advanceProgress();
      this.dialogTexts.loadSection(mapId);

      // Advance the loading screen after map-specific dialog labels are selected.
      GameView.advanceProgress();
      this.initScriptRunner.startScene(this.currentMap, scriptName);

      // Advance the loading screen after map-scoped scripts are initialized.
      GameView.advanceProgress();

      // Reset camera fixed-point state for the newly loaded viewport.
      this.camera = new Position();
      TileCollider.setScrollX(0);
      TileCollider.setScrollY(0);
      // Mirror current viewport size into TileCollider.
      TileCollider.screenWidth = GameView.screenWidth;
      TileCollider.screenHeight = GameView.screenHeight;
      this.deleteSavedObjects();
      // Center on the actor and derive the facing from its direction.
      Pointer actor = this.getActiveActor();
      if (actor != null) {
         if (pendingTarget == null) {
            this.setCameraTarget(actor.getX(), actor.getY());
         }

         // The checks run in order, so the dirY axis overrides the dirX axis when both are
         // non-zero. For example, dirX=1 and dirY=1 gives FACING_DOWN.
         if (actor.dirX == -1) {
            facing = FACING_LEFT;
         }

         if (actor.dirX == 1) {
            facing = FACING_RIGHT;
         }

         if (actor.dirY == -1) {
            facing = FACING_UP;
         }

         if (actor.dirY == 1) {
            facing = FACING_DOWN;
         }
      }

      // A target set during initialization, such as by a scene script, takes priority over
      // centering on the actor.
      if (pendingTarget != null) {
         this.setCameraTarget(pendingTarget.column, pendingTarget.row);
      }

      this.titleTimer = 1000;
      this.titleVisible = true;
      this.setState(1);
   }

   // Centers the camera on the given fixed-point position.
   public void setCameraTarget(int cameraX, int cameraY) {
      // The scroll is set so the given fixed-point point lands at the screen center. Both values
      // are converted with the current tile size.
      TileCollider.setScrollX(cameraX - TileCollider.divFixed(GameView.centerX, this.currentMap.getTileWidth()));
      TileCollider.setScrollY(cameraY - TileCollider.divFixed(GameView.centerY, this.currentMap.getTileHeight()));
      this.camera.column = TileCollider.getScrollX();
      this.camera.row = TileCollider.getScrollY();
   }

   // Loads the per-map lists of deleted objects from the record store.
   private void loadDeletedObjects() {
      // A missing record leaves every entry as the empty string set up in the constructor.
      byte[] data = SaveStore.load("DDF5_REMOVED");
      if (data != null) {
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bais);

         try {
            for(int i = 0; i < this.dialogTexts.count; ++i) {
               // Entries are read in the same order and count that saveDeletedObjects wrote them. A short
               // or corrupt record stops the read at the failing entry, and later entries keep
               // their previous values.
               this.deletedObjects[i] = dis.readUTF();
            }

            dis.close();
            dis = null;
         } catch (IOException ignored) {
         }

      }
   }

   // Runs delete commands previously recorded for the current map.
   private void deleteSavedObjects() {
      // deletedObjects is indexed by map id minus one, so map ids start at 1 and must not exceed
      // dialogTexts.count.
      if (this.deletedObjects[this.currentMap.id - 1].length() > 0) {
         StringBuffer cmds = new StringBuffer(this.deletedObjects[this.currentMap.id - 1]);
         int searchPos = 0;
         // The record is a list of object names, each ending with ';'. Text after the last ';' is
         // ignored. For example, "a;b;" deletes a and then b.
         int tokenEnd = cmds.toString().indexOf(';');

         while(tokenEnd != -1) {
            this.initScriptRunner.deleteObject(cmds.toString().substring(searchPos, tokenEnd));
            searchPos = tokenEnd + 1;
            tokenEnd = cmds.toString().indexOf(';', searchPos);
         }

      }
   }

   // Persists all per-map lists of deleted objects to the record store.
   private void saveDeletedObjects() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);

         for(int i = 0; i < this.dialogTexts.count; ++i) {
            dos.writeUTF(this.deletedObjects[i]);
         }

         // A failed store throws AppError, which is not an IOException, so it propagates to the
         // caller instead of being ignored.
         if (!SaveStore.save("DDF5_REMOVED", baos.toByteArray())) {
            throw new AppError("error while saving all to record store");
         }

         dos.close();
      } catch (IOException ignored) {
      }

   }

   // Releases the map and script resources.
   public void dispose() {
      this.unloadMap();
      if (this.initScriptRunner != null) {
         this.initScriptRunner.release();
      }

      if (this.scriptRunner != null) {
         this.scriptRunner.release();
      }

      this.spriteRenderer = null;
      this.constants = null;
   }

   // Clears map-owned runtime objects before loading another area.
   private void unloadMap() {
      // Drop script camera focus and leave cutscene mode.
      this.resetCamera();
      this.endCutscene();
      // Drop queued dialogs tied to the previous map.
      this.dialogQueue.clear();
      if (this.currentMap != null) {
         this.currentMap.unload();
         this.currentMap = null;
         this.constants.actors.removeAllElements();
         this.constants.quests.removeAllElements();
         this.spriteRenderer.clear();
         System.gc();
      }

      if (this.initScriptRunner != null) {
         this.initScriptRunner.reset();
      }

   }

   // Starts a fresh game from map 1 after creating script runners.
   public void startGame() {
      // scriptRunner must exist before loadMap runs. initScriptRunner must also be created first,
      // because loadMap calls startScene on it.
      this.scriptRunner = new ScriptManager(this, this.constants, this.dialogQueue, this.spriteRenderer);
      this.scriptRunner.startScriptFile("/0.msx", "initScript");
      this.initScriptRunner = new ScriptManager(this, this.constants, this.dialogQueue, this.spriteRenderer);
      scriptName = "initGame";
      // CONST_TIME_OF_DAY is read by loadMap when it creates the level, so it is set before that
      // call.
      this.constants.setInt("CONST_TIME_OF_DAY", 1);
      this.constants.setInt("CONST_FULLVERSION", 0);
      this.constants.setInt("CONST_TOUCHVERSION", 0);
      this.loadMap(1);
      this.saveDeletedObjects();
   }

   // Loads UI image sheets and static icon buffers.
   public void loadImages() {
      this.portraitImage = new SpriteSheet("/portraits.png", -1);
      this.inventoryImage = new SpriteSheet("/inventory.png", -1);
      this.scrollMenu = new Carousel(this.inventoryImage, GameView.guiIcons);
      actionIcons = ImageTools.loadImageArray("/gui_action_icons.xpak");
      actionGlows[0] = ImageTools.loadImageArray("/gui_action_glows.xpak");
      iconWidth = actionGlows[0][0].getWidth();
      iconHeight = actionGlows[0][0].getHeight();

      // Precompute dithered highlight frames used during the selected-icon pulse.
      for(int i = 1; i < 3; ++i) {
         // Dither amount falls with i: i=1 gives 100-33=67, and i=2 gives 100-66=34. Slot 3 is
         // never filled.
         int amount = 100 - i * 100 / 3;
         actionGlows[i] = ImageTools.ditherImages(actionGlows[0], amount);
      }

   }

   // Queues a map id/script pair; the map is loaded on the next update.
   public static void setPendingMap(int mapId, String script) {
      pendingMapId = mapId;
      scriptName = script;
   }

   // Resolves player movement and fires the trigger action of the object the player enters.
   private void checkTriggers() {
      Pointer actor = this.constants.player;
      if (actor != null) {
         TileCollider.moveAndResolve(this.currentMap, actor, this.constants);
         // Update the object under the player's feet.
         boolean moved = TileCollider.updateSelection(this.currentMap, TileCollider.mulFixed(actor.getX(), this.currentMap.getTileWidth()) - actor.sprite.model.sheet.offsetX + this.currentMap.getTileWidth() / 2, TileCollider.mulFixed(actor.getY(), this.currentMap.getTileHeight()) - actor.sprite.model.sheet.offsetY + this.currentMap.getTileHeight() / 2, TileCollider.mulFixed(actor.getY(), this.currentMap.getTileHeight()) - actor.sprite.model.sheet.offsetY + this.currentMap.getTileHeight() - 1, facing, 3);
         TileCollider.pushPads(this.currentMap, actor, this.currentMap.triggers, this.constants.actors);
         TileCollider.clearPadFlags(this.currentMap);
         if (moved) {
            needsRedraw = true;
            // objectProperties[1] names the action that fires when the object is entered. It runs
            // only for autoTrigger maps, and only on the frame the selection changed.
            if (this.currentMap.selectedObject != null && this.currentMap.insideSelected) {
               for(int item = 0; item < this.currentMap.selectedObject.options.size(); ++item) {
                  if (((ActionEntry)this.currentMap.selectedObject.options.elementAt(item)).name.equals(ScriptManager.objectProperties[1].name)) {
                     this.initScriptRunner.setFunctionOwner(this.currentMap.selectedObject.caption, ScriptManager.objectProperties[1]);

                     // A script failure is printed but does not stop movement handling for this
                     // frame.
                     try {
                        this.initScriptRunner.callFunction(this.currentMap.selectedObject.caption);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            }
         }

      }
   }

   // Returns the only actor currently controlled by input.
   public Pointer getActiveActor() {
      return this.constants.player;
   }

   // Draws the selected object/NPC action menu above the bottom soft-key bar.
   public void paintObjectActions(Graphics g) {
      if (this.currentMap.selectedObject != null) {
         this.paintActionList(g, this.currentMap.selectedObject.options);
      }

   }

   // Draws the action list of the selected inventory item.
   private void paintItemActions(Graphics g) {
      if (this.selectedItem != null) {
         this.paintActionList(g, this.selectedItem.items);
      }

   }

   // Measures a visible action list, accounting for the separator image height.
   private int actionListHeight(Vector items) {
      int count = countVisible(items);
      // The height is count icons plus count-1 separators plus a 4-pixel margin. For example, 3
      // icons of 20 px with 6 px separators give 60+12+4 = 76.
      return count * iconHeight + (count - 1) * GameView.guiIcons[0].getHeight() + 4;
   }

   // Draws a bottom-aligned action list with arrow adornments around the selected icon.
   private void paintActionList(Graphics g, Vector items) {
      int index = 0;
      int actionsSize = countVisible(items);
      int height = this.actionListHeight(items);
      int y = GameView.screenHeight - GameView.iconHeight - 2 - height;
      int arrowHeight = GameView.guiIcons[0].getHeight();
      int arrowX = 2 + (iconWidth >> 1);
      Utils.tileImage(g, GameView.getTransparency(), 0, y, iconWidth + 2, height);
      // Entries are drawn bottom-up, so the first visible action sits lowest, just above the
      // soft-key bar.
      int rowY = y + height - 2 - iconHeight;

      for(int i = 0; i < items.size(); ++i) {
         ActionEntry action = (ActionEntry)items.elementAt(i);
         if (action.visible) {
            g.drawImage(actionIcons[action.icon], 2, rowY, 20);
            if (index == this.selectedIndex) {
               // Only actionGlows[0..2] are filled by loadImages, so frame 3 finds a null slot and
               // draws no glow; the pulse fades out at its peak phase.
               if (actionGlows[this.iconFrame] != null) {
                  g.drawImage(actionGlows[this.iconFrame][action.icon], 2, rowY, 20);
               }

               // The up arrow appears only if more entries lie above, and the down arrow only if
               // the cursor is not on the lowest entry.
               if (index < actionsSize - 1) {
                  g.drawImage(GameView.guiIcons[0], arrowX, rowY - arrowHeight - 2 + 1, 17);
               }

               if (index > 0) {
                  g.drawImage(GameView.guiIcons[2], arrowX, rowY + iconHeight + 2, 17);
               }
            }

            rowY -= iconHeight + arrowHeight;
            ++index;
         }
      }

   }

   // Draws the interactive gameplay layer stack from background to top actor/trigger overlays.
   public void paintWorld(Graphics g) {
      g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
      this.spriteRenderer.updateAll();
      this.currentMap.update();
      this.updateObjects();
      this.currentMap.drawLayersOfType(g, 0);
      this.paintObjects(g, 0);
      this.paintSprites(g, 0);
      this.paintActors(g);
      this.paintSprites(g, 1);
      this.currentMap.drawLayersOfType(g, 1);
      this.paintObjects(g, 1);
      this.paintSprites(g, 2);
      this.dialogQueue.drawEffects(g, this.currentMap);
      if (this.currentMap.fxEnabled && this.currentMap.hasFog) {
         this.currentMap.drawLayersOfType(g, 2);
      }

   }

   // Draws all map sprites assigned to one visual layer.
   private void paintSprites(Graphics g, int layer) {
      this.spriteRenderer.drawLayer(g, this.currentMap, layer);
   }

   // Draws active touch pads for the requested pass.
   private void paintObjects(Graphics g, int pass) {
      for(int i = 0; i < this.currentMap.triggers.size(); ++i) {
         TouchPad touchPad = (TouchPad)this.currentMap.triggers.elementAt(i);
         if (touchPad.active) {
            if (pass == 0) {
               touchPad.drawDownPoints(g, this.currentMap.getView(), this.currentMap);
            } else if (pass == 1) {
               touchPad.drawUpPoints(g, this.currentMap.getView(), this.currentMap);
            }
         }
      }

   }

   // Lets every touch pad process its actions before rendering.
   private void updateObjects() {
      for(int i = 0; i < this.currentMap.triggers.size(); ++i) {
         ((TouchPad)this.currentMap.triggers.elementAt(i)).processMoves(this.currentMap);
      }

   }

   // Updates and draws actors, selecting their walking or idle animation.
   private void paintActors(Graphics g) {
      this.constants.updateActors();

      for(int i = 0; i < this.constants.getPointers().size(); ++i) {
         Pointer actor = (Pointer)this.constants.getPointers().elementAt(i);
         if (actor.sprite != null) {
            // Convert fixed-point actor position to pixel coordinates.
            int x1 = actor.getX() * this.currentMap.getTileWidth() >> 8;
            int y1 = actor.getY() * this.currentMap.getTileHeight() >> 8;
            actor.sprite.x = x1 - TileCollider.getScrollX();
            actor.sprite.y = y1 - TileCollider.getScrollY();
            if (!actor.active) {
               actor.update(this.currentMap);
            }

            // Actors at negative tile coordinates are neither animated nor drawn.
            if (actor.sprite != null && x1 / this.currentMap.getTileWidth() >= 0 && y1 / this.currentMap.getTileHeight() >= 0) {
               if (actor.autoAnimate) {
                  this.updateActorFrame(actor);
               }

               actor.sprite.update();
               if (actor.autoAnimate) {
                  if (actor.walking) {
                     actor.sprite.setState("Walk");
                  } else {
                     actor.sprite.setState("Idle");
                  }
               }

               if (actor.sprite.model != null && Utils.isOnScreen(actor.sprite.x, actor.sprite.y, actor.sprite.model.cellWidth, actor.sprite.model.cellHeight)) {
                  this.spriteRenderer.drawSprite(g, actor.sprite);
               }
            }
         }
      }

   }

   // Selects the animation direction used by the sprite model from the actor's direction.
   private void updateActorFrame(Pointer actor) {
      if (actor.dirX == 0 && actor.dirY == -1) {
         actor.sprite.direction = 4;
      }

      if (actor.dirX == 1 && actor.dirY == -1) {
         actor.sprite.direction = 5;
      }

      if (actor.dirX == 1 && actor.dirY == 0) {
         actor.sprite.direction = 6;
      }

      if (actor.dirX == 1 && actor.dirY == 1) {
         actor.sprite.direction = 7;
      }

      if (actor.dirX == 0 && actor.dirY == 1) {
         actor.sprite.direction = 0;
      }

      if (actor.dirX == -1 && actor.dirY == 1) {
         actor.sprite.direction = 1;
      }

      if (actor.dirX == -1 && actor.dirY == 0) {
         actor.sprite.direction = 2;
      }

      if (actor.dirX == -1 && actor.dirY == -1) {
         actor.sprite.direction = 3;
      }

   }

   // Top-level frame renderer: updates scripts/camera, draws the world, then overlays the active UI state.
   public void render(Graphics g) {
      if (this.initScriptRunner != null) {
         this.initScriptRunner.updateScripts();
      }

      if (this.scriptRunner != null) {
         this.scriptRunner.updateScripts();
      }

      g.setColor(0);
      g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
      // Move the smoothed camera, then apply any shake.
      this.updateCamera();
      this.jitterCamera();
      if (this.currentMap != null) {
         // Pan the map opposite to the camera scroll.
         this.currentMap.offsetX = -TileCollider.getScrollX();
         this.currentMap.offsetY = -TileCollider.getScrollY();
         // Paint the world first so HUD and dialog remain visible above it.
         this.paintWorld(g);
         if (this.titleVisible) {
            int panelWidth = GameView.screenWidth - 4;
            int panelHeight = 3 * GameView.fontBase.height;
            GameView.drawPanel(2, GameView.centerY - (panelHeight >> 1), panelWidth, panelHeight);
            GameView.fontBase.drawString(g, this.dialogTexts.getTitle(), GameView.centerX, GameView.centerY, 3);
         }

         if (GameView.isIdle()) {
            if (this.cutscene) {
               this.paintCutsceneBars(g);
            } else {
               this.barOffset = 0;
               this.paintDescriptionAndHint(g);
            }

            // Slide the carousel in or out while the menu animates.
            if (this.menuAnimating) {
               int menuOffset = 0;
               // stepTime is the milliseconds per pixel of slide. For example, with 250 ms and
               // 50-pixel items it is 5, so the menu moves 1 pixel every 5 ms. The item height
               // must not exceed SLIDE_DURATION, or stepTime becomes 0 and the division fails.
               int stepTime = SLIDE_DURATION / this.scrollMenu.getItemHeight();
               if (this.animTimer > 0) {
                  if (this.animForward) {
                     // Opening slides the menu from one item-height above the screen down to 0.
                     // Closing slides it from 0 upward, and menuAnimating is cleared only when
                     // closing reaches 0.
                     menuOffset = -this.scrollMenu.getItemHeight() + (SLIDE_DURATION - this.animTimer) / stepTime;
                  } else {
                     menuOffset = -(SLIDE_DURATION - this.animTimer) / stepTime;
                  }

                  this.animTimer = Math.max(0, this.animTimer - GameView.frameDelta);
                  if (!this.animForward && this.animTimer == 0) {
                     this.menuAnimating = false;
                  }
               }

               if (this.targetingMode) {
                  this.scrollMenu.drawCarousel(g, GameView.getTransparency(), this.constants.getCombinable(this.selectedItem), 0, menuOffset, GameView.screenWidth);
               } else {
                  this.scrollMenu.drawCarousel(g, GameView.getTransparency(), this.constants.getInventory(), 0, menuOffset, GameView.screenWidth);
               }
            }

            switch (this.state) {
               case 1: {
                  // In state 1 the left soft key shows an icon only while an object is selected;
                  // -1 means no icon.
                  int leftIcon = this.currentMap.hasSelectedObject() ? 6 : -1;
                  int rightIcon = 5;
                  if (!this.cutscene && this.constants.player != null) {
                     GameView.drawSoftKeyIcons(leftIcon, rightIcon);
                  }
                  break;
               }
               case 2:
                  this.paintItemActions(g);
                  if (!this.cutscene) {
                     GameView.drawSoftKeyIcons(4, 7);
                  }
                  break;
               case 3:
                  this.paintObjectActions(g);
                  if (!this.cutscene) {
                     GameView.drawSoftKeyIcons(4, 7);
                  }
                  break;
               case 4:
                  this.dialogQueue.draw(g, GameView.getTransparency());
                  if (DialogQueue.skipPending) {
                     GameView.drawSoftKeyLabels("#", null);
                  } else {
                     GameView.drawSoftKeyIcons(4, -1);
                  }
            }
         }
      }

      if (this.fadingOut) {
         this.paintFadeOut(g);
      }

   }

   // Resizes map viewport and camera transform.
   public void setViewportSize(int width, int height) {
      this.currentMap.setRegion(0, 0, width, height);
      GameView.cutsceneBarHeight = Math.max(this.currentMap.getTileHeight(), GameView.iconHeight + 2 + 1);
      this.updateCamera();
      this.dialogQueue.onResize(width, height);
   }

   // Draws the cutscene bars.
   private void paintCutsceneBars(Graphics g) {
      // The growth is frame-rate independent: 100 px/s times the frame delta in ms divided by
      // 1000. Integer division drops the movement on very short frames.
      if (this.barOffset < GameView.cutsceneBarHeight) {
         this.barOffset += this.barSpeed * GameView.frameDelta / 1000;
      }

      this.barOffset = Math.min(this.barOffset, GameView.cutsceneBarHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, GameView.screenWidth, this.barOffset);
      g.setColor(0, 0, 0);
      g.fillRect(0, GameView.screenHeight - this.barOffset, GameView.screenWidth, GameView.screenHeight);
   }

   // Computes follow-camera targets from actor, focused object, or focused point.
   private void updateCamera() {
      int xTarget = 0;
      int yTarget = 0;
      int xTargetBound = TileCollider.divFixed(this.currentMap.width * this.currentMap.getTileWidth() - GameView.screenWidth, this.currentMap.getTileWidth());
      int yTargetBound = TileCollider.divFixed(this.currentMap.height * this.currentMap.getTileHeight() - GameView.screenHeight, this.currentMap.getTileHeight());
      int xViewOrigin = 0;
      int yViewOrigin = 0;
      Pointer controlledActor = this.getActiveActor();
      if (controlledActor != null) {
         xTarget = controlledActor.getX();
         yTarget = controlledActor.getY();
      }

      if (this.focusActor != null) {
         xTarget = this.focusActor.getX();
         yTarget = this.focusActor.getY();
      } else if (this.focusObject != null) {
         xTarget = TileCollider.divFixed(this.focusObject.layoutX, this.currentMap.getTileWidth());
         yTarget = TileCollider.divFixed(this.focusObject.layoutY, this.currentMap.getTileHeight());
      } else if (this.focusPoint != null) {
         xTarget = TileCollider.divFixed(this.focusPoint.column * this.currentMap.getTileWidth(), this.currentMap.getTileWidth());
         yTarget = TileCollider.divFixed(this.focusPoint.row * this.currentMap.getTileHeight(), this.currentMap.getTileHeight());
      }

      // The target is positioned so the actor/focus point sits at the screen center.
      int tentativeXTarget = xTarget - TileCollider.divFixed(GameView.centerX, this.currentMap.getTileWidth());
      int tentativeYTarget = yTarget - TileCollider.divFixed(GameView.centerY, this.currentMap.getTileHeight());
      if (this.cutscene) {
         // In a cutscene, allow a one-row overscroll at the top and bottom.
         yTargetBound += TileCollider.divFixed(this.currentMap.getTileHeight(), this.currentMap.getTileHeight());
         yViewOrigin -= TileCollider.divFixed(this.currentMap.getTileHeight(), this.currentMap.getTileHeight());
      }

      // This guard comes after currentMap has already been dereferenced above, and it has no
      // effect.
      if (this.currentMap != null) {
      }

      // xTarget and yTarget are reused here to hold the absolute distance from the current camera
      // position to the wanted position, clamped to cameraLimit. That distance sets the step size.
      xTarget = this.camera.column - tentativeXTarget;
      yTarget = this.camera.row - tentativeYTarget;
      if (xTarget < 0) {
         xTarget *= -1;
      }

      if (yTarget < 0) {
         yTarget *= -1;
      }

      if (xTarget > this.cameraLimit) {
         xTarget = this.cameraLimit;
      }

      if (yTarget > this.cameraLimit) {
         yTarget = this.cameraLimit;
      }

      // The step size grows with the clamped distance to the target.
      xTarget *= 4;
      yTarget *= 4;
      int xStep = TileCollider.scaleForDensity(xTarget);
      int yStep = TileCollider.scaleForDensity(yTarget);
      // Move the current camera position one smooth step toward the target.
      if (this.camera.column < tentativeXTarget) {
         this.camera.column += xStep;
      } else if (this.camera.column > tentativeXTarget) {
         this.camera.column -= xStep;
      }

      if (this.camera.row < tentativeYTarget) {
         this.camera.row += yStep;
      } else if (this.camera.row > tentativeYTarget) {
         this.camera.row -= yStep;
      }

      // Keep the camera inside the map only while no shake is active.
      if (!this.cameraLocked) {
         if (this.camera.column < xViewOrigin) {
            this.camera.column = xViewOrigin;
         }

         if (this.camera.row < yViewOrigin) {
            this.camera.row = yViewOrigin;
         }

         if (this.camera.column > xTargetBound) {
            this.camera.column = xTargetBound;
         }

         if (this.camera.row > yTargetBound) {
            this.camera.row = yTargetBound;
         }
      }

      // Center axes that are smaller than the viewport by writing a negative scroll offset.
      if (this.currentMap.width * this.currentMap.getTileWidth() < GameView.screenWidth) {
         xTarget = TileCollider.divFixed(GameView.screenWidth, this.currentMap.getTileWidth());
         xViewOrigin = TileCollider.divFixed(this.currentMap.width * this.currentMap.getTileWidth(), this.currentMap.getTileWidth());
         this.camera.column = -((xTarget - xViewOrigin) / 2);
      }

      if (this.currentMap.height * this.currentMap.getTileHeight() < GameView.screenHeight) {
         // xTarget and xViewOrigin are reused here for the vertical axis; both already hold values
         // that are no longer needed.
         xTarget = TileCollider.divFixed(GameView.screenHeight, this.currentMap.getTileHeight());
         xViewOrigin = TileCollider.divFixed(this.currentMap.height * this.currentMap.getTileHeight(), this.currentMap.getTileHeight());
         this.camera.row = -((xTarget - xViewOrigin) / 2);
      }

      // Convert the fixed-point camera position back into scroll offsets.
      TileCollider.setScrollX(TileCollider.mulFixed(this.camera.column, this.currentMap.getTileWidth()));
      TileCollider.setScrollY(TileCollider.mulFixed(this.camera.row, this.currentMap.getTileHeight()));
   }

   // Main input dispatcher for the current gameplay UI state.
   public void handleInput() {
      switch (this.state) {
         case 1:
            if (this.cutscene || this.constants.player == null) {
               return;
            }

            if (KeyInput.isPressed(10)) {
               this.setState(2);
            } else if (!KeyInput.isPressed(9) && !KeyInput.isPressed(4)) {
               if (KeyInput.isPressed(22)) {
                  GameView.openPauseMenuIfIdle();
               } else {
                  this.checkTriggers();
               }
            } else if (this.currentMap.hasSelectedObject()) {
               this.setState(3);
            }
            break;
         case 2:
            // Moving the action cursor is disabled while a second item is being picked.
            if (this.selectedItem != null && !this.targetingMode && (KeyInput.isPressed(3) || KeyInput.isPressed(2))) {
               this.moveSelection(this.selectedItem.items, KeyInput.isPressed(2));
            }

            if (KeyInput.isPressed(10)) {
               if (!this.targetingMode) {
                  this.selectedItem = null;
                  this.secondItem = null;
                  this.setState(1);
               } else {
                  this.targetingMode = false;
                  this.secondItem = null;
                  needsRedraw = true;
               }
            } else {
               int previousIndex = this.selectedIndex;
               boolean previousPressed = KeyInput.isPressed(0);
               boolean nextPressed = KeyInput.isPressed(1);
               if (previousPressed) {
                  this.scrollMenu.selectPrevious();
                  needsRedraw = true;
               } else if (nextPressed) {
                  this.scrollMenu.selectNext();
                  needsRedraw = true;
               }

               if (!this.targetingMode) {
                  int selected = this.scrollMenu.getSelected();
                  // The carousel index may run past the inventory end, so it is clamped. An empty
                  // inventory gives index -1, and elementAt then throws.
                  int entryIndex = Math.min(this.constants.getInventory().size() - 1, selected);
                  if (previousIndex != entryIndex) {
                     Vector entryActions = ((ListEntry)this.constants.getInventory().elementAt(entryIndex)).items;
                     int visibleCount = 0;

                     for(int i = 0; i < entryActions.size(); ++i) {
                        if (((ActionEntry)entryActions.elementAt(i)).visible) {
                           ++visibleCount;
                        }
                     }

                     // When the new item has fewer visible actions, the cursor moves to its last
                     // one. selectedActionType -1 makes selectAction adopt that action's type.
                     if (this.selectedIndex >= visibleCount) {
                        this.selectedIndex = visibleCount - 1;
                        this.selectedActionType = -1;
                     }
                  }
               }
            }

            if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
               if (this.pendingAction != null) {
                  // Type 2 uses the item on the selected map object. Type 5 combines it with a
                  // second inventory item. The first confirm on type 5 only enters targeting mode,
                  // and a second confirm performs the combine.
                  if (this.pendingAction.type == 5 || this.pendingAction.type == 2) {
                     if (this.pendingAction.type == 2) {
                        if (this.currentMap.selectedObject != null && this.selectedItem != null) {
                           this.setState(1);
                           this.initScriptRunner.linkObjectItem(this.currentMap.selectedObject, this.selectedItem);
                           this.initScriptRunner.callFunction(this.currentMap.selectedObject.caption);
                           if (!this.initScriptRunner.isCombined()) {
                              this.dialogQueue.enqueue(this.randomPhrases[random.nextInt(this.randomPhrases.length)], this.getActiveActor(), 2);
                           } else {
                              this.selectedItem = null;
                           }
                        } else {
                           this.dialogQueue.enqueue(StringTable.get(0), this.constants.player, this.state);
                        }
                     } else if (this.constants.getCombinable(this.selectedItem).size() <= 0 && this.pendingAction.type == 5) {
                        if (null != this.selectedItem) {
                        }

                        this.dialogQueue.enqueue(StringTable.get(1), this.constants.player, this.state);
                     } else if (this.selectedItem != null && this.secondItem != null) {
                        this.scriptRunner.linkItems(this.selectedItem, this.secondItem);
                        this.scriptRunner.callFunction(this.selectedItem.key);
                        // Both items' scripts are called. A combine counts if either script
                        // reports success, and only then is the selection dropped.
                        boolean firstCombined = this.scriptRunner.isCombined();
                        this.scriptRunner.callFunction(this.secondItem.key);
                        boolean secondCombined = this.scriptRunner.isCombined();
                        if (!firstCombined && !secondCombined) {
                           this.dialogQueue.enqueue(this.randomPhrases[random.nextInt(this.randomPhrases.length)], this.getActiveActor(), 2);
                           this.targetingMode = false;
                           this.secondItem = null;
                        } else {
                           this.targetingMode = false;
                           this.selectedItem = null;
                           this.secondItem = null;
                           this.pendingAction = null;
                           needsRedraw = true;
                        }
                     } else {
                        this.targetingMode = true;
                        needsRedraw = true;
                     }
                  } else if (this.scrollMenu.getSelected() == 0 && this.pendingAction.type == 1) {
                     this.setState(1);
                     this.animTimer = 0;
                     this.menuAnimating = false;
                     GameView.openPauseMenuIfIdle();
                  } else {
                     this.scriptRunner.setFunctionOwner(this.selectedItem.key, this.pendingAction);
                     this.setState(1);
                     this.scriptRunner.callFunction(this.selectedItem.key);
                     needsRedraw = true;
                  }
               }

               // The action is consumed on every confirm, so the next refresh picks it again
               // through selectAction.
               this.pendingAction = null;
            }
            break;
         case 3:
            if (this.currentMap.selectedObject != null) {
               if (KeyInput.isPressed(3) || KeyInput.isPressed(2)) {
                  // The sentinel -1 differs from any action type, so the first move always counts
                  // as a change.
                  byte previousType = this.pendingAction != null ? this.pendingAction.type : (byte)-1;
                  this.moveSelection(this.currentMap.selectedObject.options, KeyInput.isPressed(2));
                  this.selectAction();
                  // Leaving type 2 slides the carousel out, and entering type 2 slides it in. The
                  // carousel is visible only while the use-item action is selected.
                  if (previousType != this.pendingAction.type) {
                     if (previousType == 2) {
                        this.animForward = false;
                        this.animTimer = SLIDE_DURATION;
                     }

                     if (this.pendingAction.type == 2) {
                        this.animForward = true;
                        this.animTimer = SLIDE_DURATION;
                        this.menuAnimating = true;
                     }
                  }
               }

               if (this.pendingAction.type == 2) {
                  boolean previousPressed = KeyInput.isPressed(0);
                  boolean nextPressed = KeyInput.isPressed(1);
                  if (previousPressed) {
                     this.scrollMenu.selectPrevious();
                     this.selectedIndex = -1;
                     needsRedraw = true;
                  } else if (nextPressed) {
                     this.scrollMenu.selectNext();
                     this.selectedIndex = -1;
                     needsRedraw = true;
                  }
               }

               if (KeyInput.isPressed(10)) {
                  this.selectedItem = null;
                  this.setState(1);
               }

               if (KeyInput.isPressed(9) || KeyInput.isPressed(4)) {
                  if (this.pendingAction.type == 2 && this.selectedItem != null) {
                     this.setState(1);
                     this.initScriptRunner.linkObjectItem(this.currentMap.selectedObject, this.selectedItem);
                     this.initScriptRunner.callFunction(this.currentMap.selectedObject.caption);
                     if (!this.initScriptRunner.isCombined()) {
                        this.dialogQueue.enqueue(this.randomPhrases[random.nextInt(this.randomPhrases.length)], this.getActiveActor(), 3);
                     } else {
                        this.selectedItem = null;
                     }
                  } else {
                     ActionEntry action = this.pendingAction;
                     this.setState(1);
                     if (action != null) {
                        this.initScriptRunner.setFunctionOwner(this.currentMap.selectedObject.caption, action);
                        this.initScriptRunner.callFunction(this.currentMap.selectedObject.caption);
                     }
                  }
               }
            }
            break;
         case 4:
            this.dialogQueue.handleInput();
      }

   }

   // Handles state entry effects like animation startup and deferred map loading.
   public void setState(int newState) {
      // The exit effects of the old state run before the entry effects of the new one. Re-entering
      // the same state therefore restarts its close animation and then its open animation.
      this.leaveState();
      switch (newState) {
         case 1:
            needsRedraw = true;
            break;
         case 2:
            needsRedraw = true;
            this.animForward = true;
            this.animTimer = SLIDE_DURATION;
            this.menuAnimating = true;
            break;
         case 3:
            needsRedraw = true;
            if (this.currentMap.selectedObject != null) {
               this.selectAction();
               if (this.pendingAction != null && this.pendingAction.type == 2) {
                  this.animForward = true;
                  this.animTimer = SLIDE_DURATION;
                  this.menuAnimating = true;
               }
            }
            break;
         case 5:
            try {
               GameView.beginLoading(3);
               this.loadMap(pendingMapId);
               GameView.endLoading();
            } catch (Exception loadError) {
               loadError.printStackTrace();
            }

            // The pending id is cleared even if loading failed, so a broken map is not retried
            // every frame.
            pendingMapId = -1;
            return;
      }

      this.state = newState;
   }

   // Handles state exit effects, including action-menu close animation setup.
   public void leaveState() {
      switch (this.state) {
         case 2:
            this.animForward = false;
            this.animTimer = SLIDE_DURATION;
            this.selectedIndex = -1;
            this.pendingAction = null;
            break;
         case 3:
            // The close animation is only started when an action was active. It is not started
            // here when it would leave the menu open, because menuAnimating stays set.
            if (this.pendingAction != null) {
               this.animForward = false;
               this.animTimer = SLIDE_DURATION;
            }

            this.selectedIndex = -1;
            this.pendingAction = null;
      }

   }

   // Per-rendered-frame UI timers and pending map load transition.
   public void update() {
      if (this.titleVisible) {
         // The title stays about 3.3 s: 1000 units at 300 per second.
         this.titleTimer -= 300 * GameView.frameDelta / 1000;
         if (this.titleTimer < 0) {
            this.titleVisible = false;
         }
      }

      // frameTime modulo 1024 gives a triangle wave: rising for the first 512 ms and falling for
      // the next 512. Multiplying by 4/512 maps each half onto 0..3. For example, phase 200 gives
      // frame 1, and phase 900 gives (1023-900)*4/512 = 0.
      int phase = (int)GameView.frameTime % 1024;
      if (phase < 512) {
         this.iconFrame = phase * 4 / 512;
      } else {
         this.iconFrame = (1023 - phase) * 4 / 512;
      }

      // Map ids start at 1, so -1 means no load is pending. State 5 is never stored in the state
      // field: setState loads the map and returns.
      if (pendingMapId > 0) {
         // Loading happens from update, so any pending map request is handled between frames.
         this.setState(5);
      }

   }

   // Rebuilds and draws the selected item/action description and hint lines.
   private void paintDescriptionAndHint(Graphics g) {
      if (needsRedraw) {
         this.descriptionLines = null;
         if (this.state == 2) {
            this.selectInventoryItem();
            this.selectAction();
            this.buildDescription();
         } else if (this.state == 3) {
            this.selectAction();
            if (this.pendingAction.type == 2) {
               this.selectInventoryItem();
            }
         }

         this.buildHint();
         needsRedraw = false;
      }

      if (this.descriptionLines != null && this.state != 4 && this.animTimer == 0) {
         int top = this.inventoryImage.cellHeight + 2;
         int blockHeight = GameView.fontBase.height * this.descriptionLines.length;
         Utils.tileImage(g, GameView.getTransparency(), 0, top, GameView.screenWidth, blockHeight);

         for(int i = 0; i < this.descriptionLines.length; ++i) {
            GameView.fontBase.drawString(g, this.descriptionLines[i], GameView.centerX, top, 17);
            top += GameView.fontBase.height;
         }
      }

      if (this.hintLines != null && this.state != 4) {
         int margin = 4 + GameView.guiIcons[4].getWidth();
         int width = GameView.screenWidth - 2 * margin;
         int height = GameView.fontBase.height * this.hintLines.length;
         if (height < GameView.guiIcons[4].getHeight()) {
            height = GameView.guiIcons[4].getHeight();
         }

         int y = GameView.screenHeight - 2 - height;
         // The backing panel is skipped when the first hint line is empty, but the lines are still
         // drawn.
         if (this.hintLines[0].length() > 0) {
            Utils.tileImage(g, GameView.getTransparency(), margin, y, width, height);
         }

         // A single line is centered vertically within a panel that is at least as tall as the
         // hint icon.
         if (this.hintLines.length == 1) {
            y = GameView.screenHeight - 2 - (height >> 1) - (GameView.fontBase.height >> 1);
         }

         for(int i = 0; i < this.hintLines.length; ++i) {
            GameView.fontBase.drawString(g, this.hintLines[i], GameView.centerX, y, 17);
            y += GameView.fontBase.height;
         }
      }

   }

   // Picks the inventory item under the carousel, or the second item while targeting.
   private void selectInventoryItem() {
      if (this.constants.getInventory().size() > 0) {
         if (!this.targetingMode) {
            int selected = this.scrollMenu.getSelected();
            if (selected > this.constants.getInventory().size() - 1) {
               selected = this.constants.getInventory().size() - 1;
            }

            this.selectedItem = (ListEntry)this.constants.getInventory().elementAt(selected);
         } else {
            Vector candidates = this.constants.getCombinable(this.selectedItem);
            if (candidates.size() > 0) {
               int selected = this.scrollMenu.getSelected();
               if (selected > candidates.size() - 1) {
                  selected = candidates.size() - 1;
               }

               this.secondItem = (ListEntry)candidates.elementAt(selected);
            }
         }

      }
   }

   // Selects the current visible action entry and stores its type to keep the choice across refreshes.
   private void selectAction() {
      // The list source depends on state: the item's actions in state 2, otherwise the selected
      // object's actions. Both must be non-null here.
      Vector list = this.state == 2 ? this.selectedItem.items : this.currentMap.selectedObject.options;
      int visibleCount = countVisible(list);
      int visibleIndex = 0;
      // A reset cursor tries first to land on the action with the remembered type, so a refresh
      // keeps the same kind of action. If that type is not visible, the cursor falls back to the
      // last visible entry.
      if (this.selectedIndex == -1) {
         for(int i = 0; i < list.size(); ++i) {
            ActionEntry action = (ActionEntry)list.elementAt(i);
            if (action.visible) {
               if (action.type == this.selectedActionType) {
                  this.selectedIndex = visibleIndex;
                  this.pendingAction = action;
                  return;
               }

               ++visibleIndex;
            }
         }

         this.selectedIndex = visibleCount - 1;
      }

      visibleIndex = 0;

      for(int i = 0; i < list.size(); ++i) {
         ActionEntry action = (ActionEntry)list.elementAt(i);
         if (action.visible) {
            if (visibleIndex == this.selectedIndex) {
               // selectedActionType -1 means a manual move happened, so the type of the newly chosen
               // action becomes the one to remember.
               if (this.selectedActionType == -1) {
                  this.selectedActionType = action.type;
               }

               this.pendingAction = action;
               break;
            }

            ++visibleIndex;
         }
      }

   }

   // Builds the upper one-line/multi-line descriptive text for the selected action.
   private void buildDescription() {
      if (this.pendingAction != null && this.selectedItem != null) {
         String text = null;
         switch (this.pendingAction.type) {
            case 0:
               text = StringTable.wrapPair(1, this.itemLabel(this.selectedItem));
               break;
            case 1:
               text = StringTable.wrapPair(0, this.itemLabel(this.selectedItem));
               break;
            case 4:
               text = StringTable.get(2);
               break;
            case 5:
               text = StringTable.format(0, new String[]{this.itemLabel(this.selectedItem), this.secondItem == null ? "..." : this.itemLabel(this.secondItem)});
         }

         if (text == null) {
            this.descriptionLines = null;
         } else {
            Vector wrapped = GameView.fontBase.wrap(text, GameView.screenWidth - 4);
            this.descriptionLines = new String[wrapped.size()];

            for(int i = 0; i < wrapped.size(); ++i) {
               this.descriptionLines[i] = (String)wrapped.elementAt(i);
            }

         }
      } else {
         this.descriptionLines = null;
      }
   }

   // Formats inventory labels with stack counts.
   private String itemLabel(ListEntry item) {
      // The count is shown only for stacks. For example, a stack of 3 shows "value (3)" and a
      // single item shows "value".
      return (item.count > 1 ? item.value + " (" + item.count + ")" : item.value);
   }

   // Builds hint/instruction text for hovered objects or selected action modes.
   private void buildHint() {
      String hintText = null;
      // Type 2 builds a hint even with no object selected; the other types read selectedObject and
      // need one.
      if (this.pendingAction != null && (this.currentMap.selectedObject != null || this.pendingAction.type == 2)) {
         if (this.state == 2) {
            this.hintLines = null;
            if (this.pendingAction.type != 2) {
               return;
            }
         }

         switch (this.pendingAction.type) {
            case 0:
               hintText = StringTable.wrapPair(1, this.currentMap.selectedObject.label);
               break;
            case 1:
               if (this.state != 2) {
                  hintText = StringTable.wrapPair(0, this.currentMap.selectedObject.label);
               } else {
                  hintText = this.currentMap.selectedObject.label;
               }
               break;
            case 2: {
               String useText = null;
               if (this.currentMap.selectedObject != null && this.currentMap.selectedObject.hasAction(2)) {
                  String[] objLabel = new String[2];
                  objLabel[0] = this.selectedItem == null ? "..." : this.itemLabel(this.selectedItem);
                  objLabel[1] = this.currentMap.selectedObject.label;
                  // The wording depends on whether the object already has a linked item.
                  if (this.constants.findPointer(this.currentMap.selectedObject.caption) != null) {
                     useText = StringTable.format(1, objLabel);
                  } else {
                     useText = StringTable.format(2, objLabel);
                  }
               } else {
                  useText = StringTable.get(3);
               }

               Vector used = GameView.fontBase.wrap(useText, GameView.screenWidth - 4);
               // The use-item description is built here rather than in buildDescription. In state
               // 3 that method is not called, so this sets the upper text.
               this.descriptionLines = new String[used.size()];

               for(int i = 0; i < used.size(); ++i) {
                  this.descriptionLines[i] = (String)used.elementAt(i);
               }

               if (this.currentMap.selectedObject != null) {
                  hintText = this.currentMap.selectedObject.label;
               }
               break;
            }
            case 3:
               hintText = StringTable.wrapPair(2, this.currentMap.selectedObject.label);
               break;
            case 4:
               hintText = StringTable.get(2);
               break;
            default:
               break;
         }
      } else if (this.currentMap.selectedObject != null) {
         hintText = this.currentMap.selectedObject.label;
      }

      if (hintText == null) {
         this.hintLines = null;
      } else {
         int margin = 4 + GameView.guiIcons[4].getWidth();
         int width = GameView.screenWidth - 2 * margin;
         Vector lines = GameView.fontBase.wrap(hintText, width);
         this.hintLines = new String[lines.size()];

         for(int i = 0; i < lines.size(); ++i) {
            this.hintLines[i] = (String)lines.elementAt(i);
         }

      }
   }

   // Counts entries that the action menu should display.
   public static int countVisible(Vector items) {
      int visibleActions = 0;

      for(int i = 0; i < items.size(); ++i) {
         ActionEntry action = (ActionEntry)items.elementAt(i);
         if (action.visible) {
            ++visibleActions;
         }
      }

      return visibleActions;
   }

   // Moves the selected action cursor with wrap-around.
   private void moveSelection(Vector items, boolean forward) {
      int visibleCount = countVisible(items);
      if (forward) {
         // Each move forgets the remembered type, so selectAction records the new one.
         ++this.selectedIndex;
         GameScreen.needsRedraw = true;
      } else {
         --this.selectedIndex;
         GameScreen.needsRedraw = true;
      }

      // The cursor wraps in both directions. With no visible entries the index ends at -1.
      if (this.selectedIndex >= visibleCount) {
         this.selectedIndex = 0;
      } else if (this.selectedIndex < 0) {
         this.selectedIndex = visibleCount - 1;
      }

      this.selectedActionType = -1;
   }

   // Writes compact gameplay state into a save slot stream.
   public void save(DataOutputStream dos) throws IOException {
      dos.writeInt(this.currentMap.id);
      dos.writeUTF(scriptName);
      this.constants.writeValues(dos);
      this.constants.writeActors(dos);
      // The actor's name is written last. load reads it back with readUTF after the actors.
      dos.writeUTF(this.getActiveActor().name);
      this.saveDeletedObjects();
   }

   // Restores gameplay state from a save slot stream.
   public void load(DataInputStream dis) throws IOException {
      // The restore order matters. Global scripts start first, then values are read so map loading
      // sees CONST_TIME_OF_DAY and the other values, and saved strings are loaded before loadMap
      // runs the per-map deletes. Actors can only be read once the map exists.
      this.scriptRunner = new ScriptManager(this, this.constants, this.dialogQueue, this.spriteRenderer);
      this.scriptRunner.startScriptFile("/0.msx", "initScript");
      int map = dis.readInt();
      scriptName = dis.readUTF();
      this.constants.readValues(dis);
      this.initScriptRunner = new ScriptManager(this, this.constants, this.dialogQueue, this.spriteRenderer);
      this.loadDeletedObjects();
      this.loadMap(map);
      this.constants.readActors(dis, this.currentMap);
      this.initScriptRunner.setCurrentActor(dis.readUTF());
   }

   // Clears script-owned camera focus and default limits.
   public void resetCamera() {
      this.focusObject = null;
      this.focusPoint = null;
      this.focusActor = null;
      this.cameraLimit = DEFAULT_CAMERA_LIMIT;
   }

   // Starts a shake/lock effect for the requested duration and range.
   public void shakeCamera(int duration, int range) {
      this.shakeStart = GameView.frameTime;
      this.shakeDuration = duration;
      this.shakeRange = range;
   }

   // Applies temporary camera lock/shake before camera clamping is calculated.
   public void jitterCamera() {
      // A negative duration never satisfies this test, so the shake and lock continue until
      // shakeCamera is called again with a non-negative duration. A zero duration expires on the
      // first frame after it starts.
      if (this.shakeDuration >= 0L && GameView.frameTime - this.shakeStart > this.shakeDuration) {
         this.cameraLocked = false;
      } else {
         // Adding and then subtracting two independent random draws centers the jitter on zero.
         // Each axis moves by at most shakeRange-1 in either direction. nextInt needs a positive
         // range, so shakeRange must be above zero whenever the timer is active.
         this.camera.column += random.nextInt(this.shakeRange);
         this.camera.row += random.nextInt(this.shakeRange);
         this.camera.column -= random.nextInt(this.shakeRange);
         this.camera.row -= random.nextInt(this.shakeRange);
         // The lock stops updateCamera from clamping the camera to the map bounds. The shake
         // offset can therefore push past the map edges, and it is clamped again on the first
         // frame after the timer ends.
         this.cameraLocked = true;
      }

   }

   // Starts a cutscene: gameplay input stops and menus close.
   public void startCutscene() {
      this.cutscene = true;
      this.animTimer = 0;
      this.menuAnimating = false;
      // Starting a cutscene forces state 1 so any open menu closes. Its slide animation is cancelled first.
      this.setState(1);
   }

   // Ends the cutscene and resumes normal gameplay input.
   public void endCutscene() {
      this.cutscene = false;
   }

   // Starts the full fade-out/end-screen sequence.
   public void startFadeOut() {
      this.fadingOut = true;
      this.fadeStep = GameView.screenHeight / 4;
      this.menuAnimating = false;
      this.fadeLevel = 0;
      this.setState(1);
   }

   // Draws opaque top/bottom bars increasing over time, then transitions to the end screen.
   private void paintFadeOut(Graphics g) {
      // The minimum step is 1 pixel, so the fade always finishes even when the frame delta rounds
      // the step to zero. Once the bars meet at mid-screen, closing slows to one tenth of the
      // height per second and the end text is drawn.
      int step = this.fadeStep * GameView.frameDelta / 1000;
      if (step < 1) {
         step = 1;
      }

      this.fadeLevel += step;
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, GameView.screenWidth, this.fadeLevel);
      g.fillRect(0, GameView.screenHeight - this.fadeLevel, GameView.screenWidth, GameView.screenHeight);
      if (this.fadeLevel >= GameView.screenHeight / 2) {
         this.fadeStep = GameView.screenHeight / 10;
         GameView.fontBase.drawString(g, StringTable.get(4), GameView.centerX, GameView.centerY, 3);
      }

      // The two bars each reach the full height, so the switch happens after they overlap.
      if (this.fadeLevel >= GameView.screenHeight) {
         GameView.setScreen(3);
      }

   }
}
