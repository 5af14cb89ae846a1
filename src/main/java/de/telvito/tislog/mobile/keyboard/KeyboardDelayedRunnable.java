/*
 * Delayed step of keyboard state polling, run on the plugin's handler. Index 0 does a single
 * check. Any other index is one round of the countdown loop started by KeyboardCommand: it
 * decrements the shared retryCount, checks and reposts itself after 500 ms until the count reaches
 * zero.
 */
package de.telvito.tislog.mobile.keyboard;

public final class KeyboardDelayedRunnable implements Runnable {
    public final int index;
    public final KeyboardPlugin plugin;

    public KeyboardDelayedRunnable(KeyboardPlugin plugin, int index) {
        this.index = index;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (index)
        {
            case 0: {
                plugin.checkKeyboardState();
                break;
            }
            default: {
                // retryCount is shared; KeyboardCommand may reset it to 10 between rounds, which
                // lengthens this loop.
                plugin.retryCount--;

                if (plugin.retryCount > 0) {
                    plugin.checkKeyboardState();
                    plugin.handler.postDelayed(new KeyboardDelayedRunnable(plugin, 1), 500);
                }
                break;
            }
        }
    }
}
