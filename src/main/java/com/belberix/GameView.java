/*
 * Hosts one game session on a SurfaceView and sits between the app and the game thread held in
 * `thread`. Touches, surface sizes, seat changes, moves and presence changes go to that thread
 * through `postEvent` and similar calls, while game-side requests come back as Messages that
 * `MessageHandler` turns into `GameListener` calls. All of this shares the `session` object and
 * the flags `gameLoaded`, `sessionActive` and `destroyed`. The expected order is construction,
 * then `onGameDownloaded` (which sets `gameLoaded` and initializes the thread), then
 * `startSession` (which sets `sessionActive` once loaded); most session events are dropped before
 * that. `release` ends it all by clearing the listener and detaching the thread.
 */
package com.belberix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.appsflyer.AppsFlyerLib;
import com.belberix.addressee.Addressee;
import com.belberix.addressee.Individual;
import com.belberix.event.EventObservable;
import com.belberix.logging.useractivity.UserActivityLogger;
import com.belberix.ui.customview.dialog.ProfileCardDialog;
import com.belberix.ui.customview.iap.UserEffectsLayout;
import com.belberix.ui.full.MainActivity;
import com.belberix.utils.DeveloperTools;
import com.belberix.utils.PopupUtils;
import com.belberix.utils.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plato.lib.common.UUID;

