/*
 * Click handler that first stores the nearby peer as the send target in the view model, then opens
 * the file picker for any MIME type.
 */
package id.zaldaro.android

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class ChooseNearbyAction(
    private val vm: MainViewModel,
    private val peer: NearbyPeer,
    private val pickFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        vm.chooseNearbyTarget(peer)
        pickFiles.launch(arrayOf("*/*"))
    }
}
