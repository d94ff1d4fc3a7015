import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that keeps all game state in static fields and draws to a 128x160 area.
 */
public final class GameEngine extends MIDlet {

    private static int state;
    private static Image[] images = new Image[70];
    private static int[] counters2 = new int[15];
    private static final Font[] fonts = new Font[3];
    private static final byte[][] fontMetrics = new byte[3][];
    private static String[] labels2 = null;
    private static final Object[] resources;
    private static int currentPlayer;
    private static final short[][] shortTables;
    private static int[] indexMap;
    private static short[][] shortRows;
    private static final int[][] intTables;
    private static final Image[][] frameImages;
    private static int[] camera;
    private static final int[][] cellCounts;
    private static int[] cameraY;
    private static int cursorX;
    private static int dragX;
    private static int dragY;
    private static int[] flags;
    private static int[] laneWidths;
    private static int levelIndex;
    private static int mode;
    private static Racer[] actorsA;
    private static int cursorIndex;
    private static int itemHeight;
    private static int fadeLevel;
    private static int[] edgeX;
    private static int[] animOffsets;
    private static int[] bufferY;
    private static int comboCount;
    private static int historyAvg;
    private static int[] enemyX;
    private static int[][] enemyTable;
    private static int segmentCount;
    private static byte[] keyTypes;
    private static int[] hiScores;
    private static int[] hiNames;
    private static int[] keyTimes;
    private static byte[] keyEasing;
    private static byte[] keyEasingOut;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletLife;
    private static final int[][] scoreTable;
    public static int stage;
    public static int score;
    private static int livesY;
    public static int health;
    public static Racer[] actors;
    private static int bossPhase;
    private static boolean bossActive;
    private static Graphics activeGraphics;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static int[] starAlpha;
    private static boolean fogOn;
    private static int cameraOffset;
    private static int contentWidth;
    private static int lastIndex;
    public static int speed;
    private static int hudY;
    private static int[] curveX;
    private static int[][] cellLinks;
    private static int cameraX;
    private static int cameraY2;
    private static int cameraZoom;
    private static Random random;
    private static int barHeight;
    private static int topMargin;
    private static int buttonTop;
    private static int bottomMargin2;
    private static int panelRows;
    private static int[] buttonColors;
    private static final int[] actionTypes;
    private static int pendingId;
    private static String message;
    private static String messageFont;
    private static int messageColor;
    private static int[][] optionTable;
    private static int[] linkedIndex;
    private static int contentWidth2;
    private static StringBuffer inputBuffer;
    private static int caretPosition;
    private static int blinkTimer2;
    private static String inputHint;
    private static int slideTarget;
    private static int slidePos;
    private static boolean hasSlider;
    private static int listCount;
    private static int selectedOption;
    private static boolean hasSuffix;
    private static int rowHeight;
    private static final int fontIndex;
    private static int headerIndex;
    private static int headerColor;
    private static int footerHeight;

