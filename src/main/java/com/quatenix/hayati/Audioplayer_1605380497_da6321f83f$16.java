/*
 * Download callback bound to one audio item. A finished download is handed, with its item, to the
 * activity through access$3300. A status message is kept in downloadMessage only when the code is
 * -3 or -1.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380497_da6321f83f$16
        implements Downloader.DownloadCallback {
    final Audioplayer_Activity audioplayer;
    final AudioItem item;

    Audioplayer_1605380497_da6321f83f$16(Audioplayer_Activity audioplayer,
                                         AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audioplayer_Activity.access$3300(audioplayer, item, result);
    }

    @Override
    public final void onStatus(String message, int error) {
        // Other codes leave any earlier message in place.
        if (error == -3 || error == -1)
            audioplayer.downloadMessage = message;
    }
}
