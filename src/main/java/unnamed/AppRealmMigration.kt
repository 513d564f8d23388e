/*
 * Upgrades the app's Realm database schema from any older version in one pass. Each "if
 * (oldVersion < N)" block is one step, and the blocks are cumulative, so a database at version 3
 * runs steps 4 through 21 in order within a single call. Later steps depend on classes created by
 * earlier ones: InventoryItem from step 4 is reshaped in step 9, and UserEffect from step 9 is
 * changed in steps 13 to 16. New steps therefore have to follow the last block. newVersion is
 * never read, so every step above oldVersion runs.
 */
package unnamed

import com.belberix.iap.Catalog
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import io.realm.RealmObjectSchema
import plato.lib.common.UUID

class AppRealmMigration : RealmMigration {

	override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
		// One schema handle is shared by all steps, so a class created in one block can be fetched
		// with get in every later block.
		val x = realm.schema

		if (oldVersion < 1) {
			run {
				run {
					// Rows whose platoId equals either of these two literal values are deleted
					// before the primary key is added below, so those rows cannot collide as
					// duplicate keys.
					val q = realm.where("BlockedUser")
					q.equalTo("platoId", "??")
					q.or()
					q.equalTo("platoId", "emptyUID")
					val f = q.findAll()
					f.deleteAllFromRealm()
				}
				val x1 = x.get("BlockedUser")
				// If BlockedUser is missing, get returns null, and both the primary key and the
				// hasDefaultId field are skipped without error.
				val v = x1?.addPrimaryKey("platoId")
				if (v != null) {
					v.addField("hasDefaultId", java.lang.Boolean.TYPE)
				}
			}
		}
		if (oldVersion < 2) {
			// Step 2 only creates classes; gameId is the primary key of GameLevel and
			// GameStatItem, so each game has at most one row in each of them.
			x.create("GameLevel")
					.addField("gameId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
					.addField("levelCurveIndex", String::class.java, FieldAttribute.REQUIRED)

			x.create("LevelItem")
					.addField("level", java.lang.Long.TYPE, FieldAttribute.REQUIRED)
					.addField("minXP", java.lang.Long.TYPE, FieldAttribute.REQUIRED)
					.addField("maxXP", java.lang.Long.TYPE, FieldAttribute.REQUIRED)
					.addField("index", String::class.java, FieldAttribute.REQUIRED)
					.addField("title", String::class.java, FieldAttribute.REQUIRED)

			x.create("GameStatItem")
					.addField("gameId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
					.addField("experience", java.lang.Long.TYPE)
					.addField("played", java.lang.Long.TYPE)
					.addField("won", java.lang.Long.TYPE)
					.addField("draw", java.lang.Long.TYPE)
					.addField("poolInfo", String::class.java, FieldAttribute.REQUIRED)
		}

		if (oldVersion < 3) {
			x.create("Friend")
					.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.addField("inviteStatus", Integer.TYPE)
		}

		if (oldVersion < 4) {
			// skuId starts out as the primary key here; step 9 removes that key and leaves only an
			// index.
			x.create("InventoryItem")
					.addField("skuId", java.lang.Long.TYPE, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
					.addField("id", java.lang.Long.TYPE, FieldAttribute.INDEXED)
					.addField("state", java.lang.Long.TYPE, FieldAttribute.INDEXED)
		}

		// Steps 5, 17, 18 and 19 have empty bodies, so crossing those versions changes nothing in
		// the schema.
		if (oldVersion < 5) {

		}

		if (oldVersion < 6) {
			x.create("PrivateGroupMember")
					.addField("key", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.addField("groupId", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.addField("publicUserId", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.addField("privateMembership", Integer.TYPE, FieldAttribute.INDEXED)


			x.create("PrivateGroupRealm")
					.addField("groupId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.addField("title", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.addField("description", String::class.java, FieldAttribute.REQUIRED)
					.addField("pictureToken", String::class.java)
					.addField("status", Integer.TYPE, FieldAttribute.INDEXED)
					.addField("lastMessageId", java.lang.Long.TYPE, FieldAttribute.INDEXED)
					.addField("lastControlId", java.lang.Long.TYPE, FieldAttribute.INDEXED)
					.addField("timeCreated", java.lang.Long.TYPE, FieldAttribute.INDEXED)
					.addField("lastTimeInteracted", java.lang.Long.TYPE, FieldAttribute.INDEXED)


			x.create("PrivateGroupNotificationSettings")
					.addField("groupId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.addField("messagesSettingOnline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("tablesSettingOnline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("membersUpdateSettingOnline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("messagesSettingOffline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("tablesSettingOffline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("membersUpdateSettingOffline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
		}
		if (oldVersion < 7) {
			x.create("GroupMembershipPolicy")
					.addField("key", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.addField("groupId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.addField("privateMembership", Integer.TYPE, FieldAttribute.INDEXED)
					.addField("addMemberPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("removeInferiorPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("removeEqualPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("membershipChangeInferiorPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("membershipChangeEqualPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.addField("editGroupPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
		}

		if (oldVersion < 8) {
			// The contains check keeps remove from being called on a class this database never
			// had.
			if (x.contains("UserEffects")) {
				x.remove("UserEffects")
			}
		}

		if (oldVersion < 9) {
			// Once the primary key is dropped, skuId is only indexed, so from this version on
			// several InventoryItem rows may share one skuId. Because the calls are chained with
			// ?., a missing InventoryItem skips all three changes.
			x.get("InventoryItem")
					?.removePrimaryKey()
					?.addIndex("skuId")
					?.addField("equipped", java.lang.Boolean.TYPE)

			// The new SKUDimension schema is kept in a local because UserEffect links to it a few
			// lines below.
			val dimension = x.create("SKUDimension")
			dimension.addField("type", Integer.TYPE)
					.addField("value", java.lang.Long.TYPE)

			x.create("UserEffect")
					?.addField("skuId", java.lang.Long.TYPE)
					?.addField("endTime", java.lang.Long.TYPE)

			// UserEffect gets a single-object link to SKUDimension here; step 13 replaces it with
			// a list link of the same name.
			x.get("UserEffect")
					?.addRealmObjectField("dimension", dimension)
		}

		if (oldVersion < 10) {
			// customInfo is added as a required string on every existing GameStatItem row.
			x.get("GameStatItem")
					?.addField("customInfo", String::class.java, FieldAttribute.REQUIRED)
		}

		if (oldVersion < 11) {
			// UserProfileRealm must exist before CustomPlayerRank links to it, and
			// CustomPlayerRank must exist before LeaderBoard lists it, so these three creations
			// cannot be reordered.
			val userProfileRealm = x.create("UserProfileRealm")
			userProfileRealm.addField("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
			userProfileRealm.addField("version", String::class.java, FieldAttribute.REQUIRED)
			userProfileRealm.addField("platoId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
			userProfileRealm.addField("alias", String::class.java, FieldAttribute.INDEXED)
			userProfileRealm.addField("pictureToken", String::class.java)
			userProfileRealm.addField("publicUserId", String::class.java, FieldAttribute.INDEXED)
			userProfileRealm.addField("timeLastUpdated", java.lang.Long.TYPE, FieldAttribute.INDEXED)

			val customPlayerRank = x.create("CustomPlayerRank")
			customPlayerRank.addField("key", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
			customPlayerRank.addField("boardId", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
			customPlayerRank.addField("gameId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
			customPlayerRank.addField("userId", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
			customPlayerRank.addRealmObjectField("userProfileRealm", userProfileRealm)
			customPlayerRank.addField("rank", java.lang.Long.TYPE, FieldAttribute.INDEXED)
			customPlayerRank.addField("score", java.lang.Long.TYPE, FieldAttribute.INDEXED)

			x.create("LeaderBoard")
					.addField("key", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
					.addField("boardId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.addField("gameId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.addField("title", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.addField("version", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.addRealmListField("rankedUsers", customPlayerRank)
		}

		//generate custom player rank version
		if (oldVersion < 12) {
			// The transform runs over every existing CustomPlayerRank row and gives each one a
			// freshly generated UUID string, so old rows get distinct version values rather than
			// one shared default.
			x.get("CustomPlayerRank")
					?.addField("version", String::class.java, FieldAttribute.REQUIRED)
					?.transform(RealmObjectSchema.Function { obj -> obj.setString("version", UUID.generate().toString()) })

		}

		if (oldVersion < 13) {
			// Without SKUDimension the whole step is skipped. Otherwise endTime and the single
			// dimension link are dropped and dimension is re-added as a list, so values stored in
			// both removed fields are not carried over. Step 14 adds endTime back as a new field.
			val dimension = x.get("SKUDimension")
			if (dimension != null) {
				x.get("UserEffect")
						?.removeField("endTime")
						?.removeField("dimension")
						?.addRealmListField("dimension", dimension)
			}
		}

		if (oldVersion < 14) {
			x.get("UserEffect")?.addField("endTime", java.lang.Long.TYPE)
		}

		//add effects to user profile
		if (oldVersion < 15) {
			// Both classes must exist; if either is missing, step 15 adds nothing and step 16
			// checks again.
			val userEffect = x.get("UserEffect")
			if (userEffect != null) {
				x.get("UserProfileRealm")
						?.addRealmListField("userEffects", userEffect)
			}
		}

		if (oldVersion < 16) {
			// The hasField guard makes this step harmless when step 15 already added userEffects.
			// For example, a database at version 14 runs step 15, then reaches this step, finds
			// the field and skips it.
			val userProfile = x.get("UserProfileRealm")
			val userEffect = x.get("UserEffect")
			if (userProfile != null && !userProfile.hasField("userEffects") && userEffect != null) {
				userProfile.addRealmListField("userEffects", userEffect)
			}
		}

		if (oldVersion < 17L) {

		}

		if (oldVersion < 18L) {

		}

		if (oldVersion < 19L) {

		}

		//blocked table entity
		if (oldVersion < 20) {

			// BlockedTable has a single field, psessionId, which is also its primary key.
			x.create("BlockedTable")
					.addField("psessionId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
		}

		if (oldVersion < 21) {
			// SKU and SKUProperty are each removed only if present.
			if (x.contains("SKU")) {
				x.remove("SKU")
			}
			if (x.contains("SKUProperty")) {
				x.remove("SKUProperty")
			}
			// Catalog.resetVersion runs only during migrations that cross version 21, after the
			// two classes above are removed.
			Catalog.resetVersion()
		}
	}

	companion object {}
}
