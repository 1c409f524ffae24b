/*
 * Drives per-sprite behaviour for a side-scrolling game through two entry points, move and
 * actionFinish, which both take a sprite list index and a sprite index and dispatch first on the
 * list and then on the sprite's kind and current action. Enemy, boss, effect, background-object
 * and bullet logic all read and write shared static state in BossAi, HeroGame and GameCanvas, plus
 * numbered per-sprite params, where param 0 holds hit points and params such as 5, 9 and 12 act as
 * once-per-contact latches. A capture mechanic links several methods: enemyAi sets
 * HeroGame.capturedEnemy when the capture effect touches an enemy, and canAct, attackNpc,
 * finishEnemyAction and effectMove read that index until it is reset to -1. The static phase
 * counter, through onHeroHit, tickFreeze and setFrozen, briefly pauses sprite lists after the hero
 * lands a hit.
 */
import java.util.Random;

import app.game.engine.Ai;
import game.engine.logic.BossAi;
import app.game.engine.Collision;
import app.game.engine.PathFinder;
import game.engine.platform.Canvas2;

/**
 * Ai implementation whose per-instance state is the target slot list used during a capture and the
 * boss shot counter; the other shared state is static.
 */
public class Loader implements Ai {

   /**
    * Public numbered constants 0 to 14; inside this class effectMove compares an action against
    * KIND_10.
    */
   public static final byte KIND_0 = 0;
   public static final byte KIND_1 = 1;
   public static final byte KIND_2 = 2;
   public static final byte KIND_3 = 3;
   public static final byte KIND_4 = 4;
   public static final byte KIND_5 = 5;
   public static final byte KIND_6 = 6;
   public static final byte KIND_7 = 7;
   public static final byte KIND_8 = 8;
   public static final byte KIND_9 = 9;
   public static final byte KIND_10 = 10;
   public static final byte KIND_11 = 11;
   public static final byte KIND_12 = 12;
   public static final byte KIND_13 = 13;
   public static final byte KIND_14 = 14;
   private static final short SHOOT_DELAY = 160;
   private static final short LIMIT_150 = 150;
   private static final byte TWO = 2;
   private static final byte CHANCE_70 = 70;
   private static final byte STEP_10 = 10;
   /**
    * One shared generator for damage rolls, drop counts and effect jitter; nextInt() % n keeps the
    * sign of nextInt, so callers wrap it in Math.abs when they need a non-negative value.
    */
   private static Random random = new Random();
   private static final byte FIVE = 5;
   /**
    * Five list-1 enemy indices chosen by findNearbyTargets, with -1 marking an empty slot.
    */
   private int[] slots;
   /**
    * Cursor into slots, or -1 when no target is left; spriteAi moves it past removed enemies and
    * finishEnemyAction reads it to pick the captured enemy's next target.
    */
   private byte slotIndex;
   private byte maxStep;
   private short range;
   int offsetX = 0;
   int offsetY = 0;
   int timer = 0;
   int delay = 0;
   byte flag = 0;
   /**
    * Static switch set to true by enemyAi when the hero's action-2 strike lands; until then no
    * enemy is sent to PathFinder by move or middleActionFinish.
    */
   public static boolean pathEnabled = false;
   /**
    * Boss shot counter: boss3Ai resets it while the boss idles in action 0 and increments it on
    * each attack tick, firing on even values; as a byte it wraps from 127 to -128, and -128 % 2 is
    * 0, so the alternation holds.
    */
   public byte stepCount = 0;
   /**
    * Freeze countdown, 0 when idle; onHeroHit sets it to 2 and pauses the lists, and tickFreeze
    * lowers it and resumes them on reaching 0.
    */
   private static byte phase;


   /**
    * The slots array starts zero-filled; findNearbyTargets rewrites all five entries to -1 before
    * filling any of them.
    */
   public Loader() {
      this.slots = new int[FIVE];
      this.slotIndex = (byte)0;
      this.maxStep = (byte)100;
      this.range = (short)800;
   }

   public boolean move(int aListIndex, int aIndex) {
      // Any exception from the sprite, script or collision calls is printed with a tag and
      // swallowed, so move returns true on every path.
      try {
         // While the hero game is suspended no sprite in any list is updated.
         if(GameCanvas.heroGame.suspended) {
            return true;
         } else if(aListIndex == BossAi.heroList) {
            // The hero's list is handed to heroGame.onMove, so none of the enemy logic below
            // applies to the hero.
            GameCanvas.heroGame.onMove(aListIndex, aIndex);
            return true;
         } else {
            if(aListIndex == 1) {
               // While a menu state other than -1 is active, kind-48 sprites in action 5 in list
               // 1, which are the shots boss3Ai adds, are discarded.
               if(GameCanvas.scriptVm.getMenuState() != -1 && BossAi.sprites.getKind(aListIndex, aIndex) == 48 && BossAi.sprites.getAction(aListIndex, aIndex) == 5) {
                  BossAi.sprites.setRemoved(aListIndex, aIndex, true);
               }

               // Java binds && tighter than ||, so this reads as text enabled, or screen3 showing
               // in mode 120; in either case the enemy is stopped and skips AI, settling and the
               // fall check.
               if(GameCanvas.scriptVm.isTextEnabled() || GameCanvas.screen3.isShowing() && GameCanvas.screen3.getMode() == 120) {
                  BossAi.sprites.setSpeed(aListIndex, aIndex, (byte)0, (byte)0);
                  return true;
               }

               // Kind-specific AI runs first so that path approach, settling and the fall check
               // below act on its result.
               this.middleMove(aListIndex, aIndex);
               // Path approach applies to enemies that are not captured, and to the captured one
               // only once HeroGame.captureEffect has gone back to -1.
               if(HeroGame.capturedEnemy != aIndex || HeroGame.capturedEnemy == aIndex && HeroGame.captureEffect == -1) {
                  // Despite its name, oldY holds the sprite's kind here.
                  int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
                  if((oldY == 29 || oldY == 63 || oldY == 65 || oldY == 61 || oldY == 69) && pathEnabled) {
                     // canAct returns false while the enemy is in the action listed for its kind,
                     // so an enemy in that action is not steered toward the hero.
                     if(HeroGame.capturedEnemy != aIndex && this.canAct(aListIndex, aIndex)) {
                        PathFinder.approach(aListIndex, aIndex, BossAi.heroList, BossAi.heroIndex);
                     }
                  }
               }

               Collision.settle(aListIndex, aIndex);
               // The tile one pixel below the sprite's left-bottom corner is tested; a value of 5
               // removes any enemy except kind 21, and capturedEnemy is cleared first so later
               // capture code never points at a removed sprite.
               if(BossAi.sprites.getKind(aListIndex, aIndex) != 21 && BossAi.screenInfo.getTile(BossAi.sprites.getLeft(aListIndex, aIndex), BossAi.sprites.getBottom(aListIndex, aIndex) + 1) == 5) {
                  if(HeroGame.capturedEnemy == aIndex) {
                     HeroGame.capturedEnemy = -1;
                  }

                  BossAi.sprites.setRemoved(aListIndex, aIndex, true);
               }
            } else if(aListIndex == 0) {
               this.backMove(aListIndex, aIndex);
            } else if(aListIndex == 4) {
               this.effectMove(aListIndex, aIndex);
            } else if(aListIndex == 5) {
               // Kinds 17, 8 and 9 in list 5 wrap horizontally; with a screen width of 480, a
               // sprite whose left edge reaches 481 is moved to x 0, and one whose right edge
               // falls below 0 is moved to x 480, keeping its y.
               if(BossAi.sprites.getKind(aListIndex, aIndex) == 17 || BossAi.sprites.getKind(aListIndex, aIndex) == 8 || BossAi.sprites.getKind(aListIndex, aIndex) == 9) {
                  if(BossAi.sprites.getLeft(aListIndex, aIndex) > BossAi.screenInfo.getWidth()) {
                     BossAi.sprites.setPosition(aListIndex, aIndex, 0, BossAi.sprites.getY(aListIndex, aIndex));
                  } else if(BossAi.sprites.getRight(aListIndex, aIndex) < 0) {
                     BossAi.sprites.setPosition(aListIndex, aIndex, BossAi.screenInfo.getWidth(), BossAi.sprites.getY(aListIndex, aIndex));
                  }
               }
            } else if(aListIndex == 6 && BossAi.sprites.getKind(aListIndex, aIndex) == 31 && BossAi.sprites.getAction(aListIndex, aIndex) == 7) {
               // Only a list-6 kind-31 sprite in action 7 homes in on its linked enemy;
               // actionFinish keeps it in action 7 until chaseTarget switches it to 8.
               this.chaseTarget(aListIndex, aIndex);
            }

            // After the per-list handling, every non-hero sprite is stopped while screen3 shows
            // mode 120 or a menu is open.
            if(GameCanvas.screen3.isShowing() && GameCanvas.screen3.getMode() == 120 || GameCanvas.scriptVm.getMenuState() != -1) {
               BossAi.sprites.setSpeed(aListIndex, aIndex, (byte)0, (byte)0);
            }

            return true;
         }
      } catch (Exception ex) {
         System.out.println("se_Move:" + ex.toString());
         return true;
      }
   }

   public boolean actionFinish(int aListIndex, int aIndex) {
      // Defaults to true; only the enemy path through middleActionFinish, the list-6 chaser and
      // effectActionFinish can return false.
      boolean flag = true;
      int tmpI = BossAi.sprites.getKind(aListIndex, aIndex);
      if(aListIndex == 4) {
         // Effects are handled before the menu check below, so effect animations still end and get
         // removed while a menu is open.
         return this.effectActionFinish(aListIndex, aIndex);
      } else {
         if(aListIndex == 6) {
            if(tmpI == 31 && BossAi.sprites.getAction(aListIndex, aIndex) == 7) {
               // The homing sprite restarts action 7 instead of being removed, so it keeps chasing
               // until chaseTarget moves it to action 8; any other list-6 sprite is removed when
               // its action ends.
               BossAi.sprites.setAction(aListIndex, aIndex, (byte)7);
               return false;
            }

            BossAi.sprites.setRemoved(aListIndex, aIndex, true);
            return flag;
         } else if((GameCanvas.screen3.isShowing() && GameCanvas.screen3.getMode() == 120 || GameCanvas.scriptVm.getMenuState() != -1) && aListIndex != 4) {
            return true;
         }

         if(aListIndex == BossAi.heroList) {
            GameCanvas.heroGame.onActionFinish(aListIndex, aIndex);
         } else if(aListIndex == 1) {
            // While text is shown, enemy action ends are ignored.
            if(GameCanvas.scriptVm.isTextEnabled()) {
               return true;
            }

            flag = this.middleActionFinish(aListIndex, aIndex);
         } else if(aListIndex == 0) {
            this.backActionFinish(aListIndex, aIndex);
         }

         return flag;
      }
   }

