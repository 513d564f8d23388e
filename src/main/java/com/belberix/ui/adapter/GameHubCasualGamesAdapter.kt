/*
 * Backs a RecyclerView that lists one game type's sessions below a fixed top row. Row 0 is always
 * the play-with-friend and play-with-group section. With no sessions, row 1 is a single
 * casual-game card; otherwise row p shows sortedGames[p - 1]. sortGames orders sessions with
 * GAMES_COMPARATOR so seated sessions come before the others, and bindGameItem relies on that
 * order to show a section header only on the first row of each group. Clicks go to the
 * AdapterCallback, and updateGames re-sorts before it refreshes every row.
 */
package com.belberix.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.plato.android.R
import com.belberix.ui.customview.GamePlayerLayout
import com.belberix.ui.full.MainActivity
import com.belberix.utils.Util
import org.json.JSONObject
import unnamed.GameSession
import unnamed.GameSettingsDialog
import unnamed.GameType
import unnamed.PlayerPictures

class GameHubCasualGamesAdapter(discoverableGames: List<GameSession>, private val gameType: GameType, private val adapterCallback: AdapterCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
	/**
	 * A sorted copy of the latest session list, replaced as a whole by sortGames rather than
	 * changed in place.
	 */
	var sortedGames: List<GameSession> = ArrayList()

	init
	{
		// Stable ids come from getItemId, which must agree with getItemViewType for every
		// position.
		setHasStableIds(true)
		sortGames(discoverableGames)
	}

	fun updateGames(discoverableGames: List<GameSession>)
	{
		sortGames(discoverableGames)
		// The sort must run first so the refreshed rows read the new list; a full refresh is used
		// because the sort may move any row.
		notifyDataSetChanged()
	}

	fun indexOfFirstMyGame(games: List<GameSession>): Int
	{
		// Seated sessions sort first, so one exists only if the first session is seated, which
		// makes the answer 0 or -1. first() throws on an empty list; bindGameItem calls this only
		// when a session exists.
		return if (games.first().isLocalPlayerSeated) 0 else -1
	}

	fun indexOfFirstOtherGame(games: List<GameSession>): Int
	{
		if (games.isEmpty()) return -1
		// Returns the index of the first unseated session, so seated, seated, unseated gives 2; it
		// returns -1 when every session is seated.
		for (i in games.indices)
		{
			val gameSession = games[i]
			if (!gameSession.isLocalPlayerSeated)
			{
				return i
			}
		}
		return -1
	}

	private fun sortGames(games: List<GameSession>)
	{
		sortedGames = games.sortedWith(GAMES_COMPARATOR)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
	{
		when (getItemViewType(position))
		{
			FRIENDS_SECTION ->
			{
				val friendSectionViewHolder = holder as FriendSectionViewHolder
				bindFriendSection(friendSectionViewHolder)
			}
			CASUAL_GAME     ->
			{
				val casualGameViewHolder = holder as CasualGameViewHolder
				bindCasualGame(casualGameViewHolder)
			}
			else            ->
			{
				val sectionViewHolder = holder as SectionViewHolder
				// Subtracts one for the friend row, so position 3 shows sortedGames[2].
				bindGameItem(sectionViewHolder, position - 1)
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
	{
		return when (viewType)
		{
			FRIENDS_SECTION  -> FriendSectionViewHolder(inflate(parent, R.layout.item_gamehub_casual_game_with_friend_section))
			CASUAL_GAME      -> CasualGameViewHolder(inflate(parent, R.layout.item_gamehub_casual_game))
			// Session rows reuse the casual card layout, but with a holder that keeps more views.
			NORMAL_GAME_ITEM -> SectionViewHolder(inflate(parent, R.layout.item_gamehub_casual_game))
			else             -> throw IllegalArgumentException("Incorrect view type: $viewType")
		}
	}

	override fun getItemViewType(position: Int): Int
	{
		if (position == 0) return FRIENDS_SECTION
		// With no sessions the item count is 2, so position 1 is the casual card; when sessions
		// exist it is a session row.
		if (position == 1 && hasNoGames()) return CASUAL_GAME
		return NORMAL_GAME_ITEM
	}

	override fun getItemId(position: Int): Long
	{
		return when (getItemViewType(position))
		{
			// Fixed ids for the two rows that are not sessions; session rows use their start time
			// as their id.
			FRIENDS_SECTION  -> -1331381076L
			CASUAL_GAME      -> -2016102223L
			else             -> sortedGames[position - 1].startTime
		}
	}

	fun hasNoGames(): Boolean
	{
		return sortedGames.isEmpty()
	}

	override fun getItemCount(): Int
	{
		if (hasNoGames())
		{
			return 2 // 1 for friend section, 1 for casual game section
		}
		return sortedGames.size + 1 // 1 for friend section
	}

	private fun bindFriendSection(holder: FriendSectionViewHolder)
	{
		// Group game types hide the play-with-friend controls, while the play-with-group area
		// keeps whatever visibility the layout gives it.
		if (gameType.uiData.group)
		{
			holder.playWithFriendIcon.visibility = View.GONE
			holder.playWithFriendLabel.visibility = View.GONE
			holder.divider.visibility = View.GONE
			holder.playWithFriendClickableArea.visibility = View.GONE
		} else
		{
			holder.playWithFriendIcon.visibility = View.VISIBLE
			holder.playWithFriendLabel.visibility = View.VISIBLE
			holder.divider.visibility = View.VISIBLE
			holder.playWithFriendClickableArea.visibility = View.VISIBLE
		}
		holder.playWithFriendClickableArea.setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View)
			{
				adapterCallback.onPlayWithFriendClicked()
			}
		})
		holder.playWithGroupClickableArea.setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View)
			{
				adapterCallback.onPlayWithGroupClicked()
			}
		})
	}

	private fun bindCasualGame(viewHolder: CasualGameViewHolder)
	{
		// Bind game image
		PlayerPictures.setDicePicture(viewHolder.gameImage, gameType)
		viewHolder.title.text = gameType.localeData.title
		// Saved settings for this game type take precedence, and the game type's own JSON is the
		// fallback; a click passes on the object chosen here.
		var jsonObject = GameSettingsDialog.readSettings(gameType.id)
		if (jsonObject == null)
		{
			jsonObject = gameType.toJson()
		}
		val settings = Util.describeSettings(jsonObject, gameType)
		if (settings.isBlank())
		{
			viewHolder.settings.visibility = View.GONE
		} else
		{
			viewHolder.settings.visibility = View.VISIBLE
			viewHolder.settings.text = settings
		}
		viewHolder.itemView.setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View)
			{
				adapterCallback.onCasualGameSelected(jsonObject)
			}
		})
	}

	private fun bindGameItem(viewHolder: SectionViewHolder, position: Int)
	{
		val game = sortedGames[position]
		if (game.isLocalPlayerSeated)
		{
			// Bind section header
			if (indexOfFirstMyGame(sortedGames) == position)
			{
				viewHolder.sectionTitle.visibility = View.VISIBLE
				viewHolder.sectionTitle.setText(R.string.plato_my_games)
			} else
			{
				viewHolder.sectionTitle.visibility = View.GONE
			}

			// Bind call to action
			viewHolder.callToAction.setText(R.string.plato_go_to_game)
			Util.stylePillBlue(viewHolder.callToAction)
		} else
		{
			// Bind section header
			if (indexOfFirstOtherGame(sortedGames) == position)
			{
				viewHolder.sectionTitle.visibility = View.VISIBLE
				viewHolder.sectionTitle.setText(R.string.plato_other_games)
			} else
			{
				viewHolder.sectionTitle.visibility = View.GONE
			}

			// Bind call to action
			if (game.seatCount == 0)
			{
				viewHolder.callToAction.setText(R.string.plato_watch)
				Util.stylePillGray(viewHolder.callToAction)
			} else
			{
				viewHolder.callToAction.setText(R.string.plato_join)
				Util.styleGreenPill(viewHolder.callToAction)
			}
		}

		// Bind game image
		PlayerPictures.setDicePicture(viewHolder.gameImage, game.gameType)

		// Bind player seats
		viewHolder.playersContainer.populatePlayers(game.seatedPlayers, game.seatCount)

		// Set onClick
		viewHolder.itemView.setOnClickListener(object : View.OnClickListener
		{
			override fun onClick(v: View)
			{
				// Captures this row's session. Each bind replaces the listener, so a recycled view
				// reports the session it currently shows.
				adapterCallback.onGameSelected(game)
			}
		})

		// Bind settings
		val settings = Util.describeSettings(game.settings, game.gameType)
		if (settings.isBlank())
		{  // hide if no settings text
			viewHolder.settings.visibility = View.GONE
		} else
		{
			viewHolder.settings.visibility = View.VISIBLE
			viewHolder.settings.text = settings
		}

		// Bind text
		viewHolder.title.text = game.gameType.localeData.title
	}

	private inner class FriendSectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
	{
		val playWithFriendIcon: ImageView
		val playWithFriendLabel: TextView
		val divider: View
		val playWithFriendClickableArea: View
		val playWithGroupClickableArea: View

		init
		{
			// Views are looked up once per holder, and fonts are set here instead of on each bind.
			playWithFriendIcon = itemView.findViewById(R.id.play_with_friend_icon)
			playWithFriendLabel = itemView.findViewById(R.id.play_with_friend_label)
			divider = itemView.findViewById(R.id.divider_view)
			playWithFriendClickableArea = itemView.findViewById(R.id.play_with_friend_clickable_area)
			playWithGroupClickableArea = itemView.findViewById(R.id.play_with_group_clickable_area)
			playWithFriendLabel.typeface = MainActivity.Fonts.semiboldFont
			val playWithGroupLabel = itemView.findViewById<TextView>(R.id.play_with_group_label)
			playWithGroupLabel.typeface = MainActivity.Fonts.semiboldFont
		}
	}

	private inner class CasualGameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
	{
		val gameImage: SimpleDraweeView
		val title: TextView
		val settings: TextView

		init
		{
			gameImage = itemView.findViewById(R.id.psession_game_image)
			title = itemView.findViewById(R.id.psession_title)
			settings = itemView.findViewById(R.id.psession_settings)
			title.typeface = MainActivity.Fonts.semiboldFont
			settings.typeface = MainActivity.Fonts.regularFont
			val callToAction = itemView.findViewById<TextView>(R.id.call_to_action_text_view)
			// The casual card's call to action is always a green Join pill and its section header
			// is always hidden, so bindCasualGame does not touch either.
			callToAction.setText(R.string.plato_join)
			Util.styleGreenPill(callToAction)
			callToAction.typeface = MainActivity.Fonts.regularFont
			val sectionHeader = itemView.findViewById<TextView>(R.id.section_title)
			sectionHeader.visibility = View.GONE
		}
	}

	private inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
	{
		val sectionTitle: TextView
		val callToAction: TextView
		val gameImage: SimpleDraweeView
		val title: TextView
		val settings: TextView
		val playersContainer: GamePlayerLayout

		init
		{
			// Holders are recycled, so bindGameItem sets the visibility and text of these views on
			// every bind.
			sectionTitle = itemView.findViewById(R.id.section_title)
			gameImage = itemView.findViewById(R.id.psession_game_image)
			title = itemView.findViewById(R.id.psession_title)
			settings = itemView.findViewById(R.id.psession_settings)
			callToAction = itemView.findViewById(R.id.call_to_action_text_view)
			playersContainer = itemView.findViewById(R.id.players_container)
			sectionTitle.typeface = MainActivity.Fonts.boldFont
			title.typeface = MainActivity.Fonts.semiboldFont
			settings.typeface = MainActivity.Fonts.regularFont
			callToAction.typeface = MainActivity.Fonts.regularFont
		}
	}

	/**
	 * Implemented by the host to handle row clicks; onCasualGameSelected receives the settings
	 * chosen in bindCasualGame.
	 */
	interface AdapterCallback
	{
		fun onPlayWithGroupClicked()
		fun onPlayWithFriendClicked()
		fun onGameSelected(game: GameSession?)
		fun onCasualGameSelected(settings: JSONObject?)
	}

	companion object
	{
		// Games the local player is seated in come first, then ordered by start time.
		val GAMES_COMPARATOR: Comparator<GameSession> = compareBy({ !it.isLocalPlayerSeated }, { it.startTime })

		private const val FRIENDS_SECTION = 1
		private const val CASUAL_GAME = 2
		private const val NORMAL_GAME_ITEM = 3
		fun inflate(parent: ViewGroup, layoutResId: Int): View
		{
			// attachToRoot is false because the RecyclerView adds the view itself; the parent only
			// supplies layout params.
			return LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
		}
	}

}
