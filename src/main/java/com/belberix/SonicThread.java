/*
 * Runs a dedicated render thread that owns an EGL display, context and window surface and drives
 * one Sonic instance. Other threads post Message2 commands through postEvent, enqueue and
 * queueTouch into two deques guarded by commandLock. run() waits on that lock until a message
 * arrives, the timer deadline passes or native timers ask for service, handles one message per
 * pass, and draws a frame when an update is due. Surface lifetime is a handshake over surfaceLock:
 * surfaceCreated publishes a holder, awaitSurfaceDestroyed blocks until the render thread clears
 * it, and detach ends the loop and joins the thread. Avatar images arrive as AVATARS_READY
 * messages, are stored in avatars and handed to Sonic as JSON.
 */
package com.belberix;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.belberix.utils.DeveloperTools;

import java.util.ArrayDeque;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.ImageHolder;
import unnamed.LogDispatcher;
import unnamed.ProfileImages;
import unnamed.SessionEventListener;
import unnamed.ThreadUtils;

public class SonicThread extends Thread {
  /**
   * Static counter appended to each thread's name, so successive instances are named SonicThread0,
   * SonicThread1 and so on.
   */
  public static int threadCount;

  /**
   * Passed to the Sonic that run() creates once EGL setup succeeds.
   */
  public final SessionEventListener host;

  /**
   * Command record whose op holds an Op ordinal; the meaning of arg1, arg2, data and extra depends
   * on the op, e.g. SURFACE_CHANGED carries the surface size in arg1/arg2 and the boxed view size
   * in data/extra.
   */
  public static class Message2 {
    public int op;
    public int arg1;
    public int arg2;
    public Object data;
    public Object extra;

    public static Message2 create(int op, int arg1, int arg2, Object data, Object extra) {
      final Message2 msg = create(op, arg1, arg2, data);
      msg.extra = extra;
      return msg;
    }

    public static Message2 create(int op, int arg1, int arg2, Object data) {
      final Message2 msg = new Message2();
      msg.op = op;
      msg.arg1 = arg1;
      msg.arg2 = arg2;
      msg.data = data;
      return msg;
    }
  }

  /**
   * Message2.op stores these ordinals and run() maps them back with Op.values(), so reordering the
   * constants changes the meaning of every queued message.
   */
  public enum Op {
    /* 0  */GAME_VIEW_READY,
    /* 1  */DETACHED,
    /* 2  */SURFACE_CREATED,
    /* 3  */SURFACE_CHANGED,
    /* 4  */SURFACE_DESTROYED,
    /* 5  */PAUSE,
    /* 6  */RESUME,
    /* 7  */TOUCH,
    /* 8  */MENU_BUTTON_CLICKED,
    /* 9  */LOST_FOCUS,
    /* 10 */BACK_PRESSED,
    /* 11 */SESSION_SYNC_STATE,
    /* 12 */SESSION_EXIT,
    /* 13 */SESSION_ENTER,
    /* 14 */SESSION_MOVE,
    /* 15 */INSPECT,
    /* 16 */INSPECT_CONNECT_INSPECTOR,
    /* 17 */WAIT_FOR_DEV_TOOLS,
    /* 18 */AVATARS_READY,
    /* 19 */KEYBOARD_RESULT,
    /* 20 */KEYBOARD_CANCELLED,
    /* 21 */KEYBOARD_HEIGHT_SET,
    /* 22 */SEAT_ASSIGNED,
    /* 23 */AUDIO_LOADED,
    /* 24 */ASSET_LOADED,
    /* 25 */CLEAR_CHAT_CALLBACKS,
    /* 26 */CHAT_CHANGED
  }

  /**
   * General FIFO of commands; run() takes from it before inspectCommands.
   */
  public final ArrayDeque<Message2> commands = new ArrayDeque<>();
  /**
   * Holds only INSPECT messages; while the inspector is connecting, run() serves this queue alone
   * and leaves commands and timers waiting.
   */
  public final ArrayDeque<Message2> inspectCommands = new ArrayDeque<>();
  /**
   * Guards both deques; every producer notifies on it to wake the render loop.
   */
  public final Object commandLock = new Object();
  /**
   * elapsedRealtimeNanos time at which the next frame is due; Long.MAX_VALUE means no frame is
   * scheduled and 0 means draw on the next pass.
   */
  public long timerDeadline = Long.MAX_VALUE;
  /**
   * Set by initialize and used only to compute the expected frame count in the animation debug
   * log.
   */
  public float frameRate;

