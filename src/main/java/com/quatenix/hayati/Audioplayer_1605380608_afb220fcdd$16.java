package com.quatenix.hayati;

final class Audioplayer_1605380608_afb220fcdd$16 implements Downloader.DownloadCallback {
    final Audioplayer_Activity this$0;
    final AudioItem                   val$item;

    Audioplayer_1605380608_afb220fcdd$16(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Only response codes -3 and -1 record failMessage in downloadMessage. Every other code is ignored.
     */
    @Override
    public final void onStatus(String failMessage, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this$0.downloadMessage = failMessage;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        // Passes along the item captured when this callback was created, because the result alone
        // does not carry it.
        Audioplayer_Activity.access$3300(this$0, val$item, downloadresult);
    }
}
