/*
 * Holds one private group's stored row, with plain getters and setters, chainable with-setters for
 * building it, and timestamps taken when the object is created. The id is kept as a string and
 * turned into a UUID on each read, and getUuid and getId return the same value.
 */
package unnamed;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import plato.lib.common.UUID;

/**
 * A private group kept in Realm ("PrivateGroupRealm" in AppRealmMigration), keyed by the group id
 * string. Callers also name it PrivateGroupRealm and PrivateGroupEntity. status holds the ordinal
 * of PrivateGroup.Status. The field names are the ones the queries use.
 */
public class PrivateGroup2 extends RealmObject {
    @PrimaryKey
    private String groupId;
    private String title = "";
    private String description = "";
    private String pictureToken;
    private int status;
    private long lastMessageId;
    private long lastControlId;
    /**
     * Both timestamps take the current time when the object is constructed. timeCreated has no
     * setter, and lastTimeInteracted changes only through updateInteractionTime.
     */
    private long timeCreated = System.currentTimeMillis();
    private long lastTimeInteracted = System.currentTimeMillis();

    public PrivateGroup2() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Parses groupId anew on each call, so groupId must hold a string that UUID.fromString can
     * read.
     */
    public UUID getId() {
        return UUID.fromString(groupId);
    }

    public UUID getUuid() {
        return getId();
    }

    /**
     * The name accessors read and write the title field, and there is no field called name.
     */
    public String getName() {
        return title;
    }

    public void setName(String name) {
        this.title = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPictureToken() {
        return pictureToken;
    }

    public void setPictureToken(String pictureToken) {
        this.pictureToken = pictureToken;
    }

    /**
     * There is no range check, so any int is stored, not only valid ordinals.
     */
    public int getStatusValue() {
        return status;
    }

    public void setStatusValue(int status) {
        this.status = status;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public long getLastControlId() {
        return lastControlId;
    }

    public void setLastControlId(long lastControlId) {
        this.lastControlId = lastControlId;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public long getLastTimeInteracted() {
        return lastTimeInteracted;
    }

    /**
     * Stores the UUID's string form, which getId later parses back.
     */
    public PrivateGroup2 withGroupId(UUID groupId) {
        this.groupId = groupId.toString();
        return this;
    }

    /**
     * Each with-setter returns this, so calls can be chained while a group is built.
     */
    public PrivateGroup2 withName(String name) {
        this.title = name;
        return this;
    }

    public PrivateGroup2 withDescription(String description) {
        this.description = description;
        return this;
    }

    public PrivateGroup2 withPictureToken(String pictureToken) {
        this.pictureToken = pictureToken;
        return this;
    }

    /**
     * Uses System.currentTimeMillis, the same clock as the field defaults, and leaves timeCreated
     * unchanged.
     */
    public void updateInteractionTime() {
        this.lastTimeInteracted = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Lists every stored field, with status as its raw number and the times as epoch
        // milliseconds.
        return "GroupId: " + groupId + ", Title: " + title + ", Description: " + description
                + ", PictureToken: " + pictureToken + ", Status: " + status + ", LastMessageId: " + lastMessageId
                + ", LastControlId: " + lastControlId + ", TimeCreated: " + timeCreated
                + ", LastTimeInteracted: " + lastTimeInteracted;
    }
}