  public GameView gameView = null;

  /**
   * Per-seat images, allocated on the first AVATARS_READY and dropped on BACK_PRESSED so the next
   * one allocates again.
   */
  public ProfileImages[] avatars;

  /**
   * Guards surfaceHolder and detached for the handshake between surface callbacks and the render
   * thread.
   */
  public final Object surfaceLock = new Object();

  /**
   * Non-null while a window is available; surfaceCreated sets it and the render thread sets it to
   * null in clearSurface.
   */
  public SurfaceHolder surfaceHolder;

  /**
   * Null until run() finishes EGL setup, and set back to null by detach after the thread has
   * ended.
   */
  public Sonic sonic;

  public boolean detached;

  // ---------------------------------------------------------------------------------
  // <init>

  public SonicThread(SessionEventListener host) {
    super();
    this.host = host;
    this.setName("SonicThread" + threadCount++);
    this.setPriority(MAX_PRIORITY);
    // host is assigned before starting because run() passes it to Sonic as soon as EGL setup
    // succeeds.
    this.start();
  }

  // ---------------------------------------------------------------------------------
  // Event sending

  public void queueTouch(final GameView.TouchEvent touch) {
    // Walks the queue from newest to oldest, skipping other ops, and offers the new event only to
    // the newest queued TOUCH; if replace accepts it nothing is added. Example: with [TOUCH a,
    // PAUSE] queued, PAUSE is skipped and a.replace(b) is tried; if it returns false, b is
    // appended after PAUSE.
    synchronized (commandLock) {
      // Merge into the most recent queued touch if it accepts the new one
      Iterator<Message2> it = this.commands.descendingIterator();
      while (it.hasNext()) {
        final Message2 msg = it.next();
        final Op op = Op.values()[msg.op];
        if (op != Op.TOUCH) continue;
        final GameView.TouchEvent existing = (GameView.TouchEvent) msg.data;
        if (existing.replace(touch)) return;
        break;
      }

      this.commands.add(Message2.create(Op.TOUCH.ordinal(), 0, 0, touch));
      commandLock.notify();
    }
  }

  // ---------------------------------------------------------------------------------

  public void scheduleDelayed(int delay) {
    // delay is in milliseconds. 0 forces an immediate frame; any other value only moves the
    // deadline earlier, so the earliest request wins. Example: with a frame due in 50 ms, a 20 ms
    // request moves it to 20 ms, while a later 100 ms request leaves it at 20 ms.
    if (delay == 0) {
      this.timerDeadline = 0;
    } else {
      long deadline = SystemClock.elapsedRealtimeNanos() + ((long) delay) * 1_000_000;
      if (deadline < this.timerDeadline) this.timerDeadline = deadline;
    }
  }

  /**
   * After the normal enqueue, issues one more notifyAll on commandLock while the inspector reports
   * a debug pause or a pending connection.
   */
  public void postInspect(String jsonStr) {
    postEvent(Op.INSPECT, 0, 0, jsonStr);
    if (InspectorManager.isDebugPaused() || InspectorManager.isConnecting()) {
      synchronized (commandLock) {
        commandLock.notifyAll();
      }
    }
  }

  /**
   * Routes INSPECT messages to inspectCommands and all others to commands; notifyAll wakes the
   * loop whether it waits without a limit or with a timeout.
   */
  public final void enqueue(Message2 msg) {
    synchronized (commandLock) {
      if (Op.values()[msg.op] == Op.INSPECT) {
        inspectCommands.add(msg);
      } else {
        commands.add(msg);
      }
      commandLock.notifyAll();
    }
  }

  // ---------------------------------------------------------------------------------
  // Event functions

  public void postPause() {
    enqueue(Message2.create(Op.PAUSE.ordinal(), 0, 0, null));
  }

  public void postResume() {
    enqueue(Message2.create(Op.RESUME.ordinal(), 0, 0, null));
  }

