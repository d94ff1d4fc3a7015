/**
 * A car and its controller, the driver, are two linked Racer objects: the driver's car field holds
 * the car and the car's driver field holds the driver (see attach). Car physics reads driver.controller,
 * driver.aiState and driver.controlFlags, so a car must be attached before tick runs.
 */
final class Racer {
    /**
     * Set on the car by its controller's attach. tick, isOut and updatePhysics read through it
     * with no null check, so a car must be attached before any of them runs.
     */
    public Racer driver;
    /**
     * Holds trackPos from the start of the latest updatePhysics step. classifyPosition compares
     * these values, so both racers are judged from their positions before this step's move.
     */
    private int prevTrackPos;
    /**
     * Holds the top speed from configure. For controller 0, tick derives topSpeed from it each
     * tick, scaled by energy.
     */
    private int baseTopSpeed;
    private int accelCap;
    private int steerRate;
    private int steerAngle;
    public int fuel;
    public int maxFuel;
    public int energy;
    /**
     * tractionA and tractionB are lateral gains per unit of steering, at standstill and at
     * topSpeed. computeTraction blends between them.
     */
    private int tractionA;
    public int lateral;
    public int height;
    public int trackPos;
    private int tractionB;
    public int speed;
    private int fuelUseSmooth;
    public int topSpeed;
    private int fuelUseRough;
    private boolean onRefillLine;
    private int cycle;
    private int cycleTicks;
    public boolean hidden;
    public boolean ghost;
    public boolean refilling;
    private boolean passing;
    public int refillTime;
    public int rank;
    /**
     * decide lowers this by the elapsed delay. At zero or below, the AI picks a new lane.
     */
    private int decisionTimer;
    /**
     * The lateral position the AI steers toward, through sideOf.
     */
    private int targetLane;
    public int finishTime;
    public int segmentHint;
    private int markerHint;
    /**
     * Type 1 is steered by decide's AI and reacts to contact. Type 0 needs fuel to accelerate and
     * gets the energy-scaled top speed.
     */
    public int controller;
    public Racer car;
    /**
     * Bit 1 lowers steerAngle and bit 2 raises it. Bit 4 blocks acceleration so the car coasts.
     * Bit 8 ends a refill that is under way.
     */
    private int controlFlags;
    /**
     * 0 after clearFlags, 1 driving, 2 refilling, 3 refill finished. 4 keeps the car from counting
     * as out and makes decide lock its input.
     */
    public int aiState;
    public String name;
    public int points;
    public int team;
    /**
     * Set at each replan to 0, 1 or 2 for a look-ahead curve that is zero, negative or positive. A
     * change from this value forces a new plan.
     */
    private int sideChoice;
    /**
     * leftBound and rightBound are the lateral window the AI may choose lanes from. setBounds
     * fills them from the road edges.
     */
    private int leftBound;
    private int rightBound;
    /**
     * The lateral rate that replaces steering while phase is 2. resolveContact sets it.
     */
    private int spin;
    /**
     * 0 is driving, 1 is crashed after a blocking hit, 2 is knocked sideways by contact, 3 is out.
     * phaseTicks counts elapsed delay within the current phase.
     */
    private int phase;
    private int phaseTicks;
    private int maxEnergy;

    static {
        int[] leftPair = {0, 1};
        int[] rightPair = {2, 3};
        int[] bothPair = {2, 4};
    }

    public final void initDefaults() {
        // With 65536 as one, every factor is one, so each stat takes the constant written in
        // configure.
        configure(65536, 65536, 65536, 65536, 458752);
    }

    public final void configure(int speed, int accel, int steer, int fuelUse, int extra) {
        // Each argument scales fixed constants. speed gives baseTopSpeed (15 units at one), accel
        // gives the acceleration gain, steer gives the steering rate and both traction gains, and
        // fuelUse gives the two drain rates.
        baseTopSpeed = GameEngine.fixedMul(speed, 983040);
        topSpeed = baseTopSpeed;
        accelCap = GameEngine.fixedMul(accel, 436);
        steerRate = GameEngine.fixedMul(steer, 196608);
        tractionA = GameEngine.fixedMul(steer, 91750);
        tractionB = GameEngine.fixedMul(steer, 29491);
        fuelUseSmooth = GameEngine.fixedMul(fuelUse, 2621);
        fuelUseRough = GameEngine.fixedMul(fuelUse, 2184);
        // Energy and fuel each hold 100 units.
        maxEnergy = 6553600;
        maxFuel = 6553600;
        hidden = false;
        ghost = false;
        // This runs last so energy and fuel refill to the caps just set above.
        resetState();
    }

