/*
 * Download callback bound to one activity and one audio item: a finished download goes with that
 * item to Audioplayer_Activity.access$3300, and status reports store their message in the
 * activity's downloadMessage only for codes -3 and -1.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380026_d6bebd9698$16 implements Downloader.DownloadCallback {

    Audioplayer_1605380026_d6bebd9698$16(Audioplayer_Activity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audioplayer_Activity.access$3300(audioplayer, item, result);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Only codes -3 and -1 keep their message; any other code leaves downloadMessage unchanged.
        if (errorCode == -3 || errorCode == -1) {
            audioplayer.downloadMessage = message;
        }
    }

    final Audioplayer_Activity audioplayer;
    final AudioItem item;
}