  // ---------------------------------------------------------------------------------
  // Surface handling

  public void awaitSurfaceDestroyed() {
    // Blocks the caller until the render thread has destroyed the EGL surface and cleared
    // surfaceHolder in clearSurface; the loop rechecks after each wake. Returns at once once
    // detached is set.
    if (this.detached) return;
    synchronized (surfaceLock) {
      postEvent(Op.SURFACE_DESTROYED);
      while (this.surfaceHolder != null) {
        ThreadUtils.waitOn(surfaceLock);
      }
    }
  }

  /**
   * detached is set and notified first so a render thread blocked in clearSurface stops waiting
   * for a new holder and can reach the DETACHED message. join then waits for teardown, and only
   * after that is sonic cleared, so getLanguage afterwards logs and returns null.
   */
  public void detach() {
    synchronized (surfaceLock) {
      this.detached = true;
      surfaceLock.notifyAll();
    }
    postEvent(Op.DETACHED);
    ThreadUtils.join(this);

    this.sonic = null;
  }

  /**
   * Dev builds throw, which ends the render thread; otherwise the error is logged and the caller
   * in run() returns, leaving sonic unset.
   */
  public final void reportError(String message) {
    if (DeveloperTools.INSTANCE.isDev()) {
      throw new AssertionError(message);
    } else {
      LogDispatcher.INSTANCE.logWarning(message, "error");
    }
  }

  /**
   * Sets up EGL once, then loops until a DETACHED message or a SURFACE_DESTROYED with no
   * replacement holder makes it tear down and return.
   */
  @SuppressWarnings("InfiniteLoopStatement")
  @Override
  public void run() {
    final EGL10 egl = (EGL10) EGLContext.getEGL();

    final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    if (display == EGL10.EGL_NO_DISPLAY) {
      reportError("EGL_NO_DISPLAY");
      return;
    }
    // Reused for the eglInitialize version pair, the eglChooseConfig match count and the width and
    // height read by eglQuerySurface.
    final int[] egl_result = new int[2];
    if (!egl.eglInitialize(display, egl_result)) {
      reportError("eglInitialize returned false");
      return;
    }

    // Attribute/value pairs asking for 8-bit red, green and blue, a 16-bit depth buffer and an
    // 8-bit stencil buffer, ended by EGL_NONE.
    final int[] eglAttribList = {
      EGL10.EGL_RED_SIZE, 8,
      EGL10.EGL_GREEN_SIZE, 8,
      EGL10.EGL_BLUE_SIZE, 8,
      EGL10.EGL_DEPTH_SIZE, 16,
      EGL10.EGL_STENCIL_SIZE, 8,
      EGL10.EGL_RENDERABLE_TYPE, 4,
      EGL10.EGL_NONE
    };

    final EGLConfig[] eglConfig = new EGLConfig[1];
    if (!egl.eglChooseConfig(display, eglAttribList, eglConfig, eglConfig.length, egl_result)) {
      reportError("eglChooseConfig return false");
      return;
    }
    // Exactly one config must come back; a count of zero means nothing matched the attribute list.
    if (egl_result[0] != 1) {
      reportError("egl_result[0] != 1");
      return;
    }
    final EGLConfig config = eglConfig[0];
    // Asks for a context with client version 2, that is OpenGL ES 2.
    final int[] egl_context_att = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
    final EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, egl_context_att);
    if (context == null || context == EGL10.EGL_NO_CONTEXT) {
      reportError("context == null || context == EGL10.EGL_NO_CONTEXT");
      return;
    }

    // Created only after all EGL steps succeed, so any earlier return leaves sonic null.
    this.sonic = new Sonic(host);

    EGLSurface surface = null;
    // Last EGL size reported to onSurfaceChanged; SURFACE_CHANGED sets w to -1 so the next frame
    // reports again.
    int w = 0;
    int h = 0;

