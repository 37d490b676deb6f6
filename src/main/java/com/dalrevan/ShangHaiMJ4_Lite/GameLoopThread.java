/*
 * Runs the game loop on its own thread at a fixed rate. Each pass ticks frameClock. When the
 * renderer is unlocked and runMode is 2, the pass also maps 17 key codes to logical keys, runs
 * either the menu logic or the play logic, and then calls updateGame and drawFrame. menuOpen
 * chooses between screen with loadStep and nextState with mapStep, all of them fields of the
 * shared MahjongGameView. Each pass is padded with sleep to about 33 ms, near 30 frames a second.
 * The loop ends when loopStopRequested is seen at the top of a pass.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import app.engine.Clock;

/**
 * Keeps no state of its own beyond the view; every timer, step and selection it changes is a field
 * of that view.
 */
class GameLoopThread extends Thread {
    final MahjongGameView game;

    GameLoopThread(MahjongGameView gameView) {
        game = gameView;
    }

    @Override
    public void run() {
        System.out.println("thread run:"+game.loopStopRequested);
        // The stop request is checked only here, so it takes effect after the current pass, sleep
        // included, has finished.
        while (!game.loopStopRequested) {
            // The start time is taken before any work, so the whole pass counts against the 33 ms
            // budget.
            long start = System.currentTimeMillis();
            game.frameClock.tick();
            // Input, logic and drawing all run only when the renderer is unlocked and runMode
            // is 2; otherwise the pass only ticks frameClock and sleeps.
            if (!CanvasRenderer.locked && game.runMode == 2) {
                game.buttonLayer.beginFrame();
                // All 17 key updates in a pass share this one timestamp.
                long time = Clock.currentTime;
                // keyCodes[0..16] map to logical keys 7–23 in order, except that indexes 10 and 11
                // go to keys 18 and 17.
                game.buttonLayer.updateKey(time, 7, game.buttonLayer.readKey(game.buttonLayer.keyCodes[0]));
                game.buttonLayer.updateKey(time, 8, game.buttonLayer.readKey(game.buttonLayer.keyCodes[1]));
                game.buttonLayer.updateKey(time, 9, game.buttonLayer.readKey(game.buttonLayer.keyCodes[2]));
                game.buttonLayer.updateKey(time, 10, game.buttonLayer.readKey(game.buttonLayer.keyCodes[3]));
                game.buttonLayer.updateKey(time, 11, game.buttonLayer.readKey(game.buttonLayer.keyCodes[4]));
                game.buttonLayer.updateKey(time, 12, game.buttonLayer.readKey(game.buttonLayer.keyCodes[5]));
                game.buttonLayer.updateKey(time, 13, game.buttonLayer.readKey(game.buttonLayer.keyCodes[6]));
                game.buttonLayer.updateKey(time, 14, game.buttonLayer.readKey(game.buttonLayer.keyCodes[7]));
                game.buttonLayer.updateKey(time, 15, game.buttonLayer.readKey(game.buttonLayer.keyCodes[8]));
                game.buttonLayer.updateKey(time, 16, game.buttonLayer.readKey(game.buttonLayer.keyCodes[9]));
                game.buttonLayer.updateKey(time, 18, game.buttonLayer.readKey(game.buttonLayer.keyCodes[10]));
                game.buttonLayer.updateKey(time, 17, game.buttonLayer.readKey(game.buttonLayer.keyCodes[11]));
                game.buttonLayer.updateKey(time, 19, game.buttonLayer.readKey(game.buttonLayer.keyCodes[12]));
                game.buttonLayer.updateKey(time, 20, game.buttonLayer.readKey(game.buttonLayer.keyCodes[13]));
                game.buttonLayer.updateKey(time, 21, game.buttonLayer.readKey(game.buttonLayer.keyCodes[14]));
                game.buttonLayer.updateKey(time, 22, game.buttonLayer.readKey(game.buttonLayer.keyCodes[15]));
                game.buttonLayer.updateKey(time, 23, game.buttonLayer.readKey(game.buttonLayer.keyCodes[16]));
                // menuOpen selects the screen-driven branch; otherwise the nextState branch runs,
                // unless gameHeld is set.
                if (game.menuOpen) {
                    int screen = game.screen;
                    if (screen == 50) {
                        // Screen 50 is a short wait. A tap on button 12 plays sound 22 and arms
                        // tapPending; blinkTick then passes 3 on the fourth frame and the game
                        // moves to screen 20.
                        if (MahjongGameView.isButton12Pressed()) {
                            game.soundPlayer.play(22);
                            game.tapPending = 1;
                        }
                        if (game.tapPending > 0) {
                            game.blinkTick++;
                            if (game.blinkTick > 3) {
                                game.tapPending = 0;
                                game.blinkTick = 0;
                                // Screen 20 is entered with the same setupRightLayout call that
                                // slot 0 of the four-slot menu uses.
                                game.enterState(game.level, false);
                                game.setupRightLayout();
                                game.screen = 20;
                            }
                        }
                    } else if (screen != 70 && screen != 90) {
                        // Menu taps: inTitleMenu on screen 20 offers five slots, any other screen
                        // (besides 50, 70 and 90) offers four.
                        if (game.inTitleMenu && game.screen == 20) {
                            int i;
                            // The first tap on a slot selects it (sound 20). A second tap on the
                            // selected slot confirms it (sound 21) and arms confirmPending. If several
                            // slots are tapped in one frame, the highest index wins, because
                            // idleFrames is overwritten.
                            for (i = 0; i < 5; i++) {
                                if (game.buttonLayer.hasKeyState(game.menuSlotCodes[i], 2)) {
                                    game.idleFrames = i;
                                    if (game.selectedItem == game.idleFrames) {
                                        game.soundPlayer.play(21);
                                        game.confirmPending = 1;
                                        // Only this five-slot menu clears the layout on confirm;
                                        // the four-slot menu below leaves it in place.
                                        game.clearLayout();
                                    } else {
                                        game.soundPlayer.play(20);
                                        game.selectedItem = game.idleFrames;
                                    }
                                }
                            }
                            // The confirmed slot's animScales entry counts the flash frames, and
                            // the slot's action runs once it passes 3. Because idleFrames holds
                            // the slot index, a tap on another slot during the flash moves the
                            // count to that slot's entry.
                            if (game.confirmPending > 0) {
                                game.animScales[game.idleFrames]++;
                                if (game.animScales[game.idleFrames] > 3) {
                                    game.confirmPending = 0;
                                    game.blinkTick = 0;
                                    game.animScales[game.idleFrames] = 0;
                                    // With showHints the plain enterState slot 1 of the other
                                    // table is absent, so load, options and help sit at slots 1–3
                                    // and slot 4 has no case.
                                    if (game.showHints) {
                                        switch (game.idleFrames) {
                                            case 0:
                                                game.imageBank.reset();
                                                game.screen = 80;
                                                break;
                                            case 1:
                                                game.startLoadPrompt(game.currentStage);
                                                game.screen = 90;
                                                break;
                                            case 2:
                                                game.enterState(game.level, false);
                                                game.initOptions();
                                                game.nextState = 4000;
                                                break;
                                            case 3:
                                                game.enterState(game.level, false);
                                                game.setupHelpLayout();
                                                game.helpStep = 0;
                                                game.nextState = 5000;
                                                break;
                                        }
                                    } else {
                                        switch (game.idleFrames) {
                                            case 0:
                                                game.imageBank.reset();
                                                game.screen = 80;
                                                break;
                                            case 1:
                                                game.enterState(game.level, false);
                                                break;
                                            case 2:
                                                game.startLoadPrompt(game.currentStage);
                                                game.screen = 90;
                                                break;
                                            case 3:
                                                game.enterState(game.level, false);
                                                game.initOptions();
                                                game.nextState = 4000;
                                                break;
                                            case 4:
                                                game.enterState(game.level, false);
                                                game.setupHelpLayout();
                                                game.helpStep = 0;
                                                game.nextState = 5000;
                                                break;
                                        }
                                    }
                                }
                            }
                        } else {
                            int i;
                            for (i = 0; i < 4; i++) {
                                if (game.buttonLayer.hasKeyState(game.menuSlotCodes[i], 2)) {
                                    game.idleFrames = i;
                                    if (game.selectedItem == game.idleFrames) {
                                        game.soundPlayer.play(21);
                                        game.confirmPending = 1;
                                    } else {
                                        game.soundPlayer.play(20);
                                        game.selectedItem = game.idleFrames;
                                    }
                                }
                            }
                            // The same four-frame flash as the five-slot menu, read through
                            // idleFrames.
                            if (game.confirmPending > 0) {
                                game.animScales[game.idleFrames]++;
                                if (game.animScales[game.idleFrames] > 3) {
                                    game.confirmPending = 0;
                                    game.blinkTick = 0;
                                    game.animScales[game.idleFrames] = 0;
                                    switch (game.idleFrames) {
                                        case 0:
                                            game.enterState(game.level, false);
                                            game.setupRightLayout();
                                            game.nextState = 20;
                                            break;
                                        case 1:
                                            // Slot 1 goes to screen 50, where the button-12 tap
                                            // check above runs on the next frames.
                                            game.setupSingleLayout(210, 415, 100, 100);
                                            // Both counters are reset so that screen 50 waits for
                                            // a new button-12 tap instead of reusing this one.
                                            game.tapPending = 0;
                                            game.blinkTick = 0;
                                            game.screen = 50;
                                            break;
                                        case 2:
                                            game.enterState(game.level, false);
                                            game.initOptions();
                                            game.nextState = 4000;
                                            break;
                                        case 3:
                                            // The same entry as the no-save path of loadStep 30
                                            // and as step 80, except that this one also zeroes
                                            // idleFrames and selectedItem.
                                            game.enterState(game.currentStage, true);
                                            game.idleFrames = 0;
                                            game.selectedItem = 0;
                                            game.nextState = 10;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // This switch runs after the taps above, so a screen set there is acted on in
                    // the same pass; a confirm that sets screen 80, for example, runs initGame
                    // before the pass ends.
                    switch (game.screen) {
                        case 30:
                            // Screen 30 starts the kind-8 shutter and moves on at once; screen 32
                            // polls it on each pass and goes to 70 when update reports it
                            // finished.
                            game.animator.setKind(8);
                            game.screen = 32;
                            break;
                        case 32:
                            if (game.animator.update()) {
                                game.screen = 70;
                                break;
                            }
                            break;
                        case 60:
                            game.screen = 61;
                            break;
                        case 70:
                            // When updateChart returns true, control goes back to screen 20.
                            if (game.updateChart()) {
                                game.screen = 20;
                            }
                            break;
                        case 80:
                            // screen is not changed here, so initGame and enterState repeat on
                            // every pass until another call changes screen or menuOpen.
                            game.initGame();
                            game.enterState(game.level, false);
                            break;
                        case 90:
                            // loadStep steps: 0 loads the save, 20 waits for a choice, 30
                            // restores or starts, 50 waits for the animator, 80 starts fresh, 100
                            // is done.
                            switch (game.loadStep) {
                                case 0:
                                    try {
                                        // Record layout: byte 0 must be 95, then big blocks of
                                        // 4-byte ints, savedValues.length values first and
                                        // savedHistory.length values after. For example, 8 point
                                        // entries fill bytes 1–32 and history starts at 33.
                                        // Everything must fit in these 256 bytes.
                                        game.saveBuffer = new byte[256];
                                        // When the record is absent, hasSaveData keeps its
                                        // previous value.
                                        final boolean hasSave = ByteReader.openRecord("save_52");
                                        if (hasSave) {
                                            ByteReader.readRecord(game.saveBuffer, game.saveBuffer.length);
                                            // Any other first byte clears hasSaveData, so step 30
                                            // starts fresh.
                                            if (game.saveBuffer[0] != 95) {
                                                game.hasSaveData = false;
                                                game.saveBuffer = null;
                                            } else {
                                                game.hasSaveData = true;
                                                // If a read throws partway through, the empty catch
                                                // below swallows it, the entries not yet read stay
                                                // 0, and hasSaveData stays true.
                                                for (int i = 0; i < game.savedValues.length; i++) {
                                                    game.savedValues[i] = (game.loadedValues[i] = 0);
                                                }
                                                for (int i = 0; i < game.savedHistory.length; i++) {
                                                    game.savedHistory[i] = 0;
                                                }
                                                // byte 0 holds the save marker, values start after it
                                                int i = 1;
                                                for (int n = 0; n < game.savedValues.length; n++, i += 4) {
                                                    // loadedValues and savedValues receive the same value.
                                                    game.loadedValues[n] = (game.savedValues[n] = ByteReader.readInt(game.saveBuffer, i));
                                                }
                                                for (int k = 0; k < game.savedHistory.length; k++, i += 4) {
                                                    game.savedHistory[k] = ByteReader.readInt(game.saveBuffer, i);
                                                }
                                                game.saveBuffer = null;
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    // Reached whether or not a save was read, so the choice prompt
                                    // always follows.
                                    game.loadStep = 20;
                                    break;
                                case 20:
                                    // Button 12 picks loadChoice 0 and button 10 picks 1. If both
                                    // are tapped in one frame, 10 wins because it is checked last.
                                    if (game.buttonLayer.isPressed(12)) {
                                        game.soundPlayer.play(22);
                                        game.loadChoice = 0;
                                        game.confirmPending = 1;
                                    }
                                    if (game.buttonLayer.isPressed(10)) {
                                        game.soundPlayer.play(22);
                                        game.loadChoice = 1;
                                        game.confirmPending = 1;
                                    }
                                    if (game.confirmPending > 0) {
                                        game.blinkTick++;
                                        if (game.blinkTick > 3) {
                                            game.confirmPending = 0;
                                            game.blinkTick = 0;
                                            // After the fourth flash frame, loadChoice 0 goes to
                                            // step 30 (restore or start) and any other value goes
                                            // to step 80 (fresh start).
                                            if (game.loadChoice == 0) {
                                                game.loadStep = 30;
                                                break;
                                            } else {
                                                game.loadStep = 80;
                                            }
                                        }
                                    }
                                    break;
                                case 30:
                                    // Without save data the current stage starts fresh. With it,
                                    // fields come from loadedValues[0..7] and the first 11 history
                                    // entries, so savedHistory and stageCleared each need at least 11
                                    // entries.
                                    if (!game.hasSaveData) {
                                        game.enterState(game.currentStage, true);
                                        game.nextState = 10;
                                        game.loadStep = 100;
                                        break;
                                    } else {
                                        // initGame runs before the saved fields are copied in, so
                                        // it cannot overwrite them.
                                        game.initGame();
                                        game.stageNumber = game.loadedValues[0];
                                        game.recordIconCount = game.loadedValues[1];
                                        game.recordMessageId = game.loadedValues[2];
                                        game.playerStats.continuesLeft = game.loadedValues[3];
                                        game.playerStats.totalSeconds = game.loadedValues[4];
                                        game.lastShownNode = game.loadedValues[5];
                                        game.unlockedCount = game.loadedValues[6];
                                        game.mapPosition= game.loadedValues[7];
                                        for (int ii = 0; ii < 11; ii++) {
                                            game.stageCleared[ii] = game.savedHistory[ii];
                                        }
                                        // Step 50 waits on this shutter before leaving for the
                                        // stage map.
                                        game.animator.setKind(8);
                                        game.loadStep = 50;
                                        break;
                                    }
                                case 50:
                                    if (game.animator.update()) {
                                        // Setting kind 11 makes every later update call report
                                        // finished at once.
                                        game.animator.type = 11;
                                        game.enterState(game.level, false);
                                        game.enterStageMap(game.currentStage);
                                        // nextState 14 passes control to the mapStep logic in the
                                        // other branch.
                                        game.nextState = 14;
                                        game.loadStep = 100;
                                    }
                                    break;
                                case 80:
                                    game.enterState(game.currentStage, true);
                                    game.nextState = 10;
                                    game.loadStep = 100;
                                    break;
                            }
                            break;
                    }
                } else if (!game.gameHeld) {
                    // When the game is neither in play nor held by a menu, nextState selects the logic.
                    int state = game.nextState;
                    // nextState 0 does nothing; 14 runs the stage list through mapStep, and the
                    // switch below then handles 20 and 100.
                    if (state != 0) {
                        if (state == 14) {
                            switch (game.mapStep) {
                                case 30:
                                    // stageListTop is a scroll offset held within 0..unlockedCount-4;
                                    // for example, unlockedCount 7 allows 0–3. The floor is applied
                                    // on key 14 and the cap on key 8, which stays 0 with fewer
                                    // than four stages.
                                    int maxScroll = game.unlockedCount - 4;
                                    // Both arrow entries are zeroed on every pass and set to 2
                                    // only on a tap, so each stays 2 for a single pass.
                                    game.animScales[9] = (game.animScales[8] = 0);
                                    if (game.buttonLayer.hasKeyState(14, 2)) {
                                        game.animScales[8] = 2;
                                        game.stageListTop -= 1;

                                        if (game.stageListTop <= 0) {
                                            game.stageListTop = 0;
                                        }
                                    }
                                    if (game.buttonLayer.hasKeyState(8, 2)) {
                                        game.animScales[9] = 2;
                                        game.stageListTop += 1;
                                        if (game.stageListTop > maxScroll) {
                                            game.stageListTop = Math.max(maxScroll, 0);
                                        }
                                    }
                                    // At most four slots are visible at once.
                                    int visibleCount = game.unlockedCount > 4 ? 4 : game.unlockedCount;
                                    // Slot taps count only when subMenuItemY runs in steps of 60 from
                                    // the first visible slot to the last; for example, visibleCount 4
                                    // with subMenuItemY[0]=10 needs subMenuItemY[3]=190. Only the two ends
                                    // are compared.
                                    if (game.subMenuItemY[visibleCount - 1] == game.subMenuItemY[0] + 60 * (visibleCount - 1)) {
                                        for (int slot = 0; slot < visibleCount; ++slot) {
                                            if (game.buttonLayer.hasKeyState(game.menuSlotCodes[slot], 2)) {
                                                // stageListRow is kept across passes, so targetStage
                                                // below uses the last tapped row even on passes
                                                // without a tap.
                                                game.stageListRow = slot;
                                                if (game.selectedItem == game.stageListRow) {
                                                    game.soundPlayer.play(21);
                                                    game.confirmPending = 1;
                                                    game.clearLayout();
                                                } else {
                                                    game.soundPlayer.play(20);
                                                    game.selectedItem = game.stageListRow;
                                                }
                                            }
                                        }
                                    }
                                    // targetStage is the visible slot plus the scroll offset, so it
                                    // indexes stageCleared past the first four entries.
                                    game.targetStage = game.stageListRow + game.stageListTop;
                                    // A four-pass flash counted on blinkTick, as in the menus.
                                    if (game.confirmPending > 0) {
                                        ++game.blinkTick;
                                        if (game.blinkTick > 3) {
                                            game.confirmPending = 0;
                                            game.blinkTick = 0;
                                            // An unchecked target above 0 keeps stage 30 with the
                                            // tile layout. Target 0, or a cleared target, switches
                                            // to the option layout at stage 40.
                                            if (game.showHints) {
                                                if (game.stageCleared[game.targetStage] == 0) {
                                                    if (game.targetStage <= 0) {
                                                        game.setupChoiceLayout();
                                                        game.mapStep = 40;
                                                        break;
                                                    } else {
                                                        game.setupListLayout();
                                                        game.mapStep = 30;
                                                        break;
                                                    }
                                                } else {
                                                    game.setupChoiceLayout();
                                                    game.mapStep = 40;
                                                    break;
                                                }
                                            } else if (game.stageCleared[game.targetStage] == 0) {
                                                if (game.targetStage <= 0) {
                                                    game.setupChoiceLayout();
                                                    game.mapStep = 40;
                                                    break;
                                                } else {
                                                    game.setupListLayout();
                                                    game.mapStep = 30;
                                                    break;
                                                }
                                            } else {
                                                game.setupChoiceLayout();
                                                game.mapStep = 40;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 40:
                                    System.out.println("StageSelN:"+game.targetStage);
                                    // Button 12 gives goBackChoice 0 and button 10 gives 1; a later
                                    // tap in the same frame overwrites an earlier one.
                                    if (game.buttonLayer.isPressed(12)) {
                                        game.soundPlayer.play(22);
                                        game.goBackChoice = 0;
                                        game.confirmPending = 1;
                                    }
                                    if (game.buttonLayer.isPressed(10)) {
                                        game.soundPlayer.play(22);
                                        game.goBackChoice = 1;
                                        game.confirmPending = 1;
                                    }
                                    if (game.confirmPending > 0) {
                                        game.blinkTick++;
                                        if (game.blinkTick > 3) {
                                            game.confirmPending = 0;
                                            game.blinkTick = 0;
                                            // goBackChoice 0 moves to stage 50; otherwise the tile
                                            // layout is set and stage 42 follows.
                                            if (game.goBackChoice == 0) {
                                                game.mapStep = 50;
                                                break;

                                            } else {
                                                game.setupListLayout();
                                                game.mapStep = 42;
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        switch (game.nextState) {
                            case 20:
                                // Cleared on every pass and set only when this pass moves the
                                // board, which then skips picking, matching and the key-8 and
                                // key-17 handling.
                                game.draggingBoard = false;
                                // A touch outside the board band, or over an empty cell, is
                                // treated as a drag. The board shifts by how far touchMoveX moved since
                                // dragAnchorX and is clamped to ±80. For example, boardX 70 with
                                // dragAnchorX 100 and touchMoveX 130 gives 100, clamped to 80. stageNumber
                                // must be at least 1 for the stageBoardTop lookups.
                                if (game.buttonLayer.inRect(0, 0, 250, 60) || game.buttonLayer.inRect(0, 60, 320, game.stageBoardTop[game.stageNumber - 1]) || !game.buttonLayer.inRect(game.boardX, game.stageBoardTop[game.stageNumber - 1], game.boardX + 320, 400) || game.buttonLayer.inRect(0, 400, 320, 450) || game.boardTiles[1][game.cursorRow][game.cursorCol] == 0) {
                                    // A drag needs a live move (touchMoveX above 0) with touchUpX
                                    // still 0.
                                    if (game.touchMoveX > 0 && game.touchUpX == 0) {
                                        game.draggingBoard = true;
                                        game.boardX -= (game.dragAnchorX - game.touchMoveX);
                                        // Moving the anchor each pass keeps the shift incremental,
                                        // so each pass adds only the movement since the previous
                                        // one.
                                        game.dragAnchorX = game.touchMoveX;
                                        if (game.boardX > 80) {
                                            game.boardX = 80;
                                        }
                                        if (game.boardX < -80) {
                                            game.boardX = -80;
                                        }
                                    }
                                }
                                if (!game.draggingBoard) {
                                    // Hit testing and pick changes stop once pickState is 2 or
                                    // more.
                                    if (game.pickState < 2) {
                                        // Hit test over 6 layers, rows 1–8 and columns 1–10, so
                                        // boardTiles needs at least [6][9][11]. Cells are 27×33 at
                                        // a 27 by 35 pitch. Each layer moves up and left by 7 pixels a layer
                                        // plus its layerShift offsets; layer 2, for example,
                                        // moves by 14.
                                        int x = game.boardOffsetX + game.boardX;
                                        int y = game.boardOffsetY;
                                        int[] shifts = new int[7];
                                        for (int ii = 0; ii < shifts.length; ++ii) {
                                            shifts[ii] = ii * 3;
                                        }
                                        for (int layer = 0; layer < 6; ++layer) {
                                            int rowY = y - shifts[layer];
                                            for (int k = 1; k < 9; ++k) {
                                                int colX = x - shifts[layer];
                                                for (int col = 1; col < 11; ++col) {
                                                    // Later matches overwrite earlier ones, so the
                                                    // highest layer under the touch wins, and within it
                                                    // the highest row and then column. Layer 0 counts
                                                    // even when empty, and no hit test runs while
                                                    // blinkTick is above 0.
                                                    if ((game.boardTiles[layer][k][col] != 0 || layer == 0) && game.blinkTick <= 0 && game.buttonLayer.inRect(colX + 1 - layer * 4 + game.layerShiftX[layer] * 2, rowY + 1 - layer * 4 + game.layerShiftY[layer] * 3, colX + 1 - layer * 4 + game.layerShiftX[layer] * 2 + 27, rowY + 1 - layer * 4 + game.layerShiftY[layer] * 3 + 33)) {
                                                        game.cursorCol = col;
                                                        game.cursorRow = k;
                                                    }
                                                    colX += 27;
                                                }
                                                rowY += 35;
                                            }
                                        }
                                    }
                                    // A tap needs the touch inside the board band with both
                                    // dragAnchorX and touchUpX set; the three touch fields are
                                    // then zeroed so that one release counts once.
                                    if (game.buttonLayer.inRect(0, game.stageBoardTop[game.stageNumber - 1], 320, 400) && game.dragAnchorX > 0 && game.touchUpX > 0) {
                                        game.tapPending = 1;
                                        game.touchUpX = 0;
                                        game.touchMoveX = 0;
                                        game.dragAnchorX = 0;
                                    }
                                    if (game.tapPending > 0) {
                                        ++game.blinkTick;
                                        // The pick is applied on the second pass counting the
                                        // tap's own pass, a shorter wait than the four-frame menu
                                        // flash.
                                        if (game.blinkTick > 1) {
                                            game.tapPending = 0;
                                            game.blinkTick = 0;
                                            if (game.pickState < 2) {
                                                // pickState moves 0→1→2 while selectedKind entries are
                                                // positive. A negative entry jumps to 4 or 5 with 8
                                                // delay frames, and zero returns to 0. Step 1 also
                                                // falls back to 0 when the second pick is the first tile
                                                // again (same layer, column and row).
                                                switch (game.pickState) {
                                                    case 0:
                                                        if (game.selectedKind[0] > 0) {
                                                            game.pickState = 1;
                                                            break;
                                                        } else if (game.selectedKind[0] < 0) {
                                                            // pickCountdown is only set here; this loop does not
                                                            // count it down.
                                                            game.pickCountdown = 8;
                                                            game.pickState = 4;
                                                            break;
                                                        } else {
                                                            game.pickState = 0;
                                                            break;
                                                        }
                                                    case 1:
                                                        if (game.selectedKind[1] > 0) {
                                                            game.pickState = 2;
                                                        } else if (game.selectedKind[1] < 0) {
                                                            game.pickCountdown = 8;
                                                            game.pickState = 5;
                                                        } else {
                                                            game.pickState = 0;
                                                        }
                                                        if (game.selectedLayer[0] == game.selectedLayer[1] && game.selectedCol[0] == game.selectedCol[1] && game.selectedRow[0] == game.selectedRow[1]) {
                                                            game.pickState = 0;
                                                            break;
                                                        }
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    // game.updateTileMatch() runs only while the board is not being dragged.
                                    game.updateTileMatch();
                                    // Key 8 leads to state 60. With MiscTables.hintSettings[1]
                                    // nonzero, hintsLeft refills to 3. Otherwise each use costs one
                                    // and adds 5 to timeLeft. Starting from 3, the fourth use
                                    // drops hintsLeft below 0, which clamps it and stays in state
                                    // 20.
                                    if (game.buttonLayer.hasKeyState(8, 2)) {
                                        // On the level stage the automatic step starts at 80; on
                                        // other stages scriptDecoder is reset to hintMarker and
                                        // the step starts at 0.
                                        if (game.currentStage == game.level) {
                                            game.autoMatchStep = 80;
                                        } else {
                                            game.scriptDecoder.reset(game.hintMarker);
                                            game.autoMatchStep = 0;
                                        }
                                        game.nextState = 60;
                                        if (MiscTables.hintSettings[1] != 0) {
                                            game.hintsLeft = 3;
                                        } else if (--game.hintsLeft >= 0) {
                                            game.timeLeft += 5;
                                            // blinkCounter drops by one per use and is zeroed once
                                            // it reaches 0 or the added time takes timeLeft past
                                            // stageTimeLimit.
                                            if (--game.blinkCounter <= 0 || game.timeLeft > game.stageTimeLimit) {
                                                game.blinkCounter = 0;
                                            }
                                        }
                                        if (game.hintsLeft < 0) {
                                            game.hintsLeft = 0;
                                            game.nextState = 20;
                                        }
                                    }
                                    // Key 17 re-enters currentStage with false, and only on passes
                                    // that are not dragging.
                                    if (game.buttonLayer.hasKeyState(17, 2)) {
                                        game.soundPlayer.play(25);
                                        game.enterState(game.currentStage, false);
                                        break;
                                    }
                                    break;
                                }
                                break;
                            case 100:
                                // State 100 moves clearStep from 20 to 60 only when tallyStep is 8 and
                                // button 12 is tapped.
                                if (game.clearStep == 20 && game.tallyStep == 8 && MahjongGameView.isButton12Pressed()) {
                                    game.clearStep = 60;
                                    break;
                                }
                                break;
                        }
                    }
                }

                // Runs after the input handling on every unlocked runMode-2 pass, whichever branch
                // ran, so the input from this pass is drawn in the same frame.
                game.updateGame();
                game.drawFrame();
            }
            // A pass longer than 33 ms gets no sleep and nothing is caught up, so the rate then
            // falls below 30 a second.
            long elapsedMillis =System.currentTimeMillis() - start;
            if(elapsedMillis<33){
                try {
                    // An interrupted sleep is ignored, and the next pass simply starts early.
                    Thread.sleep(33 - elapsedMillis);
                }catch (Exception e){

                }
            }
        }


    }
}