    public final void resetState() {
        speed = 0;
        steerAngle = 0;
        phase = 0;
        phaseTicks = 0;
        energy = maxEnergy;
        fuel = maxFuel;
        refilling = false;
        onRefillLine = false;
        refillTime = 0;
        cycle = 0;
        cycleTicks = 0;
        // The driver is null until attach has run, so the flags are only cleared once the car is
        // linked.
        if (driver != null) driver.clearFlags();
        finishTime = 0;
        segmentHint = 0;
        markerHint = 0;
    }

    public final void setFlags(boolean hidden, boolean ghost) {
        this.hidden = hidden;
        this.ghost = ghost;
    }

    /**
     * In stages 1 and 2 every car takes the front row at the centre. Otherwise odd slots start on
     * one side and even ones on the other, and each pair is two units further back. For example,
     * slot 3 gives lateral 98304 and trackPos -262144, or -327680 when more than two racers exist.
     */
    public final void placeOnGrid(int stage, int slot) {
        if (stage == 2 || stage == 1) {
            setPosition(0, 0, -131072);
        } else {
            boolean odd = slot % 2 != 0;
            int magnitude = (1 + slot / 2) * 131072;
            int lat = odd ? 98304 : -98304;
            int altitude = odd && GameEngine.actors.length > 2 ? 65536 : 0;
            setPosition(lat, 0, -(magnitude + altitude));
        }
    }

    public final void setPosition(int lat, int unused, int alt) {
        lateral = lat;
        height = 0;
        trackPos = alt;
    }

    /**
     * Returns true when the car has stalled for good: it is not driven by controller type 1, it is
     * out of energy or has neither fuel nor speed, and the controller is not in aiState 4. tick
     * then moves the car to phase 3.
     */
    public final boolean isOut() {
        if (driver.controller == 1) return false;
        if (energy > 0 && (fuel > 0 || speed > 0) || driver.aiState == 4) return false;
        return true;
    }

    /**
     * Rises linearly from 0 to 65536 over the first 1000 ticks of a crash, then falls back to 0 at
     * 2000. For example, phaseTicks 500 and 1500 both give 32768. Outside phase 1 the result is 0.
     */
    public final int crashProgress() {
        if (phase == 1) {
            if (phaseTicks < 1000) return (phaseTicks << 1 << 16) / 2000;
            return (2000 - phaseTicks << 1 << 16) / 2000;
        }
        return 0;
    }

    public final void tick() {
        if (driver.controller == 0) {
            // topSpeed is 90% of the base plus up to 10% more in proportion to energy. With base
            // 983040 and half energy, that is 884736 + 49152 = 933888.
            topSpeed = 9 * baseTopSpeed / 10 + GameEngine.fixedMul(GameEngine.fixedDiv(energy, maxEnergy), baseTopSpeed / 10);
        }
        // Every timer here advances by computeDelay, and every rate below is multiplied by it and
        // divided by 1000.
        phaseTicks += GameEngine.computeDelay();
        // An out car keeps rolling for 10000 ticks with input locked, so it can still collide.
        // After that it is hidden and made a ghost.
        if (phase == 3) {
            if (phaseTicks >= 10000) {
                setFlags(true, true);
            } else {
                int segment = GameEngine.findSegment(trackPos, segmentHint);
                driver.controlFlags = 4;
                updatePhysics(segment);
            }
        } else if (phase == 1) {
            if (phaseTicks >= 2000) {
                phase = 0;
                lateral = 0;
                speed = 0;
                steerAngle = 0;
                // A car that is already hidden stays hidden.
                if (!hidden) setFlags(false, false);
            } else if (phaseTicks >= 1000) {
                lateral = 0;
                steerAngle = 0;
                if (!hidden) setFlags(false, true);
            }
        } else {
            // The sideways knock from resolveContact lasts 200 ticks.
            if (phase == 2 && phaseTicks >= 200) phase = 0;
            // A finished refill counts as normal driving again once the car is moving.
            if (driver.aiState == 3 && speed > 0) driver.aiState = 1;
            int segment = GameEngine.findSegment(trackPos, segmentHint);
            // Bit 1 of the tile flags marks the line. A stopped car on it, with aiState 1, starts
            // refilling fuel and energy.
            onRefillLine = (GameEngine.tileFlags(segment, lateral, trackPos) & 1) != 0;
            if (onRefillLine) {
                if (driver.aiState == 1 && speed == 0) {
                    driver.aiState = 2;
                    refillTime = 0;
                    refilling = true;
                }
            } else {
                // Off the line, every aiState, including 2 and 4, goes back to 1.
                driver.aiState = 1;
            }
            updatePhysics(segment);
            // This is checked after physics, so the fuel and speed just updated decide it.
            if (isOut()) {
                phase = 3;
                phaseTicks = 0;
            }
        }
        // finishTime is only set once, the first time its lap passes GameEngine.laps, the laps of the race.
        if (finishTime == 0 && currentLap() > GameEngine.laps) {
            finishTime = GameEngine.raceTime;
        }
    }

