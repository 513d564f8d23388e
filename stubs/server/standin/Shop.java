package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plato.lib.common.UUID;
import unnamed.CatalogItem;
import unnamed.SuccessReply;
import unnamed.EntryList;
import unnamed.SkuPurchase;
import unnamed.TimeRange;
import unnamed.TimestampedMessage;
import unnamed.VersionedItemsEvent;

/** Coins and items bought with them: the balance, the inventory, buying, equipping. */
final class Shop {

    private Shop() {
    }

    /** The user's coin balance as the app takes it, unasked (TimeRange: startTime = coins). */
    static TimeRange balance(ServerState.User user) {
        TimeRange m = new TimeRange();
        m.setStartTime(user.coins);
        return m;
    }

    /** VersionPacket 72: the balance, then the whole inventory (VersionedItemsEvent). */
    static void inventory(ClientConnection c, long timestamp) throws IOException {
        c.send(balance(c.user));
        c.reply(timestamp, items(c.user));
    }

    /** PoopEmptyMessage 92: buys a catalogue item with coins; too few coins or no such item is an error. */
    static void buy(ClientConnection c, long sku, long timestamp) throws IOException {
        long price = price(c.server.state, sku);
        synchronized (c.server.state) {
            if (price < 0 || c.user.coins < price) {
                c.reply(timestamp, Messages.error(price < 0 ? "Not for sale" : "Not enough coins"));
                return;
            }
            c.user.coins -= price;
            c.user.inventory.add(new long[] {sku, System.currentTimeMillis(), 0, 0});
            c.user.inventoryVersion = UUID.randomUUID();
        }
        c.send(balance(c.user));
        c.reply(timestamp, items(c.user));
    }

    /**
     * PoopEmptyMessage 92 with a recipient: pays for an item the recipient gets, with a
     * SerializableMessage (the gift row); answered with the giver's balance (TimeRange).
     */
    static void gift(ClientConnection c, long sku, UUID to, long timestamp) throws IOException {
        long price = price(c.server.state, sku);
        ServerState.User friend = c.server.state.user(to);
        long time = System.currentTimeMillis();
        synchronized (c.server.state) {
            if (price < 0 || c.user.coins < price) {
                c.reply(timestamp, Messages.error(price < 0 ? "Not for sale" : "Not enough coins"));
                return;
            }
            c.user.coins -= price;
            friend.inventory.add(new long[] {sku, time, 0, 0});
            friend.inventoryVersion = UUID.randomUUID();
        }
        TimestampedMessage item = new TimestampedMessage();
        item.setRoomId(sku);
        item.setUserId(time);
        item.setSequence(0);
        unnamed.SerializableMessage gift = new unnamed.SerializableMessage();
        gift.setItemAdded(item);
        gift.setTimestamp(time);
        c.server.deliver(to, Messages.addressed(gift, c.server.state, c.user, null, time));
        c.send(balance(c.user));
        c.reply(timestamp, balance(c.user));
    }

    /**
     * EquipItemRequest 0x5a: equips or unequips the item bought at that time. An item equipped takes
     * the place of the one in use in its catalogue category (EquipItemDialog's swap).
     */
    static void equip(ClientConnection c, long sku, long purchaseTime, boolean equip, long timestamp) throws IOException {
        long category = category(c.server.state, sku);
        synchronized (c.server.state) {
            for (long[] item : c.user.inventory)
                if (item[0] == sku && item[1] == purchaseTime)
                    item[3] = equip ? 1 : 0;
                else if (equip && category >= 0 && category(c.server.state, item[0]) == category)
                    item[3] = 0;
            c.user.inventoryVersion = UUID.randomUUID();
            c.user.version = UUID.randomUUID();
        }
        c.reply(timestamp, items(c.user));
        // The profile carries the items in use (effects): the user and the friends get it anew.
        c.send(Chat.profile(c.user));
        for (UUID friend : c.user.friends)
            c.server.deliver(friend, Chat.profile(c.user));
    }

    /**
     * The user's effects as the profile carries them (UserProfile.effects): the items in use
     * (equipped), by sku; the app takes the rest from its catalogue. No end time: the stand-in
     * keeps no timed items.
     */
    static EntryList effects(ServerState.User user) {
        List<SkuPurchase> list = new ArrayList<>();
        for (long[] item : user.inventory) {
            if (item[3] != 1)
                continue;
            CatalogItem sku = new CatalogItem();
            sku.setSequence(item[0]);
            sku.setTitle("");
            sku.setDescription("");
            sku.setImageToken("");
            SkuPurchase p = new SkuPurchase();
            p.setSku(sku);
            list.add(p);
        }
        EntryList e = new EntryList();
        e.setEntries(list.toArray(new SkuPurchase[0]));
        return e;
    }

    /**
     * SubscriptionTokenMessage 74: the receipt of a store purchase. The stand-in cannot ask the
     * store about the token, so it keeps each receipt as it came and delivers the catalogue item
     * sold under that store id: a coin pack's coins (the number in its title, as the app reads
     * it), any other item into the inventory. Answered with the balance (TimeRange), on which the
     * app fetches the inventory again; a store id the catalogue does not sell is an error.
     */
    static void receipt(ClientConnection c, String packageName, String storeSku, String token, long timestamp) throws IOException {
        String json = byStoreId(c.server.state, storeSku);
        synchronized (c.server.state) {
            c.user.receipts.add(new String[] {packageName, storeSku, token});
            if (json == null) {
                c.reply(timestamp, Messages.error("Not for sale"));
                return;
            }
            long sku = number(json, "sku");
            if (number(json, "category") == 2) {
                c.user.coins += Long.parseLong(text(json, "title").replaceAll("\\D", ""));
            } else {
                c.user.inventory.add(new long[] {sku, System.currentTimeMillis(), 0, 0});
                c.user.inventoryVersion = UUID.randomUUID();
            }
        }
        c.reply(timestamp, balance(c.user));
    }

    /** The catalogue category of an item (ServerState.catalog), or -1. */
    static long category(ServerState state, long sku) {
        for (String json : state.catalog)
            if (number(json, "sku") == sku)
                return number(json, "category");
        return -1;
    }

    /** The catalogue item (ServerState.catalog) sold in the store under this id, or null. */
    static String byStoreId(ServerState state, String storeSku) {
        for (String json : state.catalog)
            if (storeSku.equals(text(json, "android_relations")))
                return json;
        return null;
    }

    private static String text(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static long number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    static VersionedItemsEvent items(ServerState.User user) {
        List<TimestampedMessage> list = new ArrayList<>();
        for (long[] item : user.inventory) {
            TimestampedMessage m = new TimestampedMessage();
            m.setRoomId(item[0]);
            m.setUserId(item[1]);
            m.setSequence(item[2]);
            m.setTimestamp(item[3]);
            list.add(m);
        }
        VersionedItemsEvent e = new VersionedItemsEvent();
        e.setVersion(Messages.id(user.inventoryVersion));
        e.setItems(list.toArray(new TimestampedMessage[0]));
        return e;
    }

    /** The coin price of a catalogue item (ServerState.catalog), or -1. */
    static long price(ServerState state, long sku) {
        for (String json : state.catalog) {
            Matcher id = Pattern.compile("\"sku\"\\s*:\\s*(\\d+)").matcher(json);
            Matcher price = Pattern.compile("\"price\"\\s*:\\s*(-?\\d+)").matcher(json);
            if (id.find() && Long.parseLong(id.group(1)) == sku && price.find())
                return Long.parseLong(price.group(1));
        }
        return -1;
    }
}