   /**
    * Inclusive overlap test of two boxes given as left, right, top, bottom each; edges that only
    * touch count, so boxes spanning x 0..10 and 10..20 overlap on x because 10 >= 10 and 0 <= 20.
    */
   public static boolean rectsOverlap(int iLeft, int jRight, int kTop, int mBottom, int xLeft, int yRight, int oTop, int pBottom) {
      return jRight >= xLeft && iLeft <= yRight && kTop <= pBottom && mBottom >= oTop;
   }

   /**
    * Runs the AI for list-1 sprites by kind; kinds 61, 63 and 69 pass enemyAi and attackNpc action
    * tables that say which action numbers mean hurt, dying, captured and so on for that kind.
    */
   public void middleMove(int aListIndex, int aIndex) {
      try {
         byte heroAction = BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex);
         int enemyLevel = 2;
         byte enemyKind = BossAi.sprites.getAction(aListIndex, aIndex);
         int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
         // While the script VM is busy, no enemy or boss AI runs.
         if(GameCanvas.scriptVm.isBusy()) {
            return;
         }

         if(oldY == 63) {
            // Kinds 63 and 61 share one action table: in enemyAi, 2 is the hurt action, 3 the
            // action in which hits are ignored, 6 the captured action and 9 to 12 actions that
            // block a capture, while 13 is the action in which the hero's attack does not
            // register.
            this.enemyAi(aListIndex, aIndex, 0, 1, 4, 5, 2, 3, 6, 9, 10, 11, 12, 13);
            this.attackNpc(aListIndex, aIndex, 2, 3, 9, 10, 11, 12);
         } else if(oldY == 61) {
            this.enemyAi(aListIndex, aIndex, 0, 1, 4, 5, 2, 3, 6, 9, 10, 11, 12, 13);
            this.attackNpc(aListIndex, aIndex, 2, 3, 9, 10, 11, 12);
         } else if(oldY == 69) {
            if(BossAi.sprites.getAction(aListIndex, aIndex) == 5 && BossAi.sprites.getFrame(aListIndex, aIndex) != 0) {
               // While a kind-69 enemy plays action 5 past frame 0, a kind-69 list-4 projectile is
               // spawned 40 px ahead in its facing direction (direction 2 puts it 40 px to the
               // left) and 30 px up; effectMove moves it, damages the hero and removes it off
               // screen.
               GameCanvas.heroGame.spawnObject(4, BossAi.sprites.getDirection(aListIndex, aIndex) == 2?BossAi.sprites.getX(aListIndex, aIndex) - 40:BossAi.sprites.getX(aListIndex, aIndex) + 40, BossAi.sprites.getY(aListIndex, aIndex) - 30, (short)69, (byte)6, BossAi.sprites.getDirection(aListIndex, aIndex), (byte)0, (byte)0, (byte)0, (short)999);
            }

            // Kind 69 uses the same layout shifted for its extra actions: 8 is the captured
            // action, 11 to 14 block a capture and 15 ignores the hero's attack.
            this.enemyAi(aListIndex, aIndex, 0, 1, 4, 7, 2, 3, 8, 11, 12, 13, 14, 15);
            this.attackNpc(aListIndex, aIndex, 2, 3, 11, 12, 13, 14);
         } else if(oldY != 47 && oldY == 48 && GameCanvas.scriptVm.flagEnabled) {
            if(BossAi.sprites.getAction(aListIndex, aIndex) == 5) {
               this.boss3Bullet(aListIndex, aIndex);
            } else {
               this.boss3Ai(aListIndex, aIndex);
            }
         }
      } catch (Exception ex) {
         System.out.println("MIDDLEMOVE:" + ex.toString());
      }

   }

   /**
    * Reacts when a list-1 sprite's action ends and returns finishEnemyAction's result, which is
    * false when the sprite was given a new action, or true otherwise.
    */
   public boolean middleActionFinish(int aListIndex, int aIndex) {
      int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
      byte enemyKind = BossAi.sprites.getAction(aListIndex, aIndex);
      boolean flag = true;
      // A busy script VM skips all action-end handling, so the current action simply repeats.
      if(GameCanvas.scriptVm.isBusy()) {
         return flag;
      } else {
         if(oldY == 61) {
            // For kinds 61 and 63 action 6 is the captured action that returns to idle, and
            // actions 3 and 13 with hit points at or below 0 finish the kill.
            flag = this.finishEnemyAction(aListIndex, aIndex, 6, 3, 13);
         } else if(oldY == 63) {
            flag = this.finishEnemyAction(aListIndex, aIndex, 6, 3, 13);
         } else if(oldY == 69) {
            flag = this.finishEnemyAction(aListIndex, aIndex, 8, 3, 15);
         } else if(oldY != 47 && oldY == 48 && GameCanvas.scriptVm.flagEnabled && BossAi.sprites.getAction(aListIndex, aIndex) != 5) {
            this.boss3ActionFinish(aListIndex, aIndex);
         }

         // When one of these enemy kinds finishes action 2 while paths are enabled,
         // PathFinder.strike is asked to follow up; captured enemies and those blocked by canAct
         // are skipped.
         if((oldY == 29 && enemyKind == 2 || oldY == 61 && enemyKind == 2 || oldY == 63 && enemyKind == 2 || oldY == 65 && enemyKind == 2 || oldY == 69 && enemyKind == 2) && pathEnabled && this.canAct(aListIndex, aIndex) && HeroGame.capturedEnemy != aIndex) {
            PathFinder.strike(aListIndex, aIndex);
         }

         // Any path-driven enemy of these kinds that is free to act and not captured reports the
         // end of its action to PathFinder, whichever action just ended.
         if((oldY != 69 || HeroGame.capturedEnemy != aIndex) && (oldY == 29 || oldY == 63 || oldY == 65 || oldY == 61 || oldY == 69) && pathEnabled && this.canAct(aListIndex, aIndex) && HeroGame.capturedEnemy != aIndex) {
            PathFinder.onActionEnd(aListIndex, aIndex);
         }

         return flag;
      }
   }

   /**
    * Per-tick behaviour for list-4 effects and projectiles, chosen by kind and, for some kinds, by
    * current action.
    */
   public void effectMove(int aListIndex, int aIndex) {
      try {
         int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
         byte enemyKind = BossAi.sprites.getAction(aListIndex, aIndex);
         if(oldY == 72) {
            if(BossAi.sprites.collides(aListIndex, aIndex, (byte)2, BossAi.heroList, BossAi.heroIndex, (byte)2)) {
               // Kind 72 keeps a contact flag in param 13: 1 while it overlaps the hero's box 2,
               // reset to 0 as soon as they separate.
               if(BossAi.sprites.getParam(aListIndex, aIndex, 13) == 0) {
                  BossAi.sprites.setParam(aListIndex, aIndex, 13, 1);
               }
            } else {
               BossAi.sprites.setParam(aListIndex, aIndex, 13, 0);
            }
         } else if(oldY == 31 && enemyKind == 2) {
            // The kind-31 action-2 effect is pinned to the hero; effectActionFinish keeps it while
            // the hero is still in action 2.
            BossAi.sprites.setPosition(aListIndex, aIndex, BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex));
         } else if(oldY == 31 && enemyKind == 10) {
            // The capturedEnemy == -1 test runs first, so isRemoved is never asked about index -1;
            // the marker stays 20 px above the captured enemy's top until the capture ends or that
            // enemy is removed.
            if(HeroGame.capturedEnemy == -1 || BossAi.sprites.isRemoved(1, HeroGame.capturedEnemy)) {
               BossAi.sprites.setRemoved(aListIndex, aIndex, true);
            } else if(!BossAi.sprites.isRemoved(1, HeroGame.capturedEnemy)) {
               BossAi.sprites.setPosition(aListIndex, aIndex, BossAi.sprites.getX(1, HeroGame.capturedEnemy), BossAi.sprites.getTop(1, HeroGame.capturedEnemy) - 20);
            }
         } else if(oldY == 69) {
            // The projectile is removed once its x leaves the view; with camera x 100 and view
            // width 240, x 90 gives screenX -10 and x 345 gives 245, and both remove it.
            int screenX = BossAi.sprites.getX(aListIndex, aIndex) - BossAi.screenInfo.getCameraX();
            if(screenX >= 0) {
               if(screenX > BossAi.screenInfo.getViewWidth()) {
                  BossAi.sprites.setRemoved(aListIndex, aIndex, true);
               }
            } else {
               BossAi.sprites.setRemoved(aListIndex, aIndex, true);
            }

            if(BossAi.sprites.collides(aListIndex, aIndex, (byte)1, BossAi.heroList, BossAi.heroIndex, (byte)2)) {
               // Param 5 latches the hit so the hero takes 10 damage once per contact; it clears
               // only after the two separate.
               if(BossAi.sprites.getParam(aListIndex, aIndex, 5) == 0) {
                  BossAi.sprites.setParam(aListIndex, aIndex, 5, 1);
                  GameCanvas.heroGame.hitHero(0, 10);
               }
            } else {
               BossAi.sprites.setParam(aListIndex, aIndex, 5, 0);
            }
         } else if(oldY == 31 && enemyKind == 3) {
            // This effect floats 45 px above the hero and 5 px toward the hero's facing side, with
            // direction 2 giving -5.
            int offsetX = 5;
            if(BossAi.sprites.getDirection(BossAi.heroList, BossAi.heroIndex) == 2) {
               offsetX = -5;
            }

            BossAi.sprites.setPosition(aListIndex, aIndex, BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex) + offsetX, BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex) - 45);
         } else if(oldY == 66) {
            // Kind-66 markers are told apart by linkedIndex: 0 mirrors HeroGame.activeItemAction
            // while its action is below KIND_10, 1 lives while HeroGame.objectIndex is set, and 99
            // follows the hero until the script wait state returns to -1.
            if(BossAi.sprites.getLinkedIndex(aListIndex, aIndex) == 0) {
               if(enemyKind < KIND_10) {
                  if(HeroGame.activeItem == -1) {
                     BossAi.sprites.setRemoved(aListIndex, aIndex, true);
                  } else if(HeroGame.activeItemAction != enemyKind) {
                     BossAi.sprites.setAction(aListIndex, aIndex, (byte)HeroGame.activeItemAction);
                  }
               }
            } else if(BossAi.sprites.getLinkedIndex(aListIndex, aIndex) == 1) {
               if(HeroGame.objectIndex == -1) {
                  BossAi.sprites.setRemoved(aListIndex, aIndex, true);
               }
            } else if(BossAi.sprites.getLinkedIndex(aListIndex, aIndex) == 99) {
               BossAi.sprites.setPosition(aListIndex, aIndex, BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getCollisionTop(BossAi.heroList, BossAi.heroIndex) - 15);
               if(GameCanvas.scriptVm.getWaitState() == -1) {
                  BossAi.sprites.setRemoved(aListIndex, aIndex, true);
               }
            }
         } else if(oldY == 67) {
            // Param 5 counts ticks; for the first 10 the pickup stays put, and afterwards it homes
            // on a point 30 px above the hero.
            BossAi.sprites.setParam(aListIndex, aIndex, 5, BossAi.sprites.getParam(aListIndex, aIndex, 5) + 1);
            if(BossAi.sprites.getParam(aListIndex, aIndex, 5) > 10) {
               short deltaX;
               if(BossAi.sprites.getX(aListIndex, aIndex) != BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex)) {
                  deltaX = (short)(BossAi.sprites.getX(aListIndex, aIndex) - BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex));
                  // Each axis moves at most 10 px per tick; with the pickup at x 130 and the hero
                  // at x 100, deltaX 30 is clamped to 10 and the new x is 120.
                  if(Math.abs(deltaX) > 10) {
                     if(deltaX > 0) {
                        deltaX = 10;
                     } else {
                        deltaX = -10;
                     }
                  }
               } else {
                  deltaX = 0;
               }

               short deltaY;
               if(BossAi.sprites.getY(aListIndex, aIndex) != BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex) - 30) {
                  deltaY = (short)(BossAi.sprites.getY(aListIndex, aIndex) - (BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex) - 30));
                  if(Math.abs(deltaY) > 10) {
                     if(deltaY > 0) {
                        deltaY = 10;
                     } else {
                        deltaY = -10;
                     }
                  }
               } else {
                  deltaY = 0;
               }

               BossAi.sprites.setPosition(aListIndex, aIndex, BossAi.sprites.getX(aListIndex, aIndex) - deltaX, BossAi.sprites.getY(aListIndex, aIndex) - deltaY);
               // The pickup disappears as soon as its box 2 touches the hero's box 2.
               if(BossAi.sprites.collides(aListIndex, aIndex, (byte)2, BossAi.heroList, BossAi.heroIndex, (byte)2)) {
                  BossAi.sprites.setRemoved(aListIndex, aIndex, true);
               }
            }
         } else if(oldY == 30 && enemyKind == 9) {
            // This effect is pinned to the hero and is removed once the hero leaves action 30.
            BossAi.sprites.setPosition(aListIndex, aIndex, BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getY(BossAi.heroList, BossAi.heroIndex));
            if(BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 30) {
               BossAi.sprites.setRemoved(aListIndex, aIndex, true);
            }
         } else if(oldY == 48 && enemyKind == 5) {
            // Param 5 latches the contact so each touch costs the hero 8 once.
            if(BossAi.sprites.collides(aListIndex, aIndex, (byte)2, BossAi.heroList, BossAi.heroIndex, (byte)2)) {
               if(BossAi.sprites.getParam(aListIndex, aIndex, 5) == 0) {
                  GameCanvas.heroGame.hitHero(0, 8);
                  BossAi.sprites.setParam(aListIndex, aIndex, 5, 1);
               }
            } else {
               BossAi.sprites.setParam(aListIndex, aIndex, 5, 0);
            }
         }
      } catch (Exception ex) {
         System.out.println("EFFECTMOVE:" + ex.toString());
      }

   }

   /**
    * Decides what happens to a list-4 effect when its action ends; by default it is removed and
    * true is returned.
    */
   public boolean effectActionFinish(int aListIndex, int aIndex) {
      int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
      byte enemyKind = BossAi.sprites.getAction(aListIndex, aIndex);
      boolean flagDisappear = true;
      boolean flag = true;
      if(oldY == 31 && enemyKind == 2) {
         // The effect survives while the hero still holds action 2; otherwise
         // HeroGame.attachedEffect is cleared before removal.
         if(BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 2) {
            HeroGame.attachedEffect = -1;
         } else {
            flagDisappear = false;
         }
      } else if(oldY == 31 && enemyKind == 4) {
         // Clearing captureEffect ends the capture window, which canAct, move and
         // finishEnemyAction all test for -1.
         HeroGame.captureEffect = -1;
      } else if(oldY == 31 && enemyKind == 5) {
         flagDisappear = false;
      } else if(oldY == 47) {
         if(enemyKind == 10 || enemyKind == 12) {
            // The linked list-1 enemy is sent back to action 0 before this effect is removed.
            BossAi.sprites.setAction(1, BossAi.sprites.getLinkedIndex(aListIndex, aIndex), (byte)0);
         } else if(enemyKind == 11) {
            // Only removed once it has left the screen in its flight direction
            if(BossAi.sprites.getX(aListIndex, aIndex) - BossAi.screenInfo.getCameraX() >= 0 || BossAi.sprites.getDirection(aListIndex, aIndex) != 2) {
               // Returning here keeps the effect alive, so its action replays until the off-screen
               // test passes.
               if(BossAi.sprites.getX(aListIndex, aIndex) - BossAi.screenInfo.getCameraX() <= BossAi.screenInfo.getViewWidth() || BossAi.sprites.getDirection(aListIndex, aIndex) != 3) {
                  return flag;
               }
            }
         }
      } else {
         // Kinds 66 and 67 are never removed here; effectMove removes them under its own rules.
         if(oldY == 66 || oldY == 67) {
            return flag;
         }

         if(oldY == 30 && enemyKind == 9) {
            // This effect returns false and is never removed here; effectMove removes it when the
            // hero leaves action 30.
            return false;
         }

         if(oldY == 31 && enemyKind == 10) {
            return true;
         }

         if(oldY == 72 || oldY == 73) {
            return true;
         }
      }

      if(flagDisappear == true) {
         BossAi.sprites.setRemoved(aListIndex, aIndex, true);
      }

      return flag;
   }

   /**
    * Handles list-0 objects: a group of kinds the hero can stand near and interact with, and kinds
    * 11, 28 and 70 that the hero can ride.
    */
   public void backMove(int aListIndex, int aIndex) {
      try {
         int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
         byte enemyKind = BossAi.sprites.getAction(aListIndex, aIndex);
         if(oldY == 50 || oldY == 51 || oldY == 52 || oldY == 53 || oldY == 54 || oldY == 56 || oldY == 57 || oldY == 62) {
            // On map 12, a kind-51 object with base speed 10 is removed at once.
            if(BossAi.GameState.getMapId() == 12 && oldY == 51 && BossAi.sprites.getBaseSpeed(aListIndex, aIndex) == 10) {
               BossAi.sprites.setRemoved(aListIndex, aIndex, true);
               return;
            }

            // By precedence this is (hero action not 0 and not 1) or hero bottom more than 10 px
            // below the object's bottom; in that case the object gives up HeroGame.objectIndex if
            // it held it.
            if(BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 0 && BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 1 || BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex) > BossAi.sprites.getBottom(aListIndex, aIndex) + 10) {
               if(HeroGame.objectIndex == aIndex) {
                  HeroGame.objectIndex = -1;
               }
            } else if(BossAi.sprites.collides(BossAi.heroList, BossAi.heroIndex, (byte)2, aListIndex, aIndex, (byte)2)) {
               // Param 5 latches per object, so script scr4 runs once per object on map 3; on map
               // 5 kind 54 only sets the latch.
               if(BossAi.GameState.getMapId() == 3 && BossAi.sprites.getParam(aListIndex, aIndex, 5) == 0) {
                  GameCanvas.scriptVm.script.run("scr4");
                  BossAi.sprites.setParam(aListIndex, aIndex, 5, 1);
               }

               if(BossAi.GameState.getMapId() == 5 && BossAi.sprites.getParam(aListIndex, aIndex, 5) == 0 && oldY == 54) {
                  BossAi.sprites.setParam(aListIndex, aIndex, 5, 1);
               }

               // Only one object can be selected at a time; the first one touched claims
               // objectIndex, records its list in layer and spawns a kind-66 marker 20 px above
               // its visual top.
               if(HeroGame.objectIndex == -1) {
                  HeroGame.objectIndex = aIndex;
                  GameCanvas.heroGame.layer = (byte)aListIndex;
                  GameCanvas.heroGame.spawnObject(4, BossAi.sprites.getX(aListIndex, aIndex), BossAi.sprites.getY(aListIndex, aIndex) + BossAi.sprites.getOffsetY(aListIndex, aIndex) - 20, (short)66, (byte)5, (byte)3, (byte)1, (byte)aIndex, (byte)0, (short)0);
               }
            } else if(HeroGame.objectIndex == aIndex) {
               HeroGame.objectIndex = -1;
            }
         }

         if(oldY == 11 || oldY == 28 || oldY == 70) {
            // Param 5 is 0 when the ride can be boarded; otherwise it counts a cooldown.
            if(BossAi.sprites.getParam(aListIndex, aIndex, 5) == 0) {
               if(BossAi.sprites.collides(BossAi.heroList, BossAi.heroIndex, (byte)2, aListIndex, aIndex, (byte)2)) {
                  // The hero boards only when not already riding and either falling with its
                  // bottom at most 10 px below the object's top, or standing still with its bottom
                  // at least 10 px above it.
                  if(GameCanvas.heroGame.linkedIndex == -1 && (BossAi.sprites.getSpeedY(BossAi.heroList, BossAi.heroIndex) > 0 && BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex) <= BossAi.sprites.getTop(aListIndex, aIndex) + 10 || BossAi.sprites.getSpeedY(BossAi.heroList, BossAi.heroIndex) == 0 && BossAi.sprites.getBottom(BossAi.heroList, BossAi.heroIndex) + 10 <= BossAi.sprites.getTop(aListIndex, aIndex))) {
                     GameCanvas.heroGame.linkedIndex = aIndex;
                     GameCanvas.heroGame.layer = (byte)aListIndex;
                     if(BossAi.sprites.getSpeedY(BossAi.heroList, BossAi.heroIndex) > 0) {
                        BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte)7);
                        // A falling hero lands in action 7 with y chosen so its collision box sits
                        // 3 px into the object's collision top: y = collisionTop - height -
                        // offsetY + 3.
                        BossAi.sprites.setPosition(BossAi.heroList, BossAi.heroIndex, BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex), BossAi.sprites.getCollisionTop(aListIndex, aIndex) - BossAi.sprites.getHeight(BossAi.heroList, BossAi.heroIndex) - BossAi.sprites.getOffsetY(BossAi.heroList, BossAi.heroIndex) + 3);
                     }
                  }

                  // A climbRelease of 1 drops the hero off in action 6 and starts the cooldown by
                  // setting param 5 to 1.
                  if(HeroGame.climbRelease == 1) {
                     BossAi.sprites.setParam(aListIndex, aIndex, 5, 1);
                     BossAi.sprites.setAction(BossAi.heroList, BossAi.heroIndex, (byte)6);
                     GameCanvas.heroGame.linkedIndex = -1;
                     HeroGame.climbRelease = -1;
                  }
               } else if(GameCanvas.heroGame.linkedIndex == aIndex) {
                  // Leaving the object's box unlinks the hero and settles it so it falls under
                  // normal collision.
                  GameCanvas.heroGame.linkedIndex = -1;
                  Collision.settle(BossAi.heroList, BossAi.heroIndex);
               }
            } else {
               if(GameCanvas.heroGame.linkedIndex == aIndex) {
                  GameCanvas.heroGame.linkedIndex = -1;
                  Collision.settle(BossAi.heroList, BossAi.heroIndex);
               }

               // The cooldown counts 1 up to 11 and then resets to 0, so the object refuses riders
               // for about ten updates after a release.
               BossAi.sprites.setParam(aListIndex, aIndex, 5, BossAi.sprites.getParam(aListIndex, aIndex, 5) + 1);
               if(BossAi.sprites.getParam(aListIndex, aIndex, 5) > 10) {
                  BossAi.sprites.setParam(aListIndex, aIndex, 5, 0);
               }
            }
         }
      } catch (Exception ex) {
         System.out.println("backMove:" + ex.toString());
      }

   }

   public void backActionFinish(int aListIndex, int aIndex) {
      int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
      byte enemyKind = BossAi.sprites.getAction(aListIndex, aIndex);
   }

   /**
    * Runs while an enemy's param 7 is above 0; the invincibleTime argument is not read.
    */
   public void spriteAi(int aListIndex, int aIndex, int invincibleTime) {
      int oldY = BossAi.sprites.getKind(aListIndex, aIndex);

      try {
         // Nothing happens while the capture effect is active.
         if(HeroGame.captureEffect != -1) {
            return;
         }

         if(BossAi.sprites.getParam(aListIndex, aIndex, 7) > 0) {
            // enemyAi also lowers param 7 before calling this, so on each such call it drops by
            // two while still above 0.
            BossAi.sprites.setParam(aListIndex, aIndex, 7, BossAi.sprites.getParam(aListIndex, aIndex, 7) - 1);
            if(this.slotIndex != -1 && this.slotIndex <= 4 && this.slots[this.slotIndex] != -1) {
               // Skips slots whose enemy has already been removed
               for(int i = 0; i < 4; ++i) {
                  // With slots 7, 9 and -1 and the cursor at 0, a removed enemy 7 moves the cursor
                  // to 1, and a live enemy 9 stops the search there.
                  if(BossAi.sprites.isRemoved(1, this.slots[this.slotIndex])) {
                     if(this.slotIndex >= 4) {
                        // At the last slot, the cursor either stays on a live target or becomes -1
                        // when none is left.
                        this.slotIndex = 4;
                        if(this.slots[this.slotIndex] != -1 && !BossAi.sprites.isRemoved(1, this.slots[this.slotIndex])) {
                           return;
                        }

                        this.slotIndex = -1;
                        return;
                     }

                     ++this.slotIndex;
                     if(this.slots[this.slotIndex] != -1 && !BossAi.sprites.isRemoved(1, this.slots[this.slotIndex])) {
                        return;
                     }
                  }
               }
            }
         }
      } catch (Exception ex) {
         System.out.println("SpriteAI:" + ex.toString());
      }

   }

   // Collects up to five enemies on the captured enemy's row, the nearer side first.
   public void findNearbyTargets() {
      // Reads the captured enemy's position, so HeroGame.capturedEnemy must be a valid list-1
      // index when this is called.
      int pX = BossAi.sprites.getX(1, HeroGame.capturedEnemy);
      int y = BossAi.sprites.getBottom(1, HeroGame.capturedEnemy);
      // Two cursors walk outward from the captured enemy's index in list order; the left one goes
      // down toward 0 and the right one goes up toward the list count.
      int left = HeroGame.capturedEnemy - 1;
      int right = HeroGame.capturedEnemy + 1;
      // The cursor stays -1 unless at least one target is stored, so finishEnemyAction then
      // attacks with -1.
      this.slotIndex = -1;

      int i;
      for(i = 0; i < 5; ++i) {
         this.slots[i] = -1;
      }

      for(i = 0; i < 5; ++i) {
         int tmpMin;
         if(this.slots[i] == -1) {
            if(left != -1) {
               // An enemy qualifies if it is not removed, is one of the listed kinds and its
               // bottom lies strictly within 5 px of the captured enemy's bottom; with y 200,
               // bottoms 196 to 204 pass.
               for(int tmpX = left; tmpX >= 0; --tmpX) {
                  if(tmpX != HeroGame.capturedEnemy && !BossAi.sprites.isRemoved(1, tmpX)) {
                     tmpMin = BossAi.sprites.getKind(1, tmpX);
                     if((tmpMin == 29 || tmpMin == 61 || tmpMin == 63 || tmpMin == 64 || tmpMin == 65 || tmpMin == 68 || tmpMin == 68 || tmpMin == 69) && BossAi.sprites.getBottom(1, tmpX) + 5 > y && BossAi.sprites.getBottom(1, tmpX) - 5 < y) {
                        left = tmpX;
                        break;
                     }
                  }

                  // A match at index 0 breaks out before this test, so left becomes -1 only when
                  // the scan reaches 0 without a match.
                  if(tmpX == 0) {
                     left = -1;
                  }
               }
            }

            if(right != -1) {
               for(int tmpX = right; tmpX < BossAi.sprites.getCount(1); ++tmpX) {
                  if(tmpX != HeroGame.capturedEnemy && !BossAi.sprites.isRemoved(1, tmpX)) {
                     tmpMin = BossAi.sprites.getKind(1, tmpX);
                     if((tmpMin == 29 || tmpMin == 61 || tmpMin == 63 || tmpMin == 64 || tmpMin == 65 || tmpMin == 68 || tmpMin == 68 || tmpMin == 69) && BossAi.sprites.getBottom(1, tmpX) + 5 > y && BossAi.sprites.getBottom(1, tmpX) - 5 < y) {
                        right = tmpX;
                        break;
                     }
                  }

                  // Reaching the last index without a match ends the right side for later rounds.
                  if(tmpX == BossAi.sprites.getCount(1) - 1) {
                     right = -1;
                  }
               }
            }

            if(right > BossAi.sprites.getCount(1) - 1) {
               right = -1;
            }

            int leftDist;
            if(left >= 0) {
               // Distances are measured in x from the captured enemy, so the side whose candidate
               // stands closer wins the slot.
               leftDist = pX - BossAi.sprites.getX(1, left);
            } else {
               leftDist = -1;
            }

            int rightDist;
            if(right >= 0) {
               rightDist = BossAi.sprites.getX(1, right) - pX;
            } else {
               rightDist = -1;
            }

            // When neither side has a candidate left, the remaining slots stay -1.
            if(leftDist == -1 && rightDist == -1) {
               break;
            }

            if(leftDist != -1 && rightDist == -1) {
               this.slots[i] = left;
               this.slotIndex = 0;
               --left;
            } else if(rightDist != -1 && leftDist == -1) {
               this.slots[i] = right;
               this.slotIndex = 0;
               ++right;
            } else if(leftDist < rightDist) {
               this.slots[i] = left;
               this.slotIndex = 0;
               // Stepping the chosen cursor one past its pick makes the next round's scan start
               // beyond it.
               --left;
            } else if(rightDist <= leftDist) {
               this.slots[i] = right;
               this.slotIndex = 0;
               ++right;
            }
         }
      }

      if(this.slotIndex == 0) {
         ;
      }

   }

   /**
    * Chooses a hurt or death action for a hit sprite from action numbers passed in by the caller,
    * and spawns a kind-45 effect when it survives.
    */
   public void applyHit(int aListIndex, int targetIndex, int aIndex, int cIndex, int dIndex, int eIndex, int fIndex, int gIndex, int hIndex, int iIndex, int jIndex, int kIndex) {
      byte enemyKind = BossAi.sprites.getAction(aListIndex, targetIndex);
      byte enemyLevel = BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex);
      // At or below 0 hit points, score entry 9 is submitted for its kind and the sprite switches
      // to jIndex facing kIndex unless it is already in action e, f, g or h.
      if(BossAi.sprites.getParam(aListIndex, targetIndex, 0) <= 0) {
         GameCanvas.heroGame.submitScore(9, BossAi.sprites.getKind(aListIndex, targetIndex), 1);
         if(enemyKind != eIndex && enemyKind != fIndex && enemyKind != gIndex && enemyKind != hIndex) {
            BossAi.sprites.setActionFacing(aListIndex, targetIndex, (byte)jIndex, (byte)kIndex);
         }
      } else {
         if(enemyKind != aIndex && enemyKind != cIndex && enemyKind != dIndex && enemyKind != hIndex && enemyKind != aIndex && enemyKind != cIndex && enemyKind != dIndex) {
            // A surviving target reacts by the hero's action: 15 picks eIndex, 20 picks hIndex, a
            // target already in e, f or g moves to fIndex, and any other action gets iIndex.
            if(enemyLevel == 15 && eIndex != -1) {
               BossAi.sprites.setActionFacing(aListIndex, targetIndex, (byte)eIndex, (byte)kIndex);
            } else if(enemyLevel == 20 && hIndex != -1) {
               BossAi.sprites.setActionFacing(aListIndex, targetIndex, (byte)hIndex, (byte)kIndex);
            } else if(eIndex != -1 && enemyKind == eIndex || fIndex != -1 && enemyKind == fIndex || gIndex != -1 && enemyKind == gIndex) {
               BossAi.sprites.setActionFacing(aListIndex, targetIndex, (byte)fIndex, (byte)kIndex);
            } else {
               BossAi.sprites.setActionFacing(aListIndex, targetIndex, (byte)iIndex, (byte)kIndex);
            }
         }

         addEffect(BossAi.heroList, BossAi.heroIndex, aListIndex, targetIndex, (short)45, (byte)0);
      }

   }

   /**
    * Moves one boss shot; the parameters are the list and the sprite index, and param 5 counts
    * ticks since the shot appeared.
    */
   public void boss3Bullet(int iIndex, int oldY) {
      try {
         BossAi.sprites.setParam(iIndex, oldY, 5, BossAi.sprites.getParam(iIndex, oldY, 5) + 1);
         // For the first 29 ticks the shot rises 4 px per tick, and a shot with linkedIndex 1 also
         // drifts 6 px left each tick.
         if(BossAi.sprites.getParam(iIndex, oldY, 5) < 30) {
            BossAi.sprites.setY(iIndex, oldY, BossAi.sprites.getY(iIndex, oldY) - 4);
            if(BossAi.sprites.getLinkedIndex(iIndex, oldY) == 1) {
               BossAi.sprites.setX(iIndex, oldY, BossAi.sprites.getX(iIndex, oldY) - 6);
            }
         } else if(BossAi.sprites.getParam(iIndex, oldY, 5) == 60) {
            BossAi.sprites.setParam(iIndex, oldY, 6, -BossAi.sprites.getBaseSpeed(iIndex, oldY));
            if(BossAi.sprites.getLinkedIndex(iIndex, oldY) == 1) {
               BossAi.sprites.setParam(iIndex, oldY, 6, BossAi.sprites.getBaseSpeed(iIndex, oldY));
            }
         } else if(BossAi.sprites.getParam(iIndex, oldY, 5) > 70) {
            BossAi.sprites.setPosition(iIndex, oldY, BossAi.sprites.getX(iIndex, oldY) + BossAi.sprites.getParam(iIndex, oldY, 6), BossAi.sprites.getY(iIndex, oldY) + 8);
         }

         // A touch costs the hero 20 and consumes the shot, and so does reaching a type-1 tile at
         // its position.
         if(BossAi.sprites.collides(iIndex, oldY, (byte)2, BossAi.heroList, BossAi.heroIndex, (byte)2)) {
            GameCanvas.heroGame.hitHero(0, 20);
            BossAi.sprites.setRemoved(iIndex, oldY, true);
         }

         if(Collision.isTile(BossAi.sprites.getX(iIndex, oldY), BossAi.sprites.getY(iIndex, oldY), 1)) {
            BossAi.sprites.setRemoved(iIndex, oldY, true);
         }
      } catch (Exception ex) {
         System.out.println("SetBoss3Bullet:" + ex.toString());
      }

   }

   /**
    * Boss AI for the kind-48 boss: it records its index in HeroGame.bossIndex, picks attacks by
    * where the hero stands, fires shots and takes contact damage from the hero.
    */
   public void boss3Ai(int aListIndex, int targetIndex) {
      try {
         byte oldY = BossAi.sprites.getAction(aListIndex, targetIndex);
         HeroGame.bossIndex = targetIndex;
         // Param 13 latches the defeat so script bossend runs and bossBonus is added to bossPoints
         // once; it is skipped while the hero is in action 22.
         if(BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 22 && BossAi.sprites.getParam(aListIndex, targetIndex, 0) <= 0 && BossAi.sprites.getParam(aListIndex, targetIndex, 13) == 0) {
            GameCanvas.scriptVm.script.run("bossend");
            HeroGame.bossPoints += HeroGame.bossBonus;
            BossAi.sprites.setParam(aListIndex, targetIndex, 13, 1);
         }

         // On map 11, param 1 and hit points are capped at 1500 whenever param 1 exceeds it.
         if(BossAi.GameState.getMapId() == 11 && BossAi.sprites.getParam(aListIndex, targetIndex, 1) > 1500) {
            BossAi.sprites.setParam(aListIndex, targetIndex, 1, 1500);
            BossAi.sprites.setParam(aListIndex, targetIndex, 0, 1500);
         }

         if(oldY == 0) {
            this.stepCount = 0;
            // Param 5 times attack choices every 160 idle ticks, and param 14 independently forces
            // action 4 every 205 idle ticks.
            BossAi.sprites.setParam(aListIndex, targetIndex, 5, BossAi.sprites.getParam(aListIndex, targetIndex, 5) + 1);
            BossAi.sprites.setParam(aListIndex, targetIndex, 14, BossAi.sprites.getParam(aListIndex, targetIndex, 14) + 1);
            if(BossAi.sprites.getParam(aListIndex, targetIndex, 5) >= 160) {
               BossAi.sprites.setParam(aListIndex, targetIndex, 5, 0);
               int pY = BossAi.sprites.getX(aListIndex, targetIndex);
               int pYTop = BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex);
               // With the boss at x 500, a hero at 450 gives action 2, one at 490 or further right
               // gives 4, one at 420 gives 3, and one at 380 leaves the boss idle until the next
               // 160-tick check.
               if(pYTop > pY - 60) {
                  if(pYTop < pY - 20) {
                     BossAi.sprites.setAction(aListIndex, targetIndex, (byte)2);
                  } else {
                     BossAi.sprites.setAction(aListIndex, targetIndex, (byte)4);
                  }
               } else if(pYTop > pY - 100) {
                  BossAi.sprites.setAction(aListIndex, targetIndex, (byte)3);
               }
            }

            if(BossAi.sprites.getParam(aListIndex, targetIndex, 14) >= 205) {
               BossAi.sprites.setAction(aListIndex, targetIndex, (byte)4);
               BossAi.sprites.setParam(aListIndex, targetIndex, 14, 0);
            }
         } else if(oldY == 2 || oldY == 3 || oldY == 4) {
            int shotSide = 0;
            // shotSide is 1 when the hero stands at or right of 20 px left of the boss's x, and is
            // passed into every new shot.
            if(BossAi.sprites.getX(aListIndex, targetIndex) - 20 <= BossAi.sprites.getX(BossAi.heroList, BossAi.heroIndex)) {
               shotSide = 1;
            }

            ++this.stepCount;
            // During actions 2 to 4 a shot is added to list 1 every second tick, 70 px above the
            // boss, as kind 48 in action 5, which middleMove then sends to boss3Bullet.
            if(this.stepCount % 2 == 0) {
               BossAi.sprites.addSprite(1, BossAi.sprites.getX(aListIndex, targetIndex), BossAi.sprites.getY(aListIndex, targetIndex) - 70, (short)48, (byte)5, BossAi.sprites.getDirection(aListIndex, targetIndex), (byte)shotSide, this.stepCount, (byte)0, (short)0);
            }
         }

         // The hero's box 1 against the boss's box 2 counts as a hit; param 9 latches it so each
         // contact deals damage once and clears when they separate.
         if(BossAi.sprites.collides(aListIndex, targetIndex, (byte)2, BossAi.heroList, BossAi.heroIndex, (byte)1)) {
            BossAi.screenInfo.shake(1, 1);
            if(BossAi.sprites.getParam(aListIndex, targetIndex, 9) == 0) {
               // Math.abs(nextInt() % 100) gives 0 to 99, so values below 70 (70 of them) are
               // plain hits and the rest add a random extra below one more rollDamage.
               int hitType = Math.abs(random.nextInt() % 100) < 70 ? 0 : 1;
               int damage = hitType == 0 ? GameCanvas.heroGame.rollDamage() : GameCanvas.heroGame.rollDamage() + Math.abs(random.nextInt() % GameCanvas.heroGame.rollDamage());
               onHeroHit();
               BossAi.sprites.setParam(aListIndex, targetIndex, 0, BossAi.sprites.getParam(aListIndex, targetIndex, 0) - damage);
               GameCanvas.addNumber((short)damage, BossAi.sprites.getX(aListIndex, targetIndex) - BossAi.screenInfo.getCameraX(), BossAi.sprites.getTop(aListIndex, targetIndex) - BossAi.screenInfo.getCameraY(), hitType);
               if(BossAi.sprites.getParam(aListIndex, targetIndex, 0) <= 0 && BossAi.sprites.getParam(aListIndex, targetIndex, 9) == 0) {
                  BossAi.sprites.setParam(aListIndex, targetIndex, 9, 1);
               }

               addEffect(BossAi.heroList, BossAi.heroIndex, aListIndex, targetIndex, (short)45, (byte)0);
               BossAi.sprites.setParam(aListIndex, targetIndex, 9, 1);
            }
         } else {
            BossAi.sprites.setParam(aListIndex, targetIndex, 9, 0);
         }

         // Passing hurt action 1 and -1 for everything else means a hit from the captured enemy or
         // the hero's skill only ever sets action 1 on the boss, never a death action.
         this.attackNpc(aListIndex, targetIndex, 1, -1, -1, -1, -1, -1);
      } catch (Exception ex) {
         System.out.println("Boss3AI:" + ex.toString());
      }

   }

   /**
    * Actions 1 to 4 last one animation: when any of them ends, the boss returns to idle action 0.
    */
   public void boss3ActionFinish(int aListIndex, int targetIndex) {
      try {
         byte oldY = BossAi.sprites.getAction(aListIndex, targetIndex);
         if(oldY == 1 || oldY == 2 || oldY == 3 || oldY == 4) {
            BossAi.sprites.setAction(aListIndex, targetIndex, (byte)0);
         }
      } catch (Exception ex) {
         System.out.println("Boss3ActionFinish:" + ex.toString());
      }

   }

   public void paint(Canvas2 g) {
   }

   public void paintAt(Canvas2 g, int dx, int dy) {
   }

   public void paintTop(Canvas2 g, int dx, int dy) {
   }

   /**
    * Spawns two hit effects of the given kind near the middle of the target sprite; kind 49 spawns
    * nothing.
    */
   public static void addEffect(int hitLeft, int hitRight, int iIndex, int pIndex, short explosion, byte explosionKind) {
      byte enemyKind = explosionKind;
      // Math.abs(nextInt() % 2) is 0 or 1, so the effect action is the given one or the next.
      explosionKind = (byte)(enemyKind + Math.abs(random.nextInt() % 2));
      if(explosion == 49) {
         ;
      } else {
         try {
            // Each effect is offset by nextInt() % 20, between -19 and 19, in both x and y around
            // the point y + offsetY + height / 2.
            GameCanvas.heroGame.spawnObject(4, BossAi.sprites.getX(iIndex, pIndex) + random.nextInt() % 20, BossAi.sprites.getY(iIndex, pIndex) + BossAi.sprites.getOffsetY(iIndex, pIndex) + BossAi.sprites.getHeight(iIndex, pIndex) / 2 + random.nextInt() % 20, explosion, explosionKind, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
            GameCanvas.heroGame.spawnObject(4, BossAi.sprites.getX(iIndex, pIndex) + random.nextInt() % 20, BossAi.sprites.getY(iIndex, pIndex) + BossAi.sprites.getOffsetY(iIndex, pIndex) + BossAi.sprites.getHeight(iIndex, pIndex) / 2 + random.nextInt() % 20, explosion, explosionKind, (byte)3, (byte)0, (byte)0, (byte)0, (short)0);
         } catch (Exception ex) {
            System.out.println("AddTeXiao:" + ex.toString());
         }

      }
   }

   /**
    * Enemy AI shared by kinds 61, 63 and 69; the action numbers arrive as arguments, and of those
    * this method reads f to o, plus the kind, params and the hero's action.
    */
   public void enemyAi(int aListIndex, int aIndex, int bIndex, int cIndex, int dIndex, int eIndex, int fIndex, int gIndex, int hIndex, int iIndex, int jIndex, int kIndex, int mIndex, int oIndex) {
      byte enemyLevel = BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex);
      int pIndex = 2;
      byte enemyKind = BossAi.sprites.getAction(aListIndex, aIndex);
      int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
      // Param 10 is a countdown; when it reaches 0, param 11 is set to 1.
      if(BossAi.sprites.getParam(aListIndex, aIndex, 10) > 0) {
         BossAi.sprites.setParam(aListIndex, aIndex, 10, BossAi.sprites.getParam(aListIndex, aIndex, 10) - 1);
         if(BossAi.sprites.getParam(aListIndex, aIndex, 10) == 0) {
            BossAi.sprites.setParam(aListIndex, aIndex, 11, 1);
         }
      }

      // Param 6 at 0 means the enemy takes normal hits; any other value runs the param 7 countdown
      // in the else branch.
      if(BossAi.sprites.getParam(aListIndex, aIndex, 6) == 0) {
         // The hero's box 1 against the enemy's box 2 counts as the hero's attack, except while
         // the enemy is in oIndex; hero action 12 and a set param 5 latch also block it.
         if(enemyKind != oIndex && BossAi.sprites.collides(BossAi.heroList, BossAi.heroIndex, (byte)1, aListIndex, aIndex, (byte)2)) {
            if(enemyLevel != 12 && BossAi.sprites.getParam(aListIndex, aIndex, 5) == 0) {
               BossAi.sprites.setParam(aListIndex, aIndex, 5, 1);
               // pIndex is the facing given to any reaction action: 2 by default, 3 when the hero
               // faces direction 2.
               if(BossAi.sprites.getDirection(BossAi.heroList, BossAi.heroIndex) == 2) {
                  pIndex = 3;
               }

               if(enemyKind != gIndex) {
                  // Hero action 2 against any kind but 60 is the capture strike, not damage: it
                  // raises param 11, sets pathEnabled and puts the enemy in hIndex with a kind-73
                  // marker, unless it is in one of actions i to m.
                  if(enemyLevel == 2 && oldY != 60) {
                     if(enemyKind != iIndex && enemyKind != jIndex && enemyKind != kIndex && enemyKind != mIndex) {
                        BossAi.sprites.setParam(aListIndex, aIndex, 11, 1);
                        BossAi.sprites.setParam(aListIndex, aIndex, 10, 0);
                        pathEnabled = true;
                        if(enemyKind != hIndex) {
                           GameCanvas.heroGame.spawnObject(4, BossAi.sprites.getX(aListIndex, aIndex), BossAi.sprites.getTop(aListIndex, aIndex), (short)73, (byte)0, (byte)3, (byte)aIndex, (byte)hIndex, (byte)oldY, (short)999);
                        }

                        BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)hIndex, (byte)pIndex);
                        addEffect(BossAi.heroList, BossAi.heroIndex, aListIndex, aIndex, (short)45, (byte)0);
                     } else if(enemyKind != mIndex) {
                        BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)jIndex, (byte)pIndex);
                        addEffect(BossAi.heroList, BossAi.heroIndex, aListIndex, aIndex, (short)45, (byte)0);
                     }
                  } else {
                     // hitChance is read as a percentage for a plain hit; otherwise the damage
                     // gains an extra roll, and hitType 1 is passed on to addNumber.
                     int hitType = Math.abs(random.nextInt() % 100) < GameCanvas.heroGame.hitChance ? 0 : 1;
                     int pY = hitType == 0 ? GameCanvas.heroGame.rollDamage() : GameCanvas.heroGame.rollDamage() + Math.abs(random.nextInt() % GameCanvas.heroGame.rollDamage());
                     onHeroHit();
                     if(oldY == 68 || oldY == 60) {
                        BossAi.sprites.setParam(aListIndex, aIndex, 10, 0);
                     }

                     BossAi.sprites.setParam(aListIndex, aIndex, 0, BossAi.sprites.getParam(aListIndex, aIndex, 0) - pY);
                     GameCanvas.addNumber((short)pY, BossAi.sprites.getX(aListIndex, aIndex) - BossAi.screenInfo.getCameraX(), BossAi.sprites.getTop(aListIndex, aIndex) - BossAi.screenInfo.getCameraY(), hitType);
                     this.hurtAction(aListIndex, aIndex, fIndex, gIndex, iIndex, jIndex, kIndex, mIndex, pIndex);
                     addEffect(BossAi.heroList, BossAi.heroIndex, aListIndex, aIndex, (short)45, (byte)0);
                  }
               }
            }
         } else if(HeroGame.capturedEnemy == -1 || !BossAi.sprites.collides(aListIndex, aIndex, (byte)2, 1, HeroGame.capturedEnemy, (byte)1)) {
            BossAi.sprites.setParam(aListIndex, aIndex, 5, 0);
         }

         // A capture effect in action 4 touching an enemy in hIndex completes the capture: the
         // effect switches to action 5, sits 10 px above the enemy's visual top, and capturedEnemy
         // is set.
         if(HeroGame.captureEffect != -1 && BossAi.sprites.getAction(4, HeroGame.captureEffect) == 4 && enemyKind == hIndex && BossAi.sprites.collides(4, HeroGame.captureEffect, (byte)2, aListIndex, aIndex, (byte)2)) {
            BossAi.sprites.setAction(4, HeroGame.captureEffect, (byte)5);
            BossAi.sprites.setPosition(4, HeroGame.captureEffect, BossAi.sprites.getX(aListIndex, aIndex), BossAi.sprites.getY(aListIndex, aIndex) + BossAi.sprites.getOffsetY(aListIndex, aIndex) - 10);
            HeroGame.capturedEnemy = aIndex;
         }

         // The enemy's box 1 against the hero's box 2 is contact damage, once per contact through
         // param 9: kind 65 in action 5 deals 8, kind 29 in 5 or 68 in 7 deals 15, and any other
         // case uses param 2.
         if(BossAi.sprites.collides(BossAi.heroList, BossAi.heroIndex, (byte)2, aListIndex, aIndex, (byte)1)) {
            if(BossAi.sprites.getParam(aListIndex, aIndex, 9) == 0) {
               if(oldY == 65 && enemyKind == 5) {
                  GameCanvas.heroGame.hitHero(0, 8);
               } else if(oldY == 29 && enemyKind == 5 || oldY == 68 && enemyKind == 7) {
                  GameCanvas.heroGame.hitHero(0, 15);
               } else {
                  GameCanvas.heroGame.hitHero(0, BossAi.sprites.getParam(aListIndex, aIndex, 2));
               }
            }

            BossAi.sprites.setParam(aListIndex, aIndex, 9, 1);
         } else {
            BossAi.sprites.setParam(aListIndex, aIndex, 9, 0);
         }
      } else {
         // While param 7 is still above 0 after this decrement, kind 69 is held in action 0 and
         // other kinds go through spriteAi.
         BossAi.sprites.setParam(aListIndex, aIndex, 7, BossAi.sprites.getParam(aListIndex, aIndex, 7) - 1);
         if(BossAi.sprites.getParam(aListIndex, aIndex, 7) > 0) {
            if(oldY == 69) {
               BossAi.sprites.setAction(aListIndex, aIndex, (byte)0);
            } else {
               this.spriteAi(aListIndex, aIndex, gIndex);
            }
         } else {
            if(oldY != 29 && oldY != 68) {
               addEffect(BossAi.heroList, BossAi.heroIndex, aListIndex, aIndex, (short)45, (byte)0);
            }

            BossAi.sprites.setParam(aListIndex, aIndex, 0, 0);
            // When the countdown ends, the enemy is removed unless a type-2 tile lies just below
            // its left or right bottom corner; if one does, it stays in gIndex with 0 hit points.
            if(!Collision.isTile(BossAi.sprites.getLeft(aListIndex, aIndex), BossAi.sprites.getBottom(aListIndex, aIndex) + 1, 2) && !Collision.isTile(BossAi.sprites.getRight(aListIndex, aIndex), BossAi.sprites.getBottom(aListIndex, aIndex) + 1, 2)) {
               BossAi.sprites.setRemoved(aListIndex, aIndex, true);
            } else {
               BossAi.sprites.setAction(aListIndex, aIndex, (byte)gIndex);
            }

            // Ending the countdown always releases the capture and clears param 6, returning the
            // enemy to normal hits.
            HeroGame.capturedEnemy = -1;
            BossAi.sprites.setParam(aListIndex, aIndex, 6, 0);
         }
      }

      // HeroGame.captureTicks grows by one on every call while the enemy is in its captured
      // action.
      if(enemyKind == hIndex) {
         HeroGame.captureTicks++;
      }

   }

   /**
    * Picks the reaction action after the hero damages an enemy; enemyAi passes its f, g, i, j, k
    * and m actions as b, c, d, e, g and h, and the facing as i.
    */
   public void hurtAction(int aListIndex, int aIndex, int bIndex, int cIndex, int dIndex, int eIndex, int gIndex, int hIndex, int iIndex) {
      byte enemyLevel = BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex);
      int oldY = BossAi.sprites.getKind(aListIndex, aIndex);
      byte enemyKind = BossAi.sprites.getAction(aListIndex, aIndex);
      int delLife = BossAi.sprites.getParam(aListIndex, aIndex, 0);
      // An enemy in hIndex, the captured action, keeps its action.
      if(enemyKind != hIndex) {
         // Dead, unless the hero is in action 20: an enemy not in d, e or g switches to cIndex,
         // one in d or e switches to gIndex, and one in g keeps its action.
         if(delLife <= 0 && enemyLevel != 20) {
            if(enemyKind != dIndex && enemyKind != eIndex && enemyKind != gIndex) {
               BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)cIndex, (byte)iIndex);
            } else if(enemyKind == dIndex || enemyKind == eIndex) {
               BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)gIndex, (byte)iIndex);
            }
         } else if(oldY != 68 && oldY != 60) {
            // For kind 63 with 2, 3, 9, 10, 11 and 12 passed as b to h, a live enemy in action 0
            // hit during hero action 0 switches to 2, while hero action 15 gives 9 and hero action
            // 20 gives 12.
            if(enemyLevel == 15) {
               BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)dIndex, (byte)iIndex);
            } else if(enemyLevel == 20) {
               BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)hIndex, (byte)iIndex);
            } else if(enemyKind != dIndex && enemyKind != eIndex && enemyKind != gIndex) {
               BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)bIndex, (byte)iIndex);
            } else {
               BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)eIndex, (byte)iIndex);
            }
         } else {
            // Kinds 68 and 60 always take bIndex when alive.
            BossAi.sprites.setActionFacing(aListIndex, aIndex, (byte)bIndex, (byte)iIndex);
         }

      }
   }

   /**
    * Ends an enemy action using cIndex as the captured action and dIndex and eIndex as the actions
    * that finish a kill; false means a new action was set.
    */
   public boolean finishEnemyAction(int aListIndex, int bIndex, int cIndex, int dIndex, int eIndex) {
      try {
         byte enemyKind = BossAi.sprites.getAction(aListIndex, bIndex);
         int enemyLevel = BossAi.sprites.getKind(aListIndex, bIndex);
         // When the captured action ends, the enemy goes back to action 0, except that a captured
         // enemy with the capture effect still active replays the same action.
         if(enemyKind == cIndex) {
            if(HeroGame.capturedEnemy == bIndex) {
               if(HeroGame.captureEffect != -1) {
                  BossAi.sprites.setAction(aListIndex, bIndex, enemyKind);
                  return false;
               }

               BossAi.sprites.setAction(aListIndex, bIndex, (byte)0);
               return false;
            }

            BossAi.sprites.setAction(aListIndex, bIndex, (byte)0);
            return false;
         }

         // A captured enemy that finishes any other action attacks the current slot target if that
         // one is still live, or -1 when there is none.
         if(HeroGame.capturedEnemy == bIndex) {
            if(this.slotIndex != -1 && this.slots[this.slotIndex] != -1 && !BossAi.sprites.isRemoved(1, this.slots[this.slotIndex])) {
               this.captureAttack(aListIndex, bIndex, 1, this.slots[this.slotIndex]);
               return false;
            }

            this.captureAttack(aListIndex, bIndex, 1, -1);
            return false;
         }

         // A kill completes when one of the two actions ends with hit points at or below 0; below
         // map 12 no kind-72 drop is spawned.
         if((enemyKind == dIndex || enemyKind == eIndex) && BossAi.sprites.getParam(aListIndex, bIndex, 0) <= 0) {
            int dropAction = this.pickDrop(aListIndex, bIndex);
            if(BossAi.GameState.getMapId() < 12) {
               dropAction = -1;
            }

            if(dropAction != -1) {
               GameCanvas.heroGame.spawnObject(4, BossAi.sprites.getX(aListIndex, bIndex), BossAi.sprites.getY(aListIndex, bIndex), (short)72, (byte)0, (byte)3, (byte)dropAction, (byte)0, (byte)0, (short)0);
            }

            // Score entry 7 and one kill are recorded, kind 60 also lowers enemyCount, and
            // killBonus is added to killPoints before removal.
            GameCanvas.heroGame.submitScore(7, BossAi.sprites.getKind(aListIndex, bIndex), 1);
            GameCanvas.scriptVm.addKill((byte)1);
            if(enemyLevel == 60) {
               GameCanvas.heroGame.enemyCount--;
            }

            BossAi.sprites.setRemoved(aListIndex, bIndex, true);
            HeroGame.killPoints += HeroGame.killBonus;
            if(HeroGame.capturedEnemy != bIndex) {
               // Param 4 holds the number of kind-67 pickups to scatter, each within 19 px of the
               // enemy in both axes; effectMove then draws them to the hero.
               int dropCount = BossAi.sprites.getParam(aListIndex, bIndex, 4);

               for(int i = 0; i < dropCount; ++i) {
                  GameCanvas.heroGame.spawnObject(4, BossAi.sprites.getX(aListIndex, bIndex) + random.nextInt() % 20, BossAi.sprites.getY(aListIndex, bIndex) + random.nextInt() % 20, (short)67, (byte)0, (byte)3, (byte)0, (byte)0, (byte)0, (short)999);
               }
            }
         }
      } catch (Exception ex) {
         System.out.println("SetChongFaish:" + ex.toString());
      }

      return true;
   }

   /**
    * Returns true on the first live list-1 enemy of the listed kinds whose box 2 overlaps box 2 of
    * the given sprite; the scan follows list order.
    */
   public boolean touchesEnemy(int bIndex, int cIndex) {
      for(int i = 0; i < BossAi.sprites.getCount(1); ++i) {
         int enemyLevel = BossAi.sprites.getKind(1, i);
         if(!BossAi.sprites.isRemoved(1, i) && (enemyLevel == 61 || enemyLevel == 63 || enemyLevel == 64 || enemyLevel == 65 || enemyLevel == 68 || enemyLevel == 69) && BossAi.sprites.collides(bIndex, cIndex, (byte)2, 1, i, (byte)2)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns false while an enemy is in the action mapped to its kind, or is the captured enemy
    * during an active capture effect; kinds not in the switch always return true.
    */
   public boolean canAct(int bIndex, int cIndex) {
      int enemyLevel = BossAi.sprites.getKind(bIndex, cIndex);
      byte action = BossAi.sprites.getAction(bIndex, cIndex);
      int target = -1;
      switch(enemyLevel) {
      case 29:
         target = 7;
         break;
      case 61:
         target = 6;
         break;
      case 63:
         target = 6;
         break;
      case 64:
         target = 7;
         break;
      case 65:
         target = 7;
         break;
      case 68:
         target = 8;
         break;
      case 69:
         target = 8;
         break;
      default:
         break;
      }

      // Kind 61 in action 6 gives false; in action 0 it gives true unless it is the captured enemy
      // while captureEffect is not -1.
      if(target == -1) {
         return true;
      } else if(action != target && (cIndex != HeroGame.capturedEnemy || HeroGame.captureEffect == -1)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Applies damage that does not come from the hero's direct attack: a hit from the captured
    * enemy and the hero's action-22 skill; hIndex is the hurt action, iIndex the death action and
    * j to n actions the area skill leaves alone.
    */
   public void attackNpc(int fIndex, int gIndex, int hIndex, int iIndex, int jIndex, int kIndex, int mIndex, int nIndex) {
      try {
         int deDamageType = 0;
         // The captured enemy is never damaged by itself or the skill.
         if(HeroGame.capturedEnemy == gIndex) {
            return;
         }

         int enemyKind = BossAi.sprites.getKind(fIndex, gIndex);
         if(HeroGame.capturedEnemy != -1 && HeroGame.capturedEnemy != gIndex && BossAi.sprites.collides(fIndex, gIndex, (byte)2, 1, HeroGame.capturedEnemy, (byte)1) && BossAi.sprites.getParam(fIndex, gIndex, 5) == 0) {
            // Damage is the captured enemy's param 2 plus -2 to 2; a result of 0 or less is
            // replaced by 1 to 5.
            int damage = BossAi.sprites.getParam(1, HeroGame.capturedEnemy, 2) + random.nextInt() % 3;
            if(damage <= 0) {
               damage = Math.abs(random.nextInt() % 5) + 1;
            }

            // Values 71 to 99 of Math.abs(nextInt() % 100), 29 of the 100, double the damage and
            // mark it as type 1.
            if(Math.abs(random.nextInt() % 100) > 70) {
               deDamageType = 1;
               damage += damage;
            }

            BossAi.sprites.setParam(fIndex, gIndex, 5, 1);
            addEffect(1, HeroGame.capturedEnemy, fIndex, gIndex, (short)45, (byte)0);
            GameCanvas.addNumber((short)damage, BossAi.sprites.getX(fIndex, gIndex) - BossAi.screenInfo.getCameraX(), BossAi.sprites.getTop(fIndex, gIndex) - BossAi.screenInfo.getCameraY(), deDamageType);
            // Hit points are only lowered while above 0; a kill switches to iIndex when one is
            // given, otherwise to the hurt action hIndex.
            if(BossAi.sprites.getParam(fIndex, gIndex, 0) > 0) {
               BossAi.sprites.setParam(fIndex, gIndex, 0, BossAi.sprites.getParam(fIndex, gIndex, 0) - damage);
               if(BossAi.sprites.getParam(fIndex, gIndex, 0) <= 0 && iIndex != -1) {
                  BossAi.sprites.setAction(fIndex, gIndex, (byte)iIndex);
               } else {
                  BossAi.sprites.setAction(fIndex, gIndex, (byte)hIndex);
               }
            }
         }

         // Hero action 22 is the skill; bsSum sets its strength, with 2 meaning an area attack and
         // other values meaning list-6 bullets that must touch the enemy.
         if(BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) == 22) {
            if(GameCanvas.heroGame.bsSum != 2) {
               for(int bulletIndex = 0; bulletIndex < BossAi.sprites.getCount(6); ++bulletIndex) {
                  // With bsSum 4, only kind 60 or enemies with zero x or zero y speed can be hit
                  // by bullets.
                  if(!BossAi.sprites.isRemoved(6, bulletIndex) && (GameCanvas.heroGame.bsSum != 4 || enemyKind == 60 || BossAi.sprites.getSpeedX(fIndex, gIndex) == 0 || BossAi.sprites.getSpeedY(fIndex, gIndex) == 0)) {
                     if(GameCanvas.heroGame.bsSum != 2 && BossAi.sprites.collides(fIndex, gIndex, (byte)2, 6, bulletIndex, (byte)1)) {
                        // Kinds 46 to 48 keep their bullet latch in param 12 and other kinds in
                        // param 5; a set latch ends the check for this tick.
                        if((enemyKind == 48 || enemyKind == 47 || enemyKind == 46) && BossAi.sprites.getParam(fIndex, gIndex, 12) != 0 || enemyKind != 48 && enemyKind != 47 && enemyKind != 46 && BossAi.sprites.getParam(fIndex, gIndex, 5) != 0) {
                           return;
                        }

                        int skillDamage = 0;
                        if(enemyKind != 48 && enemyKind != 47 && enemyKind != 46) {
                           BossAi.sprites.setParam(fIndex, gIndex, 5, 1);
                        } else {
                           BossAi.sprites.setParam(fIndex, gIndex, 12, 1);
                        }

                        // Base damage is 10 times bsSum for values 1 to 4, plus nextInt() % 5,
                        // which adds -4 to 4.
                        if(GameCanvas.heroGame.bsSum == 1) {
                           skillDamage = 10;
                        } else if(GameCanvas.heroGame.bsSum == 2) {
                           skillDamage = 20;
                        } else if(GameCanvas.heroGame.bsSum == 3) {
                           skillDamage = 30;
                        } else if(GameCanvas.heroGame.bsSum == 4) {
                           skillDamage = 40;
                        }

                        skillDamage += random.nextInt() % 5;
                        addEffect(1, HeroGame.capturedEnemy, fIndex, gIndex, (short)45, (byte)0);
                        GameCanvas.addNumber((short)skillDamage, BossAi.sprites.getX(fIndex, gIndex) - BossAi.screenInfo.getCameraX(), BossAi.sprites.getTop(fIndex, gIndex) - BossAi.screenInfo.getCameraY(), deDamageType);
                        if(BossAi.sprites.getParam(fIndex, gIndex, 0) > 0) {
                           BossAi.sprites.setParam(fIndex, gIndex, 0, BossAi.sprites.getParam(fIndex, gIndex, 0) - skillDamage);
                           if(BossAi.sprites.getParam(fIndex, gIndex, 0) <= 0 && iIndex != -1) {
                              BossAi.sprites.setAction(fIndex, gIndex, (byte)iIndex);
                              return;
                           }

                           BossAi.sprites.setAction(fIndex, gIndex, (byte)hIndex);
                        }

                        return;
                     }

                     // A bullet that does not touch the enemy clears its latch.
                     if(enemyKind != 48 && enemyKind != 47 && enemyKind != 46) {
                        BossAi.sprites.setParam(fIndex, gIndex, 5, 0);
                     } else {
                        BossAi.sprites.setParam(fIndex, gIndex, 12, 0);
                     }
                  }
               }
            } else if(GameCanvas.heroGame.bsSum == 2 && HeroGame.skillTicks % 15 == 0 && isOnScreen(fIndex, gIndex)) {
               int damage = 20 + random.nextInt() % 5;
               BossAi.sprites.setParam(fIndex, gIndex, 0, BossAi.sprites.getParam(fIndex, gIndex, 0) - damage);
               addEffect(1, HeroGame.capturedEnemy, fIndex, gIndex, (short)45, (byte)0);
               GameCanvas.addNumber((short)damage, BossAi.sprites.getX(fIndex, gIndex) - BossAi.screenInfo.getCameraX(), BossAi.sprites.getTop(fIndex, gIndex) - BossAi.screenInfo.getCameraY(), deDamageType);
               byte action = BossAi.sprites.getAction(fIndex, gIndex);
               // Enemies in nIndex, jIndex, kIndex or mIndex keep their action; in j, k or m a
               // survivor is moved to mIndex instead.
               if(action != nIndex && action != jIndex && action != kIndex && action != mIndex) {
                  if(BossAi.sprites.getParam(fIndex, gIndex, 0) <= 0 && iIndex != -1) {
                     BossAi.sprites.setAction(fIndex, gIndex, (byte)iIndex);
                  } else {
                     BossAi.sprites.setAction(fIndex, gIndex, (byte)hIndex);
                  }
               } else if(BossAi.sprites.getParam(fIndex, gIndex, 0) > 0 && action != nIndex) {
                  BossAi.sprites.setAction(fIndex, gIndex, (byte)mIndex);
               }
            }
         }
      } catch (Exception ex) {
         System.out.println("AttackNpcOK=" + ex.toString());
         System.out.println("aListIndex===" + gIndex);
      }

   }

   /**
    * True only for a live, uncaptured enemy of the listed kinds whose box lies at least partly
    * within the screen; camera-relative edges are compared inclusively.
    */
   public static boolean isOnScreen(int listIndex, int npcIndex) {
      if(BossAi.sprites.isRemoved(listIndex, npcIndex)) {
         return false;
      } else if(HeroGame.capturedEnemy == npcIndex) {
         return false;
      } else {
         int enemyLevel = BossAi.sprites.getKind(listIndex, npcIndex);
         if(enemyLevel != 46 && enemyLevel != 47 && enemyLevel != 48 && enemyLevel != 29 && enemyLevel != 60 && enemyLevel != 61 && enemyLevel != 63 && enemyLevel != 64 && enemyLevel != 65 && enemyLevel != 68 && enemyLevel != 69) {
            return false;
         }

         int left = BossAi.sprites.getLeft(listIndex, npcIndex) - BossAi.screenInfo.getCameraX();
         int top = BossAi.sprites.getTop(listIndex, npcIndex) - BossAi.screenInfo.getCameraY();
         int right = BossAi.sprites.getRight(listIndex, npcIndex) - BossAi.screenInfo.getCameraX();
         int bottom = BossAi.sprites.getBottom(listIndex, npcIndex) - BossAi.screenInfo.getCameraY();
         // With camera x 100, a sprite whose right edge is at x 99 has right -1 and is reported
         // off screen.
         return right >= 0 && bottom >= 0 && left <= BossAi.screenWidth && top <= BossAi.screenHeight;
      }
   }

   /**
    * Called where the hero's attack lands on an enemy: it ticks the score, shakes the screen and
    * starts a short freeze unless the hero is in action 19 or 30.
    */
   public static void onHeroHit() {
      GameCanvas.heroGame.tickScore();
      BossAi.screenInfo.shake(1, 1);
      if(BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 19 && BossAi.sprites.getAction(BossAi.heroList, BossAi.heroIndex) != 30) {
         // A running freeze is not restarted, so several hits in a row do not extend it.
         if(phase == 0) {
            phase = 2;
            setFrozen((byte)1);
         }

      }
   }

   /**
    * From phase 2, the first call leaves 1 and the second reaches 0 and resumes the lists; with
    * phase at 0 it does nothing.
    */
   public static void tickFreeze() {
      if(phase > 0) {
         --phase;
         if(phase == 0) {
            setFrozen((byte)0);
         }
      }

   }

   // Applies the pause flag to every sprite list.
   public static void setFrozen(byte value) {
      // Value 1 pauses and 0 resumes, as onHeroHit and tickFreeze pass them.
      BossAi.sprites.setPaused(1, value);
      BossAi.sprites.setPaused(2, value);
      BossAi.sprites.setPaused(0, value);
      BossAi.sprites.setPaused(5, value);
      BossAi.sprites.setPaused(4, value);
      BossAi.sprites.setPaused(6, value);
   }

   public void captureAttack(int fIndex, int bIndex, int e, int h) {
   }

   /**
    * Steers a list-6 sprite toward the list-1 sprite whose index is its linkedIndex, aiming its
    * vertical centre at the target's top.
    */
   public void chaseTarget(int iIndex, int targetIndex) {
      byte target = BossAi.sprites.getLinkedIndex(iIndex, targetIndex);
      int speed = 15;
      int x = BossAi.sprites.getX(iIndex, targetIndex);
      int y = BossAi.sprites.getTop(iIndex, targetIndex) + BossAi.sprites.getBoxHeight(iIndex, targetIndex) / 2;
      int targetX = BossAi.sprites.getX(1, target);
      int targetY = BossAi.sprites.getTop(1, target);
      // Only an exact match of both coordinates switches action 7 to 8; until then actionFinish
      // restarts action 7.
      if(x == targetX && y == targetY) {
         if(BossAi.sprites.getAction(iIndex, targetIndex) == 7) {
            BossAi.sprites.setAction(iIndex, targetIndex, (byte)8);
         }
      } else {
         int dx = 0;
         int dy = 0;
         if(x > targetX) {
            // Each axis moves at most 15 per tick; with x 100 and target 130 dx is 15, and with x
            // 125 it is the remaining 5, so the byte cast never overflows.
            if(Math.abs(x - targetX) > speed) {
               dx = -speed;
            } else {
               dx = targetX - x;
            }
         } else if(x < targetX) {
            if(Math.abs(x - targetX) > speed) {
               dx = speed;
            } else {
               dx = targetX - x;
            }
         }

         if(y > targetY) {
            if(Math.abs(y - targetY) > speed) {
               dy = -speed;
            } else {
               dy = targetY - y;
            }
         } else if(y < targetY) {
            if(Math.abs(y - targetY) > speed) {
               dy = speed;
            } else {
               dy = targetY - y;
            }
         }

         BossAi.sprites.setSpeed(iIndex, targetIndex, (byte)dx, (byte)dy);
      }
   }

   /**
    * Maps a value a to a step index by cutting 100 into steps of 100 / b; b must not be 0.
    */
   public int getSegment(int a, int b) {
      byte total = 100;
      int fIndex = 0;
      byte eachLen = (byte)(total / b);
      int i = 0;

      for(int startPos = 0; i < total; i += eachLen) {
         // With b 4 the step is 25: a of 20 passes a < 26 and gives 0, and a of 30 fails it but
         // passes a < 51 and gives 1.
         if(a < startPos + 1) {
            return fIndex;
         }

         int lastPos = i;
         startPos = i + eachLen;
         if(startPos < total && lastPos > 0) {
            ++fIndex;
         }
      }

      return fIndex;
   }

   public int pickDrop(int bIndex, int cIndex) {
      BossAi.sprites.getKind(bIndex, cIndex);
      int roll = Math.abs(random.nextInt() % 100) + 1;
      return -1;
   }

   static {
      // The freeze counter starts at 0, so the first onHeroHit can start a freeze.
      phase = (byte)0;
   }
}
