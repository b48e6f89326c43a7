/*
 * Quick settings tile that mirrors the background service status and toggles it on tap. It
 * connects to the service only while the tile is visible, maps Started to active, Stopped to
 * inactive and any other status to unavailable, and a tap stops or starts the service, doing
 * nothing in transitional states.
 */
package io.solsatec.sfa.bg

import android.os.Build
import android.service.quicksettings.Tile
import androidx.annotation.RequiresApi
import io.solsatec.sfa.constant.Status

@RequiresApi(Build.VERSION_CODES.N)
class TileService : android.service.quicksettings.TileService(), ServiceConnection.Callback {
    private val connection = ServiceConnection(this, this)

    override fun onServiceStatusChanged(status: Status) {
        // qsTile can be null when no tile is bound, so the update is skipped.
        val tile = qsTile ?: return
        tile.state = when (status) {
            Status.Started -> Tile.STATE_ACTIVE
            Status.Stopped -> Tile.STATE_INACTIVE
            else -> Tile.STATE_UNAVAILABLE
        }
        tile.updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        connection.connect()
    }

    override fun onStopListening() {
        // Disconnects before super so no status callback reaches a tile that is no longer
        // listening.
        connection.disconnect()
        super.onStopListening()
    }

    override fun onClick() {
        when (connection.status) {
            Status.Started -> BoxService.stop()
            Status.Stopped -> BoxService.start()
            else -> {}
        }
    }
}