    int last_view_width = 0;
    // Integer.MIN_VALUE until the first SURFACE_CHANGED arrives; no frames are drawn before that
    int last_view_height = Integer.MIN_VALUE;
    // Becomes true once GAME_VIEW_READY has run onInitialize, whether or not it succeeded.
    boolean initialized = false;
    // Size requested by the latest SURFACE_CHANGED, compared with the EGL size after each frame.
    int surface_height = 0;
    int surface_width = 0;
    // Measure a continuous animation: a run starts at a frame drawn while timerDeadline is 0 and
    // ends at the first frame drawn with a later deadline, which logs the count.
    boolean tracking = false;
    int frames_drawn = 0;
    long track_msec = 0;

    // Holds the WAIT_FOR_DEV_TOOLS message until the debugger sends runIfWaitingForDebugger; it is
    // then requeued as GAME_VIEW_READY.
    Message2 debugPauseMessage = null;

    while (true) {

      Message2 msg = null;
      boolean want_update = false;

      synchronized (commandLock) {
        if (InspectorManager.isConnecting()) {
          // If connecting ends with no inspector message queued, msg stays null and the loop
          // starts over in normal mode.
          while ((this.inspectCommands.size() == 0) && InspectorManager.isConnecting()) {
            ThreadUtils.waitOn(commandLock);
          }
          if (this.inspectCommands.size() > 0) {
            msg = this.inspectCommands.remove();
          }
        } else {
          long new_time = SystemClock.elapsedRealtimeNanos();
          // wait_delay is in nanoseconds; native_runTimers is called once per pass, and a true
          // result skips waiting entirely.
          long wait_delay = this.timerDeadline - new_time;
          boolean bNeedsTimers = sonic.native_runTimers();
          // Waits only while nothing is pending and at least 1 ms remains; the nanosecond gap is
          // cut to whole milliseconds. Example: 7.5 ms left waits 7 ms; a remainder under 1 ms is
          // not waited out, and later passes recheck until the deadline is reached.
          while (!bNeedsTimers && (this.commands.size() == 0) && (this.inspectCommands.size() == 0) && (wait_delay >= 1000000)) {
            if (this.timerDeadline == Long.MAX_VALUE) {
              ThreadUtils.waitOn(commandLock);
            } else {
              ThreadUtils.waitOn(commandLock, wait_delay / 1_000_000);
            }
            // The deadline is read again after each wake, so a shorter one set during the wait
            // shortens the rest of it.
            final long old_time = this.timerDeadline;
            new_time = SystemClock.elapsedRealtimeNanos();
            wait_delay = old_time - new_time;
          }

          // process Messages from the app
          if (this.commands.size() > 0) {
            // One message is handled per pass, so timers and drawing are rechecked between
            // messages.
            msg = this.commands.remove();
          } else if (this.inspectCommands.size() > 0) {
            msg = this.inspectCommands.remove();
          }


          // A deadline of 0 always satisfies this, which is how scheduleDelayed(0) forces a frame.
          if (new_time >= this.timerDeadline) want_update = true;
        }
      }

      if (msg != null) {
        Op op = Op.values()[msg.op];
        // These ops run even when sonic is dead; every op in the switch below is skipped once
        // sonic.dead is set.
        if (op == Op.INSPECT_CONNECT_INSPECTOR) {
          InspectorManager.native_connectInspectorIfNeeded();
        } else if (op == Op.DETACHED) {
          teardown(egl, display, context, surface);
          return;
        } else if (op == Op.SURFACE_DESTROYED) {
          // After the surface is destroyed, clearSurface blocks until a new holder arrives or
          // detach sets the flag. A null holder means detach, so the thread ends; otherwise the
          // surface is rebuilt on the new holder. If that fails, surface stays null and no frames
          // are drawn until a SURFACE_CREATED builds one.
          destroySurface(egl, display, surface);
          surface = null;
          clearSurface();
          if (surfaceHolder == null) {
            teardown(egl, display, context, null);
            return;
          }
          try {
            surface = createSurface(egl, display, context, config);
          } catch (Exception e) {
            LogDispatcher.INSTANCE.logError(e, "Error during handling SURFACE_DESTROYED command");
            sonic.onBackPressIgnored(e.getMessage());
          }
        } else if (op == Op.BACK_PRESSED) {
          // A dead sonic or a false native result counts as unhandled and is reported through
          // onBackPressIgnored(null).
          boolean processed = !sonic.dead && sonic.native_onBackPressed();
          if (!processed) {
            sonic.onBackPressIgnored(null);
          }

          if (avatars != null) {
            avatars = null;
          }
        }

        // If sonic is disposed, we don't want to call it's native methods anymore
        if (!sonic.dead) {
          switch (op) {
            case CLEAR_CHAT_CALLBACKS:
              sonic.native_clearChatCallbacks();
              break;
            case CHAT_CHANGED:
              sonic.native_chatChanged((String) msg.data);
              break;
            case ASSET_LOADED:
              onAssetLoaded((String) msg.data, (String) msg.extra, msg.arg1 == 1, msg.arg2);
              break;
            case AUDIO_LOADED:
              onAudioLoaded(msg.arg1, msg.arg2 == 1);
              break;
            case SEAT_ASSIGNED:
              onSeatAssigned(msg.arg1);
              break;
            case KEYBOARD_RESULT:
              onKeyboardResult(msg);
              break;
            case KEYBOARD_CANCELLED:
              onChatCancelled(msg);
              break;
            case KEYBOARD_HEIGHT_SET:
              onKeyboardHeightSet(msg.arg1, msg.arg2 == 1);
              break;
            case AVATARS_READY:
              handleAvatarsReady(msg);
              break;
            case WAIT_FOR_DEV_TOOLS:
              // The message is kept so that initialization can run later with the original view,
              // seed and seat once the debugger lets execution continue.
              InspectorManager.connectInspector(this);

              debugPauseMessage = msg;

              break;
            case GAME_VIEW_READY:
              this.gameView = (GameView) msg.data;
              InspectorManager.setGameThread(this);
              // Failed initialization marks sonic dead. If the surface came first, its creation is
              // signalled here; otherwise the SURFACE_CREATED case does it later.
              if (!sonic.onInitialize(gameView, (byte[]) msg.extra, msg.arg1, InspectorManager.isInspectorReady())) {
                this.sonic.dead = true;
              } else if (surface != null) {
                want_update = true;
                this.sonic.onSurfaceCreated();
              }
              initialized = true;
              break;
            case SURFACE_CREATED:
              // Skipped when a surface already exists, e.g. one rebuilt while handling
              // SURFACE_DESTROYED.
              if (surface == null) {
                try {
                  surface = createSurface(egl, display, context, config);
                } catch (Exception e) {
                  LogDispatcher.INSTANCE.logError(e, "Error during handling SURFACE_CREATED command");
                  sonic.onBackPressIgnored(e.getMessage());
                }
                if (initialized) {
                  want_update = true;
                  this.sonic.onSurfaceCreated();
                }
              }
              break;
            case SURFACE_CHANGED:
              surface_width = msg.arg1;
              surface_height = msg.arg2;
              last_view_width = (Integer) msg.data;
              last_view_height = (Integer) msg.extra;
              // Invalidates the cached size so the next frame calls onSurfaceChanged with the new
              // view size even if the EGL size did not change.
              w = -1;
              want_update = true;
              break;
            case PAUSE:
              sonic.pause();
              break;
            case RESUME:
              sonic.resume();
              break;
            case TOUCH:
              sonic.touch_time = SystemClock.elapsedRealtimeNanos();
              sonic.onTouch((GameView.TouchEvent) msg.data);
              break;
            case MENU_BUTTON_CLICKED:
              sonic.touch_time = SystemClock.elapsedRealtimeNanos();
              sonic.onMenuButtonClicked((String) msg.data);
              break;
            case LOST_FOCUS:
              sonic.onLostFocus();
              break;
            case SESSION_SYNC_STATE:
              sonic.syncSession((byte[]) msg.data, msg.arg1);
              break;
            case SESSION_EXIT:
              sonic.exit(msg.arg1);
              break;
            case SESSION_ENTER:
              sonic.enter(msg.arg1);
              break;
            case SESSION_MOVE:
              sonic.move(msg.arg1, (JSONObject) msg.data, msg.arg2, (byte[]) msg.extra);
              break;
            case INSPECT:
              // This string resumes a paused debugger instead of being forwarded. While
              // connecting, runIfWaitingForDebugger ends the connecting state and pushes the held
              // message to the front of commands as GAME_VIEW_READY, so initialization is the next
              // thing handled.
              if ("KILL_INSPECTOR_SESSION".equals(((String) msg.data))) {
                InspectorManager.native_resumeExecutionIfPaused();
              } else {
                InspectorManager.inspect((String) msg.data);
                if (InspectorManager.isConnecting()) {
                  if (((String) msg.data).contains("Runtime.runIfWaitingForDebugger")) {
                    InspectorManager.resetConnecting();
                    debugPauseMessage.op = Op.GAME_VIEW_READY.ordinal();
                    enqueueFirst(debugPauseMessage);
                    debugPauseMessage = null;
                  }
                }
              }
              break;
            default:
              break;
          }
        }
      }

      // last_view_height still holding Integer.MIN_VALUE means no SURFACE_CHANGED has been seen
      // yet.
      if ((surface != null) && initialized && want_update && !sonic.dead && (last_view_height != Integer.MIN_VALUE)) {
        if (!egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, egl_result)) {
          // Clearing the deadline makes the loop wait for the next message instead of retrying at
          // once.
          this.timerDeadline = Long.MAX_VALUE;
          continue;
        }
        final int new_w = egl_result[0];
        if (!egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, egl_result)) {
          this.timerDeadline = Long.MAX_VALUE;
          continue;
        }
        final int new_h = egl_result[0];
        if ((new_w != w) || (new_h != h)) {
          w = new_w;
          h = new_h;
          this.sonic.onSurfaceChanged(w, h, last_view_width, last_view_height);
          // onSurfaceChanged may kill sonic, in which case this frame is not drawn.
          if (this.sonic.dead) {
            continue;
          }
        }

