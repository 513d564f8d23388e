/*
 * Sends a user report to the backend. reportUser checks the parameters, fetches an auth token
 * through NetworkUtils, then runs this AsyncTask, which posts a JSON body and hands the outcome to
 * the caller's callbacks. Params and MessageInfo are Parcelable so a report can be passed between
 * Android components, and MessageInfo copies chat messages into plain fields. doInBackground
 * returns null on HTTP 200 and an error string otherwise; onPostExecute maps that to the success
 * or error callback on the main thread.
 */
package com.belberix;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.belberix.network.NetworkUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import plato.lib.common.UUID;

import unnamed.DateFormatter;
import unnamed.ExceptionUtils;
import unnamed.JsonUtil;
import unnamed.StreamCloser;
import unnamed.ChatTextMessage;

public class ReportUserPoster extends AsyncTask<Void, Void, String>
{
    /**
     * Sent to the server as its ordinal, so reordering or inserting constants changes the value
     * posted; ROOMS_CHAT also drops the messages field from the body.
     */
    public enum From
    {
        UNSPECIFIED,
        ONE_TO_ONE_CHAT,
        PRIVATE_GROUP_CHAT,
        ROOMS_CHAT,
        ROOM_GAMES_CHAT,
        MATCH_MADE_GAMES
    }

    /**
     * Also sent as its ordinal, so constant order is part of the request format.
     */
    public enum Reason
    {
        DISRESPECT,
        SPAM,
        CHEATING,
        OFFENSIVE,
        OFFENSIVE_NAME
    }

    public static class Params implements Parcelable
    {
        public static final Creator<Params> CREATOR = new Creator<Params>()
        {
            @Override
            public Params createFromParcel(Parcel in)
            {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size)
            {
                return new Params[size];
            }
        };
        public String reportedName;
        public Reason reason;
        public From from;
        /**
         * Both lists start empty so a Params built with the no-arg constructor parcels and posts
         * without null lists.
         */
        public List<MessageInfo> messages = new ArrayList<>();
        public List<UUID> sessionIds = new ArrayList<>();

        public Params()
        {

        }

        /**
         * params must not be null, since isValid is called on it directly.
         */
        public static boolean isValidParams(Params params)
        {
            return params.isValid();
        }

        @Override
        public String toString()
        {
            return "reportedName: " + reportedName + "; reason: " + reason
                    + "; from: " + from + "; messages: "
                    + messages + "; pSessionsIds: " + sessionIds;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Field order here must match Params(Parcel) exactly; the enums travel as Serializable.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(reportedName);
            dest.writeSerializable(reason);
            dest.writeSerializable(from);
            dest.writeTypedList(messages);
            dest.writeTypedList(sessionIds);
        }

        public final boolean isValid()
        {
            return !TextUtils.isEmpty(reportedName) && reason != null && from != null;
        }

        /**
         * A null or empty list leaves the existing messages in place rather than clearing them.
         */
        public void setMessages(List<ChatTextMessage> messages)
        {
            if (messages == null || messages.isEmpty())
            {
                return;
            }
            List<MessageInfo> messagesInfo = new ArrayList<>(messages.size());
            for (ChatTextMessage message : messages)
            {
                messagesInfo.add(new MessageInfo(message));
            }
            this.messages = messagesInfo;
        }

        public Params(Parcel in)
        {
            reportedName = in.readString();
            reason = (Reason) in.readSerializable();
            from = (From) in.readSerializable();
            messages = in.createTypedArrayList(MessageInfo.CREATOR);
            sessionIds = in.createTypedArrayList(UUID.CREATOR);
        }

        public static class MessageInfo implements Parcelable
        {
            public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>()
            {
                @Override
                public MessageInfo createFromParcel(Parcel in)
                {
                    return new MessageInfo(in);
                }

                @Override
                public MessageInfo[] newArray(int size)
                {
                    return new MessageInfo[size];
                }
            };
            public String senderUid;
            public int senderDid;
            public String text;
            public long localMessageId;
            public String time;

            /**
             * Values are copied once at construction, so later changes to the chat message do not
             * alter the report.
             */
            public MessageInfo(ChatTextMessage message)
            {
                senderUid = message.getIndividual().getUuid().toString();
                senderDid = message.getRetryCount();
                localMessageId = message.getReceivedTime();
                time = DateFormatter.INSTANCE.formatReportTimestamp(message.getCreatedTime());
                text = message.getText();
            }

            @Override
            public String toString()
            {
                return "senderUid: " + senderUid + "; senderDid: " + senderDid
                        + "; senderLocalMessageId: " + localMessageId + "; time: " + time + "; text: " + text;
            }

            @Override
            public int describeContents()
            {
                return 0;
            }

            /**
             * Write order must match MessageInfo(Parcel).
             */
            @Override
            public void writeToParcel(Parcel dest, int flags)
            {
                dest.writeString(senderUid);
                dest.writeInt(senderDid);
                dest.writeLong(localMessageId);
                dest.writeString(time);
                dest.writeString(text);
            }

            public MessageInfo(Parcel in)
            {
                senderUid = in.readString();
                senderDid = in.readInt();
                localMessageId = in.readLong();
                time = in.readString();
                text = in.readString();
            }
        }
    }

    public Params params;
    public String authToken;

    public SuccessCallback successCallback;
    public ErrorCallback errorCallback;