    /**
     * The lateral gain per unit of distance: steerAngle times a gain that slides from tractionA at
     * standstill to tractionB at topSpeed, so steering bites less at speed.
     */
    private int computeTraction() {
        return GameEngine.fixedMul(steerAngle,
                GameEngine.lerp(tractionA, tractionB, GameEngine.fixedDiv(speed, topSpeed)));
    }

    private void updatePhysics(int segment) {
        prevTrackPos = trackPos;
        // This samples the surface under both side edges of the car, one unit each side of
        // lateral. Its average, avgSpan, grows on rough ground, and 90% of it becomes gripFactor,
        // which cuts the reachable speed.
        int leftSpan = GameEngine.surfaceAt(segment, lateral - 65536, trackPos)
                + GameEngine.surfaceAt(segment, lateral + 65536, trackPos);
        int avgSpan = leftSpan / 2;
        int gripFactor = avgSpan * 9 / 10;
        // Only the player's car shakes the screen on rough ground, above 0.2 units.
        if (avgSpan > 13107 && this == GameEngine.getPlayer()) GameEngine.startShake(100, 1);
        boolean inputLocked = (driver.controlFlags & 4) != 0;
        // Only controller 0 needs fuel to accelerate.
        if (!inputLocked && (fuel > 0 || driver.controller != 0)) {
            // target and surface both carry a 50-unit offset. surface minus target is the gap
            // between the reachable speed, topSpeed scaled by 1 minus gripFactor, and the current
            // speed.
            int target = speed + 3276800;
            int surface = GameEngine.fixedMul(65536 - gripFactor, topSpeed) + 3276800;
            // Above the reachable speed, the first branch gives minus a small constant times the
            // gap squared, which slows the car. Below it, the second branch gives a gain that
            // shrinks as the gap closes.
            int delta = surface <= target
                    ? GameEngine.fixedMul(2184, GameEngine.fixedMul(target - surface, surface - target)) * GameEngine.computeDelay() / 1000
                    : GameEngine.fixedMul(accelCap, GameEngine.fixedMul(target, surface - target)) * GameEngine.computeDelay() / 1000;
            speed += delta;
        } else {
            // With input locked or no fuel, the car coasts down, more sharply when on the line.
            // Speed is floored at 0.
            int decel = GameEngine.fixedMul(onRefillLine ? -983040 : -458752, (gripFactor + 65536) / 2)
                    * GameEngine.computeDelay() / 1000;
            speed = GameEngine.maxValue(speed + decel, 0);
        }
        // Skipped in phase 2, so the zero steering set by resolveContact holds during a knock.
        // With neither steer bit set, steerAngle eases back toward 0 without crossing it.
        if (phase != 2) {
            if ((driver.controlFlags & 1) != 0) {
                steerAngle = GameEngine.clampValue(steerAngle - steerRate * GameEngine.computeDelay() / 1000,
                        -65536, 65536);
            } else if ((driver.controlFlags & 2) != 0) {
                steerAngle = GameEngine.clampValue(steerAngle + steerRate * GameEngine.computeDelay() / 1000,
                        -65536, 65536);
            } else if (steerAngle > 0) {
                steerAngle = GameEngine.clampValue(steerAngle - steerRate * GameEngine.computeDelay() / 1000, 0, 65536);
            } else if (steerAngle < 0) {
                steerAngle = GameEngine.clampValue(steerAngle + steerRate * GameEngine.computeDelay() / 1000, -65536, 0);
            }
        }
        // Full tanks, or bit 8 while refilling, end the refill by setting aiState 3 and clearing
        // the refilling flag on the car.
        if (energy == maxEnergy && fuel == maxFuel
                || (driver.controlFlags & 8) != 0 && driver.aiState == 2) {
            driver.aiState = 3;
            driver.car.refilling = false;
        }
        int oldLat = lateral;
        int nextBarrier = trackPos + 39321;
        // The distance covered in this step. It drives lap progress, lateral movement, the
        // animation cycle and fuel drain.
        int dist = speed * GameEngine.computeDelay() / 1000;
        cycleTicks += dist;
        // cycle alternates between 0 and 1 every 13107 (0.2) units of distance and feeds the
        // animation frame in steerFrame.
        if (cycleTicks > 13107) {
            cycleTicks = 0;
            cycle = GameEngine.modPositive(cycle + 1, 2);
        }
        int newTrackPos = trackPos + dist;
        int newLateral;
        if (phase == 2) {
            newLateral = lateral + spin * GameEngine.computeDelay() / 1000;
        } else {
            newLateral = lateral + GameEngine.fixedMul(dist, computeTraction());
        }
        // The curve pushes the car sideways in proportion to distance, at half the curvature.
        // decide's AI steers by the same half-curvature to cancel it.
        int drift = GameEngine.fixedMul(dist, -GameEngine.fixedMul(32768, GameEngine.curveAt(trackPos, segment)));
        // The swept lateral span covers both the old and new positions, with one unit of
        // half-width either side. wallOffset tests it over the car's 1.2-unit length.
        int leftLimit = GameEngine.minValue(newLateral + drift - 65536, lateral - 65536);
        int rightLimit = GameEngine.maxValue(newLateral + drift + 65536, lateral + 65536);
        // A non-zero result is a lateral correction off a wall. It also costs energy and, for the
        // player, triggers vibration and shake.
        int impact = GameEngine.wallOffset(leftLimit, rightLimit, newTrackPos, newTrackPos + 78643,
                oldLat, nextBarrier, segment);
        newLateral += drift;
        newLateral += impact;
        if (impact != 0) {
            energy = GameEngine.clampValue(energy - GameEngine.fixedMul(speed,
                    32768 * GameEngine.computeDelay() / 1000), 0, maxEnergy);
            if (this == GameEngine.getPlayer()) {
                GameEngine.vibrate();
                GameEngine.startShake(100, 5);
            }
        }
        // bank is a further lateral push from obstaclePush, applied before the sweep against other
        // objects.
        int bank = GameEngine.obstaclePush(newLateral - 65536, newLateral + 65536, trackPos, segment);
        newLateral += bank;
        // This sweeps the car's front edge, 1.2 units ahead of trackPos, from the old to the new
        // position, over a 2-unit width. Element 2 is kept as the hint for the next call.
        int[] segH = GameEngine.sweepCollision(trackPos + 78643, newTrackPos + 78643, lateral, newLateral, 131072, markerHint);
        int collisionForce = 0;
        markerHint = segH[2];
        // Element 0 equal to the full width means a blocking hit. The car loses 1.2 times speed in
        // energy, stops, enters phase 1, and has trackPos corrected by element 1.
        if (segH[0] == 131072) {
            int impactEnergy = GameEngine.fixedMul(speed, 26214);
            energy = GameEngine.clampValue(energy - 3 * impactEnergy, 0, maxEnergy);
            // The shake strength is in whole units of speed, 3 per unit for a blocking hit and 1
            // per unit for a glancing one.
            collisionForce = 3 * speed >> 16;
            speed = 0;
            phase = 1;
            phaseTicks = 0;
            trackPos = newTrackPos + segH[1];
        } else if (segH[0] != 0) {
            int barrierEnergy = GameEngine.fixedMul(speed, 16384);
            energy = GameEngine.clampValue(energy - barrierEnergy, 0, maxEnergy);
            collisionForce = speed >> 16;
            lateral = newLateral + segH[0];
            trackPos = newTrackPos;
        } else {
            lateral = newLateral;
            trackPos = newTrackPos;
        }
        if (collisionForce != 0 && this == GameEngine.getPlayer()) {
            GameEngine.vibrate();
            GameEngine.startShake(100, collisionForce);
        }
        if (refilling) {
            // Once either tank is full, both fill at 20 units per 1000 ticks. Before that they
            // fill at 10.
            if (fuel == maxFuel || energy == maxEnergy) {
                fuel = GameEngine.clampValue(fuel + 1310720 * GameEngine.computeDelay() / 1000, 0, maxFuel);
                energy = GameEngine.clampValue(energy + 1310720 * GameEngine.computeDelay() / 1000, 0, maxEnergy);
            } else {
                fuel = GameEngine.clampValue(fuel + 655360 * GameEngine.computeDelay() / 1000, 0, maxFuel);
                energy = GameEngine.clampValue(energy + 655360 * GameEngine.computeDelay() / 1000, 0, maxEnergy);
            }
            refillTime += GameEngine.computeDelay();
        } else {
            // Without a refill, fuel drains with distance, at a rate that blends from fuelUseSmooth
            // to fuelUseRough as the surface gets rougher.
            int fuelDrain = GameEngine.fixedMul(dist, GameEngine.lerp(fuelUseSmooth, fuelUseRough, avgSpan));
            fuel = GameEngine.clampValue(fuel - fuelDrain, 0, maxFuel);
        }
        // Stored last, so the next findSegment starts its search from this step's segment.
        segmentHint = segment;
    }

