// Stand-in for the game engine's native library (libsonic, a V8 + OpenGL renderer), which is not
// rebuilt: the JNI class with its natives written as plain Java. It keeps the state it is given
// (session state, seats, moves, avatars) and hands moves back through its SessionEventListener as
// the engine does when a game makes a move; it draws nothing. InspectorManager's natives resolve
// here too, as in an engine built with the inspector: off until inspectorEnable switches it on.
package com.belberix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.LogDispatcher;
import unnamed.SessionEventListener;
import unnamed.WebSocketConnection;

public class Sonic {

    /** Keyboard request a game makes (GameView.CommandType.SHOW_KEYBOARD). */
    public static class KeyboardRequest {
        public String title;
        public String hint;
        public String intentText;
        public int maxLength = -1;
        public boolean multiline;

        public KeyboardRequest(String title, String hint, String intentText, int maxLength, boolean multiline) {
            this.title = title;
            this.hint = hint;
            this.intentText = intentText;
            this.maxLength = maxLength;
            this.multiline = multiline;
        }
    }

    /** Aspect ratio the developer menu forces on the game viewport. */
    public enum AspectRatio {
        AR_DEFAULT,
        AR_1_2,
        AR_3_4,
        AR_9_16,
        AR_10_16
    }

    /** A move the engine received: seat, move, move type and the state bytes that came with it. */
    public static class Move {
        public final int seat;
        public final JSONObject move;
        public final int type;
        public final byte[] payload;

        Move(int seat, JSONObject move, int type, byte[] payload) {
            this.seat = seat;
            this.move = move;
            this.type = type;
            this.payload = payload;
        }
    }

    public final SessionEventListener listener;
    public boolean dead;
    public long touch_time;

    public GameView gameView;
    public byte[] state;
    public int seat = -1;
    public boolean paused;
    public boolean surfaceCreated;
    public int width;
    public int height;
    public final List<Integer> seatsPresent = new ArrayList<>();
    public final List<Move> moves = new ArrayList<>();
    public String avatarsJson;
    public String chatText;
    /** The kinds of the game's menu buttons the user chose. */
    public final List<String> menuClicks = new ArrayList<>();

    public Sonic(SessionEventListener listener) {
        this.listener = listener;
    }

    // Game lifecycle, called by SonicThread

    public boolean onInitialize(GameView gameView, byte[] state, int seat, boolean inspectorReady) {
        this.gameView = gameView;
        this.state = state;
        this.seat = seat;
        return true;
    }

    public void onSurfaceCreated() {
        surfaceCreated = true;
    }

    public void onSurfaceChanged(int w, int h, int viewWidth, int viewHeight) {
        width = w;
        height = h;
    }

    public void onDrawFrame() {
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void onTouch(GameView.TouchEvent touch) {
    }

    public void onMenuButtonClicked(String kind) {
        menuClicks.add(kind);
    }

    public void onLostFocus() {
    }

    public void syncSession(byte[] state, int seat) {
        this.state = state;
        this.seat = seat;
    }

    public void enter(int seat) {
        if (!seatsPresent.contains(seat)) {
            seatsPresent.add(seat);
        }
    }

    public void exit(int seat) {
        seatsPresent.remove(Integer.valueOf(seat));
    }

    /** A move from another player (or a raw state, seat -1) reaches the game. */
    public void move(int seat, JSONObject move, int type, byte[] payload) {
        moves.add(new Move(seat, move, type, payload));
        if (payload != null) {
            state = payload;
        }
    }

    /** The game makes a move of its own: it goes to the listener, which sends it to the server. */
    public void makeMove(JSONObject move, int status) {
        if (gameView != null && listener != null) {
            listener.onSessionEvent(gameView.session.sessionId, move, status);
        }
    }

    /**
     * The game ends: as the engine does, the finish order (seats by place) and the game's text go
     * to the view, then the view is asked to show its game-over screen.
     */
    public void gameOver(int[][] finishOrder, JSONArray text) {
        if (gameView != null) {
            gameView.onGameOver(finishOrder, text);
            gameView.sendCommand(GameView.CommandType.SHOW_GAME_OVER);
        }
    }

    /** The engine did not take the back press (or failed): the view shows its own handling. */
    public void onBackPressIgnored(String text) {
        if (gameView != null) {
            gameView.dispatchBackPress(text);
        }
    }

    public int calculateStartIndex(int index) {
        return index;
    }

    public void destroy() {
        dead = true;
        gameView = null;
    }

    // Natives of the engine

    public boolean native_runTimers() {
        return false;
    }

    public boolean native_onBackPressed() {
        return false;
    }

    public void native_clearChatCallbacks() {
        chatText = null;
    }

    public void native_chatChanged(String text) {
        chatText = text;
    }

    public void native_onSeatAssigned(int seat) {
        enter(seat);
    }

    public void native_audioLoaded(int audioId, boolean success) {
    }

    public void native_assetLoaded(String assetName, String typeCode, boolean cache, int token) {
    }

    public void native_onKeyboardResult(String text) {
        chatText = text;
    }

    public String native_getLanguage() {
        return null;
    }

    public void native_chatCancelled(String text) {
        chatText = null;
    }

    public void native_onKeyboardHeightSet(int height, boolean showing) {
    }

    public void native_notifyAvatarsReady(String json) {
        avatarsJson = json;
    }

    // Statics

    /** The engine keeps no script cache here, so there is nothing to clear. */
    public static void clearJSCache(String url) {
    }

    public static void logError(GameView view, String message, String stacktrace) {
        LogDispatcher.INSTANCE.logEventWithKibana("game", view.buildReport("error", message, stacktrace), "error", message, true);
    }

    // InspectorManager's natives. Enabling switches the inspector on and readies it (the engine
    // sets InspectorManager.inspectorReady, which nothing on the Java side sets).

    private static volatile boolean inspectorOn;
    /** The DevTools protocol messages that reached the engine, in order. */
    public static final List<String> inspectorMessages = Collections.synchronizedList(new ArrayList<>());

    public static void inspectorEnable() {
        inspectorOn = true;
        InspectorManager.inspectorReady = true;
    }

    public static boolean inspectorEnabled() {
        return inspectorOn;
    }

    public static boolean inspectorProtocolDebug() {
        return false;
    }

    public static void inspectorBreakProgram() {
    }

    public static void inspectorResumeIfPaused() {
    }

    public static void inspectorConnectIfNeeded() {
    }

    public static void inspectorMessage(String message) {
        inspectorMessages.add(message);
    }

    /** The engine's inspector says something (an answer or an event): it goes to the DevTools sessions. */
    public static void inspectorSend(String message) throws IOException {
        for (Object session : new ArrayList<Object>(InspectorManager.getSessions())) {
            ((WebSocketConnection) session).send(message);
        }
    }
}
