/*
 * Download callback tied to one activity and one item. It keeps the failure message for two
 * response codes on the activity, and hands a finished download back to the activity together with
 * the item the download was for.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380608_afb220fcdd$16 implements Downloader.DownloadCallback {
    final Audioplayer_Activity audioplayer;
    final AudioItem                   item;

    Audioplayer_1605380608_afb220fcdd$16(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    /**
     * Only response codes -3 and -1 record failMessage in downloadMessage. Every other code is ignored.
     */
    @Override
    public final void onStatus(String failMessage, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            audioplayer.downloadMessage = failMessage;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        Audioplayer_Activity.access$3300(audioplayer, item, downloadresult);
    }
}