    /**
     * Each car spans 78643 along the track from prevTrackPos and one unit either side of lateral.
     * If the lengths overlap, this returns 1 when this car's left edge lies inside the other's
     * width, and 2 otherwise.
     */
    public final int classifyPosition(Racer other) {
        int leftA = lateral - 65536;
        int leftB = other.lateral - 65536;
        int rightB = other.lateral + 65536;
        int topA = prevTrackPos + 78643;
        int bottomA = prevTrackPos;
        int topB = other.prevTrackPos + 78643;
        int bottomB = other.prevTrackPos;
        if (GameEngine.inRange(topA, bottomB, topB) || GameEngine.inRange(topB, bottomA, topA)) {
            return GameEngine.inRange(leftA, leftB, rightB) ? 1 : 2;
        }
        // With no length overlap, this returns 3 when this car's front is behind the other's, and
        // 4 otherwise.
        return topA < topB ? 3 : 4;
    }

    /**
     * state takes classifyPosition's codes, with 0 meaning no contact. This racer's change is
     * mirrored on other, so one call handles both cars.
     */
    public final void resolveContact(Racer other, int state) {
        if (state == 0) return;
        int rawImpact = GameEngine.abs(speed - other.speed);
        if (this == GameEngine.getPlayer() || other == GameEngine.getPlayer()) {
            // The player feels vibration only when the speeds differ by more than 7 units.
            if (rawImpact > 458752) GameEngine.vibrate();
            GameEngine.startShake(100, rawImpact >> 16);
        }
        if (state == 1 || state == 2) {
            // The faster car gets the smaller spin factor (about 1/15) and the slower car the
            // larger (about 1/12). Multiplying by 1000/200 makes the spin cover fixedMul(boost,
            // factor) of lateral distance over the 200-tick knock.
            int boost = GameEngine.abs(speed - other.speed) + 65536;
            if (speed > other.speed) {
                spin = GameEngine.fixedMul(boost, 4369) * 1000 / 200;
                other.spin = -GameEngine.fixedMul(boost, 5461) * 1000 / 200;
            } else {
                spin = GameEngine.fixedMul(boost, 5461) * 1000 / 200;
                other.spin = -GameEngine.fixedMul(boost, 4369) * 1000 / 200;
            }
            // In state 2 the two cars push away from each other in the opposite directions.
            if (state == 2) {
                spin = -spin;
                other.spin = -other.spin;
            }
            // Each car loses a tenth of the speed difference in energy.
            int dmg = GameEngine.fixedMul(rawImpact, 6553);
            energy = GameEngine.clampValue(energy - dmg, 0, maxEnergy);
            other.energy = GameEngine.clampValue(other.energy - dmg, 0, maxEnergy);
            steerAngle = 0;
            other.steerAngle = 0;
            if (phase == 0) {
                phase = 2;
                phaseTicks = 0;
            }
            if (other.phase == 0) {
                other.phase = 2;
                other.phaseTicks = 0;
            }
            // Both cars leave the contact at their average speed.
            speed = (speed + other.speed) / 2;
            other.speed = speed;
            // gap is how much the two 2-unit widths overlap. With laterals 0 and 65536, gap is
            // 65536 and each car moves 32773 apart.
            int gap = 131072 - GameEngine.abs(lateral - other.lateral);
            int push = 5 + gap / 2;
            if (state == 1) {
                lateral += push;
                other.lateral -= push;
            } else {
                lateral -= push;
                other.lateral += push;
            }
        } else if (state == 3) {
            // The car behind loses 0.4 of the speed difference, drops to 90% of the leader's speed
            // and is placed 98303 behind it.
            int dmg = GameEngine.fixedMul(rawImpact, 26214);
            energy = GameEngine.clampValue(energy - dmg, 0, maxEnergy);
            speed = other.speed - GameEngine.fixedMul(other.speed, 6553);
            trackPos = other.trackPos - 98303;
        } else if (state == 4) {
            int dmg = GameEngine.fixedMul(rawImpact, 26214);
            other.energy = GameEngine.clampValue(other.energy - dmg, 0, maxEnergy);
            other.speed = speed - GameEngine.fixedMul(speed, 6553);
            other.trackPos = trackPos - 98303;
        }
        // Only controller 1 drivers react. The other side's reaction is mirrored because its view
        // of the contact is reversed.
        if (driver.controller == 1) driver.reactToContact(state);
        if (other.driver.controller == 1) {
            // the other side sees the contact mirrored
            switch (state) {
                case 1: other.driver.reactToContact(2); break;
                case 2: other.driver.reactToContact(1); break;
                case 3: other.driver.reactToContact(4); break;
                case 4: other.driver.reactToContact(3); break;
            }
        }
    }

