package unnamed

/** Marks the stored private-group notification settings (GroupSettings); it declares no fields. */
interface GroupSettingsLike
