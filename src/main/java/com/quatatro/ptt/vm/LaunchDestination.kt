package com.quatatro.ptt.vm

/** Where the launch routes the user. */
sealed interface LaunchDestination {
    /**
     * A data object gets a readable toString ("Loading") and value equality, so destinations
     * compare cleanly.
     */
    data object Loading : LaunchDestination
    data object Login : LaunchDestination
    /** The channels (room-list) screen, with an optional [reason]. */
    data class Channels(val reason: String? = null) : LaunchDestination
    /** Opens the room of the group [groupId]. */
    data class Room(val groupId: String) : LaunchDestination
}