    /**
     * steerAngle from -65536 to 65536 maps to a column from 0 to 4, and cycle picks one of two
     * frames per column, giving 0 to 9. For example, steerAngle 0 gives column 2 and frame 4 or 5.
     */
    public final int steerFrame() {
        int y = GameEngine.clampValue((steerAngle + 65536) / 26214, 0, 4);
        return (y << 1) + cycle;
    }

    /**
     * Grid positions behind the line count as lap 1. A trackPos of exactly trackLength is lap 2.
     */
    public final int currentLap() {
        if (trackPos < 0) return 1;
        return trackPos / GameEngine.trackLength + 1;
    }

    /**
     * id 0 to 21 selects strings 2 to 23. Any other id throws ArrayIndexOutOfBoundsException.
     */
    public static String driverName(int id) {
        String[] labels = {
            GameEngine.getString(2), GameEngine.getString(3), GameEngine.getString(4), GameEngine.getString(5),
            GameEngine.getString(6), GameEngine.getString(7), GameEngine.getString(8), GameEngine.getString(9),
            GameEngine.getString(10), GameEngine.getString(11), GameEngine.getString(12), GameEngine.getString(13),
            GameEngine.getString(14), GameEngine.getString(15), GameEngine.getString(16), GameEngine.getString(17),
            GameEngine.getString(18), GameEngine.getString(19), GameEngine.getString(20), GameEngine.getString(21),
            GameEngine.getString(22), GameEngine.getString(23)
        };
        return labels[id];
    }