    public interface SuccessCallback
    {
        void onSuccess();
    }

    public interface ErrorCallback
    {
        void onError(String errorMessage);
    }

    /**
     * An invalid report calls the error callback synchronously and also reports the params; a
     * valid one calls back only after the token fetch and the post finish.
     */
    public static void reportUser(final Params params, final SuccessCallback successCallback, final ErrorCallback errorCallback)
    {
        if (!Params.isValidParams(params))
        {
            errorCallback.onError("Invalid params");
            ExceptionUtils.INSTANCE.reportError("Invalid params: " + params.toString());
            return;
        }

        NetworkUtils.INSTANCE.fetchStatusInfo(new NetworkUtils.StringValueListener()
        {
            @Override
            public void onValue(String value)
            {
                // A new task is created for each report because an AsyncTask instance can execute
                // only once.
                new ReportUserPoster(value, params, successCallback, errorCallback).execute();
            }

            @Override
            public void onError(String message)
            {
                message = "Auth Token receiving error while reporting user. " + message;
                errorCallback.onError(message);
            }
        });
    }

    public ReportUserPoster(String authToken, Params params, SuccessCallback successCallback, ErrorCallback errorCallback)
    {
        this.authToken = authToken;
        this.params = params;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    @Override
    public String doInBackground(Void... params)
    {
        HttpURLConnection connection = null;
        DataOutputStream request = null;

        try
        {
            // The report URI is derived again on every post before report_user_uri is read.
            App.environment.deriveReportUserUri();
            URL url = new URL(App.environment.report_user_uri);
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-Auth-Token", authToken);
            connection.setRequestProperty("Content-Type", "application/json");

            JSONObject json = new JSONObject();
            JSONObject reporterJson = new JSONObject();
            JsonUtil.put(reporterJson, "uid", App.me.getUuid().toString());
            JsonUtil.put(reporterJson, "did", App.maxPlayers);
            JsonUtil.put(json, "reporter", reporterJson);

            JSONObject reportedJson = new JSONObject();
            JsonUtil.put(reportedJson, "plato_id", this.params.reportedName);
            JsonUtil.put(json, "reported", reportedJson);

            JsonUtil.put(json, "reason", this.params.reason.ordinal());
            JsonUtil.put(json, "from", this.params.from.ordinal());

            // Room chat reports carry no messages; psession_ids is left out only when the list is
            // null.
            if (this.params.from != From.ROOMS_CHAT)
            {
                JsonUtil.put(json, "messages", messagesToJson(this.params.messages));
            }
            if (this.params.sessionIds != null)
            {
                JsonUtil.put(json, "psession_ids", recentSessionIds(this.params.sessionIds));
            }

            // The body is encoded as UTF-8 and its byte length fixed in streaming mode, so the
            // request is sent unchunked and exactly these bytes must be written.
            byte[] bodyData = json.toString().getBytes(Charset.forName("UTF-8"));
            connection.setFixedLengthStreamingMode(bodyData.length);
            request = new DataOutputStream(connection.getOutputStream());
            request.write(bodyData);

            // Only 200 counts as success; any other status, including other 2xx codes, becomes an
            // error message.
            final int responseCode = connection.getResponseCode();
            if (responseCode == 200)
            {
                return null;
            }
            else
            {
                return "Report user post error code: " + responseCode;
            }
        }
        catch (IOException e)
        {
            // Network failures become an error string for onPostExecute instead of propagating out
            // of the background thread.
            return "Exception posting report user: " + e.getMessage();
        }
        finally
        {
            if (connection != null) connection.disconnect();
            StreamCloser.INSTANCE.closeQuietly(request);
        }
    }

    public final JSONArray messagesToJson(List<Params.MessageInfo> messages)
    {
        JSONArray result = new JSONArray();

        // Only the last 20 messages are sent: with 25 messages startPosition is 5 and indices 5 to
        // 24 go out; with 8 it is 0 and all go out.
        int startPosition = Math.max(messages.size() - 20, 0);
        for (int i = startPosition; i < messages.size(); ++i)
        {
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "senderUid", messages.get(i).senderUid);
            JsonUtil.put(json, "senderDid", messages.get(i).senderDid);
            JsonUtil.put(json, "text", messages.get(i).text);
            JsonUtil.put(json, "senderLocalMessageId", messages.get(i).localMessageId);
            JsonUtil.put(json, "time", messages.get(i).time);
            result.put(json);
        }

        return result;
    }

    public final JSONArray recentSessionIds(List<UUID> sessionIds)
    {
        final int maxSessionsCount = 5;
        JSONArray jsonArray = new JSONArray();
        // Keeps the five most recent ids: for 7 ids the view spans 2 to 7, for 3 ids it spans 0 to
        // 3; subList is a view, so the source list must not change during the loop.
        List<UUID> sessions = sessionIds.subList(Math.max(sessionIds.size() - maxSessionsCount, 0), sessionIds.size());
        for (UUID uuid : sessions)
        {
            jsonArray.put(uuid);
        }
        return jsonArray;
    }

    @Override
    public void onPostExecute(String errorMessage)
    {
        // A null or empty string means the post succeeded.
        if (TextUtils.isEmpty(errorMessage))
        {
            successCallback.onSuccess();
        }
        else
        {
            errorCallback.onError(errorMessage);
        }
    }
}
