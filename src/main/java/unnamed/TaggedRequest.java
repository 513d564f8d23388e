/*
 * Extends NetworkRequest with an optional string tag and a fluent Builder that fills the inherited
 * request fields. The builder seeds retry count, timeout and retry delay from the settings
 * provider, and each setter replaces one field and returns the builder for chaining. The
 * overridden with* methods and create route to the typed setters and build, so both styles fill
 * the same fields. build hands the builder to the constructor, which copies the tag after the base
 * constructor has taken the rest.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

public class TaggedRequest<T> extends NetworkRequest {
    public String tag;

    public static class Builder<T> extends NetworkRequest.Builder<T> {
        public String tag;

        public Builder(SettingsProvider preferenceManager) {
            super(preferenceManager);
            // flag starts false and the three settings are converted with intValue, so callers
            // only need to set values that differ from the stored ones.
            this.flag = false;
            this.retries = preferenceManager.get(SettingKey.RETRY_COUNT).intValue();
            this.timeout = preferenceManager.get(SettingKey.TIMEOUT).intValue();
            this.delay = preferenceManager.get(SettingKey.RETRY_DELAY).intValue();
        }

        /**
         * Static accessor the TaggedRequest constructor uses to copy the tag out of a builder.
         */
        public static String readTag(Builder builder) {
            return builder.tag;
        }

        public Builder setPayload(T payload) {
            this.payload = payload;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setJson(JSONObject json) {
            this.json = json;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        public Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        @Override
        public NetworkRequest create() {
            return build();
        }

        @Override
        public NetworkRequest.Builder withPayload(Object obj) {
            // Unchecked cast: under erasure no type check happens here, so an object of the wrong
            // type is stored as the payload and only fails where it is later used as T.
            setPayload((T) obj);
            return this;
        }

        @Override
        public NetworkRequest.Builder withJson(JSONObject jSONObject) {
            setJson(jSONObject);
            return this;
        }

        @Override
        public NetworkRequest.Builder withHeaders(Map map) {
            setHeaders(map);
            return this;
        }

        @Override
        public NetworkRequest.Builder withEnabled(boolean z) {
            setEnabled(z);
            return this;
        }

        @Override
        public NetworkRequest.Builder withRetries(int i) {
            setRetries(i);
            return this;
        }

        @Override
        public NetworkRequest.Builder withName(String str) {
            setName(str);
            return this;
        }

        @Override
        public NetworkRequest.Builder withKey(String str) {
            setKey(str);
            return this;
        }

        @Override
        public NetworkRequest.Builder withTimeout(int i) {
            setTimeout(i);
            return this;
        }

        @Override
        public NetworkRequest.Builder withCategory(String str) {
            setCategory(str);
            return this;
        }

        @Override
        public NetworkRequest.Builder withDelay(int i) {
            setDelay(i);
            return this;
        }

        public TaggedRequest<T> build() {
            return new TaggedRequest<>(this);
        }
    }

    public TaggedRequest(Builder builder) {
        super(builder);
        // Runs after super(builder) has copied the base fields; when setTag was never called the
        // tag stays null, which hasTag reports as false.
        this.tag = Builder.readTag(builder);
    }

    public static Builder builder(SettingsProvider preferenceManager) {
        return new Builder<>(preferenceManager);
    }

    public boolean hasTag() {
        return this.tag != null;
    }

    public String getTag() {
        return this.tag;
    }
}