    /**
     * Called on the driver with its car. It sets the car's back link and resets the driver's
     * control state. points starts at 0.
     */
    public final void attach(int ctrl, Racer opp, String nm, int var) {
        controller = ctrl;
        car = opp;
        car.driver = this;
        name = nm;
        points = 0;
        team = var;
        clearFlags();
    }

    private void clearFlags() {
        controlFlags = 0;
        aiState = 0;
        sideChoice = 0;
        passing = false;
    }

    /**
     * Runs on the driver. It writes controlFlags, which the car's updatePhysics reads on its next
     * step.
     */
    public final void decide() {
        // A crashed or out car gets no new input.
        if (car.phase == 3 || car.phase == 1) return;
        if (aiState == 2) {
            // Refilling locks input but keeps bit 8, so a request to leave the refill survives
            // until updatePhysics sees it.
            controlFlags = 4 | controlFlags & 8;
            return;
        }
        if (aiState == 4) {
            controlFlags = 4;
            return;
        }
        if (controller == 1) {
            decisionTimer -= GameEngine.computeDelay();
            // leftTarget is the curvature 10 units ahead, and rightTarget is the curvature at the
            // car.
            int leftTarget = GameEngine.curveAt(car.trackPos + 655360, car.segmentHint);
            int rightTarget = GameEngine.curveAt(car.trackPos, car.segmentHint);
            // The AI replans when the curve ahead no longer matches sideChoice or when the timer
            // runs out.
            if (leftTarget > 0 && sideChoice != 2 || leftTarget < 0 && sideChoice != 1
                    || leftTarget == 0 && sideChoice != 0 || decisionTimer <= 0) {
                int param = GameEngine.offsetSegment(GameEngine.findSegment(car.trackPos, car.segmentHint), 1);
                setBounds(leftTarget, param);
                // The window is the widest span of the bounds for both curvatures, taken on the
                // next segment.
                int savedR = rightBound;
                int savedL = leftBound;
                setBounds(rightTarget, param);
                rightBound = GameEngine.maxValue(rightBound, savedR);
                leftBound = GameEngine.minValue(leftBound, savedL);
                // The car looks ahead a third of its speed.
                int window = GameEngine.fixedMul(car.speed, 21845);
                // latRef equals car.lateral, so the band is the car's own width plus a margin
                // either side.
                int latRef = car.lateral;
                // look for a slower racer just ahead in the current lane
                boolean emptySlot = true;
                int margin = 10922;
                int halfWidth = 65536;
                int lo = GameEngine.minValue(car.lateral, latRef) - halfWidth - margin;
                int hi = GameEngine.maxValue(car.lateral, latRef) + halfWidth + margin;
                for (Racer r : GameEngine.actors) {
                    if (r == car) continue;
                    // Only racers ahead within the window and slower than this car can block its
                    // lane.
                    if (!GameEngine.inRange(r.trackPos - car.trackPos, 0, window)) continue;
                    if (car.speed <= r.speed) continue;
                    if (GameEngine.inRange(r.lateral - 65536, lo, hi) || GameEngine.inRange(r.lateral + 65536, lo, hi)) {
                        emptySlot = false; break;
                    }
                }
                // A ghost car is never blocked.
                if (car.ghost) emptySlot = true;
                passing = !emptySlot;
                if (passing) {
                    // When blocked, the AI picks a random lane in the window. Otherwise it tries
                    // curve-based lanes, then the straight-road window. If all fail, it clamps the
                    // current lateral into the bounds.
                    targetLane = GameEngine.randomRange(GameEngine.gameRandom, leftBound, rightBound);
                } else if (!setBoundsAndCheck(rightTarget, leftTarget, window)) {
                    setBounds(0, param);
                    if (!setBoundsAndCheck(rightTarget, leftTarget, window)) {
                        targetLane = GameEngine.maxValue(GameEngine.minValue(car.lateral, rightBound), leftBound);
                    }
                }
                // The plan holds for 30000 ticks on a straight and 200 to 700 on a curve. While
                // passing it holds for only 50 to 150.
                if (leftTarget == 0) {
                    decisionTimer = 30000;
                    sideChoice = 0;
                } else {
                    decisionTimer = GameEngine.randomRange(GameEngine.gameRandom, 200, 700);
                    if (leftTarget > 0) sideChoice = 2;
                    else sideChoice = 1;
                }
                if (passing) decisionTimer = GameEngine.randomRange(GameEngine.gameRandom, 50, 150);
            }
            // This local steerAngle is the half-curvature steer needed to cancel the drift in
            // updatePhysics. It shadows the car's field.
            int steerAngle = -GameEngine.fixedMul(32768, rightTarget);
            int oppTraction = car.computeTraction();
            int flags = 0;
            // Bit 4 makes the car coast. It applies while passing above 4 units of speed, or on a
            // curve when the car is more than the margin outside its bounds and its current
            // traction cannot match the needed steer.
            if (passing && car.speed > 262144) {
                flags = 4;
            } else if (steerAngle != 0 && (car.lateral < leftBound - 10922 || car.lateral > rightBound + 10922)
                    && car.speed > 262144 && GameEngine.abs(steerAngle) > GameEngine.abs(oppTraction)) {
                flags = 4;
            }
            // On a straight the car steers toward targetLane with a margin of dead zone. On a
            // curve there is no dead zone, and the bit that steers with the curve's correction is
            // dropped in favour of the opposite bit when more correction is needed.
            if (steerAngle == 0) {
                flags |= sideOf(targetLane, 10922);
            } else {
                flags |= sideOf(targetLane, 0);
                if (steerAngle > 0) {
                    if ((flags & 2) != 0) flags -= 2;
                    if (steerAngle > -oppTraction && car.lateral > leftBound) flags |= 1;
                } else {
                    if ((flags & 1) != 0) flags--;
                    if (steerAngle < -oppTraction && car.lateral < rightBound) flags |= 2;
                }
            }
            Racer player = GameEngine.getPlayer();
            // Rubber banding: the car one place ahead of the player, when over 20 units ahead, is
            // held back, and the car one place behind, when over 20 units behind, is boosted to
            // 1.5 times top speed.
            if (car.rank == player.rank - 1 && car.trackPos > player.trackPos + 1310720
                    && car.speed > 3 * car.topSpeed / 4) {
                flags |= 4;
            } else if (car.rank == player.rank + 1 && car.trackPos + 1310720 < GameEngine.getPlayer().trackPos
                    && (flags & 4) == 0) {
                car.speed = car.topSpeed + car.topSpeed / 2;
            }
            // The AI coasts to let a faster player within 1.2 units along the track go by, unless
            // it is already below half its top speed.
            if (GameEngine.abs(player.trackPos - car.trackPos) < 78643 && player.speed > car.speed
                    && car.speed > car.topSpeed / 2) {
                flags |= 4;
            }
            controlFlags = flags;
        } else if (controller == 0 && car.speed < 262144 && !car.onRefillLine
                && (controlFlags & 4) != 0 && ((controlFlags & 1) != 0 || (controlFlags & 2) != 0)) {
            controlFlags -= 4;
        }
    }

