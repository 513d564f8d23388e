package unnamed

/** AvatarResources.setIndividualBanner/setAddresseePicture/setGamePicture are PlayerPictures'. */
typealias AvatarResources = PlayerPictures