    /**
     * Paints screen id using the layout chosen by actionTypes[id]. Types outside 1..10 draw
     * nothing. Type 1 is the race view, drawn back to front: sky, background layers, road, markers
     * and racers, streaks, then the HUD.
     */
    private static void paintAction(int id, Graphics g) {
        switch (actionTypes[id]) {
            case 1: {
                int i;
                Graphics g2 = g;
                Racer player = actors[0];
                cameraY[0] = player.lateral;
                // Camera height is the player's lateralSpeed plus 1.5 units (98304).
                cameraY[1] = player.lateralSpeed + 98304;
                cameraY[2] = player.trackPos;
                updateCamera(player);
                activeGraphics = g2;
                int[] row = levelRow(cameraX);
                int[] p = new int[2];
                // The point 15 units ahead gives the horizon row. The road and marker passes start
                // from that same depth.
                projectPoint(p, new int[] { 0, 0, cameraY[2] + 983040 });
                int v = p[1];
                // sky gradient down to the horizon line
                int sc_c0 = cameraY2;
                int sc_c1 = cameraZoom;
                int sc_r0 = sc_c0 & 16711680;
                int sc_g0 = (sc_c0 & 65280) << 8;
                int sc_b0 = (sc_c0 & 255) << 16;
                int sc_r1 = sc_c1 & 16711680;
                int sc_g1 = (sc_c1 & 65280) << 8;
                int sc_b1 = (sc_c1 & 255) << 16;
                // v is the horizon row. It must be positive, because it is used as a divisor here.
                // Each channel is moved into bits 16-23, so its per-row step keeps 16 fractional
                // bits. For example, blue going 0 to 255 over 64 rows steps (255 << 16) / 64,
                // about 3.98 per row.
                int sc_dr = (sc_r1 - sc_r0) / v;
                int sc_dg = (sc_g1 - sc_g0) / v;
                int sc_db = (sc_b1 - sc_b0) / v;
                for (int sc_row = 0; sc_row < v + 0; sc_row++) {
                    // Takes the integer part of each 8.16 channel and packs it back into 0xRRGGBB.
                    int color3 = (sc_r0 >> 16 << 16) | (sc_g0 >> 16 << 8) | (sc_b0 >> 16);
                    int y = sc_row;
                    activeGraphics.setColor(color3);
                    activeGraphics.drawLine(0, y, 127, y);
                    sc_r0 += sc_dr;
                    sc_g0 += sc_dg;
                    sc_b0 += sc_db;
                }
                int vt_off = getTrackOffset();
                for (int vt_i = 0; vt_i < row.length / 3; vt_i++) {
                    // The depth field is halved: a stored 40 puts the layer 20 pixels below the
                    // horizon.
                    int vt_depth = (48 * row[vt_i * 3 + 1]) / 96;
                    int vt_scroll = fixedMul(vt_off, row[vt_i * 3 + 2]) >> 16;
                    int vt_img = ensureImage(row[vt_i * 3]);
                    int vt_w = getImageWidth(vt_img);
                    // The start is (scroll % w) - w, which lies in (-2w, 0], so the first tile
                    // always covers x = 0 even when the remainder is negative. With w = 32 and
                    // scroll = 70 the tiles start at -26.
                    for (int vt_x = (vt_scroll % vt_w) - vt_w; vt_x < 128; vt_x += vt_w) {
                        drawImage(vt_img, activeGraphics, vt_x, v + vt_depth, 36);
                    }
                }
                int fo_near = segmentForPoint(cameraY[2], actors[0].prevTick);
                int fo_zTop = cameraY[2] + 983040;
                int fo_zBot = cameraY[2] + 983040;
                int fo_depthK = divideByH(fo_zTop);
                int fo_zShift = fo_depthK * speed;
                int fo_segIdx = findSegment(fo_zTop, actors[0].prevTick);
                int a_key = findKeyIndex(fo_zBot, cameraOffset);
                cameraOffset = a_key;
                // Each racer's key is its distance back from the far limit, taken modulo `speed`
                // so it is never negative. bulletY holds racer indices and bulletLife their keys,
                // and the merge below walks bulletY in array order.
                int a_runMin = wrapPositive(fo_zBot - 1, 0, speed);
                bulletY = new int[actors.length];
                bulletLife = new int[actors.length];
                for (i = 0; i < actors.length; i++) {
                    bulletLife[i] = modPositive(a_runMin - actors[i].trackPos, speed);
                    bulletY[i] = i;
                }
                sortByKey(bulletY, bulletLife);
                int a_rank = bulletY[0];
                // The lateral offset of the current slice's near edge becomes the next slice's far
                // offset (183-185). That is why it must be seeded with fo_zTop before the loop.
                int fo_tPrev = scaledLength(fo_zTop - cameraY[2], fo_near);
                // road segments, drawn from far to near in one-unit depth slices
                while (fo_zTop > cameraY[2] + 32768) {
                    int fo_cutoff = maxValue(curveX[fo_segIdx] + fo_zShift, cameraY[2] + 32768);
                    int fo_advRaw;
                    // Steps one whole depth unit at a time. From 3.25 (212992) it snaps to 3.0
                    // (196608), then to 2.0, and so on. It never goes past fo_cutoff, so every
                    // slice stays inside one segment.
                    for (int fo_z2 = fo_zTop; fo_z2 > fo_cutoff; fo_z2 = fo_advRaw) {
                        if ((fo_z2 & 65535) == 0) {
                            fo_advRaw = maxValue(fo_z2 - 65536, fo_cutoff);
                        } else {
                            fo_advRaw = maxValue(fo_z2 & -65536, fo_cutoff);
                        }
                        int fo_tFar = fo_tPrev;
                        fo_tPrev = scaledLength(fo_advRaw - cameraY[2], fo_near);
                        int fo_curT = fo_tPrev;
                        int[] fo_cell = cellLinks[fo_segIdx];
                        for (int fo_ci = 0; fo_ci < fo_cell.length; fo_ci++) {
                            if (fo_ci == 1) {
                                continue;
                            }
                            if (edgeX[fo_cell[fo_ci]] == 1) {
                                continue;
                            }
                            if (bufferY[fo_cell[fo_ci]] != 0) {
                                continue;
                            }
                            int fo_v0 = edgeStart(fo_segIdx, fo_advRaw, fo_ci);
                            int fo_v1 = edgeEnd(fo_segIdx, fo_advRaw, fo_ci);
                            // Edges of exactly ±100 units (±6553600) mark a band that is filled
                            // across the full 128-pixel width instead of being projected as a
                            // trapezoid.
                            if (fo_v0 == -6553600 && fo_v1 == 6553600) {
                                // full-width band
                                int ab_type = animOffsets[fo_cell[fo_ci]];
                                int abNearY = projectY(0, fo_advRaw);
                                int abFarY;
                                if ((abFarY = projectY(0, fo_z2)) != abNearY) {
                                    int abTopY = clampValue(minValue(abNearY, abFarY), 0, 160);
                                    int abBottomY = clampValue(maxValue(abNearY, abFarY), 0, 160);
                                    int ab_frameIdx = modPositive(fo_advRaw / enemyX[ab_type], enemyTable[ab_type].length);
                                    drawRect(0, abTopY, 128, abBottomY - abTopY, enemyTable[ab_type][ab_frameIdx]);
                                }
                            } else {
                                int lt_nearL = fo_v0 + fo_curT;
                                int lt_nearR = fo_v1 + fo_curT;
                                int lt_farL = edgeStart(fo_segIdx, fo_z2, fo_ci) + fo_tFar;
                                int lt_farR = edgeEnd(fo_segIdx, fo_z2, fo_ci) + fo_tFar;
                                int lt_uType = bufferY[fo_cell[fo_ci]];
                                int lt_lType = animOffsets[fo_cell[fo_ci]];
                                if (fogOn) {
                                    int fg_xln = projectX(lt_nearL, fo_advRaw);
                                    int fg_xrn = projectX(lt_nearR, fo_advRaw);
                                    int fg_xlf = projectX(lt_farL, fo_z2);
                                    int fg_xrf = projectX(lt_farR, fo_z2);
                                    int fg_yNear = projectY(lt_uType, fo_advRaw);
                                    int fg_yFar;
                                    // If the near and far edges land on the same row, the band has
                                    // no height. Skipping it also keeps the divisions at 228 and
                                    // 230 from dividing by zero.
                                    if ((fg_yFar = projectY(lt_uType, fo_z2)) != fg_yNear) {
                                        int fg_yTop = clampValue(minValue(fg_yNear, fg_yFar), 0, 160);
                                        int fg_yBot = clampValue(maxValue(fg_yNear, fg_yFar), 0, 160);
                                        int fg_xl_fp = lerp(fg_yFar, fg_yNear, fg_xlf << 16, fg_xln << 16, fg_yTop);
                                        int fg_xl_step = ((fg_xlf - fg_xln) << 16) / (fg_yFar - fg_yNear);
                                        int fg_xr_fp = lerp(fg_yFar, fg_yNear, fg_xrf << 16, fg_xrn << 16, fg_yTop);
                                        int fg_xr_step = ((fg_xrf - fg_xrn) << 16) / (fg_yFar - fg_yNear);
                                        int fg_pitch = enemyX[lt_lType];
                                        // Java division truncates toward zero, so negative depths
                                        // take a floor division instead. With z = -1 and pitch 4
                                        // this gives -1, not 0, and the stripe pattern continues
                                        // across zero without a doubled frame.
                                        int fg_frameIdx = fo_advRaw >= 0 ? (fo_advRaw / fg_pitch) : (((fo_advRaw + 1) / fg_pitch) - 1);
                                        fg_frameIdx = modPositive(fg_frameIdx, enemyTable[lt_lType].length);
                                        int fg_color = enemyTable[lt_lType][fg_frameIdx];
                                        activeGraphics.setColor(fg_color);
                                        int fg_y = fg_yTop;
                                        int fg_count = fg_yBot - fg_yTop;
                                        while (--fg_count >= 0) {
                                            int fg_x0 = fg_xl_fp >> 16;
                                            // The right edge is exclusive, so two neighbouring
                                            // lanes do not overdraw the shared column.
                                            int fg_x1 = (fg_xr_fp >> 16) - 1;
                                            activeGraphics.drawLine(fg_x0, fg_y, fg_x1, fg_y);
                                            fg_y++;
                                            fg_xl_fp += fg_xl_step;
                                            fg_xr_fp += fg_xr_step;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    fo_zTop = fo_cutoff;
                    if (fo_segIdx == 0) {
                        fo_zShift -= speed;
                    }
                    // Segments are walked backwards and wrap over indices 0..hudY-2. Crossing
                    // segment 0 lowers fo_zShift by one `speed` length at 253, so curveX of the
                    // wrapped segment lines up with the depth already drawn.
                    fo_segIdx = modPositive(fo_segIdx - 1, hudY - 1);
                }
                // track markers and racers, merged by depth from far to near
                int fo_depthTop = divideByH(fo_zBot) * speed;
                int fo_rankTime = (a_rank >= 0 ? modPositive(actors[a_rank].trackPos, speed) : 0);
                // Merges markers and racers into one far-to-near order. mt_next starting at
                // cameraY[2] means nothing was found. If neither candidate fits below fo_zBot, the
                // window is moved one `speed` length nearer and tried once more. The loop ends
                // when the next depth is within 0.5 unit of the camera or beyond the far plane.
                while (true) {
                    int mt_next = cameraY[2];
                    if (a_key >= 0 && keyTimes[a_key] + fo_depthTop < fo_zBot) {
                        mt_next = keyTimes[a_key] + fo_depthTop;
                    }
                    if (a_rank >= 0 && fo_rankTime + fo_depthTop < fo_zBot) {
                        mt_next = maxValue(mt_next, fo_rankTime + fo_depthTop);
                    }
                    if (mt_next == cameraY[2]) {
                        fo_depthTop -= speed;
                        if (a_key >= 0 && keyTimes[a_key] + fo_depthTop < fo_zBot) {
                            mt_next = keyTimes[a_key] + fo_depthTop;
                        }
                        if (a_rank >= 0 && fo_rankTime + fo_depthTop < fo_zBot) {
                            mt_next = maxValue(mt_next, fo_rankTime + fo_depthTop);
                        }
                    }
                    if (mt_next < cameraY[2] + 32768 || mt_next > fo_zBot) {
                        break;
                    }
                    int mt_t = scaledLength(mt_next - cameraY[2], fo_near);
                    // Draws every marker at this exact depth. a_key steps backwards circularly
                    // over the segmentCount markers.
                    while (keyTimes[a_key] + fo_depthTop == mt_next) {
                        int mk_t = mt_t, mk_id = a_key;
                        if (keyTypes[mk_id] == 2) {
                            // Marker coordinates are stored in pairs at id*2 and id*2+1: x values
                            // in hiScores, y values in hiNames. The top-left corner pairs x0 with
                            // y1.
                            int mk_x0 = hiScores[mk_id << 1] + mk_t;
                            int mk_x1 = hiScores[(mk_id << 1) + 1] + mk_t;
                            int mk_y1 = hiNames[(mk_id << 1) + 1];
                            int mk_y0 = hiNames[mk_id << 1];
                            int mk_z = keyTimes[mk_id] + fo_depthTop;
                            int mk_color = bulletX[mk_id];
                            int[] p0 = new int[2];
                            int[] p1 = new int[2];
                            projectPoint(p0, new int[] { mk_x0, mk_y1, mk_z });
                            projectPoint(p1, new int[] { mk_x1, mk_y0, mk_z });
                            drawRect(p0[0], p0[1], p1[0] - p0[0], p1[1] - p0[1], mk_color);
                        } else if (keyTypes[mk_id] == 0) {
                            int mk_x = hiScores[mk_id << 1] + mk_t;
                            int mk_y = hiNames[mk_id << 1];
                            int mk_z = keyTimes[mk_id] + fo_depthTop;
                            int mk_typeA = keyEasing[mk_id];
                            int mk_typeB = keyEasingOut[mk_id];
                            int sp_type = mk_typeA, sp_z = mk_z, sp_y0 = mk_y, sp_x0 = mk_x;
                            int sp_dim = scoreTable[sp_type][1];
                            int[] sp_p = new int[2];
                            projectPoint(sp_p, new int[] { sp_x0, sp_y0 + sp_dim / 3, sp_z });
                            int sp_sy = sp_p[1];
                            int sp_depth = sp_z - cameraY[2];
                            // This is about 2^32 / depth, a 16.16 inverse depth. At depth 4.0
                            // units (262144) it gives 16384, which picks level 2. mt_next is at
                            // least 0.5 unit past the camera, so depth >> 2 is never zero here.
                            int sp_scale = 1073741824 / (sp_depth >> 2);
                            int sp_levelIdx;
                            if (sp_scale < 7864) {
                                sp_levelIdx = 4;
                            } else if (sp_scale < 11141) {
                                sp_levelIdx = 3;
                            } else if (sp_scale < 17694) {
                                sp_levelIdx = 2;
                            } else if (sp_scale < 31457) {
                                sp_levelIdx = 1;
                            } else {
                                sp_levelIdx = 0;
                            }
                            // Each marker type has five images starting at 40 + type*5. Level 0 is
                            // used for the largest scale, the nearest.
                            int sp_imgIdx = 40 + (sp_type * 5) + sp_levelIdx;
                            int sp_cell = ensureCell(sp_imgIdx);
                            int sp_w = cellWidth(sp_cell);
                            int sp_h = cellHeight(sp_cell);
                            int sp_dx = sp_p[0] - sp_w / 2;
                            int sp_dy = sp_sy - (sp_h * 2) / 3;
                            drawCell(sp_cell, activeGraphics, mk_typeB, sp_dx, sp_dy);
                        }
                        a_key = modPositive(a_key - 1, segmentCount);
                    }
                    while (a_rank >= 0 && fo_rankTime + fo_depthTop == mt_next) {
                        int rk_t = mt_t, rk_idx = a_rank;
                        Racer rk_actor = actors[a_rank];
                        if (!rk_actor.onTrack) {
                            int rk_lat = rk_actor.lateral + rk_t;
                            int rk_var = rk_actor.lateralSpeed;
                            int rk_off = 28456;
                            int rk_rt = rk_actor.trackPos;
                            int rk_depth = rk_rt - cameraY[2];
                            int rk_scale = 1073741824 / (rk_depth >> 2);
                            // Racers with scale under 5242 are not drawn. That is roughly 12.5
                            // units or more ahead (2^32 / 5242 ≈ 819337 ≈ 12.5 × 65536).
                            if (rk_scale >= 5242) {
                                int rk_levelIdx;
                                if (rk_scale < 9175) {
                                    rk_levelIdx = 4;
                                } else if (rk_scale < 14417) {
                                    rk_levelIdx = 3;
                                } else if (rk_scale < 20971) {
                                    rk_levelIdx = 2;
                                } else if (rk_scale < 34078) {
                                    rk_levelIdx = 1;
                                } else {
                                    rk_levelIdx = 0;
                                }
                                int[] rk_p = new int[2];
                                projectPoint(rk_p, new int[] { rk_lat, rk_var + rk_off, rk_rt });
                                int rk_img = ensureImage(24 + rk_levelIdx);
                                int rk_w = getImageWidth(rk_img);
                                int rk_h = getImageHeight(rk_img);
                                // Keeps the racer sprite at least 10 pixels above the bottom edge,
                                // whatever its height.
                                rk_p[1] = minValue(rk_p[1], 160 - rk_h - 10);
                                drawImage(rk_img, activeGraphics, rk_p[0] - rk_w / 2, rk_p[1] - rk_h / 2, 20);
                            }
                        }
                        int rk_i;
                        // The current racer must be in bulletY, or this search runs past the end.
                        // After the last entry a_rank becomes -1, which ends racer drawing.
                        for (rk_i = 0; bulletY[rk_i] != rk_idx; rk_i++) {
                        }
                        if (rk_i == actors.length - 1) {
                            a_rank = -1;
                        } else {
                            a_rank = bulletY[rk_i + 1];
                        }
                        if (a_rank >= 0) {
                            fo_rankTime = modPositive(actors[a_rank].trackPos, speed);
                        }
                    }
                }
                if (bossActive) {
                    // falling streaks, eight layers of 40 with growing length
                    int fx_rate = 1, fx_depth = 40, fx_color = starAlpha[7];
                    int fx_speedBase = starSpeed[7];
                    int fx_speed = maxValue(1, (fx_speedBase * computeDelay()) / 1000);
                    // 320 streaks in eight layers of 40. Every 40 streaks, the length grows by one
                    // pixel up to 8, and colour and speed come from index 8 - fx_rate, i.e. 7 down
                    // to 0. Speed is scaled by computeDelay() / 1000, with a minimum of 1 pixel.
                    for (int fx_i = 320; --fx_i >= 0; ) {
                        activeGraphics.setColor(fx_color);
                        int fx_ix = starX[fx_i];
                        int fx_t0 = starY[fx_i];
                        int fx_t1 = starY[fx_i] + fx_rate;
                        activeGraphics.drawLine(fx_ix, fx_t0, fx_ix, fx_t1);
                        starY[fx_i] = starY[fx_i] + fx_speed;
                        // A streak that leaves the 160-pixel height restarts near the top at a new
                        // random column.
                        if (starY[fx_i] > 160) {
                            starY[fx_i] = randomRange(random, 0, fx_speed);
                            starX[fx_i] = randomRange(random, 0, 128);
                        }
                        if (--fx_depth == 0 && fx_rate != 8) {
                            fx_rate++;
                            fx_color = starAlpha[8 - fx_rate];
                            fx_depth = 40;
                            fx_speed = maxValue(1, (starSpeed[8 - fx_rate] * computeDelay()) / 1000);
                        }
                    }
                }
                // activeGraphics is set only for the scene pass. The HUD draws through g2
                // directly.
                activeGraphics = null;
                Graphics hud = g2;
                int hud_font = loadFont(76);
                int hud_img = ensureImage(20);
                int hud_w = getImageWidth(hud_img), hud_h = getImageHeight(hud_img);
                int hud_x = (128 - hud_w) / 2;
                drawImage(hud_img, hud, hud_x, 2, 20);
                Racer hud_ply = actors[0];
                // Speed times 20 (1310720), in whole units. A speed of 2.5 (163840) shows 50.
                int hud_hud = fixedMul(hud_ply.speed, 1310720) >> 16;
                drawString(hud_font, hud, hud_hud + "", hud_x + hud_w - 14, 23, 24);
                // Level 0 always shows lap 1.
                int hud_lap = levelIndex == 0 ? 1 : hud_ply.lap;
                drawString(hud_font, hud, hud_lap + "", hud_x + 23, 9, 24);
                drawString(hud_font, hud, health + "", hud_x + hud_w - 14, 9, 20);
                int hud_bst = minValue(hud_ply.timeStep(), health);
                drawString(hud_font, hud, hud_bst + "", hud_x + hud_w - 27, 9, 20);
                drawString(hud_font, hud, formatTime(score), hud_x + 33, 9, 20);
                // Bar widths are the 16.16 ratio of value to maxTurbo times the image width. Half
                // of a 40-pixel bar draws 20 pixels. Turbo and energy both use maxTurbo as the
                // full value.
                int hud_ta = fixedDiv(hud_ply.turbo, hud_ply.maxTurbo);
                int hud_iw = ensureImage(21);
                int hud_ih = getImageHeight(hud_iw);
                int hud_iw_c = (getImageWidth(hud_iw) * hud_ta) >> 16;
                drawImageRegion(hud_iw, hud, 0, 0, hud_iw_c, hud_ih, hud_x + 7, 21, 20);
                int hud_tb = fixedDiv(hud_ply.energy, hud_ply.maxTurbo);
                int hud_eb = ensureImage(22);
                int hud_eh = getImageHeight(hud_eb);
                int hud_eb_c = (getImageWidth(hud_eb) * hud_tb) >> 16;
                drawImageRegion(hud_eb, hud, 0, 0, hud_eb_c, hud_eh, hud_x + 16, 28, 20);
                if (bossPhase == 1 || score < 800) {
                    int hud_li0 = ensureCell(34);
                    int hud_lw = cellWidth(hud_li0), hud_lh = cellHeight(hud_li0);
                    int hud_lx = (128 - (hud_lw * 4)) / 2;
                    int hud_ly = hud_h + 2;
                    for (int hud_hi = 0; hud_hi < 4; hud_hi++) {
                        // In boss phase 1, the first livesY / 800 of the four cells use frame 1
                        // and the rest frame 0. With livesY 1700, two are lit. Otherwise all four
                        // cells use frame 2.
                        int hud_li = bossPhase == 1 ? (hud_hi < livesY / 800 ? 1 : 0) : 2;
                        drawCell(hud_li0, hud, hud_li, hud_lx, hud_ly);
                        drawCell(hud_li0, hud, hud_li, hud_lx, hud_ly + hud_lh);
                        hud_lx += hud_lw;
                    }
                }
                if (hud_ply.drafting && !hasMessage()) {
                    int hud_pi = ensureImage(23);
                    int hud_pw = getImageWidth(hud_pi), hud_ph = getImageHeight(hud_pi);
                    int hud_pbw = hud_pw + 8, hud_pbh = hud_ph + 5 + 3;
                    int hud_pbx = (128 - hud_pbw) / 2, hud_pby = hud_h + 2 - 1;
                    drawPopupBox(hud, hud_pbx, hud_pby, hud_pbw, hud_pbh);
                    drawImage(hud_pi, hud, hud_pbx + 2 + 2, hud_pby + 2 + 3, 20);
                    int hud_fh = getFontHeight(hud_font);
                    String hud_bt = formatTime(hud_ply.boostTicks);
                    int hud_btw = getStringWidth(hud_font, hud_bt) + 8 + 8;
                    int hud_bth = 2 + hud_fh + 2;
                    int hud_btx = (128 - hud_btw) / 2, hud_bty = hud_pby + hud_pbh + 1;
                    drawPopupBox(hud, hud_btx, hud_bty, hud_btw, hud_bth);
                    drawString(hud_font, hud, hud_bt, hud_btx + 8, hud_bty + 2, 20);
                }
                int ho_img = fadeLevel;
                int ho_w = getImageWidth(ho_img);
                int ho_x = (128 - ho_w) / 2;
                int ho_b0 = loadSprite(72);
                int ho_oy = getSpriteOriginY(ho_b0);
                int ho_ox = getSpriteOriginX(ho_b0);
                int ho_yy = 160 - ho_oy + randomRange(random, 0, (dragX > 0 ? dragY : 0) + 1);
                int ho_lane = actors[0].laneIndex();
                int ho_lf = ho_lane;
                // The right-hand frame mirrors the left: an even lane uses 8 - lane, an odd lane
                // 10 - lane. Lane 3 gives 7, lane 4 gives 4.
                int ho_lr = ho_lane % 2 == 0 ? 8 - ho_lf : 10 - ho_lf;
                drawSpriteFrame(ho_b0, hud, ho_lf, ho_x, ho_yy);
                drawFrameTransformed(ho_b0, hud, ho_lr, ho_x + ho_w - ho_ox, ho_yy, 2);
                int hud_ti = ensureImage(tierOf(cameraX));
                int hud_tw = getImageWidth(hud_ti);
                int hud_tx = ho_x + 12;
                // The strip is drawn through two 19x6 clip windows. The clip is reset to the full
                // 128x160 at 478, before the overlay image that follows.
                hud.setClip(hud_tx, 135, 19, 6);
                int hud_off = getTrackOffset();
                int hud_sx = -(hud_off / 6 + actors[0].lateral * 3) >> 16;
                for (int hud_x2 = hud_tx + hud_sx % hud_tw - hud_tw; hud_x2 < hud_tx + hud_tw; hud_x2 += hud_tw) {
                    drawImage(hud_ti, hud, hud_x2, 135, 20);
                }
                hud_tx = ho_x + ho_w - 12 - 19;
                hud.setClip(hud_tx, 135, 19, 6);
                for (int hud_x2 = hud_tx + hud_sx % hud_tw - hud_tw - 10; hud_x2 < hud_tx + hud_tw; hud_x2 += hud_tw) {
                    drawImage(hud_ti, hud, hud_x2, 135, 20);
                }
                hud.setClip(0, 0, 128, 160);
                drawImage(ho_img, hud, ho_x, 160, 36);
                int ho_b1 = loadSprite(73);
                int ho_lateralI = ho_lane >> 1;
                int ho_lateralT = ho_lateralI - 2;
                int ho_ly = 160 - getSpriteOriginY(ho_b1);
                int ho_lx = (128 - getSpriteOriginX(ho_b1)) / 2;
                // lane / 2 - 2 can be negative. In that case the positive frame is drawn with
                // transform 2, so lane 1 draws frame 2 that way.
                if (ho_lateralT < 0) {
                    drawFrameTransformed(ho_b1, hud, -ho_lateralT, ho_lx, ho_ly, 2);
                } else {
                    drawSpriteFrame(ho_b1, hud, ho_lateralT, ho_lx, ho_ly);
                }
                int spin;
                if ((spin = actors[0].spinProgress()) > 0) {
                    drawSpeedGauge(g2, spin);
                }
                if (hasMessage()) {
                    paintPage(g);
                    Graphics g3 = g;
                    int ho_i = ensureCell(32);
                    int ho_x2 = 2 + (20 - cellWidth(ho_i)) / 2, ho_y2 = 160 - bottomMargin2 + buttonTop;
                    drawCell(ho_i, g3, mapKindToGroup(2), ho_x2, ho_y2);
                }
                break;
            }
            case 2: {
                paintList(id, g);
                break;
            }
            case 3: {
                Graphics screen3 = g;
                int slot0 = id;
                drawTiledBackground(screen3);
                int r3 = 0;
                if (message != null) {
                    int f = loadFont(75);
                    if (messageColor != -1) {
                        r3 = drawTwoPartLabel(screen3, 64, r3, getFontHeight(f), messageFont, message, messageColor, f, 1);
                    } else {
                        drawString(f, screen3, message, 64, r3, 17);
                        r3 += getStringWidth(f, message);
                    }
                }
                contentWidth2 = r3;
                // A linked action is painted with the same Graphics. A chain of links must end at
                // -1, or the painting recurses without end.
                if (linkedIndex[slot0] != -1) {
                    paintAction(linkedIndex[slot0], screen3);
                }
                if (optionTable[slot0][0] != -1) {
                    drawSoftKey(screen3, optionTable[slot0][0], 4);
                }
                if (optionTable[slot0][1] != -1) {
                    drawSoftKey(screen3, optionTable[slot0][1], 8);
                }
                break;
            }
            case 4: {
                Graphics screen4 = g;
                int act4 = eventProgressFor(8);
                int top4 = 0 + topMargin;
                int sh4 = getAvailableHeight(44);
                int off4 = top4 + computeNeedle(top4 + sh4 + barHeight, eventProgressFor(2));
                drawBox(screen4, 2, off4, 124, sh4, 44, true);
                int ctop4 = off4 + 5, ch4 = sh4 - 10;
                int tf4 = loadFont(74);
                int th4 = getFontHeight(tf4);
                int ty4 = ctop4 + (ch4 - th4) / 2;
                int lab4 = ty4 - 2 - th4;
                int hx4 = (128 - getStringWidth(tf4, inputHint)) / 2;
                screen4.setColor(blendColor(16777215, 6324400, act4));
                drawString(tf4, screen4, inputHint, hx4, lab4, 20);
                String bs4 = inputBuffer.toString();
                int bw4 = getStringWidth(tf4, bs4);
                int bx4 = (128 - bw4) / 2;
                drawTextAt(screen4, ty4, bs4, act4);
                int cy4 = ty4 + 2, ct4 = caretPosition;
                // The caret toggles every 200 ticks of blinkTimer2. At 450 it is hidden, because
                // 450 / 200 = 2 is even.
                boolean bl4 = (blinkTimer2 / 200 & 1) != 0;
                // caretPosition must not exceed the text length, or substring throws. At the end
                // of the text the caret takes the width of a space.
                char cc4 = ct4 < bs4.length() ? bs4.charAt(ct4) : ' ';
                int cw4 = getCharWidth(tf4, cc4) + 1;
                int cx4 = bx4 + getStringWidth(tf4, bs4.substring(0, ct4));
                // blinking caret
                if (bl4) {
                    fillRect(screen4, cx4, cy4, cw4, getFontHeight(tf4), blendColor(0, 6324400, act4));
                }
                // Soft keys appear only once some text has been entered.
                if (inputBuffer.toString().length() > 0) {
                    drawSoftKey(screen4, 7, 4);
                    drawSoftKey(screen4, 8, 8);
                }
                break;
            }
            case 5: {
                Graphics screen5 = g;
                if (pendingId == 0) {
                    // The fill runs 0..98 pixels. The filled part (frac + 1) and the empty part
                    // (98 - frac) always add up to the 99-pixel inner width from x = 15 to 113. At
                    // half progress, 15..64 is filled and 65..113 is empty. comboCount above
                    // historyAvg would overrun the frame.
                    int frac5 = historyAvg > 0 ? (comboCount * 98) / historyAvg : 0;
                    fillRect(screen5, 0, 0, 128, 160, 16777215);
                    drawImage(ensureImage(0), screen5, 64, 80, 3);
                    int empty5 = 16777215;
                    int fill5 = 173033;
                    int light5 = 7785976;
                    int edge5 = 491968;
                    Graphics g5 = screen5;
                    // progress bar frame
                    g5.setColor(edge5);
                    g5.drawLine(14, 137, 114, 137);
                    g5.drawLine(14, 146, 114, 146);
                    g5.drawLine(13, 139, 13, 145);
                    g5.drawLine(115, 139, 115, 145);
                    g5.drawLine(14, 138, 114, 138);
                    g5.drawLine(14, 138, 14, 145);
                    g5.setColor(light5);
                    g5.drawLine(15, 145, 113, 145);
                    g5.drawLine(114, 139, 114, 145);
                    g5.setColor(fill5);
                    g5.fillRect(15, 139, frac5 + 1, 6);
                    g5.setColor(empty5);
                    g5.fillRect(frac5 + 15 + 1, 139, 98 - frac5, 6);
                    break;
                } else if (pendingId == 1) {
                    drawTiledBackground(screen5);
                    // The same split over 112 pixels from x = 7 to 118. The highlight rows need
                    // frac5 >= 3 so that their widths of frac5 - 1 stay positive.
                    int frac5 = historyAvg > 0 ? (comboCount * 110) / historyAvg : 0;
                    int off5 = 0 + (panelRows - 18) / 2;
                    int yz5 = off5 + computeNeedle(off5 + 18 + barHeight, eventProgressFor(2));
                    drawWindow(screen5, 2, yz5, 124, 18, 8);
                    int yb5 = yz5 + 5;
                    Graphics mg5 = screen5;
                    drawLine(mg5, 7, yb5 - 1, 118, yb5 - 1, buttonColors[0]);
                    drawLine(mg5, 6, yb5, 6, yb5 + 8 - 1, buttonColors[1]);
                    drawLine(mg5, 119, yb5, 119, yb5 + 8 - 1, buttonColors[1]);
                    drawLine(mg5, 7, yb5 + 8, 118, yb5 + 8, buttonColors[2]);
                    drawLine(mg5, 7, yb5 + 8 - 1, 118, yb5 + 8 - 1, buttonColors[3]);
                    fillRect(mg5, 7, yb5, frac5 + 1, 7, buttonColors[4]);
                    fillRect(mg5, frac5 + 7 + 1, yb5, 112 - frac5 - 1, 8, buttonColors[8]);
                    if (frac5 >= 3) {
                        drawLine(mg5, 8, yb5 + 1, frac5 + 7 - 1, yb5 + 1, buttonColors[5]);
                        fillRect(mg5, 8, yb5 + 2, frac5 - 1, 2, buttonColors[6]);
                        fillRect(mg5, 8, yb5 + 2 + 2, frac5 - 1, 2, buttonColors[7]);
                    }
                    break;
                } else {
                    break;
                }
            }
            case 6: {
                paintPage(g);
                break;
            }
            case 7: {
                paintTable(id, g);
                break;
            }
            case 8: {
                drawPanel(g);
                break;
            }
            case 9: {
                Graphics screen9 = g;
                int off9 = 0 + topMargin;
                int sh9 = getAvailableHeight(footerHeight);
                int yp9 = off9 + computeNeedle(off9 + sh9 + barHeight, eventProgressFor(2));
                drawWindow(screen9, 2, yp9, 124, sh9, footerHeight);
                int ic9 = ensureCell(headerIndex);
                int iw9 = cellWidth(ic9), ih9 = cellHeight(ic9);
                int ix9 = (128 - iw9) / 2, iy9 = (160 - ih9) / 2;
                drawCell(ic9, screen9, headerColor, ix9, iy9);
                int ty9 = iy9 + ih9;
                int lft9 = 4 * 2;
                int y9 = ty9 + 2;
                drawTextBlock(screen9, lft9, y9, true);
                break;
            }
            case 10: {
                Graphics screen10 = g;
                int off10 = 0 + topMargin;
                int sh10 = getAvailableHeight(listCount);
                int yp10 = off10 + computeNeedle(off10 + sh10 + barHeight, eventProgressFor(2));
                drawWindow(screen10, 2, yp10, 124, sh10, listCount);
                int pin10 = yp10 + 5, pph10 = 4 + rowHeight;
                if (hasSlider) {
                    drawProgressBar(screen10, 122, pin10, 4, pph10,
                            fixedDiv(slideTarget, getTotalLines()), fixedDiv(slideTarget + getVisibleLines(), getTotalLines()));
                }
                // The 4-pixel slider at x = 122 narrows the text frame from 112 to 108 pixels.
                int pw10 = hasSlider ? 108 : 112;
                drawFrame(screen10, 8, pin10, pw10, pph10, eventProgressFor(8), false);
                lastIndex = slidePos;
                drawTextBlock(screen10, 8 + 2, pin10 + (rowHeight - contentWidth) / 2 + 2, true);
                int y10 = pin10 + (pph10 + 2);
                int ic10 = ensureCell(39);
                int ch10 = cellHeight(ic10), cw10 = cellWidth(ic10);
                int fh10 = getFontHeight(fontIndex);
                int bh10 = maxValue(ch10, fh10);
                drawFrame(screen10, 8, y10, pw10, bh10 + 4, eventProgressFor(8), false);
                y10 += 2;
                // labels2 starts as null, so it must be loaded before this page is painted.
                String bs10 = labels2[163];
                int lb10 = getStringWidth(fontIndex, bs10);
                int sp10 = getStringWidth(fontIndex, " ");
                int tot10 = lb10 + sp10 + cw10;
                int xp10;
                if (hasSuffix) {
                    int fi10 = fontIndex;
                    xp10 = counters2[fi10 + 3] + cw10;
                } else {
                    xp10 = 0;
                }
                int tot10b = tot10 + xp10;
                int ttop10 = y10 + (bh10 - fh10) / 2, ityp10 = y10 + (bh10 - ch10) / 2;
                // Centres the label, the cell and the optional suffix together inside the frame
                // width.
                int tx10 = 2 + (pw10 - tot10b) / 2;
                screen10.setColor(blendColor(16777215, 6324400, eventProgressFor(8)));
                drawString(fontIndex, screen10, bs10, tx10, ttop10, 20);
                int itx10 = tx10 + (lb10 + sp10);
                drawCell(ic10, screen10, selectedOption, itx10, ityp10);
                if (hasSuffix) {
                    drawCell(ic10, screen10, 3, itx10 + (cw10 + sp10), ityp10);
                }
                break;
            }
            default:
                break;
        }
    }

}
