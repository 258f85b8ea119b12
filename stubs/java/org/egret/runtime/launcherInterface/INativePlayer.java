// Stand-in for the game engine's INativePlayer: only the nested INativeInterface, the handler
// the app registers for messages coming from the page.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
