/*
 * Click handler that turns a discovered peer into a send target, using the node current at click
 * time, and passes it to sendTo with the view model and file picker.
 */
package id.zaldaro.android

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.discovery.Peer

internal class SendToPeerAction(
    private val peer: Peer,
    private val nodeState: State<ZaldaroNode>,
    private val vm: MainViewModel,
    private val pickFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // targetFor runs on each click, not at construction, so a node swapped into the State is
        // the one used.
        sendTo(vm, pickFiles, nodeState.value.targetFor(peer))
    }
}