        // Cleared before drawing so that only a scheduleDelayed call made during onDrawFrame
        // schedules the next frame; without one the loop sleeps.
        this.timerDeadline = Long.MAX_VALUE;

        final long start_ms = System.currentTimeMillis();

        this.sonic.onDrawFrame();

        final long stop_ms = System.currentTimeMillis();
        final long total_ms = stop_ms - start_ms;
        if (total_ms > 25) {
          AppLogger.INSTANCE.logWarning("slow frame time:" + total_ms + "ms");
        }

        //---------------------------------------
        // finally, to present to the user:

        if (!egl.eglSwapBuffers(display, surface)) {
          int error = egl.eglGetError();
          AppLogger.INSTANCE.logWarning("EGL swap error: " + error);
        }

        // A deadline still above 0 means the frame did not ask for an immediate redraw. Example:
        // at frameRate 60 one frame lasts 16.67 ms, so a 500 ms run expects 30 frames, logged
        // beside frames_drawn.
        if (this.timerDeadline > 0) {
          if (tracking) {
            tracking = false;
            frames_drawn++;
            final long delta_ms = stop_ms - track_msec;
            final double timeout = ((double) 1_000) / this.frameRate;
            final long expect_frames = (long) (delta_ms / timeout);
            AppLogger.INSTANCE.logDebug("animation over frames_drawn:" + frames_drawn + ", duration:" + delta_ms
                + ", expected_frames:" + expect_frames);
          }
        } else {
          frames_drawn++;
          if (!tracking) {
            tracking = true;
            frames_drawn = 0;
            track_msec = stop_ms;
          }
        }

