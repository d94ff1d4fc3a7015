import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends MIDlet {

    private static GameEngine instance;

    /**
     * 210 ints is three per image slot: 70 images times 3.
     */
    private static int[] frameData = new int[210];
    private static Image[] images = new Image[70];
    private static int[] counters2 = new int[15];

    private static final Font[] fonts = new Font[3];
    private static final byte[][] dataBlocks = new byte[3][];
    private static final byte[][] fontMetrics = new byte[3][];
    private static String[] labels2 = null;
    private static final byte[] blob;
    private static final Object[] resources;
    private static int currentPlayer;
    private static final short[][] shortTables;
    private static final byte[][] blobs;
    private static int[] indexMap;
    private static short[][] shortRows;
    private static int[] camera;
    private static int[] cellWidths;
    private static final int[] colors;
    private static final int[][] cellCounts;
    private static int[] cameraY;
    private static int cursorY;
    private static int dragX;
    private static int dragY;
    private static final int[] deltas;
    private static final int[] bonuses;
    private static boolean paused;
    private static int levelIndex;
    private static int mode;
    private static int level;
    private static int stageIndex;
    private static int count;
    private static Racer[] actorsA;
    private static Racer[] actorsB;
    private static int[] order;
    private static int focusIndex;
    public static Random random2;
    private static final String[] labels;
    private static final boolean[] flags2;
    private static final int[] counters;
    private static int anchorX;
    private static int anchorY;
    private static int cursor;
    private static int eventMask;
    private static int eventDuration;
    private static int eventType;
    private static int eventArg;
    private static int fadeMode;
    private static int cursorIndex;
    private static boolean soundOn;
    private static long startTime;
    private static long endTime;
    public static int stage;
    public static int score;
    public static Racer[] actors;
    private static int bossPhase;
    private static String[] difficultyNames;
    private static int difficultyIndex;
    private static boolean flagA;
    private static boolean flagC;
    private static String playerName;
    public static int speed;
    private static int[] animOrder;
    private static int pendingFocus;
    private static int camLeft;
    private static int camTop;
    private static int camRight;
    private static int camBottom;
    private static int gapBottom;
    private static int gapRight;
    private static int gravity;
    private static int selectedIndex;
    private static int blinkTimer;
    private static int cursorPos;
    private static int inputMode;
    private static int[] activeIds;
    private static int[] lineColors;
    private static int[] paletteB;
    private static int[] itemIds2;
    private static StringBuffer inputBuffer;

    private static void queueTransition(int id, int flag) {
        int delay = flag != 0 ? 500 : 0;
        int flagCopy = flag;
        int idCopy = id;
        // Releases the slot held by the previous transition target before storing the new one, so
        // at most one id is ever held in activeIds[0].
        if (activeIds[0] != -1) {
            freeSlot(activeIds[0]);
        }
        activeIds[0] = idCopy;
        int delayCopy = delay;
        int flagValue = flagCopy;
        // A non-zero flag starts a 500-long fade with fadeMode 1 and cursorIndex at 500. Zero
        // clears both and sets fadeMode 0. In both cases the flag is kept in eventMask.
        if (flagCopy != 0) {
            eventMask = flagValue;
            eventDuration = delayCopy;
            cursorIndex = delayCopy;
            fadeMode = 1;
            return;
        }
        eventMask = flagValue;
        eventDuration = 0;
        cursorIndex = 0;
        fadeMode = 0;
    }

    // Reacts to command cmd according to the screen kind that issued it.
    private static void handleCommand(int kind, int cmd) {
        int cmdCopy = cmd;
        int kindCopy = kind;
        if (kind == 2) {
            // Kinds 2, 3, 5, 6 and 20 store scrollRange() before branching, so the value is kept
            // even when the command ends in the default message.
            gapBottom = scrollRange();
            if (cmdCopy == 10) {
                showMessage(25, 264, 12);
                return;
            }
            if (cmdCopy == 12) {
                showMessage(25, 252, 12);
                return;
            }
            if (cmdCopy == 13) {
                showMessage(25, 250, 12);
                return;
            }
            if (cmdCopy == 14) {
                showMessage(25, 251, 12);
                return;
            }
            showMessage(25, 253, 12);
            return;
        }
        if (kindCopy == 24) {
            if (cmdCopy == 2) {
                stopAllSounds();
                // destroyApp is called by hand before notifyDestroyed, because MIDP does not call
                // destroyApp after the MIDlet reports itself destroyed. Sounds are stopped before
                // either call.
                GameEngine.instance.destroyApp(false);
                GameEngine.instance.notifyDestroyed();
                return;
            }
            showMessage(25, 255, 12);
            return;
        }
        if (kindCopy == 3) {
            gapRight = scrollRange();
            if (cmdCopy == 20) {
                levelIndex = 0;
                mode = 10;
                paused = false;
                // Level 18 lies outside the 1..17 range that the career checks use, so this start
                // is never taken for a saved career.
                level = 18;
                setLevelIndex(18);
                (actorsA = new Racer[]{new Racer(), new Racer()})[0].initDefaults();
                actorsA[1].initDefaults();
                (actorsB = new Racer[]{new Racer(), new Racer()})[0].attach(0, actorsA[0], "", 0);
                actorsB[1].attach(1, actorsA[1], "", 1);
                order = new int[]{0, 1};
                resetPhase();
                showMessage(25, 212, 2);
                return;
            }
            if (cmdCopy == 21) {
                levelIndex = 1;
                paused = false;
                resetSlots();
                startPhase1();
                return;
            }
            if (cmdCopy == 22) {
                loadCareer();
                // After loadCareer, a level strictly between 0 and 18 is treated as a career in
                // progress, so message 277 is shown before anything is reset. Any other level
                // resets at once.
                if ((level < 18 && level > 0 ? 1 : 0) != 0) {
                    showMessage(25, 277, 12);
                    return;
                }
                resetCareer();
                return;
            }
            if (cmdCopy == 1) {
                showMessage(25, 255, 12);
                return;
            }
        } else if (kindCopy == 4) {
            if (cmdCopy == 7) {
                String text = inputBuffer.toString();
                if (playerName != text) {
                    playerName = text;
                    saveSettings();
                }
                cursorPos = 0;
                inputMode = 0;
                startPhase2();
                return;
            }
        } else {
            if (kindCopy == 5) {
                inputMode = scrollRange();
                if (cmdCopy == 6) {
                    showMessage(25, 257, 2);
                    return;
                }
                // Command ids above 150 carry the count; for example, 152 gives a count of 2.
                count = cmdCopy - 150;
                initOpponents();
                if (levelIndex == 2) {
                    startPhase4();
                    return;
                }
                startPhase3();
                return;
            }
            if (kindCopy == 6) {
                cursorPos = scrollRange();
                if (cmdCopy == 1) {
                    if (mode == 3) {
                        startPhase2();
                    }
                    return;
                }
                int levelNumber;
                // Command ids above 100 carry the level; for example, 105 selects level 5.
                level = levelNumber = cmdCopy - 100;
                setLevelIndex(levelNumber);
                startPhase4();
                return;
            }
            if (kindCopy == 7) {
                if (cmdCopy == 0) {
                    if (flagC) {
                        mode = 6;
                        showMessage(25, 268, 12);
                        return;
                    }
                    initOrder();
                    startPhase5();
                    return;
                }
                if (cmdCopy == 6) {
                    showMessage(25, 257, 2);
                    return;
                }
                if (cmdCopy == 1) {
                    startPhase3();
                    return;
                }
            } else if (kindCopy == 8) {
                if (cmdCopy == 0) {
                    actorsA[0].configure(computeScale(0), computeScale(1), computeScale(2), computeScale(3), 458752);
                    if (mode == 6) {
                        mode = 9;
                        showMessage(25, 213, 2);
                        return;
                    }
                    mode = 8;
                    showMessage(25, 212, 2);
                    return;
                }
                if (cmdCopy == 1) {
                    if (mode != 6 && flagC) {
                        startPhase11();
                        return;
                    }
                    startPhase4();
                    return;
                }
            } else if (kindCopy == 9) {
                if (cmdCopy == 0) {
                    startPhase5();
                    return;
                }
                if (cmdCopy == 6) {
                    showMessage(25, 257, 2);
                    return;
                }
            } else if (kindCopy == 10) {
                if (cmdCopy == 0) {
                    if (levelIndex == 2) {
                        startPhase13();
                        return;
                    }
                    mode = 0;
                    showMessage(25, 255, 12);
                    return;
                }
                if (cmdCopy == 6) {
                    showMessage(25, 257, 2);
                    return;
                }
            } else if (kindCopy == 11) {
                if (cmdCopy == 0) {
                    startPhase14();
                    return;
                }
                if (cmdCopy == 1) {
                    startPhase12();
                    return;
                }
            } else if (kindCopy == 12) {
                if (cmdCopy == 0) {
                    // Level 17 is the last one reached by advancing. It ends with mode 15 and
                    // message 276 instead of a pre-increment past it.
                    if (level == 17) {
                        mode = 15;
                        showMessage(25, 276, 12);
                        return;
                    }
                    setLevelIndex(++level);
                    startPhase4();
                    return;
                }
                if (cmdCopy == 1) {
                    startPhase13();
                    return;
                }
            } else if (kindCopy == 13) {
                if (cmdCopy == 0) {
                    mode = 0;
                    showMessage(25, 255, 12);
                    return;
                }
                if (cmdCopy == 1) {
                    startPhase14();
                    return;
                }
            } else if (kindCopy == 16) {
                if (cmdCopy == 1) {
                    saveSettings();
                    blinkTimer = 0;
                    // With a non-zero mode the options screen is rebuilt (258); otherwise the
                    // sound screen (255) is shown.
                    if ((mode != 0 ? 1 : 0) != 0) {
                        showMessage(25, 258, 12);
                        return;
                    }
                    showMessage(25, 255, 12);
                    return;
                }
                if (cmdCopy == 35) {
                    flagC = !flagC;
                    buildOptionLabels(true);
                    return;
                }
                if (cmdCopy == 30) {
                    toggleHints();
                    buildOptionLabels(true);
                    return;
                }
                if (cmdCopy == 33) {
                    flagA = !flagA;
                    buildOptionLabels(true);
                    vibrate2();
                    return;
                }
                if (cmdCopy == 34) {
                    // Cycles through five difficulties; for example, index 4 wraps to 0.
                    loadStrings((difficultyIndex + 1) % 5);
                    buildOptionLabels(true);
                    int selected = selectedIndex;
                    int index = itemIds2.length;
                    // Searches from the end for the row whose id is 34 and passes its position to
                    // setFirstVisible after the labels are rebuilt. If no row has that id, nothing
                    // is changed.
                    while (--index >= 0) {
                        if (itemIds2[index] == 34) {
                            setFirstVisible(selected, index);
                            break;
                        }
                    }
                    return;
                }
            } else {
                if (kindCopy == 17) {
                    showMessage(25, 255, 8);
                    return;
                }
                if (kindCopy == 18) {
                    showMessage(25, 255, 8);
                    return;
                }
                if (kindCopy == 0) {
                    // Commands 51 to 55, built in the 263 branch, map to difficulty indices 0 to
                    // 4.
                    loadStrings(cmdCopy - 51);
                    saveSettings();
                    showMessage(25, 249, 12);
                    return;
                }
                if (kindCopy == 20) {
                    gravity = scrollRange();
                    // Commands 1 and 5 return to screen 200 only while levelIndex is at most 2;
                    // above that they do nothing.
                    if (cmdCopy != 1 && cmdCopy != 5) {
                        if (cmdCopy == 24) {
                            showMessage(25, 261, 2);
                            return;
                        }
                        if (cmdCopy == 12) {
                            showMessage(25, 252, 12);
                            return;
                        }
                        if (cmdCopy == 13) {
                            showMessage(25, 259, 12);
                            return;
                        }
                        if (cmdCopy == 40) {
                            showMessage(25, 260, 2);
                            return;
                        }
                    } else if (levelIndex <= 2) {
                        showMessage(25, 200, 2);
                        return;
                    }
                } else {
                    if (kindCopy == 23) {
                        showMessage(25, 258, 12);
                        return;
                    }
                    if (kindCopy == 1) {
                        if (cmdCopy == 2) {
                            toggleHints();
                        }
                        showMessage(25, 255, 12);
                        return;
                    }
                    if (kindCopy == 21) {
                        if (cmdCopy == 2) {
                            mode = 0;
                            // A non-zero bossPhase leads to the 214 restart instead of the menu.
                            if (bossPhase != 0) {
                                showMessage(25, 214, 2);
                                return;
                            }
                            showMessage(25, 255, 8);
                            return;
                        }
                        showMessage(25, 257, 2);
                        return;
                    }
                    if (kindCopy == 22) {
                        if (cmdCopy != 2) {
                            showMessage(25, 257, 2);
                            return;
                        }
                        resetState();
                        int[] ordering = order;
                        int slot = 0;
                        while (true) {
                            // Walks actors.length slots through order, so order must hold at least
                            // that many entries. Actor 0, and every actor when stage is 0, gets
                            // both flags cleared.
                            int slot2 = slot;
                            if (slot2 < actors.length) {
                                int actorIndex = ordering[slot2];
                                actors[actorIndex].applySteer(stage, slot2);
                                if (actorIndex != 0 && stage != 0) {
                                    actors[actorIndex].setFlags(true, true);
                                } else {
                                    actors[actorIndex].setFlags(false, false);
                                }
                                actors[actorIndex].resetState();
                                slot = slot2 + 1;
                            } else {
                                // The restart sequence runs only after every actor has been
                                // re-steered and reset.
                                resetPhase();
                                startPhase1Order();
                                if (levelIndex <= 2) {
                                    showMessage(25, 200, 2);
                                    return;
                                }
                                return;
                            }
                        }
                    } else if (kindCopy == 14) {
                        if (cmdCopy == 2) {
                            loadCareer();
                            mode = 4;
                            levelIndex = 2;
                            showMessage(25, 200, 2);
                            return;
                        }
                        if (cmdCopy == 3) {
                            showMessage(25, 278, 12);
                            return;
                        }
                    } else if (kindCopy == 15) {
                        if (cmdCopy == 2) {
                            resetCareer();
                            return;
                        }
                        if (cmdCopy == 3) {
                            showMessage(25, 264, 12);
                            return;
                        }
                    } else if (kindCopy == 25) {
                        if (cmdCopy == 255) {
                            buildSoundScreen(12);
                            return;
                        }
                        if (cmdCopy == 256) {
                            buildSoundScreen(2);
                            return;
                        }
                        if (cmdCopy == 264) {
                            buildDifficultyScreen(12);
                            return;
                        }
                        if (cmdCopy == 279) {
                            setSelected(77);
                            buildDifficultyScreen(2);
                            return;
                        }
                        if (cmdCopy == 265) {
                            buildNameScreen(12);
                            return;
                        }
                        if (cmdCopy == 269) {
                            buildListScreen(12);
                            return;
                        }
                        if (cmdCopy == 266) {
                            buildSliderScreen(12);
                            return;
                        }
                        if (cmdCopy == 267) {
                            buildScoreScreen(12);
                            return;
                        }
                        if (cmdCopy == 268) {
                            buildRankScreen(12);
                            return;
                        }
                        if (cmdCopy == 272) {
                            buildStageMenu(focusIndex);
                            return;
                        }
                        if (cmdCopy == 273) {
                            buildStageMenuAlt(focusIndex);
                            return;
                        }
                        if (cmdCopy == 274) {
                            buildSortedMenu(12);
                            return;
                        }
                        if (cmdCopy == 275) {
                            buildTotalsMenu(12);
                            return;
                        }
                        if (cmdCopy == 276) {
                            buildRankTitle(12);
                            return;
                        }
                        if (cmdCopy == 257) {
                            buildOptionsScreen(2);
                            return;
                        }
                        if (cmdCopy == 258) {
                            buildOptionsScreen(12);
                            return;
                        }
                        if (cmdCopy == 212) {
                            switch (levelIndex) {
                                case 1:
                                case 2:
                                    // Only racers whose partner has controller 1 are placed, each
                                    // 491 further back in order sequence. For example, the third
                                    // such racer sits at baseX - 982; the others keep their
                                    // positions.
                                    int slot = 0;
                                    int baseX = animOrder[level];
                                    int i = 0;
                                    while (true) {
                                        int i2 = i;
                                        if (i2 < actorsA.length) {
                                            if (actorsA[order[i2]].partner.controller == 1) {
                                                actorsA[order[i2]].configure(baseX - slot * 491, 65536, 69468, 65536, 786432);
                                                slot++;
                                            }
                                            i = i2 + 1;
                                        } else {
                                            startGame(0, level, actorsA, actorsB, order);
                                            return;
                                        }
                                    }
                                default:
                                    startGame(1, level, actorsA, actorsB, order);
                                    return;
                            }
                        } else if (cmdCopy == 213) {
                            // order2 only decides grid placement here; startGame still receives
                            // the unmodified order, so the racing order is untouched by the sort
                            // and shuffle below.
                            int[] order2 = new int[actorsA.length];
                            System.arraycopy(order, 0, order2, 0, order2.length);
                            int[] keys = new int[actorsA.length];
                            int length = actorsA.length;
                            while (--length >= 0) {
                                // Keys are negated penalties, so a larger penalty becomes a
                                // smaller key and sorts ahead of smaller penalties.
                                keys[length] = -actorsA[length].partner.penalty;
                            }
                            sortByKey(order2, keys);
                            // Perturb the sorted order by swapping random neighbours
                            int shuffle = 15;
                            while (--shuffle >= 0) {
                                int pick = randomRange(random2, 0, actorsA.length - 1);
                                int swap = order2[pick];
                                order2[pick] = order2[pick + 1];
                                order2[pick + 1] = swap;
                            }
                            int slot2 = 0;
                            int baseX2 = animOrder[level];
                            for (int i6 = 0; i6 < actorsA.length; i6++) {
                                if (actorsA[order2[i6]].partner.controller == 1) {
                                    actorsA[order2[i6]].configure(baseX2 - slot2 * 491, 65536, 69468, 65536, 786432);
                                    slot2++;
                                }
                            }
                            // Mode 6 comes here through the kind 8 branch, so that path starts
                            // from a penalty-sorted grid, while other modes use the unsorted 212
                            // start.
                            startGame(2, level, actorsA, actorsB, order);
                            return;
                        } else if (cmdCopy == 277) {
                            addTextItem(14, labels2[74], labels2[75], 12);
                            return;
                        } else if (cmdCopy == 278) {
                            addTextItem(15, labels2[76], labels2[77], 12);
                            return;
                        } else if (cmdCopy == 214) {
                            setState(0);
                            resetGame();
                            System.gc();
                            registerKeys();
                            pushHistoryN(10);
                            addHistory(131149);
                            addHistory(4);
                            startTrack(1, 2);
                            return;
                        } else if (cmdCopy == 215) {
                            // System.gc runs after resetGame so that whatever it released can be
                            // reclaimed before the rest of the setup runs. Commands 214 to 217
                            // differ only in the history ids pushed and, for 214, setState(0).
                            resetGame();
                            System.gc();
                            registerKeys();
                            pushHistoryN(10);
                            addHistory(131149);
                            addHistory(6);
                            startTrack(1, 2);
                            return;
                        } else if (cmdCopy == 216) {
                            resetGame();
                            System.gc();
                            registerKeys();
                            pushHistoryN(10);
                            addHistory(131149);
                            addHistory(7);
                            startTrack(1, 2);
                            return;
                        } else if (cmdCopy == 217) {
                            resetGame();
                            System.gc();
                            registerKeys();
                            pushHistoryN(10);
                            addHistory(9);
                            addHistory(131149);
                            addHistory(8);
                            startTrack(1, 2);
                            return;
                        } else if (cmdCopy == 249) {
                            addTextItem(1, labels2[78], labels2[79], 12);
                            return;
                        } else if (cmdCopy == 263) {
                            int menuId = addOption(0, labels2[29], null, -1);
                            int group = allocateItem(0);
                            int[] opts = new int[5];
                            // Ids 51 to 55 pair with the five difficultyNames entries; the kind 0
                            // branch subtracts 51 to recover the index.
                            for (int i7 = 0; i7 < 5; i7++) {
                                opts[i7] = i7 + 51;
                            }
                            initList(group, difficultyNames, opts);
                            setFirstVisible(group, difficultyIndex);
                            setOptionTarget(menuId, group);
                            queueTransition(menuId, 2);
                            return;
                        } else if (cmdCopy == 250) {
                            buildHelpScreen(8, 17);
                            return;
                        } else if (cmdCopy == 259) {
                            buildHelpScreen(8, 23);
                            return;
                        } else if (cmdCopy == 260) {
                            addTextItem(21, labels2[80], labels2[81], 2);
                            return;
                        } else if (cmdCopy == 261) {
                            addTextItem(22, labels2[82], stage == 2 ? labels2[83] : labels2[84], 2);
                            return;
                        } else if (cmdCopy == 251) {
                            int menuId = addOption(18, labels2[69], null, -1);
                            setOptionTarget(menuId, initPages(new String[]{labels2[70], labels2[71]}, new String[]{labels2[72], labels2[73]}, 4, 0));
                            setOptionValue(menuId, 1, 1);
                            queueTransition(menuId, 8);
                            return;
                        } else if (cmdCopy == 252) {
                            int menuId = addOption(16, labels2[59], null, -1);
                            selectedIndex = allocateItem(16);
                            buildOptionLabels(false);
                            setFirstVisible(selectedIndex, 0);
                            setOptionTarget(menuId, selectedIndex);
                            setOptionValue(menuId, 1, 1);
                            queueTransition(menuId, 12);
                            return;
                        } else if (cmdCopy == 253) {
                            addTextItem(24, null, labels2[85], 12);
                            return;
                        } else if (cmdCopy == 23) {
                            Racer lead;
                            (lead = actors[0]).energy = camLeft;
                            lead.turbo = camTop;
                            lead.setOffset(0, 0, camRight);
                            lead.speed = 0;
                            lead.partner.aiState = 1;
                            pendingFocus = camBottom;
                            paused = false;
                            queueTransition(currentLevelId(), 1);
                            return;
                        } else if (cmdCopy == 200) {
                            // Returns to the screen that matches mode. Modes 8, 9 and 10 share the
                            // level screen, and 5 and 6 share the rank screen. Modes not listed
                            // draw nothing.
                            paused = false;
                            if (mode == 13) {
                                buildSortedMenu(2);
                                return;
                            }
                            if (mode == 5) {
                                buildRankScreen(2);
                                return;
                            }
                            if (mode == 6) {
                                buildRankScreen(2);
                                return;
                            }
                            if (mode == 12) {
                                buildStageMenuAlt(2);
                                return;
                            }
                            if (mode == 1) {
                                buildNameScreen(2);
                                return;
                            }
                            if (mode == 11) {
                                buildStageMenu(2);
                                return;
                            }
                            if (mode == 8) {
                                buildLevelScreen(1);
                                return;
                            }
                            if (mode == 9) {
                                buildLevelScreen(1);
                                return;
                            }
                            if (mode == 10) {
                                buildLevelScreen(1);
                                return;
                            }
                            if (mode == 2) {
                                buildListScreen(2);
                                return;
                            }
                            if (mode == 14) {
                                buildTotalsMenu(2);
                                return;
                            }
                            if (mode == 4) {
                                buildScoreScreen(2);
                                return;
                            }
                            if (mode == 3) {
                                buildSliderScreen(2);
                                return;
                            }
                            if (mode == 15) {
                                buildRankTitle(2);
                            }
                        }
                    }
                }
            }
        }
    }

    private static final void drawLabel(Graphics graphics, int kind, int baseY, int right, int flags, boolean selected) {
        int index;
        int width = cellWidth(index = ensureCell(32));
        int height = cellHeight(index);
        int value = eventProgressFor(-1);
        int offset = 0;
        // The label slides by up to centerY as the untargeted event progresses, and does not move
        // when the progress is zero.
        int centerY = width + 18 + (height + 2) / 2;
        if (value != 0) {
            offset = lerp(0, centerY, value);
        }
        int textY;
        // Flag 8 anchors the label above baseY and otherwise below it; flag 32 moves it one pixel
        // left.
        if ((flags & 8) != 0) {
            textY = baseY - (width + 9 - offset);
        } else {
            textY = baseY + (9 - offset);
        }
        if ((flags & 32) != 0) {
            right--;
        }
        drawCell(index, graphics, mapKindToGroup(kind), textY, right - height);
    }

    private static void drawFrame(Graphics graphics, int kind, int style) {
        // Style 8 draws the label bottom-anchored at 128, and style 4 draws it top-anchored at 0.
        // Any other style draws nothing.
        if (style == 8) {
            drawLabel(graphics, kind, 128, 160, 40, true);
            return;
        }
        if (style == 4) {
            drawLabel(graphics, kind, 0, 160, 36, true);
        }
    }

    private static void drawTiledBackground(Graphics graphics) {
        int tile = ensureImage(7);
        int remaining = 160;
        int rowY = 0;
        Graphics clipGraphics = graphics;
        int tileIndex = tile;
        // Saves the caller's clip so it can be restored after tiling. Without this, the 128x160
        // clip below would leak into later drawing.
        int clipX = clipGraphics.getClipX();
        int clipY = clipGraphics.getClipY();
        int clipWidth = clipGraphics.getClipWidth();
        int clipHeight = clipGraphics.getClipHeight();
        clipGraphics.clipRect(0, 0, 128, 160);
        // frameData keeps three ints per image slot, and slots +1 and +2 are used as the
        // horizontal and vertical tile step. Both must be positive, or the loops below never end.
        int base = tileIndex * 3;
        // Tiles until the 128x160 area is covered; the last row and column may overrun and are cut
        // by the clip. For example, a 40x40 tile gives four columns, with 160 clipped to 128, and
        // four rows.
        while (remaining > 0) {
            int colX = 0;
            int rowRemaining = 128;
            while (rowRemaining > 0) {
                drawImage(tileIndex, clipGraphics, colX, rowY, 20);
                rowRemaining -= frameData[base + 1];
                colX += frameData[base + 1];
            }
            remaining -= frameData[base + 2];
            rowY += frameData[base + 2];
        }
        clipGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * x and w are not read; the bar is always drawn in columns 121 to 124. Every colour is first
     * blended toward one fixed colour by eventProgressFor(8).
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, int w, int h, int from, int to) {
        int lightEdge = blendColor(lineColors[1], 6324400, eventProgressFor(8));
        int topLine = blendColor(paletteB[1], 6324400, eventProgressFor(8));
        int rightLine = blendColor(paletteB[2], 6324400, eventProgressFor(8));
        int bottomLine = blendColor(paletteB[3], 6324400, eventProgressFor(8));
        int fillColor = blendColor(paletteB[4], 6324400, eventProgressFor(8));
        int markColor = blendColor(paletteB[5], 6324400, eventProgressFor(8));
        int trackColor = blendColor(paletteB[0], 6324400, eventProgressFor(8));
        fillRect(graphics, 122, y, 4, h, lightEdge);
        drawLine(graphics, 122, y - 1, 124, y - 1, topLine);
        drawLine(graphics, 121, y, 121, y + h - 1, rightLine);
        drawLine(graphics, 122, y + h, 124, y + h, bottomLine);
        fillRect(graphics, 123, y + 1, 2, h - 2, trackColor);
        int innerH = h - 2;
        // from and to are 16.16 fractions of the inner height. For example, with h = 50 the inner
        // height is 48; from 16384 gives 12 and to 49152 gives 36, so 24 pixels are filled.
        int fromY = from * innerH / 65536;
        int toY = to * innerH / 65536;
        fillRect(graphics, 123, y + 1 + fromY, 2, toY - fromY, fillColor);
        // Marks both ends of the filled span in both inner columns, one pixel each.
        drawLine(graphics, 123, y + 1 + fromY, 123, y + 1 + fromY, markColor);
        drawLine(graphics, 123, y + toY, 123, y + toY, markColor);
        drawLine(graphics, 124, y + 1 + fromY, 124, y + 1 + fromY, markColor);
        drawLine(graphics, 124, y + toY, 124, y + toY, markColor);
    }

    /**
     * The top edge is shortened by one pixel at each end. Single dots at row y + h mark the
     * corners, and they are skipped when h is 0.
     */
    private static void drawBorder(Graphics graphics, int x, int y, int w, int h, int color) {
        drawLine(graphics, x + 1, y, x + w - 2, y, color);
        if (h != 0) {
            drawLine(graphics, x, y + h, x, y + h, color);
            drawLine(graphics, x + w - 1, y + h, x + w - 1, y + h, color);
        }
    }

    /**
     * The vertical counterpart of drawBorder: the edge is shortened by one pixel at each end, and
     * the dots at column x + w are skipped when w is 0.
     */
    private static void drawVerticalBorder(Graphics graphics, int x, int y, int h, int w, int color) {
        drawLine(graphics, x, y + 1, x, y + h - 2, color);
        if (w != 0) {
            drawLine(graphics, x + w, y, x + w, y, color);
            drawLine(graphics, x + w, y + h - 1, x + w, y + h - 1, color);
        }
    }
}
