// Compiles only with the plugin: it serves me.elledex.mobius and adds track() to Parcel.
import me.elledex.mobius

interface Trackable {
    fun track(): String
}

/**
 * Declares no track(); the plugin's synthetic override supplies it.
 */
class Parcel : Trackable

fun label(): String = Parcel().track()