    // picks a target lane and returns whether the way to it is clear, retrying up to five times
    private boolean setBoundsAndCheck(int nearCurve, int farCurve, int reach) {
        int tries = 0;
        boolean clear;
        do {
            // The first try follows the curves: random on a straight, the middle when the two
            // curves turn opposite ways, rightBound if either is positive, otherwise leftBound.
            // Later tries pick at random.
            if (tries != 0 || farCurve == 0 && nearCurve == 0) {
                targetLane = GameEngine.randomRange(GameEngine.gameRandom, leftBound, rightBound);
            } else if (farCurve > 0 && nearCurve < 0 || farCurve < 0 && nearCurve > 0) {
                targetLane = (rightBound + leftBound) / 2;
            } else if (farCurve > 0 || nearCurve > 0) {
                targetLane = rightBound;
            } else {
                targetLane = leftBound;
            }
            tries++;
            clear = true;
            int lo = GameEngine.minValue(car.lateral, targetLane) - 65536 - 10922;
            int hi = GameEngine.maxValue(car.lateral, targetLane) + 65536 + 10922;
            for (Racer r : GameEngine.actors) {
                if (r == car) continue;
                // Racers within 1.2 units along the track always count. Farther ones count only if
                // ahead within reach and slower.
                if (GameEngine.abs(r.trackPos - car.trackPos) >= 78643) {
                    if (!GameEngine.inRange(r.trackPos - car.trackPos, 0, reach)) continue;
                    if (car.speed <= r.speed) continue;
                }
                if (GameEngine.inRange(r.lateral - 65536, lo, hi) || GameEngine.inRange(r.lateral + 65536, lo, hi)) {
                    clear = false;
                    break;
                }
            }
            if (car.ghost) clear = true;
        } while (tries < 5 && !clear);
        // false after five blocked tries, leaving targetLane at the last pick.
        return clear;
    }

