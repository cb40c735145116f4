/*
 * Starts the game on a single canvas and drives it from one background thread that paints a frame,
 * waits for paint to finish, then sleeps for whatever is left of updateInterval. The canvas and
 * this loop share several public fields. The canvas sets state and updateInterval. The loop sets
 * busy before each repaint and paint clears it. running ends the loop when it drops to 0. Soft key
 * commands become a pendingKey code, which the canvas picks up on its own frames. setSoftKeys
 * swaps which two commands the canvas shows.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas once, runs its frame loop on a thread of its own and turns the
 * soft keys into key codes for the canvas.
 */
public class GameMidlet extends MIDlet implements CommandListener, Runnable {
    public Display display;
    // A soft key press as a key code: the canvas's FIRE code selects, KEY_POUND goes back; the canvas applies and clears it.
    public int pendingKey;
    public Command selectCommand;
    public Command exitCommand;
    public Command startCommand;
    public Command backCommand;
    public Command pauseCommand;
    // Set to 0 by the canvas when it is ready.
    public int state = -1;
    // Frame period in ms; paint sets it per screen.
    public long updateInterval = 66L;
    // The main menu's Exit sets it to 0, which ends the loop and the MIDlet.
    public int running = 1;
    // Set before each repaint; paint clears it as its last step.
    public int busy;
    /**
     * Null until the first startApp, so it also tells a first start from a resume.
     */
    private GameCanvas canvas;
    /**
     * The pair currently added to the canvas; setSoftKeys keeps them so it can remove them again.
     */
    private Command leftCommand;
    private Command rightCommand;

    protected void startApp() {
        // startApp runs again after a pause; only the first call builds the canvas and starts the
        // thread, so there is never a second loop.
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            canvas.setCommandListener(this);
            // initialize runs before the thread is started, so the first frame never paints a
            // canvas that is not ready.
            canvas.initialize();
            display.setCurrent(canvas);
            new Thread(this).start();
        } else {
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only clears the flag; the loop sees it on its next check and calls notifyDestroyed
        // itself.
        running = 0;
    }

    public void run() {
        while (running != 0) {
            long start = System.currentTimeMillis();
            // Set before the repaint request so the wait below cannot miss a paint that finishes
            // quickly.
            busy = 1;
            canvas.repaint();
            // serviceRepaints makes the pending paint happen now, so the frame is drawn before the
            // timing below starts.
            canvas.serviceRepaints();
            try {
                // The running check lets Exit or destroyApp break the wait even if paint never
                // clears busy.
                while (busy != 0 && running != 0) {
                    Thread.sleep(1);
                }
                // With 66 ms and a frame that took 20 ms, it sleeps 46 ms; a frame of 80 ms gives
                // -14, so there is no sleep and no catch-up.
                long rest = updateInterval - (System.currentTimeMillis() - start);
                if (rest > 0) {
                    Thread.sleep(rest);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the game the same way the menu's Exit does.
                running = 0;
            }
        }
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        // Chosen by command type, not by which command it is: OK becomes the canvas's FIRE code;
        // BACK, STOP and EXIT become KEY_POUND; any other type leaves pendingKey as it was. A
        // second press before the canvas reads the first one overwrites it.
        int type = command.getCommandType();
        if (type == Command.OK) {
            pendingKey = canvas.getKeyCode(Canvas.FIRE);
        } else if (type == Command.BACK || type == Command.STOP || type == Command.EXIT) {
            pendingKey = Canvas.KEY_POUND;
        }
    }

    /** Shows the two soft keys, left and right (either may be null), in place of the previous pair. */
    public void setSoftKeys(Command left, Command right) {
        // Repeated calls with the same pair leave the canvas's commands untouched.
        if (left == leftCommand && right == rightCommand) {
            return;
        }
        if (leftCommand != null) {
            canvas.removeCommand(leftCommand);
        }
        if (rightCommand != null) {
            canvas.removeCommand(rightCommand);
        }
        // A null side is stored too, so the next call skips removing it.
        leftCommand = left;
        rightCommand = right;
        if (left != null) {
            canvas.addCommand(left);
        }
        if (right != null) {
            canvas.addCommand(right);
        }
    }
}