import unnamed.AppLanguageManager;
import unnamed.AppLogger;
import unnamed.ChatStateManager;
import unnamed.DevSettings;
import unnamed.EventPayload;
import unnamed.ExceptionUtils;
import unnamed.ImageHolder;
import unnamed.ItemsPacket;
import unnamed.JsonUtil;
import unnamed.LogDispatcher;
import unnamed.PSessionsUpdateDeliverable;
import unnamed.PlayerPictures;
import unnamed.RateAppTimer;
import unnamed.ReminderSettings;
import unnamed.Selector;
import unnamed.SessionEventListener;
import unnamed.Sku;
import unnamed.MoveUpdatePacket;
import unnamed.TextResolver;
import kotlin.Unit;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Created in the constructor with the session event listener, and never replaced afterwards;
     * some methods still check it for null before use.
     */
    public SonicThread thread;
    /**
     * Carries game-side requests as Messages whose `what` is a `CommandType` ordinal. It runs them
     * on the looper of the thread that built this view.
     */
    public MessageHandler handler;
    public GameListener listener;
    public App.PSession session;
    public Addressee addressee;
    public ArrayList<MenuButton> menuButtons = new ArrayList<>();
    public JSONObject dictionary;
    /**
     * Starts as the system language code. `onGameOver` overwrites it with the game thread's
     * language when that is non-null.
     */
    public String conversationText = AppLanguageManager.INSTANCE.getSystemLanguageCode();
    /**
     * Set only by `onGameDownloaded`. It gates touch forwarding, back-press routing, the state
     * sync in `startSession`, and whether `release` stops watching the session in SQLite.
     */
    public boolean gameLoaded;
    public File gameDir;
    public String gameId;
    /**
     * Only `startSession` sets this, and only once the game is loaded; nothing here sets it back.
     * Until then, seat, move and presence events are ignored.
     */
    public boolean sessionActive;

    /**
     * -1 means no surface size yet; `onLayoutSizeChanged` tests `surfaceWidth >= 0` before
     * forwarding.
     */
    public int surfaceWidth = -1;
    public int surfaceHeight;
    /**
     * -1 means no layout size yet. Whichever of surface size and layout size arrives second
     * triggers the first `thread.surfaceChanged`. Example: surface 1080x1920 comes first and is
     * only stored; layout 1080x1700 then forwards both sizes together.
     */
    public int requestedWidth = -1;
    public int requestedHeight = -1;
    /**
     * Used only to report elapsed milliseconds in the developer console when the surface is ready
     * and when the game finishes downloading.
     */
    public long startTime = System.currentTimeMillis();

    /**
     * These three fields are filled from PROFILE_LAYOUT messages. Radius defaults to 30 when the
     * message omits it.
     */
    public boolean profileRotate;
    public int profileRadius;
    public ProfileLayout [] profileLayouts = new ProfileLayout[0];

    /**
     * Set by `release`. It suppresses RESET_SYNCHRONIZATION_STREAM and stops `onGameDownloaded`
     * before it reads the dictionary or initializes the thread.
     */
    public boolean destroyed;
    /**
     * Guards `requestClose` so the listener gets at most one CLOSE_REQUEST per view.
     */
    public boolean closing;

    /**
     * Registers this view for its own surface callbacks, which forward to the thread. It also
     * builds the handler with a weak back-reference.
     */
    public GameView(Context context, App.PSession session, Addressee other, GameListener listener, SessionEventListener eventListener) {
        super(context);
        getHolder().addCallback(this);
        thread = new SonicThread(eventListener);
        this.addressee = other;
        this.listener = listener;
        this.session = session;
        handler = new MessageHandler(this);
    }

    /**
     * Message `what` values are these ordinals, decoded by `values()[msg.what]`. Reordering or
     * inserting constants changes the meaning of every sender's ordinal.
     */
    public enum CommandType {
        ADD_MENU_BUTTON,
        SET_DIALOG_STATE,
        CLOSE_REQUEST,
        V8_EXCEPTION,
        RESET_SYNCHRONIZATION_STREAM,
        BACK_PRESS_IGNORED,
        PROFILE_LAYOUT,
        SET_CONVERSATION_TEXT,
        SHOW_GAME_OVER,
        SHOW_KEYBOARD,
        SET_CHAT_VISIBILITY,
        HIDE_KEYBOARD,
        SHOW_ITEM_PURCHASE_DIALOG,
    }

    /**
     * Holds the view weakly so that queued messages do not keep a discarded view alive. Messages
     * that arrive after the view has been collected are dropped.
     */
    public static class MessageHandler extends Handler {
        public final WeakReference<GameView> viewRef;

        public MessageHandler(GameView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            GameView view = viewRef.get();
            if (view == null) {
                return;
            }
            // Any `what` outside the enum range throws `ArrayIndexOutOfBoundsException` here, so
            // only ordinals from `sendCommand` or `sendCommandWithData` may be sent.
            CommandType type = CommandType.values()[msg.what];
            switch (type) {
                case SHOW_ITEM_PURCHASE_DIALOG:
                    if (view.listener != null) {
                        view.listener.showItemPurchaseDialog((Integer)msg.obj);
                    }
                    break;
                case SET_CHAT_VISIBILITY:
                    if (view.listener != null) {
                        view.listener.setChatVisible((boolean)msg.obj);
                    }
                    break;
                case SHOW_KEYBOARD:
                    if (view.listener != null) {
                        view.listener.showKeyboard((Sonic.KeyboardRequest)msg.obj);
                    }
                    break;
                case HIDE_KEYBOARD:
                    if (view.listener != null) {
                        view.listener.hideKeyboard();
                    }
                    break;
                case ADD_MENU_BUTTON:
                    MenuButton mb = (MenuButton) msg.obj;
                    // With the auto-update developer setting on, a button of kind "auto" is
                    // clicked immediately. It is still added to the list like any other button.
                    if (DevSettings.INSTANCE.isAutoUpdate() && "auto".equals(mb.kind)) {
                        view.onMenuButtonClicked(mb);
                    }
                    view.menuButtons.add(mb);
                    break;
                case SET_DIALOG_STATE:
                    if (view.listener != null) {
                        view.listener.setDialogState((DialogState)msg.obj);
                    }
                    break;
                case SHOW_GAME_OVER:
                    if (view.listener != null) {
                        view.listener.showGameOver();
                    }
                    break;
                case CLOSE_REQUEST:
                    if (view.listener != null) {
                        view.listener.onCloseRequest();
                    }
                    break;
                case V8_EXCEPTION:
                    if (view.listener != null) {
                        view.listener.showV8Exception((String)msg.obj);
                    }
                    break;
                case RESET_SYNCHRONIZATION_STREAM:
                    // After `release`, a resynchronization request is ignored even if a listener
                    // was still attached.
                    if (!view.destroyed && view.listener != null) {
                        view.listener.resetSynchronization();
                    }
                    break;
                case BACK_PRESS_IGNORED:
                    if (view.listener != null) {
                        view.listener.onBackPressIgnored((String) msg.obj);
                    }
                    break;
                // The payload is a JSON string holding "rotate", "radius" and a "points" array of
                // objects with "x", "y" and an optional "id_layout". A null payload is ignored
                // entirely.
                case PROFILE_LAYOUT:
                    if (msg.obj == null) {
                        return;
                    }
                    try {
                        JSONObject data = new JSONObject((String) msg.obj);
                        view.profileRotate = data.optBoolean("rotate", false);
                        view.profileRadius = data.optInt("radius", 30);
                        JSONArray points = data.optJSONArray("points");
                        // A missing or empty "points" array keeps the previous layouts but still
                        // applies rotate and radius and notifies the listener.
                        int pointsLength = points == null ? 0 : points.length();
                        if (pointsLength > 0) {
                            // Example: 3 points for 4 players logs an error and returns. The old
                            // layouts stay in place and the listener is not told, though rotate
                            // and radius were already overwritten above.
                            if (pointsLength < view.session.players.length) {
                                String errorMsg = "Layout points length less than pSession players length: " + pointsLength + " < " + view.session.players.length;
                                LogDispatcher.INSTANCE.logEventWithKibana("game", view.buildReport("error", errorMsg, "No stacktrace"), "error", errorMsg, true);
                                return;
                            }
                            ProfileLayout[] profileLayouts = new ProfileLayout[pointsLength];
                            for (int i = 0; i < pointsLength; i++) {
                                profileLayouts[i] = new ProfileLayout(points.getJSONObject(i));
                            }
                            view.profileLayouts = profileLayouts;
                        }
                        if (view.listener != null) {
                            view.listener.onProfileLayoutUpdated();
                        }
                    } catch (JSONException e) {
                        String errorMsg = "Error while parsing JSON during PROFILE_LAYOUT Message handling";
                        JSONObject report = view.buildReport("error", errorMsg, AppLogger.INSTANCE.formatThrowable(e));
                        LogDispatcher.INSTANCE.logEventWithKibana("game", report, "error", errorMsg, true);
                    }
                    break;
                case SET_CONVERSATION_TEXT:
                    // Text arriving after the game ended only logs a warning; the text is stored
                    // anyway.
                    view.session.touch();
                    if (view.session.isFinished()) {
                        String errorMsg = "updating PSession text when game is over: " + view.session.gameType.getId() + ". pSessionId: " + view.session.sessionId;
                        LogDispatcher.INSTANCE.logWarning(errorMsg, "error");
                    }
                    view.session.text = (String) msg.obj;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards the seat to the thread's delayed scheduling; nothing is changed on the session
     * here.
     */
    public void notifyPlayerLeft(int seat) {
        thread.scheduleDelayed(seat);
    }

    public void requestClose() {
        // The flag is set after queueing, so a second call, even one made before the message runs,
        // queues nothing.
        if (!closing) {
            handler.sendEmptyMessage(CommandType.CLOSE_REQUEST.ordinal());
            closing = true;
        }
    }

    /**
     * Uses a pooled Message targeted at `handler`. Callers on any thread therefore have their
     * command run on the handler's looper.
     */
    public void sendCommand(CommandType type) {
        Message.obtain(handler, type.ordinal()).sendToTarget();
    }

    public void sendCommandWithData(CommandType type, Object data) {
        Message.obtain(handler, type.ordinal(), data).sendToTarget();
    }

    /**
     * Sends typed keyboard text to the game thread with both integer arguments set to 0.
     */
    public void submitKeyboardResult(String input) {
        if (thread != null) {
            thread.postEvent(SonicThread.Op.KEYBOARD_RESULT, 0, 0, input);
        }
    }

    /**
     * Every touch is consumed. Before the game has loaded, touches are dropped rather than queued.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gameLoaded)
            thread.queueTouch(new TouchEvent(event, surfaceHeight));
        return true;
    }

    public App.PSession getPsession() {
        return session;
    }

    public int getMySeat() {
        return session.my_seat;
    }

    // GameListener

    public interface GameListener {
        void showV8Exception(String stackTrace);
        void refreshSession();
        void setDialogState(DialogState state);
        void onTurnUpdated();
        void setChatVisible(boolean visible);
        String getLabel();
        void onRelease();
        void onCloseRequest();
        void resetSynchronization();
        void onBackPressIgnored(String backButtonText);
        void showGameOver();

        void showKeyboard(Sonic.KeyboardRequest keyboardRequest);
        void hideKeyboard();

        void showItemPurchaseDialog(int itemId);

        ReportUserPoster.Params createReportParams(String playerName);

        void onProfileLayoutUpdated();

        void onUuidReceived(UUID uuid);
    }

    public enum DialogState {
        NONE,
        MODELESS,
        MODAL
    }

    /**
     * `kind` is what `onMenuButtonClicked` sends back to the game; `title` is only carried along
     * with it.
     */
    public static class MenuButton {
        public String kind;
        public String title;

        public MenuButton(String kind, String title) {
            this.kind = kind;
            this.title = title;
        }
    }

    /**
     * `getInt` makes "x" and "y" mandatory, and a missing one throws `JSONException` to the
     * PROFILE_LAYOUT handler. Any `id_layout` other than ABOVE, RIGHT or BELOW, including a
     * missing one, becomes LEFT.
     */
    public static class ProfileLayout {

        public enum Direction {
            ABOVE,
            RIGHT,
            BELOW,
            LEFT,
        }

        public Direction direction;
        public Point position;

        public ProfileLayout(JSONObject layout) throws JSONException {
            this.position = new Point(layout.getInt("x"), layout.getInt("y"));
            String idLayout = layout.optString("id_layout", null);
            if ("ABOVE".equals(idLayout)) {
                this.direction = Direction.ABOVE;
            } else if ("RIGHT".equals(idLayout)) {
                this.direction = Direction.RIGHT;
            } else if ("BELOW".equals(idLayout)) {
                this.direction = Direction.BELOW;
            } else {
                this.direction = Direction.LEFT;
            }
        }
    }

    /**
     * Copies the pointer data out of the MotionEvent so the snapshot can be queued after the
     * platform reuses the original event.
     */
    public static class TouchEvent {
        public class Pointer {
            public int id;
            public float x, y;
        }

        public int action;
        public Pointer[] pointers;

        /**
         * Example: with a surface height of 1000, a touch at screen y 200 is stored as y 800.
         */
        public TouchEvent(MotionEvent e, int height) {
            // This is the raw `getAction()` value, so pointer-down and pointer-up actions carry
            // their pointer index bits and never compare equal to ACTION_MOVE.
            this.action = e.getAction();
            int count = e.getPointerCount();
            this.pointers = new Pointer[count];
            for (int i = 0; i < count; i++) {
                this.pointers[i] = new Pointer();
                this.pointers[i].id = e.getPointerId(i);
                this.pointers[i].x = e.getX(i);
                // y is flipped so that the origin is at the bottom of the surface
                this.pointers[i].y = height - e.getY(i);
            }
        }

        /**
         * Returns true only when both events are plain ACTION_MOVE with the same pointer ids in
         * the same order. This event then takes the upcoming pointers, so two moves collapse into
         * one holding the latest positions; otherwise nothing changes.
         */
        public boolean replace(TouchEvent upcoming) {
            if (this.action != upcoming.action || this.action != MotionEvent.ACTION_MOVE) {
                return false;
            }
            Pointer[] current = this.pointers;
            Pointer[] next = upcoming.pointers;
            int length = current.length;
            if (length != next.length) {
                return false;
            }
            for (int i = 0; i < length; i++) {
                if (current[i].id != next[i].id) {
                    return false;
                }
            }
            this.pointers = upcoming.pointers;
            return true;
        }
    }

    // Surface

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Logs how long it took from construction until the surface was ready, then hands the
        // holder to the thread.
        DeveloperTools.INSTANCE.logConsoleMessage("PSESSION SURFACE READY: " + (System.currentTimeMillis() - startTime) + "ms<br>");
        thread.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size is always stored, but it is forwarded only once a layout size has been
        // requested (see `onLayoutSizeChanged`).
        surfaceWidth = width;
        surfaceHeight = height;
        if (requestedWidth != -1)
            thread.surfaceChanged(width, height, requestedWidth, requestedHeight);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Blocks this surface callback until the thread has finished with the surface being
        // destroyed.
        thread.awaitSurfaceDestroyed();
    }

    public void release() {
        // The listener gets `onRelease` before being cleared, so it is told exactly once even if
        // `release` runs again.
        if (listener !=null ) {
            listener.onRelease();
            listener = null;
        }
        // Undoes the `watchPSession` that `onGameDownloaded` performs, which is why it depends on
        // `gameLoaded`.
        if (gameLoaded) {
            SQLiteThread.INSTANCE.ignorePSession(session);
        }
        destroyed = true;
        if (thread != null) {
            thread.detach();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The `destroyed` check keeps an explicit earlier `release` from running a second time on
        // detach.
        if (!destroyed) {
            release();
        }
        super.onDetachedFromWindow();
    }

    // Begin Sonic API

    public void startSession() {
        // Refreshes the UI and, once loaded, marks the session active and sends the saved state
        // together with my seat. Avatars for all seats are requested even when the game is not
        // loaded yet.
        if (listener != null) {
            listener.refreshSession();
        }
        if (gameLoaded) {
            sessionActive = true;
            thread.postEvent(SonicThread.Op.SESSION_SYNC_STATE, getMySeat(), 0, session.state);
        }
        loadAvatars(-1);
    }

    /**
     * Every seat whose player equals the given one is replaced, gets its avatar reloaded and
     * refreshes the listener. A session with no players array is left alone.
     */
    public void updatePlayer(Individual player) {
        if (session.players == null) {
            return;
        }
        for (int i = 0; i < session.players.length; i++) {
            if (player.equals(session.players[i])) {
                session.players[i] = player;
                loadAvatars(i);
                if (listener != null) {
                    listener.refreshSession();
                }
            }
        }
    }

    public void seatPlayer(int seat, Individual player) {
        if (!sessionActive) return;
        // `my_seat` is updated before `setPlayer`, so later calls to `getMySeat` reflect seating
        // me.
        if (App.me.equals(player)) {
            session.my_seat = seat;
        }
        session.setPlayer(seat, player);
        if (listener != null) {
            listener.refreshSession();
        }
        loadAvatars(seat);
        thread.postEvent(SonicThread.Op.SEAT_ASSIGNED, seat, 0);
    }

    /**
     * Same flow as `seatPlayer`, but for a seat whose player is already set in the session.
     */
    public void onSeatAssigned(int seat) {
        if (!sessionActive) return;
        if (listener != null) {
            listener.refreshSession();
        }
        loadAvatars(seat);
        thread.postEvent(SonicThread.Op.SEAT_ASSIGNED, seat, 0);
    }

    public void onLostFocus() {
        thread.postEvent(SonicThread.Op.LOST_FOCUS);
    }

    /**
     * Before the game loads, the press is reported straight back as ignored with no button text;
     * otherwise the game thread decides.
     */
    public void onBackPressed() {
        if (gameLoaded) {
            thread.postEvent(SonicThread.Op.BACK_PRESSED);
        } else {
            dispatchBackPress(null);
        }
    }

    /**
     * The update is applied to the stored session even while inactive, so the saved state stays
     * current. The move reaches the game only once the session is active.
     */
    public void onMoveReceived(UUID playerId, JSONObject move, int type, MoveUpdatePacket update) {
        session.applyMoveUpdate(update);

        if (!sessionActive) return;
        int seat = session.indexOfPlayer(playerId);
        sendMove(seat, move, type, update.getPayload2());
    }

    /**
     * A state change reruns `startSession`, which resends the whole state and reloads all avatars.
     */
    public void onGameEvent(ItemsPacket items) {
        session.applyStateChange(items);
        startSession();
    }

    /**
     * The session is changed on the main thread. `atomic` skips `touch` but still replaces the
     * turn list and notifies the listener.
     */
    public void onTurnChanged(int[] players, boolean atomic) {
        App.mainHandler.post(() -> {
            if(!atomic) {
                session.touch();
            }
            session.is_turn = players;
            if (listener != null) {
                listener.onTurnUpdated();
            }
        });
    }

    /**
     * The language is read on the calling thread. The session updates, listener calls and the
     * "<game id>-complete" analytics event with the pSessionId all run later on the main handler.
     */
    public void onGameOver(final int[][] finishOrder, final JSONArray text) {
        UserActivityLogger.INSTANCE.logActivityForSession(UserActivityLogger.UserActivityName.gameOver, session, addressee);
        // the language reported by the game, if any, replaces the current one
        if (thread != null) {
            String sdkLanguage = thread.getLanguage();
            if (sdkLanguage != null)
                conversationText = sdkLanguage;
        }

        App.mainHandler.post(() -> {
            session.touch();
            session.finishOrder = finishOrder;

            if (text != null) {
                session.text = TextResolver.resolveText(this, session.my_seat, session.players, text);
            }

            if (listener != null) {
                listener.onTurnUpdated();
                listener.onUuidReceived(session.sessionId);
            }

            Map<String, String> data = new HashMap<>();
            data.put("pSessionId", session.sessionId.toString());
            AppsFlyerLib.getInstance().trackEvent(App.context.getApplicationContext(), session.gameType.getId() + "-complete", data);
        });
    }

    /**
     * The individual is added to participants even when they hold no seat. Only seated players
     * produce a SESSION_ENTER event and a refresh.
     */
    public void onIndividualJoined(Individual individual) {
        if (!sessionActive) return;
        session.participants.add(individual);
        int seat = session.indexOfPlayer(individual.getId());
        if (seat < 0)
            return;
        thread.postEvent(SonicThread.Op.SESSION_ENTER, seat, 0);
        if (listener != null) {
            listener.refreshSession();
        }
    }

    /**
     * The participant is taken from `players[seat]`, so the seat must already be set in the
     * session.
     */
    public void onSeatJoined(int seat) {
        if (!sessionActive) return;
        session.participants.add(session.players[seat]);
        if (thread != null) {
            thread.postEvent(SonicThread.Op.SESSION_ENTER, seat, 0);
        }
        if (listener != null) {
            listener.refreshSession();
        }
    }

    /**
     * The participant is removed first; SESSION_EXIT and the refresh are sent only if the
     * individual still holds a seat.
     */
    public void onIndividualLeft(Individual individual) {
        if (!sessionActive) return;
        session.participants.remove(individual);
        int seat = session.indexOfPlayer(individual.getId());
        if (seat < 0)
            return;
        thread.postEvent(SonicThread.Op.SESSION_EXIT, seat, 0);
        if (listener != null) {
            listener.refreshSession();
        }
    }

    /**
     * A negative seat is ignored. Participants are not changed here, unlike in `onIndividualLeft`.
     */
    public void onSeatLeft(int seat) {
        if (!sessionActive) return;
        if (seat >= 0) {
            if (thread != null) {
                thread.postEvent(SonicThread.Op.SESSION_EXIT, seat, 0);
            }
            if (listener != null) {
                listener.refreshSession();
            }
        }
    }

    public void hideKeyboard() {
        sendCommand(CommandType.HIDE_KEYBOARD);
    }

    /**
     * Sends the cancelled keyboard's text to the game with both integer arguments set to 0.
     */
    public void cancelKeyboard(String text) {
        if (thread != null) {
            thread.postEvent(SonicThread.Op.KEYBOARD_CANCELLED, 0,0, text);
        }
    }

    // End Sonic API
    // Begin Dev API

    public void sendMove(int seat, JSONObject move, int type, byte[] payload) {
        // Moves are dropped until `startSession` has activated the session.
        if (!sessionActive) return;
        thread.postEvent(SonicThread.Op.SESSION_MOVE, seat, type, move, payload);
    }

    /**
     * Encoded as a move with seat -1, no move object and type -1, with the whole state as payload.
     */
    public void sendRawState(byte[] state) {
        if (!sessionActive) return;
        sendMove(-1, null, -1, state);
    }

    public void sendMoveDefault(int seat, JSONObject move, byte[] state) {
        sendMove(seat, move, 0, state);
    }

    /**
     * Sent through the handler so that `menuButtons` is only changed on the handler's looper.
     */
    public void addMenuButton(String kind, String label) {
        sendCommandWithData(CommandType.ADD_MENU_BUTTON, new MenuButton(kind, label));
    }

    /**
     * Posted to the main handler like the other session changes, so session fields are written on
     * one thread.
     */
    public void setTeams(int[][] teams) {
        App.mainHandler.post(() -> {
            session.touch();
            session.teams = teams;
        });
    }

    public void setConversationText(String text) {
        sendCommandWithData(CommandType.SET_CONVERSATION_TEXT, text);
    }

    // End Dev API
    // Begin SQLite

    public void updateState(final JSONObject o, final String log) {
        // Stores the JSON as UTF-8 bytes and keeps the previous `local_data` when `log` is null.
        // It then runs `onSessionFinished` on the main thread.
        App.mainHandler.post(() -> {
            session.state = o.toString().getBytes(Charset.forName("UTF-8"));
            if (log != null) {
                session.local_data = log;
            }
            onSessionFinished(session);
        });
    }

    /**
     * Does nothing unless `session.ended` is set. Clearing the flag at the end means one ending is
     * saved and broadcast only once.
     */
    public final void onSessionFinished(final App.PSession session) {
        if (session.ended) {
            if (session.isFinished()) {
                // The reminder and the chat-state callback fire only for a finished game; the
                // upsert and broadcast below happen for any ended session.
                String reminderType = getReminderType(session.isWinner(App.me));
                if (!reminderType.isEmpty()) {
                    EventObservable.INSTANCE.dispatchEvent(EventObservable.Event.SHOW_REMINDER, new EventPayload(reminderType));
                }
                ChatStateManager.INSTANCE.onGameFinished();
            }
            SQLiteThread.INSTANCE.upsertPSession(session);
            EventObservable.INSTANCE.dispatchEvent(EventObservable.Event.PSESSIONS_UPDATE, new PSessionsUpdateDeliverable(session));
            session.ended = false;
        }
    }

    /**
     * The social reminder takes priority whatever the result. The rate reminder needs a win plus
     * its timer, and an empty string means no reminder.
     */
    public final String getReminderType(boolean isWinner) {
        if (ReminderSettings.INSTANCE.shouldShow()) {
            return "SocialNetworkReminder";
        } else if (isWinner && RateAppTimer.INSTANCE.getShouldShowRateDialog()) {
            return "RateAppRepeatReminder";
        }
        return "";
    }

    // End SQLite

    public void pause() {
        // Both `pause` and `resume` only post to the thread; they do nothing without one.
        if (thread != null) {
            thread.postPause();
        }
    }

    public void resume() {
        if (thread != null) {
            thread.postResume();
        }
    }

    public void clearChatCallbacks() {
        if (thread != null) {
            thread.postEvent(SonicThread.Op.CLEAR_CHAT_CALLBACKS);
        }
    }

    // Begin Asset API

    public void onGameDownloaded(String id) {
        // `gameLoaded` and `gameId` are set before the destroyed check, so a released view still
        // counts as loaded. It then reads "dictionary.json" from the game directory, initializes
        // the thread and starts watching the session.
        gameLoaded = true;
        gameId = id;
        DeveloperTools.INSTANCE.logConsoleMessage("PSESSION GAME DOWNLOADED: " + (System.currentTimeMillis() - startTime) + "ms<br>");
        if (destroyed) {
            return;
        }
        gameDir = LocalData.getGameDirectory(id);
        File file = new File(gameDir, "dictionary.json");
        // A missing or unreadable dictionary is logged, and shown as a game exception on developer
        // builds. `dictionary` stays null, but the thread is still initialized.
        if (!file.exists()) {
            String errorMsg = "Dictionary error: file does not exist";
            LogDispatcher.INSTANCE.logEventWithKibana("game", buildReport("error", errorMsg, "No Stacktrace"), "error", errorMsg, true);
            if (DeveloperTools.INSTANCE.isDev()) {
                sendCommandWithData(CommandType.V8_EXCEPTION, errorMsg);
            }
        } else {
            try {
                // Reads the whole file using its length cast to `int`; `readFully` throws if fewer
                // bytes arrive.
                int length = (int) file.length();
                byte[] bytes = new byte[length];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes, 0, length);
                    this.dictionary = new JSONObject(new String(bytes, Charset.forName("UTF-8")));
                }
            } catch (Exception e) {
                LogDispatcher.INSTANCE.logError(e, "Dictionary error: read exception");
                if (DeveloperTools.INSTANCE.isDev()) {
                    String msg = "Dictionary error: read exception. " + AppLogger.INSTANCE.formatThrowable(e);
                    sendCommandWithData(CommandType.V8_EXCEPTION, msg);
                }
            }
        }

        // Passes the saved state, my seat and the display refresh rate.
        thread.initialize(this, session.state, getMySeat(), Util.INSTANCE.getDisplay().getRefreshRate());
        SQLiteThread.INSTANCE.watchPSession(session);
    }

    public void onMenuButtonClicked(MenuButton button) {
        // Sends the button's kind as the event data; the title is not sent.
        thread.postEvent(SonicThread.Op.MENU_BUTTON_CLICKED, 0, 0, button.kind);
    }

    /**
     * Returns null for a seat past the end or an empty seat. A negative seat is not checked.
     */
    public String getPlayerName(int seat) {
        Individual[] players = session.players;
        if (seat >= players.length) {
            return null;
        }
        Addressee player = players[seat];
        if (player == null) {
            return null;
        }
        return player.getDisplayName();
    }

    public void setKeyboardHeight(int keyboardHeight, boolean isLandscape) {
        if (thread != null) {
            // The boolean travels as the second integer: 1 for landscape, 0 otherwise.
            thread.postEvent(SonicThread.Op.KEYBOARD_HEIGHT_SET, keyboardHeight, isLandscape ? 1 : 0);
        }
    }

    // End Asset API

    public void onLayoutSizeChanged(int width, int height) {
        // Repeated identical sizes are ignored. Example: a first 720x1280 call after a surface of
        // 720x1400 forwards both sizes, and a second 720x1280 call does nothing.
        if (width != requestedWidth || height != requestedHeight) {
            requestedWidth = width;
            requestedHeight = height;
            if (surfaceWidth >= 0) {
                thread.surfaceChanged(surfaceWidth, surfaceHeight, width, height);
            }
        }
    }

    public void dispatchBackPress(String backButtonText) {
        // With no text the message carries no object, so the listener receives null.
        if (backButtonText == null) {
            sendCommand(CommandType.BACK_PRESS_IGNORED);
        } else {
            sendCommandWithData(CommandType.BACK_PRESS_IGNORED, backButtonText);
        }
    }

    public void showProfileCard(int seat) {
        Individual [] participants = session.players;
        // Out-of-range seats, an empty seat, missing players or no listener all show nothing.
        if (participants == null || seat < 0 || seat >= participants.length || listener == null) {
            return;
        }

        Individual player = participants[seat];
        if (player == null) {
            return;
        }

        // Report parameters are built lazily and return null if the listener has gone by the time
        // they are asked for.
        ProfileCardDialog.DialogValues params = new ProfileCardDialog.DialogValues(player, session, false, addressee, () -> {
            if (listener != null) {
                return listener.createReportParams(player.getSafeName());
            } else {
                return null;
            }
        });
        // Posted to the main handler; this view's context must be a `MainActivity`.
        App.mainHandler.post(() -> PopupUtils.INSTANCE.showProfileCard((MainActivity) getContext(), params));
    }

    // seat -1 loads the avatars of all players
    public final void loadAvatars(int seat) {

        // The all-seats path collects bitmaps by seat index and, once every seat has answered,
        // loads effect images and posts AVATARS_READY with seat -1. The single-seat path posts
        // one-element arrays with the seat and the total player count.
        final int playerCount = session.players.length;

        if (seat == -1) {

            final AtomicInteger count = new AtomicInteger(0);
            final Object lock = new Object();
            final Bitmap [] bitmaps = new Bitmap[playerCount];

            for (int i = 0; i < playerCount; i++) {
                final int counter = i;
                PlayerPictures.INSTANCE.loadAddresseeBitmap(getContext(), session.players[i], bitmap -> onBitmapLoaded(lock, bitmaps, counter, count, playerCount, bitmap));
            }
        } else {
            PlayerPictures.INSTANCE.loadAddresseeBitmap(getContext(), session.players[seat], bitmap -> {

                final Bitmap[] bitmaps = new Bitmap[1];
                bitmaps[0] = bitmap;

                loadEffectAvatars(session.players[seat], effectsImages -> {
                    thread.postEvent(SonicThread.Op.AVATARS_READY, seat, playerCount, bitmaps, new ImageHolder[][]{ effectsImages });
                    return Unit.INSTANCE;
                });

                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Runs per loaded bitmap, and the shared lock serializes the callbacks. Example: with 3
     * players, only the third callback reaches 3 and starts the effect loading.
     */
    public Unit onBitmapLoaded(Object lock, Bitmap[] bitmaps, int index, AtomicInteger count, int playersCount, Bitmap bitmap) {
        synchronized (lock) {
            bitmaps[index] = bitmap;
            if (count.addAndGet(1) >= playersCount) {
                notifyAvatarsReady(playersCount, bitmaps);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Collects each seat's effect images at that seat's index. The last callback posts bitmaps and
     * effects together to the game thread.
     */
    public final void notifyAvatarsReady(final int playerCount, final Bitmap[] bitmaps) {
        final AtomicInteger count = new AtomicInteger(0);
        final Object lock = new Object();
        final ImageHolder [][] loadedEffectsImages = new ImageHolder[playerCount][];

        for (int i = 0; i < playerCount; i++) {

            int counter = i;
            Selector<ImageHolder[], Unit> listener = effectsImages -> {
                synchronized (lock) {
                    loadedEffectsImages[counter] = effectsImages;
                    if (count.addAndGet(1) >= playerCount) {
                        thread.postEvent(SonicThread.Op.AVATARS_READY, -1, playerCount, bitmaps, loadedEffectsImages);
                    }
                }
                return Unit.INSTANCE;
            };

            loadEffectAvatars(session.players[i], listener);
        }
    }
    
    /**
     * A null player or one with no usable effect tokens answers at once with an empty array.
     * Otherwise images are stored in sorted-effect order and delivered after the last one loads.
     */
    public final void loadEffectAvatars(Individual player, Selector<ImageHolder[], Unit> listener) {
        if (player != null) {
            List<String> names = new ArrayList<>();
            // Effects whose token is empty are skipped, so the count can be lower than the
            // player's number of effects.
            for (Sku sku : UserEffectsLayout.Companion.getSortedEffects(player.getEffects())) {
                String name = UserEffectsLayout.Companion.getEffectToken(sku);
                if (!name.isEmpty()) {
                    names.add(name);
                }
            }

            if (!names.isEmpty()) {
                final int effectsCount = names.size();
                final ImageHolder[] effectsImages = new ImageHolder[effectsCount];
                final AtomicInteger counterEffect = new AtomicInteger(0);
                final Object effectsLock = new Object();

                for (int j = 0; j < effectsCount; j++) {

                    final int counter = j;
                    PlayerPictures.INSTANCE.loadIapPicture(getContext(), names.get(j), bitmap -> onEffectAvatarLoaded(effectsLock, effectsImages, counter, counterEffect, effectsCount, listener, bitmap));
                }
            } else {
                listener.select(new ImageHolder[0]);
            }
        } else {
            listener.select(new ImageHolder[0]);
        }
    }

    /**
     * Static so that it captures no view state; it delivers the array exactly when the counter
     * reaches `effectCount`.
     */
    public static Unit onEffectAvatarLoaded(Object lock, ImageHolder[] effectsImages, int index, AtomicInteger effectCounter, int effectCount, Selector<ImageHolder[], Unit> listener, ImageHolder bitmap) {
        synchronized (lock) {
            effectsImages[index] = bitmap;
            if (effectCounter.addAndGet(1) >= effectCount) {
                listener.select(effectsImages);
            }
        }
        return Unit.INSTANCE;
    }

    public JSONObject buildReport(String type, String msg, String stacktrace) {
        // An empty message is reported separately, but the report is still built and returned.
        if (TextUtils.isEmpty(msg)) {
            ExceptionUtils.INSTANCE.reportError("Message is mandatory");
        }
        JSONObject error = new JSONObject();
        JsonUtil.put(error, "psessionid", session.sessionId.toString());
        JsonUtil.put(error, "type", type);
        // The "commit" field holds the downloaded game id, or "N/A" before the game has
        // downloaded.
        JsonUtil.put(error, "commit", gameId == null ? "N/A" : gameId);
        JsonUtil.put(error, "msg", msg);
        JsonUtil.put(error, "stacktrace", stacktrace);

        JSONObject game = new JSONObject();
        JsonUtil.put(game, "id", session.gameType.toString());
        JsonUtil.put(game, "revision", session.gameType.getRevision());
        JsonUtil.put(error, "game", game);
        return error;
    }

}