    /**
     * objectEdges holds a left and right edge per segment at indices 2s and 2s+1. The window is
     * inset 152916 from each edge, and on a curve it hugs the outer inset.
     */
    private void setBounds(int curve, int segment) {
        if (curve != 0) {
            int width = GameEngine.objectEdges[(segment << 1) + 1] - GameEngine.objectEdges[segment << 1] - 305832;
            // Past a curvature of one, the width shrinks linearly to zero at three, with a floor
            // of 10922. For example, edges at ±655360 with curve 131072 give width 502444, so
            // rightBound is 502444 and leftBound is 0.
            if (GameEngine.abs(curve) > 65536)
                width = GameEngine.maxValue(GameEngine.lerp(width, 0, GameEngine.fixedDiv(GameEngine.abs(curve) - 65536, 131072)), 10922);
            if (curve > 0) {
                rightBound = GameEngine.objectEdges[(segment << 1) + 1] - 152916;
                leftBound = rightBound - width;
            } else {
                leftBound = GameEngine.objectEdges[segment << 1] + 152916;
                rightBound = leftBound + width;
            }
        } else {
            leftBound = GameEngine.objectEdges[segment << 1] + 152916;
            rightBound = GameEngine.objectEdges[(segment << 1) + 1] - 152916;
        }
    }

    /**
     * This returns bit 2 when target lies beyond tolerance on the positive side, bit 1 when it
     * lies on the negative side, and 0 within tolerance.
     */
    private int sideOf(int target, int tolerance) {
        if (GameEngine.abs(target - car.lateral) > tolerance) {
            if (target > car.lateral) return 2;
            return 1;
        }
        return 0;
    }

    /**
     * For controller 1, decide overwrites these flags on its next replan-free call.
     */
    public final void setControlFlags(int flags) {
        controlFlags = flags;
    }

    /**
     * In stage 1, any AI contact is also reported to handleAiContact.
     */
    private void reactToContact(int state) {
        if (GameEngine.stage == 1) GameEngine.handleAiContact();
        switch (state) {
            case 0x01:
                // The target moves half a unit toward positive lateral, capped at rightBound, and
                // the AI replans within 500 ticks.
                targetLane = GameEngine.minValue(car.lateral + 32768, rightBound);
                decisionTimer = GameEngine.minValue(decisionTimer, 500);
                break;
            case 0x02:
                targetLane = GameEngine.maxValue(car.lateral - 32768, leftBound);
                decisionTimer = GameEngine.minValue(decisionTimer, 500);
                break;
            case 0x03:
                // The car behind switches to passing and replans within 200 ticks. The replan then
                // sets passing again from the lane check.
                passing = true;
                decisionTimer = GameEngine.minValue(decisionTimer, 200);
                break;
            case 0x04:
                break;
        }
    }
}
