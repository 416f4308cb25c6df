package id.zaldaro.core

import id.zaldaro.core.discovery.Announcement

/** Memberi [Announcement] terkini dari [node] setiap kali dipanggil. */
internal class AnnouncementSource(private val node: ZaldaroNode) : () -> Announcement {
    /**
     * Read afresh on each call, so later changes on the node are picked up.
     */
    override operator fun invoke(): Announcement = node.announcement()
}
