/*
 * MIDlet entry point that builds a 240x320 game canvas, loads configuration, sets the first scene
 * and starts the loop in its constructor; the lifecycle callbacks then restart, stop or exit that
 * same canvas.
 */
package cn.com.cyrotor.twof.system;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public final class Startup extends MIDlet {
  private GameCanvas gameEngine;

  public Startup() {
    gameEngine = GameCanvas.create(this, 240, 320, -6, -7);

    gameEngine.setDebugMode(false);

    gameEngine.enableMultiKey(true);
    try {
      Share.loadConfig();
      Share.addFee(8);
    } catch (Throwable th) {
      gameEngine.reportError(th, "Startup()");
    }
    gameEngine.setScene(new XjoyCanvas());

    gameEngine.refresh();
    gameEngine.startLoop();
    MusicPlayer.setVolume(50);
  }

  protected final void startApp() {
    gameEngine.startLoop();
  }

  protected final void pauseApp() {
    gameEngine.stopLoop();
  }

  protected final void destroyApp(boolean unconditional) {
    gameEngine.exit();
  }
}