        if ((w != surface_width) || (h != surface_height)) {
          this.timerDeadline = 0; // keep redrawing until the surface has the requested size
        }
      }
    }
  }

  /**
   * Puts the message at the head of its queue, ahead of everything already waiting.
   */
  public void enqueueFirst(Message2 msg) {
    synchronized (commandLock) {
      if (Op.values()[msg.op] == Op.INSPECT) {
        inspectCommands.addFirst(msg);
      } else {
        commands.addFirst(msg);
      }
      commandLock.notifyAll();
    }
  }

  public void postChatChanged(String message) {
    // The handler reads only data, so the -1 arguments carry no meaning.
    postEvent(Op.CHAT_CHANGED, -1, -1, message);
  }

  /**
   * Runs on the render thread: publishing null wakes awaitSurfaceDestroyed, then the thread
   * blocks, handling no messages, until surfaceCreated supplies a holder or detach sets the flag.
   */
  public final void clearSurface() {
    synchronized (surfaceLock) {
      this.surfaceHolder = null;
      surfaceLock.notifyAll();

      while (this.surfaceHolder == null && !this.detached) {
        ThreadUtils.waitOn(surfaceLock);
      }
    }
  }

  public void postConnectInspector() {
    // Handled in run() even when sonic is dead.
    enqueue(Message2.create(Op.INSPECT_CONNECT_INSPECTOR.ordinal(), 0, 0, null));
  }

  public void postAudioLoaded(int audioID, boolean bSuccess) {
    // The boolean travels as 1 or 0 in arg2 and run() decodes it with == 1.
    postEvent(Op.AUDIO_LOADED, audioID, bSuccess ? 1 : 0);
  }

  public final void onSeatAssigned(int sessionID) {
    sonic.native_onSeatAssigned(sessionID);
  }

  public final void onAudioLoaded(int audioID, boolean bSuccess) {
    sonic.native_audioLoaded(audioID, bSuccess);
  }

  public final void onAssetLoaded(String assetName, String typeCode, boolean bCache, int token) {
    sonic.native_assetLoaded(assetName, typeCode, bCache, token);
  }

  public final void onKeyboardResult(Message2 msg) {
    // Called only from run() after sonic exists, like the other on* handlers.
    final Sonic sonic = this.sonic;
    sonic.native_onKeyboardResult((String) msg.data);
  }

  /**
   * Can be called from any thread; the field is read once into a local so a detach that clears it
   * cannot slip in between the check and the call. Returns null before run() has created sonic or
   * after detach.
   */
  public String getLanguage() {
    final Sonic sonic = this.sonic;
    if (sonic != null) {
      return sonic.native_getLanguage();
    } else {
      LogDispatcher.INSTANCE.logWarning("sonicThread: sonic is null for getLanguage", "error");
      return null;
    }
  }

  public final void onChatCancelled(Message2 msg) {
    final Sonic sonic = this.sonic;
    sonic.native_chatCancelled((String) msg.data);
  }

  public final void onKeyboardHeightSet(int keyboardHeightRatio, boolean isShowing) {
    sonic.native_onKeyboardHeightSet(keyboardHeightRatio, isShowing);
  }

  // ---------------------------------------------------------------------------------
  // Event functions

  public void postEvent(Op op, int arg1, int arg2, Object data, Object extra) {
    enqueue(Message2.create(op.ordinal(), arg1, arg2, data, extra));
  }

  public void postEvent(Op op, int arg1, int arg2, Object data) {
    enqueue(Message2.create(op.ordinal(), arg1, arg2, data));
  }

  public void postEvent(Op op, int arg1, int arg2) {
    enqueue(Message2.create(op.ordinal(), arg1, arg2, null));
  }

  public void postEvent(Op op) {
    enqueue(Message2.create(op.ordinal(), 0, 0, null));
  }

  // ---------------------------------------------------------------------------------
  // Surface handling

  public void surfaceCreated(SurfaceHolder newSurfaceHolder) {
    synchronized (surfaceLock) {
      // The holder is set before posting because the SURFACE_CREATED handler builds the EGL
      // surface from it; notifyAll also releases a render thread blocked in clearSurface.
      this.surfaceHolder = newSurfaceHolder;
      postEvent(Op.SURFACE_CREATED);
      surfaceLock.notifyAll();
    }
  }

  public void surfaceChanged(int width, int height, int view_width, int view_height) {
    // View sizes are boxed into data and extra because arg1 and arg2 already hold the surface
    // size.
    postEvent(Op.SURFACE_CHANGED, width, height, Integer.valueOf(view_width), Integer.valueOf(view_height));
  }

  public void initialize(GameView gameView, byte[] seedData, int seatID, float frameRate) {
    // While the inspector is ready, initialization is deferred as WAIT_FOR_DEV_TOOLS until the
    // debugger lets execution continue.
    this.frameRate = frameRate;

    if (InspectorManager.isInspectorReady()) {
      postEvent(Op.WAIT_FOR_DEV_TOOLS, seatID, 0, gameView, seedData);
    } else {
      postEvent(Op.GAME_VIEW_READY, seatID, 0, gameView, seedData);
    }
  }

  public final void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
    // The context is unbound before the surface is destroyed; a null surface does nothing.
    if (surface != null) {
      egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      egl.eglDestroySurface(display, surface);
    }
  }

  public final EGLSurface createSurface(EGL10 egl, EGLDisplay display, EGLContext context, EGLConfig config) throws Exception {
    // Builds the window surface on the current surfaceHolder and makes it current with the
    // context; each failure throws its own message, which callers log and pass to
    // onBackPressIgnored.
    EGLSurface surface = egl.eglCreateWindowSurface(display, config, this.surfaceHolder, null);
    if (surface == null) {
      throw new Exception("Unable to create surface. Surface is null");
    } else if (surface == EGL10.EGL_NO_SURFACE) {
      throw new Exception("Unable to create surface. EGL_NO_SURFACE");
    } else if (!egl.eglMakeCurrent(display, surface, surface, context)) {
      throw new Exception("Unable to make surface as current");
    }
    return surface;
  }

  public final void teardown(EGL10 egl, EGLDisplay display, EGLContext context, EGLSurface surface) {
    // Order: unregister from InspectorManager, destroy the surface, destroy the context, terminate
    // the display, and destroy sonic last. The AssertionError ends the thread before the later
    // steps run.
    InspectorManager.clearGameThread(this);
    destroySurface(egl, display, surface);
    if (!egl.eglDestroyContext(display, context)) {
      throw new AssertionError(); // should never happen
    }
    egl.eglTerminate(display);
    sonic.destroy();
  }

  public final void setAvatarBitmap(int sourceIndex, Bitmap bitmap, ImageHolder[] borders) {
    // A null bitmap is ignored and null borders count as none. With no avatars array or an index
    // out of range nothing is stored, yet the bitmap and borders are still recycled, so callers
    // must not use them after this call.
    if (bitmap == null) return;
    if (borders == null) {
      borders = new ImageHolder[0];
    }
    if ((avatars != null) && (sourceIndex < avatars.length) && (sourceIndex >= 0)) {
      ProfileImages avatar = avatars[sourceIndex];
      if (avatar == null) {
        avatar = new ProfileImages();
        avatars[sourceIndex] = avatar;
      }
      avatar.loadImages(bitmap, borders);
    }
    bitmap.recycle();
    for (ImageHolder border : borders) {
      if (border != null) border.recycle();
    }
  }

  public final String avatarsToJson() {
    // Each index is mapped through calculateStartIndex and negative results are skipped;
    // JSONArray.put at an index pads the gaps with null. Example: if index 0 maps to 2, the entry
    // lands at position 2 with 0 and 1 null until filled. A failing entry is logged and skipped.
    JSONArray result = new JSONArray();
    if (avatars != null) {
      for (int index = 0; index < avatars.length; index++) {
        try {
          int outIndex = sonic.calculateStartIndex(index);
          if (outIndex >= 0) {
            ProfileImages avatar = avatars[outIndex];
            result.put(outIndex, ProfileImages.Companion.toJson(avatar));
          }
        } catch (Exception e) {
          LogDispatcher.INSTANCE.logError(e, "Error while creating JSON string with avatars info");
        }
      }
    }
    return result.toString();
  }

  public final void handleAvatarsReady(Message2 msg) {
    // arg2 sets the array size only on the first message; later messages keep that size even if
    // their count differs.
    if (avatars == null) {
      avatars = new ProfileImages[msg.arg2];
    }
    Bitmap[] bitmaps = (Bitmap[]) msg.data;
    ImageHolder[][] borders = (ImageHolder[][]) msg.extra;
    if ((bitmaps != null)) {
      // arg1 == -1 means all seats, otherwise a single seat index
      if (msg.arg1 == -1) {
        // data and extra are parallel arrays indexed by seat; a single-seat message carries its
        // images at index 0.
        for (int index = 0; index < bitmaps.length; index++) {
          setAvatarBitmap(index, bitmaps[index], borders[index]);
        }
      } else {
        setAvatarBitmap(msg.arg1, bitmaps[0], borders[0]);
      }
    }
    // Sonic is notified even when the message carried no bitmaps.
    sonic.native_notifyAvatarsReady(avatarsToJson());
  }
}
