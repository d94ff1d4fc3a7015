/*
 * Runs the game's fixed-rate loop on a Canvas. A worker thread started by start() calls
 * GameEngine.update, repaints through GameEngine.render, then waits out the rest of an 83 ms
 * frame. The loop goes on only while the static thread field still holds the running thread, so
 * stop() ends it by clearing that field. Key events are folded into the public keyFlags bitmask.
 * pause() and resume(), also driven by hideNotify() and showNotify(), block and wake the loop on
 * the canvas monitor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends Canvas implements Runnable
{
    //#mark game control
    private static boolean ready = false;
	private static int frameTime;
	public static int keyFlags;
    private static volatile Thread thread;
    private static volatile boolean paused;
    
    public GameScreen() {
		super.setFullScreenMode(true);
	}
    
    public final synchronized void start() {
		(thread = new Thread(this)).start();
	}
	
	/**
	 * Clearing the field is enough to end run(), because every loop check compares the current
	 * thread with it. notify wakes a paused or sleeping loop so it sees the change at once.
	 */
	public final synchronized void stop() {
		thread = null;
		notify();
	}
	
	public final synchronized void pause() {
		GameScreen.paused = true;
		GameEngine.onPause();
		// Clearing keyFlags means no direction stays set while the game is paused.
		GameScreen.keyFlags = 0;
		GameEngine.clearInput();
	}
	
	public final synchronized void resume() {
		GameScreen.paused = false;
		notify();
		GameEngine.onResume();
	}
	
	public final synchronized void paint(final Graphics graphics) {
        GameEngine.render(graphics);
    }
    
    public static final int getFrameDelay() {
		return 83;
	}
	
	@Override
	public final void run() {
        long lastFrameTime = System.currentTimeMillis();
        for (Thread thread = Thread.currentThread(); thread == GameScreen.thread; thread = Thread.currentThread()) {
            // Waits until resume() or stop() calls notify; the thread check lets stop() end a
            // paused loop. The check is made under the lock, so a notify between it and the wait
            // is not missed.
            synchronized (this) {
                while (GameScreen.paused && thread == GameScreen.thread) {
					try {
						this.wait();
					}
					catch (Exception ex) {}
				}
			}
            if (GameScreen.paused) {
				continue;
			}
            final long currentTimeMillis = System.currentTimeMillis();
            // This is the number of milliseconds since the previous frame's start. On the first
            // pass it counts from when run() began.
            GameScreen.frameTime = (int) (currentTimeMillis - lastFrameTime);
            synchronized (this) {
                // The update runs under the canvas lock, the same one the synchronized key and
                // pause handlers take, so those never interleave with an update.
                GameEngine.update();
            }
            lastFrameTime = currentTimeMillis;
            // This is checked again after the update, so a stop() during the update skips the
            // repaint.
            if (thread != GameScreen.thread) {
				break;
			}
            this.repaint();
            this.serviceRepaints();
            // sleep for whatever is left of the 83 ms frame
            final long sleepTime = getFrameDelay() - (System.currentTimeMillis() - currentTimeMillis);
            // If the frame took 30 ms, the wait is 53 ms. Waiting on the monitor lets stop() or
            // resume() cut it short.
            if (sleepTime > 0L) {
                try {
                    synchronized (this) {
                        this.wait(sleepTime);
                    }
                }
				catch (Exception ex2) {}
			}
			else {
				Thread.yield();
			}
		}
	}
    
	/**
	 * Maps a key to keyFlags bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16. Keys 1 and 3 (codes 49
	 * and 51) give DOWN|LEFT (6) and DOWN|RIGHT (10), but only when the key has none of those game
	 * actions. Anything else gives 0.
	 */
	public static final int toGameActionFlag(final int keyCode) {
        final int gameAction = GameEngine.canvas.getGameAction(keyCode);
        if (gameAction == 1) {
            return 1;
        }
        if (gameAction == 6) {
            return 2;
        }
        if (gameAction == 5) {
            return 8;
        }
        if (gameAction == 2) {
            return 4;
        }
        if (gameAction == 8) {
            return 16;
        }
        if (keyCode == 49) {
            return 6;
        }
        if (keyCode == 51) {
            return 10;
        }
        return 0;
    }
    
    public final synchronized void keyPressed(final int keyCode) {
        // Codes -6 and -7 go to handleSoftKey as index 0 and 1, and never reach keyFlags or
        // handleKey.
        if (keyCode == -6) {
            GameEngine.handleSoftKey(0);
            return;
        }
        if (keyCode == -7) {
            GameEngine.handleSoftKey(1);
            return;
        }
		GameScreen.keyFlags |= toGameActionFlag(keyCode);
        GameEngine.handleKey(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
		// This clears the same bits the press set, so releasing key 1 or 3 also clears DOWN.
		GameScreen.keyFlags &= ~toGameActionFlag(keyCode);
    }
    
    public final synchronized void hideNotify() {
		this.pause();
	}
	
	public final synchronized void showNotify() {
        this.resume();
    }
}
