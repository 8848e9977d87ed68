package com.quatenix.hayati;

final class Audioplayer_1605380608_afb220fcdd$16 implements Downloader.DownloadCallback {
    final Audioplayer_1605380608_afb220fcdd this$0;
    final AudioItem                   val$item;

    Audioplayer_1605380608_afb220fcdd$16(Audioplayer_1605380608_afb220fcdd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Only response codes -3 and -1 record failMessage in loadError. Every other code is ignored.
     */
    @Override
    public final void onFailure(String failMessage, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this$0.loadError = failMessage;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
        // Passes along the item captured when this callback was created, because the result alone
        // does not carry it.
        this$0.handleTrackInfoResult(val$item, downloadresult);
    }
}
