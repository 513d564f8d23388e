package unnamed

import com.belberix.iap.Catalog
import io.realm.FieldAttribute
import plato.lib.common.UUID

/**
 * Each "oldVersion < N" block runs when the stored version is below N. A file at version 9 runs
 * blocks 10 to 21 in ascending order, so a later block can rely on what earlier blocks did.
 */
class AppRealmMigration : RealmMigration {

	override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
		// Every step after the first block goes through x. The first block also calls realm
		// directly.
		val x = realm.q()

		// Works on "BlockedUser" through realm first, then looks it up again through x; the
		// nullable lookup skips the last call when nothing comes back.
		if (oldVersion < 1) {
			run {
				run {
					val q = realm.b("BlockedUser")
					q.a("platoId", "??")
					q.l()
					q.a("platoId", "emptyUID")
					val f = q.f()
					f.a()
				}
				val x1 = x.c("BlockedUser")
				val v = x1?.b("platoId")
				if (v != null) {
					v.a("hasDefaultId", java.lang.Boolean.TYPE)
				}
			}
		}
		if (oldVersion < 2) {
			x.b("GameLevel")
					.a("gameId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
					.a("levelCurveIndex", String::class.java, FieldAttribute.REQUIRED)

			x.b("LevelItem")
					.a("level", java.lang.Long.TYPE, FieldAttribute.REQUIRED)
					.a("minXP", java.lang.Long.TYPE, FieldAttribute.REQUIRED)
					.a("maxXP", java.lang.Long.TYPE, FieldAttribute.REQUIRED)
					.a("index", String::class.java, FieldAttribute.REQUIRED)
					.a("title", String::class.java, FieldAttribute.REQUIRED)

			x.b("GameStatItem")
					.a("gameId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
					.a("experience", java.lang.Long.TYPE)
					.a("played", java.lang.Long.TYPE)
					.a("won", java.lang.Long.TYPE)
					.a("draw", java.lang.Long.TYPE)
					.a("poolInfo", String::class.java, FieldAttribute.REQUIRED)
		}

		if (oldVersion < 3) {
			x.b("Friend")
					.a("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.a("inviteStatus", Integer.TYPE)
		}

		if (oldVersion < 4) {
			x.b("InventoryItem")
					.a("skuId", java.lang.Long.TYPE, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
					.a("id", java.lang.Long.TYPE, FieldAttribute.INDEXED)
					.a("state", java.lang.Long.TYPE, FieldAttribute.INDEXED)
		}

		// Empty blocks keep the version numbering continuous, so files at these versions fall
		// through to the next real step.
		if (oldVersion < 5) {

		}

		if (oldVersion < 6) {
			x.b("PrivateGroupMember")
					.a("key", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.a("groupId", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.a("publicUserId", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.a("privateMembership", Integer.TYPE, FieldAttribute.INDEXED)


			x.b("PrivateGroupRealm")
					.a("groupId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.a("title", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.a("description", String::class.java, FieldAttribute.REQUIRED)
					.a("pictureToken", String::class.java)
					.a("status", Integer.TYPE, FieldAttribute.INDEXED)
					.a("lastMessageId", java.lang.Long.TYPE, FieldAttribute.INDEXED)
					.a("lastControlId", java.lang.Long.TYPE, FieldAttribute.INDEXED)
					.a("timeCreated", java.lang.Long.TYPE, FieldAttribute.INDEXED)
					.a("lastTimeInteracted", java.lang.Long.TYPE, FieldAttribute.INDEXED)


			x.b("PrivateGroupNotificationSettings")
					.a("groupId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.a("messagesSettingOnline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("tablesSettingOnline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("membersUpdateSettingOnline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("messagesSettingOffline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("tablesSettingOffline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("membersUpdateSettingOffline", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
		}
		if (oldVersion < 7) {
			x.b("GroupMembershipPolicy")
					.a("key", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
					.a("groupId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.a("privateMembership", Integer.TYPE, FieldAttribute.INDEXED)
					.a("addMemberPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("removeInferiorPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("removeEqualPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("membershipChangeInferiorPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("membershipChangeEqualPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
					.a("editGroupPolicy", java.lang.Boolean.TYPE, FieldAttribute.INDEXED)
		}

		if (oldVersion < 8) {
			// The removal on "UserEffects" runs only when the preceding check on that name holds.
			if (x.a("UserEffects")) {
				x.g("UserEffects")
			}
		}

		// dimension is kept in a local so the same object can be handed to the "UserEffect" call
		// below.
		if (oldVersion < 9) {
			x.c("InventoryItem")
					?.f()
					?.a("skuId")
					?.a("equipped", java.lang.Boolean.TYPE)

			val dimension = x.b("SKUDimension")
			dimension.a("type", Integer.TYPE)
					.a("value", java.lang.Long.TYPE)

			// The ?. chain stops at the first null, so the later calls on that object are skipped,
			// not failed.
			x.b("UserEffect")
					?.a("skuId", java.lang.Long.TYPE)
					?.a("endTime", java.lang.Long.TYPE)

			x.c("UserEffect")
					?.b("dimension", dimension)
		}

		if (oldVersion < 10) {
			x.c("GameStatItem")
					?.a("customInfo", String::class.java, FieldAttribute.REQUIRED)
		}

		if (oldVersion < 11) {
			// userProfileRealm is passed into customPlayerRank and customPlayerRank into
			// LeaderBoard. Each must be built before the one that takes it.
			val userProfileRealm = x.b("UserProfileRealm")
			userProfileRealm.a("id", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
			userProfileRealm.a("version", String::class.java, FieldAttribute.REQUIRED)
			userProfileRealm.a("platoId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
			userProfileRealm.a("alias", String::class.java, FieldAttribute.INDEXED)
			userProfileRealm.a("pictureToken", String::class.java)
			userProfileRealm.a("publicUserId", String::class.java, FieldAttribute.INDEXED)
			userProfileRealm.a("timeLastUpdated", java.lang.Long.TYPE, FieldAttribute.INDEXED)

			val customPlayerRank = x.b("CustomPlayerRank")
			customPlayerRank.a("key", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
			customPlayerRank.a("boardId", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
			customPlayerRank.a("gameId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
			customPlayerRank.a("userId", String::class.java, FieldAttribute.INDEXED, FieldAttribute.REQUIRED)
			customPlayerRank.b("userProfileRealm", userProfileRealm)
			customPlayerRank.a("rank", java.lang.Long.TYPE, FieldAttribute.INDEXED)
			customPlayerRank.a("score", java.lang.Long.TYPE, FieldAttribute.INDEXED)

			x.b("LeaderBoard")
					.a("key", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
					.a("boardId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.a("gameId", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.a("title", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.a("version", String::class.java, FieldAttribute.REQUIRED, FieldAttribute.INDEXED)
					.a("rankedUsers", customPlayerRank)
		}

		//generate custom player rank version
		if (oldVersion < 12) {
			// Every existing row gets its own "version" value from UUID.generate(), not one shared
			// value.
			x.c("CustomPlayerRank")
					?.a("version", String::class.java, FieldAttribute.REQUIRED)
					?.a(RealmObjectSchemaFunction { obj -> obj.a("version", UUID.generate().toString()) })

		}

		if (oldVersion < 13) {
			// Runs only when "SKUDimension" is found. Then "endTime" and "dimension" are handled
			// first, and "dimension" is added again with the looked-up object.
			val dimension = x.c("SKUDimension")
			if (dimension != null) {
				x.c("UserEffect")
						?.f("endTime")
						?.f("dimension")
						?.a("dimension", dimension)
			}
		}

		if (oldVersion < 14) {
			// Handles "endTime" again after step 13.
			x.c("UserEffect")?.a("endTime", java.lang.Long.TYPE)
		}

		//add effects to user profile
		if (oldVersion < 15) {
			val userEffect = x.c("UserEffect")
			if (userEffect != null) {
				x.c("UserProfileRealm")
						?.a("userEffects", userEffect)
			}
		}

		// Repeats step 15's call on the same names. It runs only when both lookups return objects
		// and the check on "userEffects" is false.
		if (oldVersion < 16) {
			val userProfile = x.c("UserProfileRealm")
			val userEffect = x.c("UserEffect")
			if (userProfile != null && !userProfile.e("userEffects") && userEffect != null) {
				userProfile.a("userEffects", userEffect)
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

			x.b("BlockedTable")
					.a("psessionId", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
		}

		if (oldVersion < 21) {
			// Each removal is guarded by its own check on the name. Catalog.resetVersion() runs
			// whether or not either class was found.
			if (x.a("SKU")) {
				x.g("SKU")
			}
			if (x.a("SKUProperty")) {
				x.g("SKUProperty")
			}
			Catalog.resetVersion()
		}
	}

	companion object {}
}
